// Stand-in for the cloud server and its devices (which can't be had here): HTTP API and TCP link
// on loopback, in memory, with simulated device modules.
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cloud server, in memory on 127.0.0.1: the HTTP API on {@link #httpPort()} and the framed
 * TCP link on {@link #tcpPort()}. Devices come from stubs/cloud/devices.txt. All threads are daemons.
 */
public class CloudServer {
    public static final File DEVICES_FILE = new File("stubs/cloud/devices.txt");

    /** The one place that maps a device kind to its simulated module. */
    static Module moduleFor(String kind) {
        switch (kind) {
            case "demo":
                return new DemoBoard();
            case "light":
                return new LightBoard();
            case "echo":
                return new EchoModule();
            default:
                throw new IllegalArgumentException("unknown device kind: " + kind);
        }
    }

    private static class Device {
        final Module module;
        String pwd;
        volatile boolean online;

        Device(String pwd, String kind, boolean online) {
            this.module = moduleFor(kind);
            this.pwd = pwd;
            this.online = online;
        }
    }

    private final Map<String, String> users = new HashMap<>();
    private final Map<String, String> tokens = new LinkedHashMap<>();
    private final Map<String, Set<String>> bound = new HashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Set<String> relations = new LinkedHashSet<>();
    private final Map<String, String[]> messages = new HashMap<>();
    private final Map<String, List<String>> framesTo = new HashMap<>();
    private final Set<String> loginUsers = new LinkedHashSet<>();
    private final List<Socket> sessions = new CopyOnWriteArrayList<>();
    private int nextMessageId = 1;
    private int heartbeats;
    private volatile int heartbeatSeconds = 30;

    private final HttpServer http;
    private final ServerSocket tcp;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> daemon(r, "cloud-http"));

    public CloudServer(int httpPort, int tcpPort) {
        this(httpPort, tcpPort, DEVICES_FILE);
    }

    public CloudServer(int httpPort, int tcpPort, File devicesFile) {
        try {
            for (String line : Files.readAllLines(devicesFile.toPath(), StandardCharsets.UTF_8)) {
                line = line.replaceAll("#.*", "").trim();
                if (line.isEmpty()) {
                    continue;
                }
                String[] p = line.split("\\s+");
                if (p.length != 4) {
                    throw new IllegalArgumentException("bad device line: " + line);
                }
                devices.put(p[0].toUpperCase(Locale.ROOT), new Device(p[1], p[2], p[3].equals("1")));
            }
            InetAddress loopback = InetAddress.getLoopbackAddress();
            http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
            tcp = new ServerSocket(tcpPort, 50, loopback);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        http.createContext("/", this::handle);
        http.setExecutor(executor);
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    public void start() {
        // HttpServer's dispatcher thread takes its daemon flag from the thread that starts it.
        Thread starter = daemon(http::start, "cloud-http-start");
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        daemon(this::accept, "cloud-tcp-accept").start();
    }

    public void stop() {
        try {
            tcp.close();
        } catch (IOException ignored) {
        }
        dropConnections();
        http.stop(0);
        executor.shutdownNow();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int tcpPort() {
        return tcp.getLocalPort();
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = answer(exchange.getRequestURI().getPath(), new JSONObject(body.isEmpty() ? "{}" : body));
            if (answer == null) {
                status = 404;
                answer = fail("not found");
            }
        } catch (JSONException e) {
            status = 400;
            answer = new JSONObject();
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
        exchange.close();
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("code", 1);
    }

    private static JSONObject fail(String msg) throws JSONException {
        return new JSONObject().put("code", 2).put("msg", msg);
    }

    private synchronized JSONObject answer(String path, JSONObject req) throws JSONException {
        String user = tokens.get(req.optString("token"));
        String mac = req.optString("mac").toUpperCase(Locale.ROOT);
        Device device = devices.get(mac);
        switch (path) {
            case "/user/register":
                if (users.containsKey(req.optString("user"))) {
                    return fail("用户已存在");
                }
                users.put(req.optString("user"), req.optString("pwd"));
                return ok();
            case "/user/login": {
                String pwd = users.get(req.optString("user"));
                if (pwd == null) {
                    return fail("用户不存在");
                }
                if (!pwd.equals(req.optString("pwd"))) {
                    return fail("密码错误");
                }
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, req.optString("user"));
                return ok().put("token", token);
            }
            case "/device/list": {
                if (user == null) {
                    return fail("token无效");
                }
                JSONArray list = new JSONArray();
                for (String m : boundTo(user)) {
                    Device d = devices.get(m);
                    list.put(new JSONObject().put("mac", m).put("pwd", d == null ? "" : d.pwd));
                }
                return ok().put("devices", list);
            }
            case "/device/subscribe":
                if (user == null) {
                    return fail("token无效").put("error", 1);
                }
                if (device == null) {
                    return fail("设备不存在").put("error", 119);
                }
                boundTo(user).add(mac);
                return ok();
            case "/device/unbind":
                return user != null && boundTo(user).remove(mac) ? ok() : fail("设备未绑定");
            case "/device/state": {
                if (user == null) {
                    return fail("token无效");
                }
                JSONArray in = req.optJSONArray("devices");
                JSONArray list = new JSONArray();
                for (int i = 0; in != null && i < in.length(); i++) {
                    JSONObject item = in.getJSONObject(i);
                    String m = item.optString("mac").toUpperCase(Locale.ROOT);
                    String pwd = item.optString("pwd");
                    Device d = devices.get(m);
                    int state = d == null ? 0 : !boundTo(user).contains(m) ? 4
                            : !d.pwd.equals(pwd) ? 5 : d.online ? 1 : 2;
                    list.put(new JSONObject().put("mac", m).put("pwd", d == null ? pwd : d.pwd).put("status", state));
                }
                return ok().put("devices", list);
            }
            case "/device/relation": {
                String a = req.optString("macA").toUpperCase(Locale.ROOT);
                String b = req.optString("macB").toUpperCase(Locale.ROOT);
                if (!devices.containsKey(a) || !devices.containsKey(b)) {
                    return fail("设备不存在");
                }
                if (req.optBoolean("bind")) {
                    relations.add(pair(a, b));
                    return ok().put("msg", "绑定成功");
                }
                relations.remove(pair(a, b));
                return ok().put("msg", "解绑成功");
            }
            case "/device/add":
                if (!mac.matches("[0-9A-F]{12}")) {
                    return fail("MAC地址无效");
                }
                if (device != null) {
                    return fail("设备已存在");
                }
                devices.put(mac, new Device("888888", "echo", true));
                return ok().put("msg", "添加成功");
            case "/device/password":
                if (device == null || !device.pwd.equals(req.optString("oldpwd"))) {
                    return fail("密码错误");
                }
                device.pwd = req.optString("newpwd");
                return ok();
            case "/message/info": {
                String id = req.optString("msgid").toLowerCase(Locale.ROOT);
                String[] message = messages.get(id);
                if (message == null) {
                    return fail("消息不存在");
                }
                return ok().put("result", new JSONObject().put("msgid", id)
                        .put("title", message[0]).put("desc", message[1]));
            }
            default:
                return null;
        }
    }

    private Set<String> boundTo(String user) {
        return bound.computeIfAbsent(user, u -> new LinkedHashSet<>());
    }

    private static String pair(String a, String b) {
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    // ---- TCP ----

    private void accept() {
        while (!tcp.isClosed()) {
            try {
                Socket session = tcp.accept();
                sessions.add(session);
                daemon(() -> serve(session), "cloud-tcp-session").start();
            } catch (IOException e) {
                // closed by stop(), or a failed accept: the loop condition decides
            }
        }
    }

    private void serve(Socket session) {
        try {
            InputStream in = new BufferedInputStream(session.getInputStream());
            byte[] frame;
            while ((frame = Frames.read(in)) != null) {
                if (Frames.checkOk(frame)) {
                    onFrame(session, frame);
                }
            }
        } catch (IOException ignored) {
            // the link is gone
        } finally {
            close(session);
        }
    }

    private void onFrame(Socket session, byte[] frame) {
        byte[] body = Arrays.copyOfRange(frame, Frames.HEADER, frame.length - 1);
        switch (frame[7]) {
            case 1: {
                if (body.length < 1) {
                    return;
                }
                byte[] name = Arrays.copyOfRange(body, 1, body.length);
                synchronized (this) {
                    loginUsers.add(new String(name, StandardCharsets.US_ASCII));
                }
                byte[] answer = Arrays.copyOf(name, name.length + 16);
                answer[name.length] = (byte) heartbeatSeconds;
                send(session, Frames.build(1, answer));
                return;
            }
            case 2:
                synchronized (this) {
                    heartbeats++;
                }
                send(session, Frames.build(2, new byte[0]));
                return;
            case 5: {
                if (body.length < 6) {
                    return;
                }
                String mac = Frames.hex(body, 0, 6).toUpperCase(Locale.ROOT);
                Device device;
                synchronized (this) {
                    framesTo.computeIfAbsent(mac, m -> new ArrayList<>()).add(Frames.hex(body, 6, body.length));
                    device = devices.get(mac);
                }
                if (device != null && device.online) {
                    byte[] reply;
                    synchronized (device) {
                        reply = device.module.answer(Arrays.copyOfRange(body, 6, body.length));
                    }
                    if (reply != null) {
                        send(session, Frames.build(4, Frames.concat(Arrays.copyOf(body, 6), reply)));
                    }
                }
                return;
            }
            default:
        }
    }

    private void send(Socket session, byte[] frame) {
        synchronized (session) {
            try {
                OutputStream out = session.getOutputStream();
                out.write(frame);
                out.flush();
            } catch (IOException e) {
                close(session);
            }
        }
    }

    private void broadcast(byte[] frame) {
        for (Socket session : sessions) {
            send(session, frame);
        }
    }

    private void close(Socket session) {
        sessions.remove(session);
        try {
            session.close();
        } catch (IOException ignored) {
        }
    }

    // ---- for tests: server to app ----

    /** Sets a device's online flag and sends every session a 06 frame (1 online, 2 offline). */
    public void setOnline(String mac, boolean online) {
        mac = mac.toUpperCase(Locale.ROOT);
        synchronized (this) {
            Device device = devices.get(mac);
            if (device != null) {
                device.online = online;
            }
        }
        broadcast(Frames.build(6, Frames.concat(Frames.unhex(mac), new byte[] {(byte) (online ? 1 : 2)})));
    }

    /** Stores a message and sends every session a 03 frame with its id; returns the id (8 lower-case hex). */
    public String pushMessage(String title, String desc) {
        int id;
        synchronized (this) {
            id = nextMessageId++;
            messages.put(String.format("%08x", id), new String[] {title, desc});
        }
        broadcast(Frames.build(3, new byte[] {(byte) (id >> 24), (byte) (id >> 16), (byte) (id >> 8), (byte) id}));
        return String.format("%08x", id);
    }

    /** Sends every session a 04 frame as the device would. */
    public void sendDeviceData(String mac, byte[] data) {
        broadcast(Frames.build(4, Frames.concat(Frames.unhex(mac), data)));
    }

    /** Closes every session's socket. */
    public void dropConnections() {
        for (Socket session : sessions) {
            try {
                session.setSoLinger(true, 0); // reset, as a link lost on the way
            } catch (IOException ignored) {
            }
            close(session);
        }
    }

    // ---- for tests: state ----

    public void setHeartbeatSeconds(int seconds) {
        heartbeatSeconds = seconds;
    }

    public synchronized int heartbeats() {
        return heartbeats;
    }

    /** Hex strings (lower case) of the data received for the device, oldest first. */
    public synchronized List<String> framesTo(String mac) {
        return new ArrayList<>(framesTo.getOrDefault(mac.toUpperCase(Locale.ROOT), List.of()));
    }

    public synchronized Set<String> loginUsers() {
        return new LinkedHashSet<>(loginUsers);
    }

    public synchronized void addUser(String user, String pwd) {
        users.put(user, pwd);
    }

    public synchronized boolean hasUser(String user) {
        return users.containsKey(user);
    }

    /** The user's newest token, or null if the user never logged in over HTTP. */
    public synchronized String tokenOf(String user) {
        String last = null;
        for (Map.Entry<String, String> e : tokens.entrySet()) {
            if (e.getValue().equals(user)) {
                last = e.getKey();
            }
        }
        return last;
    }

    public synchronized void bind(String user, String mac) {
        boundTo(user).add(mac.toUpperCase(Locale.ROOT));
    }

    public synchronized Set<String> bound(String user) {
        return new LinkedHashSet<>(boundTo(user));
    }

    public synchronized boolean isRelated(String macA, String macB) {
        return relations.contains(pair(macA.toUpperCase(Locale.ROOT), macB.toUpperCase(Locale.ROOT)));
    }
}
