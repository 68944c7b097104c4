/*
 * Robolectric tests of the bird screens. Each builds activities on the database and saved user
 * from Base, drives them through clicks, menu items and the main looper, then checks what the
 * views show, the intents started, the rows written and the requests the servers recorded. Species
 * 1 carries photos, a song, a video id and menu data, while species 3 serves for a song the server
 * lacks. Network failure comes from pointing a proxy port property at a closed socket. Downloads,
 * syncs and visits run on other threads, so their results are awaited through esperar.
 */
package com.mivevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The families and bird grids, mi lista and favoritas, the species screen, its song and menu, and check. */
public class AvesTest extends Base {

    /**
     * Scientific name of species 1, the record the photo, song, video and menu tests use.
     */
    private static final String TUCAN = "Ramphastos sulfuratus";

    /** The main screen of a signed-in user, showing a drawer item's screen. */
    private static MainActivity principal(int item) {
        // User id 7 is the one the milista rows inserted by these tests refer to.
        MainActivity m = inicio("aves@aves.example", 7);
        elegir(m, item);
        return m;
    }

    private static void tocar(GridView g, int i) {
        // performItemClick needs the child view as well as its position; idle then runs what the
        // click posted, such as a fragment change.
        g.performItemClick(g.getChildAt(i), i, 0);
        idle();
    }

    /** Starts the activity the intent names. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T iniciar(Intent i) throws Exception {
        // The class comes from the intent's component, so the test starts exactly what the app
        // asked for, with its extras; setup takes it through create, start and resume.
        return Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().get();
    }

    private static Intent siguiente(Activity a) {
        // The shadow hands out each started intent once, so successive calls see successive
        // starts, and null when nothing was started.
        return shadowOf(a).getNextStartedActivity();
    }

    private static int imagen(View v, int id) {
        // Robolectric remembers the resource id a drawable was created from, which tells which
        // picture an ImageView got.
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The species screen on its Multimedia tab. */
    private static ave especie(String cientifico, String id) {
        // Tab 0 is made current so the download, play and pause views the song tests click are on
        // the shown tab.
        ave a = abrir(ave.class, "cientifico", cientifico, "id", id);
        ((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTab(0);
        return a;
    }

    @Test
    public void familiasMuestraCadaFamiliaYUnToqueSusAves() {
        MainActivity m = principal(R.id.familias);
        GridView g = m.findViewById(R.id.fragment_familias);
        assertEquals(4, g.getChildCount());
        // textos joins every visible TextView with a newline, so a family cell reads its
        // scientific name, then its common name.
        assertEquals("Ramphastidae\nTucanes y tucancillos\n", textos(g.getChildAt(0)));
        assertEquals(R.drawable.f_1, imagen(g.getChildAt(0), R.id.famimage));
        assertEquals("Trochilidae\nColibríes\n", textos(g.getChildAt(1)));
        // A family without its own picture falls back to the logo drawable.
        assertEquals(R.drawable.logo, imagen(g.getChildAt(1), R.id.famimage));
        // Touching the third family replaces the grid with its species list, each cell ending with
        // the species id.
        tocar(g, 2);
        assertEquals("Pharomachrus mocinno\nResplendent Quetzal\nQuetzal\n3\nTrogon massena\nSlaty-tailed Trogon\nTrogón coliplomizo\n4\n",
                textos(m.findViewById(R.id.listaespecies)));
    }

    @Test
    public void avesMuestraLaGrillaYUnToqueAbreLaEspecieConSuMenu() throws Exception {
        // Species 2 on user 7's list is what makes its check mark visible below while species 1
        // stays unmarked.
        db().execSQL("INSERT INTO milista (id_u, id_a) VALUES (7, 2)");
        MainActivity m = principal(R.id.familias);
        ViewGroup capa = m.findViewById(android.R.id.content);
        // Layer count before the touch; one more afterwards shows the species grid was stacked on
        // the content rather than replacing it.
        int capas = capa.getChildCount();
        tocar(m.findViewById(R.id.fragment_familias), 0);
        assertEquals("Total de especies: 2", ShadowToast.getTextOfLatestToast());
        assertEquals(capas + 1, capa.getChildCount());
        GridView g = m.findViewById(R.id.listaespecies);
        View p = g.getChildAt(0), r = g.getChildAt(1);
        assertEquals("Pteroglossus torquatus\nCollared Aracari\nTucancillo collarejo\n2\n", textos(p));
        assertEquals(View.VISIBLE, p.findViewById(R.id.imgcheck).getVisibility());
        assertEquals(View.INVISIBLE, r.findViewById(R.id.imgcheck).getVisibility());
        // Species 2 has no photo and gets no_foto; species 1 shows its first photo, f_1.
        assertEquals(R.drawable.no_foto, imagen(p, R.id.imgave));
        assertEquals(R.drawable.f_1, imagen(r, R.id.imgave));

        // Touching the toucan cell starts the species screen with its scientific name and id as
        // string extras.
        tocar(g, 1);
        Intent i = siguiente(m);
        assertEquals(ave.class.getName(), i.getComponent().getClassName());
        assertEquals(TUCAN, i.getStringExtra("cientifico"));
        assertEquals("1", i.getStringExtra("id"));
        Activity a = iniciar(i);
        // RoboMenu lets the options menu be filled without a window, so its four items can be
        // looked up.
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        for (int id : new int[] {R.id.fotos, R.id.copiar, R.id.instagram, R.id.sinc}) {
            assertNotNull(menu.findItem(id));
        }

        // The long press goes straight to the listener, on species 2, and opens check with that id
        // instead of the species screen.
        g.getOnItemLongClickListener().onItemLongClick(g, p, 0, 0);
        i = siguiente(m);
        assertEquals(check.class.getName(), i.getComponent().getClassName());
        assertEquals("2", i.getStringExtra("id"));
    }

    @Test
    public void miListaYFavoritasMuestranSusAves() {
        // User 8's row must not show: mi lista keeps only the rows of the signed-in user 7.
        db().execSQL("INSERT INTO milista (id_u, id_a) VALUES (7, 5), (8, 3)");
        // Favourites come from the favorita flag of datos, not from milista.
        db().execSQL("UPDATE datos SET favorita = 1 WHERE id = 6");
        MainActivity m = principal(R.id.mi_lista);
        assertEquals("Turdus grayi\nClay-colored Thrush\nYigüirro\n5\n", textos(m.findViewById(R.id.listaespecies)));
        elegir(m, R.id.favoritas);
        assertEquals("Amazilia tzacatl\nRufous-tailed Hummingbird\nAmazilia rabirrufa\n6\n", textos(m.findViewById(R.id.listaespecies)));
    }

    @Test
    public void especieMuestraSusDatosFotosYVideo() throws Exception {
        // Requests recorded before the screen opens; the visit request must then appear at or
        // after this index, so an older one does not count.
        int antes = servidor.recibidos().size();
        ave a = abrir(ave.class, "cientifico", TUCAN, "id", "1");
        assertEquals(TUCAN, a.getTitle().toString());
        // The description part is built from three datos columns read back through SQL, so the
        // check follows whatever the database holds.
        assertTrue(textos(a).contains("Keel-billed Toucan\nTucán pico iris\nRamphastidae\nDescripción: \n"
                + valor("SELECT des_diagnostica || '\nDistribucion \n' || distribucion_cr || '\nNido \n' || nido FROM datos WHERE id = 1")));
        ViewGroup fotos = a.findViewById(R.id.capafotos);
        assertEquals(2, fotos.getChildCount());
        assertEquals(R.drawable.f_1, shadowOf(((ImageView) fotos.getChildAt(0)).getDrawable()).getCreatedFromResId());
        // The second child of the photo strip, the first being the main picture, opens the photo
        // screen with the resource id under the int extra "cientifico".
        fotos.getChildAt(1).performClick();
        Intent i = siguiente(a);
        assertEquals(R.drawable.f_1_1, i.getIntExtra("cientifico", 0));
        foto f = iniciar(i);
        assertEquals(R.drawable.f_1_1, imagen(f.getWindow().getDecorView(), R.id.iv_photo));
        // Opening a species posts a visit for its id in the background; esperar keeps the looper
        // going until the server records it.
        esperar(() -> servidor.recibidos().lastIndexOf("POST servidor.example/www/fcm/registro.php?m=amv id=1") >= antes);

        View youtube = a.findViewById(R.id.youtube);
        // The video button only becomes visible after the screen has been running for a while, so
        // it is awaited.
        esperar(() -> youtube.getVisibility() == View.VISIBLE);
        youtube.performClick();
        i = siguiente(a);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // The intent carries the bare video id in the vnd.youtube scheme rather than a web
        // address.
        assertEquals("vnd.youtube:Xq7Lm2Pz9Ka", i.getDataString());
    }

    @Test
    public void cantoSeDescargaSeReproduceYSePausa() {
        ave a = especie(TUCAN, "1");
        TextView msj = a.findViewById(R.id.txtmsj);
        View play = a.findViewById(R.id.play);
        // The download runs off the main thread; its end is seen through the message text.
        a.findViewById(R.id.descargar).performClick();
        esperar(() -> msj.getText().toString().equals("Canto descargado..."));
        // The song is saved under AvesCR on external storage, named after the scientific name.
        File mp3 = new File(Environment.getExternalStorageDirectory(), "AvesCR/" + TUCAN + ".mp3");
        assertEquals(417 * 40, mp3.length());
        assertEquals(View.VISIBLE, play.getVisibility());

        // ShadowMediaPlayer plays only sources it was told about; this registers the file with a
        // duration of 1000 ms and no preparation delay, so play can start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a, Uri.parse(mp3.getPath())), new ShadowMediaPlayer.MediaInfo(1000, 0));
        play.performClick();
        // The player is taken from the activity's field mp by reflection.
        MediaPlayer mp = ReflectionHelpers.getField(a, "mp");
        assertTrue(mp.isPlaying());
        assertTrue(mp.isLooping());
        a.findViewById(R.id.pausa).performClick();
        // Pause leaves the player in the END state, which release gives, and shows play again.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
        assertEquals(View.VISIBLE, play.getVisibility());

        // Leaving the app while it plays stops the song; play starts it again.
        play.performClick();
        // callActivityOnStop runs onStop as if the app had gone to the background.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(a);
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.pausa).getVisibility());
        play.performClick();
        // mp is read again, so the check is on whatever player play left in the field after the
        // stop.
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(a, "mp")).isPlaying());
    }

    @Test
    public void cantoQueElServidorNoTieneDaUnMensajeEnRojo() throws Exception {
        // Species 3 has no song on the server.
        ave a = especie("Pharomachrus mocinno", "3");
        TextView msj = a.findViewById(R.id.txtmsj);
        a.findViewById(R.id.descargar).performClick();
        esperar(() -> msj.getText().toString().equals("No hay canto para esta especie"));
        // Both failure messages use the rojo colour.
        assertEquals(a.getColor(R.color.rojo), msj.getCurrentTextColor());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.play).getVisibility());

        // Without the server the download fails: the message says so and the button is back.
        sinServidor("http.proxyPort", () -> {
            // Inside sinServidor the HTTP download cannot connect; the proxy port is put back
            // afterwards.
            a.findViewById(R.id.descargar).performClick();
            esperar(() -> msj.getText().toString().equals("No se pudo descargar el canto"));
        });
        assertEquals(a.getColor(R.color.rojo), msj.getCurrentTextColor());
        // After a failure the progress bar hides and the download button returns, so the user can
        // try again.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.progreso).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.descargar).getVisibility());
    }

    @Test
    public void menuDeEspecieFotosCopiasYSincronizar() throws Exception {
        ave a = abrir(ave.class, "cientifico", TUCAN, "id", "1");
        shadowOf(a).clickMenuItem(R.id.fotos);
        // The photos item opens the webview activity with this species' photo address in the "url"
        // extra.
        String url = "http://www.birdguide.example/xcode.php?m=fotos&e=" + TUCAN;
        Intent i = siguiente(a);
        assertEquals(url, i.getStringExtra("url"));
        webview w = iniciar(i);
        // getLastLoadedUrl shows the webview activity loaded exactly that extra.
        assertEquals(url, shadowOf((WebView) w.findViewById(R.id.webview)).getLastLoadedUrl());

        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the scientific and English names on the clipboard; the next item writes the
        // same names followed by a caption and tags.
        shadowOf(a).clickMenuItem(R.id.copiar);
        assertEquals(TUCAN + ", Keel-billed Toucan", cm.getText().toString());
        shadowOf(a).clickMenuItem(R.id.instagram);
        assertTrue(cm.getText().toString().startsWith(TUCAN + ", Keel-billed Toucan \n #mivevel #fotonaturaleza "));

        // A sync that fails after the video id came leaves the screen as it was.
        esperar(() -> a.findViewById(R.id.youtube).getVisibility() == View.VISIBLE);
        // AsyncTasks now run on the calling thread, so the failing sync finishes inside
        // sinServidor, before the proxy port is restored.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        sinServidor("http.proxyPort", () -> {
            shadowOf(a).clickMenuItem(R.id.sinc);
            idle();
        });
        // The second sync, with the server back, rewrites species 1 from the reply and shows the
        // toast.
        shadowOf(a).clickMenuItem(R.id.sinc);
        esperar(() -> "Datos actualizados".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(valor("SELECT des_diagnostica FROM datos WHERE id = 1").startsWith("Pico enorme verde, naranja y rojo con punta roja"));

        // A reply without nest data.
        a.new sincronizar().onPostExecute(String.join("|", "1", TUCAN, "Keel-billed Toucan", "Ramphastidae", "Tucán pico iris", "Pico", "Caribe", ""));
        // onPostExecute is called directly with a pipe-separated reply whose last field, the nest,
        // is empty; the concatenation then reads "Pico", "Caribe" and an empty nest, hence the
        // trailing space.
        assertEquals("Pico Caribe ", valor("SELECT des_diagnostica || ' ' || distribucion_cr || ' ' || nido FROM datos WHERE id = 1"));
    }

    /** check for species 1, with one of its options chosen. */
    private static check opcion(int posicion) {
        // check takes id and scientific name as extras; idle lets its option list be filled before
        // the click.
        check c = abrir(check.class, "id", "1", "cientifico", TUCAN);
        idle();
        // The ListView shadow clicks a position directly; the chosen option acts at once.
        shadowOf((ListView) c.findViewById(R.id.listchek)).performItemClick(posicion);
        return c;
    }

    @Test
    public void opcionesMiListaYFavorita() {
        usuario("Ana", "check@aves.example", 7);
        db().execSQL("INSERT INTO milista (id_u, id_a) VALUES (7, 5)");
        check c = opcion(0);
        assertEquals("Agregar a mi lista\nMarcar como favorita\nCompartir avistamiento\nAgregar a una lista\n"
                + "Eliminar de una lista\nCopiar nombre científico\n", textos(c));
        assertEquals("Agregado a mi lista!", ShadowToast.getTextOfLatestToast());
        // Option 0 appended species 1 for user 7 after the existing row, giving pairs 5 7 and 1 7.
        assertEquals("5 7, 1 7", valor("SELECT group_concat(id_a || ' ' || id_u, ', ') FROM milista"));
        // Each option finishes check, so every choice below opens a fresh screen.
        assertTrue(c.isFinishing());
        opcion(1);
        assertEquals("1", valor("SELECT favorita FROM datos WHERE id = 1"));
        // With species 1 on the list and marked favourite, the first two options become removals,
        // and choosing option 0 here removes it from mi lista.
        assertTrue(textos(opcion(0)).startsWith("Eliminar de mi lista\nEliminar de mis favoritas\n"));
        // Only species 5 remains, so the removal touched species 1 alone.
        assertEquals("5", valor("SELECT group_concat(id_a) FROM milista"));
        opcion(1);
        assertEquals("Borrado de favoritos!", ShadowToast.getTextOfLatestToast());
        assertEquals("0", valor("SELECT favorita FROM datos WHERE id = 1"));
    }

    @Test
    public void opcionesCompartirListasYCopiar() throws Exception {
        usuario("Ana", "check@aves.example", 7);
        // Two lists to choose from, given ids 1 and 2 in insertion order.
        db().execSQL("INSERT INTO listas_enc (nombre) VALUES ('Osa'), ('Tapantí')");
        // Sharing starts Compartir with the same id and name extras check received.
        Intent i = siguiente(opcion(2));
        assertEquals(Compartir.class.getName(), i.getComponent().getClassName());
        assertEquals(TUCAN, i.getStringExtra("cientifico"));
        assertEquals("1", i.getStringExtra("id"));

        opcion(3);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The list dialog offers the list names in table order.
        assertArrayEquals(new CharSequence[] {"Osa", "Tapantí"}, shadowOf(d).getItems());
        shadowOf(d).clickOnItem(0);
        assertEquals("Agregado a la lista de Osa", ShadowToast.getTextOfLatestToast());
        // Adding to Tapantí twice: the first adds it, the second finds the row already there and
        // says so.
        for (String aviso : new String[] {"Agregado a la lista de Tapantí", "Ya existe en la lista de Tapantí"}) {
            opcion(3);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            assertEquals(aviso, ShadowToast.getTextOfLatestToast());
        }
        // Species 1 ends up once in each list, so the repeated add wrote nothing.
        assertEquals("1,2", valor("SELECT group_concat(id_l) FROM listas_det WHERE id_a = 1"));
        // Removing from the first list, Osa, leaves only list 2's row.
        opcion(4);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("2", valor("SELECT group_concat(id_l) FROM listas_det"));

        opcion(5);
        // The last option copies the bare scientific name, without the English one.
        assertEquals(TUCAN, ((ClipboardManager) contexto().getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
    }
}
