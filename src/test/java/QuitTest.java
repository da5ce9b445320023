import static org.junit.Assert.*;

import org.junit.Test;

public class QuitTest
{
	@Test
	public void storedAccountGoesToTheCoverAndQuitWhileConnectedEndsTheProgram() throws Exception
	{
		server.StandInServer.start(8000, 80, new java.io.File("target/photos"));
		Harness.start("ua_finish", "1", "usr", "quinn", "pwd", "secret");
		Harness.waitFor(() -> App.currentScreen instanceof CharacterSelect);
		assertNull(Harness.top());
		Harness.coverEntry(4);
		Harness.press('5', Harness.LEFT);
		Harness.logIn();
		Harness.createCharacter(0, "quinn的角色");
		Harness.press(Harness.RIGHT);
		assertEquals(0, Harness.cover().state);
		Harness.coverEntry(5);
		Harness.press('5');
		assertTrue(Harness.top() instanceof QuitScreen);
		assertNotNull(App.socketThread);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		java.io.PrintStream console = System.out;
		// The exit address appears on System.out, so output is captured until it shows up, then
		// restored.
		System.setOut(new java.io.PrintStream(out, true));
		Harness.press(Harness.LEFT);
		// A chat message arriving during the quit must not stop the program ending.
		App.inbox.addElement("<chat(chnl:1)(id:hal)(n:hal)>再见");
		Harness.waitFor(() -> out.toString().contains("http://portal.example/exit.jsp?ver=1.0.3"));
		System.setOut(console);
		// A connection was open, so both the run flag and the socket thread must clear.
		Harness.waitFor(() -> !App.running && App.socketThread == null);
	}
}
