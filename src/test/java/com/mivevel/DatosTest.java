/*
 * Robolectric tests of the list manager, the species update screen, the statistics charts and the
 * sighting form, built on Base. They save a user, drive screens through clicks, dialogs and direct
 * calls to handlers, then check view texts, intents, table rows and the requests the servers
 * recorded. Network failure comes from pointing the http or https proxy port at a closed socket,
 * and the statistics test serves a late reply over a socket of its own. Galeria plays the phone's
 * gallery for the picture chooser.
 */
package com.mivevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.utils.ColorTemplate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/** Lists, species update, statistics and sharing a sighting. */
public class DatosTest extends Base {

    @Test
    public void listasSeCreanMuestranEditanEnvianYEliminan() {
        MainActivity m = inicio("listas@aves.example", 0);
        // Dropping listas_enc checks that opening the lists screen creates the table again; the
        // save below depends on it.
        db().execSQL("DROP TABLE listas_enc");
        elegir(m, R.id.listas);
        escribir(m, R.id.listanombre, "Monteverde");
        escribir(m, R.id.listanotas, "Bosque nuboso");
        ((CheckBox) m.findViewById(R.id.check_publica)).setChecked(true);
        // Saving refreshes the list below the form, which then holds one row.
        m.findViewById(R.id.guardarlista).performClick();
        assertEquals(1, ((ListView) m.findViewById(R.id.listaslista)).getCount());
        // The list id is looked up by name, notes and the public flag, so this also checks all
        // three were stored; species 1 is then put on that list.
        db().execSQL("INSERT INTO listas_det (id_l, id_a) VALUES (?, 1)",
                new Object[] {valor("SELECT id FROM listas_enc WHERE nombre = ? AND notas = ? AND publica = 1", "Monteverde", "Bosque nuboso")});

        elegir(m, R.id.listas);
        ListView lista = m.findViewById(R.id.listaslista);
        String fila = textos(lista.getChildAt(0));
        // The row starts with name and notes and ends with the species count and "Si" for a public
        // list; what lies between is not checked.
        assertTrue(fila, fila.startsWith("Monteverde\nBosque nuboso\n") && fila.endsWith(" Especies: 1\nSi\n"));
        // Touching a list shows its species, announced by a count toast.
        lista.performItemClick(lista.getChildAt(0), 0, 0);
        idle();
        assertEquals("Total de especies: 1", ShadowToast.getTextOfLatestToast());
        assertTrue(textos(m).contains("Ramphastos sulfuratus"));

        elegir(m, R.id.listas);
        // Option 1 sends the list by e-mail: the started intent is a chooser wrapping the mail
        // intent under EXTRA_INTENT.
        opcion(m, 1);
        Intent correo = shadowOf(m).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Lista de Monteverde", correo.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(correo.getStringExtra(Intent.EXTRA_TEXT).contains("\nRamphastos sulfuratus, Keel-billed Toucan\n"));

        // Option 2 loads the list into the form and relabels the save button, so the next save
        // renames the list instead of adding one; the count stays 1.
        opcion(m, 2);
        assertEquals("Monteverde", texto(m, R.id.listanombre));
        assertEquals("Actualizar", texto(m, R.id.guardarlista));
        escribir(m, R.id.listanombre, "Monteverde Norte");
        m.findViewById(R.id.guardarlista).performClick();
        elegir(m, R.id.listas);
        lista = m.findViewById(R.id.listaslista);
        assertEquals(1, lista.getCount());
        assertTrue(textos(lista.getChildAt(0)).startsWith("Monteverde Norte\nBosque nuboso\n"));

        // Option 0 deletes the list together with its species rows.
        opcion(m, 0);
        assertEquals("0", valor("SELECT count(*) FROM listas_enc"));
        assertEquals("0", valor("SELECT count(*) FROM listas_det"));

        // Two lists named alike: the pressed one is deleted. Then "Editar" on one list is saved to it
        // even when another list was long-pressed in between.
        for (String n : new String[] {"Arenal|n0", "Arenal|n1", "Tortuguero|n2"}) {
            // Each entry is name|notes; split takes a regex, hence the escaped bar.
            escribir(m, R.id.listanombre, n.split("\\|")[0]);
            escribir(m, R.id.listanotas, n.split("\\|")[1]);
            m.findViewById(R.id.guardarlista).performClick();
        }
        elegir(m, R.id.listas);
        lista = m.findViewById(R.id.listaslista);
        // The row with notes n1 is found among the first two and deleted; the other Arenal, with
        // n0, must survive, so deletion goes by row, not by name.
        opcion(m, textos(lista.getChildAt(0)).contains("\nn1\n") ? 0 : 1, 0);
        assertEquals("n0", valor("SELECT group_concat(notas) FROM listas_enc WHERE nombre = 'Arenal'"));
        // Editar on row 1 fills the form; the later long press on row 0, to e-mail it, must not
        // change which list the save goes to, so Arenal keeps its name and Tortuguero becomes
        // Tortuguero Sur.
        opcion(m, 1, 2);
        opcion(m, 0, 1);
        escribir(m, R.id.listanombre, "Tortuguero Sur");
        m.findViewById(R.id.guardarlista).performClick();
        assertEquals("Arenal,Tortuguero Sur", valor("SELECT group_concat(nombre) FROM listas_enc"));
    }

    @Test
    public void actualizarEspeciesGuardaLosDatosDelServidor() {
        ActualizarEspecies a = abrir(ActualizarEspecies.class);
        // Called directly, with a null View in place of the pressed button.
        a.actualizartodo(null);
        // Waits for the final message, since the update runs on another thread.
        esperar(() -> texto(a, R.id.actmsj).endsWith("datos actualizados"));
        assertEquals("7 datos actualizados", texto(a, R.id.actmsj));
        // Species 7, Eumomota superciliosa, is new in the server's data, so it is listed and its
        // row added.
        assertEquals("Nuevo: Eumomota superciliosa\n", texto(a, R.id.txtnuevasespecies));
        assertTrue(valor("SELECT des_diagnostica FROM datos WHERE id = 1").startsWith("Pico enorme verde, naranja y rojo con punta roja"));
        assertEquals("Turquoise-browed Motmot", valor("SELECT nombre_ingles FROM datos WHERE id = 7"));
        String fecha = contexto().getSharedPreferences("usuario", 0).getString("actualizo", null);
        // A freshly opened screen shows the time the update saved in actualizo.
        assertEquals("Ult actualizaci\u00f3n: " + fecha, texto(abrir(ActualizarEspecies.class), R.id.txtultact));
    }

    @Test
    public void actualizarSinServidorMuestraElErrorEnRojo() throws Exception {
        // https.proxyPort is the property redirected here, so this update's HTTPS requests fail to
        // connect.
        sinServidor("https.proxyPort", () -> {
            ActualizarEspecies a = abrir(ActualizarEspecies.class);
            a.actualizartodo(null);
            esperar(() -> texto(a, R.id.actmsj).startsWith("Error ("));
            assertEquals(Color.parseColor("#ff0000"), ((TextView) a.findViewById(R.id.actmsj)).getCurrentTextColor());
            // A failed update writes no actualizo time.
            assertNull(contexto().getSharedPreferences("usuario", 0).getString("actualizo", null));
        });
    }

    @Test
    public void estadisticasDibujanLosConteosDelServidor() throws Exception {
        // Records a visit and searches on the server before the charts are opened.
        estadisticas.aves_mas_visitada("3");
        estadisticas.aves_buscar("quetzal");
        // A word with "#" comes back from the server as a record without its count, which is left out.
        estadisticas.aves_buscar("ave #1");
        estadisticas.aves_buscar("ave #1");
        // Waits until each request is recorded, with frequency above one so both sends of the word
        // with "#" have arrived.
        esperar(() -> servidor.recibidos().containsAll(Arrays.asList("POST servidor.example/www/fcm/registro.php?m=amv id=3",
                "POST servidor.example/www/fcm/registro.php?m=busqueda palabra=quetzal"))
                && Collections.frequency(servidor.recibidos(), "POST servidor.example/www/fcm/registro.php?m=busqueda palabra=ave #1") > 1);
        MainActivity m = inicio("estadisticas@aves.example", 0);
        elegir(m, R.id.aves_estadisticas);
        // colores draws each chart offscreen and looks for its four slice colours among the
        // pixels; the progress bar must be hidden as well.
        esperar(() -> colores(m.findViewById(R.id.grafico)) && colores(m.findViewById(R.id.grafico1))
                && m.findViewById(R.id.progreso).getVisibility() == View.INVISIBLE);

        // The user goes back before the counts arrive (a socket of the test answers only then): they reach a
        // screen that is gone, and no thread may crash.
        List<Throwable> caidas = new CopyOnWriteArrayList<>();
        // Uncaught exceptions of any thread are collected instead of ending the run; the old
        // handler is put back in finally.
        Thread.UncaughtExceptionHandler antes = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> caidas.add(e));
        String puerto = System.getProperty("http.proxyPort");
        // Switching away first, so choosing statistics again starts new requests, now aimed at the
        // slow socket.
        elegir(m, R.id.listas);
        // A backlog of 2 lets both connections wait while the screen is popped.
        try (ServerSocket lento = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            System.setProperty("http.proxyPort", String.valueOf(lento.getLocalPort()));
            elegir(m, R.id.aves_estadisticas);
            // popBackStackImmediate leaves the statistics screen before any reply is sent.
            m.getSupportFragmentManager().popBackStackImmediate();
            // accept gives up after 10 s if the app never connects.
            lento.setSoTimeout(10000);
            for (int i = 0; i < 2; i++) {
                try (Socket s = lento.accept()) {
                    // Reads request lines up to the blank line that ends the headers, then
                    // answers.
                    new BufferedReader(new InputStreamReader(s.getInputStream())).lines().anyMatch(String::isEmpty);
                    // A three-byte body, with the connection to be closed; the reply arrives only
                    // after the screen is gone.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 3\r\nConnection: close\r\n\r\n-|0".getBytes());
                    // Reading once more waits until the app closes its side, so the reply was
                    // taken before the next accept.
                    s.getInputStream().read();
                }
            }
            // A second for the app's threads to deliver both replies to the gone screen, and to
            // crash if they are going to.
            Thread.sleep(1000);
        } finally {
            System.setProperty("http.proxyPort", puerto);
            Thread.setDefaultUncaughtExceptionHandler(antes);
        }
        // No thread crashed.
        assertEquals(Arrays.asList(), caidas);
    }

    @Test
    public void compartirEnviaFechaGpsFotoComentarioYLugar() throws Exception {
        usuario("Ana", "compartir@aves.example", 5);
        // The location permission is asked for first and the GPS starts once it is granted.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Built with location denied: setup must register no GPS listener, as checked next.
        ActivityController<Compartir> pantalla = Robolectric.buildActivity(Compartir.class, new Intent(contexto(), Compartir.class)
                .putExtra("cientifico", "Pharomachrus mocinno").putExtra("id", "3")).setup();
        Compartir c = pantalla.get();
        assertTrue(shadowOf(c.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
        permisos();
        // The grant is delivered directly, with the screen's request code, as the system would
        // after its dialog; the GPS starts then.
        c.onRequestPermissionsResult(113, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        c.findViewById(R.id.caFecha).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, so 2 appears as 3 in the field, which has no zero
        // padding.
        d.updateDate(2024, 2, 15);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2024-3-15", texto(c, R.id.fecha));

        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(10.30123);
        l.setLongitude(-84.82456);
        // simulateLocation reaches the listener registered after the grant, and the fix then shows
        // in the fields.
        shadowOf(c.getSystemService(LocationManager.class)).simulateLocation(l);
        idle();
        // Called directly with a null View, as a button's handler.
        c.ObtenerGPS(null);
        assertEquals("10.30123", texto(c, R.id.lat));
        assertEquals("-84.82456", texto(c, R.id.lon));

        c.findViewById(R.id.btnfoto).performClick();
        Intent elegir = shadowOf(c).getNextStartedActivity();
        assertEquals("image/*", ((Intent) elegir.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        File foto = File.createTempFile("quetzal", ".jpg");
        try (FileOutputStream out = new FileOutputStream(foto)) {
            // A small real JPEG, so the app can decode and copy it.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Under authority galeria the DATA column gives the file path, which the app shows as it
        // is.
        Robolectric.setupContentProvider(Galeria.class, "galeria");
        shadowOf(c).receiveResult(elegir, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://galeria" + foto.getPath())));
        assertEquals(foto.getPath(), texto(c, R.id.txtimg));
        // A cloud provider gives no path: the picture is copied to a file of the app.
        Robolectric.setupContentProvider(Galeria.class, "nube");
        // Under authority nube DATA is null, so the app copies the picture, read through openFile,
        // to its own file; the copy has the original's length.
        shadowOf(c).receiveResult(elegir, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nube" + foto.getPath())));
        assertEquals(foto.length(), new File(texto(c, R.id.txtimg)).length());

        escribir(c, R.id.txtcomentario, "Un macho");
        escribir(c, R.id.txtlocalizacion, "Monteverde");
        c.findViewById(R.id.btnenviar).performClick();
        // The result dialog differs from the date picker; waiting for it means the upload
        // finished.
        esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != d);
        // The datos field joins place, latitude,longitude, comment, date, user id 5 and species id
        // 3 with bars, followed by the file part.
        assertTrue(servidor.recibidos().contains("POST www.sightings-upload.example/xcode.php?m=subir"
                + " datos=Monteverde|10.30123,-84.82456|Un macho|2024-3-15|5|3&userfile"));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .endsWith("Recibimos su avistamiento de la especie 3 (Quetzal)"));
        // Destroying the screen must unregister the GPS listener.
        pantalla.destroy();
        assertTrue(shadowOf(c.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void sinUsuarioCheckYCompartirPidenEntrar() {
        // User id 0 counts as no user: both screens ask to sign in.
        usuario("Ana", "sinusuario@aves.example", 0);
        pideEntrar(abrir(check.class, "id", "3", "cientifico", "Pharomachrus mocinno"));
        Compartir c = abrir(Compartir.class, "id", "3", "cientifico", "Pharomachrus mocinno");
        // Compartir's send button is disabled while no user is signed in.
        assertFalse(c.findViewById(R.id.btnenviar).isEnabled());
        pideEntrar(c);
    }

    /** Stand-in for the phone's gallery: a picture's DATA column is the path of its content Uri; a cloud's ("nube") is null. */
    public static class Galeria extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columnas, String s, String[] a, String orden) {
            MatrixCursor c = new MatrixCursor(columnas);
            // One value per row, the Uri path for galeria and null for nube, so the query must ask
            // for a single column.
            c.addRow(new Object[] {uri.getAuthority().equals("nube") ? null : uri.getPath()});
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String modo) throws FileNotFoundException {
            // Opens the file at the Uri path read-only; the nube copy is read through here.
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            // Every Uri is reported as JPEG.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues v) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    private static void pideEntrar(Activity a) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(d).getMessage().toString().startsWith("Debe Entrar o Registrarse"));
        // The prompt's positive button starts the Usuario screen from the activity that showed it.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Usuario.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** Long press on the first list and the option chosen in its dialog. */
    private static void opcion(MainActivity m, int item) {
        opcion(m, 0, item);
    }

    /** Long press on a list and the option chosen in its dialog; the row is the adapter's, as it shows when scrolled to. */
    private static void opcion(MainActivity m, int fila, int item) {
        ListView lista = m.findViewById(R.id.listaslista);
        // getView builds the row from the adapter instead of reading a laid-out child, so any
        // position can be pressed; fila is passed as both position and id.
        lista.getOnItemLongClickListener().onItemLongClick(lista, lista.getAdapter().getView(fila, null, lista), fila, fila);
        // item indexes the dialog's options: 0 deletes, 1 e-mails, 2 edits, as the list test uses
        // them.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    /** Whether the chart, drawn at 300 x 300, shows the colours of its four slices. */
    private static boolean colores(View grafico) {
        // Measures and lays out at exactly 300 x 300 so the chart draws without a window.
        int lado = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        grafico.measure(lado, lado);
        grafico.layout(0, 0, 300, 300);
        Bitmap b = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        grafico.draw(new Canvas(b));
        int[] puntos = new int[300 * 300];
        b.getPixels(puntos, 0, 300, 0, 0, 300, 300);
        // All pixel colours go into a set; the chart passes when each of the first four template
        // colours appears at least once.
        Set<Integer> vistos = Arrays.stream(puntos).boxed().collect(Collectors.toSet());
        return Arrays.stream(ColorTemplate.COLORFUL_COLORS, 0, 4).allMatch(vistos::contains);
    }

    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
