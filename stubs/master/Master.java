// Stand-in: un Master Homebrew pequeno de verdad, solo en 127.0.0.1, para probar la app sin una red DMR.
// Hace login (RPTL, RPTACK + reto, RPTK con SHA-256(reto + clave), RPTC), ping, cierre y reparte la voz (DMRD)
// entre los peers que estan dentro. Por HTTP contesta POST /registro y, en GET /, la lista de peers dentro.
// Uso: java stubs/master/Master.java [puerto-udp] [clave] [puerto-http]   (62031 passw0rd 8080)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A single thread reads UDP datagrams in a loop and dispatches each one by its ASCII prefix, while
 * the built-in HTTP server answers on its own threads; the two sides share only the concurrent
 * peers map. A peer moves through stages under its ID: RPTL stores its source address and a fresh
 * random 4-byte challenge, replacing any earlier entry; a matching RPTK digest sets clave; then
 * RPTC sets dentro. RPTK, RPTC, RPTCL and DMRD are ignored unless they come from the stored
 * address, while RPTPING only needs the peer to be dentro and is answered to whatever address sent
 * it. A DMRD packet from a peer inside is copied unchanged to every other peer inside, with no
 * routing by talkgroup. RPTCL is tested before RPTC because RPTC is a prefix of it. The
 * registration handler checks the JSON fields and answers, but stores nothing.
 */
public class Master {

    /** Un peer (repetidor o hotspot) por su ID. */
    static class Peer {
        SocketAddress donde;
        byte[] reto;
        boolean clave;   // paso el RPTK
        boolean dentro;  // mando el RPTC
        String indicativo = "";
    }

    static final Map<Integer, Peer> peers = new ConcurrentHashMap<>();
    static DatagramSocket sock;
    static String clave;

    public static void main(String[] args) throws Exception {
        int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 62031;
        clave = args.length > 1 ? args[1] : "passw0rd";
        int puertoWeb = args.length > 2 ? Integer.parseInt(args[2]) : 8080;
        InetAddress local = InetAddress.getByName("127.0.0.1");

        HttpServer web = HttpServer.create(new InetSocketAddress(local, puertoWeb), 0);
        web.createContext("/registro", Master::registro);
        web.createContext("/", Master::portada);
        web.start();

        sock = new DatagramSocket(new InetSocketAddress(local, puerto));
        System.out.println("master: udp " + puerto + ", http " + puertoWeb);
        byte[] buf = new byte[2048];
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            sock.receive(p);
            try {
                atender(Arrays.copyOf(buf, p.getLength()), p.getSocketAddress());
            } catch (RuntimeException e) {
                System.out.println("paquete malo de " + p.getSocketAddress() + ": " + e);
            }
        }
    }

    static boolean empieza(byte[] d, String tipo) {
        return d.length >= tipo.length() && new String(d, 0, tipo.length(), StandardCharsets.US_ASCII).equals(tipo);
    }

    static int id(byte[] d, int en) {
        return ByteBuffer.wrap(d, en, 4).getInt();
    }

    static byte[] con(String tipo, byte[] resto) {
        byte[] t = tipo.getBytes(StandardCharsets.US_ASCII);
        byte[] out = Arrays.copyOf(t, t.length + resto.length);
        System.arraycopy(resto, 0, out, t.length, resto.length);
        return out;
    }

    static void enviar(byte[] d, SocketAddress a) throws IOException {
        sock.send(new DatagramPacket(d, d.length, a));
    }

    static void atender(byte[] d, SocketAddress de) throws Exception {
        if (empieza(d, "DMRD")) {
            if (d.length < 53) return;
            int quien = id(d, 11);
            Peer p = peers.get(quien);
            if (p == null || !p.dentro || !de.equals(p.donde)) return;
            int otros = 0;
            for (Peer o : peers.values()) {
                if (o != p && o.dentro) { enviar(d, o.donde); otros++; }
            }
            System.out.println("DMRD " + quien + " seq " + (d[4] & 0xFF) + " bits 0x" + Integer.toHexString(d[15] & 0xFF)
                    + " -> " + otros + " peers");
        } else if (empieza(d, "RPTL")) {
            int quien = id(d, 4);
            Peer p = new Peer();
            p.donde = de;
            p.reto = new byte[4];
            new SecureRandom().nextBytes(p.reto);
            peers.put(quien, p);
            enviar(con("RPTACK", p.reto), de);
            System.out.println("RPTL " + quien + " desde " + de);
        } else if (empieza(d, "RPTK")) {
            int quien = id(d, 4);
            Peer p = peers.get(quien);
            if (p == null || !de.equals(p.donde)) return;
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(p.reto);
            md.update(clave.getBytes(StandardCharsets.US_ASCII));
            boolean bien = d.length >= 40 && MessageDigest.isEqual(md.digest(), Arrays.copyOfRange(d, 8, 40));
            p.clave = bien;
            enviar(con(bien ? "RPTACK" : "MSTNAK", Arrays.copyOfRange(d, 4, 8)), de);
            if (!bien) peers.remove(quien);
            System.out.println("RPTK " + quien + (bien ? " clave buena" : " clave mala: MSTNAK"));
        } else if (empieza(d, "RPTCL")) {
            int quien = id(d, 5);
            Peer p = peers.get(quien);
            if (p != null && de.equals(p.donde)) peers.remove(quien);
            System.out.println("RPTCL " + quien + ": fuera");
        } else if (empieza(d, "RPTC")) {
            int quien = id(d, 4);
            Peer p = peers.get(quien);
            if (p == null || !p.clave || !de.equals(p.donde)) return;
            p.dentro = true;
            p.indicativo = new String(d, 8, Math.min(8, d.length - 8), StandardCharsets.US_ASCII).trim();
            enviar(con("RPTACK", Arrays.copyOfRange(d, 4, 8)), de);
            System.out.println("RPTC " + quien + " " + p.indicativo + ": dentro");
        } else if (empieza(d, "RPTPING")) {
            int quien = id(d, 7);
            Peer p = peers.get(quien);
            if (p == null || !p.dentro) return;
            enviar(con("MSTPONG", Arrays.copyOfRange(d, 7, 11)), de);
            System.out.println("RPTPING " + quien);
        }
    }

    // ── HTTP ──

    static void contestar(HttpExchange h, int codigo, String tipo, String texto) throws IOException {
        byte[] b = texto.getBytes(StandardCharsets.UTF_8);
        h.getResponseHeaders().set("Content-Type", tipo + "; charset=utf-8");
        h.sendResponseHeaders(codigo, b.length);
        try (OutputStream o = h.getResponseBody()) { o.write(b); }
    }

    static String comillas(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void portada(HttpExchange h) throws IOException {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><meta charset=\"utf-8\"><title>Master</title><h1>Peers dentro</h1><ul>");
        peers.forEach((id, p) -> { if (p.dentro) sb.append("<li>").append(id).append(' ').append(p.indicativo.replace("<", "&lt;")); });
        contestar(h, 200, "text/html", sb.append("</ul>").toString());
        System.out.println("GET " + h.getRequestURI());
    }

    static void registro(HttpExchange h) throws IOException {
        if (!"POST".equals(h.getRequestMethod())) {
            contestar(h, 405, "application/json", "{\"ok\":false,\"error\":\"usa POST\"}");
            return;
        }
        String cuerpo = new String(h.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String error = null;
        Map<String, Object> datos = null;
        try {
            datos = new Json(cuerpo).objeto();
        } catch (IllegalArgumentException e) {
            error = "el cuerpo no es JSON: " + e.getMessage();
        }
        if (datos != null) {
            for (String campo : new String[]{"indicativo", "nombre", "email", "foto"}) {
                Object v = datos.get(campo);
                if (!(v instanceof String) || ((String) v).isBlank()) { error = "falta " + campo; break; }
            }
            if (error == null && !((String) datos.get("foto")).startsWith("data:image/")) error = "la foto no es una imagen";
        }
        if (error != null) {
            contestar(h, 400, "application/json", "{\"ok\":false,\"error\":" + comillas(error) + "}");
            System.out.println("registro rechazado: " + error);
            return;
        }
        String ind = (String) datos.get("indicativo");
        contestar(h, 200, "application/json", "{\"ok\":true,\"mensaje\":" + comillas("Registro de " + ind + " recibido") + "}");
        System.out.println("registro de " + ind);
    }

    /** Lector de JSON minimo: valida el texto y devuelve el objeto de arriba (textos, numeros, listas, objetos). */
    static class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        Map<String, Object> objeto() {
            Object v = valor();
            blancos();
            if (i != s.length()) throw new IllegalArgumentException("sobra texto en " + i);
            if (!(v instanceof Map)) throw new IllegalArgumentException("no es un objeto");
            @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) v;
            return m;
        }

        void blancos() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        char ver() {
            blancos();
            if (i >= s.length()) throw new IllegalArgumentException("se acaba el texto");
            return s.charAt(i);
        }

        void esperar(char c) {
            if (ver() != c) throw new IllegalArgumentException("se esperaba " + c + " en " + i);
            i++;
        }

        Object valor() {
            char c = ver();
            if (c == '{') {
                i++;
                Map<String, Object> m = new HashMap<>();
                if (ver() == '}') { i++; return m; }
                while (true) {
                    if (ver() != '"') throw new IllegalArgumentException("clave sin comillas en " + i);
                    String k = texto();
                    esperar(':');
                    m.put(k, valor());
                    if (ver() == ',') { i++; continue; }
                    esperar('}');
                    return m;
                }
            }
            if (c == '[') {
                i++;
                java.util.List<Object> l = new java.util.ArrayList<>();
                if (ver() == ']') { i++; return l; }
                while (true) {
                    l.add(valor());
                    if (ver() == ',') { i++; continue; }
                    esperar(']');
                    return l;
                }
            }
            if (c == '"') return texto();
            for (String lit : new String[]{"true", "false", "null"}) {
                if (s.startsWith(lit, i)) { i += lit.length(); return lit.equals("null") ? null : Boolean.valueOf(lit); }
            }
            int ini = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            try {
                return Double.parseDouble(s.substring(ini, i));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("valor raro en " + ini);
            }
        }

        String texto() {
            i++;
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw new IllegalArgumentException("texto sin cerrar");
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                if (i >= s.length()) throw new IllegalArgumentException("texto sin cerrar");
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        if (i + 4 > s.length()) throw new IllegalArgumentException("escape corto");
                        sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    default: sb.append(e);
                }
            }
        }
    }
}
