// Stands in for the two HTTPS servers the client talks to (the EnRoute API under /api/v1/ and the
// SDK API under /v2/, sharing one state), plus the Pusher service (PusherStub). Started in-process
// with StubServer.start(seedFile) or from the command line with main().
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StubServer
{
    static final String STORE_PASSWORD = "changeit";

    public final State state = new State();
    public final EnRouteApi enroute = new EnRouteApi(state);
    public final CoreApi core = new CoreApi(state);
    public int port;
    public int pusherPort;
    public String trustStore;      // PKCS12 file with the certificate, password "changeit"
    private HttpsServer _https;
    private PusherStub _pusher;

    /**
     * Starts both servers on free ports, makes this JVM trust the certificate and points the
     * client's Pusher at the stand-in (system property briroto.pusher.host).
     */
    public static StubServer start(String seedFile) throws Exception
    {
        return start(seedFile, 0, 0);
    }

    public static StubServer start(String seedFile, int port, int pusherPort) throws Exception
    {
        StubServer s = new StubServer();
        s.run(Paths.get(seedFile), port, pusherPort);
        return s;
    }

    /** host:port to give the client (setBaseUrl; the organization's server field carries it too). */
    public String host()
    {
        return "localhost:" + port;
    }

    /** Whether a Pusher client is subscribed to the channel (a chat room), so that it gets what is posted there. */
    public boolean subscribed(String channel)
    {
        return _pusher.subscribed(channel);
    }

    public void stop()
    {
        _https.stop(0);
        try
        {
            _pusher.stop(500);
        }
        catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws Exception
    {
        String seed = args.length > 0 ? args[0] : "stubs/seed.json";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8443;
        int pusherPort = args.length > 2 ? Integer.parseInt(args[2]) : 8444;
        StubServer s = start(seed, port, pusherPort);
        System.out.println("https://" + s.host() + "/api/v1/ (EnRoute) and /v2/ (SDK)");
        System.out.println("pusher ws://localhost:" + s.pusherPort + " (client: -Dbriroto.pusher.host=localhost:" + s.pusherPort + ")");
        System.out.println("trust store " + s.trustStore + " (-Djavax.net.ssl.trustStore=" + s.trustStore
                           + " -Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD + ")");
    }

    //---------------------------------------------------------------------------------------------
    // Start
    //---------------------------------------------------------------------------------------------

    private void run(Path seed, int wantedPort, int wantedPusherPort) throws Exception
    {
        _pusher = new PusherStub(wantedPusherPort);
        pusherPort = _pusher.startAndWait();
        state.pusher = _pusher::publish;

        SSLContext ssl = tls();
        _https = HttpsServer.create(new InetSocketAddress(wantedPort), 0);
        _https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        _https.createContext("/", this::handle);
        _https.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-https");
            t.setDaemon(true);
            return t;
        }));
        port = _https.getAddress().getPort();
        state.host = host();
        state.seed(seed);
        _https.start();
        System.setProperty("briroto.pusher.host", "localhost:" + pusherPort);
    }

    /**
     * A self-signed certificate for localhost made with keytool into a temporary key store, and a
     * trust store (the JDK's CA certificates plus this one) installed as this JVM's default.
     */
    private SSLContext tls() throws Exception
    {
        File dir = Files.createTempDirectory("stub-tls").toFile();
        File keys = new File(dir, "server.p12");
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
                                       "-validity", "3650", "-dname", "CN=localhost",
                                       "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                                       "-storetype", "PKCS12", "-keystore", keys.getPath(),
                                       "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
            .redirectErrorStream(true).start();
        String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (0 != p.waitFor())
        {
            throw new IllegalStateException("keytool failed: " + log);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys))
        {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        Certificate cert = ks.getCertificate("stub");

        // Trust store: the JDK's CAs plus the stub certificate.
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        File cacerts = Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts").toFile();
        if (cacerts.exists())
        {
            KeyStore jdk = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream in = new FileInputStream(cacerts))
            {
                jdk.load(in, null);
            }
            for (String alias : java.util.Collections.list(jdk.aliases()))
            {
                trust.setCertificateEntry(alias, jdk.getCertificate(alias));
            }
        }
        trust.setCertificateEntry("briroto-stub", cert);
        File trustFile = new File(dir, "trust.p12");
        try (FileOutputStream out = new FileOutputStream(trustFile))
        {
            trust.store(out, STORE_PASSWORD.toCharArray());
        }
        trustStore = trustFile.getPath();

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(client);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        System.setProperty("javax.net.ssl.trustStore", trustStore);
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        SSLContext server = SSLContext.getInstance("TLS");
        server.init(kmf.getKeyManagers(), null, null);
        return server;
    }

    //---------------------------------------------------------------------------------------------
    // Requests
    //---------------------------------------------------------------------------------------------

    /** One request, from the wire or from an entry of a batch. */
    static class Req
    {
        String method;
        String path;                         // without the /api/v1/ or /v2/ prefix, no leading '/'
        String[] parts;
        Map<String, String> query = new LinkedHashMap<>();
        JsonElement body;                    // parsed JSON body, or null
        byte[] raw = new byte[0];
        String contentType;
        String token;

        Req(String method, String pathAndQuery, JsonElement body, String token)
        {
            this.method = method.toUpperCase(Locale.ROOT);
            int q = pathAndQuery.indexOf('?');
            path = (q < 0) ? pathAndQuery : pathAndQuery.substring(0, q);
            while (path.startsWith("/"))
            {
                path = path.substring(1);
            }
            parts = path.split("/");
            if (q >= 0)
            {
                for (String kv : pathAndQuery.substring(q + 1).split("&"))
                {
                    int e = kv.indexOf('=');
                    String k = (e < 0) ? kv : kv.substring(0, e);
                    String v = (e < 0) ? "" : kv.substring(e + 1);
                    query.put(decode(k), decode(v));
                }
            }
            this.body = body;
            this.token = (null != token) ? token : query.get("access_token");
        }

        String q(String key)
        {
            return query.get(key);
        }

        boolean is(String... pattern)
        {
            if (pattern.length != parts.length)
            {
                return false;
            }
            for (int i = 0; i < pattern.length; i++)
            {
                if (!pattern[i].equals("*") && !pattern[i].equals(parts[i]))
                {
                    return false;
                }
            }
            return true;
        }

        JsonObject obj()
        {
            return State.obj(body);
        }
    }

    /** What a handler answers: JSON, or raw bytes of a content type. */
    static class Res
    {
        int code = 200;
        JsonElement json;
        byte[] raw;
        String contentType = "application/json";

        static Res json(int code, JsonElement json)
        {
            Res r = new Res();
            r.code = code;
            r.json = json;
            return r;
        }
    }

    static String decode(String s)
    {
        try
        {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }
        catch (IllegalArgumentException ex)
        {
            return s;
        }
    }

    /** "Bearer t", "OAuth t" or a bare "t" (the ?access_token= form is read by Req). */
    static String token(String header)
    {
        if (null == header || header.isBlank())
        {
            return null;
        }
        String h = header.trim();
        int sp = h.indexOf(' ');
        return (sp < 0) ? h : h.substring(sp + 1).trim();
    }

    private void handle(HttpExchange ex)
    {
        Res res;
        try
        {
            byte[] raw = ex.getRequestBody().readAllBytes();
            String uri = ex.getRequestURI().getRawPath()
                + (null != ex.getRequestURI().getRawQuery() ? "?" + ex.getRequestURI().getRawQuery() : "");
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            JsonElement body = null;
            if (raw.length > 0 && (null == type || !type.startsWith("image/")))
            {
                try
                {
                    body = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
                }
                catch (RuntimeException bad)
                {
                    body = null;
                }
            }
            String auth = token(ex.getRequestHeaders().getFirst("Authorization"));
            if (uri.startsWith("/api/v1/"))
            {
                Req req = new Req(ex.getRequestMethod(), uri.substring("/api/v1/".length()), body, auth);
                req.raw = raw;
                req.contentType = type;
                res = enroute.handle(req);
            }
            else if (uri.startsWith("/images/"))
            {
                res = image(uri.substring("/images/".length()));
            }
            else if (uri.startsWith("/routes/"))
            {
                res = route(decode(uri.substring("/routes/".length())));
            }
            else if (uri.equals("/inflight/status"))
            {
                res = inflightStatus();
            }
            else
            {
                String path = uri.startsWith("/v2/") ? uri.substring("/v2/".length()) : uri;
                Req req = new Req(ex.getRequestMethod(), path, body, auth);
                req.raw = raw;
                req.contentType = type;
                res = core.handle(req);
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            res = Res.json(500, new JsonObject());
        }
        try
        {
            byte[] out = (null != res.raw) ? res.raw : State.GSON.toJson(res.json).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", res.contentType);
            boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
            ex.sendResponseHeaders(res.code, head ? -1 : out.length);
            if (!head)
            {
                ex.getResponseBody().write(out);
            }
        }
        catch (Exception ignored)
        {
            // the client went away
        }
        finally
        {
            ex.close();
        }
    }

    /** A group's defined route: the GeoJSON text posted to tags/{id}/route. */
    private Res route(String key)
    {
        String geoJson;
        synchronized (state)
        {
            geoJson = state.routes.get(key);
        }
        if (null == geoJson)
        {
            return Res.json(404, new JsonObject());
        }
        Res r = new Res();
        r.raw = geoJson.getBytes(StandardCharsets.UTF_8);
        r.contentType = "application/geo+json";
        return r;
    }

    /**
     * Stands in for the in-flight Wi-Fi portal's status (read by the SDK's LocationRequestJob): the flight the state
     * holds, {"flight_id","profile","handoff_ready","location":{"t","lat","lng",..}}, or {} while there is none.
     */
    private Res inflightStatus()
    {
        synchronized (state)
        {
            return Res.json(200, null != state.flight ? state.flight.deepCopy() : new JsonObject());
        }
    }

    private Res image(String name)
    {
        byte[] data;
        synchronized (state)
        {
            data = state.images.get(name);
        }
        if (null == data)
        {
            return Res.json(404, new JsonObject());
        }
        Res r = new Res();
        r.raw = data;
        r.contentType = "image/jpeg";
        return r;
    }
}
