// Stand-in for the app's web API server (its own server is not here): an HTTP server on 127.0.0.1
// that does the work of each API the app posts to on what it receives, prints every request, and
// keeps what tests read. It also answers the discovery ipcache and serves kept files.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiServer {
    public volatile JSONObject update;
    public volatile boolean down;
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final List<JSONObject> logs = new CopyOnWriteArrayList<>();
    public final List<String> ipcache = new CopyOnWriteArrayList<>();
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final Map<String, String> bindings = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final HttpServer server;

    public ApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public String url(String name) {
        return base() + "files/" + name;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] body = readAll(exchange.getRequestBody());
        byte[] reply;
        int status = 200;
        try {
            if (down) {
                status = 503;
                reply = "down".getBytes();
            } else if (path.startsWith("files/") && files.containsKey(path.substring(6))) {
                reply = files.get(path.substring(6));
            } else if (path.equals("ipcache")) {
                System.out.println("api: ipcache");
                reply = new JSONObject().put("ips", new JSONArray(ipcache)).toString().getBytes();
            } else {
                String api = path.startsWith("api/") ? path.substring(4) : path;
                reply = answer(api, exchange.getRequestHeaders().getFirst("Content-Type"), body).toString()
                        .getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            reply = String.valueOf(e).getBytes();
        }
        exchange.sendResponseHeaders(status, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    private JSONObject answer(String api, String type, byte[] body) throws Exception {
        if (type != null && type.startsWith("multipart/form-data")) {
            return upload(api, type.substring(type.indexOf("boundary=") + 9), body);
        }
        JSONObject params = new JSONObject();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        requests.add(api + " " + params);
        System.out.println("api: " + api + " " + shorten(params.toString()));
        String user = sessions.get(params.optString("session"));
        JSONObject reply = new JSONObject();
        switch (api) {
            case "login": {
                String session = UUID.randomUUID().toString();
                sessions.put(session, params.getString("local_uuid"));
                reply.put("session", session);
                if (update != null) {
                    reply.put("update", update);
                }
                return reply;
            }
            case "log": {
                JSONArray entries = new JSONArray(new String(Base64.getMimeDecoder().decode(params.getString("details")),
                        StandardCharsets.UTF_8));
                for (int i = 0; i < entries.length(); i++) {
                    logs.add(entries.getJSONObject(i));
                    System.out.println("api: log " + entries.getJSONObject(i));
                }
                return reply.put("result", "done");
            }
            case "account/binding/wechat":
            case "account/binding/qq": {
                if (user == null) {
                    return reply.put("error", "not logged in");
                }
                String channel = api.substring(api.lastIndexOf('/') + 1);
                bindings.put(user, channel + ":" + params.getString("value"));
                return reply.put("result", "done").put("user", user).put(channel, params.getString("value"));
            }
            case "ruulaipt/charge/create": {
                String order = UUID.randomUUID().toString().replace("-", "");
                if ("alipay".equals(params.optString("method"))) {
                    return reply.put("result", "done").put("aliurl", "out_trade_no=\"" + order + "\"&subject=\""
                            + params.optString("charge_id") + "\"&body=\"" + params.optString("extra") + "\"");
                } else if ("wechat".equals(params.optString("method"))) {
                    JSONObject wechat = new JSONObject().put("partnerid", "standin").put("prepayid", order)
                            .put("package", "Sign=WXPay").put("noncestr", UUID.randomUUID().toString())
                            .put("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                            .put("sign", Integer.toHexString((order + params.optString("charge_id")).hashCode()));
                    return reply.put("result", "done").put("wechat", wechat);
                }
                return reply.put("result", "fail").put("error", "不支持的支付方式");
            }
            case "voice/upload": {
                byte[] voice = Base64.getMimeDecoder().decode(params.getString("file"));
                files.put(params.getString("name") + ".amr", voice);
                System.out.println("api: voice " + params.getString("name") + " " + voice.length + " bytes");
                return reply.put("result", "done").put("url", url(params.getString("name") + ".amr"));
            }
            default:
                return reply.put("error", "unknown api " + api);
        }
    }

    // The multipart upload of account/avatar: the part named "upload" is kept as a file.
    private JSONObject upload(String api, String boundary, byte[] body) throws Exception {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int part = text.indexOf("name=\"upload\"");
        int start = text.indexOf("\r\n\r\n", part) + 4;
        int end = text.indexOf("\r\n--" + boundary, start);
        requests.add(api + " " + (end - start) + " bytes");
        System.out.println("api: " + api + " upload of " + (end - start) + " bytes");
        if (!api.equals("account/avatar") || part < 0) {
            return new JSONObject().put("error", "unknown upload " + api);
        }
        String name = "avatar-" + UUID.randomUUID() + ".jpg";
        files.put(name, text.substring(start, end).getBytes(StandardCharsets.ISO_8859_1));
        return new JSONObject().put("result", "done").put("avatar", url(name));
    }

    private static String shorten(String text) {
        return text.length() > 300 ? text.substring(0, 300) + "..." : text;
    }

    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        input.transferTo(output);
        return output.toByteArray();
    }
}
