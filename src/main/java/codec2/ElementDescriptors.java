/*
 * Declares two empty nested classes; ConfigEntry offers a no-argument constructor and one that
 * takes a byte.
 */
package codec2;

public final class ElementDescriptors {

	public static final class Placeholder {}


	public static final class ConfigEntry {

		public ConfigEntry() {}

		public ConfigEntry(final byte minimumUse) {}
	}
}
