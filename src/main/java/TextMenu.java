/*
 * A scrollable menu screen whose rows are ChatLine objects wrapped from text by layoutText and
 * kept in items. The first headerCount rows stay fixed at the top, and the rest are shown through
 * a window from firstVisible. paint draws that window and records lastVisible and visibleCount,
 * and the key handling pages and scrolls from those recorded values, so it relies on an earlier
 * paint. In modes 3 and 31 a row picked by highlight or digit key can send prefix plus its label
 * through App.sendCommand, start text input, or open a submenu described after a marker character;
 * other modes only scroll and answer soft keys. Submenus are either held in subMenu, painted over
 * this menu and fed its keys, or queued to App.eventQueue as "<menu...>" strings, and popMenuGroup
 * unwinds App.dialogStack by group letter.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The first headerCount entries of items are fixed headers, and selection counts only the rows
 * after them, so the selected row is always at items index selection + headerCount.
 */
public final class TextMenu implements Screen
{
    // =========================================================================
    //  Constants
    // =========================================================================

    /** Selection highlight color. */
    static final int         CLR_SELECT_BG       = 14203043;
    /** Footer/status bar background color. */
    static final int         CLR_FOOTER_BG       = 12872578;
    /** Black color constant. */
    static final int         CLR_BLACK           = 0;
    /** Submenu indicator character inside menu text. */
    static final char        SUBMENU_SHORTCUT    = '\u0018';

    // Menu lines
    public Vector items;
    // Row index of first displayed item
    public int firstVisible;
    // Row index of last displayed item
    public int lastVisible;
    // Index of selected item (not counting the header lines)
    public int selection;
    // Rows counted during the last paint
    public int visibleCount;
    // Pixel width of displayed items
    public int width;
    // The top of the item area
    public int top;
    // The bottom of the item area
    public int bottom;
    // The left edge of the menu
    public int left;
    // The current pixel position within the item area
    public int pixelOffset;
    // Height of all laid out lines
    public int totalHeight;
    // Text entry mode
    public boolean textEntry;
    public char groupChar;             // The group in which this menu resides
    public int drawMode;               // -1 and -3 select special backgrounds
    /**
     * Page size used by navigate; it is raised to the number of rows in the last painted window
     * and never lowered in this class.
     */
    public int scrollStep;
    /**
     * Values 3 and 31 give a selectable list with a highlight bar, and any other value only
     * scrolls; 6 also marks rows no-wrap and hides the scroll arrows, and 2 and 4 clear menuShown
     * when finishWith closes the menu.
     */
    public int mode;   // Menu type
    public String[] options;   // Options offered in submenus
    /**
     * When non-null it is drawn centered in a bar one font line tall just below bottom, and the
     * frame grows to include that bar.
     */
    public String footerText;
    public byte borderStyle; // A frame is drawn when positive
    // Open submenu
    public TextMenu subMenu;
    // Prepended to the commands sent
    public String prefix = "";
    // [0]/[2] are the commands, [1]/[3] the labels of the two soft keys
    public String[] softKeys;
    // Number of non-selectable items at top of items Vector
    public int headerCount;
    /**
     * Sent once when paging up past the top, after which it is cleared and the menu closes;
     * downLink works the same way at the bottom.
     */
    public String upLink;
    public String downLink;

    /**
     * top, bottom and left are not set here and stay 0 until assigned, and paint takes the item
     * area from them as given.
     */
    public TextMenu(int type)
    {
        mode         = type;
        // Leave some size space around the menu
        width        = App.screenWidth - 20;
        items        = new Vector();
    }


    // No queued messages to report
    public final byte pollMessages(Vector messages)
    {
        return 0;
    }

    // Wraps text into lines appended to items; returns the height added
    public final int layoutText(String text, char colour, int maxWidth)
    {
        // One ChatLine is produced per pass until the whole string is consumed; empty text adds no
        // rows and returns 0.
        int startIndex = 0;
        int paragraphHeight = 0;
        char previousChar = colour;
        while (startIndex < text.length())
        {
            ChatLine para = new ChatLine();
            // wrap fills one row starting at startIndex and returns the index where the next row
            // begins; the value it leaves in ChatLine.lastChar is passed as previousChar to the
            // following call, so only the first row receives colour there.
            startIndex = para.wrap(text, startIndex, maxWidth, previousChar, colour);
            previousChar = ChatLine.lastChar;
            paragraphHeight += para.height;
            // totalHeight is never reset here, so it sums the rows from every call, while the
            // return value covers this call only.
            totalHeight += para.height;
            if (mode == 6)
            {
                // noWrap is set after wrapping, so text in mode 6 is still split into rows here.
                para.noWrap = true;
            }
            items.addElement(para);
        }
        return paragraphHeight;
    }

    // =========================================================================
    //  Paint — render the menu (and optional submenu) to the graphics context
    // =========================================================================

    public final void paint(Graphics renderer)
    {
        // drawMode -1 uses the full background, -3 a tiled column, and every other value a plain
        // column; the two column cases start 2 pixels above top.
        if (drawMode == -1)
        {
            App.instance.drawBackground(renderer);
        }
        else if (drawMode == -3)
        {
            App.instance.drawTiledColumn(renderer, "tou5", left, top - 2, width, bottom - top + 2);
        }
        else
        {
            App.instance.drawColumnBackground(renderer, left, top - 2, width, bottom - top + 2);
        }
        // pixelOffset is rebuilt on each paint and grows row by row, each row being drawn at top +
        // pixelOffset.
        pixelOffset = 0;
        // Headers are drawn in white from the top of the area whatever the scroll position, so the
        // scrolled rows always begin below them.
        int idx;
        // Paint non-selectable header items
        for (idx = 0; idx < headerCount; idx++)
        {
            ChatLine line = (ChatLine) items.elementAt(idx);
            renderer.setClip(left, top, width, bottom - top);
            line.draw(renderer, 0xFFFFFF, left, top + pixelOffset, false);
            pixelOffset += line.height;
        }
        // A firstVisible that points into the headers is lifted to the first row after them.
        if (idx < firstVisible)
        {
            idx = firstVisible;
        }
        visibleCount = 0;
        while (pixelOffset < bottom - top)
        {
            // visibleCount is raised before the two break checks, so a pass that stops for lack of
            // rows or space is still counted; when content is taller than the area it is lowered
            // by one after the loop.
            visibleCount++;
            if (idx >= items.size())
            {
                break;
            }
            ChatLine line2 = (ChatLine) items.elementAt(idx);
            // A row that would cross bottom is not drawn at all, so only whole rows appear.
            // Example: top 20, bottom 100, pixelOffset 70 and a row 15 high give 105 > 100, and
            // the loop stops.
            if (top + pixelOffset + line2.height > bottom)
            {
                break;
            }
            // Paint selection box
            renderer.setClip(left, top, width, bottom - top);
            // The highlight spans the full menu width, while the text clip set next is narrowed to
            // the row's own textWidth.
            if (idx == selection + headerCount && (mode == 3 || mode == 31))
            {
                renderer.setColor(CLR_SELECT_BG);
                renderer.fillRect(left, top + pixelOffset, width, line2.height);
            }
            renderer.setClip(left, top, line2.textWidth, bottom - top);
            // The last argument is true only for the selected row in mode 3 when its text is wider
            // than the menu.
            line2.draw(renderer, CLR_BLACK, left, top + pixelOffset, idx == selection + headerCount && mode == 3 && line2.textWidth > width);
            pixelOffset += line2.height;
            // lastVisible ends as the last row actually drawn; if no row is drawn it keeps its
            // earlier value, and the key handling pages from it.
            lastVisible = idx;
            idx++;
        }
        if (totalHeight > bottom - top)
        {
            visibleCount--;
        }
        if (footerText != null)
        {
            renderer.setClip(left, bottom, width, App.fontHeight);
            renderer.setColor(CLR_FOOTER_BG);
            renderer.fillRect(left, bottom, width, App.fontHeight);
            renderer.setColor(0xFFFFFF);
            // The footer text is centered on the middle of the screen rather than the middle of
            // the menu.
            renderer.drawString(footerText, App.screenWidth / 2, bottom, Graphics.HCENTER | Graphics.TOP);
        }
        if (totalHeight > bottom - top && mode != 6)
        {
            // arrowOffset cycles 0 to 3 with App.frameCount and moves the up arrow up and the down
            // arrow down by that many pixels.
            int arrowOffset = App.frameCount % 4;
            // The up arrow shows when rows past the headers are hidden above, and the down arrow
            // when the last drawn row is not the last item.
            if (firstVisible > headerCount)
            {
                App.instance.drawSmallIcon(renderer, 143, top - arrowOffset, 2);
            }
            if (lastVisible < items.size() - 1)
            {
                App.instance.drawSmallIcon(renderer, 143, bottom - 12 + arrowOffset, 3);
            }
        }
        if (borderStyle > 0)
        {
            // The frame reaches 5 pixels beyond the sides, 7 above top and 5 below bottom, plus
            // one font line when a footer is shown.
            int borderBottom = bottom + 5;
            if (footerText != null)
            {
                borderBottom += App.fontHeight;
            }
            App.instance.drawFrame(renderer, left - 5, top - 7, left + width + 5, borderBottom);
        }
        if (softKeys != null)
        {
            // Only the labels at [1] and [3] are drawn; the commands at [0] and [2] are used by
            // handleKey.
            App.instance.drawSoftKeys(renderer, softKeys[1], softKeys[3], borderStyle == 2);
        }
        if (subMenu != null)
        {
            // The submenu is painted last so it lies over this menu.
            subMenu.paint(renderer);
        }
    }

    // =========================================================================
    //  Key handling — process a single key press for this menu screen
    // =========================================================================

    public final int handleKey(int keyCode)
    {
        // Translate the key code to a game action
        int action = App.translateKey(keyCode);
        // Every path returns -1000. While a submenu is open it takes all keys: -7 dismisses it, -6
        // or action 8 confirms it, and anything else moves its selection.
        if (subMenu != null)
        {
            if (keyCode == -7)
            {
                subMenu = null;        // Dismiss the submenu
            }
            else if (keyCode == -6 || action == 8)
            {
                // The command is prefix, then this menu's selected label in mode 3 only, then the
                // submenu's chosen label; after sending, both the submenu and this menu close.
                String message = prefix;
                if (mode == 3)
                {
                    ChatLine selectedItem = (ChatLine) items.elementAt(selection + headerCount);
                    message += selectedItem.label;
                }
                ChatLine chosenOption = (ChatLine) subMenu.items.elementAt(subMenu.selection + subMenu.headerCount);
                message += chosenOption.label;
                App.sendCommand(message);
                subMenu = null;
                App.screenManager.screens.removeElement(this);
            }
            else
            {
                navigate(subMenu, action);
            }
        }
        else if (mode != 3 && mode != 31)
        {
            // Outside modes 3 and 31 the menu is a read-only view: actions 1 and 6 scroll by one
            // row, 2 and 5 by a page, and other keys close it or trigger the soft keys.
            if (action == 1)
            {
                if (totalHeight > bottom - top)
                {        // Is scrolling possible?
                    if (firstVisible > 0)
                    {
                        firstVisible--;
                    }
                }
            }
            else if (action == 6)
            {
                if (totalHeight > bottom - top && lastVisible < items.size() - 1)
                {        // Is scrolling possible?
                    firstVisible++;
                }
            }
            else if (action == 2)
            {
                if (firstVisible > 0)
                {
                    // Page up walks backwards from the row above the window, adding heights until
                    // they exceed the area, with lastVisible serving as the loop index until paint
                    // recomputes it. Example: area 40, rows 15 high, firstVisible 5: rows 4, 3 and
                    // 2 give 15, 30 and 45, so firstVisible becomes 3.
                    int heightTotal = 0;
                    for (lastVisible = firstVisible - 1; lastVisible >= 0; lastVisible--)
                    {
                        ChatLine lastPara = (ChatLine) items.elementAt(lastVisible);
                        heightTotal += lastPara.height;
                        if (heightTotal > bottom - top)
                        {
                            // On overflow the window starts at the row after the one that
                            // overflowed.
                            firstVisible = lastVisible + 1;
                            return -1000;
                        }
                    }
                    // Everything above fits, so the window restarts at row 0, which in this branch
                    // counts the header rows too.
                    firstVisible = 0;
                }
                else if (upLink != null)
                {
                    App.sendCommand(upLink);
                    upLink = null;
                    App.screenManager.screens.removeElement(this);
                    App.screenManager.menuShown = false;
                }
            }
            else if (action == 5)
            {
                // Page down starts the window at the row after the last one drawn.
                if (lastVisible < items.size() - 1)
                {
                    firstVisible = lastVisible + 1;
                }
                else if (downLink != null)
                {
                    App.sendCommand(downLink);
                    downLink = null;
                    App.screenManager.screens.removeElement(this);
                    App.screenManager.menuShown = false;
                }
                if (totalHeight > bottom - top && lastVisible < items.size() - 1)
                {        // Is scrolling possible?
                    firstVisible = lastVisible + 1;
                }
            }
            else if (softKeys == null && mode == 2)
            {
                // With no soft keys, mode 2 closes on any key not handled above; a set groupChar
                // first unwinds its menu group.
                if (groupChar > 0)
                {
                    popMenuGroup(this, groupChar);
                }
                App.screenManager.screens.removeElement(this);
                App.screenManager.menuShown = false;
            }
            else if (softKeys != null)
            {
                // Each soft key responds only when its label is set: the left one (-6) opens the
                // options as a submenu when there are options and otherwise finishes with command
                // [0], and the right one (-7) finishes with command [2].
                if (softKeys[1] != null && keyCode == -6)
                {
                    if (options != null)
                    {
                        subMenu = App.screenManager.openMenu(optionsString(), false);
                    }
                    else
                    {
                        finishWith(prefix + softKeys[0]);
                    }
                }
                else if (softKeys[3] != null && keyCode == -7)
                {
                    finishWith(prefix + softKeys[2]);
                }
            }
        }
        else if (keyCode == -7)
        {
            // In text entry, back only closes menus above group 'a'
            if (!textEntry || textEntry && groupChar > 'a')
            {
                popMenuGroup(this, groupChar);
                App.screenManager.screens.removeElement(this);
            }
        }
        else if (keyCode >= '1' && keyCode <= '9')
        {
            // Keys '1' to '9' pick selectable rows 0 to 8 directly; selectItem ignores a digit
            // past the last row.
            selectItem(keyCode - '1');
        }
        else if (keyCode == -6 || action == 8)
        {
            selectItem(selection);
        }
        else
        {
            navigate(this, action);
        }
        return -1000;
    }

    private void navigate(TextMenu menu, int action)
    {
        // lineCount is the size of the last painted window, which scrollStep is raised to.
        int lineCount = menu.lastVisible - menu.firstVisible + 1;
        if (menu.scrollStep < lineCount)
        {
            menu.scrollStep = lineCount;
        }
        int i;
        if (action == 1)
        {
            // Up from the first selectable row wraps to the last one, index size - headerCount -
            // 1, and down from the last wraps to 0.
            if (menu.selection > 0)
            {
                menu.selection--;
            }
            else
            {
                menu.selection = menu.items.size() - menu.headerCount - 1;
            }
        }
        else if (action == 6)
        {
            if (menu.selection < menu.items.size() - menu.headerCount - 1)
            {
                menu.selection++;
            }
            else
            {
                menu.selection = 0;
            }
        }
        else if (action == 2)
        {
            // The window and selection move back by scrollStep together, then firstVisible is
            // clamped to the first non-header row and selection to 0. Example: headerCount 1,
            // scrollStep 4, firstVisible 3, lastVisible 6, selection 4 give 1, 2 and 0.
            if (menu.firstVisible > menu.headerCount)
            {
                menu.firstVisible -= menu.scrollStep;
                menu.lastVisible -= menu.scrollStep;
                menu.selection -= menu.scrollStep;
                if (menu.firstVisible < menu.headerCount)
                {
                    menu.firstVisible = menu.headerCount;
                }
                if (menu.selection < 0)
                {
                    menu.selection = 0;
                }
            }
            else if (upLink != null)
            {
                App.sendCommand(upLink);
                upLink = null;
                App.screenManager.screens.removeElement(this);
            }
        }
        else if (action == 5)
        {
            if (menu.lastVisible < menu.items.size() - 1)
            {
                menu.firstVisible += menu.scrollStep;
                menu.lastVisible += menu.scrollStep;
                menu.selection += menu.scrollStep;
                // Example: size 10, headerCount 1, scrollStep 4, firstVisible 5, lastVisible 8,
                // selection 6 shift to 9, 12 and 10; 9 is the last index so it stays, and
                // selection is cut back by 2 to 8, the last selectable row. lastVisible may pass
                // the end until paint recomputes it.
                int excess = menu.items.size() - 1 - menu.firstVisible;
                if (excess < 0)
                {
                    menu.firstVisible += excess;
                }
                excess = menu.items.size() - 1 - menu.headerCount - menu.selection;
                if (excess < 0)
                {
                    menu.selection += excess;
                }
            }
            else if (downLink != null)
            {
                App.sendCommand(downLink);
                downLink = null;
                App.screenManager.screens.removeElement(this);
            }
        }
        // Keep the selection inside the visible rows
        while (true)
        {
            // firstVisible drops one row at a time while the selected row lies above the window,
            // then rises by as many rows as the selected row lies past lastVisible, which is left
            // for paint to recompute. Example: lastVisible 5 and selected row 7 raise firstVisible
            // by 2.
            if (menu.firstVisible <= menu.selection + menu.headerCount)
            {
                i = 0;
                while (true)
                {
                    if (menu.lastVisible + i >= menu.selection + menu.headerCount)
                    {
                        return;
                    }
                    menu.firstVisible++;
                    i++;
                }
            }
            else
            {
                menu.firstVisible--;
            }
        }
    }

    private void selectItem(int item)
    {
        ChatLine chosenItem;
        String command;
        int index = 0;
        int marker;
        StringBuffer subMenuLabels;
        // Out-of-range picks return without changing selection.
        if (item < 0 || item + headerCount >= items.size())
        {
            return;
        }
        selection = item;
        chosenItem = (ChatLine) items.elementAt(selection + headerCount);
        // A marker at index 0 does not count as a submenu, because the test needs marker > 0.
        marker = chosenItem.text.indexOf(SUBMENU_SHORTCUT);
        if (marker > 0)
        {
            // Without options the submenu comes from the row's own text and is queued by
            // buildSubmenu, and this menu closes; with options it opens in subMenu and this menu
            // stays.
            if (options == null)
            {
                buildSubmenu(chosenItem, marker);
                App.screenManager.screens.removeElement(this);
            }
            else
            {
                char ch;
                subMenuLabels = new StringBuffer("<menu(s)(nonum)>");
                ch = chosenItem.text.charAt(marker + 1);
                if (ch == 'z')
                {
                    // 'z' offers every option
                    for (index = 0; index < options.length; index++)
                    {
                        subMenuLabels.append('|');
                        subMenuLabels.append(options[index]);
                    }
                }
                else
                {
                    // Each following digit or letter (base 36) picks one option
                    for (index = marker + 1; index < chosenItem.text.length(); index++)
                    {
                        char code = chosenItem.text.charAt(index);
                        int option;
                        // Codes '0' to '9' give 0 to 9 and 'a' upward give 10 upward, so codes 0
                        // and b pick options[0] and options[11]; characters that map outside 0 to
                        // 35 are skipped.
                        if (code >= 'a')
                        {
                            option = code - 'a' + 10;
                        }
                        else
                        {
                            option = code - '0';
                        }
                        if (option >= 0 && option < 36)
                        {
                            subMenuLabels.append('|');
                            subMenuLabels.append(options[option]);
                        }
                    } // for (* index)
                }
                subMenu = App.screenManager.openMenu(subMenuLabels.toString(), false);
            }
        }
        else if (textEntry)
        {
            if (chosenItem.label.charAt(0) == '1')
            {
                App.inputSpec = chosenItem.label.substring(1);
                App.commandPrefix = prefix;
                App.loginCountdown = 600;
                App.startInput();
                App.screenManager.screens.removeElement(this);
            }
            else if (chosenItem.label.charAt(0) == '\u001c')
            {
                App.sendCommand(chosenItem.label);
                App.screenManager.screens.removeElement(this);
            }
        }
        else
        {
            // An empty prefix and an empty label send nothing, but the menu still closes.
            command = prefix + chosenItem.label;
            if (command.length() > 0)
            {
                App.sendCommand(command);
            }
            App.screenManager.screens.removeElement(this);
        } // if (chosenItem
    }

    private String optionsString()
    {
        int index = 0;
        // Builds the same header as the 'z' case in selectItem, with every option as one
        // '|'-separated entry.
        StringBuffer subMenuLabels = new StringBuffer("<menu(s)(nonum)>");
        for (index = 0; index < options.length; index++)
        {
            subMenuLabels.append('|');
            subMenuLabels.append(options[index]);
        }
        return subMenuLabels.toString();
    }

    private void finishWith(String message)
    {
        // ESC unwinds the menu group instead of being sent, and an empty message sends nothing; in
        // every case this menu closes.
        if (message.equals("\033"))
        {  // Escape pops the menu group
            popMenuGroup(this, groupChar);
        }
        else if (message.length() > 0)
        {
            App.sendCommand(message);
        }
        if (mode == 2 || mode == 4)
        {
            App.screenManager.menuShown = false;
        }
        App.screenManager.screens.removeElement(this);
    }

    // Drops stacked menus of the given group and deeper ones, then shows the
    // menu beneath them again. Without such a menu, "?" is sent.
    public static void popMenuGroup(TextMenu m, char group)
    {
        // Entries whose letter after "(g:" is at or above group are popped and discarded, and the
        // first untagged entry or one with a lower letter ends the loop. Example: for group 'c',
        // "(g:d)" and "(g:c)" entries are dropped and a "(g:b)" entry stops it.
        String saved = null;
        String tag;
        while (!App.dialogStack.empty())
        {
            saved = (String) App.dialogStack.pop();
            int i = saved.indexOf("(g:");
            if (i >= 0)
            {
                tag = saved.substring(i);
                if (tag.charAt(3) >= group)
                {
                    saved = null;
                    continue;
                }
            }
            break;
        }
        if (saved != null)
        {
            // The surviving entry is queued to be shown again and pushed back, so it stays on top
            // of the stack.
            App.eventQueue.addElement(saved);
            App.dialogStack.push(saved);
            // Only groups 'c', 'e' and so on up to 'w', at an even distance from 'a', also send a
            // "?" request; group 'b' does not, and a text-entry menu sends nothing here.
            if (group > 'a' && group < 'y' && (group - 'a') % 2 == 0)
            {
                if (m == null)
                {
                    App.sendCommand("?");
                }
                else if (!m.textEntry)
                {
                    App.sendCommand(m.prefix + "?");
                }
            }
        }
        else
        {
            // With the stack emptied, "?" is sent and menuGroupActive is cleared.
            if (m != null)
            {
                App.sendCommand(m.prefix + "?");
            }
            else
            {
                App.sendCommand("?");
            }
            App.menuGroupActive = false;
        }
    }

    private void buildSubmenu(ChatLine chosenItem, int index)
    {
        int i;
        StringBuffer subMenuLabels;
        String optionValue;
        // An 's' after the marker queues a "<r>select" message made of the next character and
        // prefix plus label, and no submenu is built.
        if (chosenItem.text.charAt(index + 1) == 's')
        {
            String message = "";
            if (prefix != null)
            {
                message += prefix;
            }
            optionValue = "<r>select" + chosenItem.text.charAt(index + 2) + " " + message + chosenItem.label;
            App.eventQueue.addElement(optionValue);
            return;
        }
        // A groupChar of 'a' or above tags the submenu with the next letter, so popMenuGroup later
        // drops it together with deeper groups.
        subMenuLabels = new StringBuffer("<menu");
        if (groupChar >= 'a')
        { // The submenu belongs to the next group
            subMenuLabels.append("(g:");
            subMenuLabels.append((char) (groupChar + 1));
            subMenuLabels.append(")");
        }
        subMenuLabels.append(">");
        // The title is the text after the first '.' up to the marker; without a '.', indexOf gives
        // -1 and the title starts at index 0.
        subMenuLabels.append(chosenItem.text.substring(chosenItem.text.indexOf(".") + 1, index));
        // The codes run from after the marker to the first ';' or the end of the text.
        int codesEnd = chosenItem.text.indexOf(";", index + 1);
        if (codesEnd < 0)
        {
            codesEnd = chosenItem.text.length();
        }
        // Letters 'a' to 'r' pick shared hook labels
        for (i = index + 1; i < codesEnd; i++)
        {
            char code = chosenItem.text.charAt(i);
            if (code < 'a' || code > 'r')
            {
                continue;
            }
            // Letters 'a' to 'r' index hookLabels 0 to 17, and a null label abandons the whole
            // submenu so nothing is queued. Example: prefix "", label L, groupChar 'b', title
            // Menu, codes ab give "<menu(g:c)>Menu|[L a]" + hookLabels[0] + "|[L b]" +
            // hookLabels[1].
            optionValue = App.hookLabels[code - 'a'];
            if (optionValue == null)
            {
                return;
            }
            subMenuLabels.append("|[");
            if (prefix != null)
            {
                subMenuLabels.append(prefix);
            }
            subMenuLabels.append(chosenItem.label);
            subMenuLabels.append(" ");
            subMenuLabels.append(code);
            subMenuLabels.append("]");
            subMenuLabels.append(optionValue);
        }
        Tokenizer.start(chosenItem.text, codesEnd + 1, ";[");  // Remaining ;[key]label entries
        String entry;
        while ((entry = Tokenizer.nextToken()) != null)
        {
            // Each token holds its key between its first character and the first ']' and its label
            // after that, and is appended in the same "|[prefix label key]" form as the hook
            // entries.
            int closeBracket = entry.indexOf("]");
            subMenuLabels.append("|[");
            if (prefix != null)
            {
                subMenuLabels.append(prefix);
            }
            subMenuLabels.append(chosenItem.label);
            subMenuLabels.append(" ");
            subMenuLabels.append(entry.substring(1, closeBracket));
            subMenuLabels.append("]");
            subMenuLabels.append(entry.substring(closeBracket + 1));
        }
        // Queue the submenu text as a message
        App.eventQueue.addElement(subMenuLabels.toString());
    }

}
