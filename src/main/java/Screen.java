import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// A screen that can be drawn and receives key input
public interface Screen {
    /* Draw the screen content to graphics context.*/
    void paint(Graphics graphics);

    /* Handle key input.
     * @param keyCode key code
    */
    int handleKey(int keyCode);

    /**
     * Implementations shown here add nothing and return 0.
     */
    byte pollMessages(Vector out);
}
