package stubs;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the music tagging service, a server that cannot be had: an HTTP server on
 * 127.0.0.1 serving the paths the packed resources name (config, recognise, result, list, prices,
 * order, addons, user, subscribe, unsubscribe) and /cover, from the data file stubs/catalog.txt,
 * answering in the format described on unnamed.ServiceResponse. Recognition is real: the uploaded
 * WAV's dominant tone is compared with each track's tone. Billing is not there: order and
 * subscribe answer "unpaid", nothing is charged and no subscription becomes active.
 * Settings: port = args[0] or -Dservice.port (18080); -Dservice.data (stubs/catalog.txt);
 * -Dservice.upgrade=URL offers an upgrade.
 */
public final class Service {
	private final Map<String, String> head = new HashMap<>();
	private final List<Map<String, String>> items = new ArrayList<>();
	/** Recognition id to the track recognised, or to null for no match. */
	private final Map<String, Map<String, String>> results = new HashMap<>();
	private Map<String, String> pending;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("service.port", 18080);
		System.out.println("service stand-in on http://127.0.0.1:" + start(port).getAddress().getPort());
	}

	/** Starts a stand-in with fresh state; port 0 takes a free port. */
	public static HttpServer start(int port) throws IOException {
		Service s = new Service();
		Map<String, String> target = s.head;
		for (String line : Files.readAllLines(Paths.get(System.getProperty("service.data", "stubs/catalog.txt")), UTF_8)) {
			line = line.trim();
			if (line.startsWith("[")) {
				s.items.add(target = new LinkedHashMap<>());
				target.put("[", line.substring(1, line.length() - 1));
			} else if (line.indexOf('=') > 0 && !line.startsWith("#")) {
				target.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
			}
		}
		HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		h.createContext("/", s::handle);
		h.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		}));
		h.start();
		return h;
	}

	private synchronized void handle(HttpExchange x) throws IOException {
		Map<String, String> p = new HashMap<>();
		form(x.getRequestURI().getRawQuery(), p);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = x.getRequestBody();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) {
			body.write(b, 0, n);
		}
		String type = x.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			form(new String(body.toByteArray(), ISO_8859_1), p);
		}
		String path = x.getRequestURI().getPath();
		System.out.println(x.getRequestMethod() + " " + path + " " + p.keySet());
		Map<String, String> track = find("track", "id", p.get("id"));
		byte[] out;
		if (path.equals("/cover") && track != null) {
			out = png(track, 64);
			x.getResponseHeaders().set("Content-Type", "image/png");
		} else {
			out = answer(path, p, body.toByteArray(), track, "http://" + x.getRequestHeaders().getFirst("Host"))
					.getBytes(UTF_8);
			x.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		}
		x.sendResponseHeaders(200, out.length);
		x.getResponseBody().write(out);
		x.close();
	}

	private String answer(String path, Map<String, String> p, byte[] body, Map<String, String> track, String base) {
		StringBuilder a = new StringBuilder();
		Map<String, String> addon = find("addon", "name", p.get("item"));
		switch (path) {
		case "/config":
			return config(p);
		case "/recognise":
			try {
				String id = String.valueOf(results.size() + 1);
				results.put(id, recognise(body));
				return "id=" + id + "\n";
			} catch (RuntimeException e) {
				return "error=400\nmessage=" + e.getMessage() + "\n";
			}
		case "/result":
			if (!results.containsKey(p.get("id"))) {
				break;
			}
			track = results.get(p.get("id"));
			if (track == null) {
				return "status=nomatch\n";
			}
			track(a.append("status=match\n"), track, base, true);
			return addons(a, track, base);
		case "/list":
			for (Map<String, String> t : select("track", null, null)) {
				track(a, t, base, false);
			}
			return a.toString();
		case "/addons":
			return track == null ? "error=404\nmessage=no track " + p.get("id") + "\n" : addons(a, track, base);
		case "/prices":
			return addon == null || addon.get("price") == null ? ""
					: "[price]\nitem=" + addon.get("name") + "\nprice=" + addon.get("price") + "\n";
		case "/order":
			return addon == null ? "error=404\nmessage=no add-on " + p.get("item") + "\n"
					: "status=unpaid\nmessage=The order of " + addon.get("name")
							+ " is left unpaid: there is no billing here, nothing was charged.\n";
		case "/user":
			return account(a);
		case "/subscribe":
			Map<String, String> plan = find("plan", "level", p.get("level"));
			if (plan == null) {
				return "error=404\nmessage=no plan at level " + p.get("level") + "\n";
			}
			pending = new LinkedHashMap<>(plan);
			pending.put("published", LocalDate.now().toString());
			return "status=unpaid\nmessage=The plan " + plan.get("guid")
					+ " is pending and unpaid: there is no billing here, nothing was charged.\n";
		case "/unsubscribe":
			return "status=unpaid\nmessage=There is no billing here: no subscription was changed.\n";
		}
		return "error=404\nmessage=nothing at " + path + " " + p + "\n";
	}

	/** Checks what register() sends and answers the keys it reads. */
	private String config(Map<String, String> p) {
		String[] needed = { "modelName", "modelVersion", "imsi", "applicationIdentifier", "appName", "appVersion" };
		for (String k : needed) {
			if (p.get(k) == null) {
				return "error=400\nmessage=missing " + k + "\n";
			}
		}
		String a = !head.get("service").equals(p.get("service")) ? "messageko=unknown service " + p.get("service") + "\n"
				: "service=" + p.get("service") + "\nguid=user-"
						+ Integer.toHexString((p.get("imsi") + p.get("modelName") + p.get("applicationIdentifier")).hashCode())
						+ "\nmessageok=Registered " + p.get("appName") + " " + p.get("appVersion") + "\n";
		String upgrade = System.getProperty("service.upgrade");
		return upgrade == null ? a : a + "upgrade=" + upgrade + "\n";
	}

	/** The account: no subscription is active and no plan is billed; a subscribed plan stays pending. */
	private String account(StringBuilder a) {
		if (pending != null) {
			block(a, "pending", pending);
		}
		for (Map<String, String> plan : select("plan", null, null)) {
			block(a, "plan", plan);
		}
		return a.toString();
	}

	private static void block(StringBuilder a, String kind, Map<String, String> item) {
		a.append('[').append(kind).append("]\n");
		for (Map.Entry<String, String> e : item.entrySet()) {
			if (!e.getKey().equals("[")) {
				a.append(e.getKey()).append('=').append(e.getValue()).append('\n');
			}
		}
	}

	private static void track(StringBuilder a, Map<String, String> t, String base, boolean art) {
		a.append("[track]\nid=").append(t.get("id")).append("\nartist=").append(t.get("artist")).append("\ntitle=")
				.append(t.get("title")).append("\ncoverurl=").append(base).append("/cover?id=").append(t.get("id"))
				.append('\n');
		if (art) {
			a.append("cover=").append(Base64.getEncoder().encodeToString(png(t, 64))).append("\nthumb=")
					.append(Base64.getEncoder().encodeToString(png(t, 16))).append('\n');
		}
	}

	private String addons(StringBuilder a, Map<String, String> t, String base) {
		for (Map<String, String> i : select("addon", "track", t.get("id"))) {
			a.append("[addon]\nname=").append(i.get("name")).append("\nkind=").append(i.get("kind")).append("\nmime=")
					.append(i.get("mime")).append('\n');
			if (i.get("url") != null) {
				a.append("url=").append(base).append(i.get("url")).append('\n');
			}
		}
		return a.toString();
	}

	/** The track whose tone lies nearest the upload's dominant tone, within 15 Hz, or null. */
	private Map<String, String> recognise(byte[] wav) {
		double tone = dominantTone(wav);
		double tolerance = 15;
		Map<String, String> best = null;
		for (Map<String, String> t : select("track", null, null)) {
			double d = Math.abs(Double.parseDouble(t.get("tone")) - tone);
			if (d <= tolerance) {
				tolerance = d;
				best = t;
			}
		}
		return best;
	}

	/**
	 * The strongest frequency (50 Hz to 4 kHz in 5 Hz steps, Goertzel over blocks of 1/5 s, the
	 * first 2 s) of a PCM WAV's first channel; -1 when none stands out (silence, noise).
	 */
	private static double dominantTone(byte[] w) {
		ByteBuffer b = ByteBuffer.wrap(w).order(ByteOrder.LITTLE_ENDIAN);
		int channels = 0, rate = 0, bits = 0, at = 12, len = 0;
		for (; at + 8 <= w.length; at += 8 + len + (len & 1)) {
			len = b.getInt(at + 4);
			String id = new String(w, at, 4, ISO_8859_1);
			if (id.equals("fmt ")) {
				channels = b.getShort(at + 10);
				rate = b.getInt(at + 12);
				bits = b.getShort(at + 22);
			} else if (id.equals("data")) {
				break;
			}
		}
		if (w.length < 12 || !new String(w, 0, 4, ISO_8859_1).equals("RIFF") || rate == 0 || bits != 8 && bits != 16
				|| at + 8 > w.length) {
			throw new IllegalArgumentException("not a PCM WAV file");
		}
		// A recording sent while it was made may give no true data length: then the data runs to the end.
		int end = len <= 0 || at + 8 + len > w.length ? w.length : at + 8 + len;
		int frame = channels * bits / 8, n = (end - at - 8) / frame;
		double[] s = new double[n];
		for (int i = 0; i < n; i++) {
			int o = at + 8 + i * frame;
			s[i] = bits == 16 ? b.getShort(o) : (w[o] & 0xff) - 128;
		}
		int block = Math.min(rate / 5, n);
		double best = -1, bestPower = 0, sum = 0;
		int count = 0;
		for (int f = 50; f <= Math.min(4000, rate / 2 - 50); f += 5, count++) {
			double power = 0;
			for (int from = 0; from + block <= n && from < 10 * block && block > 0; from += block) {
				double c = 2 * Math.cos(2 * Math.PI * f / rate), s1 = 0, s2 = 0;
				for (int i = from; i < from + block; i++) {
					double t = s[i] + c * s1 - s2;
					s2 = s1;
					s1 = t;
				}
				power += s1 * s1 + s2 * s2 - c * s1 * s2;
			}
			sum += power;
			if (power > bestPower) {
				bestPower = power;
				best = f;
			}
		}
		return bestPower > 10 * sum / count ? best : -1;
	}

	private static byte[] png(Map<String, String> t, int size) {
		BufferedImage i = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < size * size; x++) {
			i.setRGB(x % size, x / size, Integer.parseInt(t.get("colour"), 16));
		}
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		try {
			ImageIO.write(i, "png", o);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return o.toByteArray();
	}

	private Map<String, String> find(String kind, String key, String value) {
		List<Map<String, String>> v = select(kind, key, value);
		return v.isEmpty() ? null : v.get(0);
	}

	private List<Map<String, String>> select(String kind, String key, String value) {
		List<Map<String, String>> v = new ArrayList<>();
		for (Map<String, String> i : items) {
			if (kind.equals(i.get("[")) && (key == null || i.get(key) != null && i.get(key).equals(value))) {
				v.add(i);
			}
		}
		return v;
	}

	private static void form(String q, Map<String, String> p) throws IOException {
		for (String kv : q == null ? new String[0] : q.split("&")) {
			if (kv.indexOf('=') > 0) {
				p.put(URLDecoder.decode(kv.substring(0, kv.indexOf('=')), "UTF-8"),
						URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), "UTF-8"));
			}
		}
	}
}
