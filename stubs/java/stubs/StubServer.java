package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the two servers the app names, which can't be reached here: the API service
 * (getVector, getChannel, getClientSettings) and the host of the YouTube player page template.
 * It listens on 127.0.0.1 on a free port and computes every answer from stubs/catalogue.json;
 * the thumbnails it lists are drawn as solid colour images. An unknown id is answered 404.
 */
public class StubServer {
    public static final String PLAYER_PAGE_PATH = "/player/androidtv_player_youtube_v1.html";

    private final HttpServer mServer;
    private final String mBaseUrl;
    private final JSONObject mCatalogue;
    private volatile CountDownLatch mGate = new CountDownLatch(0);

    private StubServer() throws IOException, JSONException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
        mCatalogue = new JSONObject(resource("catalogue.json").replace("{server}", mBaseUrl));
        mServer.createContext("/service", this::service);
        mServer.createContext(PLAYER_PAGE_PATH, exchange -> send(exchange, 200, "text/html", resource("player_page.html").getBytes(StandardCharsets.UTF_8)));
        mServer.createContext("/image/", this::image);
        mServer.start();
    }

    public static StubServer start() throws IOException, JSONException {
        return new StubServer();
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    public String getApiUrl() {
        return mBaseUrl + "/service";
    }

    public String getPlayerPageUrl() {
        return mBaseUrl + PLAYER_PAGE_PATH;
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * Holds the API's answers until release(): a device draws a new screen before the network
     * answers it, and the app's focus depends on that order.
     */
    public void hold() {
        mGate = new CountDownLatch(1);
    }

    public void release() {
        mGate.countDown();
    }

    private void service(HttpExchange exchange) throws IOException {
        try {
            mGate.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String func = params.get("funcs");
        JSONObject answer = null;
        try {
            if ("getVector".equals(func)) {
                answer = vector(params.get("vectorId"), params.get("skip"), params.get("limit"));
            } else if ("getChannel".equals(func)) {
                answer = channel(params.get("channelId"));
            } else if ("getClientSettings".equals(func)) {
                answer = mCatalogue.getJSONObject("clientSettings");
            }
            if (answer == null) {
                send(exchange, 404, "text/plain", ("not found: " + func).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "application/json", new JSONObject().put(func, answer).toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The vector's items after skip, at most limit of them. A channel id in a vector stands for
     * the channel's card fields, without its items and guide.
     */
    private JSONObject vector(String vectorId, String skip, String limit) throws JSONException {
        JSONArray entries = vectorId == null ? null : mCatalogue.getJSONObject("vectors").optJSONArray(vectorId);
        if (entries == null) {
            return null;
        }
        int from = skip == null ? 0 : Integer.parseInt(skip);
        int to = limit == null ? entries.length() : Math.min(entries.length(), from + Integer.parseInt(limit));
        JSONArray items = new JSONArray();
        for (int i = from; i < to; i++) {
            Object entry = entries.get(i);
            if (entry instanceof String) {
                JSONObject card = new JSONObject(mCatalogue.getJSONObject("channels").getJSONObject((String) entry).toString());
                card.remove("items");
                card.remove("programs");
                card.remove("live");
                card.remove("playingOrder");
                entry = card;
            }
            items.put(entry);
        }
        return new JSONObject().put("_id", vectorId).put("items", items);
    }

    /**
     * The whole channel; its guide's times of day become today's epoch seconds.
     */
    private JSONObject channel(String channelId) throws JSONException {
        JSONObject channel = channelId == null ? null : mCatalogue.getJSONObject("channels").optJSONObject(channelId);
        if (channel == null) {
            return null;
        }
        channel = new JSONObject(channel.toString());
        JSONArray programs = channel.optJSONArray("programs");
        long midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        for (int i = 0; programs != null && i < programs.length(); i++) {
            JSONObject program = programs.getJSONObject(i);
            program.put("start", midnight + secondsOfDay(program.getString("start")));
            program.put("end", midnight + secondsOfDay(program.getString("end")));
        }
        return channel;
    }

    private static long secondsOfDay(String time) {
        String[] parts = time.split(":");
        return Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60;
    }

    /**
     * A solid image whose colour follows its name, so that each thumbnail looks different.
     */
    private void image(HttpExchange exchange) throws IOException {
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((exchange.getRequestURI().getPath().hashCode() & 0xff) / 255f, 0.6f, 0.8f);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, 320, 180);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String resource(String name) throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
