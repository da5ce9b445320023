/*
 * Drives 拍照上传 from the main menu. snap opens the camera form, takes a snapshot and names it,
 * leaving the network form shown, and send picks a network and sends. One test expects a too-short
 * name to be asked for again and each network to store exactly the uploader's snapshot bytes in
 * StandInServer.photos. The other expects back on the camera to close its player, and a failed
 * upload to keep a form from which it can be sent again.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

public class PhotoTest
{
	@BeforeClass
	public static void enter() throws Exception
	{
		Harness.enterGame("kate");
	}

	// From the main menu: the camera, a snapshot and a name; leaves the network form shown.
	private static PhotoUploader snap(String name) throws Exception
	{
		Harness.menu("kate的角色的主菜单");
		Harness.press('3');
		Harness.waitFor(() -> App.currentDisplayable instanceof Form && ((Form)App.currentDisplayable).getTitle().equals("拍照"));
		// The uploader is kept because its snapshot field is what the server's stored bytes are
		// compared with.
		PhotoUploader uploader = (PhotoUploader)Harness.listener();
		Harness.command("拍照");
		Harness.field(0).setString(name);
		Harness.command("确定");
		return uploader;
	}

	private static void send(int network) throws Exception
	{
		((ChoiceGroup)((Form)App.currentDisplayable).get(0)).setSelectedIndex(network, true);
		Harness.command("发送");
	}

	// A key closes the success prompt, which leaves nothing open; a soft key asks for the main menu.
	private static void sentThenBackToTheMenu() throws Exception
	{
		Harness.waitFor(() -> Harness.top() instanceof TextMenu && Harness.text((TextMenu)Harness.top()).contains("照片发送成功"));
		Harness.press(Harness.LEFT);
		assertNull(Harness.top());
		Harness.press(Harness.LEFT);
		Harness.menu("kate的角色的主菜单");
	}

	@Test
	public void aShortNameAsksAgainAndEachNetworkStoresThePhoto() throws Exception
	{
		PhotoUploader uploader = snap("ab");
		assertTrue(Harness.field(0).getLabel().startsWith("您输入的名字太短了"));
		Harness.field(0).setString("海边日落");
		Harness.command("确定");
		send(0);
		sentThenBackToTheMenu();
		// StandInServer keys photos as "account/name", so this finds kate's photo under the second
		// name entered.
		assertArrayEquals(uploader.snapshot, server.StandInServer.photos.get("kate/海边日落"));

		uploader = snap("港口清晨");
		send(1);
		sentThenBackToTheMenu();
		assertArrayEquals(uploader.snapshot, server.StandInServer.photos.get("kate/港口清晨"));
	}

	@Test
	public void backOnTheCameraThenAFailedUploadCanBeSentAgain() throws Exception
	{
		Harness.menu("kate的角色的主菜单");
		Harness.press('3');
		Harness.waitFor(() -> App.currentDisplayable instanceof Form && ((Form)App.currentDisplayable).getTitle().equals("拍照"));
		PhotoUploader camera = (PhotoUploader)Harness.listener();
		Harness.command("返回");
		// Back must close the camera player before leaving the form.
		assertEquals(javax.microedition.media.Player.CLOSED, camera.player.getState());
		assertNull(Harness.top());
		Harness.press(Harness.LEFT);

		String photo = App.getSetting("photo");
		// The saved address is restored later so the last send can succeed; port 1 on loopback is
		// expected to refuse, making the upload fail.
		App.putSetting("photo", "http://127.0.0.1:1/photo");
		snap("灯塔远景");
		send(1);
		Harness.waitFor(() -> App.currentDisplayable instanceof Form && ((ChoiceGroup)((Form)App.currentDisplayable).get(0)).getLabel().startsWith("发送失败"));
		Form failed = (Form)App.currentDisplayable;
		App.putSetting("photo", "http://127.0.0.1");
		Harness.command("发送");
		// A second bad address must bring a new form rather than keep the failed one.
		Harness.waitFor(() -> App.currentDisplayable instanceof Form && App.currentDisplayable != failed);
		App.putSetting("photo", photo);
		Harness.command("发送");
		Harness.waitFor(() -> server.StandInServer.photos.containsKey("kate/灯塔远景"));
		// Loading must have ended and the game canvas be shown again before the success prompt is
		// closed.
		Harness.waitFor(() -> App.loadingProgress < 0);
		assertSame(App.instance, App.currentDisplayable);
		sentThenBackToTheMenu();
	}
}
