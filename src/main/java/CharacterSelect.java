/*
 * Runs the title and character screens of a game client: a cover menu, a gender picker for a new
 * character, the list of saved characters, and an enter-or-delete choice for one of them. Key
 * presses go through handleKey, which moves the cursor or sends commands through App, while
 * replies come back as strings in pollMessages and handleCommand, which rebuild the slots and
 * switch state. The state and selectedIndex fields are shared by all three paths, so one index
 * means a menu row, a gender, a list entry or an action depending on state. paint draws whatever
 * the current state shows.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CharacterSelect implements Screen {
    // States
    public int state;
    private static final int STATE_COVER = 0;
    private static final int STATE_CHARACTER_SELECT = 60;
    private static final int STATE_CHARACTER_LIST = 80;
    private static final int STATE_CHARACTER_ACTION = 90;
    /**
     * Set after a select or delete command is sent; handleKey has no branch for it, so keys are
     * ignored until a reply moves the state on.
     */
    private static final int STATE_WAITING = -2;
    private static final int STATE_NAME_INPUT = 110;

    // Images
    public Image coverImage;
    public Image zibeiImage;
    public Image buttonImage;
    public Image mianImage;
    public Image quickImage;

    // Menu
    public int selectedIndex;
    private static final int MENU_SETTINGS = 3;
    private static final int MENU_HELP = 4;
    private static final int MENU_QUIT = 5;

    // Character data
    public CharacterSlot[] slots;
    public String[] slotLabels;
    /**
     * Last character-list reply, kept so the back key on the gender picker can rebuild the list
     * without asking the server again.
     */
    public String savedMessage;
    /**
     * Number of selectable rows in the list, which can be one more than the characters loaded so
     * that an empty slot can start a new character.
     */
    public int slotCount;
    /**
     * List row chosen for the enter/delete screen; it is 0-based here and sent 1-based.
     */
    public int pendingSlot;
    public String roleName;
    public String inputName;
    public String[] genderOptions = {"女性", "男性"};
    /**
     * Decides on the gender picker whether confirming sends the role name directly or opens the
     * name input dialog first.
     */
    public boolean characterCreated;

    public CharacterSelect() {
        App.inputLocked = false;

        String usr = App.getSetting("usr");
        // The quick image, and with it the stored-credentials text in showSettings, appears only
        // when a user name is stored and its first character is not code 31.
        if (usr != null && usr.charAt(0) != 31) {
            quickImage = App.getImage("quick");
        }

        // Three slots match the three rows of the character list; addSlot ignores any slot beyond
        // them.
        slots = new CharacterSlot[3];
        coverImage = App.getImage("cover");
        zibeiImage = App.getImage("zibei");
        buttonImage = App.getImage("anniu");
        mianImage = App.getImage("mian");
    }

    public final int handleKey(int keyCode) {
        // -1000 passes straight through; every other path also ends by returning -1000.
        if (keyCode == -1000) {
            return -1000;
        }

        int action = App.translateKey(keyCode);

        if (state == STATE_COVER) {
            // On the cover the cursor wraps across rows 0 to MENU_QUIT, so moving up from 0 lands
            // on 5 and moving down from 5 lands on 0.
            if (action == 2 || action == 1) {
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = MENU_QUIT;
                }
            } else if (action == 5 || action == 6) {
                selectedIndex++;
                if (selectedIndex > MENU_QUIT) {
                    selectedIndex = 0;
                }
            } else if (action == 8 || keyCode == -6) {
                // Rows 0 to 2 all lead through showSettings; its "setted" reply is then split by
                // selectedIndex in handleCommand, which is still the cover row at that point.
                if (selectedIndex < MENU_SETTINGS) {
                    // First entries run the one-time network test, then show the settings info
                    if (App.getSetting("105") == null) {
                        String platform = System.getProperty("microedition.platform");
                        // On a platform reporting "j2me" only buildVer("simulator") is called, and
                        // the settings page follows without a network test.
                        if ("j2me".equals(platform)) {
                            App.buildVer("simulator");
                        } else if (App.getSetting("ua_finish") == null) {
                            int netType = -1;
                            String response = App.buildVer(null);
                            // Reads the dot-separated response up to its fifth token; the loop
                            // stops there, so token holds that fifth part only when count reaches
                            // 5.
                            Tokenizer.start(response, 0, ".");
                            int count = 0;
                            String token = null;
                            while ((token = Tokenizer.nextToken()) != null) {
                                count++;
                                if (count == 5) {
                                    break;
                                }
                            }
                            // For example, a response whose fifth part is "1234567890123" (13
                            // characters, starting with "1") sets netType to -2, and the test is
                            // skipped.
                            if (count == 5 && token.length() > 10 && token.startsWith("1")) {
                                netType = -2;
                            }
                            // When ua_ed0 and ua_ed1 are both missing, 0 wins because it is
                            // checked last; when both are present netType stays -1 and no test
                            // runs.
                            if (netType == -1) {
                                if (App.getSetting("ua_ed1") == null) {
                                    netType = 1;
                                }
                                if (App.getSetting("ua_ed0") == null) {
                                    netType = 0;
                                }
                            }
                            if (netType >= 0) {
                                // The screen stack is cleared before the test dialog opens, and
                                // the early return skips showSettings so the settings page appears
                                // only after the test.
                                App.screenManager.menuShown = false;
                                App.screenManager.screens.removeAllElements();
                                App.screenManager.openMenu("<pmg(i)(c:[\u001baa]\u786e\u5b9a|)>{link}网络测试\u001d   第一次启动客户端需要做网络测试。该过程最多持续20秒。\u001a   {:-)}请耐心等待。", true);
                                AppInfo.startNetworkTest(netType);
                                App.loadingProgress = 1;
                                return -1000;
                            }
                        }
                    }
                    showSettings();
                } else if (selectedIndex == MENU_SETTINGS) {
                    // The current connectMode is put in the sel attribute so the menu opens on
                    // that entry, and each label is added as a "|[i]" item with its index.
                    String menuStr = new StringBuffer().append("<menu(bg)(sel:").append(App.connectMode).append(")(x:\u001b<setting)>\u001b9请设置网络。尝试以下各种连接方式，无任何额外费用").toString();
                    String[] labels = {"网络A", "网络B", "高速1", "高速2", "设置说明"};
                    for (int i = 0; i < labels.length; i++) {
                        menuStr = new StringBuffer().append(menuStr).append("|[").append(i).append("]\u001b9").append(labels[i]).toString();
                    }
                    App.screenManager.openMenu(menuStr, true);
                } else if (selectedIndex == MENU_HELP) {
                    byte[] helpData = App.getArrayData("/csys/help.dat");
                    // The key passed to decrypt is the low byte of the data length; a 300-byte
                    // file, for example, gives 300 & 0xFF = 44.
                    App.decrypt(helpData, (byte) (helpData.length & 0xFF));
                    try {
                        String helpText = new String(helpData, "UTF-8");
                        App.screenManager.openMenu(new StringBuffer().append("<pmg(i)(c:[\u001b ]\u786e\u5b9a|)>帮助信息\u001d").append(helpText).toString(), true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (selectedIndex == MENU_QUIT) {
                    new QuitScreen();
                }
            }
        } else if (state == STATE_CHARACTER_SELECT) {
            if (action == 1 || action == 6) {
                // The gender picker has two entries, so 1 - index flips between 0 and 1 whichever
                // way the cursor moves.
                selectedIndex = 1 - selectedIndex;
            } else if (keyCode == -6 || action == 8) {
                // roleName takes the chosen gender slot's name, and the later "<name" reply puts
                // it into the create command.
                roleName = slots[selectedIndex].name;
                if (characterCreated) {
                    App.sendCommand(roleName);
                    App.loadingProgress = 1;
                } else {
                    App.sendCommand("\u001b<input(x:\u001b<name)(8)>角色名字（2-4个汉字）");
                }
            } else if (keyCode == -7 && savedMessage != null) {
                // Returns to the character list built from the stored reply.
                loadSlots(savedMessage);
            }
        } else if (state == STATE_CHARACTER_LIST) {
            if (action == 1) {
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = slotCount - 1;
                }
            } else if (action == 6) {
                selectedIndex++;
                if (selectedIndex >= slotCount) {
                    selectedIndex = 0;
                }
            } else if (keyCode == -6 || action == 8) {
                // A row with no label is the "new character" entry, which opens the gender picker
                // through resetSlots.
                if (slotLabels[selectedIndex] == null) {
                    resetSlots();
                } else {
                    state = STATE_CHARACTER_ACTION;
                    pendingSlot = selectedIndex;
                    selectedIndex = 0;
                }
            } else if (keyCode == -7) {
                // Clears App's shared input text before going back to the cover.
                App.inputBuffer = "";
                App.inputCursor = 0;
                state = STATE_COVER;
            }
        } else if (state == STATE_CHARACTER_ACTION) {
            if (action == 1 || action == 6) {
                if (selectedIndex == 0) {
                    selectedIndex = 1;
                } else {
                    selectedIndex = 0;
                }
            } else if (action == 8 || keyCode == -6) {
                if (selectedIndex == 0) {
                    // Slot numbers are sent 1-based, so pendingSlot 0 sends "sel 1".
                    App.sendCommand(new StringBuffer().append("sel ").append(pendingSlot + 1).toString());
                    App.loadingProgress = 1;
                } else {
                    App.sendCommand(new StringBuffer().append("del ").append(pendingSlot + 1).toString());
                    App.loadingProgress = 1;
                }
                state = STATE_WAITING;
            } else if (keyCode == -7) {
                state = STATE_CHARACTER_LIST;
                selectedIndex = 0;
            }
        }
        return -1000;
    }

    /**
     * Each non-array message goes to handleCommand. A handled message (non-zero result) is removed
     * without moving i, so the element that slides into its place is checked next. A negative
     * result stops the scan and is returned, and unhandled messages stay in the vector for other
     * screens. For example, with ["<r>create", "x"] the first is removed and handled, then "x" at
     * index 0 gives 0 and is kept.
     */
    public final byte pollMessages(Vector messages) {
        int i = 0;
        while (i < messages.size()) {
            Object obj = messages.elementAt(i);
            byte result = 0;
            if (!obj.getClass().isArray()) {
                result = handleCommand((String) obj);
            }
            if (result != 0) {
                if (messages.size() > i) {
                    messages.removeElementAt(i);
                }
                if (result < 0) {
                    return result;
                }
            } else {
                i++;
            }
        }
        return 0;
    }

    private byte handleCommand(String cmd) {
        // A "setted" reply comes from the confirm button of the settings page; what follows
        // depends on the cover row that opened it.
        if (cmd.startsWith("setted")) {
            if (selectedIndex == 0) {
                App.eventQueue.addElement(App.getSetting("borough"));
            } else if (selectedIndex == 1) {
                // Row 1 builds a login dialog that is prefilled with the stored user name and
                // password only when a user is stored, under the same code-31 test as the
                // constructor.
                StringBuffer sb = new StringBuffer("<input2(x:\u001b<logon)(t:\u8bf7输入)(24-0)(24-1)>您的帐号");
                String usr = App.getSetting("usr");
                String pwd = App.getSetting("pwd");
                String dialog;
                if (usr != null && usr.charAt(0) != 31) {
                    sb.append("\u001d").append(usr);
                    sb.append("\u001e您的密码\u001d").append(pwd);
                    dialog = sb.toString();
                } else {
                    sb.append("\u001e您的密码");
                    dialog = sb.toString();
                }
                dialog = new StringBuffer().append(dialog).append("\u001f如果输入不完整，将返回封面").toString();
                App.eventQueue.addElement(dialog);
            } else if (selectedIndex == 2) {
                try {
                    // Row 2 makes a platform request and sets App.running to false; if the request
                    // throws, the exception is dropped and the client keeps running.
                    App.midlet.platformRequest("http://www.game.example");
                    App.running = false;
                } catch (Exception e) {
                }
            }
            return 1;
        } else if (cmd.startsWith("<logon")) {
            // The text after the six-character "<logon" prefix is split at the first character
            // code 30: the user name is before it and the password after it. If either is empty,
            // the client goes back to the cover.
            int sep = cmd.indexOf(30);
            String usr = cmd.substring(6, sep);
            String pwd = cmd.substring(sep + 1);
            if (usr.length() == 0 || pwd.length() == 0) {
                state = STATE_COVER;
            } else {
                App.putSetting("usr", usr);
                App.putSetting("pwd", pwd);
                App.eventQueue.addElement(App.getSetting("borough"));
            }
            return 1;
        } else if (cmd.startsWith("<r>charset")) {
            selectedIndex = 0;
            loadSlots(cmd);
            // loadingProgress is set to -1 here and after "<r>create", the two replies that end
            // the wait started by setting it to 1.
            App.loadingProgress = -1;
            return 1;
        } else if (cmd.startsWith("<r>finish_getua")) {
            showSettings();
            return 1;
        } else if (cmd.startsWith("<r>create")) {
            resetSlots();
            App.loadingProgress = -1;
            // "<r>create" is 9 characters long, so characterCreated is true only when the reply
            // carries at least two more.
            characterCreated = cmd.length() > 10;
            return 1;
        } else if (cmd.startsWith("<name")) {
            // "<name" is 5 characters, so anything longer holds a typed name; an empty name goes
            // back to the gender picker.
            if (cmd.length() > 5) {
                inputName = cmd.substring(5);
                App.sendCommand(new StringBuffer("<create>").append(roleName).append(":").append(inputName).toString());
                state = STATE_NAME_INPUT;
                App.loadingProgress = 1;
            } else {
                resetSlots();
            }
            return 1;
        }
        return 0;
    }

    private void showSettings() {
        // Any connectMode outside 0..4 is reset to 2 before it is used as an index into the
        // five-entry label array.
        if (App.connectMode < 0 || App.connectMode > 4) {
            App.connectMode = 2;
        }
        StringBuffer sb = new StringBuffer("<pmg(i)(c:[\u001bsetted]\u786e\u5b9a|)>设置信息\u001d");
        if (quickImage != null) {
            sb.append("您当前的用户名是:");
            sb.append(App.getSetting("usr"));
            sb.append("\u001a您当前的密码是:");
            sb.append(App.getSetting("pwd"));
            sb.append("\u001a");
        }
        sb.append("您当前的连接方式是:");
        // Index 4 repeats the label of index 2.
        String[] methods = {"网络A", "网络B", "高速1", "高速2", "高速1"};
        sb.append(methods[App.connectMode]);
        sb.append("，如果此连接无法进入游戏,请在网络设置中尝试更换其他连接方式。\u001a\u001b1  每周一上午\u001b9为例行停机维护时间，如果无法登陆，请换个时间再试。\u001a  当系统让您选择联网方式时，我们推荐您使用\u001b1移动梦网\u001b9或\u001b1CMWAP\u001b9联网方式进行游戏。");
        App.eventQueue.addElement(sb.toString());
    }

    /**
     * Fills the first empty slot; when all three are taken the loaded slot is dropped.
     */
    private void addSlot(String data) {
        CharacterSlot slot = App.loadCharacter(data);
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) {
                slots[i] = slot;
                return;
            }
        }
    }

    /**
     * Loads two fixed slots into positions 0 and 1, which the gender picker draws next to
     * genderOptions[0] and [1].
     */
    private void resetSlots() {
        slots = new CharacterSlot[3];
        addSlot("54");
        addSlot("53");
        selectedIndex = 0;
        state = STATE_CHARACTER_SELECT;
    }

    private void loadSlots(String msg) {
        savedMessage = msg;
        slotLabels = new String[3];
        slots = new CharacterSlot[3];
        int count = 0;
        // Reading starts at offset 11, past the reply's "<r>charset" prefix, and entries are split
        // on "|[". From each entry the text from position 3 up to its first ':' is passed to
        // addSlot, while the whole entry is kept as the row label.
        Tokenizer.start(msg, 11, "|[");
        String token;
        while ((token = Tokenizer.nextToken()) != null) {
            slotLabels[count] = token;
            String sub = token.substring(3, token.indexOf(":"));
            addSlot(sub);
            count++;
        }
        // Fewer than three characters leave one extra row for a new character: one loaded entry
        // gives slotCount 2, and row 1 has a null label.
        if (count >= 3) {
            slotCount = 3;
        } else {
            slotCount = count + 1;
        }
        selectedIndex = 0;
        state = STATE_CHARACTER_LIST;
    }

    /**
     * Narrows the clip to one text row and fills a rounded bar there; the clip is not restored
     * afterwards.
     */
    private static void drawHighlight(Graphics g, int x, int y, int w, int color) {
        g.setClip(x, y, w, App.fontHeight);
        g.setColor(color);
        g.fillRoundRect(x, y, w, App.fontHeight, 3, 3);
    }

    public final void paint(Graphics g) {
        // The full-screen clip is set first because drawHighlight leaves a narrowed clip behind
        // from the previous frame.
        g.setClip(0, 0, App.screenWidth, App.screenHeight);

        if (state == STATE_COVER) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            g.drawImage(coverImage, 0, 0, 20);
            // The cursor image moves down 20 pixels for each cover row, so row 5 is drawn 100
            // pixels below row 0.
            g.drawImage(zibeiImage, App.screenWidth - buttonImage.getWidth() - 29, App.screenHeight - buttonImage.getHeight() - mianImage.getHeight() - 15 + selectedIndex * 20, 20);
            if (quickImage != null) {
                g.drawImage(quickImage, App.screenWidth - buttonImage.getWidth() - 15, App.screenHeight - buttonImage.getHeight() - 12 - mianImage.getHeight(), 20);
            } else {
                g.drawImage(mianImage, App.screenWidth - buttonImage.getWidth() - 15, App.screenHeight - buttonImage.getHeight() - 12 - mianImage.getHeight(), 20);
            }
            g.drawImage(buttonImage, App.screenWidth - buttonImage.getWidth() - 15, App.screenHeight - buttonImage.getHeight() - 5, 20);
            App.drawOutlinedString(g, App.screenWidth - 3, 16, new StringBuffer().append("V").append(App.versionPrefix).toString(), 40);
        } else {
            App.instance.drawBackground(g);
            if (state == STATE_CHARACTER_SELECT) {
                App.drawClippedString(g, 0, 0, "选择角色性别：", 0xFFFFFF, 20);
                int baseX = App.screenWidth / 4;
                for (int i = 0; i < 2; i++) {
                    int cy = App.screenHeight / 3 + i * 40;
                    if (i == selectedIndex) {
                        slots[i].draw(g, baseX, cy, 1, App.characterAnchor);
                        drawHighlight(g, baseX + 24, cy - 20, App.softKeyWidth + 32, 0xD8B8A3);
                    } else {
                        slots[i].draw(g, baseX, cy, 0, App.characterAnchor);
                    }
                    App.drawClippedString(g, baseX + 40, cy - 20, genderOptions[i], 0xFFFFFF, 20);
                }
            } else if (state == STATE_CHARACTER_LIST) {
                // Rows are 30 pixels apart, with the name text at y 56 + 30i and the slot sprite
                // 22 pixels lower.
                for (int i = 0; i < 3; i++) {
                    String item = slotLabels[i];
                    if (item == null) {
                        String label = "【新建角色】";
                        if (selectedIndex == i) {
                            drawHighlight(g, 67, i * 30 + 56, App.softKeyWidth * 3, 0xD8B8A3);
                        }
                        App.drawClippedString(g, 69, 30 * i + 56, label, 0xFFFFFF, 20);
                        // Only the first empty row is drawn, as the new-character entry; rows
                        // after it are not painted.
                        break;
                    }
                    // The row text is whatever follows the first ':' in the stored label.
                    String sub = item.substring(item.indexOf(":") + 1);
                    slots[i].draw(g, 45, 30 * i + 78, i == selectedIndex ? 1 : 0, App.characterAnchor);
                    if (i == selectedIndex) {
                        drawHighlight(g, 67, 30 * i + 56, App.softKeyWidth * 3, 0xD8B8A3);
                    }
                    App.drawClippedString(g, 75, 30 * i + 56, sub, 0xFFFFFF, 20);
                }
            } else if (state == STATE_CHARACTER_ACTION || state == STATE_WAITING) {
                slots[pendingSlot].draw(g, 95, 80, 1, App.characterAnchor);
                // The bar moves 20 pixels per index to cover either the text at y 90 or the text
                // at y 110.
                drawHighlight(g, 103 - App.softKeyWidth - 12, 90 + 20 * selectedIndex, App.softKeyWidth * 2 + 24, 0xD8B8A3);
                App.drawClippedString(g, 103 - App.softKeyWidth, 90, "进入游戏", 0xFFFFFF, 20);
                App.drawClippedString(g, 103 - App.softKeyWidth, 110, "删除角色", 0xFFFFFF, 20);
            } else if (state == STATE_NAME_INPUT) {
                int baseX = App.screenWidth / 4;
                for (int i = 0; i < 2; i++) {
                    int cy = App.screenHeight / 3 + i * 40;
                    if (i == selectedIndex) {
                        slots[i].draw(g, baseX, cy, 1, App.characterAnchor);
                        drawHighlight(g, baseX + 24, cy - 20, App.softKeyWidth + 32, 0xD8B8A3);
                    } else {
                        slots[i].draw(g, baseX, cy, 0, App.characterAnchor);
                    }
                    App.drawClippedString(g, baseX + 40, cy - 20, genderOptions[i], 0xFFFFFF, 20);
                }
            }
            App.instance.drawSoftKeys(g, "确定", "返回", false);
        }
    }
}
