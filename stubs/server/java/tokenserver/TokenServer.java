package tokenserver;

import com.ralronia.mobile200.embeddedSDK.crypto.CommandHandlerImpl;
import com.ralronia.mobile200.embeddedSDK.crypto.cipher.Base64Util;
import com.ralronia.mobile200.embeddedSDK.crypto.cipher.StringCipher;
import com.ralronia.mobile200.embeddedSDK.crypto.hash.ChecksumUtil;
import com.ralronia.mobile200.embeddedSDK.session.KeyHolder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.util.encoders.Hex;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the token server that the app activates its tokens against (the SOAP services at AppConfig's
 * management endpoint under the server URL typed at activation), for runs and tests on this machine. It listens
 * on 127.0.0.1 only. It holds activation ids and codes of its own, added by a loopback call
 * (POST /admin/activation?id=..&code=..[&label=..], answered with the activation QR text), and an app key.
 * GetConfig, Activate1 and Activate2 issue a new token for a known activation id and code, with a serial and a
 * seed of its own, and it keeps the state of every token it issued. Requests and replies are the app's text
 * tokens (its CommandHandlerImpl codec: fields joined by '&'), framed as the app's SoapClient frames them;
 * a request it cannot serve gets a SOAP fault (HTTP 500).
 */
public class TokenServer {

    /** The issued token's settings (the record's imei text): active (error code 1), period 30 s (fifth item). */
    private static final String SETTINGS = "1#0#0#1#30#1#1#1#1#0#0";
    private static final int PERIOD = 30;

    /** An issued token: its serial, seed (40 hex), row label, the device's model and OS version, active after Activate2. */
    public static class Token {
        public final String serial, seed, label;
        final String activation;
        public String model, osVersion;
        public boolean active;

        Token(String serial, String seed, String label, String activation) {
            this.serial = serial;
            this.seed = seed;
            this.label = label;
            this.activation = activation;
        }
    }

    private static class Activation {
        String code, label, serial;
        boolean used;
    }

    private final SecureRandom random = new SecureRandom();
    private final String appKey = hex(32);
    private final Map<String, Activation> activations = new HashMap<>();
    private final Map<String, Token> tokens = new LinkedHashMap<>();
    private final HttpServer http;

    /** Starts serving on 127.0.0.1 at the port (0: a free one). */
    public TokenServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/wsmp/wsdatablinkmobilepluginmanagement", this::soap);
        http.createContext("/admin/activation", this::admin);
        http.createContext("/wsmp/wsdatablinkmobilepluginrequest", this::soap);
        http.createContext("/sma/sync", this::time);
        http.createContext("/admin/push", this::adminPush);
        http.start();
    }

    /** The server URL to type in the app. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Adds an activation id (held as the app sends it, zero-padded to 8 digits) and code; returns the activation QR text: URL, id and code joined by '&'. */
    public synchronized String addActivation(String id, String code, String label) {
        Activation activation = new Activation();
        activation.code = code;
        activation.label = label;
        id = String.format("%08d", Long.parseLong(id));
        activations.put(id, activation);
        return url() + "&" + id + "&" + code;
    }

    public synchronized Token token(String serial) {
        return tokens.get(serial);
    }

    /** The token's one-time code at the time (s): the HOTP of its seed over the time step (RFC 6238). */
    public String code(String serial, long seconds) throws GeneralSecurityException {
        return hotp(Hex.decode(token(serial).seed), ByteBuffer.allocate(8).putLong(seconds / PERIOD).array());
    }

    /** 6 digits of HMAC-SHA1 over the message under the key, truncated as RFC 4226 does. */
    public static String hotp(byte[] key, byte[] message) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        byte[] h = mac.doFinal(message);
        int o = h[19] & 0xf;
        int value = (h[o] & 0x7f) << 24 | (h[o + 1] & 0xff) << 16 | (h[o + 2] & 0xff) << 8 | (h[o + 3] & 0xff);
        return String.format("%06d", value % 1000000);
    }

    private void soap(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Node bodyElement = factory.newDocumentBuilder().parse(exchange.getRequestBody())
                    .getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0);
            Element operation = firstElement(bodyElement);
            String name = operation.getLocalName();
            body = "<" + name + "Response><return>" + answer(name, firstElement(operation).getTextContent())
                    + "</return></" + name + "Response>";
        } catch (Exception e) {
            status = 500;
            body = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + e + "</faultstring></soap:Fault>";
        }
        send(exchange, status, "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap="
                + "\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + body + "</soap:Body></soap:Envelope>");
    }

    private static Element firstElement(Node parent) {
        Node node = parent.getFirstChild();
        while (!(node instanceof Element))
            node = node.getNextSibling();
        return (Element) node;
    }

    /** The reply token to a request token, keyed as the request was: with the app key, or (from an app that holds none yet) without. */
    private synchronized String answer(String operation, String request) {
        String key = appKey;
        Vector<String> fields = read(request, key);
        if (fields == null)
            fields = read(request, key = "");
        if (fields == null)
            throw new IllegalArgumentException("The request token does not verify");
        String reply;
        if (operation.equals("WSRalroNiaMobileGetConfig")) {
            reply = check(fields.get(0), fields.get(1));
            if (reply == null)
                reply = "0&{\"conf\":{\"api_key\":\"" + appKey + "\"}}";
        } else if (operation.equals("WSDataBlinkMobileActivate1")) {
            reply = check(fields.get(0), fields.get(1));
            if (reply == null) {
                Activation activation = activations.get(fields.get(0));
                activation.serial = String.format("%08d", tokens.size() + 1);
                tokens.put(activation.serial, new Token(activation.serial, hex(20),
                        activation.label != null ? activation.label : activation.serial, fields.get(0)));
                reply = "0&" + activation.serial;
            }
        } else if (operation.equals("WSDataBlinkMobileActivate2")) {
            Token token = tokens.get(fields.get(0));
            Activation activation = token == null ? null : activations.get(token.activation);
            if (activation == null || activation.used || !token.serial.equals(activation.serial)) {
                reply = "1006";
            } else {
                token.model = fields.get(1);
                token.osVersion = fields.get(2);
                token.active = activation.used = true;
                // The record's fields in record order: session id, hash (2: OTP token), status, imsi (seed),
                // imei (settings), OS version, model, serial number, last result, auth token (row label).
                reply = String.join("&", "0", token.serial, "2", "1", token.seed,
                        Base64.getEncoder().encodeToString(SETTINGS.getBytes()), token.osVersion, token.model,
                        token.serial, "1", token.label);
            }
        } else {
            reply = serve(operation, fields);
        }
        StringBuffer token = new StringBuffer();
        new CommandHandlerImpl().query((KeyHolder) null, new Vector<>(Arrays.asList(key, reply)), token);
        return token.toString();
    }

    /** null for a known, unused activation id with its code; else the error code: 1102 unknown id or wrong code, 1006 used. */
    private String check(String id, String code) {
        Activation activation = activations.get(id);
        if (activation == null || !activation.code.equals(code))
            return "1102";
        return activation.used ? "1006" : null;
    }

    private static Vector<String> read(String token, String key) {
        Vector<String> fields = new Vector<>(Arrays.asList(key));
        return new CommandHandlerImpl().query((KeyHolder) null, token, fields) == 0 ? fields : null;
    }

    private void admin(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String[] kv : query(exchange))
            query.put(kv[0], kv[1]);
        try {
            send(exchange, 200, addActivation(query.get("id"), query.get("code"), query.get("label")));
        } catch (RuntimeException e) {
            send(exchange, 400, "id (digits) and code are needed: " + e);
        }
    }

    /** The request's query as decoded name/value pairs, in their order (a name may come more than once). */
    private static List<String[]> query(HttpExchange exchange) throws IOException {
        List<String[]> pairs = new ArrayList<>();
        for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
            String[] kv = pair.split("=", 2);
            pairs.add(new String[]{kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : ""});
        }
        return pairs;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/xml; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return Hex.toHexString(value);
    }

    // ---- The token's life after its activation (ops): Sync, RegisterCodePush, Block, Unblock, Migrate, the pushes the
    // server raises (also by POST /admin/push) and their answers (at the request endpoint), and the server time
    // (GET /sma/sync). ----

    /** What the server keeps of an issued token after its activation. */
    public static class State {
        /** The FCM token the device registered (RegisterCodePush), null before. */
        public String pushToken;
        /** Set by Block; Unblock with unblockCode, the code the server gives the token's owner, clears it. */
        public boolean blocked;
        public String unblockCode;
    }

    /** A push the server raised: its token, id, kind (1 authentication, 2 signature, 3 challenge, 4 authorization) and,
     * once answered, whether it was approved. */
    public static class Push {
        public final String serial, id;
        public final int kind;
        public Boolean approved;

        Push(String serial, String id, int kind) {
            this.serial = serial;
            this.id = id;
            this.kind = kind;
        }
    }

    /** The push service the raised pushes go out through (FCM's part): the device's push token and the message's data. */
    public interface Messaging {
        void send(String pushToken, Map<String, String> data);
    }

    /** Where raised pushes go, set by whoever plays FCM. */
    public volatile Messaging messaging;
    /** Seconds the server's clock runs ahead of this machine's; the time service answers with its clock. */
    public volatile long clockSkew;

    private final Map<String, State> states = new HashMap<>();
    private final Map<String, Push> pushes = new LinkedHashMap<>();

    public synchronized State state(String serial) {
        return states.computeIfAbsent(serial, s -> new State());
    }

    /** Blocks the token (as Block does, or its operator); returns the code that unblocks it. */
    public synchronized String block(String serial) {
        State state = state(serial);
        state.blocked = true;
        state.unblockCode = String.format("%06d", random.nextInt(1000000));
        return state.unblockCode;
    }

    public synchronized Push push(String id) {
        return pushes.get(id);
    }

    /**
     * Raises a push of the kind for the token with the fields (kind 2: the transaction's items, 3: the challenge, 4: title
     * and text) and sends it to the push token the device registered; returns its id. The data key brt holds the app's
     * message "K:D" (MessageDecoder): a fresh message key under the token's keys (OS version, model, serial, seed), and
     * "kind&id&fields" under the message key.
     */
    public String raise(String serial, int kind, String... fields) throws Exception {
        Push push;
        String pushToken, brt;
        synchronized (this) {
            Token token = tokens.get(serial);
            push = new Push(serial, "P" + (pushes.size() + 1), kind);
            StringBuilder text = new StringBuilder(kind + "&" + push.id);
            for (String field : fields)
                text.append('&').append(kind == 4 ? Base64.getEncoder().encodeToString(field.getBytes("UTF-8")) : field);
            byte[] key = new byte[16];
            random.nextBytes(key);
            String material = (token.osVersion + token.model + token.serial + token.seed).toLowerCase().substring(0, 32);
            brt = new StringCipher(material.getBytes()).encrypt(ChecksumUtil.appendChecksum(Base64Util.encodeString(key)))
                    + ":" + new StringCipher(key).encrypt(ChecksumUtil.appendChecksum(Base64Util.encodeString(text.toString().getBytes("UTF-8"))));
            pushes.put(push.id, push);
            pushToken = state(serial).pushToken;
        }
        messaging.send(pushToken, Collections.singletonMap("brt", brt));
        return push.id;
    }

    /**
     * The reply to a token operation (fields: the token's serial, then the operation's own): 1445 for a token the server
     * does not hold active; Sync answers with the token's state here (2 active, 4 blocked, 0 not held active).
     */
    private String serve(String operation, Vector<String> fields) {
        Token token = tokens.get(fields.get(0));
        State state = state(fields.get(0));
        boolean active = token != null && token.active;
        if (operation.equals("WSRalroNiaMobileSync"))
            return "0&" + (!active ? "0" : state.blocked ? "4" : "2");
        int kind = Arrays.asList("WSRalroNiaReceiveAuthenticationPush", "WSRalroNiaReceiveSignaturePush",
                "WSRalroNiaReceiveChallengeResponsePush", "WSRalroNiaReceiveAuthorizationPush").indexOf(operation) + 1;
        if (kind == 0 && !Arrays.asList("WSRalroNiaRegisterCodePush", "WSRalroNiaMobileBlock", "WSRalroNiaMobileUnblock",
                "WSRalroNiaMobileMigrate").contains(operation))
            throw new UnsupportedOperationException(operation + " is not served");
        if (!active)
            return "1445";
        if (operation.equals("WSRalroNiaRegisterCodePush")) {
            state.pushToken = fields.get(1);
        } else if (operation.equals("WSRalroNiaMobileBlock")) {
            block(token.serial);
        } else if (operation.equals("WSRalroNiaMobileUnblock")) {
            if (!fields.get(1).equals(state.unblockCode))
                return "1109";
            state.blocked = false;
            state.unblockCode = null;
        } else if (operation.equals("WSRalroNiaMobileMigrate")) {
            // The token moves to the device that activates it with the migration code, its serial being the activation id.
            token.active = false;
            addActivation(token.serial, fields.get(1), token.label);
        } else {
            // A push answer: the push's id and 1 (approved) or 0 (denied); 1446 for a push of another token or kind, or
            // one already answered.
            Push push = pushes.get(fields.get(1));
            if (push == null || !push.serial.equals(token.serial) || push.kind != kind || push.approved != null)
                return "1446";
            push.approved = fields.get(2).equals("1");
        }
        return "0";
    }

    /** POST /admin/push?serial=..&kind=..[&field=..]...: raises a push (see raise), answered with its id. */
    private void adminPush(HttpExchange exchange) throws IOException {
        String serial = null;
        int kind = 0;
        List<String> fields = new ArrayList<>();
        for (String[] kv : query(exchange)) {
            if (kv[0].equals("serial"))
                serial = kv[1];
            else if (kv[0].equals("kind"))
                kind = Integer.parseInt(kv[1]);
            else if (kv[0].equals("field"))
                fields.add(kv[1]);
        }
        try {
            send(exchange, 200, raise(serial, kind, fields.toArray(new String[0])));
        } catch (Exception e) {
            send(exchange, 400, "serial (a token's), kind (1 to 4) and its fields are needed: " + e);
        }
    }

    /** The server time, GET /sma/sync: {"time": unix seconds}. */
    private void time(HttpExchange exchange) throws IOException {
        send(exchange, 200, "{\"time\": " + (System.currentTimeMillis() / 1000 + clockSkew) + "}");
    }
}
