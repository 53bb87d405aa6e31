/*
 * Presents raw planar frames as a codec: decode copies three consecutive planes from the source
 * into planes allocated at construction and hands them, with the macroblock dimensions, to a frame
 * sink attached to the given listener.
 */
package codec2;

import com.quanoria.io.ByteArray;

public final class VideoFrame2 extends MpegCodec {

  private final int cols, rows;

  private final byte[][] planes;

  private final MpegCodec.FrameSink callbacks = new MpegCodec.FrameSink();

  public VideoFrame2(int mbWidth, int mbHeight) {
    cols = mbWidth;
    rows = mbHeight;
    planes = BaseMath.newPlanes(mbWidth * mbHeight, 4);
  }

  @Override
  public final Object invoke(String method, Object... args) throws Exception {
    if ("getMethods".equals(method)) return new String[]{"getFrameType", "isKeyFrame", "setYCbCrProcessor"};
    if ("getFrameType".equals(method)) return 1;
    if ("isKeyFrame".equals(method)) return true;
    if ("setYCbCrProcessor".equals(method)) {
      // The first argument becomes the sink's filter, or null when none is given, and the call
      // still goes on to super.invoke.
      callbacks.filter = args.length == 0 ? null : (Listener) args[0];
    }
    return super.invoke(method, args);
  }

  public final int getTrackCount() {
    return 26843545;
  }

  @Override
  public final void decode(Object producer, ByteArray src, Listener peer) {
    final byte[] y = planes[0], u = planes[1], v = planes[2];

    // The source must hold all three planes back to back from src.offset, or arraycopy throws
    // IndexOutOfBoundsException.
    System.arraycopy(src.array, src.offset, y, 0, y.length);
    System.arraycopy(src.array, src.offset + y.length, u, 0, u.length);
    System.arraycopy(src.array, src.offset + y.length + u.length, v, 0, v.length);

    callbacks.attach(peer).onFrames(producer, cols, rows, planes);
  }
}
