package codec2;

import com.quanoria.IInvocable;
import com.quanoria.uv.media.core.IAudioEncoder;

/**
 * Wraps an audio encoder and forwards every invoke call to it unchanged; the audio twin of
 * VideoEncoderHandle.
 */
public final class AudioEncoderAdapter implements IInvocable {

	public final IAudioEncoder encoder;

	public final AudioEncoderCallback callbackAdapter;

	public AudioEncoderAdapter(IAudioEncoder encoder) {
		this.encoder = encoder;
		this.callbackAdapter = new AudioEncoderCallback();
	}

	@Override
	public final Object invoke(String method, Object... args) throws Exception {
		return encoder.invoke(method, args);
	}

	/**
	 * The caller's callback that encoder events are handed on to.
	 */
	public static final class AudioEncoderHandle {
		public IAudioEncoder.ICallback callback;
	}

}
