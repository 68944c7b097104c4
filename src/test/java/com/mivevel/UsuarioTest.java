/*
 * Drives the account screens (SusDatos, Usuario, Sincroniza, Comentarios, Configuracion,
 * Notificacion) and the token service, then checks the "usuario" preferences, dialogs, toasts and
 * what the servidor helper saw. servidor.recibidos() lists the requests and servidor.buzon() lists
 * the mailed keys as "address key". The helpers tap views by their text, read the latest alert
 * message and take the last key mailed to an address. Addresses and names carry a nanoTime suffix,
 * so a test can find its own entries on the shared servers and registrations never clash.
 */
package com.mivevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** The user's data, sign in, sync, comments, settings, notification and token. */
public class UsuarioTest extends Base {

    @Test
    public void susDatosGuardaYEnviaElNombre() {
        // A user with id 42 but no name or e-mail; the request sent must still carry uid=42.
        usuario("", "", 42);
        SusDatos s = abrir(SusDatos.class);
        // The unique name lets the recorded request be told apart from ones sent by other tests.
        String nombre = "Luis" + System.nanoTime();
        escribir(s, R.id.txtnombre, nombre);
        // Spaces around the address are stored trimmed.
        escribir(s, R.id.txtcorreo, " luis@aves.example ");
        tocar(s, "Aceptar");
        assertEquals(nombre, prefs().getString("nombre", null));
        assertEquals("luis@aves.example", prefs().getString("correo", null));
        assertEquals("Su nombre fue guardado", ShadowToast.getTextOfLatestToast());
        assertTrue(s.isFinishing());
        // The name goes out as a GET carrying n and uid.
        esperar(() -> servidor.recibidos().contains("GET birds.example/xcode.php?m=an&n=" + nombre + "&uid=42"));
    }

    @Test
    public void usuarioRegistraEntraYRecuperaLaClave() throws Exception {
        String correo = correo();
        Usuario u = entrar(correo);
        // Read after signing in, this is the key mailed at registration.
        String clave = clave(correo);
        assertTrue(prefs().getInt("idu", 0) > 0);
        assertEquals(correo, prefs().getString("correo", null));
        assertEquals(clave, prefs().getString("clave", null));
        tocar(u, "Recuperar clave");
        esperar(() -> ("Su clave fue enviada de nuevo a " + correo).equals(aviso()));
        // Recovery mails the same key again, so the inbox holds that exact line twice: once from
        // registration and once from recovery.
        assertEquals(2, Collections.frequency(servidor.buzon(), correo + " " + clave));
        sinServidor("http.proxyPort", () -> {
            tocar(u, "Recuperar clave");
            esperar(() -> "Compruebe su conexión a internet".equals(aviso()));
        });
    }

    @Test
    public void sincronizaExportaEImportaMiLista() {
        // A "+" in the address reaches sign-in and sync as itself.
        entrar(correo().replace("@", "+aves@"));
        // The id is the one the server assigned at sign-in.
        int idu = prefs().getInt("idu", 0);
        prefs().edit().putString("nombre", "Ana").commit();
        db().execSQL("INSERT INTO milista (id_u, id_a) VALUES (?, 1), (?, 5)", new Object[] {idu, idu});
        tocar(abrir(Sincroniza.class), "Exportar mi lista");
        // The toast counts the exported birds and uses the saved name.
        esperar(() -> "Se exportaron 2 aves de Ana".equals(ShadowToast.getTextOfLatestToast()));
        // The table is emptied so that only the import can fill it again.
        db().execSQL("DELETE FROM milista");
        Sincroniza s = abrir(Sincroniza.class);
        tocar(s, "Importar mi lista");
        esperar(() -> "Datos actualizados (2)".equals(ShadowToast.getTextOfLatestToast()));
        // group_concat over the rows ordered by bird gives "id:1,id:5"; for a user id of 12 that
        // is "12:1,12:5".
        assertEquals(idu + ":1," + idu + ":5",
                valor("SELECT group_concat(id_u || ':' || id_a) FROM (SELECT * FROM milista ORDER BY id_a)"));
        assertTrue(s.isFinishing());
    }

    @Test
    public void comentariosEnviaYMuestraLaRespuesta() throws Exception {
        Comentarios c = abrir(Comentarios.class);
        String correo = correo();
        escribir(c, R.id.txtcorreo, correo);
        escribir(c, R.id.txtmensaje, "Vi un quetzal");
        TextView msj = c.findViewById(R.id.COMmsj);
        // The first send fails for lack of a connection; the same filled form is then sent again.
        sinServidor("http.proxyPort", () -> {
            tocar(c, "Enviar");
            esperar(() -> "Compruebe su conexión a internet".equals(msj.getText().toString()));
        });
        tocar(c, "Enviar");
        esperar(() -> ("¡Gracias por su comentario, " + correo + "! Lo leeremos pronto.").equals(msj.getText().toString()));
        assertTrue(servidor.recibidos().contains(
                "POST www.comentarios.example/www/fcm/registro.php?m=comentarios correo=" + correo + "&mensaje=Vi un quetzal"));
        // The send button stays disabled after a successful send.
        assertFalse(c.findViewById(R.id.btn_enviar).isEnabled());
    }

    @Test
    public void configuracionRespaldaRestauraYBorra() throws Exception {
        String correo = correo();
        usuario("Ana", correo, 0);
        // Split on "; " into two statements, since execSQL runs one statement per call.
        String cambios = "UPDATE datos SET favorita = 1; INSERT INTO milista (id_u, id_a) VALUES (0, 3)";
        // Gives the favourite count and the milista row count as "favourites rows", so "0 0" means
        // a clean database.
        String cuenta = "SELECT (SELECT sum(favorita) FROM datos) || ' ' || (SELECT count(*) FROM milista)";
        assertEquals("0 0", valor(cuenta));
        Configuracion c = abrir(Configuracion.class);
        TextView msg = c.findViewById(R.id.messageText);
        // A restore before any backup fails.
        tocar(c, "Restaurar base de datos");
        esperar(() -> "Hubo un error restaurando la base de datos".equals(msg.getText().toString()));
        tocar(c, "Respaldar base de datos");
        esperar(() -> "Base de datos exportada exitosamente".equals(msg.getText().toString()));
        for (String sql : cambios.split("; ")) {
            db().execSQL(sql);
        }
        // Restoring the backup taken before the changes brings both counts back to "0 0".
        tocar(c, "Restaurar base de datos");
        esperar(() -> "Base de datos restaurada con éxito".equals(msg.getText().toString()));
        assertEquals("0 0", valor(cuenta));

        for (String sql : cambios.split("; ")) {
            db().execSQL(sql);
        }
        // With the changes applied again, each delete button clears its table and shows its own
        // message.
        tocar(c, "Eliminar favoritas");
        assertEquals("Mi lista de aves favoritas han sido borradas...", aviso());
        tocar(c, "Eliminar mi lista");
        assertEquals("Mi check list ha sido borrado...", aviso());
        assertEquals("0 0", valor(cuenta));

        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        p.edit().putBoolean("tutorial_inicio", true).putBoolean("tutorial_ave_opciones", true).commit();
        tocar(c, "Restablecer ayuda");
        // Both flags are read with a default of true, so the assertion passes only if both keys
        // are present and false.
        assertFalse(p.getBoolean("tutorial_inicio", true) || p.getBoolean("tutorial_ave_opciones", true));

        tocar(c, "Respaldar listas");
        // With user id 0, the list backup refuses and shows its message in red.
        assertEquals("Debe registrarse para usar esta opción, disponible en el menú", msg.getText().toString());
        assertEquals(ContextCompat.getColor(c, R.color.rojo), msg.getCurrentTextColor());
        // Saving user id 5 lets the list backup go ahead.
        usuario("Ana", correo, 5);
        db().execSQL("INSERT INTO listas_enc (nombre, notas, fecha, publica) VALUES ('Osa', 'Sirena', '2024-03-15', 1), ('Tapantí', '', '2024-04-02', 0)");
        tocar(c, "Respaldar listas");
        esperar(() -> ("Listas respaldadas para " + correo + ": 2").equals(msg.getText().toString()));
        // The body holds one line per list with nombre, notas, fecha and publica separated by
        // tabs, so the empty notes leave two tabs in a row; the e-mail is Uri-encoded in the
        // query.
        assertTrue(servidor.recibidos().contains("POST www.backup-server.example/www/aves/respaldo/salvarlistas.php?id=" + Uri.encode(correo)
                + " Osa\tSirena\t2024-03-15\t1\nTapantí\t\t2024-04-02\t0\n"));
        // A restore cut short is not reported as done.
        conRespuesta("http.proxyPort", "SQLite format 3", 4096, () -> {
            tocar(c, "Restaurar base de datos");
            esperar(() -> "Hubo un error restaurando la base de datos".equals(msg.getText().toString()));
        });
    }

    @Test
    public void notificacionMuestraCierraEInicia() {
        // The "title" and "body" extras must both show as texts.
        Notificacion n = abrir(Notificacion.class, "title", "Aves nuevas", "body", "Llegó el quetzal");
        assertTrue(textos(n).contains("Aves nuevas\n"));
        assertTrue(textos(n).contains("Llegó el quetzal\n"));
        tocar(n, "Iniciar");
        assertEquals(MainActivity.class.getName(), shadowOf(n).getNextStartedActivity().getComponent().getClassName());
        tocar(n, "Cerrar");
        assertTrue(n.isFinishing());
    }

    @Test
    public void tokenRenovadoSeRegistra() {
        // Starts the service with the INSTANCE_ID_EVENT intent; it must log the current token
        // under its tag.
        Robolectric.buildService(MyFirebaseInstanceIdService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);
        assertEquals("Refreshed token: " + FirebaseInstanceId.getInstance().getToken(),
                ShadowLog.getLogsForTag("MyFirebaseIIDService").get(0).msg);
    }

    @Test
    public void correoInvalidoCamposVaciosYClaveIncorrecta() {
        // The trailing "@" makes the address invalid, and the unique part lets the final loop
        // check that no request ever carried it.
        String malo = "malo" + System.nanoTime() + "@";
        SusDatos s = abrir(SusDatos.class);
        escribir(s, R.id.txtnombre, "Luis");
        escribir(s, R.id.txtcorreo, malo);
        tocar(s, "Aceptar");
        assertEquals("El correo no es válido", aviso());
        assertFalse(s.isFinishing());

        Usuario u = abrir(Usuario.class);
        escribir(u, R.id.txtUusuario, malo);
        for (String boton : new String[] {"Entrar", "Registrar", "Recuperar clave"}) {
            // Resetting means aviso reads the dialog from this tap, not one left by an earlier
            // tap.
            ShadowAlertDialog.reset();
            tocar(u, boton);
            assertEquals("Correo no válido", aviso());
        }

        Comentarios c = abrir(Comentarios.class);
        TextView msj = c.findViewById(R.id.COMmsj);
        // An empty form is checked before the invalid address.
        tocar(c, "Enviar");
        assertEquals("Faltan campos que rellenar", msj.getText().toString());
        escribir(c, R.id.txtcorreo, malo);
        escribir(c, R.id.txtmensaje, "Hola");
        tocar(c, "Enviar");
        assertEquals("Correo no válido", msj.getText().toString());

        String correo = correo();
        escribir(u, R.id.txtUusuario, correo);
        tocar(u, "Registrar");
        esperar(() -> ("Registro exitoso, su clave fue enviada a " + correo).equals(aviso()));
        // The right key with "9" added makes a wrong key.
        escribir(u, R.id.txtUclave, clave(correo) + "9");
        tocar(u, "Entrar");
        esperar(() -> "Datos incorrectos!".equals(aviso()));
        // Neither registration nor the failed sign-in wrote anything to the "usuario" preferences.
        assertTrue(prefs().getAll().isEmpty());
        for (String r : servidor.recibidos()) {
            // Invalid addresses are turned away before any request is sent.
            assertFalse(r, r.contains(malo));
        }
    }

    /** Registers a new e-mail and signs in with the key the stand-in mailed. */
    private static Usuario entrar(String correo) {
        Usuario u = abrir(Usuario.class);
        escribir(u, R.id.txtUusuario, correo);
        tocar(u, "Registrar");
        // The key arrives by mail only after registration succeeds, so the code waits for the
        // dialog before reading it.
        esperar(() -> ("Registro exitoso, su clave fue enviada a " + correo).equals(aviso()));
        escribir(u, R.id.txtUclave, clave(correo));
        tocar(u, "Entrar");
        esperar(() -> "Entro correctamente!".equals(aviso()));
        return u;
    }

    private static String correo() {
        return "u" + System.nanoTime() + "@aves.example";
    }

    /** The key last mailed to the e-mail. */
    private static String clave(String correo) {
        String clave = null;
        for (String m : servidor.buzon()) {
            if (m.startsWith(correo + " ")) {
                clave = m.substring(correo.length() + 1);
            }
        }
        return clave;
    }

    private static SharedPreferences prefs() {
        // The private "usuario" file holds the signed-in user's name, e-mail, id and key.
        return contexto().getSharedPreferences("usuario", Context.MODE_PRIVATE);
    }

    private static String aviso() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert dialog has been shown since the last reset.
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    /** Taps the view showing the text, as a user does. */
    private static void tocar(Activity a, String texto) {
        // Only the activity's own window is searched; when no view has that exact text, boton
        // returns null and the click throws NullPointerException.
        boton(a.getWindow().getDecorView(), texto).performClick();
    }

    private static View boton(View v, String texto) {
        // The whole text must match exactly; buttons are TextViews, so they match too.
        if (v instanceof TextView && texto.equals(((TextView) v).getText().toString())) {
            return v;
        }
        // The search is depth-first and the first match in child order wins.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View b = boton(((ViewGroup) v).getChildAt(i), texto);
            if (b != null) {
                return b;
            }
        }
        return null;
    }
}
