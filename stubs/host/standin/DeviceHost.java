// Stand-in for the game host (a TV box or PC running the host program; it is not here): a TCP
// server on 127.0.0.1 speaking the app's device protocol, JSON objects each followed by ';'. It
// greets each client, registers and unregisters it, answers a token with a callback, prints every
// action it receives and keeps them for tests, and sends actions of its own. It is listed in the
// API stand-in's ipcache, and advertises itself over mDNS on 127.0.0.1 (_syntrol._tcp.local.,
// cport=<port>) once switched on (off at first, so the many test JVMs that launch the app don't
// find each other's hosts); each can be switched on and off, so each finder can be tried alone.
package standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceHost {
    public static final String uuid = UUID.randomUUID().toString();
    public static final String name = "standin-host";
    public static final List<JSONObject> received = new CopyOnWriteArrayList<>();
    // Off: a register is left unanswered, as by a host whose user has not accepted the phone yet.
    public static volatile boolean answers = true;
    private static final List<Socket> clients = new CopyOnWriteArrayList<>();
    private static final Set<String> players = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static ServerSocket server;
    private static JmDNS jmdns;
    private static ServiceInfo service;

    private DeviceHost() {
    }

    // Once per JVM: listens on the port that the system property ruulaisj.device.port names when it
    // is free (for the start, so that its input can name the host), else on any port, and lists
    // itself in the ipcache.
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            InetAddress local = InetAddress.getByName("127.0.0.1");
            try {
                server = new ServerSocket(Integer.getInteger("ruulaisj.device.port", 0), 50, local);
            } catch (IOException busy) {
                server = new ServerSocket(0, 50, local);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        System.out.println("device host: " + endpoint() + " uuid " + uuid);
        listed(true);
        daemon(DeviceHost::accept);
    }

    public static int port() {
        return server.getLocalPort();
    }

    public static String endpoint() {
        return "127.0.0.1:" + port();
    }

    public static synchronized void advertise(boolean on) {
        try {
            if (on && service == null) {
                if (jmdns == null) {
                    jmdns = JmDNS.create(InetAddress.getByName("127.0.0.1"), "DeviceHost");
                }
                service = ServiceInfo.create("_syntrol._tcp.local.", name, port(), 0, 0,
                        Collections.singletonMap("cport", String.valueOf(port())));
                jmdns.registerService(service);
            } else if (!on && service != null) {
                jmdns.unregisterService(service);
                service = null;
            }
            System.out.println("device host: mdns " + (on ? "on" : "off"));
        } catch (IOException e) {
            System.out.println("device host: mdns failed " + e);
        }
    }

    public static void listed(boolean on) {
        App.api.ipcache.remove(endpoint());
        if (on) {
            App.api.ipcache.add(endpoint());
        }
    }

    // The last action of that name the host received, or null.
    public static JSONObject got(String action) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).optString("action").equals(action)) {
                return received.get(i);
            }
        }
        return null;
    }

    // Sends an action of the host's own (a JSON object) to every connected client.
    public static void send(String json) throws JSONException {
        String text = new JSONObject(json).toString();
        System.out.println("device host: sends " + text);
        for (Socket client : clients) {
            write(client, text);
        }
    }

    // Closes every client connection, as a host that goes away.
    public static void drop() {
        for (Socket client : clients) {
            close(client);
        }
    }

    // The start's "device" line: a JSON action to send, "mdns on|off", "ipcache on|off",
    // "answer on|off" (register) or "drop".
    public static void command(String line) throws JSONException {
        if (line.startsWith("mdns ")) {
            advertise(line.endsWith("on"));
        } else if (line.startsWith("ipcache ")) {
            listed(line.endsWith("on"));
        } else if (line.startsWith("answer ")) {
            answers = line.endsWith("on");
        } else if (line.equals("drop")) {
            drop();
        } else {
            send(line);
        }
    }

    private static void accept() {
        while (true) {
            try {
                Socket client = server.accept();
                clients.add(client);
                daemon(() -> serve(client));
            } catch (IOException e) {
                System.out.println("device host: accept failed " + e);
                return;
            }
        }
    }

    private static void serve(Socket client) {
        System.out.println("device host: client " + client.getRemoteSocketAddress());
        StringBuilder pending = new StringBuilder();
        char[] buffer = new char[4096];
        try (Reader in = new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8)) {
            reply(client, "greeting", new JSONObject().put("host_uuid", uuid).put("host_name", name));
            for (int n; (n = in.read(buffer)) > 0;) {
                pending.append(buffer, 0, n);
                for (int end; (end = pending.indexOf("};")) > 0;) {
                    String part = pending.substring(0, end + 1);
                    pending.delete(0, end + 2);
                    try {
                        handle(client, new JSONObject(part));
                    } catch (Exception e) {
                        System.out.println("device host: bad message " + part + " " + e);
                    }
                }
            }
        } catch (IOException | JSONException e) {
            System.out.println("device host: client gone " + e);
        }
        close(client);
    }

    private static void handle(Socket client, JSONObject msg) throws JSONException {
        received.add(msg);
        System.out.println("device host: got " + msg);
        String action = msg.optString("action");
        JSONObject detail = msg.optJSONObject("detail");
        if (action.equals("register") && answers) {
            players.add(msg.optString("client_uuid"));
            reply(client, "register", new JSONObject().put("result", "success"));
            reply(client, "sync", new JSONObject()
                    .put("disks", new JSONArray().put(new JSONObject().put("name", "data").put("free", 52428800)))
                    .put("players", new JSONArray(players)));
        } else if (action.equals("unregister")) {
            players.remove(msg.optString("client_uuid"));
            reply(client, "unregister", null);
        } else if (detail != null && detail.has("token")) {
            reply(client, "callback", new JSONObject().put("token", detail.get("token")).put("info", detail.opt("info")));
        }
    }

    private static void reply(Socket client, String action, JSONObject detail) throws JSONException {
        JSONObject msg = new JSONObject().put("time", System.currentTimeMillis() / 1000).put("action", action);
        write(client, (detail == null ? msg : msg.put("detail", detail)).toString());
    }

    private static void write(Socket client, String text) {
        try {
            OutputStream out = client.getOutputStream();
            synchronized (client) {
                out.write((text + ";").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            System.out.println("device host: write failed " + e);
            close(client);
        }
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "device-host");
        thread.setDaemon(true);
        thread.start();
    }

    private static void close(Socket client) {
        clients.remove(client);
        try {
            client.close();
        } catch (IOException e) {
            System.out.println("device host: close failed " + e);
        }
    }
}
