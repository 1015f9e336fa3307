/*
 * Stand-in for the intercom server that commands the door units (the real one is not available
 * here). It keeps the command link (RTSP-like text on port 8002), answers log in, device list,
 * heartbeat and door opening from its settings, sends calls typed on its console, streams a clip
 * with a tone on its media link and serves the call's thumbnail over HTTP.
 *
 * Usage: java -cp target/classes intercom.IntercomServer [stubs/intercom/server.properties]
 * Console: call DEVICE | cancel DEVICE | kickout | quit
 */
package intercom;

import com.sun.net.httpserver.HttpServer;
import com.zmodo.zsight.decode.G711;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public class IntercomServer {
	private static final int AUDIO_SAMPLES = 160;
	private static final int TONE_HZ = 1000;
	private static final int TONE_AMPLITUDE = 8000;

	private final Properties settings;
	private final List<byte[]> clipFrames;
	private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
	private final List<String> printed = new CopyOnWriteArrayList<String>();
	private final List<Socket> mediaLinks = new CopyOnWriteArrayList<Socket>();
	private ServerSocket commandSocket;
	private ServerSocket mediaSocket;
	private HttpServer http;
	// The app keys replies on their CSeq (1, 66, 100, 128, 151), so announcements count from 1000.
	private int announceSeq = 1000;

	public IntercomServer(Properties settings) throws IOException {
		this.settings = settings;
		clipFrames = splitFrames(Files.readAllBytes(Paths.get(setting("clip", "stubs/intercom/clip.h264"))));
	}

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (InputStreamReader in = new InputStreamReader(
				new FileInputStream(args.length > 0 ? args[0] : "stubs/intercom/server.properties"),
				StandardCharsets.UTF_8)) {
			settings.load(in);
		}
		IntercomServer server = new IntercomServer(settings);
		server.start();
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = console.readLine()) != null && !line.trim().equals("quit"); ) {
			server.command(line.trim());
		}
		server.stop();
	}

	public void start() throws IOException {
		InetAddress local = InetAddress.getLoopbackAddress();
		commandSocket = new ServerSocket(Integer.parseInt(setting("port", "8002")), 50, local);
		mediaSocket = new ServerSocket(Integer.parseInt(setting("media.port", "8003")), 50, local);
		http = HttpServer.create(new InetSocketAddress(local, Integer.parseInt(setting("http.port", "8004"))), 0);
		final byte[] thumbnail = Files.readAllBytes(Paths.get(setting("thumbnail", "stubs/intercom/thumbnail.png")));
		http.createContext("/thumbnail.png", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "image/png");
			exchange.sendResponseHeaders(200, thumbnail.length);
			exchange.getResponseBody().write(thumbnail);
			exchange.close();
			print("thumbnail served");
		});
		http.start();
		accept(commandSocket, socket -> {
			Session session = new Session(socket);
			sessions.add(session);
			session.run();
		});
		accept(mediaSocket, this::stream);
		print("listening: command link " + getPort() + ", media link " + mediaSocket.getLocalPort()
				+ ", http " + http.getAddress().getPort() + ", " + clipFrames.size() + " clip frames");
	}

	public void stop() {
		http.stop(0);
		closeQuietly(commandSocket);
		closeQuietly(mediaSocket);
		for (Session session : sessions) {
			closeQuietly(session.socket);
		}
		for (Socket link : mediaLinks) {
			closeQuietly(link);
		}
	}

	public int getPort() {
		return commandSocket.getLocalPort();
	}

	public int getMediaPort() {
		return mediaSocket.getLocalPort();
	}

	/** Lines printed so far: what the server saw and did. */
	public List<String> printed() {
		return printed;
	}

	public int count(String text) {
		int n = 0;
		for (String line : printed) {
			if (line.contains(text)) {
				n++;
			}
		}
		return n;
	}

	/** A console line: call DEVICE, cancel DEVICE or kickout. */
	public void command(String line) {
		String[] words = line.split("\\s+");
		String device = words.length > 1 ? words[1] : "";
		if (words[0].equals("call")) {
			announce(device, "ANNOUNCE Call RTSP/1.0", "DeviceID: " + device + "\r\n"
					+ "DataBindAddress: 127.0.0.1:" + mediaSocket.getLocalPort() + "\r\n"
					+ "Thumbnail: http://127.0.0.1:" + http.getAddress().getPort() + "/thumbnail.png\r\n");
		} else if (words[0].equals("cancel")) {
			announce(device, "ANNOUNCE CancelCall RTSP/1.0", "DeviceID: " + device + "\r\n");
		} else if (words[0].equals("kickout")) {
			announce(null, "ANNOUNCE KickOut RTSP/1.0", "");
		} else if (!line.isEmpty()) {
			print("commands: call DEVICE, cancel DEVICE, kickout, quit");
		}
	}

	/** Sends an announcement to the sessions logged in to the device's account (all for null). */
	private synchronized void announce(String device, String head, String headers) {
		String owner = device == null ? null : deviceField(device, 0);
		int sent = 0;
		for (Session session : sessions) {
			if (session.account != null && (device == null || session.account.equals(owner))) {
				session.send(head + "\r\nCSeq: " + announceSeq + "\r\n" + headers + "\r\n");
				sent++;
			}
		}
		announceSeq++;
		print(head + (device == null ? "" : " " + device) + " sent to " + sent + " session(s)");
	}

	private class Session {
		final Socket socket;
		String account;

		Session(Socket socket) {
			this.socket = socket;
		}

		void run() {
			print("command link opened from port " + socket.getPort());
			try {
				InputStream in = socket.getInputStream();
				for (Map<String, String> message; (message = readMessage(in)) != null; ) {
					handle(message);
				}
			} catch (IOException e) {
				// the link broke
			}
			sessions.remove(this);
			closeQuietly(socket);
			print("command link closed from port " + socket.getPort());
		}

		void handle(Map<String, String> message) {
			String head = message.get("");
			String cseq = message.get("CSeq");
			if (head.startsWith("RTSP/1.0")) {
				// The app's answer to a call.
				print(head.contains(" 200 ") ? "call answered (CSeq " + cseq + ")"
						: head.contains(" 403 ") ? "call rejected (CSeq " + cseq + ")"
						: "app answered " + head);
			} else if (head.startsWith("POST MobileLogin ")) {
				String mobile = message.get("Mobile");
				boolean ok = mobile != null && !mobile.isEmpty()
						&& settings.getProperty("account." + mobile, "").equals(message.get("Password"));
				account = ok ? mobile : null;
				print("login " + mobile + (ok ? " accepted" : " refused"));
				reply(ok ? "200 OK" : "401 Unauthorized", cseq, "", "");
			} else if (account == null) {
				print("refused before login: " + head);
				reply("401 Unauthorized", cseq, "", "");
			} else if (head.startsWith("POST QueryDeviceList ")) {
				StringBuilder body = new StringBuilder("{\"device_list\":[");
				int n = 0;
				for (String id : devicesOf(account)) {
					body.append(n++ == 0 ? "" : ",").append("{\"device_id\":").append(json(id))
							.append(",\"name\":").append(json(deviceField(id, 1)))
							.append(",\"community_name\":").append(json(deviceField(id, 2))).append('}');
				}
				byte[] json = body.append("]}").toString().getBytes(StandardCharsets.UTF_8);
				print("device list for " + account + ": " + n + " device(s)");
				reply("200 OK", cseq, "Content-Type: application/json\r\nContent-Length: " + json.length + "\r\n",
						new String(json, StandardCharsets.UTF_8));
			} else if (head.startsWith("GET Heartbeat ")) {
				print("heartbeat from " + account);
				reply("200 OK", cseq, "NextHeartbeatInterval: " + setting("heartbeat.interval", "30000") + "\r\n", "");
			} else if (head.startsWith("POST Open ")) {
				String device = message.get("DeviceID");
				boolean ours = devicesOf(account).contains(device);
				print(ours ? "door " + device + " opened" : "open " + device + " refused");
				reply(ours ? "200 OK" : "404 Not Found", cseq, "", "");
			} else {
				print("not implemented: " + head);
				reply("501 Not Implemented", cseq, "", "");
			}
		}

		void reply(String status, String cseq, String headers, String body) {
			send("RTSP/1.0 " + status + "\r\nCSeq: " + cseq + "\r\n" + headers + "\r\n" + body);
		}

		synchronized void send(String message) {
			try {
				OutputStream out = socket.getOutputStream();
				out.write(message.getBytes(StandardCharsets.UTF_8));
				out.flush();
			} catch (IOException e) {
				print("send failed: " + e.getMessage());
			}
		}
	}

	/** Reads one message up to its empty line: the first line under "", then its headers. */
	private static Map<String, String> readMessage(InputStream in) throws IOException {
		Map<String, String> message = new LinkedHashMap<String, String>();
		StringBuilder line = new StringBuilder();
		for (int c; (c = in.read()) >= 0; ) {
			if (c != '\n') {
				if (c != '\r') {
					line.append((char) c);
				}
				continue;
			}
			if (line.length() == 0) {
				if (message.isEmpty()) {
					continue;
				}
				return message;
			}
			int colon = line.indexOf(":");
			if (message.isEmpty()) {
				message.put("", line.toString());
			} else if (colon > 0) {
				message.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			}
			line.setLength(0);
		}
		return null;
	}

	/** Streams the clip, looping, at its frame rate, with tone audio frames between video frames. */
	private void stream(Socket link) {
		mediaLinks.add(link);
		print("media link opened from port " + link.getPort());
		Thread talkBack = new Thread(() -> readTalkBack(link), "talk-back");
		talkBack.start();
		int fps = Integer.parseInt(setting("clip.fps", "10"));
		long frameMs = 1000 / fps;
		int audioPerFrame = (int) (frameMs / 20);
		long started = System.currentTimeMillis();
		int seq = 0;
		long toneSample = 0;
		try {
			OutputStream out = link.getOutputStream();
			for (long frame = 0; ; frame++) {
				byte[] video = clipFrames.get((int) (frame % clipFrames.size()));
				long pts = frame * frameMs;
				out.write(header(isKeyFrame(video) ? "00dc" : "01dc", video.length, seq++, pts));
				out.write(video);
				for (int i = 0; i < audioPerFrame; i++) {
					byte[] pcm = new byte[AUDIO_SAMPLES * 2];
					for (int s = 0; s < AUDIO_SAMPLES; s++, toneSample++) {
						short value = (short) (TONE_AMPLITUDE * Math.sin(2 * Math.PI * TONE_HZ * toneSample / 8000.0));
						pcm[2 * s] = (byte) value;
						pcm[2 * s + 1] = (byte) (value >> 8);
					}
					byte[] audio = new byte[AUDIO_SAMPLES + 4];
					G711.PCMToG711(pcm, audio, AUDIO_SAMPLES);
					out.write(header("01wb", audio.length, seq++, pts + 20 * i));
					out.write(audio);
				}
				out.flush();
				long wait = started + pts + frameMs - System.currentTimeMillis();
				if (wait > 0) {
					Thread.sleep(wait);
				}
			}
		} catch (IOException | InterruptedException e) {
			// the app closed the link
		}
		closeQuietly(link);
		mediaLinks.remove(link);
		print("media link closed from port " + link.getPort());
	}

	/** Reads the app's G.711 frames; prints how many came and their level (RMS) each second. */
	private void readTalkBack(Socket link) {
		int frames = 0;
		double sumSquares = 0;
		long samples = 0;
		try {
			DataInputStream in = new DataInputStream(link.getInputStream());
			byte[] head = new byte[4];
			byte[] pcm = new byte[1024];
			while (true) {
				in.readFully(head);
				byte[] frame = new byte[4 + (head[2] & 0xff) * 2];
				System.arraycopy(head, 0, frame, 0, 4);
				in.readFully(frame, 4, frame.length - 4);
				int n = G711.G711ToPCMMulti(frame, pcm, frame.length);
				for (int i = 0; i < n; i += 2, samples++) {
					double value = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
					sumSquares += value * value;
				}
				if (++frames % 50 == 0) {
					print("talk-back: " + frames + " frames, level " + Math.round(Math.sqrt(sumSquares / samples)));
					sumSquares = 0;
					samples = 0;
				}
			}
		} catch (EOFException e) {
			// the link closed
		} catch (IOException e) {
			// the link broke
		}
		print("talk-back ended: " + frames + " frames");
	}

	/** The 32-byte little-endian frame header: tag, frame length, sequence, pts, 12 reserved. */
	public static byte[] header(String tag, int length, int seq, long pts) {
		ByteBuffer header = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
		header.put(tag.getBytes(StandardCharsets.US_ASCII)).putInt(length).putInt(seq).putLong(pts);
		return header.array();
	}

	/** Cuts an H.264 Annex B stream into frames, each ending with its picture's slice. */
	public static List<byte[]> splitFrames(byte[] h264) {
		List<Integer> starts = new ArrayList<Integer>();
		for (int i = 0; i + 3 < h264.length; i++) {
			if (h264[i] == 0 && h264[i + 1] == 0 && h264[i + 2] == 1) {
				starts.add(i > 0 && h264[i - 1] == 0 ? i - 1 : i);
				i += 2;
			}
		}
		List<byte[]> frames = new ArrayList<byte[]>();
		int frameStart = 0;
		for (int n = 0; n < starts.size(); n++) {
			int start = starts.get(n);
			int type = h264[h264[start + 2] == 1 ? start + 3 : start + 4] & 0x1f;
			if (type == 1 || type == 5) {
				int end = n + 1 < starts.size() ? starts.get(n + 1) : h264.length;
				byte[] frame = new byte[end - frameStart];
				System.arraycopy(h264, frameStart, frame, 0, frame.length);
				frames.add(frame);
				frameStart = end;
			}
		}
		return frames;
	}

	/** Whether a frame holds a key frame (an IDR slice). */
	public static boolean isKeyFrame(byte[] frame) {
		for (int i = 0; i + 3 < frame.length; i++) {
			if (frame[i] == 0 && frame[i + 1] == 0 && frame[i + 2] == 1 && (frame[i + 3] & 0x1f) == 5) {
				return true;
			}
		}
		return false;
	}

	private List<String> devicesOf(String account) {
		List<String> devices = new ArrayList<String>();
		for (String key : settings.stringPropertyNames()) {
			if (key.startsWith("device.") && account.equals(deviceField(key.substring(7), 0))) {
				devices.add(key.substring(7));
			}
		}
		Collections.sort(devices);
		return devices;
	}

	/** A field of a device's setting, device.ID=ACCOUNT,NAME,COMMUNITY. */
	private String deviceField(String device, int index) {
		String[] fields = settings.getProperty("device." + device, "").split(",", 3);
		return index < fields.length ? fields[index].trim() : "";
	}

	private String setting(String key, String fallback) {
		return settings.getProperty(key, fallback);
	}

	private static String json(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private void print(String line) {
		System.out.println("[server] " + line);
		printed.add(line);
	}

	private interface SocketTask {
		void run(Socket socket);
	}

	private void accept(final ServerSocket server, final SocketTask task) {
		Thread acceptor = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					final Socket socket = server.accept();
					new Thread(() -> task.run(socket)).start();
				} catch (IOException e) {
					// closed
				}
			}
		}, "accept " + server.getLocalPort());
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private static void closeQuietly(java.io.Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
			// already closed
		}
	}
}
