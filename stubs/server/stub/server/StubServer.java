// Stand-in for the app's backend: the REST API that IServiceClient declares and the conference
// event socket (wss), with in-memory state. SMS are not sent: they go to an outbox. Phones are
// not rung. Billing is a stand-in: a subscription it takes stays unpaid; only the tests can mark
// it paid.
package stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * StubServer.start(port) serves HTTP on localhost:port and the conference socket on
 * wss://localhost:(port + 1); each start has fresh state, and stop() frees both ports.
 */
public class StubServer {

    /** A message the backend would send by SMS (or by mail, to an address). */
    public static final class Sms {
        public final String to;
        public final String text;

        Sms(String to, String text) {
            this.to = to;
            this.text = text;
        }

        @Override
        public String toString() {
            return to + ": " + text;
        }
    }

    static final String PASSWORD = "changeit";

    private static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final class Usr {
        long id;
        String phone, email, userName, password, version, dateCreated;
    }

    private static final class Grp {
        long id, owner;
        String name, dateCreated;
        int groupType, language;
        boolean recording;
    }

    private static final class Member {
        long id, user, group;
        String contactName, dateCreated;
        boolean paused;
    }

    private static final class Conf {
        long group, caller;
        String number, service, node = "1";
        boolean recording;
        final Map<Long, String> status = new HashMap<>();
    }

    static final class Sub {
        long user;
        int type;
        Boolean active;
        String startDate;
    }

    private static final class Pending {
        String code, email, password, userName, version;
        boolean register;
    }

    private interface Handler {
        JsonElement run(Call c);
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final boolean auth;
        final Handler handler;

        Route(String method, String path, boolean auth, Handler handler) {
            this.method = method;
            this.path = Pattern.compile(path);
            this.auth = auth;
            this.handler = handler;
        }
    }

    private static final class Call {
        Matcher path;
        final Map<String, String> form = new HashMap<>();
        JsonElement body;
        Usr me;
        String token;

        String f(String name) {
            return form.get(name);
        }

        long id(int group) {
            return Long.parseLong(path.group(group));
        }
    }

    private final Gson gson = new Gson();
    private final JsonObject data;
    private final Random random = new Random();
    private final List<Route> routes = new ArrayList<>();
    private final List<Sms> outbox = Collections.synchronizedList(new ArrayList<Sms>());
    private final List<JsonObject> reviews = Collections.synchronizedList(new ArrayList<JsonObject>());
    private final List<JsonObject> faultReports = Collections.synchronizedList(new ArrayList<JsonObject>());
    private final Map<Long, Usr> users = new LinkedHashMap<>();
    private final Map<String, Pending> pins = new HashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<Long, Grp> groups = new LinkedHashMap<>();
    private final List<Member> members = new ArrayList<>();
    private final Map<Long, Conf> conferences = new LinkedHashMap<>();
    private final List<Sub> subscriptions = new ArrayList<>();
    private long nextId = 1;
    private HttpServer http;
    private Events socket;

    /** "keystore" only makes the socket's key store (the build does this before the tests). */
    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("keystore")) {
            keyStore();
            return;
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port);
        System.out.println("[stub-server] http://localhost:" + port + " and wss://localhost:" + (port + 1)
                + "; other JVMs trust it with -Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore")
                + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD);
    }

    /**
     * Also makes this JVM trust the socket's self-signed certificate (javax.net.ssl.trustStore),
     * which is made with keytool under target/stub-server/ when absent. Under Robolectric the
     * default trust is fixed at the first TLS use, so the tests' JVM gets the setting from surefire.
     */
    public static StubServer start(int port) throws Exception {
        StubServer server = new StubServer();
        File store = keyStore();
        System.setProperty("javax.net.ssl.trustStore", store.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.http.createContext("/", server::handle);
        server.http.start();
        server.socket = server.new Events(port + 1);
        server.socket.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(sslContext(store)));
        server.socket.start();
        server.socket.started.await(10, TimeUnit.SECONDS);
        if (server.socket.failure != null) {
            server.http.stop(0);
            throw server.socket.failure;
        }
        return server;
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        socket.stop(1000);
    }

    /** Every SMS (and password mail) sent so far, oldest first. */
    public List<Sms> outbox() {
        return outbox;
    }

    public List<JsonObject> reviews() {
        return reviews;
    }

    public List<JsonObject> faultReports() {
        return faultReports;
    }

    private StubServer() throws IOException {
        InputStream in = StubServer.class.getResourceAsStream("data.json");
        data = gson.fromJson(new InputStreamReader(in, "UTF-8"), JsonObject.class);
        in.close();
        for (final String name : new String[]{"countries", "grouptypes", "languages", "parameters", "faq", "errorcauses", "subscriptions"}) {
            route("GET", "/" + name, false, c -> data.get(name));
        }

        // Sign-in and registration
        route("POST", "/user/login", false, c -> {
            Usr u = checkPassword(byPhone(c.f("phoneNumber")), c.f("password"));
            sendPin(u.phone, new Pending());
            return message("Te enviamos un PIN por SMS");
        });
        route("POST", "/user/login/email", false, c -> {
            Usr u = checkPassword(byEmail(c.f("email")), c.f("password"));
            sendPin(u.phone, new Pending());
            return new JsonPrimitive("Te enviamos un PIN por SMS");
        });
        route("POST", "/user/login/confirm", false, c -> confirm(c, false));
        route("POST", "/user/login/app/confirm", false, c -> confirm(c, false));
        route("POST", "/user/token", false, c -> {
            Usr u = byPhone(c.f("user"));
            u = checkPassword(u != null ? u : byEmail(c.f("user")), c.f("password"));
            c.token = newToken(u);
            return userJson(u);
        });
        route("POST", "/user/register", false, c -> {
            Usr byPhone = byPhone(c.f("phoneNumber"));
            Usr byEmail = byEmail(c.f("email"));
            if ((byPhone != null && byPhone.password != null) || byEmail != null) {
                throw new Fail(409, byEmail != null ? "El correo ya está registrado" : "El número ya está registrado");
            }
            Pending p = new Pending();
            p.register = true;
            p.email = c.f("email");
            p.password = c.f("password");
            p.userName = c.f("userName");
            p.version = c.f("version");
            sendPin(phone(c.f("phoneNumber")), p);
            return message("Te enviamos un PIN por SMS");
        });
        route("POST", "/user/register/confirm", false, c -> confirm(c, true));
        route("POST", "/user/password/sms", false, c -> {
            Usr u = byPhone(c.f("phoneNumber"));
            if (u == null || u.password == null) throw new Fail(404, "El número no está registrado");
            return newPassword(u, u.phone);
        });
        route("POST", "/user/password/email", false, c -> {
            Usr u = byEmail(c.f("email"));
            if (u == null) throw new Fail(404, "El correo no está registrado");
            return newPassword(u, u.email);
        });

        // User
        route("PUT", "/user/(\\d+)", true, c -> {
            Usr u = user(c.id(1));
            JsonObject b = c.body.getAsJsonObject();
            if (str(b, "email") != null) u.email = str(b, "email");
            if (str(b, "userName") != null) u.userName = str(b, "userName");
            if (str(b, "version") != null) u.version = str(b, "version");
            return new JsonPrimitive(true);
        });
        route("GET", "/user/(\\d+)/subscriptions", true, c -> {
            JsonArray list = new JsonArray();
            for (Sub s : subscriptions) {
                if (s.user != c.id(1)) continue;
                JsonObject j = new JsonObject();
                j.addProperty("startDate", s.startDate);
                j.add("idsubscriptionType", find("subscriptions", "idsubscriptionType", s.type));
                j.addProperty("isActive", s.active);
                list.add(j);
            }
            return list;
        });
        route("POST", "/user/(\\d+)/subscriptions", true, c -> {
            int type = Integer.parseInt(c.f("idsubscriptionType"));
            if (find("subscriptions", "idsubscriptionType", type) == null) throw new Fail(404, "Plan no encontrado");
            if (subscription(c.id(1), type) == null) subscribe(c.id(1), type);
            return message("Suscripción registrada, pendiente de pago");
        });
        route("DELETE", "/user/(\\d+)/subscriptions/(\\d+)", true, c -> {
            subscriptions.remove(subscription(c.id(1), (int) c.id(2)));
            return message("Suscripción cancelada");
        });

        // Groups and members
        route("GET", "/user/(\\d+)/groups", true, c -> {
            JsonArray list = new JsonArray();
            for (Grp g : groups.values()) {
                if (membership(g.id, c.id(1)) == null) continue;
                for (Member m : membersOf(g.id)) list.add(memberJson(m));
            }
            return list;
        });
        route("GET", "/groups/(\\d+)", true, c -> groupJson(group(c.id(1))));
        route("POST", "/groups", true, c -> {
            JsonObject b = c.body.getAsJsonObject();
            Grp g = new Grp();
            g.id = nextId++;
            g.owner = c.me.id;
            g.dateCreated = today();
            g.name = str(b, "name");
            g.recording = b.has("isEnableRecording") && b.get("isEnableRecording").getAsBoolean();
            JsonObject type = b.has("idgroupType") && b.get("idgroupType").isJsonObject() ? b.getAsJsonObject("idgroupType") : null;
            g.groupType = type != null && type.has("idgroupType") ? type.get("idgroupType").getAsInt() : 1;
            JsonObject language = b.has("idlanguage") && b.get("idlanguage").isJsonObject() ? b.getAsJsonObject("idlanguage") : null;
            g.language = language != null && language.has("idlanguage") ? language.get("idlanguage").getAsInt() : 2;
            groups.put(g.id, g);
            addMember(g, c.me, c.me.userName);
            return groupJson(g);
        });
        route("PUT", "/groups/(\\d+)", true, c -> {
            Grp g = group(c.id(1));
            JsonObject b = c.body.getAsJsonObject();
            if (str(b, "name") != null) g.name = str(b, "name");
            if (b.has("isEnableRecording")) g.recording = b.get("isEnableRecording").getAsBoolean();
            return groupJson(g);
        });
        route("DELETE", "/groups/(\\d+)", true, c -> {
            deleteGroup(group(c.id(1)));
            return new JsonPrimitive(true);
        });
        route("POST", "/groups/members", true, c -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : c.body.getAsJsonArray()) {
                JsonObject b = e.getAsJsonObject();
                JsonObject bu = b.getAsJsonObject("iduser");
                Grp g = group(b.getAsJsonObject("idgroup").get("idgroup").getAsLong());
                // A new group's first members come with its creator's own membership, for the phone that made it.
                List<Member> before = membersOf(g.id);
                if (before.size() == 1 && before.get(0).user == c.me.id) list.add(memberJson(before.get(0)));
                String name = str(b, "contactName") != null ? str(b, "contactName") : str(bu, "userName");
                Usr u = byPhone(str(bu, "phoneNumber"));
                if (u == null) {
                    u = newUser(phone(str(bu, "phoneNumber")), name);
                }
                Member m = membership(g.id, u.id);
                list.add(memberJson(m != null ? m : addMember(g, u, name)));
            }
            return list;
        });
        route("GET", "/groups/(\\d+)/members", true, c -> {
            JsonArray list = new JsonArray();
            for (Member m : membersOf(group(c.id(1)).id)) list.add(memberJson(m));
            return list;
        });
        route("DELETE", "/groups/(\\d+)/members/(\\d+)", true, c -> {
            Grp g = group(c.id(1));
            members.remove(member(g.id, c.id(2)));
            if (membersOf(g.id).isEmpty()) deleteGroup(g);
            return message("Miembro eliminado");
        });
        route("PUT", "/groups/(\\d+)/members/(\\d+)/pause", true, c -> {
            member(group(c.id(1)).id, c.id(2)).paused = Boolean.parseBoolean(c.f("paused"));
            return message("Miembro actualizado");
        });

        // Conferences
        route("POST", "/groups/(\\d+)/conference", true, c -> {
            Grp g = group(c.id(1));
            Conf conf = conferences.get(g.id);
            if (conf == null) {
                conf = new Conf();
                conf.group = g.id;
                conf.caller = c.me.id;
                conf.service = String.valueOf(nextId++);
                conf.number = String.format("+525580%06d", g.id);
                conf.recording = g.recording;
                // "Call all" (2) calls every member who is not paused; "call in" (1) has the
                // caller dial in. The stand-in takes every call as answered.
                for (Member m : membersOf(g.id)) {
                    boolean called = "2".equals(c.f("callLinkWay")) ? !m.paused : m.user == c.me.id;
                    conf.status.put(m.user, called ? "Conectado" : "Desconectado");
                }
                conferences.put(g.id, conf);
            }
            return phoneJson(conf);
        });
        route("GET", "/user/(\\d+)/conferences", true, c -> {
            JsonArray list = new JsonArray();
            for (Conf conf : conferences.values()) {
                if (membership(conf.group, c.id(1)) != null) list.add(phoneJson(conf));
            }
            return list;
        });
        route("POST", "/conferences/sms", true, c -> {
            Conf conf = null;
            for (Conf each : conferences.values()) {
                if (each.number.equals(c.f("conferenceNumber"))) conf = each;
            }
            if (conf == null) throw new Fail(404, "No hay una conferencia con ese número");
            for (Member m : membersOf(conf.group)) {
                if (!m.paused && m.user != c.me.id) sms(users.get(m.user).phone, "Únete a la conferencia de " + groups.get(conf.group).name + ": marca " + conf.number);
            }
            return message("Mensajes enviados");
        });

        // Help
        route("POST", "/errors", false, c -> {
            faultReports.add(c.body.getAsJsonObject());
            return message("Reporte recibido");
        });
        route("POST", "/reviews", false, c -> {
            reviews.add(c.body.getAsJsonObject());
            return message("Gracias por tu comentario");
        });
    }

    private void route(String method, String path, boolean auth, Handler handler) {
        routes.add(new Route(method, path, auth, handler));
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String out;
        String type = "application/json; charset=utf-8";
        Call c = new Call();
        try {
            String text = new String(read(exchange.getRequestBody()), "UTF-8");
            synchronized (this) {
                out = dispatch(exchange, c, text).toString();
            }
        } catch (Fail e) {
            status = e.status;
            out = "<html><body>" + e.getMessage() + "</body></html>";
            type = "text/html; charset=utf-8";
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            out = "<html><body>Error interno del servidor</body></html>";
            type = "text/html; charset=utf-8";
        }
        if (c.token != null) {
            exchange.getResponseHeaders().add("Authorization", c.token);
        }
        exchange.getResponseHeaders().add("Content-Type", type);
        byte[] bytes = out.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream body = exchange.getResponseBody();
        body.write(bytes);
        body.close();
    }

    private JsonElement dispatch(HttpExchange exchange, Call c, String text) throws IOException {
        String path = exchange.getRequestURI().getPath();
        for (Route route : routes) {
            c.path = route.path.matcher(path);
            if (!route.method.equals(exchange.getRequestMethod()) || !c.path.matches()) continue;
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                for (String pair : text.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) c.form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            } else if (!text.isEmpty()) {
                c.body = JsonParser.parseString(text);
            }
            String token = exchange.getRequestHeaders().getFirst("Authorization");
            Long id = token == null ? null : tokens.get(token);
            c.me = id == null ? null : users.get(id);
            if (route.auth && c.me == null) throw new Fail(401, "Sesión no válida");
            return route.handler.run(c);
        }
        throw new Fail(404, "Recurso no encontrado");
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    // Users, PINs and tokens

    /** "+" and the digits; a 10-digit number is taken as Mexican. */
    private static String phone(String raw) {
        if (raw == null) return null;
        String digits = raw.replaceAll("[^0-9]", "");
        return "+" + (digits.length() == 10 ? "52" + digits : digits);
    }

    private Usr byPhone(String raw) {
        for (Usr u : users.values()) {
            if (u.phone.equals(phone(raw))) return u;
        }
        return null;
    }

    private Usr byEmail(String email) {
        for (Usr u : users.values()) {
            if (u.password != null && u.email != null && u.email.equalsIgnoreCase(email)) return u;
        }
        return null;
    }

    private Usr user(long id) {
        Usr u = users.get(id);
        if (u == null) throw new Fail(404, "Usuario no encontrado");
        return u;
    }

    private Usr newUser(String phone, String userName) {
        Usr u = new Usr();
        u.id = nextId++;
        u.phone = phone;
        u.userName = userName != null ? userName : phone;
        u.dateCreated = today();
        users.put(u.id, u);
        return u;
    }

    private static Usr checkPassword(Usr u, String password) {
        if (u == null || u.password == null || !u.password.equals(password)) {
            throw new Fail(401, "Número o contraseña incorrectos");
        }
        return u;
    }

    private void sendPin(String phone, Pending pending) {
        pending.code = String.format("%05d", random.nextInt(100000));
        pins.put(phone, pending);
        sms(phone, "Tu PIN de Conferencia es " + pending.code + "\nNo lo compartas con nadie.");
    }

    private JsonElement confirm(Call c, boolean register) {
        String phone = phone(c.f("phoneNumber"));
        Pending p = pins.get(phone);
        if (p == null || p.register != register || !p.code.equals(c.f("code"))) {
            throw new Fail(401, "El PIN no es correcto");
        }
        pins.remove(phone);
        Usr u = byPhone(phone);
        if (register) {
            if (u == null) u = newUser(phone, p.userName);
            u.email = p.email;
            u.password = p.password;
            u.userName = p.userName;
            u.version = p.version;
        }
        c.token = newToken(u);
        return userJson(u);
    }

    private String newToken(Usr u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.id);
        return token;
    }

    private JsonElement newPassword(Usr u, String to) {
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            password.append(i < 4 ? (char) ('a' + random.nextInt(26)) : (char) ('0' + random.nextInt(10)));
        }
        u.password = password.toString();
        sms(to, "Tu nueva contraseña de Conferencia es " + u.password);
        return message("Te enviamos una nueva contraseña");
    }

    private void sms(String to, String text) {
        outbox.add(new Sms(to, text));
        System.out.println("[stub-server] SMS to " + to + ": " + text.replace('\n', ' '));
    }

    // Groups, members and plans

    private Grp group(long id) {
        Grp g = groups.get(id);
        if (g == null) throw new Fail(404, "Grupo no encontrado");
        return g;
    }

    private List<Member> membersOf(long group) {
        List<Member> list = new ArrayList<>();
        for (Member m : members) {
            if (m.group == group) list.add(m);
        }
        return list;
    }

    private Member membership(long group, long user) {
        for (Member m : members) {
            if (m.group == group && m.user == user) return m;
        }
        return null;
    }

    private Member member(long group, long user) {
        Member m = membership(group, user);
        if (m == null) throw new Fail(404, "El usuario no es miembro del grupo");
        return m;
    }

    private Member addMember(Grp g, Usr u, String contactName) {
        Member m = new Member();
        m.id = nextId++;
        m.group = g.id;
        m.user = u.id;
        m.contactName = contactName != null ? contactName : u.userName;
        m.dateCreated = today();
        members.add(m);
        return m;
    }

    private void deleteGroup(Grp g) {
        Conf conf = conferences.get(g.id);
        if (conf != null) endConference(conf);
        members.removeAll(membersOf(g.id));
        groups.remove(g.id);
    }

    Sub subscription(long user, int type) {
        for (Sub s : subscriptions) {
            if (s.user == user && s.type == type) return s;
        }
        return null;
    }

    Sub subscribe(long user, int type) {
        Sub s = new Sub();
        s.user = user;
        s.type = type;
        s.startDate = today();
        subscriptions.add(s);
        return s;
    }

    // JSON as the app's models read it

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static JsonObject message(String text) {
        JsonObject j = new JsonObject();
        j.addProperty("message", text);
        return j;
    }

    private JsonObject find(String list, String key, long id) {
        for (JsonElement e : data.getAsJsonArray(list)) {
            if (e.getAsJsonObject().get(key).getAsLong() == id) return e.getAsJsonObject();
        }
        return null;
    }

    /** The country whose area code starts the number (the longest one), else the first. */
    private JsonObject country(String phone) {
        JsonObject best = data.getAsJsonArray("countries").get(0).getAsJsonObject();
        int length = 0;
        for (JsonElement e : data.getAsJsonArray("countries")) {
            String code = str(e.getAsJsonObject(), "areaCode");
            if (phone.startsWith("+" + code) && code.length() > length) {
                best = e.getAsJsonObject();
                length = code.length();
            }
        }
        return best;
    }

    private JsonObject userJson(Usr u) {
        JsonObject j = new JsonObject();
        j.addProperty("iduser", u.id);
        j.addProperty("email", u.email);
        j.addProperty("userName", u.userName);
        j.addProperty("isActive", "1");
        j.add("idcountry", country(u.phone));
        j.addProperty("version", u.version);
        j.addProperty("telcelSubscriberType", "INDIVIDUAL");
        j.addProperty("dateCreated", u.dateCreated);
        j.addProperty("dateUpdated", u.dateCreated);
        j.addProperty("userType", "NORMAL");
        j.addProperty("phoneNumber", u.phone);
        j.addProperty("so", 1);
        return j;
    }

    private JsonObject groupJson(Grp g) {
        JsonObject j = new JsonObject();
        j.addProperty("idgroup", g.id);
        j.addProperty("name", g.name);
        j.addProperty("isActive", "1");
        j.add("iduser", userJson(users.get(g.owner)));
        j.add("idgroupType", find("grouptypes", "idgroupType", g.groupType));
        j.add("idlanguage", find("languages", "idlanguage", g.language));
        j.addProperty("dateCreated", g.dateCreated);
        j.addProperty("isEnableRecording", g.recording);
        return j;
    }

    private JsonObject memberJson(Member m) {
        Conf conf = conferences.get(m.group);
        JsonObject j = new JsonObject();
        j.add("iduser", userJson(users.get(m.user)));
        j.add("idgroup", groupJson(groups.get(m.group)));
        j.addProperty("iduserGroup", m.id);
        j.addProperty("isActive", "1");
        j.addProperty("contactName", m.contactName);
        j.addProperty("isPaused", m.paused);
        j.addProperty("userStatus", conf == null ? "" : status(conf, m.user));
        return j;
    }

    private JsonObject phoneJson(Conf conf) {
        JsonObject j = new JsonObject();
        j.addProperty("number", conf.number);
        j.addProperty("idService", conf.service);
        j.addProperty("idNode", conf.node);
        j.addProperty("phoneNumber", users.get(conf.caller).phone);
        j.addProperty("idgroup", conf.group);
        return j;
    }

    // The conference socket

    private static String status(Conf conf, long user) {
        String status = conf.status.get(user);
        return status != null ? status : "Desconectado";
    }

    private JsonObject event(Conf conf, Usr u, String value) {
        JsonObject j = new JsonObject();
        j.addProperty("conferenceNumber", conf.number);
        j.addProperty("userNumber", u == null ? "" : u.phone);
        j.addProperty("type", "Event");
        j.addProperty("value", value);
        j.addProperty("iduser", u == null ? "" : String.valueOf(u.id));
        j.addProperty("idgroup", String.valueOf(conf.group));
        j.addProperty("cause", "");
        return j;
    }

    private void broadcast(Conf conf, Usr u, String... values) {
        for (WebSocket peer : socket.getConnections()) {
            if (peer.getAttachment() != conf || !peer.isOpen()) continue;
            for (String value : values) peer.send(event(conf, u, value).toString());
        }
    }

    private void endConference(Conf conf) {
        conferences.remove(conf.group);
        broadcast(conf, null, "ConferenceEnd");
    }

    /**
     * Answers a Join with the conference's state and each Command with the events it causes. A
     * connected member who is not muted counts as talking: there is no audio to listen to.
     */
    private void command(WebSocket peer, Conf conf, JsonObject action) {
        if (conferences.get(conf.group) != conf) return;
        String value = str(action, "value");
        if ("Join".equals(str(action, "type"))) {
            peer.send(event(conf, null, "ConferenceBegin").toString());
            for (Member m : membersOf(conf.group)) {
                String status = status(conf, m.user);
                String[] values = status.equals("Desconectado") ? new String[]{status}
                        : new String[]{"Conectado", status.equals("Conectado") ? "HablandoStart" : status};
                for (String each : values) peer.send(event(conf, users.get(m.user), each).toString());
            }
            return;
        }
        String iduser = str(action, "iduser");
        Usr target = iduser != null && !iduser.isEmpty() ? users.get(Long.parseLong(iduser)) : byPhone(str(action, "userNumber"));
        boolean connected = target != null && !status(conf, target.id).equals("Desconectado");
        if ("Mute".equals(value) && connected) {
            conf.status.put(target.id, "EnsilencioOn");
            broadcast(conf, target, "HablandoStop", "EnsilencioOn");
        } else if ("Unmute".equals(value) && connected) {
            conf.status.put(target.id, "Conectado");
            broadcast(conf, target, "EnsilencioOff", "HablandoStart");
        } else if ("Call".equals(value)) {
            for (Member m : membersOf(conf.group)) {
                if (m.paused || !status(conf, m.user).equals("Desconectado")) continue;
                conf.status.put(m.user, "Conectado");
                broadcast(conf, users.get(m.user), "Conectado", "HablandoStart");
            }
        } else if ("Hangup".equals(value) && target != null) {
            if (target.id == groups.get(conf.group).owner) {
                endConference(conf);
            } else {
                conf.status.put(target.id, "Desconectado");
                broadcast(conf, target, "HablandoStop", "Desconectado");
            }
        } else if ("StartRecording".equals(value) || "StopRecording".equals(value)) {
            conf.recording = "StartRecording".equals(value);
        }
    }

    private final class Events extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        volatile Exception failure;

        Events(int port) {
            super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            setReuseAddr(true);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        /** wss://host:port/conference/{idService}/{idNode}?token={token} */
        @Override
        public void onOpen(WebSocket peer, ClientHandshake handshake) {
            Matcher m = Pattern.compile("/conference/([^/]+)/([^/?]+)\\?token=(.*)").matcher(handshake.getResourceDescriptor());
            synchronized (StubServer.this) {
                Conf found = null;
                for (Conf conf : conferences.values()) {
                    if (m.matches() && conf.service.equals(m.group(1))) found = conf;
                }
                if (found == null || !tokens.containsKey(m.group(3))) {
                    peer.close(CloseFrame.POLICY_VALIDATION, "No autorizado");
                    return;
                }
                peer.setAttachment(found);
            }
        }

        @Override
        public void onMessage(WebSocket peer, String message) {
            synchronized (StubServer.this) {
                if (peer.getAttachment() != null) command(peer, (Conf) peer.getAttachment(), JsonParser.parseString(message).getAsJsonObject());
            }
        }

        @Override
        public void onClose(WebSocket peer, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket peer, Exception e) {
            if (peer == null) {
                failure = e;
                started.countDown();
            }
            System.out.println("[stub-server] socket: " + e);
        }
    }

    // The socket's certificate

    private static File keyStore() throws IOException, InterruptedException {
        File file = new File("target/stub-server/localhost.p12");
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            File temp = File.createTempFile("localhost", ".p12", file.getParentFile());
            temp.delete();
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", temp.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
            if (keytool.waitFor() != 0 || !temp.renameTo(file)) throw new IOException("keytool failed");
        }
        return file;
    }

    private static SSLContext sslContext(File store) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(store);
        keyStore.load(in, PASSWORD.toCharArray());
        in.close();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }
}
