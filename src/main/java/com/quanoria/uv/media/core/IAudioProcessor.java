/*
 * Transforms one block of per-channel PCM into a returned block.
 */
package com.quanoria.uv.media.core;

import com.quanoria.io.FloatArray;

public interface IAudioProcessor {

	public FloatArray[] process(FloatArray[] pcm);

}
