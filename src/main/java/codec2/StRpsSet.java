/*
 * Filled by ParamSetParser.parseStRpsSet; an unused StRps keeps deltaPoc and numRefs at -1.
 */
package codec2;

public final class StRpsSet {
    public StRps[] entries = null;

    public static final class StRps {
        public boolean used = false;
        public int deltaPoc = -1;
        public int numRefs = -1;
    }
}
