/*
 * atender picks a handler from the Host header without its port, reads the whole request body
 * first, turns any exception into a 400 JSON error and always closes the exchange. Files under
 * stubs/data are read again on every request, so edits to them show without a restart. Posted
 * profiles and received reports live only in memory, in PERFILES (keyed by account and id) and
 * FALLAS, each locked while in use. INICIO, the class-load time, anchors event times and the
 * default profile timestamp, and a put always gets a later timestamp than that default. iniciar
 * needs target/stubs-key.p12 and must run before clients connect.
 */
package stubs;

import com.ibopro.ultra.App;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in of the servers the extension and the host talk to: one HTTPS server on 127.0.0.1:443
 * that answers for every name in stubs/hosts, working from the files in stubs/data.
 * <ul>
 * <li>panel.example: the remote config (config.json);</li>
 * <li>sync.example: profiles (list, get, put per account) and their avatars;</li>
 * <li>fallas-panel.example: keeps every report it receives; a GET reads them back;</li>
 * <li>events-host.example: the matches of the channels asked for, with their state from the
 * start time;</li>
 * <li>cdn.example: the speed-test file, images and the update APK;</li>
 * <li>any other name: the player's server (player_api.php and the streams, as PCM WAV).</li>
 * </ul>
 */
public final class Servidores {

    private static final String DATA = "stubs/data/";
    private static final long INICIO = System.currentTimeMillis();
    private static final Map<String, JSONObject> PERFILES = new HashMap<>();
    private static final JSONArray FALLAS = new JSONArray();
    private static boolean iniciado;

    private Servidores() {
    }

    /** Starts the server once per JVM; a port already taken means it is already serving. */
    public static synchronized void iniciar() throws Exception {
        if (iniciado) return;
        char[] clave = "stubs123".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stubs-key.p12")) {
            ks.load(in, clave);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, clave);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // The JDK's TLS sets up its tables now, while only the JDK's providers are installed:
        // Robolectric adds Conscrypt later, and the JDK's curve tables fail over its EC parameters.
        ssl.createSSLEngine();
        try {
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stubs-servidor");
                t.setDaemon(true);
                return t;
            }));
            s.createContext("/", Servidores::atender);
            s.start();
        } catch (BindException yaSirve) {
            // Another class loader of this JVM started it.
        }
        iniciado = true;
    }

    private static void atender(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            byte[] body = leer(ex.getRequestBody());
            switch (host) {
                case "panel.example":
                    archivo(ex, path.substring(path.lastIndexOf('/') + 1));
                    break;
                case "sync.example":
                    if (path.startsWith("/api/avatars/")) imagen(ex, path);
                    else perfiles(ex, new JSONObject(new String(body, "UTF-8")));
                    break;
                case "fallas-panel.example":
                    synchronized (FALLAS) {
                        if (body.length > 0) FALLAS.put(new JSONObject(new String(body, "UTF-8")));
                        json(ex, 200, new JSONObject().put("ok", true).put("fallas", FALLAS));
                    }
                    break;
                case "events-host.example":
                    eventos(ex, new JSONObject(new String(body, "UTF-8")).getJSONArray("names"));
                    break;
                case "cdn.example":
                    if (path.startsWith("/img/")) imagen(ex, path);
                    else if (path.equals("/media/velocidad.bin")) bytes(ex, 2 << 20);
                    else if (path.startsWith("/apk/")) bytes(ex, 300_000);
                    else json(ex, 404, new JSONObject().put("error", "no existe"));
                    break;
                default:
                    reproductor(ex, path);
            }
        } catch (Exception e) {
            try {
                json(ex, 400, new JSONObject().put("error", String.valueOf(e.getMessage())));
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    // ---- sync.example --------------------------------------------------------

    private static void perfiles(HttpExchange ex, JSONObject req) throws Exception {
        String cuenta = req.optString("account");
        if (cuenta.isEmpty()) {
            json(ex, 400, new JSONObject().put("error", "Falta la cuenta"));
            return;
        }
        // Only this account's profiles: the others are unknown to it.
        JSONArray todos = new JSONArray(texto("perfiles.json")), lista = new JSONArray();
        for (int i = 0; i < todos.length(); i++)
            if (cuenta.equals(clave(todos.getJSONObject(i).getString("cuenta")))) lista.put(todos.getJSONObject(i));
        String accion = req.optString("action");
        if (accion.equals("list")) {
            JSONArray out = new JSONArray();
            for (int i = 0; i < lista.length(); i++) {
                JSONObject p = new JSONObject(lista.getJSONObject(i).toString());
                p.remove("data");
                p.remove("cuenta");
                out.put(p);
            }
            json(ex, 200, new JSONObject().put("profiles", out));
            return;
        }
        JSONObject perfil = null;
        for (int i = 0; i < lista.length(); i++)
            if (lista.getJSONObject(i).getLong("id") == req.optLong("id")) perfil = lista.getJSONObject(i);
        if (perfil == null) {
            json(ex, 404, new JSONObject().put("error", "Perfil no encontrado"));
            return;
        }
        String clave = cuenta + "|" + perfil.getLong("id");
        synchronized (PERFILES) {
            if (accion.equals("get")) {
                JSONObject guardado = PERFILES.get(clave);
                json(ex, 200, guardado != null ? guardado : new JSONObject()
                        .put("data", perfil.optJSONObject("data") != null ? perfil.getJSONObject("data") : new JSONObject())
                        .put("updated", INICIO / 1000));
            } else if (accion.equals("put")) {
                long ahora = Math.max(System.currentTimeMillis() / 1000, INICIO / 1000 + 1);
                PERFILES.put(clave, new JSONObject().put("data", req.getJSONObject("data")).put("updated", ahora));
                json(ex, 200, new JSONObject().put("ok", true).put("updated", ahora));
            } else {
                json(ex, 400, new JSONObject().put("error", "Acci\u00f3n desconocida"));
            }
        }
    }

    /** The account a user of cuentas.json sends: SHA-256 of "host|user|password", in hex. */
    private static String clave(String usuario) throws Exception {
        JSONArray cuentas = new JSONArray(texto("cuentas.json"));
        for (int i = 0; i < cuentas.length(); i++) {
            JSONObject c = cuentas.getJSONObject(i);
            if (!c.getString("username").equals(usuario)) continue;
            byte[] h = MessageDigest.getInstance("SHA-256").digest((URI.create(App.SERVER).getHost()
                    + "|" + usuario + "|" + c.getString("password")).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : h) sb.append(String.format("%02x", b));
            return sb.toString();
        }
        throw new IllegalArgumentException("cuenta desconocida: " + usuario);
    }

    // ---- events-host.example ---------------------------------------------------

    private static void eventos(HttpExchange ex, JSONArray nombres) throws Exception {
        JSONArray todos = new JSONArray(texto("eventos.json"));
        JSONArray out = new JSONArray();
        long ahora = System.currentTimeMillis();
        for (int i = 0; i < todos.length(); i++) {
            JSONObject e = todos.getJSONObject(i);
            boolean pedido = false;
            for (int j = 0; j < nombres.length(); j++) pedido |= nombres.getString(j).equals(e.getString("channel"));
            if (!pedido) continue;
            long inicio = INICIO + e.getLong("inicio_min") * 60_000L;
            long min = (ahora - inicio) / 60_000L;
            String estado = ahora < inicio ? "pre" : min < e.getLong("dur_min") ? "in" : "post";
            JSONObject ev = new JSONObject(e.toString());
            ev.remove("inicio_min");
            ev.remove("dur_min");
            ev.put("start", inicio / 1000).put("state", estado);
            ev.put("time", estado.equals("pre") ? new SimpleDateFormat("HH:mm").format(new Date(inicio))
                    : estado.equals("in") ? (min + 1) + "'" : "FT");
            ev.put("detail", estado.equals("in") ? (min < 45 ? "1T" : min < 60 ? "HT" : "2T") : "");
            out.put(ev);
        }
        json(ex, 200, new JSONObject().put("events", out));
    }

    // ---- the player's server -----------------------------------------------------

    private static void reproductor(HttpExchange ex, String path) throws Exception {
        if (path.equals("/player_api.php")) {
            Map<String, String> q = new HashMap<>();
            for (String kv : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
                String[] p = kv.split("=", 2);
                if (p.length == 2) q.put(p[0], URLDecoder.decode(p[1], "UTF-8"));
            }
            JSONArray cuentas = new JSONArray(texto("cuentas.json"));
            JSONObject info = new JSONObject().put("auth", 0);
            for (int i = 0; i < cuentas.length(); i++) {
                JSONObject c = cuentas.getJSONObject(i);
                if (c.getString("username").equals(q.get("username")) && c.getString("password").equals(q.get("password")))
                    info = new JSONObject().put("auth", 1).put("username", c.getString("username"))
                            .put("status", c.getString("status"))
                            .put("exp_date", String.valueOf(System.currentTimeMillis() / 1000 + c.getLong("exp_dias") * 86400));
            }
            json(ex, 200, new JSONObject().put("user_info", info));
            return;
        }
        // /{live,movie,series}/user/pass/<id>.<ext>
        String[] p = path.split("/");
        String id = p[p.length - 1].replaceAll("\\..*$", "");
        JSONObject cat = new JSONObject(texto("catalogo.json"));
        String tipo = p.length == 5 ? p[1] : "";
        List<Object> streams = new ArrayList<>();
        if (tipo.equals("live")) streams = lista(cat.getJSONArray("channels"));
        if (tipo.equals("movie")) streams = lista(cat.getJSONArray("movies"));
        if (tipo.equals("series"))
            for (Object s : lista(cat.getJSONArray("series")))
                for (Object t : lista(((JSONObject) s).getJSONArray("seasons")))
                    streams.addAll(lista(((JSONObject) t).getJSONArray("episodes")));
        JSONObject stream = null;
        for (Object o : streams)
            if (id.equals(((JSONObject) o).optString(tipo.equals("series") ? "id" : "stream_id"))) stream = (JSONObject) o;
        if (stream == null || stream.optBoolean("offline")) {
            json(ex, 404, new JSONObject().put("error", "stream no disponible"));
            return;
        }
        wav(ex, stream.optInt("dur_s", 3 * 3600));
    }

    /** PCM WAV, 8 kHz mono 16 bits, a 440 Hz tone, written as the client reads it. */
    private static void wav(HttpExchange ex, int segundos) throws IOException {
        int rate = 8000, datos = rate * 2 * segundos;
        java.nio.ByteBuffer h = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes()).putInt(36 + datos).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(datos);
        ex.getResponseHeaders().set("Content-Type", "audio/wav");
        ex.sendResponseHeaders(200, 44L + datos);
        OutputStream out = ex.getResponseBody();
        out.write(h.array());
        byte[] seg = new byte[rate * 2];
        for (int i = 0; i < rate; i++) {
            short v = (short) (Math.sin(2 * Math.PI * 440 * i / rate) * 8000);
            seg[2 * i] = (byte) v;
            seg[2 * i + 1] = (byte) (v >> 8);
        }
        try {
            for (int s = 0; s < segundos; s++) out.write(seg);
            out.close();
        } catch (IOException cerrado) {
            // The player stopped reading.
        }
    }

    // ---- helpers -----------------------------------------------------------------

    private static List<Object> lista(JSONArray a) {
        List<Object> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.opt(i));
        return l;
    }

    private static String texto(String nombre) throws IOException {
        return new String(Files.readAllBytes(Paths.get(DATA + nombre)), "UTF-8");
    }

    private static void archivo(HttpExchange ex, String nombre) throws Exception {
        if (!Files.exists(Paths.get(DATA + nombre)) || nombre.isEmpty()) {
            json(ex, 404, new JSONObject().put("error", "no existe"));
            return;
        }
        enviar(ex, 200, "application/json", Files.readAllBytes(Paths.get(DATA + nombre)));
    }

    /** A solid square whose colour comes from the file name, as PNG. */
    private static void imagen(HttpExchange ex, String path) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int color = 0x404040 | (path.hashCode() & 0xBFBFBF);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        enviar(ex, 200, "image/png", out.toByteArray());
    }

    private static final byte[] RELLENO = new byte[2 << 20];

    static {
        new java.util.Random(1).nextBytes(RELLENO);
    }

    private static void bytes(HttpExchange ex, int n) throws IOException {
        enviar(ex, 200, "application/octet-stream", java.util.Arrays.copyOf(RELLENO, n));
    }

    private static void json(HttpExchange ex, int code, JSONObject o) throws IOException {
        enviar(ex, code, "application/json", o.toString().getBytes("UTF-8"));
    }

    private static void enviar(HttpExchange ex, int code, String tipo, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        } catch (IOException cerrado) {
            // The client went away.
        }
    }

    private static byte[] leer(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
