/*
 * Stand-in for the app's remote services, which can't be had: the face API and its token service,
 * image upload and hosting, the score record store, the news articles API (with article pages),
 * the version check and the online config. Plain JDK; everything is kept in memory, news rows come
 * from stubs/server/news.tsv (relative to the working directory).
 * Run: java stubs/server/StandInServer.java [port]   (port 8089 by default)
 *
 * Detection rule (no real detection): each pixel's brightness Y = (R+G+B)/3; L = mean Y, S = its
 * standard deviation. S < 8 (a nearly one-coloured picture): no face (result_num 0). Otherwise one
 * face: male when mean blue > mean red, else female; age = 15 + round(45*min(S,128)/128); beauty =
 * round(100*L/255). The 72 landmarks lie evenly on the ellipse centred in the picture with
 * semi-axes 0.3*width and 0.4*height. Face shape probabilities are proportional to: square L*w/h,
 * triangle mean Y of the bottom third, oval of the middle third, heart of the top third, round
 * L*h/w.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer implements HttpHandler {
    /** The client id and secret the token service accepts; the app's util.AuthService sends them. */
    static final String API_KEY = "bf-face-api-key", SECRET_KEY = "bf-face-secret-key";
    /**
     * Tokens last 2592000 seconds, thirty days, as the real face API's token service grants. Here
     * they sit only in this process's memory, so a restart voids every token the app holds.
     */
    static final long TOKEN_SECONDS = 2592000;

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Map<String, Long> tokens = new ConcurrentHashMap<String, Long>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, String> records = new LinkedHashMap<String, String>();
    private final Map<String, String> config = new ConcurrentHashMap<String, String>();
    private final List<String[]> news = new ArrayList<String[]>();
    private final AtomicInteger nextId = new AtomicInteger();
    private volatile int versionCode = 3;

    private StandInServer(int port) throws IOException {
        config.put("AdSwitch", "On");
        if (Files.exists(Paths.get("stubs/server/news.tsv"))) {
            for (String line : Files.readAllLines(Paths.get("stubs/server/news.tsv"), StandardCharsets.UTF_8)) {
                String[] row = line.split("\t");
                if (row.length == 5 && !line.startsWith("#")) news.add(row); // id cid title source pubTime
            }
        }
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this);
        http.setExecutor(pool);
        http.start();
    }

    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The newest version's code that /version answers (the manifest's versionCode 3 by default). */
    public void setVersionCode(int code) {
        versionCode = code;
    }

    public void setConfig(String key, String value) {
        config.put(key, value);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port);
        System.out.println("Stand-in server on port " + port);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod(), host = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
            Map<String, String> q = new HashMap<String, String>();
            String raw = ex.getRequestURI().getRawQuery();
            for (String kv : raw == null ? new String[0] : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
            if (path.equals("/oauth/token")) {
                if (API_KEY.equals(q.get("client_id")) && SECRET_KEY.equals(q.get("client_secret"))) {
                    String token = UUID.randomUUID().toString().replace("-", "");
                    tokens.put(token, System.currentTimeMillis() + TOKEN_SECONDS * 1000);
                    send(ex, 200, "{\"access_token\":" + str(token) + ",\"expires_in\":" + TOKEN_SECONDS + "}");
                } else {
                    send(ex, 401, "{\"error\":\"invalid_client\",\"error_description\":\"unknown client id or secret\"}");
                }
            } else if (path.equals("/face/detect")) {
                Long until = tokens.get(String.valueOf(q.get("access_token")));
                if (until == null || until < System.currentTimeMillis()) {
                    send(ex, 200, "{\"error_code\":110,\"error_msg\":\"Access token invalid or no longer valid\"}");
                } else {
                    send(ex, 200, detect(ImageIO.read(new ByteArrayInputStream(body(ex)))));
                }
            } else if (path.equals("/upload") && method.equals("POST")) {
                String id = nextId.incrementAndGet() + "-" + String.valueOf(q.get("name")).replaceAll("[^A-Za-z0-9._-]", "_");
                files.put(id, body(ex));
                send(ex, 200, "{\"url\":" + str(host + "files/" + id) + "}");
            } else if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
                byte[] data = files.get(path.substring(7));
                ex.getResponseHeaders().set("Content-Type", "image/jpeg");
                ex.sendResponseHeaders(200, data.length);
                ex.getResponseBody().write(data);
            } else if (path.equals("/records")) {
                records(ex, method, q);
            } else if (path.equals("/news")) {
                List<String> list = new ArrayList<String>();
                for (String[] row : news) {
                    if (row[1].equals(q.get("cid"))) {
                        list.add("{\"id\":" + str(row[0]) + ",\"cid\":" + str(row[1]) + ",\"title\":" + str(row[2]) + ",\"source\":" + str(row[3])
                                + ",\"pubTime\":" + str(row[4]) + ",\"sourceUrl\":" + str(host + "articles/" + row[0]) + "}");
                    }
                }
                send(ex, 200, "{\"result\":{\"list\":[" + String.join(",", page(list, q)) + "]}}");
            } else if (path.startsWith("/articles/") && article(path.substring(10)) != null) {
                String[] row = article(path.substring(10));
                send(ex, 200, "<html><body><h2>" + row[2] + "</h2><p>" + row[3] + " " + row[4] + "</p></body></html>");
            } else if (path.equals("/version")) {
                send(ex, 200, "{\"versionCode\":" + versionCode + ",\"versionName\":\"" + versionCode + ".0\",\"url\":" + str(host + "download") + "}");
            } else if (path.equals("/download")) {
                send(ex, 200, "<html><body><h2>" + versionCode + ".0</h2></body></html>");
            } else if (path.equals("/config") && config.containsKey(String.valueOf(q.get("key")))) {
                send(ex, 200, "{\"key\":" + str(q.get("key")) + ",\"value\":" + str(config.get(q.get("key"))) + "}");
            } else {
                send(ex, 404, "{\"error\":\"not found\"}");
            }
        } catch (Exception e) {
            send(ex, 500, "{\"error\":" + str(String.valueOf(e)) + "}");
        } finally {
            ex.close();
        }
    }

    private String[] article(String id) {
        for (String[] row : news) {
            if (row[0].equals(id)) return row;
        }
        return null;
    }

    /** POST adds or replaces the record of its androidID; GET pages all, best score first; DELETE removes one. */
    private void records(HttpExchange ex, String method, Map<String, String> q) throws IOException {
        synchronized (records) {
            if (method.equals("POST")) {
                String text = new String(body(ex), StandardCharsets.UTF_8);
                Matcher m = Pattern.compile("\"androidID\"\\s*:\\s*\"([^\"]+)\"").matcher(text);
                if (m.find()) {
                    records.put(m.group(1), text);
                    send(ex, 200, "{\"saved\":" + str(m.group(1)) + "}");
                } else {
                    send(ex, 400, "{\"error\":\"androidID missing\"}");
                }
            } else if (method.equals("DELETE")) {
                send(ex, 200, "{\"deleted\":" + (records.remove(String.valueOf(q.get("androidID"))) == null ? 0 : 1) + "}");
            } else {
                List<String> all = new ArrayList<String>(records.values());
                Collections.sort(all, new Comparator<String>() {
                    @Override
                    public int compare(String a, String b) {
                        return Double.compare(score(b), score(a));
                    }
                });
                send(ex, 200, "{\"results\":[" + String.join(",", page(all, q)) + "]}");
            }
        }
    }

    private static double score(String record) {
        Matcher m = Pattern.compile("\"score\"\\s*:\\s*\"?(-?[0-9.]+)").matcher(record);
        return m.find() ? Double.parseDouble(m.group(1)) : 0;
    }

    /** The detection rule of the top comment. */
    private static String detect(BufferedImage img) {
        if (img == null) {
            return "{\"error_code\":216201,\"error_msg\":\"image format error\"}";
        }
        int w = img.getWidth(), h = img.getHeight();
        double r = 0, b = 0, sum = 0, sq = 0;
        double[] band = new double[3], bandN = new double[3];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = img.getRGB(x, y), pr = p >> 16 & 255, pb = p & 255;
                double v = (pr + (p >> 8 & 255) + pb) / 3.0;
                r += pr;
                b += pb;
                sum += v;
                sq += v * v;
                band[y * 3 / h] += v;
                bandN[y * 3 / h]++;
            }
        }
        double n = (double) w * h, l = sum / n, s = Math.sqrt(Math.max(0, sq / n - l * l));
        // The real face API looks for faces. This rule only measures brightness spread, so any
        // picture with S of 8 or more counts as one face, whatever it shows, and no picture ever
        // yields two.
        if (s < 8) {
            return "{\"result_num\":0,\"result\":[]}";
        }
        String[] types = {"square", "triangle", "oval", "heart", "round"};
        double[] weight = {l * w / h, band[2] / bandN[2], band[1] / bandN[1], band[0] / bandN[0], l * h / w};
        double total = 0;
        for (double v : weight) total += v;
        StringBuilder out = new StringBuilder("{\"result_num\":1,\"result\":[{\"gender\":\"").append(b > r ? "male" : "female")
                .append("\",\"age\":").append(15 + Math.round(45 * Math.min(s, 128) / 128)).append(",\"beauty\":")
                .append(Math.round(100 * l / 255)).append(",\"faceshape\":[");
        for (int i = 0; i < types.length; i++) {
            out.append(i > 0 ? "," : "").append("{\"type\":\"").append(types[i]).append("\",\"probability\":")
                    .append(Math.round(weight[i] / total * 10000) / 10000.0).append("}");
        }
        out.append("],\"landmark72\":[");
        for (int k = 0; k < 72; k++) {
            double a = 2 * Math.PI * k / 72;
            out.append(k > 0 ? "," : "").append("{\"x\":").append(Math.round(w / 2.0 + 0.3 * w * Math.cos(a)))
                    .append(",\"y\":").append(Math.round(h / 2.0 + 0.4 * h * Math.sin(a))).append("}");
        }
        return out.append("]}]}").toString();
    }

    private static byte[] body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Page "page" (from 1; lower counts as 1) of "size" items (20 by default). */
    private static <T> List<T> page(List<T> all, Map<String, String> q) {
        int size = Math.max(1, num(q.get("size"), 20)), from = Math.min(all.size(), (Math.max(1, num(q.get("page"), 1)) - 1) * size);
        return all.subList(from, Math.min(all.size(), from + size));
    }

    private static int num(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** s as a JSON string. */
    private static String str(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    private static void send(HttpExchange ex, int code, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", (text.startsWith("<") ? "text/html" : "application/json") + "; charset=utf-8");
        ex.sendResponseHeaders(code, data.length);
        ex.getResponseBody().write(data);
    }
}
