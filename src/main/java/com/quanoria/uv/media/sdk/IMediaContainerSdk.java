/*
 * Contract for media container handling. It identifies the container of raw bytes or of a file,
 * opens readers on byte arrays, files or input streams, and opens writers to files or output
 * streams for a chosen container. Extra varargs go to the implementation.
 */
package com.quanoria.uv.media.sdk;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.IMediaFileReader;
import com.quanoria.uv.media.core.IMediaStreamReader;
import com.quanoria.uv.media.core.IMediaWriter;
import com.quanoria.uv.media.core.MediaContainer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <code>IMediaContainerSdk</code>
 */
public interface IMediaContainerSdk {

	/**
	 * The byte-array overload declares no IOException, while the File overload does.
	 */
	public MediaContainer getMediaContainer(final byte[] b);

	public MediaContainer getMediaContainer(final File file) throws IOException;

	public IMediaFileReader openFileReader(final ByteArray ba, final Object... args) throws IOException;

	public IMediaFileReader openFileReader(final File file, final Object... args) throws IOException;

	/**
	 * The writer's output format comes from the given MediaContainer, for example one returned by
	 * getMediaContainer.
	 */
	public IMediaWriter openFileWriter(final File file, final MediaContainer mediaContainer, final Object... args) throws IOException;

	public IMediaWriter openOutputStreamWriter(final OutputStream os, final MediaContainer mediaContainer, final Object... args) throws IOException;

	public IMediaStreamReader openStreamReader(final InputStream is, final Object... args) throws IOException;

}
