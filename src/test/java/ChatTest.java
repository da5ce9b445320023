/*
 * Drives the chat through key presses on the running game. The class setup enters the game and
 * raises the chat with '#'. The tests run in method-name order. Helpers step channels with '0',
 * search a channel's laid-out lines and speak through the input form. The last test also logs a
 * second player in over a raw socket to exchange a public line and a whisper.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest
{
	static ChatMenu chat;

	@BeforeClass
	public static void enterAndOpenTheChat() throws Exception
	{
		Harness.enterGame("gina");
		chat = App.screenManager.chat;
		Harness.press('#');
		assertSame(chat, Harness.top());
		assertEquals(1, App.screenManager.mode);
		assertTrue(chat.currentLine.text.startsWith("<综合>"));
	}

	private static boolean shows(int channel, String text)
	{
		for (int i = 0; i < chat.channelLines[channel].size(); i++)
			if (((ChatLine)chat.channelLines[channel].elementAt(i)).text.indexOf(text) >= 0)
				return true;
		return false;
	}

	private static void toChannel(int channel) throws Exception
	{
		// Three '0' presses are enough, since the channel test shows three presses cycle from 0
		// back to 0.
		for (int i = 0; i < 3 && ChatMenu.currentChannel != channel; i++)
			Harness.press('0');
		assertEquals(channel, ChatMenu.currentChannel);
	}

	private static void say(String text) throws Exception
	{
		Harness.press('7');
		// '7' on the raised chat opens an input form, which must be shown before its field is
		// filled.
		Harness.waitFor(() -> App.currentDisplayable instanceof javax.microedition.lcdui.Form);
		Harness.field(0).setString(text);
		Harness.command("确定");
	}

	// Runs first, while 私聊 holds no line with a name.
	@Test
	public void aNoticeWithoutANameIsNeverSelected() throws Exception
	{
		App.inbox.addElement("<chat(chnl:2)>港口今日开放");
		Harness.waitFor(() -> shows(2, "港口今日开放"));
		toChannel(2);
		// Neither UP nor PAGE_DOWN may highlight a line that carries no sender name.
		Harness.press(Harness.UP);
		assertFalse(chat.hasHighlight);
		Harness.press(Harness.PAGE_DOWN);
		assertFalse(chat.hasHighlight);
		// The test returns to channel 0 so the next tests start there.
		toChannel(0);
	}

	@Test
	public void zeroStepsThroughTheChannels() throws Exception
	{
		toChannel(0);
		Harness.press('0');
		assertTrue(chat.currentLine.text.startsWith("<世界>"));
		// Two more presses wrap from channel 1 back to channel 0.
		Harness.press('0', '0');
		assertEquals(0, ChatMenu.currentChannel);
		assertTrue(chat.currentLine.text.startsWith("<综合>"));
	}

	@Test
	public void speakingShowsTheLineAWhisperReachesTheOtherPlayerAndHashRaisesTheChat() throws Exception
	{
		// Port 8000 is the game port that Harness.enterGame starts; the 20 second timeout makes a
		// missing frame fail the test instead of hanging it.
		Socket socket = new Socket("127.0.0.1", 8000);
		socket.setSoTimeout(20000);
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		DataInputStream in = new DataInputStream(socket.getInputStream());
		// These writes log the second player in, then create and select its character.
		out.writeUTF("hal\037pw\036ds\n1.0\035local\n#maps 60\n#chs");
		out.writeUTF("<create>53:hal");
		out.writeUTF("sel 1");

		Harness.press('0');
		say("大家好");
		// The spoken line appears on channel 1 with the speaker's character name.
		Harness.waitFor(() -> shows(1, "gina的角色:") && shows(1, "大家好"));
		toChannel(0);
		Harness.waitFor(() -> shows(0, "大家好"));

		out.writeUTF("chat 1 hello");
		Harness.press('0');
		Harness.waitFor(() -> shows(1, "hello"));
		// The cursor moves down at most ten times until chatTarget names the second player.
		for (int i = 0; i < 10 && !"hal".equals(chat.chatTarget); i++)
			Harness.press(Harness.DOWN);
		assertEquals("the cursor never reached hal's line", "hal", chat.chatTarget);
		// FIRE on that line opens the action menu, and '1' there opens the whisper form.
		Harness.press(Harness.FIRE);
		Harness.menu("请选择操作");
		Harness.press('1');
		Harness.waitFor(() -> App.currentDisplayable instanceof javax.microedition.lcdui.Form);
		Harness.field(0).setString("悄悄");
		Harness.command("确定");
		assertTrue(Harness.text(Harness.menu("聊天")).contains("悄悄话已发给hal"));
		Harness.press(Harness.LEFT);
		Harness.menu("gina的角色的主菜单");
		// After LEFT leaves the chat result, '#' raises the chat again and sets mode back to 1.
		Harness.press('#');
		assertSame(chat, Harness.top());
		assertEquals(1, App.screenManager.mode);
		String frame;
		// Frames are read, skipping each type byte, until the whisper arrives on channel 2.
		do
		{
			in.readByte();
			frame = in.readUTF();
		} while (!frame.startsWith("<chat(chnl:2)"));
		assertTrue(frame.endsWith("悄悄"));
		socket.close();
	}
}
