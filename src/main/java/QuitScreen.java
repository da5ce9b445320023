/*
 * Shows lines of text centered on a black screen before the application stops. The constructor
 * picks the lines, either the quitNote setting cut into rows of 8 characters or a fixed notice
 * with a fourth line when a different latest version is known, and adds the screen to
 * App.screenManager.screens. The left soft key opens a web page through platformRequest and the
 * right one closes the socket thread; both clear App.running.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Exit screen with a promotional note. The left soft key opens the
// website, the right soft key exits.
public final class QuitScreen implements Screen {
    public String[] lines;

    public QuitScreen() {
        String quitNote = App.getSetting("quitNote"); //$NON-NLS-1$ quit note
        if (quitNote != null) {
            // Rounds up: a 19-character note gives (19+7)/8 = 3 rows, holding characters 0-7, 8-15
            // and 16-18.
            lines = new String[(quitNote.length() + 7) / 8];
            for (int i = 0; i < lines.length; i++) {
                // The row that reaches the end of the note takes all remaining characters and ends
                // the loop.
                if (i * 8 + 8 >= quitNote.length()) {
                    lines[i] = quitNote.substring(i * 8);
                    break;
                }
                lines[i] = quitNote.substring(i * 8, i * 8 + 8);
            }
        } else {
            String version = App.buildVer(null).substring(0, 3);
            // The comparison uses the first 3 characters of the version, for example "1.2" from
            // "1.2.5".
            if (!UpdateInfo.latestVersion.equals(version) && UpdateInfo.latestVersion.length() > 0) {
                lines = new String[4];
                lines[0] = "访问手机游戏专业网站";
                lines[1] = "下载更多免费";
                lines[2] = "精彩游戏和实用程序";
                lines[3] = "您的客户端不是最新版本";
            } else {
                lines = new String[3];
                lines[0] = "访问手机游戏专业网站";
                lines[1] = "下载更多免费";
                lines[2] = "精彩游戏和实用程序";
            }
        }
        App.screenManager.screens.addElement(this);
    }

    public final int handleKey(int key) {
        if (key == -6) { //left key, go to web site
            try {
                App.midlet.platformRequest(new StringBuffer()
                    .append("http://portal.example/exit.jsp?ver=")
                    .append(App.buildVer(null)).toString()); //$NON-NLS-1$
                // Cleared only if platformRequest did not throw; after a failure the application
                // keeps running.
                App.running = false;
            } catch (Exception e) {
            }
        } else if (key == -7) { //right key, exit
            if (App.socketThread != null) {
                App.socketThread.socketclose();
                App.socketThread = null;
            }
            App.running = false;
        }
        return -1000;
    }

    public final void paint(Graphics graphics) {
        graphics.setClip(0, 0, App.screenWidth, App.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, App.screenWidth, App.screenHeight);
        graphics.setColor(0xffffff);
        // Integer division decides how far the block starts above the center: 3 lines start one
        // fontHeight above it, 4 lines two.
        int y = App.screenHeight / 2 - lines.length / 2 * App.fontHeight;
        for (int i = 0; i < lines.length; i++) {
            graphics.drawString(lines[i], App.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += App.fontHeight;
        }
        //draw soft key labels
        App.instance.drawSoftKeys(graphics, "确定", "取消", false);
    }

    public final byte pollMessages(Vector actions) {
        return 0;
    }
}
