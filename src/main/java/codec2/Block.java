package codec2;

/**
 * One parsed H.263 / Sorenson Spark macroblock: type 0 is an intra MacroBlock, type 1 a
 * PictureBlock (inter or skipped); x and y are its luma position; mv is set when it is predicted.
 */
public class Block {
  public final int type;
  public final int x;
  public final int y;
  public MotionVector mv;

  public Block(int type, int x, int y) {
    this.type = type;
    this.x = x;
    this.y = y;
  }
}
