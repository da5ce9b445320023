import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: creates the game canvas once and shows it.
public final class Game extends MIDlet
{
	protected void startApp()
	{
		// startApp runs again after a pause, but the App is created only on the first call.
		if (App.instance == null)
			new App(this, Display.getDisplay(this));
		// Shows again whatever displayable was current before the pause.
		App.setDisplay(App.currentDisplayable);
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}
}
