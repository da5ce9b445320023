// Splits a string at a delimiter. A token ends where the whole delimiter begins; the next token
// starts right after the delimiter's first character, so "|[" keeps the "[".
public final class Tokenizer
{
	/**
	 * The state is static, so only one string is split at a time, and start resets it.
	 */
	private static String source;
	private static String delimiter;
	private static int position;

	public static void start(String s, int from, String delim)
	{
		source = s;
		position = from;
		delimiter = delim;
	}

	public static String nextToken()
	{
		if (source == null || position >= source.length())
			return null;
		int end = source.indexOf(delimiter, position);
		if (end < 0)
			end = source.length();
		String token = source.substring(position, end);
		// Only one delimiter character is skipped. For example, "a|[b" split at "|[" gives "a" and
		// "[b". An empty string or a trailing delimiter yields no empty token.
		position = end + 1;
		return token;
	}
}
