/*
 * Shows one bird species, named by the "cientifico" and "id" extras of the launching intent,
 * across three layers that the bottom navigation switches between: data, photos and song. onCreate
 * records a visit statistic and starts the Youtube task, which may reveal a video button. It also
 * shows the play button only if the song file already exists, handles storage permission, and
 * calls Consultar, which reads the species row from the local database and builds the photo and
 * data views. DescargarCanto saves the song with OkHttp into the AvesCR folder on external
 * storage, named after the scientific name, which is the same path Reproducir plays from. The
 * single MediaPlayer in mp is shared by Reproducir, Pausa and onDestroy.
 */
package com.mivevel;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Ave2 extends AppCompatActivity {
    private TextView mTextMessage;
    private LinearLayout capafotos, capadatos, capacantos;
    /**
     * n_cien is the scientific name from the intent; it gives the title, the song address, the
     * local file name and the database lookup. id is column 0 of the matching row and names the
     * drawables; foto receives the body fetched by BuscarFoto.
     */
    private String n_cien, id, foto;
    /**
     * The "id" extra, sent with the visit statistic and in the video lookup.
     */
    String ida = null;

    int res;

    /**
     * Request code that onRequestPermissionsResult matches to recognise the storage request.
     */
    private static final int REQUEST_WRITE_STORAGE = 112;
    File folder = new File(Environment.getExternalStorageDirectory() + "/AvesCR");
    String URL;
    private ProgressBar progreso;
    /**
     * Body of the last successful video lookup; it starts empty, so a failed first lookup returns
     * "" and leaves the video button hidden.
     */
    String str = "";
    private TextView txtmsj, txtingles;
    private MediaPlayer mp;
    private ImageButton descargar, pausa;
    /**
     * Video id; only Youtube.onPostExecute sets it, and it stays empty while the video button is
     * hidden.
     */
    String id_youtube = "";
    /**
     * Local song path; set in onCreate and again in Reproducir, and checked by DescargarCanto to
     * tell a first download from a repeat.
     */
    File file = null;
    ImageButton play = null;
    private ClipboardManager cm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ave2);

        Bundle extras = getIntent().getExtras();
        n_cien = extras.getString("cientifico");
        ida = extras.getString("id");

        setTitle(n_cien);

        //ESTADISTICA AVE MAS VISITADA
        try {
            // Wrapped so that a failing statistic call does not stop the screen from opening.
            estadisticas.aves_mas_visitada(ida);
        } catch (Exception e) {
            System.out.println("ave.java Error enviando estadistica aves mas visitada" + e.getMessage().toString());
        }
        //FIN ESTADISTICA

        URL = "http://www.sitio.example/cantos/" + n_cien + ".mp3";

        // The result of mkdir is not checked here; DescargarCanto tests folder.exists() before
        // downloading and shows an error dialog when the folder is missing.
        if (!folder.exists()) {
            folder.mkdir();
        }

        //NO APAGAR PANTALLA
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        capacantos = (LinearLayout) findViewById(R.id.capacantos);
        // Only the song layer is hidden here; Consultar hides the photo layer, so the data layer
        // shows first, matching the info tab.
        capacantos.setVisibility(View.INVISIBLE);

        ImageView ventana = (ImageView) findViewById(R.id.youtube);
        // Stays hidden until the Youtube task returns a usable id.
        ventana.setVisibility(View.INVISIBLE);

        progreso = (ProgressBar) findViewById(R.id.progreso);
        progreso.setVisibility(View.INVISIBLE);
        // The AsyncTask makes the request off the main thread and updates the view in
        // onPostExecute on the main thread.
        new Youtube().execute("http://www.sitio.example/xcode.php?m=youtube&ida=" + ida);

        play = (ImageButton) findViewById(R.id.play);
        pausa = (ImageButton) findViewById(R.id.pausa);
        descargar = (ImageButton) findViewById(R.id.descargar);
        // Pause starts hidden; Reproducir shows it and hides play, and Pausa does the reverse.
        pausa.setVisibility(View.INVISIBLE);

        txtmsj = (TextView) findViewById(R.id.txtmsj);
        txtmsj.setText("");
        /*******************************************************************************************/
        file = new File(Environment.getExternalStorageDirectory() + "/AvesCR/" +
                n_cien + ".mp3");
        // Play is offered only when an earlier download left the song on the device.
        if (file.exists()) {
            play.setVisibility(View.VISIBLE);
        } else {
            play.setVisibility(View.INVISIBLE);
        }
        /*******************************************************************************************/

        //COMPRUEBO VERSION DE ANDROID
        if (Build.VERSION.SDK_INT <= 22) {
            folder = new File(Environment.getExternalStorageDirectory() + "/AvesCR");
            if (!folder.exists()) {
                folder.mkdir();
            }
        } else {
            int PermisoStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (PermisoStorage != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
            }
        }

        /*******************************************************************************************/
        //SQL
        this.Consultar("SELECT * FROM datos WHERE nombre_cientifico = " + DatabaseUtils.sqlEscapeString(n_cien));
        // The listener is set after Consultar, which assigns the capadatos and capafotos layers
        // that the listener switches.
        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
    }

    /**
     * Each known tab shows its layer and hides the other two; returning true marks the item as
     * selected, while false for an unknown id leaves the selection unchanged.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.info:
                    capadatos.setVisibility(View.VISIBLE);
                    capafotos.setVisibility(View.INVISIBLE);
                    capacantos.setVisibility(View.INVISIBLE);
                    return true;
                case R.id.fotos:
                    capadatos.setVisibility(View.INVISIBLE);
                    capafotos.setVisibility(View.VISIBLE);
                    capacantos.setVisibility(View.INVISIBLE);

                    return true;
                case R.id.canto:
                    capadatos.setVisibility(View.INVISIBLE);
                    capafotos.setVisibility(View.INVISIBLE);
                    capacantos.setVisibility(View.VISIBLE);
                    return true;
            }
            return false;
        }

    };


    /**
     * Reads only the first row of the query, by column position: 0 is the id, 2 to 4 become three
     * bold-italic lines, and 5 to 7 hold description, distribution and nest. onCreate passes a
     * query with the name quoted by DatabaseUtils.sqlEscapeString. Each call appends new views to
     * the layers, so it is meant to run once per screen; it also assigns the layers used by the
     * navigation listener.
     */
    public void Consultar(String Qry) {
        ///////////////////////////////
        capafotos = (LinearLayout) findViewById(R.id.capafotos);
        capadatos = (LinearLayout) findViewById(R.id.capadatos);
        ///////////////////////////////
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        BaseDeDatos manager = new BaseDeDatos(this);
        SQLiteDatabase db = manager.getWritableDatabase();

        Cursor c = db.rawQuery(Qry, null);

        // Precondition: the query matches a row; only that first row is used.
        c.moveToFirst();
        id = c.getString(0);

        // getIdentifier returns 0 when no drawable has that name, hence the check. For id 12 the
        // main photo is f_12 and the extra ones are f_12_1 to f_12_4.
        int resID = getResources().getIdentifier("f_" + id, "drawable", getPackageName());


        if (resID > 0) {
            ImageView img1 = new ImageView(this);
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(300, 300);
            tlp.setMargins(10, 10, 10, 10);
            img1.setLayoutParams(tlp);
            img1.setImageResource(resID);

            img1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Ave2.this, foto.class);
                    // The extra carries the drawable resource id, an int, under the same
                    // "cientifico" key that this screen reads as a name.
                    intent.putExtra("cientifico", resID);
                    Ave2.this.startActivity(intent);
                }
            });
            capafotos.addView(img1);
        } else {
            TextView txt = new TextView(this);
            txt.setText("No hay foto para esta especie, si tiene una foto y desea colaborar envíela al correo: colaboraciones@sitio.example");
            capafotos.addView(txt);
        }

        // i runs from 1 to 4, so there are at most four extra photos; missing ones are skipped
        // with no message.
        for (int i = 1; i < 5; i++) {

            int resID1 = getResources().getIdentifier("f_" + id + "_" + i, "drawable", getPackageName());


            if (resID1 > 0) {
                ImageView img1 = new ImageView(this);
                LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(300, 300);
                tlp.setMargins(10, 10, 10, 10);
                img1.setLayoutParams(tlp);
                img1.setImageResource(resID1);

                img1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Ave2.this, foto.class);
                        intent.putExtra("cientifico", resID1);

                        Ave2.this.startActivity(intent);
                    }
                });
                capafotos.addView(img1);
            }
        }
        // Hidden once filled, so the data layer is what shows first.
        capafotos.setVisibility(View.INVISIBLE);
        String descripcion = "<div><b>Descripción:</b></div>" + c.getString(5);
        String distribucion = "<div><b>Distribucion:</b></div>" + c.getString(6);
        String nido = "<div><b>Nido:</b></div>" + c.getString(7);

        // Appended last, leaving blank lines after the nest section.
        Spanned sp2 = fromHtml("<br><br><br><br>");
        Spanned sp3 = fromHtml(descripcion);
        Spanned sp4 = fromHtml(distribucion);
        Spanned sp5 = fromHtml(nido);


        // TextUtils.concat keeps the spans, so the bold headings from the HTML survive.
        CharSequence texto = TextUtils.concat(sp3, sp4, sp5, sp2);

        ///////////////////////////////

        TextView txt = new TextView(this);
        txt.setText(c.getString(2));
        txt.setTypeface(txt.getTypeface(), Typeface.BOLD_ITALIC);
        txt.setLayoutParams(lp);

        TextView txt2 = new TextView(this);
        txt2.setText(c.getString(3));
        txt2.setTypeface(txt2.getTypeface(), Typeface.BOLD_ITALIC);
        txt2.setLayoutParams(lp);

        TextView txt3 = new TextView(this);
        txt3.setText(c.getString(4));
        txt3.setTypeface(txt3.getTypeface(), Typeface.BOLD_ITALIC);
        txt3.setLayoutParams(lp);

        TextView txt4 = new TextView(this);
        txt4.setText(texto);
        // Lets the long text scroll within its own view.
        txt4.setMovementMethod(new ScrollingMovementMethod());
        txt4.setLayoutParams(lp);

        capadatos.addView(txt);
        capadatos.addView(txt2);
        capadatos.addView(txt3);
        capadatos.addView(txt4);

        // The views already hold their strings, so the cursor and database can be closed here.
        c.close();
        db.close();
    }

    /**
     * Uses the blocking execute, so it must run off the main thread, where Android rejects network
     * calls. A non-success status or an I/O error only prints the trace and leaves foto unchanged.
     */
    private void BuscarFoto(String ida) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url("http://www.sitio.example/xcode.php?m=bf&id=" + ida)
                .build();
        try {
            Response response = client.newCall(request).execute();
            if (!response.isSuccessful())
                throw new IOException("Unexpected code " + response);


            foto = response.body().string();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * From API 24 (N) it uses the overload that takes a mode flag; legacy mode separates blocks
     * with blank lines, as the one-argument call used on earlier versions does.
     */
    public static Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }

    /**
     * Click handler for the download button. It shows progress, deletes any existing copy, hides
     * download and play while the request runs, and fetches URL asynchronously; the callback
     * writes the file and restores the buttons on the main thread. If the folder is missing, no
     * request is made.
     */
    public void DescargarCanto(View view) {
        progreso.setVisibility(View.VISIBLE);
        txtmsj.setTextColor(ContextCompat.getColor(Ave2.this, R.color.colorAccent));
        if (folder.exists()) {
            //*********
            //CHECKEA SI EXISTE EL ARCHIVO BORRALO Y VUELVE A DESCARGAR
            if (file.exists()) {
                // If delete fails, the message stays unchanged, but the download still goes ahead
                // and the new FileOutputStream truncates the old file anyway.
                boolean del = file.delete();
                if (del) {
                    txtmsj.setText("Volviendo a bajar el canto...");
                }
            } else {
                txtmsj.setText("Descargando...");
            }
            //**********
            descargar.setVisibility(View.INVISIBLE);
            play.setVisibility(View.INVISIBLE);
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(URL)
                    .build();

            // enqueue calls back on an OkHttp worker thread, so every view change below goes
            // through runOnUiThread.
            client.newCall(request).enqueue(new Callback() {
                /** Hides the progress and shows why there is no song, in red. */
                private void sinCanto(final String mensaje) {
                    Ave2.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progreso.setVisibility(View.INVISIBLE);
                            play.setVisibility(View.INVISIBLE);
                            txtmsj.setTextColor(ContextCompat.getColor(Ave2.this, R.color.rojo));
                            txtmsj.setText(mensaje);
                            descargar.setVisibility(View.VISIBLE);
                        }
                    });
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    sinCanto("No se pudo descargar el canto");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Any non-2xx status, such as a file missing on the server, is reported as no
                    // song for the species.
                    if (!response.isSuccessful()) {
                        sinCanto("No hay canto para esta especie");

                    } else {
                        // The whole body is read into memory and written in one call.
                        FileOutputStream fos = new FileOutputStream(folder + "/" + n_cien + ".mp3");
                        try {
                            fos.write(response.body().bytes());
                        } catch (IOException e) {
                            // A write error reuses the failure path for its message, and finally
                            // closes the stream before the return takes effect.
                            onFailure(call, e);
                            return;
                        } finally {
                            fos.close();
                        }
                        // The file now sits at the path held by file, so Reproducir can play it.
                        Ave2.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progreso.setVisibility(View.INVISIBLE);
                                play.setVisibility(View.VISIBLE);
                                txtmsj.setTextColor(ContextCompat.getColor(Ave2.this, R.color.colorAccent));
                                txtmsj.setText("Canto descargado...");
                                descargar.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            });
        } else {
            // Reached when the folder could not be made, for example after a denied permission.
            progreso.setVisibility(View.INVISIBLE);
            mensajes.mensaje("No existe la carpeta -AvesCR-", "Error", Ave2.this);
        }

    }

    /**
     * MediaPlayer.create returns null when the file cannot be opened. The call on mp then throws,
     * which leads to the error report and the permissions message. The song loops until Pausa or
     * until the screen is destroyed.
     */
    public void Reproducir(View view) {
        file = new File(Environment.getExternalStorageDirectory() + "/AvesCR/" + n_cien + ".mp3");
        if (file.exists()) {

            try {
                mp = MediaPlayer.create(this, Uri.parse(Environment.getExternalStorageDirectory().getPath() + "/AvesCR/" + n_cien + ".mp3"));

                mp.setLooping(true);
                mp.start();
                pausa.setVisibility(View.VISIBLE);
                play.setVisibility(View.INVISIBLE);
            } catch (Exception e) {
                estadisticas.errores("Error al reproducir Ave: " + n_cien + " Error: " + e.getMessage().toString());
                mensajes.mensaje_permisos(getResources().getString(R.string.permisos), this);
            }
        } else {
            Toast.makeText(getApplicationContext(), "Sin audio", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stopping and releasing means the next Reproducir builds a new player; once mp is null, a
     * further click does nothing.
     */
    public void Pausa(View view) {
        if (mp != null) {
            mp.stop();
            mp.release();
            mp = null;

            play.setVisibility(View.VISIBLE);
            pausa.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Uses the same release steps as Pausa, without touching the buttons, since the screen is
     * going away.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mp != null) {
            mp.stop();
            mp.release();
            mp = null;
        }
    }

    /**
     * Tries the YouTube app first through its vnd.youtube scheme; when no app handles it,
     * ActivityNotFoundException leads to the web watch page in a browser.
     */
    public void youtube(View view) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id_youtube)));
        } catch (ActivityNotFoundException ex) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://www.youtube.com/watch?v=" + id_youtube)));
        }
    }

    /**
     * Reads the name again from the intent extras rather than from n_cien; the clipboard gets the
     * name, a line break and a fixed list of hashtags.
     */
    public void instagram(View view) {
        Bundle extras = getIntent().getExtras();
        String nom = extras.getString("cientifico");

        Context c = getApplicationContext();
        cm = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setText(nom + " \n #mivevel #fotonaturaleza #d7100 #costarica #birdofinstagram #animalsaddict #birdsaddict #nikontop #nikon #descubrecr #fotografosdecr  #your_best_birds #thisiscostarica #instafotoamerica #nature #earth #day #biodiversity #esencialcostarica #ig_costarica #ig_worldclub #kings_shots #photography #wildlifephotography #9gag #OurPlanetDaily #soycostarica #meencantacostarica #quebuenlugar #natgeolatam");
        Toast.makeText(getApplicationContext(), "Nombre científico y etiquetas copiado al portapapeles", Toast.LENGTH_SHORT).show();
    }

    /**
     * Only the storage request is handled. An empty grantResults, as when the request is
     * interrupted, counts as denied and shows the permissions message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    folder = new File(Environment.getExternalStorageDirectory() + "/AvesCR");
                    if (!folder.exists()) {
                        folder.mkdir();
                    }
                } else {
                    mensajes.mensaje_permisos(getResources().getString(R.string.permisos), this);
                }
                return;
            }
        }
    }

    /**
     * doInBackground fetches the video id and onPostExecute shows the button. The body passes
     * through the outer field str, so a failed request returns whatever str held before, which is
     * "" the first time.
     */
    class Youtube extends AsyncTask<String, Integer, String> {

        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... url) {
            //OBTENGO LA URL
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(url[0])
                    .build();
            try {
                Response response = client.newCall(request).execute();

                if (!response.isSuccessful())
                    throw new IOException("Unexpected code " + response);

                str = response.body().string();

            } catch (IOException e) {
                e.printStackTrace();
            }

            return str;
        }


        @Override
        protected void onPostExecute(String result) {
            // A result of "0" or an empty string leaves the button hidden and id_youtube
            // unchanged.
            if (!result.equals("0") && !result.isEmpty()) {
                ImageView ventana = (ImageView) findViewById(R.id.youtube);
                ventana.setVisibility(View.VISIBLE);
                id_youtube = result;
            }
        }
    }
}
