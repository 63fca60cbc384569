// Stand-in for the AnyChat SDK and its server, written from the project's calls. Each ip:port is
// one server held in this process; its events reach the clients through the main looper. Audio
// and video streams only record whether they are open.
package com.bairuitech.anychat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class AnyChatCoreSDK {
	private static final int ERROR_NOT_CONNECTED = 100;
	private static final int ERROR_NO_NAME = 200;
	private static final int ERROR_NOT_LOGGED_IN = 300;

	private static class Server {
		final Map<String, Integer> ids = new HashMap<String, Integer>();
		final Map<Integer, AnyChatCoreSDK> logins = new HashMap<Integer, AnyChatCoreSDK>();
	}

	private static final Map<String, Server> servers = new HashMap<String, Server>();
	private static final Map<Integer, Integer> options = new HashMap<Integer, Integer>();
	private static AnyChatCoreSDK instance;

	private AnyChatBaseEvent event;
	private Server server;
	private int userId = -1;
	private int roomId = -1;
	private final Map<Integer, Integer> cameras = new HashMap<Integer, Integer>();
	private final Map<Integer, Integer> speakers = new HashMap<Integer, Integer>();

	public static AnyChatCoreSDK getInstance(Context context) {
		if (instance == null)
			instance = new AnyChatCoreSDK();
		return instance;
	}

	public static void SetSDKOptionInt(int optname, int value) {
		options.put(optname, value);
	}

	/** Not called by the app: lets a test read what the app set. */
	public static int GetSDKOptionInt(int optname) {
		return options.getOrDefault(optname, 0);
	}

	public void SetBaseEvent(AnyChatBaseEvent e) {
		event = e;
	}

	public int InitSDK(int osver, int flags) {
		return 0;
	}

	public int Connect(String ip, int port) {
		Logout();
		server = servers.get(ip + ":" + port);
		if (server == null)
			servers.put(ip + ":" + port, server = new Server());
		post(e -> e.OnAnyChatConnectMessage(true));
		return 0;
	}

	public int Login(String name, String password) {
		final int error = server == null ? ERROR_NOT_CONNECTED
				: name == null || name.isEmpty() ? ERROR_NO_NAME : 0;
		if (error == 0) {
			Logout();
			Integer id = server.ids.get(name);
			if (id == null)
				server.ids.put(name, id = server.ids.size() + 1);
			userId = id;
			server.logins.put(userId, this);
		}
		final int user = userId;
		post(e -> e.OnAnyChatLoginMessage(user, error));
		return error;
	}

	public int EnterRoom(final int room, String password) {
		if (userId == -1) {
			post(e -> e.OnAnyChatEnterRoomMessage(room, ERROR_NOT_LOGGED_IN));
			return ERROR_NOT_LOGGED_IN;
		}
		LeaveRoom(-1);
		roomId = room;
		final List<AnyChatCoreSDK> others = roomMates();
		final int user = userId;
		post(e -> e.OnAnyChatEnterRoomMessage(room, 0));
		post(e -> e.OnAnyChatOnlineUserMessage(others.size(), room));
		for (AnyChatCoreSDK other : others)
			other.post(e -> e.OnAnyChatUserAtRoomMessage(user, true));
		return 0;
	}

	public int[] GetOnlineUser() {
		List<AnyChatCoreSDK> others = roomMates();
		int[] ids = new int[others.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = others.get(i).userId;
		return ids;
	}

	public String GetUserName(int id) {
		if (server != null)
			for (Map.Entry<String, Integer> entry : server.ids.entrySet())
				if (entry.getValue() == id)
					return entry.getKey();
		return null;
	}

	public int LeaveRoom(int room) {
		if (roomId != -1) {
			final int user = userId;
			for (AnyChatCoreSDK other : roomMates())
				other.post(e -> e.OnAnyChatUserAtRoomMessage(user, false));
			roomId = -1;
		}
		return 0;
	}

	public int Logout() {
		LeaveRoom(-1);
		if (userId != -1)
			server.logins.remove(userId);
		userId = -1;
		return 0;
	}

	public int Release() {
		Logout();
		server = null;
		event = null;
		if (instance == this)
			instance = null;
		return 0;
	}

	/** Opens (1) or closes (0) a user's video; only the state is kept. */
	public int UserCameraControl(int id, int open) {
		cameras.put(id, open);
		return 0;
	}

	/** Opens (1) or closes (0) a user's audio; only the state is kept. */
	public int UserSpeakControl(int id, int open) {
		speakers.put(id, open);
		return 0;
	}

	/** Not called by the app: 1 while this client has the user's video open. */
	public int GetCameraState(int id) {
		return cameras.getOrDefault(id, 0);
	}

	/** Not called by the app: 1 while this client has the user's audio open. */
	public int GetSpeakState(int id) {
		return speakers.getOrDefault(id, 0);
	}

	/** The other clients in this client's room. */
	private List<AnyChatCoreSDK> roomMates() {
		List<AnyChatCoreSDK> mates = new ArrayList<AnyChatCoreSDK>();
		if (roomId != -1)
			for (AnyChatCoreSDK client : server.logins.values())
				if (client != this && client.roomId == roomId)
					mates.add(client);
		return mates;
	}

	/** Delivers an event to whichever handler this client has when the looper runs it. */
	private void post(final Consumer<AnyChatBaseEvent> call) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (event != null)
				call.accept(event);
		});
	}
}
