import javax.microedition.lcdui.Graphics;

// One laid-out line of rich text. ESC + code switches the colour, '\u001a' ends the line, "{name}"
// is an icon from the "si" strip and a submenu marker ends what is shown.
public final class ChatLine
{
	public static char lastChar;
	static final int PALETTE[] = {
		0xffffff, 0xc00000, 0x008000, 0x0060c0, 0xc06000, 0x800080, 0xff0000, 0x0000ff,
		0x606060, 0x000000, 0x0000c0, 0x008080, 0xc00060, 0x808000, 0x004080, 0x600000
	};

	public String text = "";
	public String label;
	public int height;
	public int textWidth;
	public int maxWidth;
	public boolean noWrap;
	public boolean isChatLine;
	public int channelIndex = -1;
	public int globalIndex = -1;
	public String nameInfo;
	private char colour;
	private char defaultColour;

	// Lays out one line of s from the given index; returns where the next line starts.
	public final int wrap(String s, int from, int maxWidth, char colour, char defaultColour)
	{
		this.colour = colour;
		this.defaultColour = defaultColour;
		height = App.fontHeight;
		int width = 0;
		int i = from;
		while (i < s.length())
		{
			char ch = s.charAt(i);
			int next = i + 1;
			int w = 0;
			// An ESC at the very end has no code after it, so it falls through and is measured as
			// a character.
			if (ch == '\033' && next < s.length())
			{
				colour = s.charAt(next);
				i += 2;
				continue;
			}
			if (ch == '\032')
			{
				i++;
				break;
			}
			if (ch == TextMenu.SUBMENU_SHORTCUT)
			{
				i = s.length();
				break;
			}
			// A "{name}" with a known icon is 10 pixels wide. An unknown name takes no width but
			// is still skipped. A '{' with no '}' is measured as a plain character.
			int close = ch == '{' ? s.indexOf('}', i) : -1;
			if (close > 0)
			{
				next = close + 1;
				if (iconIndex(s.substring(i + 1, close)) >= 0)
					w = 10;
			} else
			{
				w = App.font.charWidth(ch);
			}
			// The width > 0 check puts at least one character on every line, even one wider than
			// maxWidth, so the returned index always moves on.
			if (width + w > maxWidth && width > 0)
				break;
			width += w;
			i = next;
		}
		text = s.substring(from, i);
		textWidth = width;
		// The colour in force at the break, so the next line can be wrapped starting in it.
		lastChar = colour;
		return i;
	}

	private static int iconIndex(String name)
	{
		for (int i = 0; App.iconNames != null && i < App.iconNames.length; i++)
			if (App.iconNames[i].equals(name))
				return i;
		return -1;
	}

	// Draws inside the line's own box, maxWidth wide where set; a line wider than maxWidth slides
	// left with the frame count when scroll is set. The caller's clip is restored afterwards.
	public final void draw(Graphics g, int rgb, int x, int y, boolean scroll)
	{
		int callerX = g.getClipX();
		int callerY = g.getClipY();
		int callerW = g.getClipWidth();
		int callerH = g.getClipHeight();
		int clipX = x;
		int clipY = y;
		int clipW = maxWidth > 0 ? maxWidth : textWidth;
		int clipH = height;
		g.setClip(clipX, clipY, clipW, clipH);
		if (scroll && textWidth > maxWidth)
			x -= App.frameCount * 4 % (textWidth - maxWidth + 24);
		char code = colour;
		for (int i = 0; i < text.length(); i++)
		{
			char ch = text.charAt(i);
			if (ch == '\033' && i + 1 < text.length())
			{
				code = text.charAt(++i);
				continue;
			}
			if (ch == '\032' || ch == TextMenu.SUBMENU_SHORTCUT)
				break;
			int close = ch == '{' ? text.indexOf('}', i) : -1;
			if (close > 0)
			{
				int icon = iconIndex(text.substring(i + 1, close));
				if (icon >= 0)
				{
					App.instance.drawSmallIcon(g, x, y + (height - 9) / 2, icon);
					// The line's box is set again after each icon, in case the icon drawing moved
					// the clip.
					g.setClip(clipX, clipY, clipW, clipH);
					x += 10;
				}
				i = close;
				continue;
			}
			// '0' to '9' give 0 to 9, and 'a' onward gives 10 onward, so 'c' gives 12. The mask
			// and modulo keep any other code inside the 16 entries.
			int index = code >= 'a' ? code - 'a' + 10 : code - '0';
			g.setColor(code == defaultColour ? rgb : PALETTE[(index & 0xff) % PALETTE.length]);
			g.drawChar(ch, x, y, 20);
			x += App.font.charWidth(ch);
		}
		g.setClip(callerX, callerY, callerW, callerH);
	}
}
