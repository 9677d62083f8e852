package server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's API server, which can't be had here: an HTTP server on the JDK's
 * com.sun.net.httpserver that works from a data file (stubs/server/data.json). It registers devices by
 * Android id, answers accounts, each mode's lines, checkIp and the pay and account pages, and listens on
 * the ports of the lines that its data marks as up. Billing is not rebuilt: every account is unpaid until
 * a test's own call to markPaid.
 */
public class ApiServer {
    public static final int PORT = 18080;
    public static final String DATA = "stubs/server/data.json";

    private final Gson gson = new Gson();
    private final JsonObject data;
    private final HttpServer http;
    private final List<ServerSocket> lineSockets = new ArrayList<>();
    private final List<Socket> lineClients = new ArrayList<>();
    private final Map<String, Account> accounts = new HashMap<>();

    static class Account {
        String type;
        String cs_id;
        long expire_time;
    }

    /** Serves on port of this machine from the data, given as JSON text. */
    public ApiServer(int port, String json) throws IOException {
        data = JsonParser.parseString(json).getAsJsonObject();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/login", ex -> send(ex, 200, "application/json", gson.toJson(register(query(ex).get("android_id")))));
        http.createContext("/lines", ex -> send(ex, 200, "application/json", lines(query(ex).get("mode")).toString()));
        http.createContext("/check_ip", ex -> send(ex, 200, "application/json", String.valueOf(isDomestic(ex.getRemoteAddress().getAddress()))));
        http.createContext("/web_url", this::webUrl);
        http.createContext("/page/", this::page);
        http.start();
        for (JsonElement mode : data.getAsJsonArray("modes")) {
            for (JsonElement line : mode.getAsJsonArray()) {
                JsonObject l = line.getAsJsonObject();
                if (l.get("up").getAsBoolean()) listen(l.get("server").getAsString(), l.get("server_port").getAsInt());
            }
        }
    }

    /** Registers a device: the same Android id finds the same account, a new one gets a new number. */
    synchronized Account register(String androidId) {
        return accounts.computeIfAbsent(androidId, id -> {
            Account account = new Account();
            account.type = data.get("type").getAsString();
            account.cs_id = String.valueOf(data.get("firstNumber").getAsLong() + accounts.size());
            return account;
        });
    }

    /** Marks account csId paid until the time untilMillis; billing is not rebuilt, so only a test calls this. */
    public synchronized void markPaid(String csId, long untilMillis) {
        Account account = find(csId);
        if (account != null) account.expire_time = untilMillis;
    }

    private synchronized Account find(String csId) {
        return accounts.values().stream().filter(a -> a.cs_id.equals(csId)).findFirst().orElse(null);
    }

    private JsonElement lines(String mode) {
        return data.getAsJsonArray("modes").get(Integer.parseInt(mode));
    }

    boolean isDomestic(InetAddress address) {
        for (JsonElement range : data.getAsJsonArray("domestic")) {
            if (inRange(address, range.getAsString())) return true;
        }
        return false;
    }

    static boolean inRange(InetAddress address, String cidr) {
        String[] parts = cidr.split("/");
        byte[] a = address.getAddress();
        byte[] net;
        try {
            net = InetAddress.getByName(parts[0]).getAddress();
        } catch (IOException e) {
            return false;
        }
        if (a.length != net.length) return false;
        int bits = Integer.parseInt(parts[1]);
        for (int i = 0; i < bits; i++) {
            if (((a[i / 8] ^ net[i / 8]) & (0x80 >> (i % 8))) != 0) return false;
        }
        return true;
    }

    private void webUrl(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        if (!data.getAsJsonObject("pages").has(q.get("key")) || find(q.get("cs_id")) == null) {
            send(ex, 404, "text/plain", "no such page");
            return;
        }
        String url = "http://" + ex.getRequestHeaders().getFirst("Host") + "/page/" + q.get("key") + "?cs_id=" + q.get("cs_id");
        send(ex, 200, "application/json", gson.toJson(url));
    }

    private void page(HttpExchange ex) throws IOException {
        String key = ex.getRequestURI().getPath().substring("/page/".length());
        Account account = find(query(ex).get("cs_id"));
        if (!data.getAsJsonObject("pages").has(key) || account == null) {
            send(ex, 404, "text/plain", "no such page");
            return;
        }
        String paid = account.expire_time > System.currentTimeMillis()
                ? "有效期至 " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(account.expire_time)) : "未购买套餐";
        send(ex, 200, "text/html; charset=utf-8", "<html><body><h1>" + data.getAsJsonObject("pages").get(key).getAsString()
                + "</h1><p>KANCN号：" + account.cs_id + "</p><p>" + account.type + "</p><p>" + paid + "</p></body></html>");
    }

    private void listen(String host, int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(host));
        lineSockets.add(server);
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    synchronized (lineClients) {
                        lineClients.add(client);
                    }
                }
            } catch (IOException closed) {
                // stop() closed the socket
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public void stop() throws IOException {
        http.stop(0);
        for (ServerSocket s : lineSockets) s.close();
        synchronized (lineClients) {
            for (Socket s : lineClients) s.close();
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        new ApiServer(PORT, Files.readString(Path.of(DATA)));
        System.out.println("API server stand-in on http://localhost:" + PORT + "/");
    }
}
