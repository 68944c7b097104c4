/*
 * Starts MainActivity under Robolectric on the database and servers set up by Base, and checks
 * what the main screen does: first-launch routing, the side menu counters, saved and served ads,
 * the welcome tip, topic and device registration, search, the menu and toolbar targets, and the
 * back-press exit. Base helpers do the shared work: usuario saves a user, inicio starts a screen,
 * esperar polls a condition, idle runs queued work, and servidor.recibidos() lists the requests
 * the servers saw. Each test starts fresh activities, so state carries over only through the
 * database and preferences.
 */
package com.mivevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

public class MainActivityTest extends Base {

    @Test
    public void primerInicioMuestraLaPantallaYAbreSusDatosYActualizar() {
        // With no user saved, setup queues two launches, SusDatos and then ActualizarEspecies with
        // "act" set to "1"; getNextStartedActivity hands them back in that order.
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Guía de Aves", ((Toolbar) m.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(0, ((ViewGroup) m.findViewById(R.id.contenido)).getChildCount());
        assertEquals(View.VISIBLE, m.findViewById(R.id.buscar).getVisibility());
        Intent susDatos = shadowOf(m).getNextStartedActivity();
        Intent actualizar = shadowOf(m).getNextStartedActivity();
        assertEquals(SusDatos.class.getName(), susDatos.getComponent().getClassName());
        assertEquals(ActualizarEspecies.class.getName(), actualizar.getComponent().getClassName());
        assertEquals("1", actualizar.getStringExtra("act"));

        // One favourite in datos and two milista rows for user 0 should make the side menu
        // counters read 1 and 2.
        usuario("Ana", "ana@aves.example", 0);
        db().execSQL("UPDATE datos SET favorita = 1 WHERE id = 3");
        db().execSQL("INSERT INTO milista (id_u, id_a) VALUES (0, 1), (0, 5)");
        MainActivity otra = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Once a user is saved, the first-launch screens are no longer started.
        assertNull(shadowOf(otra).getNextStartedActivity());
        NavigationView nav = otra.findViewById(R.id.nav_view);
        assertEquals("1", ((TextView) nav.getMenu().findItem(R.id.favoritas).getActionView()).getText().toString());
        assertEquals("2", ((TextView) nav.getMenu().findItem(R.id.mi_lista).getActionView()).getText().toString());
    }

    @Test
    public void anunciosGuardadosYSoloLosVigentesSeMuestran() throws Exception {
        // Saved ads show while their server is out of reach; each opens its own link, or the site when it has none.
        db().execSQL("INSERT INTO conf (id, texto, url, img, caduca, conf) VALUES "
                + "(8, 'Aviario', 'http://aviario.example/', 'http://servidor-anuncios.example/img/8.png', '2099-12-31', 'anuncio'), "
                + "(9, 'Gira', 'gira', 'http://servidor-anuncios.example/img/9.png', '2099-12-31', 'anuncio')");
        sinServidor("http.proxyPort", () -> {
            MainActivity m = inicio("ads@main.example", 0);
            ViewGroup anuncios = m.findViewById(R.id.l_anuncio);
            // Ad 8 has a full link and opens it; ad 9 has only "gira", so its click opens the site
            // address instead.
            String[] enlaces = {"http://aviario.example/", "http://sitio-aves.example/"};
            for (int i = 0; i < enlaces.length; i++) {
                ((ViewGroup) anuncios.getChildAt(i)).getChildAt(1).performClick();
                assertEquals(enlaces[i], shadowOf(m).getNextStartedActivity().getDataString());
            }
        });
        // An error page from the ads server leaves the saved ads as they were.
        conRespuesta("http.proxyPort", "<html>Error</html>", 18, () -> {
            inicio("ads@main.example", 0);
            // There is no condition to wait on, so esperar just passes one second of wall time so
            // the background fetch can run against the error page before the block ends.
            long fin = System.currentTimeMillis() + 1000;
            esperar(() -> System.currentTimeMillis() > fin);
        });
        // Both saved ads are still there after the error page.
        assertEquals("2", valor("SELECT count(*) FROM conf WHERE conf = 'anuncio'"));
        inicio("ads@main.example", 0);
        // A normal start fetches the served ads; this waits until two with ids below 8 have been
        // stored.
        esperar(() -> "2".equals(valor("SELECT count(*) FROM conf WHERE conf = 'anuncio' AND id < 8")));
        MainActivity m = inicio("ads@main.example", 0);
        ViewGroup anuncios = m.findViewById(R.id.l_anuncio);
        // Two served ads are stored, but the screen shows a single row.
        assertEquals(1, anuncios.getChildCount());
        assertEquals("Conozca el Quetzal en la guía de aves\n", textos(anuncios));
        // Ion loads a picture when it is drawn: draw it until the served one (its colour) shows.
        View imagen = ((ViewGroup) anuncios.getChildAt(0)).getChildAt(0);
        Bitmap pantalla = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
        esperar(() -> {
            // idle() runs Ion's callbacks on the main looper between draws, so the loaded picture
            // can reach the view.
            idle();
            imagen.draw(new Canvas(pantalla));
            // The centre pixel of the 500x500 canvas must be the opaque colour 0xff2e7d32 before
            // the test goes on.
            return pantalla.getPixel(250, 250) == 0xff2e7d32;
        });
        ((ViewGroup) anuncios.getChildAt(0)).getChildAt(1).performClick();
        Intent i = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // The link carries the species name, with its space encoded as %20.
        assertEquals("http://www.birdguide.example/xcode.php?m=fotos&e=Pharomachrus%20mocinno", i.getDataString());
    }

    @Test
    public void laAyudaDeInicioSeMuestraHastaOcultarlaYConfiguracionLaRestablece() {
        MainActivity m = inicio("ayuda@main.example", 0);
        // Tapping the tip's own button hides it; pasar(1000) then runs the delayed work the tap
        // queued.
        ayuda(m).findViewById(R.id.showcase_button).performClick();
        pasar(1000);
        assertNull(ayuda(m));
        // A new activity no longer shows the tip because "tutorial_inicio" is now true in the
        // default preferences, which the next assertion checks.
        assertNull(ayuda(Robolectric.buildActivity(MainActivity.class).setup().get()));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(contexto()).getBoolean("tutorial_inicio", false));

        // The Configuracion button that restores the help makes the next main screen show the tip
        // again.
        abrir(Configuracion.class).findViewById(R.id.btnrestablecesayuda).performClick();
        assertTrue(ayuda(Robolectric.buildActivity(MainActivity.class).setup().get()).isShowing());
    }

    @Test
    public void registraElTemaYElDispositivoEnEstadisticas() {
        // TOPICS is static and outlives a single test, so it is emptied before this test fills it
        // again.
        FirebaseMessaging.TOPICS.clear();
        usuario("Eva", "eva@main.example", 7);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(FirebaseMessaging.TOPICS.contains("aves"));
        // The recorded line holds method, host and path, then the body: the instance token, the
        // package, device model and maker, and the saved user's e-mail, name and id 7.
        esperar(() -> servidor.recibidos().contains("POST servidor.example/www/fcm/registro.php?m=nuevo token="
                + FirebaseInstanceId.getInstance().getToken() + "&app=com.mivevel&version=58&modelo=" + Build.MODEL
                + "&marca=" + Build.MANUFACTURER + "&correo=eva@main.example&nombre=Eva&idu=7"));
    }

    @Test
    public void buscarPorCadaNombreOIdMuestraLasAvesYEnviaLaPalabra() {
        MainActivity m = inicio("buscar@main.example", 0);
        // Each case pairs a search word with the first bird expected, or null for none: a
        // lower-case Latin genus, an English name, a Spanish name with an accent, an id number,
        // and a word with an apostrophe that finds nothing.
        String[][] casos = {{"ramphastos", "Ramphastos sulfuratus"}, {"Thrush", "Turdus grayi"},
                {"Trogón", "Trogon massena"}, {"6", "Amazilia tzacatl"}, {"Ana's", null}};
        for (String[] c : casos) {
            m.findViewById(R.id.buscar).performClick();
            // The latest dialog is the search box; its own R.id.buscar button is looked up inside
            // the dialog, not on the screen.
            Dialog d = ShadowDialog.getLatestDialog();
            ((EditText) d.findViewById(R.id.txtbuscar)).setText(c[0]);
            d.findViewById(R.id.buscar).performClick();
            idle();
            // The toast gives the count of species found, 1 for each match and 0 for the last
            // case.
            assertEquals("Total de especies: " + (c[1] == null ? 0 : 1), ShadowToast.getTextOfLatestToast());
            esperar(() -> c[1] == null ? textos(m.findViewById(R.id.contenido)).isEmpty()
                    : textos(m.findViewById(R.id.contenido)).startsWith(c[1] + "\n"));
            // Every word is posted as a "busqueda", including the one that found nothing.
            esperar(() -> servidor.recibidos().contains("POST servidor.example/www/fcm/registro.php?m=busqueda palabra=" + c[0]));
        }
    }

    @Test
    public void elMenuLateralYLaBarraAbrenSusPantallasYEnlaces() {
        MainActivity m = inicio("menu@main.example", 0);
        NavigationView nav = m.findViewById(R.id.nav_view);
        // Each menu id is paired with where it should lead: Fragment classes are placed in
        // R.id.contenido, the others are started as activities.
        Object[][] opciones = {{R.id.familias, Fragment_Familias.class}, {R.id.mi_lista, Fragment_Aves_lista.class},
                {R.id.favoritas, Fragment_Aves_lista.class}, {R.id.listas, Fragment_Listas.class},
                {R.id.aves_estadisticas, aves_estadisticas.class}, {R.id.actualizar, ActualizarEspecies.class},
                {R.id.login, Usuario.class}, {R.id.sincronizar, Sincroniza.class}, {R.id.comentarios, Comentarios.class}};
        for (Object[] o : opciones) {
            // Popping first removes the fragment left by the previous choice, so findFragmentById
            // sees only the new one.
            m.getSupportFragmentManager().popBackStackImmediate();
            elegir(m, (Integer) o[0]);
            Class<?> c = (Class<?>) o[1];
            // isAssignableFrom picks the check: for a fragment, the class shown in contenido; for
            // an activity, the next started intent.
            assertEquals(c.getName(), Fragment.class.isAssignableFrom(c)
                    ? m.getSupportFragmentManager().findFragmentById(R.id.contenido).getClass().getName()
                    : shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        }
        // The settings entry lives in the toolbar's options menu, not in the side menu.
        shadowOf(m).clickMenuItem(R.id.action_conf);
        assertEquals(Configuracion.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());

        // The header buttons are found by their visible text, and each must open its address with
        // ACTION_VIEW.
        String[][] enlaces = {{"Calificar", "market://details?id=com.mivevel"},
                {"Donar", "https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=PAYPAL_BUTTON_ID"},
                {"Facebook", "https://www.facebook.com/groups/FACEBOOK_GROUP_ID/"}};
        for (String[] e : enlaces) {
            ArrayList<View> boton = new ArrayList<>();
            nav.getHeaderView(0).findViewsWithText(boton, e[0], View.FIND_VIEWS_WITH_TEXT);
            boton.get(0).performClick();
            Intent i = shadowOf(m).getNextStartedActivity();
            // Joining action and address into one string lets a failure show both.
            assertEquals(Intent.ACTION_VIEW + " " + e[1], i.getAction() + " " + i.getDataString());
        }
    }

    @Test
    public void atrasQuitaLaPantallaYLuegoSaleConDosToquesEn2Segundos() {
        MainActivity m = inicio("atras@main.example", 0);
        elegir(m, R.id.familias);
        // With a fragment shown, back only pops it: contenido ends up empty and the activity stays
        // open.
        m.onBackPressed();
        idle();
        assertNull(m.getSupportFragmentManager().findFragmentById(R.id.contenido));
        assertFalse(m.isFinishing());

        // With nothing left to pop, this press arms the exit.
        m.onBackPressed();
        pasar(2100);
        // Pressed 2100 ms later the window has expired, so this press only arms the exit again.
        m.onBackPressed();
        assertFalse(m.isFinishing());
        pasar(1500);
        // Pressed 1500 ms after the previous press, inside two seconds, it finishes the activity.
        m.onBackPressed();
        assertTrue(m.isFinishing());
    }

    /** Runs the main looper for that many milliseconds of its clock (layout passes, delayed work). */
    private static void pasar(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The welcome tip while it shows, or null. */
    private static ShowcaseView ayuda(Activity a) {
        // Only direct children of android.R.id.content are searched, and a ShowcaseView that is
        // still attached but not VISIBLE counts as gone.
        ViewGroup contenido = a.findViewById(android.R.id.content);
        for (int i = 0; i < contenido.getChildCount(); i++) {
            if (contenido.getChildAt(i) instanceof ShowcaseView && contenido.getChildAt(i).getVisibility() == View.VISIBLE) {
                return (ShowcaseView) contenido.getChildAt(i);
            }
        }
        return null;
    }
}
