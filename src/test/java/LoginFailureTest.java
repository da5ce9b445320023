import static org.junit.Assert.*;

import org.junit.Test;

public class LoginFailureTest
{
	@Test
	public void aWrongPasswordThenALostConnectionEachShowAPrompt() throws Exception
	{
		server.StandInServer.start(8000, 80, new java.io.File("target/photos"));
		Harness.start("105", "1", "usr", "bob", "pwd", "right");
		Harness.logIn();
		Harness.waitFor(() -> Harness.cover().state == 60);
		Harness.cover().state = 0;
		App.putSetting("pwd", "wrong");
		Harness.logIn();
		Harness.waitFor(() -> Harness.top() instanceof TextMenu);
		assertTrue(Harness.text((TextMenu)Harness.top()).startsWith("登录失败\n"));
		Harness.press('5');
		assertNull(Harness.top());

		server.StandInServer.stop();
		Harness.waitFor(() -> Harness.top() instanceof TextMenu);
		assertTrue(Harness.text((TextMenu)Harness.top()).startsWith("连接失败\n"));
		assertNull(App.socketThread);
		assertTrue(App.loadingProgress < 0);
		Harness.press('5');
		assertNull(Harness.top());
	}
}
