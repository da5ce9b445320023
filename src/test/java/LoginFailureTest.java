/*
 * Logs bob in with password "right", gives him a character, then reopens the log-on form from the
 * cover, enters "wrong" and picks zone 1. StandInServer answers a known name with another password
 * by a 登录失败 prompt. Stopping the server next must bring a 连接失败 prompt, clear the socket thread and
 * leave loading progress negative.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LoginFailureTest
{
	@Test
	public void aWrongPasswordThenALostConnectionEachShowAPrompt() throws Exception
	{
		server.StandInServer.start(8000, 80, new java.io.File("target/photos"));
		Harness.start("ua_finish", "1", "usr", "bob", "pwd", "right");
		Harness.logIn();
		Harness.createCharacter(0, "bob的角色");
		Harness.press(Harness.RIGHT);
		Harness.coverEntry(1);
		Harness.press('5', Harness.LEFT);
		Harness.waitFor(() -> App.currentDisplayable instanceof javax.microedition.lcdui.Form);
		Harness.field(1).setString("wrong");
		Harness.command("确定");
		Harness.menu("选择服务器");
		Harness.press('1');
		Harness.waitFor(() -> Harness.top() instanceof TextMenu);
		assertTrue(Harness.text((TextMenu)Harness.top()).startsWith("登录失败\n"));
		Harness.press('5');
		assertNull(Harness.top());

		// StandInServer.stop closes every client socket, so the drop reaches the connection the
		// app still holds from the log-in.
		server.StandInServer.stop();
		Harness.waitFor(() -> Harness.top() instanceof TextMenu);
		assertTrue(Harness.text((TextMenu)Harness.top()).startsWith("连接失败\n"));
		assertNull(App.socketThread);
		assertTrue(App.loadingProgress < 0);
		Harness.press('5');
		assertNull(Harness.top());
	}
}
