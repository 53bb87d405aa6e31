package codec2;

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
import java.io.StreamCorruptedException;
import java.util.List;

public interface MediaSink extends IInvocable
{
	public int getTrackCount();
	public void write(Object dialupSession, ByteArray buf, MediaSink.Listener l);
	public void getReader();
	public void writeAsync(Object dialupSession, ByteArray buf, MediaSink.Listener l);
	
	/**
	 * Leaves every Listener method except onSamples and onError to subclasses, so the class stays
	 * abstract.
	 */
	public static abstract class EmptyListener implements Listener {
		/**
		 * Samples are discarded unless a subclass overrides this.
		 */
		public void onSamples(Object track, int rate, FloatArray[] samples) {}
		/**
		 * Final and empty: errors reported to any subclass are always dropped and cannot be
		 * handled by overriding.
		 */
		public final void onError(Object trackId, Exception e) {}

		/**
		 * Static factory kept on the listener class; it builds an MP3 container writer over out
		 * with fixed constructor arguments.
		 */
		public static IMediaWriter createMp3Writer(String track, OutputStream out) throws IOException {
			return new CodecFilterMediaWriter(track, MediaContainer.MP3, 3207552, out, (byte) 0);
		}
	}
	

	/**
	 * Implementers must supply every method below. The abstract modifiers add nothing, since
	 * interface methods are abstract anyway.
	 */
	public interface Listener
	{
		public abstract void onSamples (Object trackId, int duration, FloatArray[] channels);
		public abstract void onError (Object trackId, Exception e);


	    public void onProgress(int i, int count, int[] result);

	    public void onReady(Object result);
	    
	    public void onFrames(Object track, int codecId, int timeScale, byte[][] frames);
	    
	    public void onData(VideoFrame3 data);
	    
	    public boolean isCancelled();
	    
	    public boolean acceptData(Object track, int type, ByteArray data);
	    public void onRead(Object track, int status, ByteArray data);

	    public MediaReader getReader();
	    public MediaWriter getWriter();

	    public MediaSource getSource();
	    public OutputSink getSink();

	    public void onStateChange(PlayerState state, boolean newStimulationType);
	    public void openTrack(int track, TrackRequest req, Listener listener);
	    public void onChunk(DataChunk chunk);

	    public void onPacket(DataPacket packet);

	    public void bindTrack(TrackRequest req, TrackSource source);
	    
	    public void applyFilter(int track, int offset, TrackFilter filter);

	    public void applyMapping(int track, int offset, TrackMapping mapping);
	    
	    public void applyEffect(int track, int offset, TrackEffect effect);
	    
	    public void writeBytesAt(int srcOffset, ByteArray sample);
	    public void writeBuffer(ByteArray sample);
	    public StreamHeader getHeader();
	    public void setHeader(StreamHeader sample);

	    public void applyHeader(HeaderUpdate sample);
	    
	    public void applyHeaderTo(HeaderUpdate sample, HeaderTarget sample2);
	    
	    public abstract void reset();
	    
	    
	    public abstract int readBytes(byte[] b, int len);
		public abstract void writeTo(OutputStream out) throws IOException;

		public abstract void writePacket(int flags, PacketFlags buf,
				byte[] array, int offset, int len);

		public abstract void release();

		public abstract void setVolume(float f);

		public abstract void onAudioFrame(AudioFrame audioFrame);

		public abstract void onVideoFrame(VideoFrame videoFrame);

		public abstract boolean isTrackEnabled(int trackIndex);

		public abstract MediaSink createAudioTrack(int trackIndex, byte[] codecData, AudioTrackInfo audioInfo, ILogger logger);

		public abstract boolean hasTrack(int type);

		public abstract AudioReader createAudioReader(int trackIndex, AudioTrackInfo audioInfo, ILogger logger);

		public abstract boolean isAudioActive(int trackIndex);

		public abstract MediaSink createVideoTrack(int trackIndex, byte[] codecData, VideoTrackInfo videoInfo, ILogger logger);

		public abstract boolean isVideoActive(int trackIndex);

		public abstract VideoReader createVideoReader(int trackIndex, VideoTrackInfo videoInfo, ILogger logger);

		public abstract void seekTrack(int trackIndex, long timeMs);

		public abstract void seekTo(long timeMs);

		public abstract MediaTrackInfo getTrackInfo();

		public abstract List<IMedia.ITrackSample> getSamples();

		public abstract void writeRange(SeekableInputStream outputStream, long start, long end) throws IOException;

		public abstract void writeFrom(SeekableInputStream outputStream, long length) throws IOException;

		public abstract void finish() throws CodecException;

		public abstract int readFloats(SampleStream sourceStream, float[] out) throws StreamCorruptedException;

		public abstract void fillSamples(float[] out, int offset);

		public abstract void setMuted(boolean muted);

		public abstract int getChannelCount();

		public abstract boolean isEnded();

		public abstract float[] getLeftSamples();

		public abstract float[] getRightSamples();

		public abstract float[] getCenterSamples();

		public abstract int getSampleRate();

		public abstract void setFormat(FormatConfig format);

		public abstract void setOptions(OptionsConfig options);

		public abstract void setLayout(LayoutConfig layout);

		public abstract void setFilter(FilterConfig filter);

		public abstract void setCodec(CodecConfig codec);

		public abstract void setSettings(SettingsConfig settings);

		public abstract void setMetadata(MetadataConfig metadata);

		public abstract void flushBuffers();

		public abstract int getBufferSize();

		public abstract boolean hasMore();

		public abstract int getOffset(int track);

		public abstract void skipFrame();

		public abstract int getCount();

		public abstract int getTrackOffset(int track);

		public abstract int getCursor();

		public abstract void setPosition(int streamPosition);
	}

}
