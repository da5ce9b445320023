// Stand-in for the game's server and the carrier's WAP gateway, which cannot be had here: one
// Java SE program on loopback. The game socket (default port 8000) keeps accounts and characters
// in memory and computes every answer from what the client sent; the HTTP port (default 80)
// answers "getua" and the photo upload, whether asked straight or in the WAP proxy's form.
// Start: java server.StandInServer [gamePort [httpPort [photoFolder]]]
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class StandInServer
{
	static final String ESC = "\033";
	static final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	static final List<Client> clients = new ArrayList<Client>();
	// Uploaded photos by "account/name".
	public static final Map<String, byte[]> photos = new LinkedHashMap<String, byte[]>();
	static int phoneNumbers;
	static File photoFolder;
	static ServerSocket game;
	static HttpServer http;

	static final class Account
	{
		String name;
		String password;
		List<String> characters = new ArrayList<String>();
	}

	public static void main(String[] args) throws IOException
	{
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8000, args.length > 1 ? Integer.parseInt(args[1]) : 80,
			new File(args.length > 2 ? args[2] : "photos"));
		System.out.println("stand-in server: game port " + game.getLocalPort() + ", http port " + http.getAddress().getPort());
	}

	public static void start(int gamePort, int httpPort, File photos) throws IOException
	{
		photoFolder = photos;
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		game = new ServerSocket(gamePort, 50, loopback);
		http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		http.createContext("/", StandInServer::serveHttp);
		http.start();
		Thread accept = new Thread(() -> {
			try
			{
				while (true)
				{
					Socket socket = game.accept();
					Client client = new Client(socket);
					synchronized (clients)
					{
						clients.add(client);
					}
					new Thread(client).start();
				}
			}
			catch (IOException closed)
			{
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	public static void stop() throws IOException
	{
		game.close();
		http.stop(0);
		synchronized (clients)
		{
			for (Client client : clients)
				client.socket.close();
			clients.clear();
		}
	}

	// ---- the game connection ----

	static final class Client implements Runnable
	{
		final Socket socket;
		DataOutputStream out;
		Account account;
		String character;
		Set<String> maps = new HashSet<String>();

		Client(Socket socket)
		{
			this.socket = socket;
		}

		public void run()
		{
			try
			{
				out = new DataOutputStream(socket.getOutputStream());
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true)
				{
					String message = in.readUTF();
					String[] lines = message.split("\n");
					if (lines.length > 1)
						logIn(lines[0]);
					for (int i = lines.length > 1 ? 2 : 0; account != null && i < lines.length; i++)
						handle(lines[i]);
				}
			}
			catch (IOException closed)
			{
				synchronized (clients)
				{
					clients.remove(this);
				}
			}
		}

		synchronized void send(String text) throws IOException
		{
			out.writeByte(0);
			out.writeUTF(text);
			out.flush();
		}

		synchronized void send(byte[] data) throws IOException
		{
			out.writeByte(1);
			out.writeInt(data.length);
			out.write(data);
			out.flush();
		}

		void handle(String line) throws IOException
		{
			String[] words = line.split(" ", 3);
			String command = words[0];
			String rest = line.length() > command.length() ? line.substring(command.length() + 1) : "";
			if (command.startsWith("#maps"))
			{
				maps.clear();
				if (words.length > 2)
					for (String name : words[2].split(","))
						maps.add(name);
			} else if (command.equals("#chs"))
				send("<chs>综合,全部消息|世界,世界频道|私聊,悄悄话");
			else if (command.startsWith("<create>"))
				create(line.substring(8));
			else if (command.equals("del"))
			{
				account.characters.remove(Integer.parseInt(rest) - 1);
				send(characterList());
			} else if (command.equals("sel"))
			{
				character = account.characters.get(Integer.parseInt(rest) - 1);
				character = character.substring(character.indexOf(':') + 1);
				send("<r>enter");
				send(Pages.mainMenu(character));
			} else if (command.equals("?") || command.equals("gold") && rest.length() == 0)
				send(Pages.mainMenu(character));
			else if (command.equals("chat"))
				chat(words);
			else if (command.equals("chatfb"))
				chatAction(words);
			else if (command.equals("map"))
				map(words);
			else if (command.equals("rank"))
				rank(rest);
			else
			{
				String page = Pages.page(command, rest);
				if (page != null)
					send(page);
			}
		}

		// The login's first line: "name\u001fpassword\u001eds" or "new"; a new name is registered.
		void logIn(String line) throws IOException
		{
			Account found;
			synchronized (accounts)
			{
				String name;
				String password = "";
				if (line.equals("new"))
					name = "guest" + (accounts.size() + 1);
				else
				{
					name = line.substring(0, line.indexOf('\037'));
					password = line.substring(line.indexOf('\037') + 1, line.indexOf('\036'));
				}
				found = accounts.get(name);
				if (found == null)
				{
					found = new Account();
					found.name = name;
					found.password = password;
					accounts.put(name, found);
				} else if (!found.password.equals(password))
				{
					send("<pmg>登录失败" + "\035" + "帐号" + name + "的密码不对，请重新输入。");
					return;
				}
			}
			account = found;
			send(account.characters.isEmpty() ? "<r>create" : characterList());
		}

		String characterList()
		{
			StringBuilder list = new StringBuilder("<r>charset");
			for (int i = 0; i < account.characters.size(); i++)
				list.append("|[").append(i + 1).append(']').append(account.characters.get(i));
			return list.toString();
		}

		// "<create>54:name": a sprite id and a name.
		void create(String character) throws IOException
		{
			if (account.characters.size() < 3)
				account.characters.add(character);
			send(characterList());
		}

		void chat(String[] words) throws IOException
		{
			if (words.length < 3 || words[2].trim().length() == 0)
				return;
			String line = "<chat(chnl:" + words[1] + ")(id:" + account.name + ")(n:" + character + ")>" + ESC + "4" + character + ":" + ESC + "0" + words[2];
			synchronized (clients)
			{
				for (Client client : clients)
					if (client.character != null)
						client.send(line);
			}
		}

		// "chatfb 1 NAME text" whispers to NAME; 2-5 act on NAME and say what was done.
		void chatAction(String[] words) throws IOException
		{
			String[] target = words[2].split(" ", 2);
			String name = target[0];
			String[] done = {null, "悄悄话已发给", "已加为好友：", "装备：", "已屏蔽：", "已临时屏蔽："};
			int action = Integer.parseInt(words[1]);
			if (action == 1)
			{
				if (target.length < 2 || target[1].length() == 0)
					return;
				synchronized (clients)
				{
					for (Client client : clients)
						if (name.equals(client.character) || client == this)
							client.send("<chat(chnl:2)(id:" + account.name + ")(n:" + character + ")>" + ESC + "5" + character + "对" + name + "说:" + ESC + "0" + target[1]);
				}
			}
			String answer = done[action] + name;
			Account other = accounts.get(name);
			if (action == 3 && other != null)
				answer = done[3] + name + "有" + other.characters.size() + "个角色";
			send(Pages.prompt("聊天", answer));
		}

		// "map", "map move CODE ROOM", "map look CODE ROOM", "map ?"
		void map(String[] words) throws IOException
		{
			String[] args = words.length > 2 ? words[2].split(" ") : new String[0];
			if (words.length > 1 && words[1].equals("look"))
			{
				send(Pages.room(Integer.parseInt(args[1])));
				return;
			}
			if (words.length > 1 && words[1].equals("?"))
				return;
			int start = words.length > 1 && words[1].equals("move") ? Integer.parseInt(args[1]) : Pages.ROOMS[0][0];
			send("<map(c:" + Pages.MAP + ")(s:" + start + ")(t:" + Pages.ROOMS[2][0] + ")>" + "<menu(x:" + ESC + "map )>" + Pages.roomName(start) + "|[move]移动|[look]查看");
			if (!maps.contains(Pages.MAP))
				send(Pages.mapData());
		}

		// The table of known accounts; "rank NAME" shows one.
		void rank(String rest) throws IOException
		{
			if (rest.equals("?"))
				send(Pages.mainMenu(character));
			else if (rest.length() > 0)
			{
				Account other = accounts.get(rest);
				send(Pages.prompt(rest, other == null ? "没有这个帐号" : "角色数：" + other.characters.size()));
				return;
			}
			else
			{
			StringBuilder table = new StringBuilder();
			int row = 1;
			synchronized (accounts)
			{
				for (Account other : accounts.values())
					table.append("/|").append(row++).append("|[").append(other.name).append(']').append(other.name).append('|').append(other.characters.size());
				send("<table(cells:" + row + "*3)(x:rank )(spl:1*4)(sel:4)>排行榜|名次|帐号|角色" + table);
			}
			}
		}
	}

	// ---- HTTP: getua and the photo upload ----

	static void serveHttp(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		byte[] answer = new byte[0];
		int status = 404;
		if (path.endsWith("/getua"))
		{
			synchronized (StandInServer.class)
			{
				answer = ("1380000" + String.format("%04d", ++phoneNumbers)).getBytes("UTF-8");
			}
			status = 200;
		} else if (path.endsWith("/photo") && exchange.getRequestMethod().equals("POST"))
		{
			status = storePhoto(readAll(exchange.getRequestBody()));
		}
		exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

	// The body as App.encrypt left it: user 0x1D password 0x1A name 0 lenLow lenHigh png.
	static int storePhoto(byte[] data) throws IOException
	{
		for (int i = data.length - 1; i > 0; i--)
			data[i] = (byte)(data[i] ^ data[i - 1]);
		if (data.length > 0)
			data[0] = (byte)(data[0] ^ data.length);
		int end = indexOf(data, (byte)0);
		if (end < 0 || end + 3 > data.length)
			return 400;
		String head = new String(data, 0, end, "UTF-8");
		int password = head.indexOf('\035');
		int name = head.indexOf('\032');
		if (password < 0 || name < password)
			return 400;
		String user = head.substring(0, password);
		Account account = accounts.get(user);
		if (account == null || !account.password.equals(head.substring(password + 1, name)))
			return 403;
		int length = (data[end + 1] & 255) | (data[end + 2] & 255) << 8;
		if (end + 3 + length != data.length)
			return 400;
		String photoName = head.substring(name + 1);
		byte[] png = new byte[length];
		System.arraycopy(data, end + 3, png, 0, length);
		photos.put(user + "/" + photoName, png);
		photoFolder.mkdirs();
		FileOutputStream file = new FileOutputStream(new File(photoFolder, user + "-" + photoName.hashCode() + ".png"));
		file.write(png);
		file.close();
		return 200;
	}

	static int indexOf(byte[] data, byte value)
	{
		for (int i = 0; i < data.length; i++)
			if (data[i] == value)
				return i;
		return -1;
	}

	static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		for (int n; (n = in.read(chunk)) > 0; )
			all.write(chunk, 0, n);
		return all.toByteArray();
	}
}
