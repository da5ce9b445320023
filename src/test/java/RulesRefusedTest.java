/*
 * Starts the app with no settings, refuses the rules prompt with the right key, and expects the
 * quit screen, whose right key must stop the app.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RulesRefusedTest
{
	@Test
	public void refusingTheRulesShowsTheQuitScreenWhoseRightKeyEnds() throws Exception
	{
		Harness.start();
		Harness.waitFor(() -> Harness.top() instanceof TextMenu);
		Harness.press(Harness.RIGHT);
		assertTrue(Harness.top() instanceof QuitScreen);
		Harness.press(Harness.RIGHT);
		Harness.waitFor(() -> !App.running);
	}
}
