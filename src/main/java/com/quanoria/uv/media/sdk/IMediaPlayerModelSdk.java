/*
 * Builds IMediaPlayerModel instances from a file reader, a stream reader or a URI string, each
 * with optional varargs. setMediaCodecSdk supplies the codec provider.
 */
package com.quanoria.uv.media.sdk;

import com.quanoria.uv.media.core.IMediaFileReader;
import com.quanoria.uv.media.core.IMediaStreamReader;
import com.quanoria.uv.media.player.IMediaPlayerModel;

import java.io.IOException;

/**
 * <code>IMediaPlayerModelSdk</code>
 */
public interface IMediaPlayerModelSdk {

	public void setMediaCodecSdk(final IMediaCodecSdk mediaCodecSdk);

	public IMediaPlayerModel create(final IMediaFileReader reader, final Object... args) throws IOException;

	public IMediaPlayerModel create(final IMediaStreamReader reader, final Object... args) throws IOException;

	public IMediaPlayerModel create(final String uri, final Object... args) throws IOException;

}
