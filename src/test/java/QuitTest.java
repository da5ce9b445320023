import static org.junit.Assert.*;

import org.junit.Test;

public class QuitTest
{
	@Test
	public void storedAccountGoesToTheCoverAndQuitEndsTheProgram() throws Exception
	{
		Harness.start("usr", "tester", "pwd", "secret");
		Harness.waitFor(() -> App.currentScreen instanceof CharacterSelect);
		assertNull(Harness.top());
		((CharacterSelect)App.currentScreen).selectedIndex = 5;
		Harness.press('5');
		assertTrue(Harness.top() instanceof QuitScreen);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		java.io.PrintStream console = System.out;
		System.setOut(new java.io.PrintStream(out, true));
		Harness.press(Harness.LEFT);
		Harness.waitFor(() -> !App._MIDlet);
		Harness.waitFor(() -> out.toString().contains("http://portal.example/exit.jsp?ver=1.0.3"));
		System.setOut(console);
	}
}
