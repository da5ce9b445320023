// Client facts: the channel from list.dat, soft key pairs and the first-start network test.
public final class AppInfo
{
	public String channelId;

	public AppInfo()
	{
		channelId = App.getSetting("channel");
	}

	// "[cmd]label" for each side gives {command, label, command, label}; an empty side gives nulls.
	public static String[] createPair(String left, String right)
	{
		String pair[] = new String[4];
		split(left, pair, 0);
		split(right, pair, 2);
		return pair;
	}

	private static void split(String s, String pair[], int index)
	{
		if (s.length() == 0)
			return;
		int close = s.indexOf(']');
		pair[index] = s.substring(1, close);
		StringBuffer label = new StringBuffer();
		for (int i = close + 1; i < s.length(); i++)
		{
			int end = s.charAt(i) == '{' ? s.indexOf('}', i) : -1;
			if (end > 0)
				i = end;
			else
				label.append(s.charAt(i));
		}
		pair[index + 1] = label.toString();
	}

	public static void showUpdate(int netType, String x)
	{
	}
}
