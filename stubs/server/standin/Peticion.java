// Stand-in for the app's servers, used by the tests and the start command: one request, with the
// fields of its query, of its urlencoded form or of its multipart body.
package standin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Peticion {

    final String host;
    /** The path, decoded, without the query. */
    final String ruta;
    /** Query and form fields; a file part gives its file name here and its bytes in archivos. */
    final Map<String, String> parametros = new HashMap<>();
    final Map<String, byte[]> archivos = new HashMap<>();
    /** A text body (text/*), or "". */
    String texto = "";
    /** The line kept in Servidores.recibidos(). */
    final String registro;

    Peticion(String metodo, String host, String destino, String tipo, byte[] cuerpo) {
        this.host = host;
        int q = destino.indexOf('?');
        ruta = URLDecoder.decode((q < 0 ? destino : destino.substring(0, q)).replace("+", "%2B"), StandardCharsets.UTF_8);
        if (q >= 0) {
            formulario(destino.substring(q + 1), new StringJoiner("&"));
        }
        StringJoiner campos = new StringJoiner("&");
        if (tipo != null && tipo.startsWith("application/x-www-form-urlencoded")) {
            formulario(new String(cuerpo, StandardCharsets.UTF_8), campos);
        } else if (tipo != null && tipo.startsWith("text/")) {
            texto = new String(cuerpo, StandardCharsets.UTF_8);
            campos.add(texto);
        } else if (tipo != null && tipo.startsWith("multipart/")) {
            String limite = "--" + tipo.substring(tipo.indexOf("boundary=") + 9);
            for (String parte : new String(cuerpo, StandardCharsets.ISO_8859_1).split(Pattern.quote(limite))) {
                int fin = parte.indexOf("\r\n\r\n");
                if (fin < 0) {
                    continue;
                }
                String cabeceras = new String(parte.substring(0, fin).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                byte[] datos = parte.substring(fin + 4, parte.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                String nombre = atributo(cabeceras, "name");
                String archivo = atributo(cabeceras, "filename");
                if (archivo == null) {
                    parametros.put(nombre, new String(datos, StandardCharsets.UTF_8));
                    campos.add(nombre + "=" + parametros.get(nombre));
                } else {
                    parametros.put(nombre, archivo);
                    archivos.put(nombre, datos);
                    campos.add(nombre);
                }
            }
        }
        registro = metodo + " " + host + destino + (campos.length() > 0 ? " " + campos : "");
    }

    private void formulario(String texto, StringJoiner campos) {
        for (String par : texto.split("&")) {
            if (!par.isEmpty()) {
                int i = par.indexOf('=');
                String nombre = URLDecoder.decode(i < 0 ? par : par.substring(0, i), StandardCharsets.UTF_8);
                String valor = i < 0 ? "" : URLDecoder.decode(par.substring(i + 1), StandardCharsets.UTF_8);
                parametros.put(nombre, valor);
                campos.add(nombre + "=" + valor);
            }
        }
    }

    private static String atributo(String cabeceras, String nombre) {
        Matcher m = Pattern.compile("; " + nombre + "=\"([^\"]*)\"").matcher(cabeceras);
        return m.find() ? m.group(1) : null;
    }
}
