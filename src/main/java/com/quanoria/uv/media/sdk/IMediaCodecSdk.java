/*
 * Contract for a codec provider whose codecs are selected by an int format code. For audio and for
 * video, a has method reports whether a decoder or encoder exists for a format, and a create
 * method builds one. Decoders take configuration bytes plus track info, while encoders take track
 * info alone. The provider also builds snapshot factories that turn AVC data into a VideoFrame or
 * write it as JPEG.
 */
package com.quanoria.uv.media.sdk;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.AudioTrackInfo;
import com.quanoria.uv.media.core.IAudioDecoder;
import com.quanoria.uv.media.core.IAudioEncoder;
import com.quanoria.uv.media.core.IVideoDecoder;
import com.quanoria.uv.media.core.IVideoEncoder;
import com.quanoria.uv.media.core.VideoFrame;
import com.quanoria.uv.media.core.VideoTrackInfo;

import java.io.OutputStream;

/**
 * <code>IMediaCodecSdk</code>
 */
public interface IMediaCodecSdk {

	/**
	 * Besides the decoder configuration and track info, extra args are passed through to the
	 * implementation.
	 */
	public ISnapshotFactory createSnapshotFactory(final int format, final byte[] decoderConfiguration, final VideoTrackInfo videoTrackInfo, final Object... args);

	public boolean hasAudioDecoder(final int format);

	public IAudioDecoder createAudioDecoder(final int format, final byte[] decoderConfiguration, final AudioTrackInfo audioTrackInfo);

	public boolean hasAudioEncoder(int format);

	public IAudioEncoder createAudioEncoder(final int format, final AudioTrackInfo audioTrackInfo);

	public boolean hasVideoDecoder(final int format);

	public IVideoDecoder createVideoDecoder(final int format, final byte[] decoderConfiguration, final VideoTrackInfo videoTrackInfo);

	public boolean hasVideoEncoder(int format);

	public IVideoEncoder createVideoEncoder(final int format, final VideoTrackInfo videoTrackInfo);

	public static interface ISnapshotFactory {

		/**
		 * One overload takes an AVC header alone and the other takes an array of AVC packets; both
		 * return the decoded frame.
		 */
		public VideoFrame generate(final ByteArray avcHeader) throws Exception;

		public VideoFrame generate(final ByteArray[] avcPackets) throws Exception;

		/**
		 * The JPEG image is written to the caller's stream rather than returned.
		 */
		public void generateAsJpg(final OutputStream os, final ByteArray avcHeader) throws Exception;

		public void generateAsJpg(final OutputStream os, final ByteArray[] avcPackets) throws Exception;

	};

}
