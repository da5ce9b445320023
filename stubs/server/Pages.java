// Part of the stand-in game server (see StandInServer): the menus, pages and the map it sends.
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class Pages
{
	static final String ESC = "\033";
	static final String MARK = "\030";
	static final String MAP = "m1";
	// room id, x, y, palette index (5: not explored yet)
	static final int[][] ROOMS = {{101, 1, 1, 0}, {102, 3, 1, 1}, {103, 5, 1, 2}, {104, 2, 3, 3}, {105, 4, 3, 5}};
	static final String[] ROOM_NAMES = {"港口", "酒馆", "市场", "灯塔", "密林深处"};
	static final int[][] EDGES = {{0, 1}, {1, 2}, {0, 3}, {3, 4}, {1, 4}};

	// A prompt whose OK goes back to the main menu.
	static String prompt(String title, String body)
	{
		return "<pmg(c:[" + ESC + "]确定|)>" + title + "\035" + body;
	}

	static String mainMenu(String character)
	{
		return "<menu(bg)(g:a)>" + character + "的主菜单|[map]地图|[rank]排行榜|[" + ESC + "<photo]拍照上传|[help]聊天说明"
			+ "|[bag]背包" + MARK + "abc;[sort]整理|[gold]捐献金币" + MARK + "s3|[shop]商店|[news 1]公告|[info]角色信息|[guide]游戏说明";
	}

	// The answer to a menu command, or null for one it does not know.
	static String page(String command, String rest)
	{
		if (command.equals("help"))
			return prompt("聊天说明", "按#键打开聊天，按7键发言，按0键换频道。");
		if (command.equals("bag"))
			return prompt("背包", rest.equals("sort") ? "背包已整理。" : "对背包做了第" + (rest.charAt(0) - 'a' + 1) + "种操作。");
		if (command.equals("gold"))
			return prompt("捐献", "你捐献了" + Integer.parseInt(rest) + "金币。");
		if (command.equals("shop"))
		{
			if (rest.length() == 0)
				return "<menu(g:b)(x:shop )(o:[ 1]买一个|[ 5]买五个|[ 9]买九个)>商店|[苹果]苹果" + MARK + "01|[梨子]梨子" + MARK + "z";
			String[] words = rest.split(" ");
			return words.length < 2 ? null : prompt("商店", "你买了" + words[1] + "个" + words[0] + "。");
		}
		if (command.equals("news"))
		{
			int number = Integer.parseInt(rest);
			StringBuilder text = new StringBuilder();
			for (int i = 1; i <= 12; i++)
				text.append("第").append(number).append("页第").append(i).append("条公告：港口今日开放。\032");
			return "<pmg(c:[" + ESC + "]确定|)" + (number > 1 ? "(up:news " + (number - 1) + ")" : "") + (number < 3 ? "(dn:news " + (number + 1) + ")" : "")
				+ "(ft:第" + number + "页)>公告\035" + text;
		}
		if (command.equals("info"))
		{
			if (rest.length() == 0)
				return "<pmg(b:1)(c:[x]选项|[" + ESC + "]关闭)(o:[info 1]查看属性|[info 2]修改签名)>角色信息\035等级：1" + "\032" + "金币：100";
			return prompt("角色信息", rest.equals("1") ? "力量：10，敏捷：8" : "签名已修改。");
		}
		if (command.equals("guide"))
			return "<menu(w)(nonum)(c:|[" + ESC + "]返回)>游戏说明|[]方向键上下滚动，这一行很长很长很长很长很长很长很长很长。|[]右软键返回主菜单。";
		return null;
	}

	static String roomName(int id)
	{
		for (int i = 0; i < ROOMS.length; i++)
			if (ROOMS[i][0] == id)
				return ROOM_NAMES[i];
		return "?";
	}

	static String room(int id)
	{
		return prompt(roomName(id), "房间" + id + "：" + roomName(id) + "，这里很安静。");
	}

	// The map as MapView.loadMap reads it: counts, title, nodes (x|y<<4, palette, id) and edges.
	static byte[] mapData() throws IOException
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(0);
		data.write(0);
		data.write(ROOMS.length);
		data.write(EDGES.length);
		data.write("新手岛".getBytes("UTF-8"));
		data.write(0);
		for (int i = 0; i < ROOMS.length; i++)
		{
			data.write(ROOMS[i][1] | ROOMS[i][2] << 4);
			data.write(ROOMS[i][3]);
			data.write(ROOMS[i][0] & 255);
			data.write(ROOMS[i][0] >> 8);
			data.write(ROOM_NAMES[i].getBytes("UTF-8"));
			data.write(0);
		}
		for (int[] edge : EDGES)
		{
			data.write(ROOMS[edge[0]][1] | ROOMS[edge[0]][2] << 4);
			data.write(ROOMS[edge[1]][1] | ROOMS[edge[1]][2] << 4);
		}
		return data.toByteArray();
	}
}
