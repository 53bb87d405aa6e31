/*
 * Holds one frame of packed int pixels with its size, a timestamp and a mutable userData slot;
 * constructors that take no timestamp use 0.
 */
package codec2;

public final class VideoFrame3 {
	
	public final long timestamp;
	
	public final int width, height;
	
	public final int[] pixels;
	
	public Object userData = null;
	
	/**
	 * The copy shares the source's pixels array and userData and changes only the timestamp, so
	 * pixel writes show in both frames.
	 */
	public VideoFrame3(long timestamp, VideoFrame3 frame) { this(timestamp, frame.width, frame.height, frame.pixels, frame.userData); }
	public VideoFrame3(long timestamp, int width, int height, int[] pixels) { this(timestamp, width, height, pixels, null); }
	public VideoFrame3(long timestamp, int width, int height, int[] pixels, Object data) {
		this.timestamp = timestamp; this.width = width; this.height = height; this.pixels = pixels; this.userData = data;
	}
	
	public VideoFrame3(int width, int height, int[] pixels) { this(0, width, height, pixels, null); }
	public VideoFrame3(int width, int height, int[] pixels, Object data) { this(0, width, height, pixels, data); }
	
	@Override
	public final String toString() { return ("VideoFrame [" + width + "x" + height + ", " + timestamp + "]"); }
}
