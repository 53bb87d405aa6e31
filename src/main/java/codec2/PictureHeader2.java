package codec2;

public final class PictureHeader2 {
    // plain empty constructor
    public PictureHeader2() {
    }
}
