package codec2;

/**
 * Code subtype that pairs major and minor bytes. ZERO is a shared instance with both parts 0, and
 * equality compares only major and minor, leaving the Code part out.
 */
public final class Version extends Code
{
	public static final Version ZERO = new Version(0);

	public final byte major;

	public final byte minor;

	public Version(final int major)
	{
		// The cast keeps the low 8 bits, so 200 is stored as -56.
		this.major = (byte)major;
		this.minor = 0;
	}

	public Version(final int major, final int minor, final String text)
	{
		super(text);
		this.major = (byte)major;
		this.minor = (byte)minor;
	}

	@Override
	public final boolean equals(final Object obj)
	{
		if(obj == null)
		{
			return false;
		}
		else if(obj == this)
		{
			return true;
		}
		else if(!(obj instanceof Version))
		{
			return false;
		}
		else
		{
			Version other = (Version)obj;
			if(this.major != other.major)
			{
				return false;
			}
			else
			{
				return this.minor == other.minor;
			}
		}
	}

	@Override
	public final int hashCode()
	{
		// The sum matches equals, since equal versions have equal parts; 1/2 and 2/1 share a hash.
		return this.major + this.minor;
	}
}
