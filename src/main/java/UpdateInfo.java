// The newest client version the server announced; empty while none is known.
public final class UpdateInfo
{
	/**
	 * Starts as "" rather than null, so it can be compared before the server sends anything.
	 */
	public static String latestVersion = "";
}
