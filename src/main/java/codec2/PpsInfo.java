package codec2;

public final class PpsInfo {
}
