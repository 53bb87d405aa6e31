/*
 * Names audio codecs as int constants, some sharing a value (AAC with MP4A, MPGA with MP3), and
 * turns a codec's configuration bytes into channels and sample rate. Per-codec methods accept a
 * raw array or a ByteArray slice and delegate to BitReader; readAudioConfig picks the reader by
 * codec.
 */
package com.quanoria.uv.media.core;

import com.quanoria.io.ByteArray;

import codec2.BinaryIo;
import codec2.BitReader;

public final class AudioCodec {

	public final static int UNKNOWN = -1, AAC = 3210752, AC3 = 11712,
			G726 = 115808, MPGA = 3207552, MP3 = 3207552, MP4A = 3210752,
			NELLYMOSER_ASAO = 3424978, OPUS = 3940899, PCM = 3941120,
			PCMA = 3941121, PCMU = 3941140, SPEEX = 4780311,
			VORBIS = 4780312;

	/**
	 * Splits a codec value into its top 8 bits and low 24 bits; every constant here is below 2^24,
	 * so getInfo(AAC) is "0x3210752", while UNKNOWN gives "255x16777215".
	 */
	public static String getInfo(int codec) {
		return (codec >>> 24) + "x" + (codec & 0x00FFFFFF);
	}

	private AudioCodec() {

	}

	public static int getAc3Info(byte[] in) {
		return BitReader.getAc3Info(in);
	}

	public static int getAc3Info(ByteArray in) {
		return BitReader.getAc3Info(in);
	}

	/**
	 * The G711a, G711mu and G726 methods all use the same default reader.
	 */
	public static int getG711aInfo(byte[] in) {
		return BitReader.getDefaultInfo(in);
	}

	public static int getG711aInfo(ByteArray in) {
		return BitReader.getDefaultInfo(in);
	}

	public static int getG711muInfo(byte[] in) {
		return BitReader.getDefaultInfo(in);
	}

	public static int getG711muInfo(ByteArray in) {
		return BitReader.getDefaultInfo(in);
	}

	public static int getG726Info(byte[] in) {
		return BitReader.getDefaultInfo(in);
	}

	public static int getG726Info(ByteArray in) {
		return BitReader.getDefaultInfo(in);
	}

	public static int getMp3Info(byte[] in) {
		return BitReader.getMp3Info(in);
	}

	public static int getMp3Info(ByteArray in) {
		return BitReader.getMp3Info(in);
	}

	/**
	 * The single-argument forms assume ADTS framing by passing true.
	 */
	public static int getMp4aInfo(byte[] in) {
		return getMp4aInfo(in, true);
	}

	public static int getMp4aInfo(byte[] in, boolean adts) {
		return BitReader.getMp4aInfo(in, adts);
	}

	public static int getMp4aInfo(ByteArray in) {
		return getMp4aInfo(in, true);
	}

	public static int getMp4aInfo(ByteArray in, boolean adts) {
		return BitReader.getMp4aInfo(in, adts);
	}

	public static int getOpusInfo(byte[] in) {
		return BitReader.getOpusInfo(in);
	}

	public static int getOpusInfo(ByteArray in) {
		return BitReader.getOpusInfo(in);
	}

	public static int getVorbisInfo(byte[] in) {
		return BitReader.getVorbisInfo(in);
	}

	public static int getVorbisInfo(ByteArray in) {
		return BitReader.getVorbisInfo(in);
	}

	/**
	 * (channels << 24) | rate from a codec's configuration, or 0 for a codec without a reader.
	 */
	public static int readAudioConfig(int codec, ByteArray config) {
		// Cases also match MP4A and MPGA, since they share AAC's and MP3's values; codecs without
		// a case, such as NELLYMOSER_ASAO, return 0.
		switch (codec) {
			case AAC: return getMp4aInfo(config);
			case AC3: return getAc3Info(config);
			case MP3: return getMp3Info(config);
			case OPUS: return getOpusInfo(config);
			// PCM from AVI: the stream's WAVEFORMATEX, channels at byte 2 and the rate at byte 4
			case PCM: return config.length < 16 ? 0 : BinaryIo.readShortLE(config.array, config.offset + 2) << 24
					| BinaryIo.readIntLE(config.array, config.offset + 4);
			case PCMA: return getG711aInfo(config);
			case PCMU: return getG711muInfo(config);
			case G726: return getG726Info(config);
			case VORBIS: return getVorbisInfo(config);
			// Speex reads from the slice's offset but is not given its length.
			case SPEEX: {
				final BitReader.AudioConfig header = BitReader.parseConfig(config.array, config.offset);
				return header.channels << 24 | header.sampleRate;
			}
			default: return 0;
		}
	}

	/** The bsid of an AC-3 sync frame header. */
	public static int getAc3Bsid(byte[] config) {
		// Takes the top five bits of byte 5, e.g. 0x40 gives 8; the array needs at least 6 bytes.
		return (config[5] & 0xFF) >> 3;
	}

	/** The layer (1, 2 or 3) of an MPEG audio frame header. */
	public static int getMpegLayer(byte[] config) {
		// Maps the two bits above bit 0 of byte 1 as 3 to 1, 2 to 2 and 1 to 3, e.g. 0xFB gives
		// layer 3; the value 0 yields 4.
		return 4 - ((config[1] >> 1) & 3);
	}

}
