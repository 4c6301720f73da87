package server;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers the app sends alarms to, which can't be had here: the HWg web alarm
 * server (WriteVariable, listener, PutStatus, state.xml and custom parameters), the HWg SMS
 * gateway (its JSON API and its SOAP service.xml), the configuration server (PutConfig keeps a
 * device's configuration, GetConfig hands it over once, "" when up to date, registerDevice keeps
 * the push token), the cloud backup service (putBackupConfig gives a backup id, getBackupConfig
 * hands the configuration back, addLogToBackupConfig keeps a log file with its backup) and the SMS
 * web API that ArubaSmsClient calls (over HTTPS, with the self-signed certificate in stand-in.p12,
 * as are the cloud's hosts). It answers each request from
 * what it receives, keeps what it was told, and records every request.
 *
 * Run: java server.AlarmServer [httpPort [httpsPort]], as README says.
 */
public class AlarmServer {
    /** One request as it arrived. */
    public static class Received {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final String body;

        Received(String method, String path, Map<String, String> params, String body) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params;
        }
    }

    private final List<Received> received = Collections.synchronizedList(new ArrayList<>());
    /** What the web server was told: variables and alarms by name. */
    private final Map<String, String> state = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Web SMS tokens issued, user key to access token. */
    private final Map<String, String> tokens = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<ServerSocket> servers = new ArrayList<>();
    /** Configurations by file name, Base64, and those not yet handed over. */
    private final Map<String, String> configs = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<String> pending = Collections.synchronizedList(new ArrayList<>());
    /** Cloud backups by id: the configuration as sent. */
    private final Map<String, String> backups = Collections.synchronizedMap(new LinkedHashMap<>());
    private int smsCount;

    public static void main(String[] args) throws Exception {
        AlarmServer server = new AlarmServer();
        int port = server.startHttp(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Alarm server on http://127.0.0.1:" + port + "/");
        if (args.length > 1)
            System.out.println("SMS web API on https port " + server.startHttps(Integer.parseInt(args[1]), "stubs/server/stand-in.p12"));
        Thread.currentThread().join(); // serves until stopped
    }

    /** Listens on 127.0.0.1 (0 picks a free port) and returns the port. */
    public int startHttp(int port) throws IOException {
        return start(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
    }

    public int startHttps(int port, String keyStore) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, "standin".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        return start(tls.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress()));
    }

    private int start(final ServerSocket server) throws IOException {
        server.setReuseAddress(true);
        servers.add(server);
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    final Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException closed) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }

    public void stop() {
        for (ServerSocket server : servers)
            try {
                server.close();
            } catch (IOException ignored) {
            }
        servers.clear();
    }

    /** One request on a connection: its line, headers and body, then the reply, and the connection closes. */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            String[] request = line(in).split(" ");
            Map<String, String> headers = new LinkedHashMap<>();
            for (String header = line(in); !header.isEmpty(); header = line(in)) {
                int colon = header.indexOf(':');
                if (colon > 0)
                    headers.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
            }
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            Exchange exchange = new Exchange(request[0], URI.create(request[1]), headers, new String(body, StandardCharsets.UTF_8));
            handle(exchange);
            s.getOutputStream().write(exchange.response);
            s.getOutputStream().flush();
        } catch (Exception e) {
            System.err.println("Stand-in server: " + e);
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read())
            if (c != '\r')
                line.write(c);
        return line.toString(StandardCharsets.UTF_8.name());
    }

    /** A request and, once answered, its reply. */
    private static class Exchange {
        final String method;
        final URI uri;
        final Map<String, String> headers;
        final String body;
        byte[] response;

        Exchange(String method, URI uri, Map<String, String> headers, String body) {
            this.method = method;
            this.uri = uri;
            this.headers = headers;
            this.body = body;
        }
    }

    public List<Received> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** What the web server was told, by variable or alarm name. */
    public String state(String name) {
        return state.get(name);
    }

    private void handle(Exchange exchange) {
        String body = exchange.body;
        String path = exchange.uri.getPath();
        Map<String, String> params = form(exchange.uri.getRawQuery());
        String type = exchange.headers.get("content-type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded"))
            params.putAll(form(body));
        received.add(new Received(exchange.method, path, params, body));
        System.out.println(exchange.method + " " + path + " " + params + (params.isEmpty() && !body.isEmpty() ? " " + body : ""));
        try {
            if (path.endsWith("/API/v1.0/REST/token"))
                token(exchange);
            else if (path.endsWith("/API/v1.0/REST/sms"))
                webSms(exchange, body);
            else if (path.endsWith("service.xml"))
                soapSms(exchange, body);
            else if (path.endsWith("state.xml") || path.endsWith("stateFull.xml"))
                stateXml(exchange, params);
            else if ("json".equals(params.get("format")))
                gatewaySms(exchange, params);
            else
                alarmServer(exchange, path, params);
        } catch (Exception e) {
            reply(exchange, 500, "text/plain", e.toString());
        }
    }

    /** WriteVariable (variables with the MD5 check of the last), listener (alarms by name), PutStatus and custom parameters. */
    private void alarmServer(Exchange exchange, String path, Map<String, String> params) throws Exception {
        String answer;
        if (path.endsWith("WriteVariable")) {
            String last = "";
            for (int i = 1; params.containsKey("varName" + i); i++) {
                state.put(params.get("varName" + i), params.get("varValue" + i));
                last = params.get("varName" + i) + params.get("varValue" + i);
            }
            if (!md5(last).equals(params.get("check"))) {
                json(exchange, 1, "check does not match the variables");
                return;
            }
            answer = (state.size()) + " variables known";
        } else if (path.endsWith("listener")) {
            if (params.containsKey("alarm_name"))
                state.put(params.get("alarm_name"), params.get("alarm_status"));
            if (params.containsKey("access"))
                state.put("access", params.get("access"));
            answer = params.containsKey("alarm_name") ? "alarm " + params.get("alarm_name") + " is " + params.get("alarm_status")
                    : "access " + params.get("access");
        } else if (path.endsWith("PutConfig")) {
            configs.put(params.get("configFilename"), Base64.getEncoder().encodeToString(params.get("jsonConfig").getBytes(StandardCharsets.UTF_8)));
            pending.add(params.get("configFilename"));
            answer = "configuration " + params.get("configFilename") + " kept";
        } else if (path.endsWith("GetConfig")) {
            String name = "VerticalMan.json." + params.get("id");
            if ("1".equals(params.get("setConfigTimestamp"))) {
                pending.remove(name);
                json(exchange, 0, "configuration applied");
            } else {
                String config = pending.contains(name) ? configs.get(name) : "";
                reply(exchange, 200, "application/json", "{\"responseCode\":0,\"responseDescription\":\""
                        + (config.isEmpty() ? "up to date" : "new configuration") + "\",\"importLicense\":false,\"config\":\"" + config + "\"}");
            }
            return;
        } else if (path.endsWith("putBackupConfig")) {
            String id = Integer.toString(1001 + backups.size());
            backups.put(id, params.get("jsonConfig"));
            reply(exchange, 200, "application/json", "{\"responseCode\":0,\"responseDescription\":\"backup kept\",\"backupId\":\"" + id + "\"}");
            return;
        } else if (path.endsWith("addLogToBackupConfig") || path.endsWith("getBackupConfig")) {
            String config = backups.get(params.get("backupId"));
            if (config == null) {
                json(exchange, 1, "unknown backup " + params.get("backupId"));
                return;
            }
            if (path.endsWith("getBackupConfig")) {
                reply(exchange, 200, "application/json", "{\"responseCode\":0,\"responseDescription\":\"backup found\",\"config\":\""
                        + Base64.getEncoder().encodeToString(config.getBytes(StandardCharsets.UTF_8)) + "\"}");
                return;
            }
            state.put(params.get("backupId") + "/" + params.get("logFileName"), params.get("logFileContent"));
            answer = "log " + params.get("logFileName") + " kept";
        } else if (path.endsWith("registerDevice")) {
            state.put("msgDeviceToken", params.get("msgDeviceToken"));
            answer = "device " + params.get("deviceId") + " registered";
        } else if (path.endsWith("PutStatus")) {
            state.put("status", params.get("status"));
            answer = "status of " + params.get("deviceId") + " kept";
        } else {
            state.putAll(params);
            answer = params.size() + " parameters kept";
        }
        json(exchange, 0, answer);
    }

    private void stateXml(Exchange exchange, Map<String, String> params) {
        state.putAll(params);
        StringBuilder xml = new StringBuilder("<val>");
        for (Map.Entry<String, String> entry : params.entrySet())
            xml.append("<").append(entry.getKey()).append(">").append(entry.getValue()).append("</").append(entry.getKey()).append(">");
        reply(exchange, 200, "text/xml", xml.append("</val>").toString());
    }

    /** The gateway's SOAP QueueAdd: the message is queued and its id returned. */
    private void soapSms(Exchange exchange, String body) {
        Matcher number = Pattern.compile("<Nmr>([^<]*)</Nmr>").matcher(body);
        if (!number.find()) {
            reply(exchange, 400, "text/xml", "<Error>no Nmr</Error>");
            return;
        }
        reply(exchange, 200, "text/xml", "<QueueAddResponse><Rslt>0</Rslt><ID>" + (++smsCount) + "</ID></QueueAddResponse>");
    }

    /** The gateway's JSON API. */
    private void gatewaySms(Exchange exchange, Map<String, String> params) {
        boolean ok = params.get("destination") != null && params.get("text") != null;
        reply(exchange, 200, "application/json", "{\"status\":{\"code\":" + (ok ? 0 : 1) + ",\"description\":\""
                + (ok ? "queued as " + (++smsCount) : "destination and text needed") + "\"}}");
    }

    /** The SMS web API's token: "user key;access token", from the basic credentials. */
    private void token(Exchange exchange) throws Exception {
        String auth = exchange.headers.get("authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            reply(exchange, 401, "text/plain", "credentials needed");
            return;
        }
        String credentials = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8);
        String userKey = "U" + md5(credentials.split(":")[0]).substring(0, 8);
        String accessToken = "T" + md5(credentials).substring(0, 16);
        tokens.put(userKey, accessToken);
        reply(exchange, 200, "text/plain", userKey + ";" + accessToken);
    }

    private void webSms(Exchange exchange, String body) {
        String userKey = exchange.headers.get("user_key");
        if (userKey == null || !tokens.containsKey(userKey)
                || !tokens.get(userKey).equals(exchange.headers.get("access_token"))) {
            reply(exchange, 401, "application/json", "{\"result\":\"KO\",\"message\":\"unknown token\"}");
            return;
        }
        int recipients = body.replaceAll("(?s).*\"recipient\"\\s*:\\s*\\[([^\\]]*)\\].*", "$1").split(",").length;
        reply(exchange, 201, "application/json", "{\"result\":\"OK\",\"order_id\":\"" + (++smsCount) + "\",\"total_sent\":" + recipients + "}");
    }

    private static void json(Exchange exchange, int code, String description) {
        reply(exchange, 200, "application/json", "{\"responseCode\":" + code + ",\"responseDescription\":\"" + description + "\"}");
    }

    private static void reply(Exchange exchange, int status, String type, String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + status + (status < 300 ? " OK" : " Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + data.length + "\r\nConnection: close\r\n\r\n";
        exchange.response = (head + text).getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> params = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty())
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return params;
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes()))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
