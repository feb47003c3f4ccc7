// Stand-in for the app's sign-in and content server, which can't be had here: a small HTTP server
// on 127.0.0.1 that answers the JSON that jsonPost posts, by its "action", from what it was sent.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class BackendStub {
    public final String apiKey = UUID.randomUUID().toString();
    public final String apiPassword = UUID.randomUUID().toString();
    /** The devicebox "Settings" handed to every device that signs in; start() fills them. */
    public final JsonObject settings = new JsonObject();
    /** The actions asked of it, in order. */
    public final List<String> actions = new CopyOnWriteArrayList<>();
    /** When not 0, every call is answered with this status and no body. */
    public volatile int emptyAnswer = 0;
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();
    private HttpServer server;
    private String baseURL;

    /** Starts on a free port of 127.0.0.1 and returns its base URL. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.createContext("/live.wav", this::live);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        baseURL = "http://127.0.0.1:" + server.getAddress().getPort();
        settings.addProperty("BannerAdID", "banner-unit-1");
        settings.addProperty("InterstitialAdID", "interstitial-unit-1");
        settings.addProperty("AdSenseURL", baseURL + "/vast?ad_type=video");
        settings.addProperty("vodPreroll", "vodpre");
        settings.addProperty("livePreroll", "livepre");
        settings.addProperty("vodMidroll", "vodmid");
        settings.addProperty("midrollDefault", "middefault");
        return baseURL;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (emptyAnswer != 0) {
            exchange.sendResponseHeaders(emptyAnswer, -1);
            exchange.close();
            return;
        }
        JsonObject answer;
        try {
            answer = answer(exchange.getRequestURI().getPath().toLowerCase(), JsonParser.parseString(body).getAsJsonObject());
        } catch (RuntimeException e) {
            answer = error("Bad request: " + e.getMessage());
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /**
     * A live radio stream: 8 kHz 8-bit mono PCM WAV, three seconds at once, then sent as it plays
     * (a tenth of a second every 100 ms) for ten minutes at most, or until the listener leaves.
     */
    private void live(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 0);
        java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(0x7fffffff).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(0x7fffffdb);
        byte[] tenth = new byte[800];
        for (int i = 0; i < tenth.length; i++) tenth[i] = (byte) (128 + 40 * Math.sin(i * 2 * Math.PI / 20));
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(header.array());
            for (int i = 0; i < 30; i++) os.write(tenth);
            for (int i = 0; i < 6000; i++) {
                os.write(tenth);
                os.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener left.
        }
    }

    private synchronized JsonObject answer(String path, JsonObject request) {
        String action = request.has("action") ? request.get("action").getAsString() : "";
        actions.add(action);
        if (path.endsWith("/getparams.aspx") && action.equals("refreshIPs")) {
            JsonArray ips = new JsonArray();
            for (int i = 0; i < 5; i++) ips.add(baseURL);
            String[] sent = request.get("IPs").getAsString().split(",");
            ips.add(sent[sent.length - 1].trim());
            return resp(ips);
        }
        if (path.endsWith("/getparams.aspx") && action.equals("getKeys")) {
            JsonObject keys = new JsonObject();
            keys.addProperty("APIKey", apiKey);
            keys.addProperty("APIPassword", apiPassword);
            JsonArray list = new JsonArray();
            list.add(keys);
            return resp(list);
        }
        if (!apiKey.equals(string(request, "APIKey")) || !apiPassword.equals(string(request, "APIPassword"))) {
            return error("Invalid API keys");
        }
        switch (action) {
            case "checkNewDevice": {
                String id = string(request, "macAddress") + "," + string(request, "serialNumber");
                if (!devices.containsKey(id)) {
                    JsonObject keys = new JsonObject();
                    keys.addProperty("token", UUID.randomUUID().toString());
                    keys.addProperty("pw", UUID.randomUUID().toString());
                    JsonObject device = new JsonObject();
                    device.add("keys", keys);
                    device.addProperty("deviceID", "" + (101 + devices.size()));
                    devices.put(id, device);
                }
                return deviceAnswer(devices.get(id));
            }
            case "checkTokens":
                for (JsonObject device : devices.values()) {
                    JsonObject keys = device.getAsJsonObject("keys");
                    if (keys.get("token").getAsString().equals(string(request, "token"))
                            && keys.get("pw").getAsString().equals(string(request, "pw"))) {
                        return deviceAnswer(device);
                    }
                }
                JsonObject unknown = new JsonObject();
                unknown.addProperty("Error", "Unknown device");
                return resp(unknown);
            case "getPlayURL": {
                JsonObject url = new JsonObject();
                url.addProperty("url", string(request, "streamURL"));
                JsonArray list = new JsonArray();
                list.add(url);
                return resp(list);
            }
            default: {
                JsonObject fields = request.deepCopy();
                for (String key : new String[]{"APIKey", "APIPassword", "token", "pw"}) fields.remove(key);
                return resp(fields);
            }
        }
    }

    private JsonObject deviceAnswer(JsonObject device) {
        JsonObject box = new JsonObject();
        box.addProperty("deviceID", device.get("deviceID").getAsString());
        box.addProperty("country", "CA");
        box.addProperty("region", "ON");
        box.addProperty("city", "Toronto");
        box.add("Settings", settings.deepCopy());
        JsonObject answer = new JsonObject();
        answer.add("keys", device.getAsJsonObject("keys").deepCopy());
        answer.add("devicebox", box);
        return resp(answer);
    }

    private static String string(JsonObject request, String key) {
        return request.has(key) ? request.get(key).getAsString() : "";
    }

    private static JsonObject resp(com.google.gson.JsonElement value) {
        JsonObject answer = new JsonObject();
        answer.add("resp", value);
        return answer;
    }

    private static JsonObject error(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("Error", message);
        return answer;
    }
}
