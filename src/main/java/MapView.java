/*
 * Shows a grid map as a screen that a cursor moves over. loadMap unpacks packed bytes into
 * nodeData (six bytes per node), edgeData (four grid coordinates per edge) and labels, picks the
 * cursor, fits the layout and makes itself App.screenManager's current screen. handleKey moves the
 * cursor, toggles overview or opens the menu. pollMessages sends string messages to handleCommand,
 * which builds "~" commands carrying the cursor node's room id. paint turns grid coordinates into
 * pixels through minX, minY, cellSize and the offsets, and outside overview it nudges the offsets
 * to keep the cursor on screen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapView implements Screen {
    /**
     * Static strip of 16-pixel-wide frames shared by every instance. drawMarker picks a frame by
     * index, and loadMap loads it once.
     */
    public static Image iconImage;
    private static final int MAX_CELL = 20;
    /**
     * Pixels the view shifts per paint while the cursor sits outside the view area; computeLayout
     * picks LARGE_SCROLL when the map spans more than 10 cells on either axis.
     */
    private static final int NORMAL_SCROLL = 12;
    private static final int LARGE_SCROLL = 18;
    // Per node: x, y, flags, color, room id low byte, room id high byte
    private static final int STRIDE = 6;

    public String title;
    public String mapCode;
    /**
     * Grid x and y come from nibbles, so they range from 0 to 15.
     */
    public byte[] nodeData;
    /**
     * Holds endpoint coordinates rather than node indices, so paint draws lines without looking up
     * nodes.
     */
    public byte[] edgeData;
    public String[] labels;
    /**
     * Both indices are -1 when no node matched.
     */
    public int startIndex;
    public int targetIndex;
    public int nodeCount;
    public int cursor;
    public int cellSize;
    /**
     * Bounding box of node coordinates, set by computeLayout; paint subtracts minX and minY so the
     * leftmost and topmost cells sit at the offsets.
     */
    public int minX, maxX, minY, maxY;
    public int offsetX, offsetY;
    public int scrollStep;
    public int defaultZoom;
    public int viewHeight;
    public boolean overview;
    /**
     * Non-null while the menu is open; handleKey ignores keys then, and handleCommand clears it.
     */
    public TextMenu popup;
    public byte[] extraData;
    public int[] palette = {
        0xFFFFFF, 0x00FFFF, 0x00FF00, 0xFF0000,
        0xFFFF00, 0xC0C0C0, 0xFF00FF
    };

    /**
     * Reads a packed map. Bytes 2 and 3 hold the node and edge counts, read unsigned (0..255). A
     * NUL-terminated UTF-8 title starts at byte 4. Each node follows as 4 packed bytes plus a
     * NUL-terminated label, and each edge as 2 bytes. startRoom and targetRoom are matched with room
     * ids, with 65535 meaning none. Any exception, such as an index past the end of truncated
     * data, makes this return false.
     */
    public final boolean loadMap(byte[] rawData, int startRoom, int targetRoom) {
        this.viewHeight = App.screenHeight - App.fontHeight - 22;
        this.scrollStep = NORMAL_SCROLL;
        // Cell size outside overview, for example 32 pixels when fontHeight is 12.
        this.defaultZoom = App.fontHeight * 8 / 3;
        // Masking reads the count unsigned, so byte -1 gives 255 nodes.
        this.nodeCount = rawData[2] & 255;
        int edgeCount = rawData[3] & 255;
        this.nodeData = new byte[STRIDE * this.nodeCount];
        this.edgeData = new byte[4 * edgeCount];
        this.labels = new String[this.nodeCount];
        try {
            // If no NUL ends the title, offset stays at 4 and title is left as it was.
            int offset = 4;
            int titleEnd = 4;
            while (true) {
                if (titleEnd >= rawData.length) {
                    break;
                } else if (rawData[titleEnd] != 0) {
                    titleEnd++;
                } else {
                    // The length leaves out the NUL: a NUL at byte 9 gives the five title bytes 4
                    // to 8.
                    byte[] titleBytes = new byte[titleEnd - 4];
                    System.arraycopy(rawData, 4, titleBytes, 0, titleBytes.length);
                    this.title = new String(titleBytes, "UTF-8");
                    offset = titleEnd + 1;
                    break;
                }
            }
            this.startIndex = -1;
            this.targetIndex = -1;
            for (int i = 0; i < this.nodeCount; i++) {
                // x is the low nibble and y the high nibble, so 0x3A gives x 10 and y 3; masking
                // with 15 undoes the sign extension of >>.
                this.nodeData[STRIDE * i] = (byte) (rawData[offset] & 15);
                this.nodeData[(STRIDE * i) + 1] = (byte) ((rawData[offset] >> 4) & 15);
                // The second byte packs flags in the high nibble and a palette index in the low
                // nibble. Flag bit 2 marks the target, though a later match on targetRoom overrides
                // it.
                this.nodeData[(STRIDE * i) + 2] = (byte) ((rawData[offset + 1] >> 4) & 15);
                if ((this.nodeData[(STRIDE * i) + 2] & 2) > 0) {
                    this.targetIndex = i;
                }
                this.nodeData[(STRIDE * i) + 3] = (byte) (rawData[offset + 1] & 15);
                // Room id bytes are copied as they are, low byte first.
                this.nodeData[(STRIDE * i) + 4] = rawData[offset + 2];
                this.nodeData[(STRIDE * i) + 5] = rawData[offset + 3];
                offset += 4;
                int labelEnd = offset;
                while (true) {
                    if (labelEnd >= rawData.length) {
                        break;
                    } else if (rawData[labelEnd] != 0) {
                        labelEnd++;
                    } else {
                        byte[] labelBytes = new byte[labelEnd - offset];
                        System.arraycopy(rawData, offset, labelBytes, 0, labelBytes.length);
                        this.labels[i] = new String(labelBytes, "UTF-8");
                        offset = labelEnd + 1;
                        break;
                    }
                }
                // Low byte 0x34 and high byte 0x12 give room id 0x1234 (4660). When several nodes
                // match, the last one wins.
                int roomId = (this.nodeData[(STRIDE * i) + 4] & 255) + ((this.nodeData[(STRIDE * i) + 5] & 255) << 8);
                if (roomId == startRoom && startRoom != 65535) {
                    this.startIndex = i;
                }
                if (roomId == targetRoom && targetRoom != 65535) {
                    this.targetIndex = i;
                }
            }
            // Edges start right after the last label, two bytes each: byte 0 holds x1 (low nibble)
            // and y1 (high), byte 1 holds x2 and y2.
            for (int i2 = 0; i2 < edgeCount; i2++) {
                this.edgeData[4 * i2] = (byte) (rawData[offset + (i2 * 2)] & 15);
                this.edgeData[(4 * i2) + 1] = (byte) ((rawData[offset + (i2 * 2)] >> 4) & 15);
                this.edgeData[(4 * i2) + 2] = (byte) (rawData[offset + (i2 * 2) + 1] & 15);
                this.edgeData[(4 * i2) + 3] = (byte) ((rawData[offset + (i2 * 2) + 1] >> 4) & 15);
            }
            // The target wins over the start; with neither, cursor keeps its earlier value.
            if (this.targetIndex != -1) {
                this.cursor = this.targetIndex;
            } else if (this.startIndex != -1) {
                this.cursor = this.startIndex;
            }
            // When the map fits, it opens in overview; otherwise computeLayout falls back to
            // defaultZoom.
            computeLayout();
            if (iconImage == null) {
                iconImage = App.getImage("mp");
            }
            // Replaces whatever screen was current, so only one such screen stays in the screens
            // vector.
            if (App.screenManager.currentScreen != null) {
                App.screenManager.screens.removeElement(App.screenManager.currentScreen);
            }
            App.screenManager.currentScreen = this;
            App.screenManager.screens.addElement(this);
            App.loadingProgress = -1;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Every path returns -1000. Actions 2 and 5 step through node order with wraparound, 1 and 6
     * move between rows, key 42 (MIDP KEY_STAR) toggles overview, action 8 or key -6 opens the
     * menu, and key -7 closes this screen.
     */
    public final int handleKey(int keyCode) {
        if (keyCode != -1000 && this.popup == null) {
            int action = App.translateKey(keyCode);
            if (action == 2) {
                this.cursor--;
                if (this.cursor < 0) {
                    this.cursor = this.nodeCount - 1;
                }
            } else if (action == 5) {
                this.cursor++;
                if (this.cursor > this.nodeCount - 1) {
                    this.cursor = 0;
                }
            } else if (action == 1) {
                moveCursor(true);
            } else if (action == 6) {
                moveCursor(false);
            } else if (keyCode == 42) {
                toggleOverview();
            } else if (action == 8 || keyCode == -6) {
                if (this.popup != null) {
                    App.screenManager.screens.removeElement(this.popup);
                }
                this.popup = App.screenManager.openMenu(App.screenManager.menuData, true);
            } else if (keyCode == -7) {
                if (this.popup != null) {
                    App.screenManager.screens.removeElement(this.popup);
                }
                // Taking itself out of screens and clearing currentScreen closes the map.
                App.screenManager.screens.removeElement(this);
                App.screenManager.currentScreen = null;
            }
            return -1000;
        }
        return -1000;
    }

    /**
     * Array elements are skipped. A string that handleCommand accepts is removed without advancing
     * i, because the next element shifts into slot i. A negative result would be returned at once,
     * but handleCommand always returns 1, so every string is consumed and 0 is returned.
     */
    public final byte pollMessages(Vector messages) {
        int i = 0;
        while (i < messages.size()) {
            Object msg = messages.elementAt(i);
            byte action = 0;
            if (!msg.getClass().isArray()) {
                action = handleCommand((String) msg);
            }
            if (action != 0) {
                if (messages.size() > i) {
                    messages.removeElementAt(i);
                }
                if (action < 0) {
                    return action;
                }
                continue;
            }
            i++;
        }
        return 0;
    }

    /**
     * A command that ends in " ?", or that matches neither prefix, sends nothing but still closes
     * the popup. For example, "map move" gives "~map move " + mapCode + " 4660" for room 4660.
     */
    public final byte handleCommand(String cmd) {
        if (cmd.startsWith("map move")) {
            // Nodes with palette index 5 get a notice on App.eventQueue instead of a move command.
            if (this.nodeData[(STRIDE * this.cursor) + 3] == 5) {
                App.eventQueue.addElement("<pmg>那个地方您尚未探索，请探索过再试。");
            } else {
                int code = (this.nodeData[(STRIDE * this.cursor) + 4] & 255) + ((this.nodeData[(STRIDE * this.cursor) + 5] & 255) << 8);
                App.sendCommand("~" + cmd + " " + this.mapCode + " " + code);
            }
        } else if (cmd.startsWith("map ") && !cmd.endsWith(" ?")) {
            int code = (this.nodeData[(STRIDE * this.cursor) + 4] & 255) + ((this.nodeData[(STRIDE * this.cursor) + 5] & 255) << 8);
            App.sendCommand("~" + cmd + " " + this.mapCode + " " + code);
        }
        this.popup = null;
        return 1;
    }

    public final void toggleOverview() {
        // Turning overview on can fail: computeLayout sets it back to false when cells would be
        // smaller than 5 pixels. Turning it off keeps the offsets, and paint then scrolls toward
        // the cursor.
        this.overview = !this.overview;
        if (this.overview) {
            computeLayout();
        } else {
            this.cellSize = this.defaultZoom;
        }
    }

    private boolean computeLayout() {
        // 100 is above any nibble coordinate (at most 15), so the first node always replaces it.
        this.minX = 100;
        this.maxX = 0;
        this.minY = 100;
        this.maxY = 0;
        for (int i = 0; i < this.nodeCount; i++) {
            if (this.minX > this.nodeData[STRIDE * i]) {
                this.minX = this.nodeData[STRIDE * i];
            }
            if (this.maxX < this.nodeData[STRIDE * i]) {
                this.maxX = this.nodeData[STRIDE * i];
            }
            if (this.minY > this.nodeData[(STRIDE * i) + 1]) {
                this.minY = this.nodeData[(STRIDE * i) + 1];
            }
            if (this.maxY < this.nodeData[(STRIDE * i) + 1]) {
                this.maxY = this.nodeData[(STRIDE * i) + 1];
            }
        }
        int width = (this.maxX - this.minX) + 1;
        int height = (this.maxY - this.minY) + 1;
        if (width > 10 || height > 10) {
            this.scrollStep = LARGE_SCROLL;
        } else {
            this.scrollStep = NORMAL_SCROLL;
        }
        // The cell size is the smaller fit of width and height, capped at MAX_CELL. For example, x
        // from 2 to 7 and y from 1 to 4 give width 6 and height 4; on a 176-wide screen that is
        // 29, capped to 20, so offsetX = 88 - 60 = 28.
        this.cellSize = App.screenWidth / width;
        if (this.cellSize > this.viewHeight / height) {
            this.cellSize = this.viewHeight / height;
        }
        this.cellSize = this.cellSize > MAX_CELL ? MAX_CELL : this.cellSize;
        // Below 5 pixels the map would be unreadable, so it stays at defaultZoom.
        if (this.cellSize < 5) {
            this.overview = false;
            this.cellSize = this.defaultZoom;
            return false;
        }
        this.offsetX = (App.screenWidth / 2) - ((this.cellSize * width) / 2);
        this.offsetY = ((App.screenHeight - App.fontHeight) / 2) - ((this.cellSize * height) / 2);
        this.overview = true;
        return true;
    }

    /**
     * The search runs over node index order, not over coordinates: up looks only at lower indices
     * and down only at higher ones. Up on the top row wraps to the last node, and down on the
     * bottom row wraps to node 0.
     */
    private void moveCursor(boolean up) {
        if (this.nodeData[(STRIDE * this.cursor) + 1] == this.minY && up) {
            this.cursor = this.nodeCount - 1;
        } else if (this.nodeData[(STRIDE * this.cursor) + 1] == this.maxY && !up) {
            this.cursor = 0;
        } else {
            int[] distances = new int[this.nodeCount];
            for (int i = 0; i < this.nodeCount; i++) {
                distances[i] = ((this.nodeData[STRIDE * i] - this.nodeData[STRIDE * this.cursor]) * (this.nodeData[STRIDE * i] - this.nodeData[STRIDE * this.cursor])) + ((this.nodeData[(STRIDE * i) + 1] - this.nodeData[(STRIDE * this.cursor) + 1]) * (this.nodeData[(STRIDE * i) + 1] - this.nodeData[(STRIDE * this.cursor) + 1]));
            }
            // 10000 is above the largest squared distance, 15*15 + 15*15 = 450.
            int minDist = 10000;
            int result = 0;
            int i2 = this.cursor;
            // Nearest node on another row, searching in the chosen direction
            while (true) {
                if (up) {
                    i2--;
                } else {
                    i2++;
                }
                if (i2 >= 0 && i2 < this.nodeCount) {
                    // Nodes on the cursor's own row are skipped. Because the comparison is strict,
                    // the first node found wins a tie. From (3,2), a node at (3,1) with distance 1
                    // beats one at (5,1) with distance 5; if no node qualifies, the cursor goes to
                    // node 0.
                    if (minDist > distances[i2] && this.nodeData[(STRIDE * i2) + 1] != this.nodeData[(STRIDE * this.cursor) + 1]) {
                        result = i2;
                        minDist = distances[i2];
                    }
                } else {
                    this.cursor = result;
                    return;
                }
            }
        }
    }

    /**
     * Anchor 20 is TOP|LEFT. Moving the image left by index*16 lines that frame up with the 16x16
     * clip, which is left narrowed for callers to reset.
     */
    private static void drawMarker(Graphics g, int x, int y, int index) {
        g.setClip(x, y, 16, 16);
        g.drawImage(iconImage, x - (index * 16), y, 20);
    }

    public final void paint(Graphics g) {
        App.instance.drawTiledColumn(g, "tou5", 0, 0, App.screenWidth, App.screenHeight);
        g.setClip(0, 0, App.screenWidth, App.screenHeight);
        g.setColor(16777215);
        for (int i = 0; i < this.edgeData.length / 4; i++) {
            // Lines join points a third of the way into each cell; for example cellSize 20, x 4
            // and minX 2 give 40 + 6 = 46, before offsetX.
            int x1 = (this.cellSize * (this.edgeData[4 * i] - this.minX)) + (this.cellSize / 3);
            int y1 = (this.cellSize * (this.edgeData[(4 * i) + 1] - this.minY)) + (this.cellSize / 3);
            int x2 = (this.cellSize * (this.edgeData[(4 * i) + 2] - this.minX)) + (this.cellSize / 3);
            int y2 = (this.cellSize * (this.edgeData[(4 * i) + 3] - this.minY)) + (this.cellSize / 3);
            g.drawLine(this.offsetX + x1, this.offsetY + y1, this.offsetX + x2, this.offsetY + y2);
        }
        int ci = 0;
        while (ci < this.nodeCount) {
            // Flag bit 4 draws the node grey (0xC0C0C0) whatever its palette index.
            if ((this.nodeData[(STRIDE * ci) + 2] & 4) > 0) {
                g.setColor(12632256);
            } else {
                g.setColor(this.palette[this.nodeData[(STRIDE * ci) + 3] & 15]);
            }
            int nx = (this.cellSize * (this.nodeData[STRIDE * ci] - this.minX)) + this.offsetX;
            int ny = (this.cellSize * (this.nodeData[(STRIDE * ci) + 1] - this.minY)) + this.offsetY;
            // Boxes fill three quarters of a cell (15 pixels at cellSize 20), leaving a gap
            // between neighbours.
            g.fillRect(nx, ny, (this.cellSize * 3) / 4, (this.cellSize * 3) / 4);
            g.setColor(0);
            g.drawRect(nx, ny, (this.cellSize * 3) / 4, (this.cellSize * 3) / 4);
            if ((this.nodeData[(STRIDE * ci) + 2] & 1) > 0) {
                drawMarker(g, nx + (this.cellSize / 2), ny + (this.cellSize / 2), 1);
                g.setClip(0, 0, App.screenWidth, App.screenHeight);
            }
            if (!this.overview) {
                g.setColor(0);
                // Labels longer than two characters show their first two on one line and the rest
                // on the line below.
                if (this.labels[ci].length() < 3) {
                    g.drawString(this.labels[ci], nx, ny, 20);
                } else {
                    g.drawString(this.labels[ci].substring(0, 2), nx, ny, 20);
                    g.drawString(this.labels[ci].substring(2), nx, ny + App.fontHeight, 20);
                }
            }
            ci++;
        }
        int cx = (this.cellSize * (this.nodeData[STRIDE * this.cursor] - this.minX)) + this.offsetX;
        int cy = (this.cellSize * (this.nodeData[(STRIDE * this.cursor) + 1] - this.minY)) + this.offsetY;
        // Drawn on 3 of every 5 frames, so the highlight blinks.
        if (App.frameCount % 5 < 3) {
            g.setClip(0, 0, App.screenWidth, App.screenHeight);
            g.setColor(10551200);
            g.drawRect(cx - 2, cy - 2, ((this.cellSize * 3) / 4) + 4, ((this.cellSize * 3) / 4) + 4);
            g.drawRect(cx - 3, cy - 3, ((this.cellSize * 3) / 4) + 6, ((this.cellSize * 3) / 4) + 6);
        }
        // Only one scrollStep per paint, so the view glides over several frames until the cursor
        // cell is inside the area between the title line and fontHeight + viewHeight.
        if (!this.overview) {
            if (cx < 0) {
                this.offsetX += this.scrollStep;
            } else if (this.cellSize + cx > App.screenWidth) {
                this.offsetX -= this.scrollStep;
            }
            if (cy < App.fontHeight) {
                this.offsetY += this.scrollStep;
            } else if (this.cellSize + cy > App.fontHeight + this.viewHeight) {
                this.offsetY -= this.scrollStep;
            }
        }
        if (this.startIndex >= 0) {
            int sx = (this.cellSize * (this.nodeData[this.startIndex * STRIDE] - this.minX)) + this.offsetX;
            int sy = (this.cellSize * (this.nodeData[(this.startIndex * STRIDE) + 1] - this.minY)) + this.offsetY;
            // Frame 0 marks the start node, shifted 12 pixels left of the cell's quarter point.
            drawMarker(g, (sx + (this.cellSize / 4)) - 12, sy + (this.cellSize / 2), 0);
        }
        if (this.targetIndex >= 0) {
            int tx = (this.cellSize * (this.nodeData[this.targetIndex * STRIDE] - this.minX)) + this.offsetX;
            // Frame 2 marks the target node, raised 8 pixels.
            int ty = ((this.cellSize * (this.nodeData[(this.targetIndex * STRIDE) + 1] - this.minY)) + this.offsetY) - 8;
            drawMarker(g, tx + (this.cellSize / 2), ty + (this.cellSize / 2), 2);
        }
        g.setClip(0, 0, App.screenWidth, App.screenHeight);
        g.setColor(0);
        // Black at (1,1) under white at (0,0) gives the title a drop shadow; the overview label
        // uses the same trick, centred with anchor 17 (TOP|HCENTER).
        g.drawString(this.title, 1, 1, 20);
        g.setColor(16777215);
        g.drawString(this.title, 0, 0, 20);
        if (this.overview) {
            int labelY = (App.screenHeight - App.fontHeight) - 2;
            g.setColor(0);
            g.drawString(this.labels[this.cursor], (App.screenWidth / 2) + 1, labelY + 1, 17);
            g.setColor(16777215);
            g.drawString(this.labels[this.cursor], App.screenWidth / 2, labelY, 17);
        }
        if (this.popup == null) {
            // Soft key captions are drawn only while no menu is open.
            App.instance.drawSoftKeys(g, "选择", "退出", false);
        }
        drawMarker(g, App.screenWidth - 24, 8, 4);
    }
}
