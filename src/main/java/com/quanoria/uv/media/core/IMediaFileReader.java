/*
 * File readers add the track list and closing to the reader contract.
 */
package com.quanoria.uv.media.core;

import java.io.IOException;

public interface IMediaFileReader extends IMediaReader {

	public MediaTrackInfo[] getTracksInfo();

	public void close() throws IOException;

}
