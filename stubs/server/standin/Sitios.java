// Stand-in for the app's servers, used by the tests and the start command: what each of the app's
// hosts answers, from the data in datos.tsv and from what the app has sent.
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringJoiner;
import javax.imageio.ImageIO;

final class Sitios {

    record Respuesta(String tipo, byte[] cuerpo) {
    }

    private static final class Usuario {
        int id;
        String correo, clave, nombre;
        List<String> aves = new ArrayList<>();
    }

    /** By id: id, nombre_cientifico, nombre_ingles, nombre_comun, famillia, des_diagnostica, distribucion_cr, nido,
     * familia_detalle, YouTube video id (or ""), song (si/no). */
    private final Map<String, String[]> especies = new LinkedHashMap<>();
    /** id, texto, url, caduca, colour of the image. */
    private final List<String[]> anuncios = new ArrayList<>();
    private final List<String> buzon;
    private final Random azar = new Random();

    private final Map<String, Usuario> usuarios = new LinkedHashMap<>();
    /** Visits by common name, searches by word. */
    private final Map<String, Integer> visitas = new LinkedHashMap<>();
    private final Map<String, Integer> busquedas = new LinkedHashMap<>();
    private final Map<String, byte[]> respaldos = new HashMap<>();
    /** Lists backed up by e-mail, one line a list. */
    private final Map<String, List<String>> listas = new HashMap<>();
    /** Devices, errors, comments and sightings received. */
    private final List<String> guardados = new ArrayList<>();

    Sitios(Path carpeta, List<String> buzon) throws IOException {
        this.buzon = buzon;
        for (String linea : Files.readAllLines(carpeta.resolve("datos.tsv"))) {
            String[] c = linea.split("\t", -1);
            if (c[0].equals("especie")) {
                especies.put(c[1], Arrays.copyOfRange(c, 1, c.length));
            } else if (c[0].equals("anuncio")) {
                anuncios.add(Arrays.copyOfRange(c, 1, c.length));
            }
        }
    }

    /** The answer for a request, or null for 404. */
    synchronized Respuesta responder(Peticion p) throws IOException {
        Map<String, String> q = p.parametros;
        String m = q.getOrDefault("m", "");
        List<String> objetos = new ArrayList<>();
        switch (p.host + p.ruta) {
            case "birds.example/xcode.php":
                return texto(usuarios(m, q));
            case "servidor.example/www/fcm/registro.php":
                return texto(estadisticas(m, q));
            case "servidor-anuncios.example/www/fcm/registro.php":
                for (String[] a : anuncios) {
                    objetos.add(json(new String[] {"id", "texto", "url", "img", "caduca"},
                            a[0], a[1], a[2], "http://servidor-anuncios.example/img/" + a[0] + ".png", a[3]));
                }
                return m.equals("anuncio") ? json(objetos) : null;
            case "species-data.example/xcode.php":
                for (String[] e : especies.values()) {
                    objetos.add(json(new String[] {"id", "nombre_cientifico", "nombre_ingles", "nombre_comun", "famillia",
                            "des_diagnostica", "distribucion_cr", "nido", "familia_detalle"}, e));
                }
                return m.equals("actEsp") ? json(objetos) : null;
            case "www.comentarios.example/www/fcm/registro.php":
                guardados.add(q.get("correo") + ": " + q.get("mensaje"));
                return texto("¡Gracias por su comentario, " + q.get("correo") + "! Lo leeremos pronto.");
            case "www.backup-server.example/www/aves/respaldo/salvardb.php":
                if (!p.archivos.containsKey("uploaded_file")) {
                    return texto("No se recibió ningún archivo");
                }
                respaldos.put(q.get("id"), p.archivos.get("uploaded_file"));
                return texto("success");
            case "www.backup-server.example/www/aves/respaldo/salvarlistas.php":
                listas.put(q.get("id"), p.texto.lines().toList());
                return texto("Listas respaldadas para " + q.get("id") + ": " + listas.get(q.get("id")).size());
            case "www.sightings-upload.example/xcode.php":
                // datos is "place|lat,lon|comment|date|idu|idEspecie"
                String datos = q.getOrDefault("datos", "");
                String id = datos.substring(datos.lastIndexOf('|') + 1);
                guardados.add(datos + " " + q.get("userfile") + " " + p.archivos.getOrDefault("userfile", new byte[0]).length);
                return texto("¡Gracias! Recibimos su avistamiento de la especie " + id + " (" + nombre(id) + ")");
            case "www.birdguide.example/xcode.php":
            case "www.sitio.example/xcode.php":
                return especie(m, q);
        }
        if (p.host.equals("servidor-anuncios.example")) {
            for (String[] a : anuncios) {
                if (p.ruta.equals("/img/" + a[0] + ".png")) {
                    return new Respuesta("image/png", png(Integer.parseInt(a[4], 16)));
                }
            }
        } else if (p.host.equals("www.backup-server.example") && p.ruta.startsWith("/www/aves/respaldo/db/")) {
            byte[] archivo = respaldos.get(p.ruta.substring(22));
            return archivo == null ? null : new Respuesta("application/octet-stream", archivo);
        } else if (p.host.matches("www\\.(birdguide|sitio)\\.example") && p.ruta.matches("/cantos/.*\\.mp3")) {
            String[] e = porNombre(p.ruta.substring(8, p.ruta.length() - 4));
            return e != null && e[10].equals("si") ? new Respuesta("audio/mpeg", mp3()) : null;
        }
        return null;
    }

    /** birds.example: users, their keys and their seen birds. */
    private String usuarios(String m, Map<String, String> q) {
        String correo = q.getOrDefault("u", "");
        Usuario u = usuarios.get(correo);
        boolean valido = u != null && u.clave.equals(q.get("c"));
        switch (m) {
            case "r":
                if (u != null) {
                    return "El correo " + correo + " ya está registrado";
                }
                u = new Usuario();
                u.id = usuarios.size() + 1;
                u.correo = correo;
                u.clave = String.format("%06d", azar.nextInt(1000000));
                usuarios.put(correo, u);
                enviar(u);
                return "Registro exitoso, su clave fue enviada a " + correo;
            case "re":
                if (u == null) {
                    return "El correo " + correo + " no está registrado";
                }
                enviar(u);
                return "Su clave fue enviada de nuevo a " + correo;
            case "e":
                return valido ? String.valueOf(u.id) : "0";
            case "s":
                return valido ? u.id + "#" + String.join(",", u.aves) : "0";
            case "an":
                u = porId(q.get("uid"));
                if (u == null) {
                    return "Usuario no registrado";
                }
                u.nombre = q.get("n");
                return "Nombre guardado: " + u.nombre;
            case "exp":
                // d is "idu[nombre[id, id, ...]"
                String d = q.getOrDefault("d", "");
                u = porId(d.substring(0, d.indexOf('[')));
                if (u == null) {
                    return "Usuario no registrado";
                }
                u.nombre = d.substring(d.indexOf('[') + 1, d.lastIndexOf('['));
                String ids = d.substring(d.lastIndexOf('[') + 1, d.length() - 1);
                u.aves = ids.isEmpty() ? new ArrayList<>() : Arrays.asList(ids.split(", "));
                return "Se exportaron " + u.aves.size() + " aves de " + u.nombre;
        }
        return null;
    }

    private Usuario porId(String id) {
        for (Usuario u : usuarios.values()) {
            if (String.valueOf(u.id).equals(id)) {
                return u;
            }
        }
        return null;
    }

    private void enviar(Usuario u) {
        buzon.add(u.correo + " " + u.clave);
        System.out.println("standin correo: " + u.correo + " " + u.clave);
    }

    /** servidor.example: devices, visits, searches and errors. */
    private String estadisticas(String m, Map<String, String> q) {
        switch (m) {
            case "nuevo":
                guardados.add(q.toString());
                return "Dispositivo registrado: " + q.get("marca") + " " + q.get("modelo");
            case "amv":
                return "Visita registrada: " + nombre(q.get("id")) + " (" + visitas.merge(nombre(q.get("id")), 1, Integer::sum) + ")";
            case "busqueda":
                return "Búsqueda registrada: " + q.get("palabra") + " (" + busquedas.merge(q.get("palabra"), 1, Integer::sum) + ")";
            case "error":
                guardados.add(q.get("error"));
                return "Error registrado";
            case "amve":
                return cuatro(visitas, especies.values().stream().map(e -> e[3]).toList());
            case "busquedae":
                return cuatro(busquedas, List.of());
        }
        return null;
    }

    private String nombre(String id) {
        return especies.containsKey(id) ? especies.get(id)[3] : id;
    }

    /** The four largest counts as "label|count#...", filled with relleno, then "-", at count 0. */
    private static String cuatro(Map<String, Integer> cuenta, Collection<String> relleno) {
        List<String> claves = new ArrayList<>(cuenta.keySet());
        claves.sort((x, y) -> cuenta.get(y) - cuenta.get(x));
        for (String r : relleno) {
            if (claves.size() < 4 && !claves.contains(r)) {
                claves.add(r);
            }
        }
        while (claves.size() < 4) {
            claves.add("-");
        }
        StringJoiner filas = new StringJoiner("#");
        for (String k : claves.subList(0, 4)) {
            filas.add(k + "|" + cuenta.getOrDefault(k, 0));
        }
        return filas.toString();
    }

    /** www.birdguide.example and www.sitio.example: video ids, species rows and photo pages. */
    private Respuesta especie(String m, Map<String, String> q) {
        String[] e = especies.get(q.get("ida"));
        switch (m) {
            case "youtube":
                return texto(e == null || e[9].isEmpty() ? "0" : e[9]);
            case "sincronizar":
                return texto(e == null ? "0" : String.join("|", e[0], e[1], e[2], e[4], e[3], e[5], e[6], e[7]));
            case "fotos":
                e = porNombre(q.get("e"));
                return e == null ? null : new Respuesta("text/html; charset=utf-8", ("<html><head><meta charset=\"utf-8\"><title>"
                        + e[1] + "</title></head><body><h1>" + e[3] + "</h1><p><i>" + e[1] + "</i> (" + e[2] + "), " + e[4]
                        + "</p><p>" + e[5] + "</p><p>" + e[6] + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
        }
        return null;
    }

    private String[] porNombre(String cientifico) {
        for (String[] e : especies.values()) {
            if (e[1].equals(cientifico)) {
                return e;
            }
        }
        return null;
    }

    static Respuesta texto(String s) {
        return s == null ? null : new Respuesta("text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private static Respuesta json(List<String> objetos) {
        return new Respuesta("application/json; charset=utf-8", ("[" + String.join(",", objetos) + "]").getBytes(StandardCharsets.UTF_8));
    }

    /** A JSON object of string values. */
    private static String json(String[] claves, String... valores) {
        StringJoiner objeto = new StringJoiner(",", "{", "}");
        for (int i = 0; i < claves.length; i++) {
            objeto.add("\"" + claves[i] + "\":\"" + valores[i].replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
        }
        return objeto.toString();
    }

    /** A small PNG of one colour. */
    private static byte[] png(int rgb) throws IOException {
        BufferedImage imagen = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64 * 64; i++) {
            imagen.setRGB(i % 64, i / 64, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(imagen, "png", out);
        return out.toByteArray();
    }

    /** About a second of silent MPEG-1 Layer III: 40 frames of 417 bytes (128 kbit/s, 44.1 kHz). */
    private static byte[] mp3() {
        byte[] mp3 = new byte[417 * 40];
        for (int i = 0; i < mp3.length; i += 417) {
            mp3[i] = (byte) 0xFF;
            mp3[i + 1] = (byte) 0xFB;
            mp3[i + 2] = (byte) 0x90;
            mp3[i + 3] = 0x64;
        }
        return mp3;
    }
}
