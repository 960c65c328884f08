// Stand-in for the Mobizines server (sync, templates, editions, adverts, connectivity file, Sudoku
// scores). Builds every reply from the request and from the content folder, in the byte layouts the
// program's parsers read. Start: java -cp target/classes stubs.MobizinesServer 8099 stubs/content
package stubs;

import com.sun.net.httpserver.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.GZIPOutputStream;

public class MobizinesServer implements HttpHandler {
	final File dir;
	final Properties server = new Properties();
	final Map<String, Set<String>> subs = new HashMap<>(); // customer id -> subscribed app ids
	final Map<String, Set<String>> sent = new HashMap<>(); // customer id -> messages already sent
	final Map<String, List<String>> reports = new HashMap<>(); // customer id -> package reports
	final List<String[]> scores = new ArrayList<>(); // level, name, seconds
	int nextId = 1000, qid = 0;

	MobizinesServer(File dir) throws IOException {
		this.dir = dir;
		server.load(new FileInputStream(new File(dir, "server.properties")));
	}

	public static void main(String[] a) throws IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(a[0])), 0);
		s.createContext("/", new MobizinesServer(new File(a[1])));
		s.start();
		System.out.println("Mobizines stand-in on 127.0.0.1:" + a[0]);
	}

	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), q = String.valueOf(ex.getRequestURI().getQuery());
		String host = ex.getRequestURI().getHost() != null ? ex.getRequestURI().getHost() : ex.getRequestHeaders().getFirst("Host");
		String body = new String(readAll(ex.getRequestBody()), "ISO-8859-1");
		System.out.println(ex.getRequestMethod() + " " + host + path + (body.isEmpty() ? "" : "\n" + body));
		byte[] out = null;
		try {
			if (path.endsWith("/conncheck.dat")) out = Files.readAllBytes(new File(dir, "conncheck.dat").toPath());
			else if (path.equals("/sudoku")) out = score(body).getBytes("ISO-8859-1");
			else if (body.contains("<sync")) out = sync(body).getBytes("ISO-8859-1");
			else if (path.startsWith("/templates")) out = pack(templates());
			else if (path.startsWith("/edition/")) out = pack(archive(path.substring(9)));
			else if (path.startsWith("/file/")) out = pack(records(path.substring(6)));
			else if (q.contains("cmd=edition")) out = archive(attr(q, "appid", "="));
		} catch (Exception e) {
			e.printStackTrace();
		}
		ex.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
		if (out != null) ex.getResponseBody().write(out);
		ex.close();
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) b.write(buf, 0, n);
		return b.toByteArray();
	}

	static String attr(String tag, String name, String sep) {
		Matcher m = Pattern.compile("\\b" + name + sep + "\"?([^\",&\\s>]*)").matcher(tag);
		return m.find() ? m.group(1) : null;
	}

	boolean gzip() { return Boolean.parseBoolean(server.getProperty("compressed", "false")); }

	byte[] pack(byte[] b) throws IOException {
		if (!gzip()) return b;
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		try (GZIPOutputStream z = new GZIPOutputStream(o)) { z.write(b); }
		return o.toByteArray();
	}

	// ---- sync ----
	String sync(String xml) throws IOException {
		StringBuilder r = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<sync_reply>\n");
		String root = xml.substring(xml.indexOf("<sync"), xml.indexOf('>', xml.indexOf("<sync")) + 1);
		String cust = attr(root, "customer_id", "="), app = attr(root, "appid", "=");
		if (cust == null || cust.startsWith("T") || xml.contains("<register")) {
			cust = "C" + nextId++;
			r.append("<syncitem command=\"register\" customerid=\"").append(cust).append("\" />\n");
		}
		Set<String> mine = subs.computeIfAbsent(cust, k -> new LinkedHashSet<>());
		List<String> rep = reports.computeIfAbsent(cust, k -> new ArrayList<>());
		List<String> apps = new ArrayList<>();
		Matcher m = Pattern.compile("<syncitem command=\"(\\w+)\"([^>]*)>").matcher(xml);
		while (m.find()) {
			String cmd = m.group(1), id = attr(m.group(2), "appid", "=");
			if (cmd.equals("add") && exists(id)) mine.add(id);
			else if (cmd.equals("remove")) mine.remove(id);
			else if (cmd.equals("unsubscribeall")) { mine.clear(); rep.clear(); sent.remove(cust); }
			else if (cmd.equals("templates")) apps.add("templates");
		}
		Matcher f = Pattern.compile("<\\s*file status=\"(\\w+)\" q_id=\"([^\"]*)\"").matcher(xml);
		while (f.find()) rep.add(f.group(1) + " " + f.group(2));
		Matcher ev = Pattern.compile("<event [^>]*>").matcher(xml); // tracking: page views, clicks, impressions, dismissals
		while (ev.find()) rep.add(ev.group());
		if ("0".equals(app)) apps.addAll(mine);
		else if (exists(app)) { mine.add(app); apps.add(app); }
		System.out.println("customer " + cust + " subscribed " + mine + ", reports " + rep);
		for (String a : apps) {
			boolean t = a.equals("templates");
			if (t && mobizines().isEmpty()) continue; // nothing in stock
			String c = "\" compressed=\"" + gzip() + "\" />\n";
			r.append("<idp_details app_id=\"").append(a).append("\" url=\"http://mags.example/").append(t ? "templates" : "edition/" + a)
					.append("\" q_id=\"Q").append(++qid).append(t ? "" : "\" successmessage=\"" + load(a).getProperty("name") + " is now up to date.").append(c);
			if (!t) r.append("<idp_details app_id=\"").append(a).append("\" url=\"http://mags.example/file/").append(a).append("\" q_id=\"Q").append(++qid).append(c);
		}
		if (app != null) { // server messages (content/messages.xml), each sent once per customer
			File mf = new File(dir, "messages.xml");
			if (mf.exists()) for (String l : Files.readAllLines(mf.toPath()))
				if (!l.trim().isEmpty() && !l.startsWith("#") && sent.computeIfAbsent(cust, k -> new HashSet<>()).add(l)) r.append(l).append('\n');
			r.append("<sync_response nst=\"").append(server.getProperty("nst", "0")).append("\" nsappid=\"").append(app)
					.append(server.containsKey("nsurl") ? "\" nsurl=\"" + server.getProperty("nsurl") : "").append("\" />\n");
		}
		return r.append("</sync_reply>").toString();
	}

	// ---- content ----
	List<String> mobizines() {
		List<String> l = new ArrayList<>();
		for (String n : new TreeSet<>(Arrays.asList(dir.list()))) if (n.endsWith(".mob")) l.add(n.substring(0, n.length() - 4));
		return l;
	}

	boolean exists(String id) { return id != null && new File(dir, id + ".mob").exists(); }

	/** Header lines key=value, then pages: "== type heading" followed by lines of '|' fields. */
	Properties load(String id) throws IOException {
		Properties p = new Properties();
		List<List<String>> pages = new ArrayList<>();
		for (String l : Files.readAllLines(new File(dir, id + ".mob").toPath(), java.nio.charset.StandardCharsets.ISO_8859_1)) {
			if (l.startsWith("== ")) pages.add(new ArrayList<>(Collections.singletonList(l.substring(3))));
			else if (!pages.isEmpty()) { if (!l.isEmpty()) pages.get(pages.size() - 1).add(l); }
			else if (l.contains("=") && !l.startsWith("#")) p.setProperty(l.substring(0, l.indexOf('=')).trim(), l.substring(l.indexOf('=') + 1).trim());
		}
		p.put("pages", pages);
		return p;
	}

	@SuppressWarnings("unchecked")
	static List<List<String>> pages(Properties p) { return (List<List<String>>) p.get("pages"); }

	static int hex(String s) { return (int) Long.parseLong(s.trim(), 16); }

	// ---- byte builders ----
	static class Out extends DataOutputStream {
		Out() { super(new ByteArrayOutputStream()); }
		byte[] bytes() { return ((ByteArrayOutputStream) out).toByteArray(); }
		Out s8(String s) throws IOException { byte[] b = s.getBytes("ISO-8859-1"); write(b.length); write(b); return this; }
		Out s16(String s) throws IOException { byte[] b = s.getBytes("ISO-8859-1"); writeShort(b.length); write(b); return this; }
		Out b16(byte[] b) throws IOException { writeShort(b.length); write(b); return this; }
		Out b32(byte[] b) throws IOException { writeInt(b.length); write(b); return this; }
	}

	static byte[] png(int w, int h, int rgb) throws IOException {
		BufferedImage i = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) i.setRGB(x, y, (x + y) % 8 == 0 ? 0xffffff : rgb);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(i, "png", o);
		return o.toByteArray();
	}

	/** FILE bundle: "FILE", u16 count, per record u8 key length, key, u32 length, data. */
	static byte[] bundle(Map<String, byte[]> recs) throws IOException {
		Out o = new Out();
		o.writeBytes("FILE");
		o.writeShort(recs.size());
		for (Map.Entry<String, byte[]> e : recs.entrySet()) o.s8(e.getKey()).b32(e.getValue());
		return o.bytes();
	}

	byte[] templates() throws IOException {
		Map<String, byte[]> recs = new LinkedHashMap<>();
		int order = 0;
		for (String id : mobizines()) recs.put("TEMPLATE_" + id, template(id, order++));
		return bundle(recs);
	}

	/** EditionRecord: 'V', version 3, u16 sort flags, appId, tab count, name, version, 6 colours,
	 * text and background colour, banner PNG, banner image PNG, splash, tabs (name, 3 colours), accent colour and alpha. */
	byte[] template(String id, int order) throws IOException {
		Properties p = load(id);
		String[] col = p.getProperty("colors").split(",");
		Out o = new Out();
		o.write('V'); o.write(3); o.writeShort(order);
		o.s8(id); o.write(pages(p).size()); o.s8(p.getProperty("name")); o.s8(p.getProperty("version"));
		for (int i = 0; i < 8; i++) o.writeInt(hex(col[i]));
		byte[] banner = png(120, 20, hex(col[0]));
		o.b16(banner).b16(banner).b16(new byte[0]);
		for (List<String> pg : pages(p)) { // tab colour, article link bar, "Scroll down for links" bar (default: 5th and 1st colours)
			String[] tab = (p.getProperty("tab." + pg.get(0).split(" ")[0], col[0]) + "," + col[4] + "," + col[0]).split(",");
			o.s8(pg.get(0).substring(pg.get(0).indexOf(' ') + 1));
			o.writeInt(hex(tab[0])); o.writeInt(hex(tab[1])); o.writeInt(hex(tab[2]));
		}
		o.writeInt(hex(col[8])); o.writeInt(Integer.parseInt(col[9].trim()));
		return o.bytes();
	}

	/** Advert: u16 body (Advert name), u16 headline (Advert title), u8 link count, (u16 link text, u16 link target) each, u16 image (PNG, none in list items). */
	static byte[] advert(String[] f, byte[] image) throws IOException {
		Out o = new Out();
		o.s16(f.length > 1 ? f[1] : "").s16(f[0]);
		o.write(Math.max(0, (f.length - 2) / 2));
		for (int i = 2; i + 1 < f.length; i += 2) o.s16(f[i]).s16(f[i + 1]);
		o.b16(image);
		return o.bytes();
	}

	/** ArchiveReader header (title, banner, url, notice, default link pairs, page count), then each
	 * page as u32 length + type byte + u8 heading + page data. */
	byte[] archive(String id) throws IOException {
		Properties p = load(id);
		Out o = new Out();
		// title: the edition id, its publish time in ms (RefreshEditionScreen shows it as the date)
		o.s8(String.valueOf(new File(dir, id + ".mob").lastModified())).s16(p.getProperty("banner", "")).s16(p.getProperty("url", "")).s16(p.getProperty("notice", ""));
		String[] links = p.getProperty("links", "").split("\\|");
		o.write(links.length / 2);
		for (int i = 0; i + 1 < links.length; i += 2) o.s16(links[i]).s16(links[i + 1]);
		o.write(pages(p).size());
		for (List<String> pg : pages(p)) o.b32(page(pg));
		return o.bytes();
	}

	byte[] page(List<String> pg) throws IOException {
		String kind = pg.get(0).split(" ")[0];
		Out o = new Out();
		o.write(Integer.parseInt(server.getProperty("type." + kind)));
		o.s8(pg.get(0).substring(kind.length() + 1));
		List<String> l = pg.subList(1, pg.size());
		if (kind.equals("list")) { // u8 count, (u16 length, Advert) each
			o.write(l.size());
			for (String s : l) o.b16(advert(s.split("\\|"), new byte[0]));
		} else if (kind.equals("timed") || kind.equals("plain")) { // u8 days, (u16 length, u8 title, u8 n, n x 4 u16 texts) each
			List<String> titles = new ArrayList<>();
			List<List<String[]>> days = new ArrayList<>();
			for (String s : l)
				if (s.startsWith("day ")) { titles.add(s.substring(4)); days.add(new ArrayList<>()); }
				else days.get(days.size() - 1).add(Arrays.copyOf(s.split("\\|"), 4));
			o.write(days.size());
			for (int i = 0; i < days.size(); i++) {
				Out d = new Out();
				d.s8(titles.get(i)).write(days.get(i).size());
				for (String[] f : days.get(i)) for (String x : f) d.s16(x == null ? "" : x);
				o.b16(d.bytes());
			}
		} else if (kind.equals("sudoku")) { // 81 solution bytes, 81 given flags
			for (char c : l.get(0).toCharArray()) o.write(c - '0');
			for (char c : l.get(1).toCharArray()) o.write(c == '.' ? 0 : 1);
		} else if (kind.equals("weather")) { // DataPacket: u8 regions, u8 rows per region, fields ending in 0xA6
			StringBuilder pairs = new StringBuilder(), rows = new StringBuilder();
			int n = 0, r = 0;
			for (String s : l) {
				String[] f = s.split("\\|");
				if (f.length == 2) n++; else r++;
				(f.length == 2 ? pairs : rows).append(String.join("\u00a6", f)).append('\u00a6');
			}
			o.write(n); o.write(r / n);
			o.write((pairs.toString() + rows).getBytes("ISO-8859-1"));
		}
		return o.bytes();
	}

	/** FILE bundle of BANNER_<id>, AD_<id>_<page> adverts (advert<page>=..., with a blank promo image PromoScreen shows) and HDR_<id>_<tab> header images (header=WxH). */
	byte[] records(String id) throws IOException {
		Properties p = load(id);
		Map<String, byte[]> recs = new LinkedHashMap<>();
		// the edition menu's banner, which EditionRecord.loadBanner reads back once a page has cleared it
		recs.put("BANNER_" + id, png(120, 20, hex(p.getProperty("colors").split(",")[0])));
		for (int i = 0; i < pages(p).size(); i++) {
			if (p.containsKey("advert" + i)) recs.put("AD_" + id + "_" + i, advert(p.getProperty("advert" + i).split("\\|"), png(176, 200, 0xffffff)));
			if (p.containsKey("header")) {
				String[] wh = p.getProperty("header").split("x");
				recs.put("HDR_" + id + "_" + i, png(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]), hex(p.getProperty("colors").split(",")[0])));
			}
		}
		return bundle(recs);
	}

	// ---- Sudoku leader board ----
	String score(String body) {
		String level = attr(body, "level", "="), name = body.substring(body.indexOf("name=") + 5), time = attr(body, "time", "=");
		scores.add(new String[] {level, name, time});
		List<String[]> board = new ArrayList<>();
		for (String[] s : scores) if (s[0].equals(level)) board.add(s);
		board.sort(Comparator.comparingInt(s -> Integer.parseInt(s[2])));
		StringBuilder b = new StringBuilder("Leader board\n");
		for (int i = 0; i < board.size() && i < 10; i++)
			b.append(i + 1).append(". ").append(board.get(i)[1]).append(' ').append(Integer.parseInt(board.get(i)[2]) / 60).append(':')
					.append(String.format("%02d", Integer.parseInt(board.get(i)[2]) % 60)).append('\n');
		return b.append("You are number ").append(board.indexOf(scores.get(scores.size() - 1)) + 1).append(" of ").append(board.size()).toString();
	}
}
