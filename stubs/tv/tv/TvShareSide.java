package tv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketClientFactory;

/**
 * The stand-in TV's share side, hooked to a StandInTv by its command hook: answers the command
 * startTagon with startTagonStatus and opens the web socket to the address it names, sends
 * heartbeats, and on a push fetches the CU URL as the TV's player does (a photo: the file; a
 * video: the playlist, then its pieces in order while playing) and reports control play with the
 * position. It obeys the phone's control messages; a run makes it send pause, seek, stop, exit or
 * error, or close the socket. What it does is recorded in the TV's received list: "socket open",
 * "<PN> <CT> <CM or CU>" per message, "fetched <url>", "play <second>", "socket close".
 */
public class TvShareSide implements WebSocket.OnTextMessage {
	private static final long HEARTBEAT_MILLIS = 3000;

	public volatile int startTagonStatus = 200;
	/** The last photo, or other file pushed whole, fetched. */
	public volatile byte[] photo;
	/** Seconds of video fetched since the last push, by the playlist's #EXTINF. */
	public volatile double played;
	/** play, pause, stop or exit, as the last control left it. */
	public volatile String state = "stop";

	private final StandInTv mTv;
	private final ObjectMapper mMapper = new ObjectMapper();
	private volatile WebSocket.Connection mConnection;
	private volatile int mPush;

	public TvShareSide(StandInTv tv) {
		mTv = tv;
		tv.setCommandHandler("startTagon", this::startTagon);
	}

	private int startTagon(String name, String body) {
		Matcher address = Pattern.compile("<executeArgument>(.*?)</executeArgument>").matcher(body);
		if (startTagonStatus == 200 && address.find()) {
			new Thread(() -> open(address.group(1)), "tv-socket").start();
		}
		return startTagonStatus;
	}

	private void open(String address) {
		WebSocketClientFactory factory = new WebSocketClientFactory();
		try {
			factory.start();
			mConnection = factory.newWebSocketClient().open(new URI("ws://" + address + "/"), this, 5, TimeUnit.SECONDS);
			for (int beat = 1; mConnection.isOpen(); beat++) {
				mConnection.sendMessage("heartbeat " + beat);
				Thread.sleep(HEARTBEAT_MILLIS);
			}
			factory.stop();
		} catch (Exception e) {
			record("socket " + e, null);
		}
	}

	/** The TV's control message (pause, seek, stop, exit, play) at second, or "error". */
	public void send(String command, int second) throws IOException {
		String message = "error".equals(command) ? "{\"PN\":\"error\",\"CT\":\"video\"}"
				: "{\"PN\":\"control\",\"CT\":\"video\",\"CM\":\"" + command + "\",\"TS\":\"" + second + "\"}";
		if (!"error".equals(command)) {
			state = command;
		}
		sendText(message);
	}

	/** Any text on the web socket, as the TV sends it. */
	public void sendText(String message) throws IOException {
		mConnection.sendMessage(message);
	}

	/** The TV leaves: closes the web socket. */
	public void close() {
		mConnection.close();
	}

	public void onOpen(Connection connection) {
		record("socket open", null);
	}

	public void onClose(int closeCode, String message) {
		record("socket close", null);
	}

	public void onMessage(String data) {
		if (data.startsWith("heartbeat") || data.equals("check_alive")) return;
		try {
			@SuppressWarnings("unchecked")
			Map<String, String> message = mMapper.readValue(data, Map.class);
			String packet = message.get("PN");
			boolean push = "push".equals(packet);
			record(packet + " " + message.get("CT") + " " + message.get(push ? "CU" : "CM"), data);
			if (push) {
				int id = ++mPush;
				state = "play";
				new Thread(() -> play(id, message), "tv-player").start();
			} else if ("control".equals(packet)) {
				state = message.get("CM");
			}
		} catch (IOException e) {
			record("bad message " + data, e.toString());
		}
	}

	/** Plays a push until its end, a stop or exit, or the next push; pieces wait while paused. */
	private void play(int id, Map<String, String> message) {
		try {
			String url = message.get("CU");
			String second = message.get("TS") == null ? "0" : message.get("TS");
			if (!url.endsWith(".m3u8")) {
				photo = fetch(url);
				report(message.get("CT"), second);
				return;
			}
			played = 0;
			List<String> fetched = new ArrayList<String>();
			boolean ended = false;
			while (!ended && id == mPush && !state.equals("stop") && !state.equals("exit")) {
				String playlist = new String(fetch(url), StandardCharsets.UTF_8);
				ended = playlist.contains("#EXT-X-ENDLIST");
				Matcher piece = Pattern.compile("#EXTINF:([0-9.]+),\\s*(\\S+)").matcher(playlist);
				while (piece.find() && id == mPush && !state.equals("pause")) {
					if (fetched.contains(piece.group(2))) continue;
					fetch(piece.group(2));
					fetched.add(piece.group(2));
					played += Double.parseDouble(piece.group(1));
					if (fetched.size() == 1) report("video", second);
				}
				if (!ended || state.equals("pause")) {
					ended = false;
					Thread.sleep(500);
				}
			}
		} catch (Exception e) {
			record("player " + e, null);
		}
	}

	private void report(String type, String second) throws IOException {
		record("play " + second, null);
		mConnection.sendMessage("{\"PN\":\"control\",\"CT\":\"" + type + "\",\"CM\":\"play\",\"TS\":\"" + second + "\"}");
	}

	private byte[] fetch(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			if (!url.endsWith(".m3u8")) record("fetched " + url, out.size() + " bytes");
			return out.toByteArray();
		}
	}

	private void record(String entry, String detail) {
		synchronized (mTv) {
			mTv.received.add(entry);
			mTv.notifyAll();
		}
		System.out.println("tv " + mTv.address + ": " + entry + (detail == null ? "" : "  " + detail));
	}
}
