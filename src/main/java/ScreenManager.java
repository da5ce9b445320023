/*
 * Keeps the stack of open screens and turns server messages into screens and session changes. Each
 * frame, listenForData first closes a finished network test prompt. It then handles queued events
 * and the inbox, and last passes what remains to the current base screen. draw paints the stack
 * from first to last, so the last element is on top. handleInput gives keys to that top screen, or
 * returns them for the base screen when the stack is empty. The entered and mode flags, set by
 * messages and keys, decide how '#', '7' and the soft keys act.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// The screen manager and session state: opens what the messages ask for and stacks the screens.
public final class ScreenManager
{
	public Vector screens = new Vector();
	public Screen currentScreen;
	public boolean menuShown;
	public int mode;
	public String menuData;
	public boolean loggedIn;
	public int loginStep;
	public boolean entered;
	public Vector pendingCommands = new Vector();
	public CharacterSlot player = App.loadCharacter("54");
	public AppInfo client = new AppInfo();
	public ChatMenu chat = new ChatMenu();
	// The network test prompt once its test has ended, closed here on the game thread.
	public Object endedTest;
	// What no one took from the inbox on the last frame.
	private Vector unknown = new Vector();

	// The top screen takes the key; with none open the key goes back to the base screen. In the
	// game '#' brings the chat to the top, '7' there starts what to say, and with nothing open a
	// soft key or select asks for the main menu ("?").
	public final int handleInput(int key)
	{
		// An identity check: the chat counts as on top only when it is the very last screen.
		boolean chatOnTop = !screens.isEmpty() && screens.lastElement() == chat;
		if (mode == 1 && key == '7' && chatOnTop)
		{
			App.inputSpec = ">发言";
			// The prefix carries the channel the chat shows, e.g. "chat 1 " while channel 1 is
			// current.
			App.commandPrefix = "chat " + ChatMenu.currentChannel + " ";
			App.startInput();
		} else
		if (entered && key == '#' && !chatOnTop)
		{
			// Removing before adding moves the chat to the top without a second entry;
			// removeElement does nothing when the chat was not open.
			screens.removeElement(chat);
			screens.addElement(chat);
			mode = 1;
		} else
		if (!screens.isEmpty())
		{
			((Screen)screens.lastElement()).handleKey(key);
		} else
		if (App.currentScreen != null)
		{
			// The key itself is returned instead of -1000 when a base screen exists and no stacked
			// screen is open.
			return key;
		} else
		if (entered && (key == -6 || key == -7 || App.translateKey(key) == 8))
		{
			App.sendCommand("?");
		}
		// -1000 marks the key as taken; the harness waits for App.pendingKey to return to this
		// value.
		return -1000;
	}

	// Unknown inbox entries are dropped on the frame after they were left, once every screen has
	// had them; a "<map" waits for its bytes.
	public final void listenForData(Vector inbox)
	{
		if (endedTest != null)
		{
			screens.removeElement(endedTest);
			endedTest = null;
			menuShown = false;
		}
		// Events are handled with index -1, so a "<map" event never takes bytes from the inbox and
		// can only use the map cache.
		while (!App.eventQueue.isEmpty())
		{
			String s = (String)App.eventQueue.elementAt(0);
			App.eventQueue.removeElementAt(0);
			handleMessage(s, inbox, -1);
		}
		// An entry left unclaimed on two frames in a row is dropped on the second, so it survives
		// one extra frame for the base screen and later passes.
		Vector left = new Vector();
		// i only advances when an entry stays, because removeElementAt shifts the next entry into
		// slot i.
		for (int i = 0; i < inbox.size(); )
		{
			Object obj = inbox.elementAt(i);
			// A message that adds a screen also ends the loading indicator.
			int shown = screens.size();
			if (obj instanceof String && handleMessage((String)obj, inbox, i))
			{
				inbox.removeElementAt(i);
				if (screens.size() > shown)
					App.loadingProgress = -1;
			} else
			if (unknown.contains(obj) && !(obj instanceof String && ((String)obj).startsWith("<map")))
			{
				inbox.removeElementAt(i);
			} else
			{
				left.addElement(obj);
				i++;
			}
		}
		unknown = left;
		if (currentScreen != null)
			currentScreen.pollMessages(inbox);
	}

	public final void draw(Graphics g)
	{
		for (int i = 0; i < screens.size(); i++)
			((Screen)screens.elementAt(i)).paint(g);
	}

	/**
	 * Returns the value of "(name:value)" only when it lies before the first '>'. For example,
	 * "<map(c:7)(s:3)>x" with "s" gives "3". With no '>' at all the result is always null.
	 */
	private static String option(String s, String name)
	{
		int i = s.indexOf("(" + name + ":");
		if (i < 0 || i > s.indexOf('>'))
			return null;
		return s.substring(i + name.length() + 2, s.indexOf(')', i));
	}

	// Opens what a message asks for; false leaves it to the other screens. A "?" value cancels.
	private boolean handleMessage(String s, Vector inbox, int index)
	{
		if (s.startsWith("<pmg") || s.startsWith("<menu"))
		{
			openMenu(s, true);
		} else
		if (s.startsWith("<input"))
		{
			// "<input2" is seven characters and "<input" six, so either way the spec starts right
			// after the prefix.
			App.inputSpec = s.substring(s.startsWith("<input2") ? 7 : 6);
			App.commandPrefix = "";
			App.startInput();
		} else
		if (s.startsWith("<r>select"))
		{
			// "<r>select" is nine characters: the character at 9 is the count, and 11 skips it and
			// one separator. For example, "<r>select3 buy" gives the spec "(3)(n)>…" and the
			// prefix "buy ".
			App.inputSpec = "(" + s.charAt(9) + ")(n)>请输入数字";
			App.commandPrefix = s.substring(11) + " ";
			App.startInput();
		} else
		if (s.startsWith("<rule"))
		{
			// Any other character after "<rule" is ignored but still counts as handled.
			if (s.charAt(5) == '1')
			{
				App.baseScreen = new CharacterSelect();
				App.currentScreen = App.baseScreen;
			} else
			if (s.charAt(5) == '0')
			{
				new QuitScreen();
			}
		} else
		if (s.startsWith("<setting"))
		{
			// "<setting" is eight characters, so the digit right after it becomes connectMode.
			if (!s.endsWith("?"))
				App.connectMode = (byte)(s.charAt(8) - '0');
		} else
		if (s.startsWith("<login"))
		{
			if (!s.endsWith("?"))
			{
				App.proxyId = s.substring(6);
				App.login();
			}
		} else
		if (s.startsWith("<r>enter"))
		{
			// Clearing both base screens lets later keys reach the entered branches of
			// handleInput.
			entered = true;
			loggedIn = true;
			App.currentScreen = null;
			App.baseScreen = null;
			App.savePreferences();
		} else
		if (s.startsWith("<chs>"))
		{
			chat.setChannels(s.substring(5));
		} else
		if (s.startsWith("<chat"))
		{
			// The sender id and name come from the header's "id" and "n" options and are null when
			// absent.
			chat.addMessage(s.substring(s.indexOf('>') + 1), '0', App.screenWidth, chat.parseChannelId(s), option(s, "id"), option(s, "n"));
		} else
		if (s.startsWith("<table"))
		{
			GridList grid = new GridList();
			// A table that load refuses is not shown, but it still counts as handled and leaves
			// the inbox.
			if (grid.load(s))
				screens.addElement(grid);
		} else
		if (s.startsWith("<map"))
		{
			String code = option(s, "c");
			byte data[];
			// Inbox map bytes must be the very next entry; they are taken along with the header
			// and stored in the cache. Without them the cached copy is used, and with none the
			// header stays for a later frame.
			if (index >= 0 && index + 1 < inbox.size() && inbox.elementAt(index + 1) instanceof byte[])
			{
				data = (byte[])inbox.elementAt(index + 1);
				inbox.removeElementAt(index + 1);
				App.pendingMapName = code;
				App.pendingMapData = data;
				App.storeMapCache();
			} else
			{
				data = App.getMapCache(code);
				if (data == null)
					return false;
			}
			menuData = s.substring(s.indexOf('>') + 1);
			MapView map = new MapView();
			map.mapCode = code;
			// The header must carry numeric "s" and "t" options, or parseInt throws.
			map.loadMap(data, Integer.parseInt(option(s, "s")), Integer.parseInt(option(s, "t")));
		} else
		if (s.startsWith("<photo"))
		{
			new PhotoUploader().startCamera();
		} else
		{
			return false;
		}
		return true;
	}

	// Builds a TextMenu from a "<pmg" prompt or a "<menu"; show adds it to the screens.
	public final TextMenu openMenu(String s, boolean show)
	{
		boolean prompt = s.startsWith("<pmg");
		// Prompts are built as type 2 and menus as type 3.
		TextMenu menu = new TextMenu(prompt ? 2 : 3);
		boolean numbered = true;
		int pos = prompt ? 4 : 5;
		// Options are read while the next character is '('. Each is a bare flag matched by equals,
		// or a "key:value" matched by startsWith.
		while (pos < s.length() && s.charAt(pos) == '(')
		{
			int end = s.indexOf(')', pos);
			String opt = s.substring(pos + 1, end);
			pos = end + 1;
			// The value is the text after the first ':'; for a bare flag it is the whole option.
			String value = opt.substring(opt.indexOf(':') + 1);
			if (opt.equals("i"))
				menu.mode = 4;
			else
			if (opt.equals("s"))
				menu.mode = 31;
			else
			if (opt.equals("w"))
				menu.mode = 6;
			else
			if (opt.equals("nonum"))
				numbered = false;
			else
			if (opt.equals("bg"))
				menu.drawMode = -1;
			else
			if (opt.equals("tx"))
				menu.textEntry = true;
			else
			if (opt.startsWith("tou:"))
				menu.drawMode = -3;
			else
			if (opt.startsWith("sel:"))
				menu.selection = Integer.parseInt(value);
			else
			if (opt.startsWith("x:"))
				menu.prefix = value;
			else
			if (opt.startsWith("c:"))
				menu.softKeys = AppInfo.createPair(value.substring(0, value.indexOf('|')), value.substring(value.indexOf('|') + 1));
			else
			if (opt.startsWith("g:"))
			{
				menu.groupChar = value.charAt(0);
				// The whole message is pushed with its group character; the cover test shows a
				// lower group closing a higher one.
				App.pushDialog(s, menu.groupChar);
			} else
			if (opt.startsWith("up:"))
				menu.upLink = value;
			else
			if (opt.startsWith("dn:"))
				menu.downLink = value;
			else
			if (opt.startsWith("ft:"))
				menu.footerText = value;
			else
			if (opt.startsWith("b:"))
				menu.borderStyle = Byte.parseByte(value);
			else
			if (opt.startsWith("o:"))
			{
				Vector options = new Vector();
				// Tokenizer keeps static state, so this call restarts it and no other split may
				// run in between.
				Tokenizer.start(value, 0, "|");
				String token;
				while ((token = Tokenizer.nextToken()) != null)
					options.addElement(token);
				menu.options = new String[options.size()];
				options.copyInto(menu.options);
			}
		}
		// pos + 1 skips the '>' that closes the header.
		String body = s.substring(pos + 1);
		if (prompt)
		{
			// Text before '\035' becomes the header rows. With no separator, split is -1, the
			// header is empty and substring(0) lays out the whole body.
			int split = body.indexOf('\035');
			if (split >= 0)
				menu.layoutText(body.substring(0, split), '9', menu.width);
			menu.headerCount = menu.items.size();
			menu.layoutText(body.substring(split + 1), '9', menu.width);
		} else
		{
			Vector entries = new Vector();
			// The "|[" delimiter keeps the '[' of each entry. For example, "丙|[1]一" gives the
			// title "丙" and the entry "[1]一", with label "1" and text "1.一" when numbered.
			Tokenizer.start(body, 0, "|[");
			String token;
			while ((token = Tokenizer.nextToken()) != null)
				entries.addElement(token);
			menu.layoutText((String)entries.elementAt(0), '9', menu.width);
			menu.headerCount = menu.items.size();
			for (int i = 1; i < entries.size(); i++)
			{
				String entry = (String)entries.elementAt(i);
				ChatLine line = new ChatLine();
				line.label = entry.substring(1, entry.indexOf(']'));
				line.wrap((numbered ? i + "." : "") + entry.substring(entry.indexOf(']') + 1), 0, 1000, '9', '9');
				line.maxWidth = menu.width;
				line.noWrap = menu.mode == 6;
				menu.totalHeight += line.height;
				menu.items.addElement(line);
			}
		}
		int footer = menu.footerText != null ? App.fontHeight : 0;
		// room is never more than bottom minus 10, so the top stays at least 10 pixels from the
		// screen's top. For example, with height 320 and no footer, bottom is 294, room is 284 and
		// top is at least 10.
		int room = App.screenHeight - 36 - footer;
		menu.left = 10;
		menu.bottom = App.screenHeight - 26 - footer;
		menu.top = menu.bottom - (menu.totalHeight < room ? menu.totalHeight : room);
		// Selectable menus scroll below their header rows, the others count rows from 0.
		menu.firstVisible = menu.mode == 3 || menu.mode == 31 ? menu.headerCount : 0;
		if (show)
		{
			screens.addElement(menu);
			// A shown menu sets menuShown; closing the finished network test prompt clears it.
			menuShown = true;
		}
		return menu;
	}
}
