/*
 * Declares the sink a codec track exposes: a track count, a reader hook and a write entry that
 * takes a tag, a byte buffer and a listener. Listener is one callback interface covering decoders,
 * encoders, parameter-set parsers, codec factories, sample queues, container readers and AAC
 * elements. Every Listener method has a default that does nothing or returns false, zero or null,
 * so an implementer overrides only the callbacks of its role. EmptyListener is an abstract base
 * that adds empty sample and error handlers and a factory for MP3 writers.
 */
package codec2;

import bitstream.BitReader;
import com.quanoria.IInvocable;
import com.quanoria.io.ByteArray;
import com.quanoria.io.FloatArray;
import com.quanoria.logger.ILogger;
import com.quanoria.uv.media.core.AudioFrame;
import com.quanoria.uv.media.core.AudioTrackInfo;
import com.quanoria.uv.media.core.IMedia;
import com.quanoria.uv.media.core.IMediaWriter;
import com.quanoria.uv.media.core.MediaContainer;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.core.VideoFrame;
import com.quanoria.uv.media.core.VideoTrackInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public interface MediaSink extends IInvocable
{
	public int getTrackCount();
	// Audio decoders implement write and video decoders writeAsync; each form runs the other.
	public default void write(Object tag, ByteArray buf, MediaSink.Listener l) { writeAsync(tag, buf, l); }
	public void getReader();
	/**
	 * Because write and writeAsync default to each other, every implementer must override at least
	 * one of them; with neither overridden, a call recurses until the stack overflows.
	 */
	public default void writeAsync(Object tag, ByteArray buf, MediaSink.Listener l) { write(tag, buf, l); }
	
	/**
	 * Declared abstract although every Listener method already has a default, so it is used only
	 * through subclasses; its two overrides keep the same empty behaviour as the interface.
	 */
	public static abstract class EmptyListener implements Listener {
		/**
		 * Matches Listener.onSamples by position: this middle int is the parameter the interface
		 * names duration.
		 */
		public void onSamples(Object track, int rate, FloatArray[] samples) {}
		/**
		 * Errors are dropped unless a subclass overrides this.
		 */
		public void onError(Object trackId, Exception e) {}

		/**
		 * Builds a CodecFilterMediaWriter for the MP3 container that writes to out under the given
		 * track name, with the same fixed numeric and byte arguments for every writer.
		 */
		public static IMediaWriter createMp3Writer(String track, OutputStream out) throws IOException {
			return new CodecFilterMediaWriter(track, MediaContainer.MP3, 3207552, out, (byte) 0);
		}
	}
	

	/**
	 * The callbacks of every role a codec, reader or writer plays; each implementer overrides
	 * those of its own role.
	 */
	public interface Listener
	{
		// Audio decoder output: planar samples in [-1, 1].
		public default void onSamples (Object trackId, int duration, FloatArray[] channels) {}
		public default void onError (Object trackId, Exception e) {}

		// Video decoder output.
	    public default void onProgress(int i, int count, int[] result) {}

	    public default void onReady(Object result) {}
	    
	    public default void onFrames(Object track, int codecId, int timeScale, byte[][] frames) {}
	    
	    public default void onData(VideoFrame3 data) {}
	    
	    /**
	     * Returns false by default, so a listener reports itself not cancelled until this is
	     * overridden.
	     */
	    public default boolean isCancelled() { return false; }
	    
		// Encoder output.
	    public default boolean acceptData(Object track, int type, ByteArray data) { return false; }
	    public default void onRead(Object track, int status, ByteArray data) {}

		// H.264 and H.265 parameter sets.
	    public default void openTrack(int track, FrameContext2 req, BitReader reader) {}
	    public default void onChunk(FrameHeader chunk) {}

	    public default void onPacket(LevelParams packet) {}

	    public default void applyFilter(int track, int offset, VpsInfo filter) {}

	    public default void applyMapping(int track, int offset, SpsInfo mapping) {}
	    
	    public default void applyEffect(int track, int offset, PpsInfo effect) {}
	    
	    public default void reset() {}
	    
	    
	    /**
	     * By default nothing is read, b is left untouched and 0 bytes are reported.
	     */
	    public default int readBytes(byte[] b, int len) { return 0; }
		public default void writeTo(OutputStream out) throws IOException {}

		public default void writePacket(int flags, PacketFlags buf,
				byte[] array, int offset, int len) {}

		public default void release() {}

		public default void setVolume(float f) {}

		public default void onAudioFrame(AudioFrame audioFrame) {}

		public default void onVideoFrame(VideoFrame videoFrame) {}

		// Codec factory.
		public default boolean isTrackEnabled(int trackIndex) { return false; }

		/**
		 * The factory defaults refuse every track: the enabled, has and active checks return false
		 * and each create method returns null, so a caller gets no codec or reader unless these
		 * are overridden.
		 */
		public default MediaSink createAudioTrack(int trackIndex, byte[] codecData, AudioTrackInfo audioInfo, ILogger logger) { return null; }

		public default boolean hasTrack(int type) { return false; }

		public default AudioEncoderAdapter createAudioReader(int trackIndex, AudioTrackInfo audioInfo, ILogger logger) { return null; }

		public default boolean isAudioActive(int trackIndex) { return false; }

		public default MediaSink createVideoTrack(int trackIndex, byte[] codecData, VideoTrackInfo videoInfo, ILogger logger) { return null; }

		public default boolean isVideoActive(int trackIndex) { return false; }

		public default VideoEncoderHandle createVideoReader(int trackIndex, VideoTrackInfo videoInfo, ILogger logger) { return null; }

		// Sample queues.
		public default void seekTrack(int trackIndex, long timeMs) {}

		public default void seekTo(long timeMs) {}

		// Track builders of the container readers.
		public default MediaTrackInfo getTrackInfo() { return null; }

		/**
		 * A listener that does not override this returns null, not an empty list.
		 */
		public default List<IMedia.ITrackSample> getSamples() { return null; }

		public default void writeRange(SeekableInputStream outputStream, long start, long end) throws IOException {}

		public default void writeFrom(SeekableInputStream outputStream, long length) throws IOException {}

		// AAC syntax elements.
		public default int getSampleRate() { return 0; }

		/**
		 * Each AAC element setter ignores its argument by default, and getSampleRate above reports
		 * 0 until overridden.
		 */
		public default void setFormat(SingleBlock format) {}

		public default void setOptions(TableFrame options) {}

		public default void setLayout(ShortFrame layout) {}

		public default void setFilter(ElementBlock filter) {}

		public default void setCodec(LongFrame codec) {}

		public default void setSettings(EndBlock settings) {}

		public default void setMetadata(RawFrame metadata) {}

		public default void flushBuffers() {}
	}

}
