package codec2;

/**
 * Static helpers shared across codecs and containers.
 */
public final class BitReader {

    private BitReader() {
    }

    /** The name of an audio codec id, or null for any other id. */
    public static String getCodecName(final int codec) {
        switch (codec) {
            case 3210752: return "AAC";
            case 11712: return "AC3";
            case 3207552: return "MP3";
            case 3940899: return "OPUS";
            case 3941120: return "PCM";
            case 3941121: return "PCMA";
            case 3941140: return "PCMU";
            case 4780311: return "SPEEX";
            case 4780312: return "VORBIS";
            default: return null;
        }
    }

}
