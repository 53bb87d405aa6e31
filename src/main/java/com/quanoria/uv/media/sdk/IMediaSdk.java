/*
 * Top-level entry point that hands out the player-model, codec and container SDKs, each with
 * optional varargs.
 */
package com.quanoria.uv.media.sdk;

/**
 * <code>IMediaSdk</code>
 */
public interface IMediaSdk {

	public IMediaPlayerModelSdk createMediaPlayerModelSdk(final Object... args);

	public IMediaCodecSdk getMediaCodecSdk(final Object... args);

	public IMediaContainerSdk getMediaContainerSdk(final Object... args);

}
