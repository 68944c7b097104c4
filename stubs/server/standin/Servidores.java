// Stand-in for the app's servers, used by the tests and the start command. It listens on
// 127.0.0.1 at the port of http.proxyPort as the app's HTTP proxy, answers the app's hosts itself
// (see Sitios) and never forwards anything; CONNECT tunnels end in TLS here.
package standin;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Security;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class Servidores {

    private static Servidores instancia;

    private final List<String> recibidos = new CopyOnWriteArrayList<>();
    private final List<String> buzon = new CopyOnWriteArrayList<>();
    private final Sitios sitios;
    private SSLContext tls;

    private Servidores() throws IOException {
        sitios = new Sitios(Paths.get(System.getProperty("standin.dir", "stubs/server")), buzon);
    }

    /** Starts the servers once, on the port of http.proxyPort, and returns them. */
    public static synchronized Servidores arrancar() {
        if (instancia == null) {
            try {
                Servidores servidores = new Servidores();
                ServerSocket servidor = new ServerSocket(Integer.getInteger("http.proxyPort"), 50, InetAddress.getLoopbackAddress());
                hilo(() -> {
                    try {
                        while (true) {
                            Socket cliente = servidor.accept();
                            hilo(() -> servidores.atender(cliente, null));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                });
                instancia = servidores;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return instancia;
    }

    /** Every request received, in order: method, host, path and query, and the form's fields. */
    public List<String> recibidos() {
        return recibidos;
    }

    /** The mails sent: the e-mail and its key. */
    public List<String> buzon() {
        return buzon;
    }

    private static void hilo(Runnable tarea) {
        Thread hilo = new Thread(tarea, "standin");
        hilo.setDaemon(true);
        hilo.start();
    }

    /** Answers the requests of one connection; tunel is the host of the CONNECT it came through. */
    private void atender(Socket socket, String tunel) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            for (String linea = linea(in); linea != null && !linea.isEmpty(); linea = linea(in)) {
                String[] partes = linea.split(" ");
                Map<String, String> cabeceras = new HashMap<>();
                for (String c = linea(in); c != null && !c.isEmpty(); c = linea(in)) {
                    int i = c.indexOf(':');
                    cabeceras.put(c.substring(0, i).trim().toLowerCase(), c.substring(i + 1).trim());
                }
                String host = tunel != null ? tunel : cabeceras.getOrDefault("host", "");
                String destino = partes[1];
                if (partes[0].equals("CONNECT")) {
                    host = destino.substring(0, destino.indexOf(':'));
                    System.out.println("standin: CONNECT " + destino);
                    // The only host the app reaches through HTTPS, the name in the certificate.
                    if (!host.equals("species-data.example")) {
                        responder(out, null);
                        return;
                    }
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                    SSLSocket ssl = (SSLSocket) tls().getSocketFactory().createSocket(s, host, s.getPort(), true);
                    ssl.setUseClientMode(false);
                    atender(ssl, host);
                    return;
                }
                if (destino.startsWith("http://")) {
                    int i = destino.indexOf('/', 7);
                    host = destino.substring(7, i);
                    destino = destino.substring(i);
                }
                byte[] cuerpo = in.readNBytes(Integer.parseInt(cabeceras.getOrDefault("content-length", "0")));
                Peticion p = new Peticion(partes[0], host.replaceFirst(":\\d+$", ""), destino, cabeceras.get("content-type"), cuerpo);
                recibidos.add(p.registro);
                System.out.println("standin: " + p.registro);
                responder(out, sitios.responder(p));
                if ("close".equalsIgnoreCase(cabeceras.get("connection"))) {
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Writes the answer, or 404 when there is none; a stored file goes as a stream of chunks, its length not announced. */
    private static void responder(OutputStream out, Sitios.Respuesta r) throws IOException {
        String estado = r != null ? "200 OK" : "404 Not Found";
        if (r == null) {
            r = Sitios.texto("No encontrado");
        }
        boolean flujo = r.tipo().equals("application/octet-stream");
        out.write(("HTTP/1.1 " + estado + "\r\nContent-Type: " + r.tipo() + (flujo ? "\r\nTransfer-Encoding: chunked\r\n\r\n"
                + Integer.toHexString(r.cuerpo().length) : "\r\nContent-Length: " + r.cuerpo().length + "\r\n") + "\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.write(r.cuerpo());
        out.write((flujo ? "\r\n0\r\n\r\n" : "").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /** One line of the request head without its CR LF, or null at the end of the stream. */
    private static String linea(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                return null;
            }
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    /** TLS with the key of the trust store the app is given. */
    private synchronized SSLContext tls() throws Exception {
        if (tls == null) {
            char[] clave = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
            KeyStore almacen = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("javax.net.ssl.trustStore")))) {
                almacen.load(in, clave);
            }
            KeyManagerFactory claves = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            claves.init(almacen, clave);
            // Under Robolectric Conscrypt comes first and the JDK's own TLS server then fails.
            tls = Security.getProvider("Conscrypt") != null ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
            tls.init(claves.getKeyManagers(), null, null);
        }
        return tls;
    }
}
