/*
 * Sets up the app's home screen with a side drawer and toolbar, a search button and the saved ads.
 * It also decides at startup whether to send the user to update the species database or to enter
 * their details. Search, drawer entries and the list screens all swap a fragment into
 * R.id.contenido. Each list fragment gets a "sql" string in its argument Bundle, and that query
 * picks which birds it shows. onCreate opens one writable database that an OkHttp callback later
 * uses on another thread to replace the "conf" ad rows, while the ads shown on screen are read
 * from whatever "conf" already holds at that moment.
 */
package com.mivevel;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        Fragment_Familias.OnFragmentInteractionListener,
        Fragment_Aves_lista.OnFragmentInteractionListener,
        Fragment_Listas.OnFragmentInteractionListener {
    /**
     * Set by the first back press when no fragment is stacked, and cleared 2000 ms later by a
     * posted Runnable, so only a second press within that window exits.
     */
    private boolean doubleBackToExitPressedOnce;
    private String sql;
    private Bundle midatos;
    TextView cont_favoritas, cont_mi_lista;
    /**
     * Holds the package name and is assigned at the start of onCreate, so it is only set once this
     * activity has been created.
     */
    public static String APP_NAME;
    private static final int REQUEST_WRITE_STORAGE = 112;
    private long DiasAct;
    private Date cad, fec;
    private String caduca, correo, img, anuncioJson;
    /**
     * Static user and device values read by other classes. TOKEN starts as "0" and is replaced in
     * onCreate by the Firebase registration token, which may be null.
     */
    public static String  NOMBRE, CORREO, TOKEN = "0";
    public static int UID, VERSION;
    private String texto,
            A_texto = null,
            A_url = null,
            A_img = null,
            url = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        /*  **************************
            APP_NAME = nombre del paquete.
            Para los cantos de las aves:
            hasta la version 22 asegura que
            exista el directorio AvesCR, en
            las posteriores pide el permiso
            de escritura.
        ****************************  */
        APP_NAME = getApplicationContext().getPackageName();
        // Up to API 22 the storage permission comes with installation, so the AvesCR folder is
        // made directly; later versions ask at runtime and onRequestPermissionsResult makes the
        // folder.
        if (Build.VERSION.SDK_INT <= 22) {
            File folder = new File(Environment.getExternalStorageDirectory() + "/AvesCR");
            if (!folder.exists()) {
                folder.mkdir();
            }
        } else {
            int hasWriteStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
            }
        }


        /*  **************************************************
         ******************BASE DE DATOS ******************
         ****************************************** ***** **/
        BaseDeDatos admin = new BaseDeDatos(this);
        // Final because the anonymous OkHttp Callback below captures this handle and writes to it
        // after onCreate has returned.
        final SQLiteDatabase db = admin.getWritableDatabase();


        /*  **************************************************
         ***************** PREFERENCIAS**************************
         ****************************************** ***** **/
        SharedPreferences preferencias = getSharedPreferences("usuario", Context.MODE_PRIVATE);


        /*  **************************************************
         ****************ESTADISTICAS INICIO ***************
         ****************************************** ***** **/
        //Autorizacion para el envio de datos
        StrictMode.ThreadPolicy t = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(t);

        //ESTADISTICAS INICIO
        FirebaseAnalytics.getInstance(this);


        /*  **************************************************
         *******************LEYENDO DATOS DE USUARIO***************
         ****************************************** ***** **/
        String nombre = preferencias.getString("nombre", "");
        String correoUsuario = preferencias.getString("correo", "");


        /*  **************************************************
         ****************COMPARANDO FECHAS DE ACTUALIZACION***************
         ****************************************** ***** **/
        String actu;
        // An empty value means the database was never marked as updated, so it falls back to
        // 2017-01-01, which is always more than 31 days old and so starts an update.
        actu = preferencias.getString("actualizo", "");
        if (actu.equals("")) {
            actu = "2017-01-01";
        }
        Date fechaInicial = null, fechaFinal = null;
        SimpleDateFormat formatoFecha = new SimpleDateFormat("dd/MM/yyyy");
        String date = formatoFecha.format(new Date());
        // Turns "yyyy-MM-dd" or "yyyy-MM-dd hh..." into "dd/MM/yyyy" to match formatoFecha,
        // dropping anything after a space in the day part. For example "2024-01-05 10:00" gives
        // "05/01/2024".
        String[] fech = actu.split("-");
        actu = fech[2].split(" ")[0] + "/" + fech[1] + "/" + fech[0];
        try {
            fechaInicial = formatoFecha.parse(date);
            fechaFinal = formatoFecha.parse(actu);
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        // Today is the start and the stored date is the end, so the result is negative for a past
        // update. For example, today 15/03/2024 and stored 01/01/2024 give -74, whose absolute
        // value is over 31.
        DiasAct = printDifference(fechaInicial, fechaFinal);
        if (Math.abs(DiasAct) > 31) {
            Toast.makeText(getApplicationContext(), "Su base de datos es muy antigua, se actualizara", Toast.LENGTH_SHORT).show();
            Intent act = new Intent(this, ActualizarEspecies.class);
            act.putExtra("act", "1");
            act.putExtra("msj", "Base de datos antigua");
            startActivity(act);
        }


        /*  **************************************************
         ****************DATOS DE USUARIO *************************
         ****************************************** ***** **/
        if (nombre.equals("") || correoUsuario.equals("")) {
            startActivity(new Intent(this, SusDatos.class));
        }


        /*  **************************************************
         ****************BOTON BUSCAR**************
         ****************************************** ***** **/
        FloatingActionButton buscar = findViewById(R.id.buscar);
        buscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder dialogo = new AlertDialog.Builder(view.getContext());
                final View v = getLayoutInflater().inflate(R.layout.alerta_buscar, null);
                dialogo.setView(v);
                final AlertDialog alerta = dialogo.create();
                Button mibuscar = v.findViewById(R.id.buscar);
                mibuscar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EditText texto = v.findViewById(R.id.txtbuscar);
                        String textobuscar = texto.getText().toString().trim();
                        // Comillas simples escapadas para la consulta SQL
                        String textoSql = textobuscar.replace("'", "''");
                        midatos = new Bundle();
                        // Matches the text as a substring of any of the three names, or exactly as
                        // the bird id. The LEFT JOIN keeps birds that are not in milista, and for
                        // those milista.id_a is null.
                        sql = "SELECT distinct datos.nombre_cientifico, datos.nombre_ingles, datos.nombre_comun, milista.id_a, datos.id FROM datos LEFT JOIN milista ON datos.id = milista.id_a WHERE datos.nombre_cientifico like '%" + textoSql + "%' OR datos.nombre_ingles like '%" + textoSql + "%' OR datos.nombre_comun like '%" + textoSql + "%' OR datos.id = '" + textoSql + "' ORDER BY datos.nombre_cientifico";
                        System.out.println("SQL buscar: " + sql);
                        midatos.putString("sql", sql);
                        Fragment fragmentogenerico = null;
                        boolean fragmentoSeleccionado = false;
                        try {
                            fragmentogenerico = Fragment_Aves_lista.class.newInstance();
                            fragmentogenerico.setArguments(midatos);
                            fragmentoSeleccionado = true;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // The fragment is only committed when creating it and setting its
                        // arguments both succeeded; otherwise the screen stays as it was.
                        if (fragmentoSeleccionado == true) {
                            getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.contenido, fragmentogenerico)
                                    .addToBackStack(null)
                                    .commit();
                        }

                        try {
                            // Gets the raw trimmed text rather than the escaped text used in the
                            // SQL.
                            estadisticas.aves_buscar(textobuscar);
                        } catch (Exception e) {
                            System.out.println("Error estadistica busqueda" + e.getMessage().toString());
                        }
                        alerta.dismiss();
                    }
                });
                alerta.show();

            }
        });



        /*  **************************************************
         ****************BARRA SUPERIOR TOOLBAR***************
         ****************************************** ***** **/
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();



        /*  **************************************************
         ****************NAVIGATION VIEW (iZQUIERDA)**************
         ****************************************** ***** **/
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);



        /*  **************************************************
         ****************CONTADORES MENU IZQ********************
         ****************************************** ***** **/
        cont_favoritas = (TextView) MenuItemCompat.getActionView(navigationView.getMenu().findItem(R.id.favoritas)); // TextView definido en el menu
        cont_mi_lista = (TextView) MenuItemCompat.getActionView(navigationView.getMenu().findItem(R.id.mi_lista));
        IniciarContador();


//=====================NOTIFICACIONES===================
        try {
            FirebaseMessaging.getInstance().subscribeToTopic("aves");
            TOKEN = FirebaseInstanceId.getInstance().getToken();

            CORREO = preferencias.getString("correo", "0");
            NOMBRE = preferencias.getString("nombre", "0");
            UID = preferencias.getInt("idu", 0);
            // VERSION is assigned inside the try after the Firebase calls, so if one of those
            // throws, the error report in the catch shows VERSION as 0.
            VERSION = 58;
            // getToken can return null before registration finishes, and in that case no token is
            // sent for statistics.
            if (TOKEN != null) {
                estadisticas.nuevo(TOKEN);
            }

        } catch (Exception e) {
            System.out.println("Error en enviando estadisticas " + e.getMessage().toString());
            estadisticas.errores("ENVIANDO ESTADISTICAS \nVersión: " + VERSION + "\n" + e.getMessage().toString());

        }

        // Descarga los anuncios y los guarda en la tabla conf
        OkHttpClient anun = new OkHttpClient();
        anun.newCall(new Request.Builder().url("http://servidor-anuncios.example/www/fcm/registro.php?m=anuncio").build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                System.out.println("Anuncios: Sin Conexión");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can only be read once, and this runs on an OkHttp worker thread, not
                // the UI thread.
                anuncioJson = response.body().string();
                System.out.println("Anuncios: " + anuncioJson);
                JsonParser parser = new JsonParser();
                // The old ads stay when the reply is not a list of ads.
                db.beginTransaction();
                db.execSQL("DELETE FROM conf");
                try {
                    // The DELETE and all inserts share one transaction. Any parse, cast or number
                    // error skips setTransactionSuccessful, so endTransaction rolls back the
                    // DELETE as well.
                    JsonArray array = (JsonArray) parser.parse(anuncioJson);
                    for (int i = 0; i < array.size(); i++) {
                        JsonObject jsonObject = array.get(i).getAsJsonObject();
                        // JsonElement.toString gives JSON text, so a string value keeps its
                        // surrounding quotes. Those quotes are removed below, together with any
                        // quote characters inside the value.
                        String texto = jsonObject.get("texto").toString();
                        String url = jsonObject.get("url").toString();
                        String img = jsonObject.get("img").toString();
                        String caduca = jsonObject.get("caduca").toString();
                        String id = jsonObject.get("id").toString();
                        ContentValues nuevo = new ContentValues();
                        texto = texto.replace("\"", "");
                        url = url.replace("\"", "");
                        img = img.replace("\"", "");
                        caduca = caduca.replace("\"", "");
                        id = id.replace("\"", "");
                        // A non-numeric id throws NumberFormatException, which aborts the whole
                        // batch through the catch below.
                        nuevo.put("id", Integer.parseInt(id));
                        nuevo.put("texto", texto);
                        nuevo.put("url", url);
                        nuevo.put("img", img);
                        nuevo.put("caduca", caduca);
                        nuevo.put("conf", "anuncio");
                        db.insert("conf", null, nuevo);
                    }
                    db.setTransactionSuccessful();
                } catch (JsonSyntaxException | IllegalStateException | ClassCastException | NumberFormatException e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                }
            }
        });

        // Muestra los anuncios guardados que no han caducado
        Cursor conf1 = db.rawQuery("SELECT texto, url, img, caduca, id FROM conf WHERE conf = 'anuncio'", null);
        Date ahor = new GregorianCalendar().getTime();
        // The expiry column is compared as a yyyy-MM-dd day. Parsing today's formatted string
        // drops the time of day, so an ad whose caduca equals today is still shown.
        SimpleDateFormat formatoFecha1 = new SimpleDateFormat("yyyy-MM-dd");
        String hoy = formatoFecha1.format(ahor);
        conf1.moveToFirst();
        while (!conf1.isAfterLast()) {
            try {
                cad = formatoFecha1.parse(conf1.getString(3));
                fec = formatoFecha1.parse(hoy);
            } catch (ParseException exe) {
                exe.printStackTrace();
            }
            // An ad is skipped only when today is strictly after its expiry date; for example,
            // caduca 2024-03-10 is hidden from 2024-03-11.
            if (fec.compareTo(cad) > 0) {
                System.out.println("Anuncio caduco Id: " + (conf1.getInt(4)));
            } else {
                url = "";
                texto = conf1.getString(0);
                url = conf1.getString(1);
                img = conf1.getString(2);
                caduca = conf1.getString(3);

                LinearLayout linearLayout = new LinearLayout(this);

                linearLayout.setOrientation(LinearLayout.HORIZONTAL);

                final TextView text = new TextView(this);
                text.setText(texto);
                text.setTypeface(null, Typeface.BOLD);
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                Pattern patron = Patterns.WEB_URL;
                // Checks the url field just loaded from the row. When it is not a web URL, the
                // fixed site address is used instead.
                Boolean esurl = patron.matcher(this.url).matches();
                if (esurl == false) {
                    url = "http://sitio-aves.example/";
                }
                // Copied to a final local because the click listener captures it, while the field
                // is overwritten by the next row.
                final String enlace = url;

                text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(enlace));
                        startActivity(i);
                    }
                });

                ImageView anunimg = new ImageView(this);

                linearLayout.addView(anunimg);
                linearLayout.addView(text);

                // Set after addView because the ImageView has no layout params until
                // LinearLayout.addView gives it default ones. The size is in pixels, not dp.
                anunimg.getLayoutParams().width = 500;
                anunimg.getLayoutParams().height = 500;

                Ion.with(anunimg)
                        .placeholder(R.drawable.logo)
                        .error(R.drawable.logo)
                        .load(img);
                // Each shown ad adds another row to l_anuncio, so several unexpired ads stack in
                // that container.
                LinearLayout anuncio = findViewById(R.id.l_anuncio);
                anuncio.addView(linearLayout);
            }
            conf1.moveToNext();


        }
        conf1.close();



//---------------------Tutorial Inicio--------------------//
        SharedPreferences preferen = PreferenceManager.getDefaultSharedPreferences(this);
        // Read from the default preferences, not the "usuario" file. It becomes true only when the
        // showcase button is pressed; closing the tutorial by touching outside it leaves it false.
        final boolean tutorialinicio = preferen.getBoolean("tutorial_inicio", false);
        if (!tutorialinicio) {
            Target target = new Target() {
                @Override
                public Point getPoint() {
                    // Uses half the action bar height for both x and y, which places the highlight
                    // at the start of the toolbar, where the drawer toggle is drawn.
                    int t = (getSupportActionBar().getHeight()) / 2;
                    return new Point(t, t);
                }
            };
            final ShowcaseView showcase_inicio = new ShowcaseView.Builder(this)
                    .setContentTitle("Bienvenido")
                    .setContentText("Gracias por usar la App de Aves de Costa Rica, use el icono para empezar! \n\n\nToca para cerrar \n\n" +
                            "Ó boton --Ocultar-- para no mostrar mas este mensaje")
                    .setTarget(target)
                    .setStyle(R.style.ShowcaseTheme)
                    .hideOnTouchOutside()
                    .build();
            showcase_inicio.overrideButtonClick(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showcase_inicio.hide();
                    PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putBoolean("tutorial_inicio", true).commit();
                }
            });
        }

    }


    /** *************************************************
     *
     * @METODO
     * Contadores de favoritas y de mi lista
     * ************************************************/
    private void IniciarContador() {
        // Both counts stay 0 when a query throws, so the menu still shows a number.
        int cuenta1 = 0, cuenta2 = 0;
        BaseDeDatos admin = new BaseDeDatos(this);
        SQLiteDatabase db = admin.getWritableDatabase();

        try {
            Cursor r = db.rawQuery("SELECT count(favorita) FROM datos WHERE favorita = '1'", null);
            r.moveToFirst();
            // A count query returns exactly one row, so this loop reads a single value.
            while (!r.isAfterLast()) {
                cuenta1 = Integer.parseInt(r.getString(0));
                r.moveToNext();
            }
            r.close();
        } catch (Exception e) {
            System.out.println("Error: " + e.getMessage());
        }

        cont_favoritas.setGravity(Gravity.CENTER_VERTICAL);
        cont_favoritas.setTypeface(null, Typeface.BOLD);
        cont_favoritas.setTextColor(getResources().getColor(R.color.colorAccent));
        cont_favoritas.setText(String.valueOf(cuenta1));

        try {
            Cursor r1 = db.rawQuery("SELECT count(id) FROM milista", null);
            r1.moveToFirst();
            while (!r1.isAfterLast()) {
                cuenta2 = Integer.parseInt(r1.getString(0));
                r1.moveToNext();
            }
            r1.close();
        } catch (Exception e) {
            System.out.println("Error: " + e.getMessage());
        }

        cont_mi_lista.setGravity(Gravity.CENTER_VERTICAL);
        cont_mi_lista.setTypeface(null, Typeface.BOLD);
        cont_mi_lista.setTextColor(getResources().getColor(R.color.colorAccent));
        cont_mi_lista.setText(String.valueOf(cuenta2));
        // This method opens its own helper and connection and closes it, separate from the db kept
        // open in onCreate.
        db.close();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.action_conf) {
            startActivity(new Intent(this, Configuracion.class));
        }

        // Returns the superclass result, so the settings entry is not marked as consumed here.
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        Fragment fragmentogenerico = null;
        Class fragmentoClase = null;
        boolean fra = false;

        // Entries that only start an activity leave fragmentoClase null. newInstance then throws,
        // the catch swallows it and fra stays false, so no transaction runs.
        if (id == R.id.familias) {
            fragmentoClase = Fragment_Familias.class;
            fra = true;
        } else if (id == R.id.mi_lista) {
            // Mi lista rows come from an INNER JOIN limited to the user id stored as "idu". The
            // default 0 is used when no user is stored.
            midatos = new Bundle();
            SharedPreferences preferencias = getSharedPreferences("usuario", Context.MODE_PRIVATE);
            int com = preferencias.getInt("idu", 0);
            sql = "SELECT DISTINCT datos.nombre_cientifico, datos.nombre_ingles, datos.nombre_comun, milista.id_a, datos.id FROM milista INNER JOIN datos ON milista.id_a = datos.id WHERE milista.id_u =  " + com + " ORDER BY datos.nombre_cientifico";
            midatos.putString("sql", sql);
            fragmentoClase = Fragment_Aves_lista.class;
        } else if (id == R.id.favoritas) {
            midatos = new Bundle();
            sql = "SELECT DISTINCT datos.nombre_cientifico, datos.nombre_ingles, datos.nombre_comun, milista.id_a, datos.id FROM datos LEFT JOIN milista ON datos.id = milista.id_a WHERE datos.favorita = 1 ORDER BY datos.nombre_cientifico";
            midatos.putString("sql", sql);
            fragmentoClase = Fragment_Aves_lista.class;
        } else if (id == R.id.actualizar) {
            startActivity(new Intent(this, ActualizarEspecies.class));
        } else if (id == R.id.login) {
            startActivity(new Intent(this, Usuario.class));
        } else if (id == R.id.sincronizar) {
            startActivity(new Intent(this, Sincroniza.class));
        } else if (id == R.id.comentarios) {
            startActivity(new Intent(this, Comentarios.class));
        } else if (id == R.id.listas) {
            fragmentoClase = Fragment_Listas.class;
        } else if (id == R.id.aves_estadisticas) {
            fragmentoClase = aves_estadisticas.class;
        }


        // Every fragment gets midatos. Entries that build no Bundle pass along the one left by the
        // last search or list choice, or null.
        try {
            fragmentogenerico = (Fragment) fragmentoClase.newInstance();
            fragmentogenerico.setArguments(midatos);
            fra = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (fra == true) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.contenido, fragmentogenerico).addToBackStack(null)
                    .commit();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    /** *************************************************
     *
     * @METODO
     * Boton atras
     * ************************************************/
    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // Stacked fragments are popped one per press before the double-press exit logic is
        // reached.
        if (fm.getBackStackEntryCount() > 0) {
            Log.i("MainActivity", "popping backstack");
            fm.popBackStack();
        } else {
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
                return;
            }

            this.doubleBackToExitPressedOnce = true;

            // A Handler created on the UI thread, so the reset runs on the same thread as
            // onBackPressed.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    /** *************************************************
     *
     * @METODO
     * Calificar Google Play
     * ************************************************/
    public void calificar(View v) {
        try {
            // Tries the store app's market scheme first. If no app handles it,
            // ActivityNotFoundException switches to the web store page.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("market://details?id=com.mivevel")));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("http://play.google.com/store/apps/details?id=com.mivevel")));
        }
    }


    /** *************************************************
     *
     * @METODO
     * Donar Paypal
     * ************************************************/
    public void donar(View v) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri
                .parse("https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=PAYPAL_BUTTON_ID")));
    }


    /** *************************************************
     *
     * @METODO
     * Facebook
     * ************************************************/
    public void facebook(View v) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri
                .parse("https://www.facebook.com/groups/FACEBOOK_GROUP_ID/")));
    }

    //========================================================================
    //=======================PERMISOS PARA DISPOSITIVOS 23 o superior
    //========================================================================
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_WRITE_STORAGE: {
                // An empty grantResults array means the request was cancelled, and it is handled
                // like a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    File folder = new File(Environment.getExternalStorageDirectory() + "/AvesCR");
                    if (!folder.exists()) {
                        folder.mkdir();
                        Toast.makeText(this, "Carpeta creada en la memoria INTERNA llamada AvesCR, incluya sus cantos ahi", Toast.LENGTH_SHORT).show();
                    } else if (!folder.isDirectory()) {
                        mensajes.mensaje("No existe la carpeta -AvesCR- para los cantos en su dispositivo, los cantos no funcionaran a menos que otorgue los permisos de acceso a los archivos del dispositivo", "Error", this);
                    }


                } else {
                    mensajes.mensaje_permisos(getResources().getString(R.string.permisos), this);
                }
            }
        }

    }


    /** *************************************************
     *
     * @METODO
     * COMPARAR FECHAS
     * ************************************************/
    public static long printDifference(Date startDate, Date endDate) {
        // Counts end minus start, so the result is negative when endDate is earlier.
        long different = endDate.getTime() - startDate.getTime();
        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;
        // Integer division truncates toward zero, so 32 days and 23 hours give 32 and -32 days 23
        // hours give -32. Only the whole days are returned.
        long elapsedDays = different / daysInMilli;
        different = different % daysInMilli;
        long elapsedHours = different / hoursInMilli;
        different = different % hoursInMilli;
        long elapsedMinutes = different / minutesInMilli;
        different = different % minutesInMilli;
        long elapsedSeconds = different / secondsInMilli;

        return elapsedDays;
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

}
