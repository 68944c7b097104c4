/*
 * Shared base of the tests. Its runner keeps the standin package out of Robolectric's class
 * loading, so one set of servers, started once per test class, serves every test. Before each test
 * the app's permissions are granted. The helpers step the main looper (idle, esperar), start
 * activities with string extras, save a signed-in user in the usuario preferences, read and write
 * the app's database, and point a proxy port property at a closed port or a one-page server for
 * the length of a block.
 */
package com.mivevel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.Servidores;

/** What every test shares: Robolectric, the stand-in servers of stubs/server, and short ways to look at the app. */
@RunWith(Base.Ejecutor.class)
public abstract class Base {

    /** Robolectric, with the stand-in servers loaded once for the whole JVM rather than once per sandbox. */
    public static class Ejecutor extends RobolectricTestRunner {
        public Ejecutor(Class<?> prueba) throws InitializationError {
            super(prueba);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod metodo) {
            // The prefix includes the dot, so the standin package and its subpackages are
            // excluded, and no package whose name merely begins with the same letters.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(metodo))
                    .doNotAcquirePackage("standin.").build();
        }
    }

    /**
     * Set in arrancar before each test class; tests read servidor.recibidos() to see which
     * requests arrived, in order.
     */
    protected static Servidores servidor;

    @BeforeClass
    public static void arrancar() {
        servidor = Servidores.arrancar();
    }

    /** The user has granted what the app asks for. */
    @Before
    public void permisos() {
        // Runs before each test, so a test that denies location, as the sharing test does, starts
        // with it granted, and can grant it again by calling this.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    protected static Context contexto() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper through a tenth of a second of its clock: posted work and the next layout pass. */
    protected static void idle() {
        // Calling it repeatedly, as esperar does, moves the clock on by another tenth of a second
        // each time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Opens a drawer item of the main screen, as a tap on it does, and lets its screen be laid out. */
    protected static void elegir(MainActivity m, int item) {
        // Calls the activity's handler directly with the menu item; the drawer itself is never
        // opened.
        m.onNavigationItemSelected(((NavigationView) m.findViewById(R.id.nav_view)).getMenu().findItem(item));
        idle();
    }

    /** The main screen, started by a user whose name, e-mail and id are saved. */
    protected static MainActivity inicio(String correo, int idu) {
        // The user is saved before the activity is built, so it is in place from onCreate on.
        usuario("Ana", correo, idu);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    protected static void escribir(Activity a, int id, String texto) {
        ((TextView) a.findViewById(id)).setText(texto);
    }

    /** Runs the main looper, its clock going on, until the condition holds, while the app's threads and the stand-in work. */
    protected static void esperar(BooleanSupplier hecho) {
        // Up to 400 rounds of a 100 ms looper step and a 25 ms real sleep: about 10 s of real time
        // and 40 s of looper clock before the test fails.
        for (int i = 0; i < 400; i++) {
            idle();
            if (hecho.getAsBoolean()) {
                return;
            }
            try {
                // The real sleep gives background threads and servers time to work; the looper
                // step alone moves only its own clock.
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("the app did not get there in time");
    }

    /** Runs the part with a proxy property pointed at a closed port: the servers it names are out of reach. */
    protected static void sinServidor(String puertoProxy, Runnable parte) throws IOException {
        int cerrado;
        // Port 0 lets the system pick a free port; closing the socket at once leaves a port with
        // nothing listening, so connections to it are refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            cerrado = s.getLocalPort();
        }
        proxy(puertoProxy, cerrado, parte);
    }

    /** Runs the part with a proxy property pointed at a server that answers every request with the page, announcing largo bytes. */
    protected static void conRespuesta(String puertoProxy, String pagina, int largo, Runnable parte) throws IOException {
        // Port 0 again picks a free port; this server lives only for the call.
        HttpServer otro = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        otro.createContext("/", h -> {
            // The announced length and the body are separate arguments, so a test can send a page
            // shorter or longer than its header claims.
            h.sendResponseHeaders(200, largo);
            h.getResponseBody().write(pagina.getBytes(StandardCharsets.UTF_8));
            h.close();
        });
        otro.start();
        try {
            proxy(puertoProxy, otro.getAddress().getPort(), parte);
        } finally {
            // stop(0) closes the server at once, also when the block threw.
            otro.stop(0);
        }
    }

    /** Runs the part with the proxy property pointed at the port, and puts it back after. */
    private static void proxy(String puertoProxy, int puerto, Runnable parte) {
        // The old value is kept so the finally block restores it even when the block fails an
        // assertion.
        String antes = System.getProperty(puertoProxy);
        System.setProperty(puertoProxy, String.valueOf(puerto));
        try {
            parte.run();
        } finally {
            System.setProperty(puertoProxy, antes);
        }
    }

    /** Saves a user as SusDatos and Usuario do. */
    protected static void usuario(String nombre, String correo, int idu) {
        // commit writes synchronously, so the user is saved before the caller builds an activity;
        // actualizo gets the current time as yyyy-MM-dd HH:mm:ss.
        contexto().getSharedPreferences("usuario", Context.MODE_PRIVATE).edit()
                .putString("nombre", nombre).putString("correo", correo).putInt("idu", idu)
                .putString("actualizo", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()))
                .commit();
    }

    protected static SQLiteDatabase db() {
        // Opens the database through the app's BaseDeDatos helper, so tests read and write the
        // same tables the screens use.
        return new BaseDeDatos(contexto()).getWritableDatabase();
    }

    /** The first column of the first row, or null. */
    protected static String valor(String sql, String... args) {
        // The cursor is closed by try-with-resources; with no rows the result is null.
        try (Cursor c = db().rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    protected static <T extends Activity> T abrir(Class<T> clase, String... extras) {
        Intent intent = new Intent(contexto(), clase);
        // extras are key/value pairs, so their count must be even: "id", "1" puts "1" under "id".
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(clase, intent).setup().get();
    }

    /** Every text the view shows, one per line. */
    protected static String textos(View v) {
        StringBuilder s = new StringBuilder();
        // A view that isn't visible contributes nothing, nor do its children.
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (v instanceof TextView) {
            // Buttons and edit fields are TextViews too, so their labels and contents appear.
            s.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            // Depth-first in child order, so the text follows the layout's order: a grid cell
            // reads its texts as they are declared.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                s.append(textos(((ViewGroup) v).getChildAt(i)));
            }
        }
        return s.toString();
    }

    protected static String textos(Activity a) {
        // Starts at the decor view to take in the whole window.
        return textos(a.getWindow().getDecorView());
    }
}
