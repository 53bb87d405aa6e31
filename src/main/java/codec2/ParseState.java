/*
 * Holds a public counter starting at 0 and an entry list starting null.
 */
package codec2;

import java.util.List;

public final class ParseState {
	public int count;
	public List<RunLevel> entries;

	public ParseState() {
		this((byte) 0);
	}

	private ParseState(byte unused) {
		count = 0;
		entries = null;
	}
}
