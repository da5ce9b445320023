import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class App extends Canvas implements Runnable
{

	public App(MIDlet dlet, Display display)
	{
		setFullScreenMode(true);
		midlet = dlet;
		App.display = display;
		instance = this;
		currentDisplayable = this;
		font = Font.getFont(0, 0, 8);
		fontHeight = font.getHeight();
		// The game draws on a fixed 208x208 buffer whatever the device size.
		screenWidth = 208;
		screenHeight = 208;
		softKeyWidth = font.stringWidth("确定");
		screenImage = Image.createImage(screenWidth, screenHeight);
		screenGraphics = screenImage.getGraphics();
		screenGraphics.setFont(font);
		images = new Hashtable();
		outbox = new Vector();
		settings = new Vector();
		dialogStack = new Stack();
		random = new Random();
		localQueue = new Vector();
		// -1000 means no pending key.
		pendingKey = -1000;
		connectMode = 3;
		// Started last, so the loop sees every field set.
		new Thread(this).start();
	}

	// Number keys 2, 4, 5, 6 and 8 act as UP, LEFT, FIRE, RIGHT and DOWN.
	public static int translateKey(int keyCode)
	{
		try
		{
			int gameAction;
			switch (keyCode)
			{
			case 50:
				return 1;
			case 52:
				return 2;
			case 53:
				return 8;
			case 54:
				return 5;
			case 56:
				return 6;
			default:
				// getGameAction throws on a key code it does not know, and then -1 is returned.
				gameAction = instance.getGameAction(keyCode);
				break;
			}
			return gameAction;
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	public final void paint(Graphics g)
	{
		if (screenImage != null)
			g.drawImage(screenImage, 0, 0, 20);
	}

	public final void keyPressed(int i)
	{
		// Keys are ignored while the loading bar shows, before the first frame, and while an input
		// form is open.
		if (loadingProgress < 0 && frameCount > 0 && !inputLocked)
		{
			pendingKey = i;
			keyDown = true;
		}
	}

	public final void keyReleased(int i)
	{
		keyDown = false;
	}

	public static void setDisplay(Displayable displayable)
	{
		display.setCurrent(displayable);
		currentDisplayable = displayable;
	}

	// Settings are stored as "key:value" lines in the first record of the "kop" store.
	public static boolean savePreferences()
	{
		byte data[] = new byte[0];
		RecordStore recordStore = null;
		try
		{
			recordStore = RecordStore.openRecordStore("kop", true);
			byte grown[];
			// settings alternates key and value, so i moves by 2. The array is copied into a
			// bigger one for each pair.
			for (int i = 0; i < settings.size(); data = grown)
			{
				String s = new StringBuffer().append((String)settings.elementAt(i)).append(":").toString();
				s += (String)settings.elementAt(i + 1);
				byte line[] = s.getBytes("UTF-8");
				grown = new byte[data.length + line.length + 1];
				System.arraycopy(data, 0, grown, 0, data.length);
				System.arraycopy(line, 0, grown, data.length, line.length);
				grown[grown.length - 1] = 10;
				i += 2;
			}

			// Record ids start at 1, so the first record is always id 1.
			if (recordStore.getNumRecords() == 0)
				recordStore.addRecord(data, 0, data.length);
			else
				recordStore.setRecord(1, data, 0, data.length);
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
			return false;
		} finally {
            try {
                if (recordStore != null)
                    recordStore.closeRecordStore();
            } catch (Exception ignore2) {

            }
        }
		return true;
	}

	public static void loadPreferences()
	{
		RecordStore recordStore;
		recordStore = null;
		if (settings == null)
			settings = new Vector();
		try {
                recordStore = RecordStore.openRecordStore("kop", true);
                if (recordStore.getNumRecords() > 0) {
                    byte data[] = recordStore.getRecord(1);
                    int p = 0;
                    // Only lines ended by '\n' are read. savePreferences always ends each line
                    // with one. Empty lines are skipped.
                    for (int i = 0; i < data.length; i++) {
                        if (data[i] != 10) continue;
                        if (i > p) {
                            byte record[] = new byte[i - p];
                            System.arraycopy(data, p, record, 0, record.length);
                            String s = new String(record, "UTF-8");
                            int k = s.indexOf(":");
                            // Splits at the first ':', so values may contain ':' but keys must
                            // not. A line without ':' makes substring throw, which stops reading
                            // the rest of the record.
                            putSetting(s.substring(0, k), s.substring(k + 1));
                        }
                        p = i + 1;
                    }
                }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            try {
                if (recordStore != null)
                    recordStore.closeRecordStore();
            } catch (Exception ignore2) {

            }
        }
	}

	public static String getSetting(String s)
	{
		for (int i = 0; i < settings.size(); i += 2)
			if (s.equals((String)settings.elementAt(i)))
				return (String)settings.elementAt(i + 1);

		return null;
	}

	public static void putSetting(String s, String s1)
	{
		for (int i = 0; i < settings.size(); i += 2)
			if (s.equals((String)settings.elementAt(i)))
			{
				settings.setElementAt(s1, i + 1);
				return;
			}
		settings.addElement(s);
		settings.addElement(s1);
	}

	public static byte[] getArrayData(String s)
	{
		byte[] result = null;
		ByteArrayOutputStream output = null;
		InputStream input = null;
		try
		{
			byte chunk[] = new byte[128];
			// A missing resource gives a null stream, so read throws and null is returned.
			input = instance.getClass().getResourceAsStream(s);

			output = new ByteArrayOutputStream();

			int i;
			while ((i = input.read(chunk)) != -1) 
			output.write(chunk, 0, i);

			result = output.toByteArray();
		} catch (Exception exception)
		{
			// missing or unreadable resource yields null
		} finally
		{
			try
			{
				if (input != null)
					input.close();
			} catch (Exception exception)
			{
			}
		}
		return result;
	}

	// list.dat holds blank-line separated sections: three string lists, then key/value settings.
	private static void loadLists()
		throws Exception
	{
		byte data[] = getArrayData("/csys/list.dat");
		// The whole file is decoded in place before it is split. The key must be the low byte of
		// the file length, as in encrypt.
		decrypt(data, (byte)(data.length & 0xff));
		int start = 0;
		Vector vector = new Vector();
		int section = 0;
		while (start < data.length) 
		{
			int end;
			for (end = start; end < data.length && data[end] != 10; end++)
				;
			// A blank line ends the current section. Lines after the last blank line are never
			// stored, so the settings section needs a blank line after it. Sections after the
			// fourth are dropped.
			if (end == start)
			{
				start++;
				if (section == 0)
				{
					hookLabels = new String[vector.size()];
					vector.copyInto(hookLabels);
				} else
				if (section == 1)
				{
					iconNames = new String[vector.size()];
					vector.copyInto(iconNames);
				} else
				if (section == 2)
				{
					listTertiary = new String[vector.size()];
					vector.copyInto(listTertiary);
				} else
				if (section == 3)
				{
					// The settings section alternates key lines and value lines.
					for (int i = 0; i < vector.size(); i += 2)
						putSetting((String)vector.elementAt(i), (String)vector.elementAt(i + 1));

				}
				vector.removeAllElements();
				section++;
				continue;
			}
			byte line[] = new byte[end - start];
			System.arraycopy(data, start, line, 0, line.length);
			vector.addElement(new String(line, "UTF-8"));
			start = end + 1;
		}
	}

	public static Image getImage(String s)
	{
		try
		{
			byte data[] = getArrayData(new StringBuffer().append("/csys/").append(s).append(".dat").toString());
			decrypt(data, (byte)(data.length & 0xff));
			return Image.createImage(data, 0, data.length);
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	public static Image getCachedImage(String s)
	{
		Image image = (Image)images.get(s);
		if (image == null)
		{
			image = getImage(s);
			images.put(s, image);
		}
		return image;
	}

	// Returns cached map data and moves the entry to the most recently used end.
	public static byte[] getMapCache(String s)
	{
		// mapCache alternates name and byte[] entries. The scan starts from the newest end. Moving
		// a hit to the end keeps the least recently used pair at index 0.
		for (int i = mapCache.size() - 2; i >= 0; i -= 2)
			if (s.equals((String)mapCache.elementAt(i)))
			{
				byte data[] = (byte[])mapCache.elementAt(i + 1);
				String name = (String)mapCache.elementAt(i);
				mapCache.removeElementAt(i + 1);
				mapCache.removeElementAt(i);
				mapCache.addElement(name);
				mapCache.addElement(data);
				return data;
			}

		return null;
	}

	public static void storeMapCache()
	{
		boolean found = false;
		// More than 16 elements means more than 8 maps. The oldest pair goes before the new one is
		// added, so at most 9 maps stay cached.
		if (mapCache.size() > 16)
		{
			mapCache.removeElementAt(1);
			mapCache.removeElementAt(0);
		}
		StringBuffer names = new StringBuffer();
		for (int i = 0; i < mapCache.size(); i += 2)
		{
			String s = (String)mapCache.elementAt(i);
			// A name already cached has its data replaced in place. In that case the name list
			// ends with a trailing comma.
			if (s.equals(pendingMapName))
			{
				found = true;
				mapCache.setElementAt(pendingMapData, i + 1);
			}
			names.append(s);
			names.append(",");
		}

		if (!found)
		{
			mapCache.addElement(pendingMapName);
			mapCache.addElement(pendingMapData);
			names.append(pendingMapName);
		}
		String s1 = getSetting("#maps");
		if (s1 == null)
			s1 = "60";
		// The server gets "#maps <count> name,..."; the count comes from the "#maps" setting, or
		// 60 by default.
		sendCommand(new StringBuffer().append("#maps ").append(s1).append(" ").append(names.toString()).toString());
		pendingMapName = null;
		pendingMapData = null;
	}

	public final void drawItemImage(Graphics g, int i, int j, int k)
	{
		g.setClip(i, j, 16, 16);
		// "ico" is a sheet 9 cells wide of 16x16 icons. For example, k = 20 is column 2, row 2, so
		// the image is shifted by -32,-32.
		g.drawImage(getCachedImage("ico"), i - k % 9 * 16, j - k / 9 * 16, 20);
	}

	public final void drawSmallIcon(Graphics g, int i, int j, int k)
	{
		g.setClip(i, j, 9, 9);
		g.drawImage(getCachedImage("si"), i - k * 9, j, 20);
	}

	private void drawLoadingBar(Graphics g, int x, int y, int progress)
	{
		g.setClip(x, y, 86, 9);
		g.drawImage(getCachedImage("jd"), x, y, 20);
		// The fill is clipped to progress pixels inside the 86x9 frame, so at most 82 pixels.
		g.setClip(x + 2, y + 2, progress, 5);
		g.drawImage(getCachedImage("jd"), x + 2 + progress - 2 * 8 - 1, (y - 9) + 2, 20);
	}

	public final void drawSoftKeys(Graphics g, String left, String right, boolean both)
	{
		Image img = getCachedImage("comm");
		g.setColor(0);
		if (left != null && right != null && both)
		{
			g.setClip(0, screenHeight - 22, screenWidth, 22);
			g.drawImage(img, 0, screenHeight - 22, 20);
			g.drawString(left, 3, screenHeight - 18, 20);
			g.drawString(right, screenWidth - 3, screenHeight - 18, 24);
			return;
		}
		if (left != null)
		{
			int width = font.stringWidth(left);
			g.setClip(0, screenHeight - 22, width + 5, 22);
			g.drawImage(img, 0, screenHeight - 22, 20);
			g.setClip(width + 5, screenHeight - 22, 5, 22);
			// The image's last 5 columns close off the short key plate.
			g.drawImage(img, width + 10 - img.getWidth(), screenHeight - 22, 20);
			g.setClip(0, screenHeight - 22, width + 5, 20);
			g.drawString(left, 5, screenHeight - 18, 20);
		}
		if (right != null)
		{
			int width = font.stringWidth(right);
			g.setClip(screenWidth - width - 10, screenHeight - 22, width + 5, 22);
			g.drawImage(img, screenWidth - width - 10, screenHeight - 22, 20);
			g.setClip(screenWidth - 5, screenHeight - 22, 5, 22);
			g.drawImage(img, screenWidth - img.getWidth(), screenHeight - 22, 20);
			g.setClip(screenWidth - width - 5, screenHeight - 22, width + 5, 20);
			g.drawString(right, screenWidth - width - 5, screenHeight - 18, 20);
		}
	}

	public final void drawTiledColumn(Graphics g, String name, int x, int y, int w, int h)
	{
		// Strips are 32 px high. For example, h = 70 gives two full strips and one of 6 px.
		int rows = h / 32;
		for (int row = 0; row < rows; row++)
		{
			g.setClip(x, y, w, 32);
			g.drawImage(getCachedImage(name), x, y - 2, 20);
			y += 32;
		}
		if (h % 32 != 0)
		{
			g.setClip(x, y, w, h % 32);
			g.drawImage(getCachedImage(name), x, y - 2, 20);
		}
	}

	public final void drawColumnBackground(Graphics g, int x, int y, int w, int h)
	{
		int rows = h / 32;
		for (int row = 0; row < rows; row++)
		{
			g.setClip(x, y, w, 32);
			g.drawImage(getCachedImage("ba"), x + w / 2, y, 17);
			y += 32;
		}
		if (h % 32 != 0)
		{
			g.setClip(x, y, w, h % 32);
			g.drawImage(getCachedImage("ba"), x + w / 2, y, 17);
		}
	}

	public final void drawBackPanel(Graphics g, int i, int j)
	{
		g.setClip(i, j, 144, 98);
		g.drawImage(getCachedImage("fback"), i, j, 20);
	}

	public final void drawMenuPanel(Graphics g, int i, int j)
	{
		g.setClip(i, j, 80, 151);
		g.drawImage(getCachedImage("fmenu"), i, j, 20);
	}

	public final void drawBackground(Graphics g)
	{
		Image img = getCachedImage("b2");
		// 48 px tiles. 208/48+1 = 5 rows, at 0..192, cover the whole 208 px.
		for (int row = 0; row < screenHeight / 48 + 1; row++)
		{
			int y = row * 48;
			if (y >= screenHeight)
				return;
			for (int col = 0; col < screenWidth / 48 + 1; col++)
			{
				int x = col * 48;
				if (x >= screenWidth)
					break;
				g.setClip(x, y, 48, 48);
				g.drawImage(img, x, y, 20);
			}
		}
	}

	// Draws digits and signs from the "num" strip; style selects the row.
	public final void drawNumber(Graphics g, int x, int y, String s, int style)
	{
		Image img = getCachedImage("num");
		for (int i = 0; i < s.length(); i++)
		{
			char ch = s.charAt(i);
			g.setClip(x, y, 7, 9);
			// The strip has 7x9 cells: digits in columns 0-9, then '-', '+' and ':' at 10-12.
			// Other characters leave a blank cell but still move x on.
			if (ch >= '0' && ch <= '9')
				g.drawImage(img, x - 7 * (ch - 48), y - 9 * style, 20);
			else
			if (ch == '-')
				g.drawImage(img, x - 70, y - 9 * style, 20);
			else
			if (ch == '+')
				g.drawImage(img, x - 77, y - 9 * style, 20);
			else
			if (ch == ':')
				g.drawImage(img, x - 84, y - 9 * style, 20);
			x += 7;
		}
	}

	public static void drawClippedString(Graphics g, int x, int y, String s, int color, int anchor)
	{
		if (s != null)
		{
			g.setClip(0, y, screenWidth, fontHeight);
			g.setColor(color);
			g.drawString(s, x, y, anchor);
		}
	}

	public final void drawFrame(Graphics g, int i, int j, int k, int l)
	{
		Image img = getCachedImage("heng");
		g.setClip(i + 5, j, k - i - 8, 6);
		g.drawImage(img, i + (k - i) / 2, j, 17);
		// The bottom edge shows the image's second 6 px row.
		g.setClip(i + 5, l - 6, k - i - 8, 6);
		g.drawImage(img, i + (k - i) / 2, l - 12, 17);
		img = getCachedImage("shu");
		g.setClip(i, j, 5, l - j);
		g.drawImage(img, i, j, 20);
		g.setClip(k - 5, j, 5, l - j);
		g.drawImage(img, k - 10, j, 20);
	}

	public static void drawCharacter(Graphics g, int i, int j, String s)
	{
		CharacterSlot slot = CharacterCache.get(s);
		if (slot != null)
			slot.draw(g, i, j, 0, 24);
	}

	// Reads the "s" (server) and "h" (host) entries listed under the given key.
	private static boolean parseProxyList(String s, String key)
	{
		if (!key.endsWith("_"))
			key = new StringBuffer().append(key).append("_").toString();
		int i = s.indexOf(key);
		if (i < 0)
			return false;
		// Searching from i + 2 skips the '#' that starts the key itself. The section runs to the
		// next '#' or to the end.
		int j = s.indexOf("#", i + 2);
		if (j < 0)
			j = s.length();
		String entries = s.substring(i + key.length(), j);
		Vector servers = new Vector();
		Vector hosts = new Vector();
		Tokenizer.start(entries, 0, "|");
		String token;
		while ((token = Tokenizer.nextToken()) != null) 
		{
			char type = token.charAt(0);
			String value = token.substring(1);
			if (type == 's')
				servers.addElement(value);
			else
			if (type == 'h')
				hosts.addElement(value);
		}
		// Reached only when the key is found. On false both lists keep their earlier contents.
		hostList = new String[hosts.size()];
		hosts.copyInto(hostList);
		serverList = new String[servers.size()];
		servers.copyInto(serverList);
		return true;
	}

	public static void sendCommand(String s)
	{
		// s must not be empty. '\033' goes back into the local inbox, and '\034' is answered from
		// settings when possible. '~' shows the looping loading bar (1), '`' shows the bar that
		// fills once (201), and anything else is queued unchanged.
		char first = s.charAt(0);
		if (first == '\033')
		{
			if (s.length() > 1)
				inbox.addElement(s.substring(1));
			return;
		}
		if (first == '\034')
		{
			String s1 = getSetting(s.substring(1));
			if (s1 != null)
			{
				inbox.addElement(s1);
				return;
			}
			outbox.addElement(new StringBuffer().append("cache ").append(s.substring(1)).toString());
			loadingProgress = 1;
		} else
		if (first == '~')
		{
			outbox.addElement(s.substring(1));
			loadingProgress = 1;
		} else
		if (first == '`')
		{
			outbox.addElement(s.substring(1));
			loadingProgress = 201;
		} else
		{
			outbox.addElement(s);
		}
		// The socket thread starts only when a proxy section for proxyId is found. Otherwise every
		// queued command is dropped and the bar is hidden.
		if (socketThread == null && outbox.size() > 0 && running)
		{
			String s2 = getSetting("newproxy");
			int i;
			// proxyId must contain '#' after its first character. The part from '#' onward is the
			// section key.
			if (proxyId != null && (i = proxyId.indexOf("#")) > 0 && parseProxyList(s2, proxyId.substring(i)))
			{
				socketThread = new SocketThread();
				socketThread.start();
				return;
			}
			outbox.removeAllElements();
			loadingProgress = -1;
		}
	}

	public final void run()
	{
		try
                {
                        Image image = getImage("first");
                        screenGraphics.drawImage(image, screenWidth / 2, screenHeight / 2, 3);
                        repaint();
                        serviceRepaints();
                        Thread.sleep(1000L);
                        // Lists load before stored preferences, so a stored value replaces a
                        // list.dat default with the same key.
                        loadLists();
                        loadPreferences();
                        versionPrefix = buildVer(null).substring(0, 3);
                        String s = getSetting("setting");
                        if (s != null)
                            loadlock = Integer.parseInt(s);
                        screenManager = new ScreenManager();
                        if (getSetting("usr") == null)
                            {
                                    inbox.addElement(new StringBuffer().append("<pmg(i)(c:[1]进入|[0]退出)(x:\u001b<rule)>").append("\u001d").append("{chat}").append("欢迎进入《").append("海贼王").append("》网络游戏。").append('\032').append("  《").append("玩家守则").append("》已于").append("海贼王").append("官网").append('\033').append('1').append("http://game.example").append('\033').append('a').append("公布，进入游戏后即被默认阅读并同意此守则，请自觉遵守。").append('\032').append("\033").append('1').append("  每周一上午").append('\033').append('9').append("为例行停机维护时间，如果无法登陆，请换个时间再试。").toString());
                            }
                            else
                            {
                                    baseScreen = new CharacterSelect();
                                    currentScreen = baseScreen;
                            }
                            while (running)
                            {
                                    long time;
                                    frameCount++;
                                    GameClock.frameTime = time = System.currentTimeMillis();
                                    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                                    screenGraphics.setColor(0);
                                    screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                                    // If the screen consumed a message this frame, its key
                                    // handling and the manager's listener are skipped until the
                                    // next frame.
                                    screenResult = 0;
                                    if (pendingKey != -1000 && screenManager != null)
                                    pendingKey = screenManager.handleInput(pendingKey);
                                    if (currentScreen != null)
                                    {
                                        screenResult = currentScreen.pollMessages(inbox);
                                            if (screenResult == 0)
                                            pendingKey = currentScreen.handleKey(pendingKey);
                                    }
                                    if (screenResult == 0 && screenManager != null)
                                    screenManager.listenForData(inbox);
                                    if (currentScreen != null)
                                    currentScreen.paint(screenGraphics);
                                    if (screenManager != null)
                                    screenManager.draw(screenGraphics);
                                    // loadingProgress is -1 when the bar is hidden. 1..82 loops
                                    // back to 1 after 82, and 201..282 stops at 282. The bar width
                                    // is progress % 100, so both ranges give 1..82 pixels.
                                    if (loadingProgress > 0)
                                    {
                                            drawLoadingBar(screenGraphics, screenWidth / 2 - 22 * 2, screenHeight * 3 / 4, loadingProgress % 100);
                                            loadingProgress += 3;
                                        // above 200 the bar fills once and stays full, below it loops
                                        if (loadingProgress > 200)
                                        {
                                                if (loadingProgress > 282)
                                                {
                                                    loadingProgress = 282;
                                                }
                                        }
                                        else if (loadingProgress > 82)
                                        {
                                            loadingProgress = 1;
                                        }
                                        if (loginCountdown >= 0 && loadlock > 1)
                                        {
                                            String s1 = null;
                                            if (loginCountdown > 600)
                                            {
                                                s1 = "再次尝试登录！";
                                            } else
                                            if (loginCountdown >= 0)
                                            {
                                                // At 100 ms per frame, countdown*100/1000 is about
                                                // the seconds left. For example, 150 shows 15.
                                                s1 = new StringBuffer().append("登录中....").append(loginCountdown * 100 / 1000).toString();
                                            }
                                            drawOutlinedString(screenGraphics, screenWidth / 2, screenHeight * 3 / 4 + 6, s1, 17);
                                            if (loginCountdown > 0)
                                            {
                                                loginCountdown--;
                                            }
                                        }
                                    } else
                                    {
                                            loginCountdown = -1;
                                    }
                                    repaint();
                                    serviceRepaints();
                                    // Aims for 100 ms per frame, about 10 fps. A slow frame still
                                    // sleeps 10 ms so other threads get time.
                                    long elapsed = System.currentTimeMillis() - time;
                                    if (elapsed < 100L)
                                    Thread.sleep(100L - elapsed);
                                    else
                                    Thread.sleep(10L);
                            }
		} catch (Exception ex)
		{
                        // Reports the crash and goes back to character select. After 5 s it
                        // restarts the loop on a new thread. The return skips the shutdown code
                        // below.
                        try
			{
				sendCommand(new StringBuffer().append("crash ").append(ex.toString()).toString());
				baseScreen = new CharacterSelect();
				currentScreen = baseScreen;
				Thread.sleep(5000L);
				inbox.addElement("<pmg>游戏发生严重错误，已经重新启动");
				socketThread = null;
				(new Thread(this)).start();
				return;
			}
			catch (InterruptedException interrupted)
			{
				interrupted.printStackTrace();
			}
		}
                // Reached only when running turns false. It waits until the outbox is empty before
                // closing the socket and ending the MIDlet.
                if (midlet != null)
                {
                    if (socketThread != null)
                    {
                            while (outbox.size() > 0)
                            {
                                    try
                                    {
                                            Thread.sleep(1000L);
                                    }
                                    catch (InterruptedException interrupted)
                                    {
                                            interrupted.printStackTrace();
                                    }
                            }
                            socketThread.socketclose();
                            socketThread = null;
                    }
                    midlet.notifyDestroyed();
                }
	}

	public static void login()
	{
		if (socketThread != null)
			socketThread.socketclose();
		// Cleared so that sendCommand below starts a fresh socket thread.
		socketThread = null;
		screenManager.loggedIn = false;
		screenManager.loginStep = 0;
		mapCache.removeAllElements();
		screenManager.entered = false;
		screenManager.pendingCommands.removeAllElements();
		screenManager.player.target = null;
		String user = getSetting("usr");
		String password = getSetting("pwd");
		String s = buildVer(null);
		String s1 = new StringBuffer().append(s).append(".").append(getSetting("ver")).toString();
		String s2 = new StringBuffer().append(s1).append('\035').append(screenManager.client.channelId).toString();
		String account = "new";
		if (user != null && password != null)
			account = new StringBuffer().append(user).append('\037').append(password).append('\036').append("ds").toString();
		if (loginExtra != null)
			s2 = new StringBuffer().append(s2).append("|").append(loginExtra).toString();
		// Login text lines, joined by '\n': the account ("new" or user\037password\036ds), then
		// version.ver\035channel[|extra], then "#maps N" and "#chs".
		s2 = new StringBuffer().append(account).append("\n").append(s2).toString();
		String maps = getSetting("#maps");
		if (maps == null)
			maps = "60";
		s2 = new StringBuffer().append(s2).append("\n#maps ").append(maps).append("\n#chs").toString();
		lastMessage = "";
		messageCount = 0;
		sendCommand(s2);
		loadingProgress = 1;
	}

	// Replaces the fifth dot-separated part of ver.dat with the "uaver" setting.
	public static String buildVer(String s)
	{
		byte data[] = getArrayData("/csys/ver.dat");
		decrypt(data, (byte)(data.length & 0xff));
		String s1 = new String(data).trim();
		int dots = 0;
		int i = -1;
		int j = -1;
		for (int k = 0; k < s1.length(); k++)
		{
			if (s1.charAt(k) != '.')
				continue;
			dots++;
			if (dots == 4)
				i = k;
			if (dots == 5)
			{
				j = k;
				break;
			}
		}

		// A non-null argument is stored as "uaver" first and then used.
		if (s != null)
			putSetting("uaver", s);
		s = getSetting("uaver");
		// Example: "1.2.3.4.5.6" with uaver "X" gives "1.2.3.4.X.6". "1.2.3.4.5" gives
		// "1.2.3.4.X". With fewer than four dots, ".X" is appended.
		if (i > 0 && j > 0)
			s1 = new StringBuffer().append(s1.substring(0, i)).append(".").append(s).append(s1.substring(j)).toString();
		else
		if (i > 0 && j < 0)
			s1 = new StringBuffer().append(s1.substring(0, i)).append(".").append(s).toString();
		else
			s1 = new StringBuffer().append(s1).append(".").append(s).toString();
		return s1;
	}

	// Chained XOR seeded with the low byte of the length; decrypt reverses it.
	public static byte[] encrypt(byte data[])
	{
		// The key for each next byte is the byte just written, so the array is changed in place
		// and the same array is returned. Callers decrypt with the same low length byte as key.
		byte key = (byte)(data.length & 0xff);
		for (int i = 0; i < data.length; i++)
		{
			data[i] = (byte)(data[i] ^ key);
			key = data[i];
		}

		return data;
	}

	/**
	 * Walks from the end so each byte is XORed with the previous byte while that byte is still
	 * encrypted. A forward loop would use already-decoded bytes and give wrong output. Example:
	 * {0x10,0x20}, key 2, encrypts to {0x12,0x32}; here 0x32^0x12 gives 0x20, then 0x12^2 gives
	 * 0x10.
	 */
	public static void decrypt(byte data[], byte key)
	{
		for (int i = data.length - 1; i > 0; i--)
			data[i] = (byte)(data[i] ^ data[i - 1]);

		// An empty array is left as it is.
		if (data.length > 0)
			data[0] = (byte)(data[0] ^ key);
	}

	// Dialog entries carry their level after "(g:"; lower levels are closed before pushing.
	public static void pushDialog(String s, char level)
	{
		if (dialogStack.empty())
		{
			dialogStack.addElement(s);
			return;
		}
		// Level 'a' clears every open dialog.
		if (level == 'a')
		{
			dialogStack.removeAllElements();
			dialogStack.addElement(s);
			return;
		}
		// Levels compare as chars, and every entry needs a level char after "(g:". A higher level
		// is pushed. An equal level replaces the top. A lower level pops and checks again.
		// Example: levels b,d plus c gives b,c.
		char topLevel;
		do
		{
			String top = (String)dialogStack.peek();
			topLevel = top.charAt(top.indexOf("(g:") + 3);
			if (level > topLevel)
			{
				dialogStack.push(s);
			} else
			if (level == topLevel)
			{
				dialogStack.pop();
				dialogStack.push(s);
			} else
			{
				dialogStack.pop();
				if (dialogStack.empty())
				{
					dialogStack.push(s);
					return;
				}
			}
		} while (level < topLevel);
	}

	public static CharacterSlot loadCharacter(String s)
	{
		// Unlike the /csys files, character data is not decrypted.
		byte data[] = getArrayData(new StringBuffer().append("c/").append(s).append(".chj").toString());
		if (data != null)
		{
			return new CharacterSlot(data, s);
		} else
		{
			return null;
		}
	}

	public static void drawOutlinedString(Graphics g, int i, int j, String s, int k)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		// Four black copies offset by 1 px outline the white text.
		g.drawString(s, i - 1, j, k);
		g.drawString(s, i + 1, j, k);
		g.drawString(s, i, j - 1, k);
		g.drawString(s, i, j + 1, k);
		g.setColor(0xffffff);
		g.drawString(s, i, j, k);
	}

	public static void clearScreen(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	public final void drawThinFrame(Graphics g, int i, int j, int k, int l)
	{
		Image img = getCachedImage("heng2");
		g.setClip(i + 4, j, k - i - 8, 4);
		g.drawImage(img, i + (k - i) / 2, j, 17);
		g.setClip(i + 4, l - 4, k - i - 8, 4);
		g.drawImage(img, i + (k - i) / 2, l - 4, 17);
		img = getCachedImage("shu2");
		g.setClip(i, j + 1, 4, l - j - 2);
		g.drawImage(img, i, j, 20);
		g.setClip(k - 4, j + 1, 4, l - j - 2);
		g.drawImage(img, k - 4, j, 20);
	}

	public static void drawProgressBar(Graphics g, int i, int j, int k, int l, int color, int percent)
	{
		g.setColor(color);
		// k is a width here. Example: k = 108 at 50 percent fills 50 of 100 px.
		g.fillRoundRect(i + 3, j + 2, ((k - 8) * percent) / 100, l - 4, 5, 5);
		g.setColor(118, 69, 0);
		g.drawRoundRect(i + 3, j + 2, k - 8, l - 4, 5, 5);
	}

	// Shows the input spec ("(options)>label\035value\036label\035value\037footer") as a
	// Form; OK sends commandPrefix + the values joined by '\036', back sends empty values.
	public static void startInput()
	{
		String spec = inputSpec;
		String title = "";
		// Options in parentheses come first. "(20)" sets all eight field sizes, and "(10-2)" sets
		// only field 2 to 10. At most eight fields fit in sizes.
		int constraints = TextField.ANY;
		int sizes[] = new int[] {32, 32, 32, 32, 32, 32, 32, 32};
		int pos = 0;
		while (pos < spec.length() && spec.charAt(pos) == '(')
		{
			int end = spec.indexOf(')', pos);
			String opt = spec.substring(pos + 1, end);
			pos = end + 1;
			if (opt.startsWith("t:"))
				title = opt.substring(2);
			else
			if (opt.startsWith("x:"))
				commandPrefix = opt.substring(2);
			else
			if (opt.equals("n"))
				constraints = TextField.NUMERIC;
			else
			if (opt.length() > 0 && opt.charAt(0) >= '0' && opt.charAt(0) <= '9')
			{
				int dash = opt.indexOf('-');
				if (dash < 0)
					for (int i = 0; i < sizes.length; i++)
						sizes[i] = Integer.parseInt(opt);
				else
					sizes[Integer.parseInt(opt.substring(dash + 1))] = Integer.parseInt(opt.substring(0, dash));
			}
		}
		// Skips the one character after the options, the '>' of the spec.
		String content = spec.substring(pos + 1);
		String footer = null;
		if (content.indexOf('\037') >= 0)
		{
			footer = content.substring(content.indexOf('\037') + 1);
			content = content.substring(0, content.indexOf('\037'));
		}
		final Form form = new Form(title);
		final Vector fields = new Vector();
		Tokenizer.start(content, 0, "\036");
		String field;
		while ((field = Tokenizer.nextToken()) != null)
		{
			int split = field.indexOf('\035');
			String value = split < 0 ? "" : field.substring(split + 1);
			int size = sizes[fields.size()];
			// Cut to the field's maximum size, because TextField rejects initial text longer than
			// that size.
			if (value.length() > size)
				value = value.substring(0, size);
			TextField textField = new TextField(split < 0 ? field : field.substring(0, split), value, size, constraints);
			fields.addElement(textField);
			form.append(textField);
		}
		if (footer != null)
			form.append(footer);
		form.addCommand(new Command("确定", Command.OK, 1));
		form.addCommand(new Command("返回", Command.BACK, 1));
		form.setCommandListener(new CommandListener() {
			public void commandAction(Command command, Displayable displayable)
			{
				// Back still sends the prefix and separators with empty values. Nothing is sent
				// only when the result is empty. commandPrefix keeps its last value unless the
				// spec has "x:".
				StringBuffer message = new StringBuffer(commandPrefix);
				for (int i = 0; i < fields.size(); i++)
				{
					if (i > 0)
						message.append('\036');
					if (command.getCommandType() == Command.OK)
						message.append(((TextField)fields.elementAt(i)).getString());
				}
				inputLocked = false;
				setDisplay(instance);
				if (message.length() > 0)
					sendCommand(message.toString());
			}
		});
		// Blocks keyPressed while the form is shown. The listener clears it again.
		inputLocked = true;
		setDisplay(form);
	}

	public static App instance;
	public static Displayable currentDisplayable;
	public static Font font;
	public static int fontHeight;
	public static Image screenImage;
	public static Graphics screenGraphics;
	public static int screenWidth;
	public static int screenHeight;
	public static int softKeyWidth;
	public static volatile int frameCount;
	public static MIDlet midlet;
	public static Display display;
	public static String proxyId;
	public static int messageCount;
	public static Vector inbox = new Vector();
	public static Vector outbox = new Vector();
	public static volatile int pendingKey;
	public static volatile boolean keyDown;
	public static Vector mapCache = new Vector();
	public static Screen currentScreen;
	public static ScreenManager screenManager;
	public static String lastMessage = "";
	public static SocketThread socketThread;
	public static Random random;
	public static volatile boolean inputLocked;
	public static Stack dialogStack;
	public static Vector settings;
	/**
	 * -1 hides the bar; see the frame loop for the two running ranges.
	 */
	public static int loadingProgress = -1;
	public static Hashtable images;
	public static String hookLabels[];
	public static String iconNames[];
	public static String listTertiary[];
	public static int loadlock = 2;
	public static boolean settingFlag;
	public static byte connectMode;
	public static boolean statusFlag;
	public static String pendingMapName;
	public static byte pendingMapData[];
	public byte screenResult;
	public Vector localQueue;
	public static volatile long sequence = 1L;
	public static String hostList[];
	public static String serverList[];
	public static boolean readyFlag;
	public static Vector eventQueue = new Vector();
	public static int eventCount = 0;
	public static String loginExtra;
	public static int loginCountdown;
	public static String versionPrefix;
	public static CharacterSelect baseScreen;
	public static boolean running = true;
	public static String inputSpec;
	public static String commandPrefix = "";
	public static String inputBuffer = "";
	public static int inputCursor;
	public static boolean menuGroupActive;
	public static int characterAnchor = Graphics.BOTTOM | Graphics.LEFT;

}
