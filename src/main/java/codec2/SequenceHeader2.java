package codec2;

public final class SequenceHeader2 {
    // plain empty constructor
    public SequenceHeader2() {
    }
}
