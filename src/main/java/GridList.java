/*
 * Parses a compact text description into a grid of wrapped text cells, then lets the user move a
 * selection through the grid and sends a command built from the chosen cell's label. load() must
 * run first. It reads options from the text before the first '>', sizes the cell and column-width
 * arrays, and fills the cells and a shared row height from the rest. handleKey() changes the flat
 * selected index (row * colCount + col), and paint() reads that index to scroll the view and draw
 * the highlight, grid lines, cells and arrows. Choosing a cell or pressing key -7 removes this
 * screen from App.screenManager.screens.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GridList implements Screen {
    private int rowCount;
    private int colCount;
    /**
     * Indexed [row][col]; an entry stays null where the text gave no content for that cell.
     */
    private ChatLine[][] cells;
    /**
     * Pixel widths per column; load() sums them into totalWidth, and columnOffset() sums a prefix
     * of them.
     */
    private int[] columnWidths;
    /**
     * 'r' right-aligns and 'c' centres each cell within its column in paint(); any other value
     * leaves cells left-aligned.
     */
    private char align;
    private int rowHeight;
    private boolean rowMode;
    private boolean showLines;
    private ChatLine header;
    /**
     * Pixel offsets added to every drawn position; scrollIntoView() keeps both at or below 0 when
     * scrolling back, so a negative scrollY means content is hidden above.
     */
    private int scrollX;
    private int scrollY;
    public String[] softKeys;
    private String actionPrefix;
    /**
     * Flat cell index, row = selected / colCount and column = selected % colCount.
     */
    private int selected;
    /**
     * paint() draws the tiled background only while this is -1.
     */
    private int bgState = -1;
    private int totalWidth;
    private boolean hideFocus;
    /**
     * When set, selection is kept out of row 0.
     */
    private boolean skipFirst;
    public int headerHeight;

    public GridList() {
        this.actionPrefix = "";
        this.rowHeight = App.fontHeight;
        this.align = 'l';
        this.hideFocus = false;
        this.skipFirst = false;
        this.showLines = true;
    }

    /**
     * Options are parenthesised tokens scanned from index 6 up to the first '>', and each step
     * jumps past the next ')'. Unknown tokens are skipped. "(cells:R*C)" must come before
     * "(spl:)", "(sel:)" and "(noFirst)", because those read the counts or columnWidths. Returns
     * false when either count is zero or negative, and no cells or default soft keys are set up
     * then.
     */
    public final boolean load(String dsl) {
        int contentEnd = dsl.indexOf('>');
        int pos = 6;

        // If no ')' follows, indexOf returns -1, pos becomes 0 and the scan stops.
        while (pos > 0 && pos < contentEnd) {
            int end;
            String arg;
            if (dsl.startsWith("(c:", pos)) {
                arg = dsl.substring(pos + 3, dsl.indexOf(")", pos));
                end = arg.indexOf('|');
                // "(c:A|B)" splits at the first '|' into the two soft-key texts.
                this.softKeys = AppInfo.createPair(arg.substring(0, end), arg.substring(end + 1));
            } else if (dsl.startsWith("(cells:", pos)) {
                arg = dsl.substring(pos + 7, dsl.indexOf(")", pos));
                end = arg.indexOf('*');
                this.rowCount = Integer.parseInt(arg.substring(0, end));
                this.colCount = Integer.parseInt(arg.substring(end + 1));
                // A negative count resets both counts and aborts the load.
                if (this.rowCount < 0 || this.colCount < 0) {
                    this.rowCount = 0;
                    this.colCount = 0;
                    return false;
                }

                this.cells = new ChatLine[this.rowCount][this.colCount];
                this.columnWidths = new int[this.colCount];

                for(int i = 0; i < this.columnWidths.length; ++i) {
                    // The default column width is two units. "(spl:1*3)" sets column 1 to
                    // App.softKeyWidth*3/2, so a width of 4 gives the same two units.
                    this.columnWidths[i] = App.softKeyWidth * 2;
                }
            } else if (dsl.startsWith("(x:", pos)) {
                this.actionPrefix = dsl.substring(pos + 3, dsl.indexOf(")", pos));
            } else {
                int width;
                if (dsl.startsWith("(sel:", pos)) {
                    this.selected = Integer.parseInt(dsl.substring(pos + 5, dsl.indexOf(")", pos)));
                    // Clamped into the grid, e.g. a 4*3 grid with "(sel:20)" gives 11, and
                    // "(sel:-2)" gives 0.
                    if (this.selected > this.rowCount * this.colCount - 1) {
                        this.selected = this.rowCount * this.colCount - 1;
                    }

                    if (this.selected < 0) {
                        this.selected = 0;
                    }
                } else if (dsl.startsWith("(align:", pos)) {
                    this.align = dsl.charAt(pos + 7);
                } else if (dsl.startsWith("(spl:", pos)) {
                    arg = dsl.substring(pos + 5, dsl.indexOf(")", pos));
                    end = arg.indexOf('*');
                    int column = Integer.parseInt(arg.substring(0, end));
                    width = Integer.parseInt(arg.substring(end + 1));
                    if (this.columnWidths != null && column >= 0 && column < this.columnWidths.length) {
                        this.columnWidths[column] = App.softKeyWidth * width / 2;
                    }
                } else if (dsl.startsWith("(row)", pos)) {
                    this.rowMode = true;
                } else if (dsl.startsWith("(noFocus)", pos)) {
                    this.hideFocus = true;
                } else if (dsl.startsWith("(noFirst)", pos)) {
                    this.skipFirst = true;
                    // Only a selection still at 0 is moved to the first cell of row 1, e.g. index
                    // 3 with three columns.
                    if (this.selected == 0) {
                        this.selected += this.colCount;
                    }
                } else if (dsl.startsWith("(noline)", pos)) {
                    this.showLines = false;
                } else if (dsl.startsWith("(bg)", pos)) {
                    this.bgState = -1;
                }
            }

            pos = dsl.indexOf(")", pos) + 1;
        }

        if (this.colCount != 0 && this.rowCount != 0) {
            this.totalWidth = 0;

            int end;
            String arg;
            for(end = 0; end < this.columnWidths.length; ++end) {
                this.totalWidth += this.columnWidths[end];
            }

            // Narrow tables are centred, e.g. screenWidth 240 and totalWidth 160 give scrollX 40.
            if (this.totalWidth < App.screenWidth) {
                this.scrollX = App.screenWidth / 2 - this.totalWidth / 2;
            }

            end = contentEnd + 1;
            // Unless the content starts with "|[", text up to the next '|' becomes the header. In
            // both cases end then points at a '|', where row splitting on '/' begins.
            if (!dsl.startsWith("|[", contentEnd + 1)) {
                end = dsl.indexOf("|", end);
                this.header = new ChatLine();
                arg = dsl.substring(contentEnd + 1, end);
                this.header.wrap(arg, 0, 1000, '9', '9');
            }

            Tokenizer.start(dsl, end, "/");
            Vector rows = new Vector();

            while((arg = Tokenizer.nextToken()) != null) {
                rows.addElement(arg);
            }

            String line = null;
            int width = 0;
            int col = 0;

            for(int r = 0; r < this.rowCount && r < rows.size(); ++r) {
                line = (String)rows.elementAt(r);
                if (line.length() > 0) {
                    col = 0;
                    // Cell tokens are read from index 1, so the first character of each row is not
                    // part of any cell.
                    Tokenizer.start(line, 1, "|");

                    while((line = Tokenizer.nextToken()) != null) {
                        if (line.length() > 0) {
                            ChatLine cell = new ChatLine();
                            // "[label]text" stores the label, which handleKey() appends to
                            // actionPrefix when sending a command; cells without a label cannot be
                            // chosen.
                            if (line.charAt(0) == '[') {
                                width = line.indexOf(']');
                                cell.label = line.substring(1, width);
                                line = line.substring(width + 1);
                            }

                            cell.wrap(line, 0, 1000, '9', '9');
                            this.cells[r][col] = cell;
                            // All rows share one height, which is the tallest wrapped cell and is
                            // never less than App.fontHeight.
                            if (this.rowHeight < cell.height) {
                                this.rowHeight = cell.height;
                            }
                        }

                        // An empty token leaves its cell null but still advances the column;
                        // tokens beyond colCount are dropped.
                        ++col;
                        if (col >= this.colCount) {
                            break;
                        }
                    }
                }
            }

            if (this.softKeys == null) {
                // These default soft keys are used only when no "(c:)" option was given.
                this.softKeys = AppInfo.createPair("[]{ok}确定", "[]{del}返回");
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Always returns -1000. Each direction wraps around the grid, and with skipFirst a move that
     * lands in row 0 is pushed out of it.
     */
    public final int handleKey(int key) {
        int action;
        if ((action = App.translateKey(key)) == 1) {
            // Moves up one row; from row 0 it wraps to the same column of the last row, e.g. three
            // columns, four rows, index 1 becomes 10.
            if (this.selected >= this.colCount) {
                this.selected -= this.colCount;
            } else {
                this.selected = this.colCount * (this.rowCount - 1) + this.selected;
            }

            if (this.skipFirst && this.selected < this.colCount) {
                this.selected = this.colCount * (this.rowCount - 1) + this.selected;
            }
        } else if (action == 6) {
            // Moves down one row; from the last row it wraps to row 0 in the same column, which
            // skipFirst then turns into row 1.
            if (this.selected < this.colCount * (this.rowCount - 1)) {
                this.selected += this.colCount;
            } else {
                this.selected %= this.colCount;
            }

            if (this.skipFirst && this.selected < this.colCount) {
                this.selected += this.colCount;
            }
        } else if (action == 2) {
            // Steps back one cell across row boundaries, wrapping from 0 to the last cell.
            --this.selected;
            if (this.selected < 0) {
                this.selected = this.colCount * this.rowCount - 1;
            }

            if (this.skipFirst && this.selected < this.colCount) {
                this.selected = this.colCount * (this.rowCount - 1) + this.selected;
            }
        } else if (action == 5) {
            // Steps forward one cell, wrapping from the last cell to 0.
            ++this.selected;
            if (this.selected > this.colCount * this.rowCount - 1) {
                this.selected = 0;
            }

            if (this.skipFirst && this.selected < this.colCount) {
                this.selected += this.colCount;
            }
        } else if (action == 8 || key == -6) {
            ChatLine hit;
            int c;
            // In row mode the first labelled cell in the selected row is sent; otherwise only the
            // selected cell counts, and nothing happens if it has no label.
            if (this.rowMode) {
                int row = this.selected / this.colCount;

                for(c = 0; c < this.cells[row].length; ++c) {
                    if (this.cells[row][c] != null && this.cells[row][c].label != null) {
                        App.sendCommand(this.actionPrefix + this.cells[row][c].label);
                        App.screenManager.screens.removeElement(this);
                        return -1000;
                    }
                }
            } else {
                hit = this.cells[this.selected / this.colCount][this.selected % this.colCount];
                if (hit != null && hit.label != null) {
                    App.sendCommand(this.actionPrefix + hit.label);
                    App.screenManager.screens.removeElement(this);
                }
            }
        } else if (key == -7) {
            // Sends the prefix with "?" and closes the screen.
            App.sendCommand(this.actionPrefix + "?");
            App.screenManager.screens.removeElement(this);
        }

        return -1000;
    }

    /**
     * No messages are consumed; always returns 0.
     */
    public final byte pollMessages(Vector messages) {
        return 0;
    }

    /**
     * Moves the view 16 pixels per call toward the selected cell instead of jumping to it. Because
     * paint() calls this every frame, a distant selection comes into view over several frames. x
     * and y are the cell's current screen position.
     */
    private void scrollIntoView(int x, int y) {
        if (x < 0) {
            this.scrollX += 16;
            if (this.scrollX > 0) {
                this.scrollX = 0;
            }
        } else if (x + this.columnWidths[this.selected % this.colCount] > App.screenWidth) {
            this.scrollX -= 16;
        }

        // The top edge lies below the header, and below row 0 when skipFirst is set, so those stay
        // out of the area the selection scrolls into.
        if (y <= (this.header == null ? 0 : this.header.height) + (this.skipFirst ? this.rowHeight : 0)) {
            this.scrollY += 16;
            if (this.scrollY > 0) {
                this.scrollY = 0;
            }
        }

        // The bottom 22 pixels are left out of the visible area here and in paint().
        if (y + this.rowHeight > App.screenHeight - 22) {
            this.scrollY -= 16;
        }
    }

    /**
     * Sums the widths of the columns before col, e.g. widths {40,60,40} and col 2 give 100; col
     * equal to colCount gives totalWidth.
     */
    private int columnOffset(int col) {
        int offset = 0;

        for(int i = 0; i < col; ++i) {
            offset += this.columnWidths[i];
        }

        return offset;
    }

    /**
     * Draws in order: background, scroll adjustment, header, the last visible row, highlight, grid
     * lines, cells, arrows, soft keys.
     */
    public final void paint(Graphics graphics) {
        int col = 0;
        if (this.bgState == -1) {
            App.instance.drawTiledColumn(graphics, "tou7", 0, 0, App.screenWidth, App.screenHeight);
        }

        int i = 0;
        int y = 0;
        this.headerHeight = this.header == null ? 0 : this.header.height;
        // Scrolling runs before drawing, so this frame already uses the adjusted offsets.
        this.scrollIntoView(this.scrollX + this.columnOffset(this.selected % this.colCount), this.scrollY + this.rowHeight * (this.selected / this.colCount) + this.headerHeight);
        if (this.header != null && this.scrollY >= -this.headerHeight) {
            this.header.draw(graphics, 57, this.scrollX, this.scrollY, false);
        }

        int bottom;
        // bottom becomes the number of whole rows that fit, e.g. screenHeight 320, no header,
        // rowHeight 20, scrollY 0: 15*20 = 300 exceeds 298, so bottom is 14.
        for(bottom = 0; bottom <= this.rowCount; ++bottom) {
            if (this.scrollY + this.headerHeight + this.rowHeight * bottom > App.screenHeight - 22) {
                --bottom;
                break;
            }
        }

        // When every row fits, the loop ends at rowCount + 1, so the value is clamped back.
        if (bottom > this.rowCount) {
            bottom = this.rowCount;
        }

        int x;
        if (!this.hideFocus) {
            x = this.scrollX + this.columnOffset(this.selected % this.colCount);
            y = this.scrollY + this.rowHeight * (this.selected / this.colCount) + this.headerHeight;
            // The highlight is drawn only when the selected row is above the cut-off.
            if (y < this.scrollY + this.headerHeight + this.rowHeight * bottom) {
                graphics.setClip(0, 0, App.screenWidth, App.screenHeight);
                graphics.setColor(2196636);
                if (this.rowMode) {
                    graphics.fillRect(this.scrollX, y, this.totalWidth, this.rowHeight);
                } else {
                    graphics.fillRect(x, y, this.columnWidths[this.selected % this.colCount], this.rowHeight);
                }
            }
        }

        if (this.showLines) {
            graphics.setClip(0, 0, App.screenWidth, App.screenHeight);
            graphics.setColor(16777215);
            y = this.headerHeight + this.scrollY;

            for(i = 0; i <= this.rowCount; ++i) {
                graphics.drawLine(this.scrollX, y + this.rowHeight * i, this.scrollX + this.totalWidth, y + this.rowHeight * i);
            }

            for(col = 0; col <= this.colCount; ++col) {
                // Vertical lines stop at the last horizontal line.
                graphics.drawLine(this.scrollX + this.columnOffset(col), y, this.scrollX + this.columnOffset(col), y + this.rowHeight * this.rowCount);
            }
        }

        y = this.headerHeight;

        // y is relative to scrollY; rows scrolled off the top are still drawn from row 0. The loop
        // breaks after the last visible row, leaving i at that row's index.
        for(i = 0; i < this.cells.length; ++i) {
            for(col = 0; col < this.cells[i].length; ++col) {
                if (this.cells[i][col] != null) {
                    x = this.scrollX + this.columnOffset(col);
                    if (this.align == 'r') {
                        // Alignment offsets use the wrapped text width, e.g. a 60-pixel column and
                        // 20-pixel text give +40 for 'r' and +20 for 'c'.
                        x += this.columnWidths[col] - this.cells[i][col].textWidth;
                    } else if (this.align == 'c') {
                        x += this.columnWidths[col] / 2 - this.cells[i][col].textWidth / 2;
                    }

                    this.cells[i][col].draw(graphics, 57, x, this.scrollY + y, false);
                }
            }

            y += this.rowHeight;
            if (this.header == null) {
                if (y >= this.rowHeight * bottom) {
                    break;
                }
            } else if (y >= this.rowHeight * bottom + this.header.height) {
                break;
            }
        }

        // The upper arrow is shown whenever the view is scrolled down.
        if (this.scrollY < 0) {
            App.instance.drawSmallIcon(graphics, App.screenWidth - 10, App.frameCount % 4, 2);
        }

        // The lower arrow is shown while rows remain below the last drawn row.
        if (i < this.cells.length - 1) {
            App.instance.drawSmallIcon(graphics, App.screenWidth - 10, App.screenHeight - 30 - App.frameCount % 4, 3);
        }

        if (this.softKeys != null) {
            App.instance.drawSoftKeys(graphics, this.softKeys[1], this.softKeys[3], false);
        }

    }
}
