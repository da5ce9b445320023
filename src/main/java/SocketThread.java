/*
 * Runs the game socket. run connects to an entry of one of App's address lists, starts a writer
 * thread that empties App.outbox every 20 ms, and reads server frames into App.inbox until closed.
 * A failure in either thread goes to fail, which tears down the connection and posts a
 * connection-failed prompt.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

// The game connection. Each outbox string goes out with writeUTF; each frame from the server is a
// type byte, then 0: a UTF string, 1: an int length and that many bytes (map data).
public final class SocketThread extends Thread
{
	private StreamConnection connection;
	private DataInputStream input;
	private DataOutputStream output;
	private volatile boolean open = true;

	public final void run()
	{
		try
		{
			// Modes 0 and 1 use serverList, and modes 2 and 3 use hostList. Odd modes take the
			// second address when one exists; for example, mode 3 with two hosts uses hostList[1].
			String list[] = App.connectMode < 2 ? App.serverList : App.hostList;
			int index = (App.connectMode == 1 || App.connectMode == 3) && list.length > 1 ? 1 : 0;
			connection = (StreamConnection)Connector.open("socket://" + list[index]);
			output = connection.openDataOutputStream();
			input = connection.openDataInputStream();
			new Thread() {
				public void run()
				{
					try
					{
						while (open)
						{
							while (App.outbox.size() > 0)
							{
								output.writeUTF((String)App.outbox.elementAt(0));
								// An element is removed only once writeUTF has returned for it.
								App.outbox.removeElementAt(0);
							}
							output.flush();
							Thread.sleep(20L);
						}
					}
					catch (Exception e)
					{
						fail();
					}
				}
			}.start();
			while (open)
			{
				if (input.readByte() == 0)
				{
					App.inbox.addElement(input.readUTF());
				} else
				{
					byte data[] = new byte[input.readInt()];
					input.readFully(data);
					App.inbox.addElement(data);
				}
			}
		}
		catch (Exception e)
		{
			fail();
		}
	}

	private void fail()
	{
		// Once open is false, a second failing thread returns here and posts no second prompt.
		if (!open)
			return;
		socketclose();
		App.outbox.removeAllElements();
		App.loadingProgress = -1;
		// The global reference is cleared only while it still points at this thread.
		if (App.socketThread == this)
			App.socketThread = null;
		App.inbox.addElement("<pmg>连接失败\035无法连接服务器，请在网络设置中尝试更换其他连接方式。");
	}

	public final void socketclose()
	{
		// open is cleared first, so both loops stop and fail treats the connection as already
		// closed.
		open = false;
		try
		{
			if (connection != null)
				connection.close();
			if (input != null)
				input.close();
			if (output != null)
				output.close();
		}
		catch (Exception e)
		{
		}
	}
}
