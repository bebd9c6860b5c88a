package net.valrivio.sail.onechat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import net.valrivio.sail.GlobalApplication;
import net.valrivio.sail.Logger2;
import net.valrivio.sail.onechat.api.OneChatRequest;
import net.valrivio.sail.onechat.logholder.ChatLogHolder;
import net.valrivio.sail.onechat.logholder.ChatClientConnectedEvent;
import net.valrivio.sail.onechat.model.ChatLog;
import net.valrivio.sail.ui.JsonUtils;

import org.json.JSONObject;

/**
 * The live channel of the one chat room: a long poll on the chat server. New logs arrive on the
 * bus as ChatLogHolder, and every (re)connection is announced with a ChatClientConnectedEvent so the
 * room reloads what it may have missed.
 *
 * Protocol: GET {OneChatRequest.host()}/onechat/live[?last_id=<n>] with OneChatRequest.headers(),
 * so the server knows the user and the user's room. The answer is JSON
 * {"result":"ok","list":[logs],"last_id":<n>}; a log is {log_id, room_id, user_id, creation_time, message, etc} as in get_chat_log, oldest
 * first, and "last_id" (optional) is the newest log_id the answer covers (default: the newest
 * log_id in the list).
 * - Without last_id (connect) the server should answer at once. Its list is not shown: the room
 *   reloads its log on the ChatClientConnectedEvent instead.
 * - With last_id the server holds the request up to 25 s until the user's room has logs with
 *   log_id > last_id and returns those; with nothing new it returns an empty list.
 * A result other than "ok", another HTTP status or a network error drops the connection; the
 * client tries again after 3 s.
 */
public class ChatClient {
	private static final int WAIT_SECONDS = 25;
	private static final long RETRY_DELAY_MS = 3000;

	private static Thread pollThread;

	/**
	 * Connects and identifies the user, unless the channel is already open. Safe to call before
	 * every load and send.
	 */
	public static synchronized void sendInitUser() {
		if (pollThread != null && pollThread.isAlive()) {
			return;
		}
		pollThread = new Thread("ChatClient") {
			@Override
			public void run() {
				pollLoop(this);
			}
		};
		pollThread.setDaemon(true);
		pollThread.start();
	}

	/**
	 * Closes the channel. A poll in flight is dropped and its answer ignored.
	 */
	public static synchronized void close() {
		if (pollThread != null) {
			pollThread.interrupt();
			pollThread = null;
		}
	}

	private static synchronized boolean isCurrent(Thread thread) {
		return pollThread == thread && !thread.isInterrupted();
	}

	private static void pollLoop(Thread self) {
		long lastId = -1;
		while (isCurrent(self)) {
			try {
				JSONObject json = poll(lastId);
				if (!isCurrent(self)) break;

				ArrayList<ChatLog> logs = JsonUtils.parseJsonArray(ChatLog.class, json.optJSONArray("list"));
				long newest = Math.max(lastId, 0);
				for (ChatLog log : logs) {
					if (log != null) newest = Math.max(newest, log.log_id);
				}

				if (lastId < 0) {
					lastId = json.optLong("last_id", newest);
					Logger2.log("ChatClient connected, last_id " + lastId);
					GlobalApplication.postEvent(new ChatClientConnectedEvent());
				} else {
					lastId = json.optLong("last_id", newest);
					for (ChatLog log : logs) {
						if (log != null) {
							GlobalApplication.postEvent(new ChatLogHolder(log));
						}
					}
				}
			} catch (Exception e) {
				if (!isCurrent(self)) break;
				Logger2.log("ChatClient disconnected: " + e);
				// The next success counts as a new connection.
				lastId = -1;
				try {
					Thread.sleep(RETRY_DELAY_MS);
				} catch (InterruptedException ie) {
					break;
				}
			}
		}
	}

	private static JSONObject poll(long lastId) throws Exception {
		String query = lastId >= 0 ? "?last_id=" + lastId : "";
		HttpURLConnection con = (HttpURLConnection) new URL(OneChatRequest.host() + "/onechat/live" + query).openConnection();
		try {
			con.setConnectTimeout(10000);
			// The server holds a poll up to WAIT_SECONDS.
			con.setReadTimeout((WAIT_SECONDS + 10) * 1000);
			for (Map.Entry<String, String> header : OneChatRequest.headers().entrySet()) {
				con.setRequestProperty(header.getKey(), header.getValue());
			}

			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("poll status " + con.getResponseCode());
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = con.getInputStream();
			try {
				byte[] buffer = new byte[4 * 1024];
				int len;
				while ((len = in.read(buffer)) != -1) {
					body.write(buffer, 0, len);
				}
			} finally {
				in.close();
			}
			JSONObject json = new JSONObject(body.toString("UTF-8"));
			if (!"ok".equals(json.optString("result"))) {
				throw new Exception("poll result " + json.optString("result"));
			}
			return json;
		} finally {
			con.disconnect();
		}
	}
}
