import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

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
		// An empty side leaves both of its slots null. A non-empty side must start with '[' and
		// hold a ']', because the command is read from index 1 up to the first ']'.
		if (s.length() == 0)
			return;
		int close = s.indexOf(']');
		pair[index] = s.substring(1, close);
		StringBuffer label = new StringBuffer();
		for (int i = close + 1; i < s.length(); i++)
		{
			// A "{...}" inside a label is skipped whole, while a '{' with no '}' after it is kept.
			// For example, "[ok]{x}Enter" gives "ok" and "Enter".
			int end = s.charAt(i) == '{' ? s.indexOf('}', i) : -1;
			if (end > 0)
				i = end;
			else
				label.append(s.charAt(i));
		}
		pair[index + 1] = label.toString();
	}

	// The first-start network test: asks the "getua" URL by network netType (0 through the WAP
	// proxy, 1 straight) for at most 20 seconds, keeps the answer, closes the test prompt the
	// cover has just shown and queues "<r>finish_getua".
	public static void startNetworkTest(final int netType)
	{
		// Taken before the thread starts, so the prompt closed later is the one shown now, even if
		// other screens are stacked in the meantime.
		final Object prompt = App.screenManager.screens.lastElement();
		new Thread() {
			public void run()
			{
				final String answer[] = new String[1];
				Thread request = new Thread() {
					public void run()
					{
						answer[0] = request(netType);
					}
				};
				request.start();
				try
				{
					// 200 polls of 100 ms make the 20-second limit. A request still running after
					// that is left alone, and answer is read only once, after this loop.
					for (int i = 0; i < 200 && request.isAlive(); i++)
						Thread.sleep(100L);
				}
				catch (InterruptedException e)
				{
				}
				if (answer[0] != null)
				{
					App.buildVer(answer[0]);
					if (answer[0].startsWith("1") && answer[0].length() > 10)
						App.putSetting("ua_finish", "1");
				}
				App.putSetting("ua_ed" + netType, "1");
				App.savePreferences();
				// Only handed over here; ScreenManager.listenForData removes it from the screens
				// on the game thread.
				App.screenManager.endedTest = prompt;
				App.inbox.addElement("<r>finish_getua");
				App.loadingProgress = -1;
			}
		}.start();
	}

	private static String request(int netType)
	{
		HttpConnection connection = null;
		InputStream input = null;
		try
		{
			String url = App.getSetting("getua");
			if (netType == 0)
				connection = openByProxy(url);
			else
				connection = (HttpConnection)Connector.open(url, Connector.READ, true);
			input = connection.openInputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			int b;
			// The whole body is read before the response code is checked, so a non-200 body is
			// read and then dropped.
			while ((b = input.read()) != -1)
				data.write(b);
			return connection.getResponseCode() == HttpConnection.HTTP_OK ? new String(data.toByteArray(), "UTF-8").trim() : null;
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			try
			{
				if (input != null)
					input.close();
				if (connection != null)
					connection.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	// Network A: the WAP proxy of setting "proxy" (default 10.0.0.172) on port 80, naming the real
	// host in X-Online-Host.
	private static HttpConnection openByProxy(String url) throws Exception
	{
		String proxy = App.getSetting("proxy");
		if (proxy == null)
			proxy = "10.0.0.172";
		int hostEnd = url.indexOf("/", 8);
		String host = hostEnd > 0 ? url.substring(7, hostEnd) : url.substring(7);
		String path = hostEnd > 0 ? url.substring(hostEnd) : "/";
		HttpConnection connection = (HttpConnection)Connector.open("http://" + proxy + ":80" + path, Connector.READ_WRITE, true);
		connection.setRequestProperty("X-Online-Host", host);
		return connection;
	}
}
