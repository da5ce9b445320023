/*
 * Keeps chat text as wrapped lines, both per channel and in one combined list, and lets the user
 * scroll them, move a highlight cursor and open an action menu for the highlighted sender.
 * setChannels must run before paint or handleKey, because it creates every per-channel array.
 * addMessage appends lines, caps the combined list at 200 and raises each channel's lowest
 * reachable index as old lines go. paint records the first and last drawn line and a page size,
 * and handleKey, isCursorVisible and adjustCursor work from those values, so key handling acts on
 * the layout of the previous frame.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Chat screen: channel tabs, scrollable message list, action menu
public final class ChatMenu implements Screen {
    /**
     * First line shown for each channel, as an index into that channel's line vector; handleKey
     * clamps it at 0 after every key.
     */
    public int[] scrollOffset;
    public String chatTarget;
    public int contentHeight;
    /**
     * Set by paint to the lines it counted minus 2, and used by handleKey as the page-up and
     * page-down step.
     */
    public int visibleCount;
    public String targetName;
    /**
     * Copy of this channel's scrollOffset taken at the start of paint; the up arrow is drawn only
     * when it is above 0.
     */
    public int scrollStart;
    /**
     * Static, so constructing a ChatMenu resets the channel for every instance to 0.
     */
    public static int currentChannel;
    public int lineHeight = 25;
    /**
     * Index of the last line paint drew, shifted by paging; isCursorVisible scans up to and
     * including it.
     */
    public int selectedLine;
    public boolean hasHighlight;
    /**
     * Cursor for each channel. Entry 0 is compared with globalIndex and the other entries with
     * channelIndex, so all wrapped lines of one message share the cursor value and are highlighted
     * together.
     */
    public int[] cursorPos;
    /**
     * Entry 0 is replaced by allLines on every paint; other entries hold only the lines added with
     * that channel number.
     */
    public Vector[] channelLines;
    /**
     * Lowest message index still present in each channel after trimming; moving up never takes the
     * cursor below it.
     */
    public int[] channelFirstIndex;
    /**
     * Messages counted per channel. Entry 0 counts named messages of every channel and supplies
     * globalIndex.
     */
    public int[] channelCounts;
    public String[] channelDescriptions;
    public ChatLine currentLine = new ChatLine();
    public Vector allLines = new Vector();
    public int drawY;
    public String[] channelNames;

    public ChatMenu() {
        currentChannel = 0;
    }

    /**
     * Always returns -1000. Key 0 cycles the channel: with 3 channels, channel 2 goes back to 0.
     * After the screen is removed by the right soft key or #, the key still passes through the
     * checks below.
     */
    public final int handleKey(int key) {
        int action = App.translateKey(key);
        if (key == Canvas.KEY_NUM0) {
            if (currentChannel < channelNames.length - 1) {
                currentChannel++;
            } else {
                currentChannel = 0; //default channel
            }
            showHeader();
        } else if (key == -7 || key == Canvas.KEY_POUND) {
            //right soft key or #
            App.screenManager.screens.removeElement(this);
            App.screenManager.mode = 0;
        }
        // Moving the cursor out of the visible lines, or above the channel's first line, is undone
        // and the view scrolls instead. Scrolling down stops at the last line.
        if (action == Canvas.UP) {
            cursorPos[currentChannel]--;  //up
            if (cursorPos[currentChannel] < channelFirstIndex[currentChannel] || !isCursorVisible()) {
                cursorPos[currentChannel]++;
                scrollOffset[currentChannel]--;
            }
        } else if (action == Canvas.DOWN) {
            cursorPos[currentChannel]++;  //down
            if (!isCursorVisible()) {
                cursorPos[currentChannel]--;
                if (selectedLine < channelLines[currentChannel].size() - 1) {
                    scrollOffset[currentChannel]++;
                }
            }
        } else if ((action == Canvas.FIRE || (key == -6)) && hasHighlight) { //menu select
            String actionMenu = this.buildActionMenu();
            if (actionMenu != null) {
                App.eventQueue.addElement(actionMenu);
            }
        } else if (action == Canvas.LEFT) { //page up
            if (scrollOffset[currentChannel] == 0) {
                cursorPos[currentChannel] = channelFirstIndex[currentChannel];
            } else {
                // The step is the smaller of the page size and the lines above the view: page size
                // 5 with offset 3 moves 3 and lands on offset 0.
                int d = visibleCount < scrollOffset[currentChannel] ? visibleCount : scrollOffset[currentChannel];
                scrollOffset[currentChannel] -= d;
                // selectedLine moves by the same step, so isCursorVisible and adjustCursor judge
                // the new page before the next paint.
                selectedLine -= d;
                adjustCursor();
            }
        } else if (action == Canvas.RIGHT) { //page down
            if (selectedLine == channelLines[currentChannel].size() - 1) {
                // Already at the end, the cursor goes to the newest counted message but not below
                // channelFirstIndex; with count 0 and first index 0 it becomes 0.
                cursorPos[currentChannel] = Math.max(channelCounts[currentChannel] - 1, channelFirstIndex[currentChannel]);
            } else {
                // The step is capped by the lines left below: 20 lines, last drawn 12 and page
                // size 6 leave 7 below, so the view moves 6.
                int d = visibleCount < channelLines[currentChannel].size() - 1 - selectedLine ? visibleCount : channelLines[currentChannel].size() - 1 - selectedLine;
                scrollOffset[currentChannel] += d;
                selectedLine += d;
                adjustCursor();
            }
        }
        // Scrolling up at the top can take the offset to -1; this brings it back to 0.
        if (scrollOffset[currentChannel] < 0) {
            scrollOffset[currentChannel] = 0;
        }
        return -1000;
    }

    // The header line names the current channel.
    private void showHeader() {
        // Built fresh on each call, which happens on a channel switch and in setChannels.
        currentLine = new ChatLine();
        currentLine.maxWidth = App.screenWidth;
        currentLine.wrap(new StringBuffer().append("<").append(channelNames[currentChannel]).append(">按7发言,按0换频道").toString(), 0, 1000, '1', '1'); //$NON-NLS-1$
    }

    /**
     * When the cursor is off the page after paging, it moves to the first drawn line that carries
     * an index of 0 or more, read as globalIndex on channel 0 and channelIndex elsewhere. The scan
     * stops before the channel's last line, and the cursor stays put if no line qualifies.
     */
    private void adjustCursor() {
        if (channelLines[currentChannel].size() == 0) {
            return;
        }
        if (!isCursorVisible()) {
            for (int i = scrollOffset[currentChannel]; i < scrollOffset[currentChannel] + visibleCount
                && i < channelLines[currentChannel].size() - 1; i++) {
                ChatLine line = (ChatLine) channelLines[currentChannel].elementAt(i);
                if (currentChannel == 0) {
                    if (line.globalIndex >= 0) {
                        cursorPos[currentChannel] = line.globalIndex;
                        return;
                    }
                } else if (line.channelIndex >= 0) {
                    cursorPos[currentChannel] = line.channelIndex;
                    return;
                }
            }
        }
    }

    public final void paint(Graphics graphics) {
        this.hasHighlight = false;
        this.targetName = null;
        this.chatTarget = null;
        this.scrollStart = scrollOffset[currentChannel];
        graphics.setClip(0, 0, App.screenWidth, App.screenHeight);
        App.instance.drawTiledColumn(graphics, "tou5", 0, 0, App.screenWidth, App.screenHeight);
        currentLine.draw(graphics, 49, 0, 0, currentLine.textWidth > App.screenWidth);
        // Pointing channel 0 at allLines makes it show every line, including lines added with
        // channel 0 that no other vector holds.
        channelLines[0] = allLines;
        Vector sourceVector = channelLines[currentChannel];

        //draw chat content
        drawY = 0;
        contentHeight = App.screenHeight - 20;
        visibleCount = 0;
        for (int i = scrollStart; i < sourceVector.size(); i++) {
            // Counted before the room check, so the total includes the line that ends the loop
            // without being drawn.
            visibleCount++; //lines on this page
            if (drawY > contentHeight - lineHeight) {
                break; //no more room
            }
            ChatLine line = (ChatLine) sourceVector.elementAt(i);
            selectedLine = i;

            //check if cursor is on this line - highlight
            if ((line.channelIndex == cursorPos[currentChannel] && currentChannel > 0)
                || (line.globalIndex == cursorPos[0] && currentChannel == 0)) {
                graphics.setClip(0, 0, App.screenWidth, App.screenHeight);
                graphics.setColor(0x21849c);
                // Bars and text start one lineHeight down, below the header row.
                graphics.fillRect(0, lineHeight + drawY, App.screenWidth, line.height);
                int lp = line.nameInfo.indexOf("\u001b");  //ESC separates the two names
                this.targetName = line.nameInfo.substring(0, lp);
                this.chatTarget = line.nameInfo.substring(lp + 1);
                this.hasHighlight = true;
            }
            line.draw(graphics, 48, 0, lineHeight + drawY, false);
            drawY += line.height; //next line Y
        }
        if (channelLines[currentChannel].size() == 0) {
            return;
        }

        //scroll indicators
        if (scrollStart > 0) {
            // frameCount % 4 shifts the arrow by 0 to 3 pixels from frame to frame.
            App.instance.drawSmallIcon(graphics, App.screenWidth - 10, 20 - App.frameCount % 4, 2);
        }
        if (selectedLine < channelLines[currentChannel].size() - 1) {
            App.instance.drawSmallIcon(graphics, App.screenWidth - 10, App.screenHeight - 20 + App.frameCount % 4, 3);
        }
        // Example: 8 drawn lines plus the one that stopped the loop count 9, giving a page step of
        // 7. An empty channel returns before this line, so the raw count is kept.
        visibleCount -= 2; //page up/down size
    }

    /**
     * Looks from scrollOffset through selectedLine for a line carrying the cursor's index. An
     * empty channel counts as visible; if scrollOffset is past selectedLine, no line is checked
     * and the result is false.
     */
    private boolean isCursorVisible() {
        if (channelLines[currentChannel].size() == 0) {
            return true;
        }
        for (int i = scrollOffset[currentChannel]; i < selectedLine + 1; i++) {
            ChatLine line = (ChatLine) channelLines[currentChannel].elementAt(i);
            if ((line.channelIndex == cursorPos[currentChannel] && currentChannel > 0)
                || (line.globalIndex == cursorPos[0] && currentChannel == 0)) {
                return true;
            }
        }
        return false;
    }

    public final byte pollMessages(Vector actions) {
        return 0;
    }

    /**
     * Splits on '|' and then on the first ',' of each entry: "World,all|Team,t" gives names World
     * and Team and descriptions all and t.
     */
    public final void setChannels(String channelString) {
        Vector vector = new Vector();
        int start = 0;
        for (int i = 0; i < channelString.length(); i++) {
            if (channelString.charAt(i) == '|') {
                vector.addElement(channelString.substring(start, i));
                start = i + 1;
            }
        }
        vector.addElement(channelString.substring(start));
        this.channelNames = new String[vector.size()];
        this.channelDescriptions = new String[vector.size()];
        vector.copyInto(this.channelNames);
        for (int i = 0; i < this.channelNames.length; i++) {
            // Each entry needs a comma; without one, indexOf returns -1 and the name substring
            // throws.
            this.channelDescriptions[i] = this.channelNames[i].substring(this.channelNames[i].indexOf(',') + 1);
            this.channelNames[i] = this.channelNames[i].substring(0, this.channelNames[i].indexOf(','));
        }
        // Every per-channel array is created anew, so earlier counts, cursors and channel lines
        // are dropped while allLines stays.
        this.channelCounts = new int[this.channelNames.length];
        this.channelFirstIndex = new int[this.channelNames.length];
        this.scrollOffset = new int[this.channelNames.length];
        this.channelLines = new Vector[this.channelNames.length];
        for (int i = 0; i < this.channelLines.length; i++) {
            this.channelLines[i] = new Vector();
        }
        this.cursorPos = new int[this.channelNames.length];
        showHeader();
    }

    /**
     * Text without "(chnl:" maps to channel 1. Otherwise the digits up to the next ')' are parsed:
     * "(chnl:3)" gives 3, and a non-number throws NumberFormatException.
     */
    public final int parseChannelId(String s) {
        int channelId = 0;
        if (s.indexOf("(chnl:") == -1) {
            channelId = 1;
        } else if (this.channelDescriptions == null) {
            return 0;
        } else {
            int chnlPos = s.indexOf("chnl:") + 5;
            int chnlEnd = s.indexOf(")", s.indexOf("chnl:"));
            String chnlIdStr = s.substring(chnlPos, chnlEnd);
            channelId = Integer.parseInt(chnlIdStr);
        }
        return channelId;
    }

    /**
     * Returns null when the highlighted line gave no names. Otherwise it builds a menu string of
     * '|'-separated items, each a bracketed command followed by its label.
     */
    private String buildActionMenu() {
        if (chatTarget == null && targetName == null) {
            return null;
        }
        StringBuffer menuBuf = new StringBuffer();
        menuBuf.append("<menu(tou:5)>请选择操作");
        // The word "null" appears here because addMessage writes a null name into nameInfo as that
        // text.
        if (chatTarget != null && !"null".equals(chatTarget)) {
            menuBuf.append(new StringBuffer().append("|[\u001b<input(@)(t:你要对").append(chatTarget).append("悄悄说什么？)(x:chatfb 1 ").append(chatTarget).append(" )>请输入对话内容：").append("]发悄悄话给").append(chatTarget).append("|[chatfb 2 ").append(chatTarget).append("]加").append(chatTarget).append("为好友").toString());
        }
        if (targetName != null && !"null".equals(targetName)) {
            menuBuf.append(new StringBuffer().append("|[chatfb 3 ").append(targetName).append("]查看装备").toString());
        }
        // The two blocking items are added for every highlighted line, using chatTarget as it
        // stands.
        menuBuf.append(new StringBuffer().append("|[chatfb 4 ").append(chatTarget).append("]屏蔽此人").toString());
        menuBuf.append(new StringBuffer().append("|[chatfb 5 ").append(chatTarget).append("]临时屏蔽此人").toString());
        return menuBuf.toString();
    }

    /**
     * Wraps one message into as many ChatLine pieces as maxWidth needs. Every piece goes into
     * allLines and, for channel 1 or above, into that channel's vector as well.
     */
    public final void addMessage(String text, char prevColor, int maxWidth, int channel, String targetName, String chatTarget) {
        int offset = 0;
        char lineColor = prevColor;
        while (offset < text.length()) {
            ChatLine line = new ChatLine();
            offset = line.wrap(text, offset, maxWidth, lineColor, prevColor);
            line.isChatLine = true;
            // Each piece starts in the color the previous piece ended with, read from
            // ChatLine.lastChar after wrap.
            lineColor = ChatLine.lastChar;
            // Indices are given only to named messages on a channel above 0, and only after
            // setChannels; every piece of one message gets the same two values.
            if (this.channelCounts != null && channel > 0
                && (targetName != null || chatTarget != null)) {
                line.channelIndex = this.channelCounts[channel];
                line.globalIndex = this.channelCounts[0];
            }
            line.nameInfo = new StringBuffer().append(targetName).append("\u001b").append(chatTarget).toString();
            this.allLines.addElement(line);
            if (channel > 0 && this.channelLines != null) {
                this.channelLines[channel].addElement(line);
            }
        }
        // Counts rise once per message, not per wrapped piece, after all pieces carry the old
        // values.
        if (this.channelCounts != null && channel > 0
            && (targetName != null || chatTarget != null)) {
            this.channelCounts[channel]++;
            this.channelCounts[0]++;
        }
        // Oldest lines are dropped until 200 remain, and each channel holding a dropped line has
        // its first index raised past it, so the cursor cannot return to it.
        while (this.allLines.size() > 200) {
            ChatLine oldLine = (ChatLine) this.allLines.elementAt(0);
            if (this.channelLines != null) {
                for (int i = 0; i < this.channelLines.length; i++) {
                    if (this.channelLines[i].contains(oldLine)) {
                        this.channelLines[i].removeElement(oldLine);
                        // Once paint has pointed channelLines[0] at allLines, this branch removes
                        // the line from allLines itself and raises entry 0.
                        if (i == 0) {
                            if (oldLine.globalIndex >= this.channelFirstIndex[0]) {
                                this.channelFirstIndex[0] = oldLine.globalIndex + 1;
                            }
                        } else if (oldLine.channelIndex >= this.channelFirstIndex[i]) {
                            this.channelFirstIndex[i] = oldLine.channelIndex + 1;
                        }
                    }
                }
            }
            this.allLines.removeElement(oldLine);
        }
    }
}
