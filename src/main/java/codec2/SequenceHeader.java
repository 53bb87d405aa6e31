package codec2;

/**
 * The Sorenson Spark picture header: format is the version (0: H.263 escapes, 1: 7/11-bit
 * escapes), frameType and pictureType both hold the picture type (0 I, 1 P, 2 disposable P).
 */
public final class SequenceHeader {
  public final int format;
  public final int width;
  public final int height;
  public final int frameType;
  public final int pictureType;
  public final int quant;

  public SequenceHeader(int version, int width, int height, int type, int quant) {
    this.format = version;
    this.width = width;
    this.height = height;
    this.frameType = type;
    this.pictureType = type;
    this.quant = quant;
  }
}
