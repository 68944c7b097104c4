/*
 * Shows one bird species from the local "datos" table in two tabs, and plays or downloads its song
 * as an mp3 kept in the AvesCR folder on external storage. onCreate reads the "cientifico" and
 * "id" extras and fills the Info tab through Consultar. It also starts the Youtube task to learn
 * whether a video id exists, and asks for the storage write permission on API 23 and later.
 * Reproducir, Pausa and Descargar are click handlers that share the mp player, the archivo file
 * and the play, pause and download buttons. onStop and onDestroy release the player, and the
 * sincronizar task overwrites the local row with fields fetched from the server.
 */
package com.mivevel;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ave extends AppCompatActivity {

    private TextView txtmsj;
    private ProgressBar progreso;
    /**
     * Assigned in onCreate; onStop uses it, so it relies on onCreate having run.
     */
    ImageButton play=null;
    private ImageButton pausa;
    private ImageButton descargar;
    /**
     * Null whenever nothing is playing: Reproducir creates it, and Pausa, onStop and onDestroy
     * stop it, release it and set it back to null.
     */
    private MediaPlayer mp;

    /**
     * Scientific name from the "cientifico" extra; it is the query key, the download file name and
     * the local mp3 name.
     */
    String n_cien;
    /**
     * First column of the species row, read in Consultar and used to build the drawable names
     * f_<id> and f_<id>_<n>.
     */
    String id=null;
    /**
     * Taken from the "id" extra and sent to the server as the ida parameter by the Youtube and
     * sincronizar tasks.
     */
    String ida=null;
    String URL;
    /**
     * Response text shared by both background tasks; each task's doInBackground writes it.
     */
    String str = "";
    /**
     * Set by the Youtube task when a video id arrives; youtube() builds its links from it.
     */
    String id_youtube="";
    /**
     * The same code is passed to requestPermissions and checked in onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_STORAGE = 112;

    File folder = new File(Environment.getExternalStorageDirectory() +  "/AvesCR");
    File archivo = null;
    private TextView txtingles;
    private ClipboardManager cm;
    /**
     * Id found by the sincronizar lookup; it starts at 0, and sincronizar only updates a row when
     * it is above 0.
     */
    int res;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ave_tabs);

        // The launching intent must carry both extras, because they are read without checks.
        Bundle extras = getIntent().getExtras();
        n_cien =extras.getString("cientifico");
        ida=extras.getString("id");

        setTitle(n_cien);

        TabHost tabs=(TabHost)findViewById(android.R.id.tabhost);
        tabs.setup();

        TabHost.TabSpec spec=tabs.newTabSpec("tab1");
        spec.setContent(R.id.tab1);
        spec.setIndicator("Multimedia",null);
        tabs.addTab(spec);

        TabHost.TabSpec spec2=tabs.newTabSpec("tab2");
        spec2.setContent(R.id.tab2);
        spec2.setIndicator("Info",null);
        tabs.addTab(spec2);

        // Index 1 is the second tab added, so the screen opens on Info rather than Multimedia.
        tabs.setCurrentTab(1);

        // The statistics call is wrapped so that a failure there does not stop the rest of the
        // screen setup.
        try {
            estadisticas.aves_mas_visitada(ida);
        }catch (Exception e){
            System.out.println("ave.java Error enviando estadistica aves mas visitada"+e.getMessage().toString());
        }

        // The remote file and the local file use the same scientific name, so a downloaded song is
        // found again by Reproducir.
        URL = "http://www.birdguide.example/cantos/" + n_cien + ".mp3";

        if (!folder.exists()) {
            folder.mkdir();
        }

        //Evitamos que la pantalla se apague
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // sqlEscapeString quotes the name and doubles any single quote, so the value stays a
        // literal inside the WHERE clause.
        Consultar("SELECT * FROM datos WHERE nombre_cientifico = " + DatabaseUtils.sqlEscapeString(n_cien));

        ImageView imageView = (ImageView) findViewById(R.id.youtube);
        // Stays hidden until the Youtube task reports a video id.
        imageView.setVisibility(View.INVISIBLE);

        progreso=(ProgressBar)findViewById(R.id.progreso);
        progreso.setVisibility(View.INVISIBLE);

        // Runs in the background; its onPostExecute later reveals the YouTube image on the UI
        // thread.
        new Youtube().execute("http://www.birdguide.example/xcode.php?m=youtube&ida="+ida);
        play =(ImageButton)findViewById(R.id.play);
        pausa=(ImageButton)findViewById(R.id.pausa);
        descargar=(ImageButton)findViewById(R.id.descargar);
        pausa.setVisibility(View.INVISIBLE);
        txtmsj=(TextView)findViewById(R.id.txtmsj);
        txtmsj.setText("");

        // Play is offered only when an earlier download left the mp3 on disk.
        archivo=new File(Environment.getExternalStorageDirectory()+"/AvesCR/" + n_cien + ".mp3");
        if (archivo.exists()){
            play.setVisibility(View.VISIBLE);
        }else{
            play.setVisibility(View.INVISIBLE);
        }


        // Check for API 23
        if (Build.VERSION.SDK_INT <= 22) {
            folder = new File(Environment.getExternalStorageDirectory() + "/AvesCR");
            //Crear carpeta AvesCR si no lo está
            if (!folder.exists()) {
                folder.mkdir();
            }
        } else {
            int permission = ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permission != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_WRITE_STORAGE
                );
            }
        }

    }

    /**
     * Builds archivo again because Descargar may have created the file after onCreate ran, then
     * plays it in a loop and swaps the play button for the pause button.
     */
    public void Reproducir(View view){
        archivo=new File(Environment.getExternalStorageDirectory()+"/AvesCR/" + n_cien + ".mp3");

            if (archivo.exists()) {//el fichero existe

                try {
                    // MediaPlayer.create returns null when it cannot prepare the file; setLooping
                    // then throws, and the catch reports the error and shows the permissions
                    // message.
                    mp = MediaPlayer.create(this, Uri.parse(Environment
                            .getExternalStorageDirectory().getPath() + "/AvesCR/"
                            + n_cien + ".mp3"));
                    mp.setLooping(true);
                    mp.start();
                    pausa.setVisibility(View.VISIBLE);
                    play.setVisibility(View.INVISIBLE);
                } catch (Exception e) {
                    estadisticas.errores("Error al reproducir Ave: "+n_cien+" Error: "+e.getMessage().toString());
                    mensajes.mensaje_permisos(getResources().getString(R.string.permisos),ave.this);
                }
        } else {
            // Without a local mp3 the user only gets a short toast; Descargar must run first.
            Toast toast1 = Toast.makeText(getApplicationContext(), "Sin audio",
                    Toast.LENGTH_SHORT);
            toast1.show();
        }
    }

    /**
     * Releases the player instead of pausing it, so the next Reproducir creates a new player and
     * starts the song from the beginning.
     */
    public void Pausa(View view)
    {
        if (mp != null) {
            mp.stop();
            mp.release();
            mp = null;
            play.setVisibility(View.VISIBLE);
            pausa.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fetches the species mp3 into the AvesCR folder, showing progress and status text in txtmsj.
     */
    public void Descargar(View view){
        progreso.setVisibility(View.VISIBLE);
        txtmsj.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
           // When the folder is missing, for example because storage permission was refused, no
           // request is made and an error dialog is shown.
           if (folder.exists()) {
            
            if (archivo.exists()) {//el fichero existe

                //Borrar el mp3 antiguo
                if (archivo.delete()) {
                    txtmsj.setText("Volviendo a bajar el canto...");
                }
            }else{
                txtmsj.setText("Descargando...");
            }

            // Both buttons are hidden while the request runs, which stops a second download and
            // stops playback of a partly written file.
            descargar.setVisibility(View.INVISIBLE);
            play.setVisibility(View.INVISIBLE);

            final OkHttpClient client = new OkHttpClient();
            final Request request = new Request.Builder()
                    .url(URL)
                    .build();

               // OkHttp runs these callbacks on a background thread, so every view change goes
               // through runOnUiThread.
               client.newCall(request).enqueue(new Callback() {
                /** Hides the progress and shows why there is no song, in red. */
                private void sinCanto(final String mensaje) {
                    ave.this.runOnUiThread(new Runnable() {
                        public void run() {
                            progreso.setVisibility(View.INVISIBLE);
                            play.setVisibility(View.INVISIBLE);
                            txtmsj.setTextColor(ContextCompat.getColor(ave.this, R.color.rojo));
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
                public void onResponse(Call call, final Response response) throws IOException {
                    // Any non-2xx reply, such as 404, closes the response and reports that the
                    // species has no song.
                    if (!response.isSuccessful()) {
                        response.close();
                        sinCanto("No hay canto para esta especie");
                    } else {
                        // Writes to the same path as archivo; the whole body is read into memory
                        // and then written in one call.
                        FileOutputStream fos = new FileOutputStream(folder + "/" + n_cien +".mp3");
                        try {
                            fos.write(response.body().bytes());
                        } catch (IOException e) {
                            // A write error takes the same path as a network failure; return skips
                            // the success message, and finally still closes the stream.
                            onFailure(call, e);
                            return;
                        } finally {
                            fos.close();
                        }

                        // Back on the UI thread: hides the progress bar and offers play now that
                        // the file exists.
                        ave.this.runOnUiThread(new Runnable() {
                            public void run() {
                                progreso.setVisibility(View.INVISIBLE);
                                play.setVisibility(View.VISIBLE);
                                txtmsj.setTextColor(ContextCompat.getColor(ave.this, R.color.colorAccent));
                                txtmsj.setText("Canto descargado...");
                                descargar.setVisibility(View.VISIBLE);
                            }

                        });

                    }
                }
            });
        }else{
               progreso.setVisibility(View.INVISIBLE);
               mensajes.mensaje("No existe la carpeta -AvesCR-","Error",ave.this);
        }
    }


    /**
     * Runs the given query and fills the Info tab from the first row's columns, which are read by
     * index. The query must return at least one row. Photos go into capafotos and the description
     * texts into capadatos.
     */
    public void Consultar(final String sql){

        BaseDeDatos bd = new BaseDeDatos(ave.this);
        SQLiteDatabase db = bd.getWritableDatabase();

        Cursor c;

        c=db.rawQuery(sql, null);

        String txt;
        c.moveToFirst();
        id = c.getString(0);

        //Abrir las fotos
        int resID = getResources().getIdentifier("f_" + id, "drawable",  getPackageName());

        if (resID>0) {

            //Crear ImageView
            ImageView imageView = new ImageView(ave.this);
            // Fixed 600 by 600 pixel thumbnails with a 10 pixel margin on every side.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(600, 600);
            lp.setMargins(10, 10, 10, 10);
            imageView.setLayoutParams(lp);

            LinearLayout ll = (LinearLayout) findViewById(R.id.capafotos);

            imageView.setImageResource(resID);

            //ACCION DE LA FOTO
            imageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(ave.this, foto.class);
                    intent.putExtra("cientifico", resID);
                    startActivity(intent);
                }
            });

            ll.addView(imageView);
        }

        // Checks f_<id>_1 through f_<id>_4; each is checked on its own, so a gap such as a missing
        // _2 does not hide _3.
        for (int i = 1; i < 5; i++){
            int resID2 = getResources().getIdentifier("f_" + id + "_" + i, "drawable",  getPackageName());
            if (resID2>0) {

                //Crear ImageView
                ImageView imageView2 = new ImageView(ave.this);
                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(600, 600);
                lp2.setMargins(10, 10, 10, 10);
                imageView2.setLayoutParams(lp2);

                LinearLayout ll2 = (LinearLayout) findViewById(R.id.capafotos);

                imageView2.setImageResource(resID2);

                //ACCION DE LA FOTO
                imageView2.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(ave.this, foto.class);
                        intent.putExtra("cientifico", resID2);
                        startActivity(intent);
                    }
                });

                ll2.addView(imageView2);
            }
        }

        //Nombre ingles
        TextView txting =(TextView) findViewById(R.id.txting);
        // Column indices used here: 2 English name, 4 family, 3 common name, 5 description, 6
        // distribution, 7 nest.
        txt = c.getString(2);
        txting.setText(txt);

        //fam_comun
        TextView txtfam =(TextView) findViewById(R.id.txtfam);
        txt = c.getString(4);
        txtfam.setText(txt);

        //comun
        TextView txtcomun =(TextView) findViewById(R.id.txtcomun);
        txt = c.getString(3);
        txtcomun.setText(txt);

        //des_diagnostica
        txt = c.getString(5);
        // Each section gets a bold HTML heading and a line break before the stored text, which may
        // itself contain HTML.
        String des_diag = "<b>Descripción:</b> <br>" + txt;

        //nido
        txt = c.getString(7);
        String txtnido = "<b>Nido</b> <br>" + txt;

        //distribucion
        txt = c.getString(6);
        String txtdist = "<b>Distribucion</b> <br>" + txt;


        // API 24 and later use FROM_HTML_MODE_LEGACY; older versions use the single-argument
        // fromHtml.
        Spanned textoSpan;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textoSpan = Html.fromHtml(des_diag, Html.FROM_HTML_MODE_LEGACY); // for 24 api and more
        } else {
            textoSpan = Html.fromHtml(des_diag);// or for older api
        }

        Spanned textoSpan2;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textoSpan2 = Html.fromHtml(txtnido, Html.FROM_HTML_MODE_LEGACY); // for 24 api and more
        } else {
            textoSpan2 = Html.fromHtml(txtnido);// or for older api
        }

        Spanned textoSpan3;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textoSpan3 = Html.fromHtml(txtdist, Html.FROM_HTML_MODE_LEGACY); // for 24 api and more
        } else {
            textoSpan3 = Html.fromHtml(txtdist);// or for older api
        }

        // One wrap_content params object is shared by all three text views.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView textView = new TextView(ave.this);
        textView.setText(textoSpan);
        textView.setLayoutParams(lp);

        TextView textView2 = new TextView(ave.this);
        textView2.setText(textoSpan2);
        textView2.setLayoutParams(lp);

        TextView textView3 = new TextView(ave.this);
        textView3.setText(textoSpan3);
        textView3.setLayoutParams(lp);

        //Capapadre
        LinearLayout ll = (LinearLayout) findViewById(R.id.capadatos);

        // Display order is description, then distribution, then nest, which differs from the order
        // in which they were built.
        ll.addView(textView);
        ll.addView(textView3);
        ll.addView(textView2);

        // Both cursor and database are closed once every value has been read into the views.
        c.close();
        db.close();
    }

    /**
     * The same version switch as in Consultar, offered as a static helper that returns the parsed
     * span.
     */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html){
        Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html,Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

    public void salir(View v) {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ave, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Same value as n_cien, read again from the intent.
        Bundle extras2 =getIntent().getExtras();
        String dato =extras2.getString("cientifico");

        switch (item.getItemId()) {
            case R.id.fotos:
                Intent intent = new Intent(this, webview.class);
                // Opens the webview activity on the server's photo page for this scientific name.
                intent.putExtra("url", "http://www.birdguide.example/xcode.php?m=fotos&e="+dato);
                startActivity(intent);

                return true;
            // Copies "scientific name, English name", using the English name that Consultar placed
            // in txting.
            case R.id.copiar:
                txtingles =(TextView) findViewById(R.id.txting);

                cm = (ClipboardManager)getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setText(dato+", "+txtingles.getText());
                Toast.makeText(getApplicationContext(), "Nombre científico copiado al portapapeles", Toast.LENGTH_SHORT).show();

                return true;

            // Copies the same text followed by a fixed block of hashtags.
            case R.id.instagram:
                txtingles =(TextView) findViewById(R.id.txting);

                cm = (ClipboardManager)getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setText(dato+", "+txtingles.getText()+
                        " \n #mivevel #fotonaturaleza #d7100 #costarica #birdofinstagram #animalsaddict #birdsaddict "+
                        "#nikontop #nikon #descubrecr #fotografosdecr  #your_best_birds #thisiscostarica #instafotoamerica #nature "+
                        "#earth #day #biodiversity #esencialcostarica #ig_costarica #ig_worldclub #kings_shots #photography #wildlifephotography " +
                        "#9gag #OurPlanetDaily #soycostarica #meencantacostarica #quebuenlugar #natgeolatam"
                );
                Toast.makeText(getApplicationContext(), "Nombre científico y etiquetas copiado al portapapeles", Toast.LENGTH_SHORT).show();

                return true;

                case R.id.sinc:

                // Asks the server for this species' current row; sincronizar writes the result
                // into the local table.
                new sincronizar().execute("http://www.birdguide.example/xcode.php?m=sincronizar&ida="+ida);

                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops the song when the activity leaves the foreground and restores the play button so
     * playback can be started again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mp != null) {
            mp.stop();
            mp.release();
            mp = null;
            play.setVisibility(View.VISIBLE);
            pausa.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Releases the player if onStop did not already do so.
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
     * Asks the server for a YouTube video id for this species, using the ida parameter.
     */
    class Youtube extends AsyncTask<String, Integer, String> {

        protected void onPreExecute (){

        }//End  onPreExecute

        protected String doInBackground(String... params) {

            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder()
                    .url(params[0])
                    .build();

            try {
                Response response = client.newCall(request).execute();
                // A non-2xx reply is thrown as an IOException, so it is handled by the same catch
                // as a network error.
                if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

                str=response.body().string();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // On failure the value returned is whatever str already held, which is empty at first.
            return str;
        }//End  doInBackground

        // Shows the YouTube button when the server returned a video id
        protected void onPostExecute(String result) {
            // "0" or an empty reply means there is no video; any other text is taken as the video
            // id.
            if ((!result.equals("0")) && (!result.isEmpty())) {
                ImageView imageView = (ImageView) findViewById(R.id.youtube);
                imageView.setVisibility(View.VISIBLE);
                id_youtube=result;
            }
        }//End onPostExecute

    }//End Youtube


    //Sincronizar datos
    class sincronizar extends AsyncTask<String, Integer, String> {

        /**
         * Fetches one species row from the server and, if that id exists locally, overwrites its
         * text columns.
         */
        protected void onPreExecute (){

        }//End  onPreExecute

        protected String doInBackground(String... params) {

            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder()
                    .url(params[0])
                    .build();

            try {
                Response response = client.newCall(request).execute();
                if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

                str=response.body().string();
            } catch (IOException e) {
                e.printStackTrace();
                // An empty result makes onPostExecute skip the update.
                str = "";
            }
            return str;
        }//End  doInBackground

        // Response fields are separated by "|": id, scientific name, English name, family, common name, description, distribution, nest
        protected void onPostExecute(String result) {
            if ((!result.equals("0")) && (!result.isEmpty())) {
                // The limit of -1 keeps trailing empty fields, so "1|a||||||" still yields 8
                // tokens; a reply with fewer than 8 fields throws when it is unpacked.
                String[] token = result.split("\\|", -1);
                String id = token[0];
                String n_cien = token[1];
                String n_ing = token[2];
                String fam = token[3];
                String  n_comun = token[4];
                String descipcion = token[5];
                String distribucion= token[6];
                String nido = token[7];

                BaseDeDatos bd = new BaseDeDatos(ave.this);
                SQLiteDatabase db = bd.getWritableDatabase();

                // The id is passed as a bound argument rather than pasted into the SQL.
                Cursor c=db.rawQuery("SELECT id FROM datos WHERE id=?", new String[]{id});
                c.moveToFirst();

                if (c.getCount() > 0 && c!=null){
                    res=c.getInt(0);
                }


                // Only existing rows are updated; an id that is not in the local table is never
                // inserted.
                if (res>0) {

                    ContentValues valores = new ContentValues();

                    valores.put("nombre_cientifico", n_cien);
                    valores.put("nombre_ingles", n_ing);
                    valores.put("nombre_comun", n_comun);
                    valores.put("famillia", fam);
                    valores.put("des_diagnostica", descipcion);
                    valores.put("distribucion_cr", distribucion);
                    valores.put("nido", nido);

                    // Updates the row with the matching id; the column names must match the table,
                    // including "famillia".
                    db.update("datos", valores, "id=?", new String[]{id});
                    System.out.println("Actualiza: "+n_cien+" --- "+id);

                    Toast.makeText(getApplicationContext(), "Datos actualizados", Toast.LENGTH_SHORT).show();
                }
                c.close();
                db.close();

            }
        }//End onPostExecute

    }//End sincronizar

    //Abrir en YouTube
    public void youtube(View v){

        // Tries the YouTube app through the vnd.youtube scheme; if no activity handles it, opens
        // the web watch page with the same id instead.
        Intent intent = null;
        try {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id_youtube));
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + id_youtube));
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // When granted, the AvesCR folder is created now so that Descargar finds it; when refused,
        // the permissions message explains why downloads will fail.
        if (requestCode == REQUEST_WRITE_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                folder = new File(Environment.getExternalStorageDirectory() + "/AvesCR");
                //Crear carpeta AvesCR si no lo está
                if (!folder.exists()) {
                    folder.mkdir();
                }

            } else {
                mensajes.mensaje_permisos(getResources().getString(R.string.permisos),ave.this);
            }
        }
    }

}
