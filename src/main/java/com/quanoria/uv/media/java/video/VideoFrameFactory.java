/*
 * Converts video frames to and from AWT BufferedImage objects, and reads and writes frames as
 * image files through ImageIO. Each toBufferedImage overload wraps the int pixel array in a
 * DataBufferInt without copying it, so changes to the image show up in the frame and the reverse.
 * clone is the way to get a frame that shares no pixel storage. Saving runs save, then write, then
 * toBufferedImage, then ImageIO.write. Loading runs ImageIO.read, then toVideoFrame. Each
 * IOException caught here is rethrown as a new IOException that carries only the original message.
 */
package com.quanoria.uv.media.java.video;

import com.quanoria.uv.media.core.VideoFrame;

import codec2.BaseMath;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.SinglePixelPackedSampleModel;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * <code>VideoFrameFactory</code>
 */
public final class VideoFrameFactory {

	/**
	 * Red, green and blue are read from bits 23-16, 15-8 and 7-0 of each int. The top byte is not
	 * a band, so any alpha value stored there is ignored.
	 */
	private static final int[]       bandMasks = new int[] { 0x00ff0000, 0x0000ff00, 0x000000ff };

	/**
	 * A 32-bit model with no alpha mask, so every image built here is opaque. Both toBufferedImage
	 * overloads share it.
	 */
	private static final ColorModel  colorModel = new DirectColorModel(32, bandMasks[0], bandMasks[1], bandMasks[2]);

	/**
	 * Passed to createWritableRaster so that each raster's minX and minY are zero.
	 */
	private static final Point       origin      = new Point(0, 0);

	public static VideoFrame clone(final VideoFrame videoFrame) {
		// Copies the pixel array into new storage, so later writes to either frame do not affect
		// the other.
		final int[] rgb = new int[videoFrame.rgb.length];
		System.arraycopy(videoFrame.rgb, 0, rgb, 0, rgb.length);
		return new VideoFrame(videoFrame.timestamp, videoFrame.width, videoFrame.height, rgb);
	}

	public static BufferedImage toBufferedImage(final VideoFrame videoFrame) {
		// The scanline stride equals the width, so pixel (x, y) sits at rgb[y * width + x]. For
		// example, in a 640x480 frame pixel (10, 2) is at index 1290. The array must hold at least
		// width * height entries.
		return new BufferedImage(colorModel, Raster.createWritableRaster(new SinglePixelPackedSampleModel(DataBuffer.TYPE_INT, videoFrame.width, videoFrame.height, videoFrame.width, bandMasks), new DataBufferInt(videoFrame.rgb, videoFrame.rgb.length), origin), false, null);
	}

	public static BufferedImage toBufferedImage(final int width, final int height, final int[] rgb) {
		// Same layout as the frame overload, for a raw array; the image uses rgb directly, so
		// writes to one appear in the other.
		return new BufferedImage(colorModel, Raster.createWritableRaster(new SinglePixelPackedSampleModel(DataBuffer.TYPE_INT, width, height, width, bandMasks), new DataBufferInt(rgb, rgb.length), origin), false, null);
	}

	public static VideoFrame toVideoFrame(final BufferedImage bufferedImage) {
		// Uses the VideoFrame constructor that takes no timestamp, unlike clone, which keeps the
		// source timestamp.
		return new VideoFrame(bufferedImage.getWidth(), bufferedImage.getHeight(), BaseMath.toPixels((int[]) null, bufferedImage));
	}

	/**
	 * Writes an image using an arbitrary <code>ImageWriter</code> that
	 * supports the given format to an <code>OutputStream</code>. 
	 * 
	 * @param os outputStream to be written to
	 * @param formatName a <code>String</code> containing the informal name of the format.
	 * @param videoFrame an <code>VideoFrame</code> to be written
	 * @throws IOException
	 */
	public static void write(final OutputStream os, final String formatName, final VideoFrame videoFrame) throws IOException {
		// The image shares the frame's array, so nothing is copied before encoding.
		final BufferedImage bufferedImage = toBufferedImage(videoFrame);
		try {
			// ImageIO.write returns false when no writer exists for formatName, and that case is
			// turned into an exception. The stream is flushed but not closed, so the caller keeps
			// ownership of it.
			if (!ImageIO.write(bufferedImage, formatName, os)) {
				throw new IOException("No image writer for format " + formatName);
			}
			os.flush();
		}
		catch (final IOException e) {
			// The new exception keeps only the message text, not the original exception as its
			// cause.
			throw new IOException(e.getMessage());
		}
	}

	public static VideoFrame load(final File file) throws IOException {
        try {
			// ImageIO.read returns null when no registered reader recognises the file's content.
			final BufferedImage bufferedImage = ImageIO.read(file);
			if (bufferedImage == null) {
				throw new IOException("No image reader for " + file);
			}
			return toVideoFrame(bufferedImage);
		}
		catch (final IOException e) {
			throw new IOException(e.getMessage());
		}
	}

	public static void save(final File file, final String formatName, final VideoFrame videoFrame) throws IOException {
		OutputStream os = null;
		try {
			// Append is false, so an existing file is truncated. The stream is assigned inside the
			// call so the finally block can close it even when write throws.
			write(os = new BufferedOutputStream(new FileOutputStream(file, false)), formatName, videoFrame);
		}
		catch (final IOException e) {
			throw new IOException(e.getMessage());
		}
		finally {
			// os is still null only if opening the file failed. A failure while closing is
			// swallowed, so the exception thrown above is the one the caller sees.
			if (os != null) {
				try {
					os.close();
				}
				catch (final Exception ignore) {
				}
			}
		}
	}

	public static void saveAsJpg(final File file, final VideoFrame videoFrame) throws IOException {
		save(file, "jpeg", videoFrame);
	}

	public static void saveAsPng(final File file, final VideoFrame videoFrame) throws IOException {
		save(file, "png", videoFrame);
	}

	/**
	 * The private constructor keeps this a static-only utility.
	 */
	private VideoFrameFactory() {
		super();
	}

}
