/*
 * start opens the HTTP server on address and port, and binds a UDP socket on port 1990 to the
 * subnet's broadcast address, or to the address itself when none is found. A daemon thread answers
 * searches from a second socket on the address itself. record appends to received under the
 * object's monitor and wakes waitFor, which scans the list again until a prefix matches or time
 * runs out. A POST goes first to a handler registered for its api name. Otherwise the pairing
 * names update keyShown and paired, with hello needing the key, and any other api path gets 200.
 */
package tv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for an LG TV, on one of this machine's own addresses: answers the UDAP B-SEARCH on UDP
 * 1990 with a unicast reply whose LOCATION is its description, serves that description (model,
 * name, uuid, port, interfaces with their MACs, rodpId, MiraCast, critical task, Wi-Fi Direct
 * listen), and takes the POSTs to /udap/api/pairing (showKey, hello, hideKey, byebye) and
 * /udap/api/command. Its settings are the public fields; what it receives is printed and recorded.
 * Run on its own: java stubs/tv/tv/StandInTv.java [address [port [key]]]
 */
public class StandInTv {
	public static final int SEARCH_PORT = 1990;
	public static final String ST = "urn:schemas-udap:service:nfc-onetouch:1";
	public static final String DESCRIPTION = "/udap/api/description";

	/** Answers one api call by its name with an HTTP status; body is the whole request. */
	public interface CommandHandler {
		int handle(String name, String body);
	}

	public String address;
	public int port = 8080;
	public String key = "123456";
	public String friendlyName = "LG TV";
	public String modelName = "42LM7600";
	public String uuid = "udap-tv-0001";
	public String rodpId = "rodp-0001";
	public String ethMac = "00:e0:91:00:00:01";
	public String wlanMac = "00:e0:91:00:00:02";
	/** The interface reported running: "eth0" or "wlan0". */
	public String activeInterface = "eth0";
	/** "NC4.0 SU1" for a NetCast SU model; null leaves it out. */
	public String tvEvent = null;
	public String miraCastStatus = "enable";
	public String miraCastId = "wfd-0001";
	public boolean criticalTask = false;
	public boolean wifiDirectListen = true;

	/** "B-SEARCH", "description", then "<api type> <name>[ <value>]" per POST, in order. */
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	public volatile boolean keyShown = false;
	public volatile boolean paired = false;

	private final Map<String, CommandHandler> mHandlers = new ConcurrentHashMap<String, CommandHandler>();
	private HttpServer mServer;
	private ExecutorService mExecutor;
	private DatagramSocket mSearchSocket;
	private DatagramSocket mReplySocket;

	public StandInTv(String address) {
		this.address = address;
	}

	/** A handler for an api name, pairing or command, in place of the built-in answer. */
	public void setCommandHandler(String command, CommandHandler handler) {
		mHandlers.put(command, handler);
	}

	public void start() throws IOException {
		InetAddress own = InetAddress.getByName(address);
		mExecutor = Executors.newCachedThreadPool();
		mServer = HttpServer.create(new InetSocketAddress(own, port), 0);
		mServer.createContext("/", this::serve);
		mServer.setExecutor(mExecutor);
		mServer.start();
		// B-SEARCH comes as a broadcast on the subnet: listen on its broadcast address, shared
		// with other TVs there; answer from the own address
		mSearchSocket = new DatagramSocket(null);
		mSearchSocket.setReuseAddress(true);
		mSearchSocket.bind(new InetSocketAddress(broadcastOf(own), SEARCH_PORT));
		mReplySocket = new DatagramSocket(new InetSocketAddress(own, 0));
		Thread search = new Thread(this::answerSearches, "tv-search-" + address);
		search.setDaemon(true);
		search.start();
		System.out.println("tv " + address + ": on udp " + SEARCH_PORT + " and http " + port);
	}

	public void stop() {
		if (mSearchSocket != null) mSearchSocket.close();
		if (mReplySocket != null) mReplySocket.close();
		if (mServer != null) mServer.stop(0);
		if (mExecutor != null) mExecutor.shutdownNow();
	}

	/** Waits up to millis for a received entry starting with prefix. */
	public synchronized boolean waitFor(String prefix, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			for (String entry : received) {
				if (entry.startsWith(prefix)) return true;
			}
			long left = end - System.currentTimeMillis();
			if (left <= 0) return false;
			wait(left);
		}
	}

	private synchronized void record(String entry, String detail) {
		received.add(entry);
		notifyAll();
		System.out.println("tv " + address + ": " + entry + (detail == null ? "" : "  " + detail));
	}

	private static InetAddress broadcastOf(InetAddress own) throws IOException {
		NetworkInterface nif = NetworkInterface.getByInetAddress(own);
		if (nif != null) {
			for (InterfaceAddress ia : nif.getInterfaceAddresses()) {
				if (own.equals(ia.getAddress()) && ia.getBroadcast() != null) return ia.getBroadcast();
			}
		}
		return own;
	}

	private void answerSearches() {
		byte[] buf = new byte[1024];
		while (!mSearchSocket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				mSearchSocket.receive(packet);
				String query = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
				if (!query.startsWith("B-SEARCH") || !query.replace(" ", "").contains("ST:" + ST)) continue;
				record("B-SEARCH", "from " + packet.getAddress().getHostAddress());
				String reply = "HTTP/1.1 200 OK\r\n"
						+ "LOCATION: http://" + address + ":" + port + DESCRIPTION + "\r\n"
						+ "ST: " + ST + "\r\n"
						+ "SERVER: Linux UDAP/2.0 StandInTv\r\n"
						+ "CACHE-CONTROL: max-age=1800\r\n\r\n";
				byte[] data = reply.getBytes(StandardCharsets.UTF_8);
				mReplySocket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
			} catch (IOException e) {
				if (!mSearchSocket.isClosed()) System.out.println("tv " + address + ": search " + e);
			}
		}
	}

	private void serve(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if ("GET".equals(exchange.getRequestMethod()) && DESCRIPTION.equals(path)) {
				record("description", exchange.getRequestHeaders().getFirst("User-Agent"));
				send(exchange, 200, description());
			} else if ("POST".equals(exchange.getRequestMethod()) && path.startsWith("/udap/api/")) {
				String type = tag(body, "api type=\"([^\"]*)\"");
				String name = tag(body, "<name>(.*?)</name>");
				String value = tag(body, "<value>(.*?)</value>");
				record(type + " " + name + (value == null ? "" : " " + value), body);
				int status = answer(path, name, value, body);
				if (status > 0) send(exchange, status, envelope(status));
			} else {
				send(exchange, 404, envelope(404));
			}
		} finally {
			exchange.close();
		}
	}

	/** The status for an api call; 0 or less sends no answer. */
	private int answer(String path, String name, String value, String body) {
		CommandHandler handler = name == null ? null : mHandlers.get(name);
		if (handler != null) return handler.handle(name, body);
		if (!path.equals("/udap/api/pairing")) return 200;
		if ("showKey".equals(name)) {
			keyShown = true;
			System.out.println("tv " + address + ": pairing key on screen: " + key);
		} else if ("hideKey".equals(name)) {
			keyShown = false;
		} else if ("hello".equals(name)) {
			if (!key.equals(value)) return 401;
			keyShown = false;
			paired = true;
		} else if ("byebye".equals(name)) {
			paired = false;
		} else {
			return 400;
		}
		return 200;
	}

	private static String tag(String body, String regex) {
		Matcher m = Pattern.compile(regex).matcher(body);
		return m.find() ? m.group(1) : null;
	}

	private static String envelope(int status) {
		String detail = status == 200 ? "OK" : status == 401 ? "Unauthorized" : "Error";
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><envelope><ROAPError>" + status
				+ "</ROAPError><ROAPErrorDetail>" + detail + "</ROAPErrorDetail></envelope>";
	}

	/** The description the phone reads: per interface its state, then name, then hwaddr. */
	public String description() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><envelope><device>");
		sb.append("<modelName>").append(modelName).append("</modelName>");
		sb.append("<friendlyName>").append(friendlyName).append("</friendlyName>");
		sb.append("<uuid>").append(uuid).append("</uuid>");
		if (tvEvent != null) sb.append("<tvEvent>").append(tvEvent).append("</tvEvent>");
		sb.append("</device><port>").append(port).append("</port><extension><interfaceList>");
		appendInterface(sb, "eth0", ethMac);
		appendInterface(sb, "wlan0", wlanMac);
		sb.append("</interfaceList>");
		sb.append("<rodpId>").append(rodpId).append("</rodpId>");
		sb.append("<MiraCastStatus>").append(miraCastStatus).append("</MiraCastStatus>");
		sb.append("<MiraCastId>").append(miraCastId).append("</MiraCastId>");
		sb.append("<CriticalTask>").append(criticalTask).append("</CriticalTask>");
		sb.append("<WiFiDirectListen>").append(wifiDirectListen ? "enable" : "disable").append("</WiFiDirectListen>");
		return sb.append("</extension></envelope>").toString();
	}

	private void appendInterface(StringBuilder sb, String name, String mac) {
		if (mac == null) return;
		sb.append("<interface><state>").append(name.equals(activeInterface) ? "running" : "stopped")
				.append("</state><name>").append(name).append("</name><hwaddr>").append(mac).append("</hwaddr></interface>");
	}

	private static void send(HttpExchange exchange, int status, String text) throws IOException {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}

	public static void main(String[] args) throws Exception {
		StandInTv tv = new StandInTv(args.length > 0 ? args[0] : "127.0.0.1");
		if (args.length > 1) tv.port = Integer.parseInt(args[1]);
		if (args.length > 2) tv.key = args[2];
		tv.start();
		Thread.currentThread().join();
	}
}
