/*
 * Pairs a video encoder with a fresh callback tracker and forwards reflective invoke calls to the
 * encoder unchanged; the nested listener accepts all data, ignores reads and errors, and creates
 * Ogg writers.
 */
package codec2;

import com.quanoria.IInvocable;
import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.IMediaWriter;
import com.quanoria.uv.media.core.IVideoEncoder;

import java.io.OutputStream;

public final class VideoEncoderHandle implements IInvocable {

	public final IVideoEncoder encoder;
	
	public final VideoEncoderCallback tracker;
	
	public VideoEncoderHandle(IVideoEncoder encoder) {
		this.encoder = encoder;
		this.tracker = new VideoEncoderCallback();
	}
	
	@Override
	public final Object invoke(String method, Object... args)
			throws Exception {
		return encoder.invoke(method, args);
	}
	
	
	public static class WriterFactory implements MediaSink.Listener {

		@Override
		public boolean acceptData(Object source, int id, ByteArray receive) {
			return true;
		}

		@Override
		public void onRead(Object source, int id, ByteArray receive) {}

		@Override
		public void onError(Object source, Exception e) {}
		
		/**
		 * Every writer it creates is an OggWriter over the given stream.
		 */
		public static IMediaWriter createWriter(String describeInstance, OutputStream output) {
			return new OggWriter(describeInstance, output);
		}
		
	}
}
