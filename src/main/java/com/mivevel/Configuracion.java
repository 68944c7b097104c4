/*
 * Runs the settings screen for the local bird database. It can upload the file "aves.db" to a
 * server under the user's email, download it back over the local file, clear the favorites or the
 * checklist, reset the tutorial flags, and upload the saved lists as tab-separated text. The email
 * is read once in onCreate and used in every server address. The network callbacks run on OkHttp
 * threads, store their text in fields, and then update the message view and progress bar through
 * runOnUiThread.
 */
package com.mivevel;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Configuracion extends Activity {
    ProgressBar progreso;
    /**
     * Content type sent with the plain-text body of the lists upload.
     */
    public static final MediaType MEDIA_TYPE_MARKDOWN = MediaType.parse("text/x-markdown; charset=utf-8");
    /**
     * Name of the database file, found with getDatabasePath both for the backup and for the
     * restore.
     */
    final String Archivo = "aves.db";
    private String mensaje, resultado, correo, str;

    /**
     * The restore keeps its streams in fields so that its finally block can close whichever of
     * them were opened.
     */
    private InputStream input;
    private FileOutputStream output;
    TextView msg = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.configuracion);

        progreso = (ProgressBar)this.findViewById(R.id.progreso);
        progreso.setVisibility(View.INVISIBLE);

        msg = (TextView)findViewById(R.id.messageText);


        SharedPreferences preferencias=getSharedPreferences("usuario", Context.MODE_PRIVATE);
        // With no saved email this is the empty string, which then goes encoded into the server
        // addresses.
        correo=preferencias.getString("correo","");

        Button btnrespaldo=(Button) findViewById(R.id.btnrespaldo);
        btnrespaldo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView msg = (TextView)findViewById(R.id.messageText);
                msg.setText("Espere...");
                progreso.setVisibility(View.VISIBLE);

                // Only an existing regular file is uploaded; otherwise the expected path is shown
                // and no request is made.
                final File bd = getDatabasePath(Archivo);
                if (bd.isFile() == false) {
                    msg.setText("Archivo no existe" + "\n" + bd);
                    progreso.setVisibility(View.INVISIBLE);
                } else {

                    // The part's file name is the user's email, so the server gets the same key in
                    // the file name and in the id parameter.
                    RequestBody requestBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("uploaded_file", correo,
                                    RequestBody.create(MediaType.parse("application/x-sqlite3"), bd))
                            .build();

                    Request request = new Request.Builder()
                            .url("http://www.backup-server.example/www/aves/respaldo/salvardb.php?id="+Uri.encode(correo))
                            .post(requestBody)
                            .build();

                    OkHttpClient client = new OkHttpClient();
                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call,final IOException ex) {
                            System.out.println("Configuracion: Error en conexión");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    msg.setText("Hubo un error exportando la base de datos");
                                    progreso.setVisibility(View.INVISIBLE);
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call,Response response) throws IOException {
                            // A non-2xx reply is only logged and closed; this branch does not
                            // change the message view.
                            if (!response.isSuccessful()) {
                                System.out.println("Configuracion Error: " + response);
                                response.close();
                            }else {
                                // Only the exact body "success" counts as a good backup; any other
                                // text shows the error message.
                                str = response.body().string();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (str.equals("success"))
                                            mensaje = "Base de datos exportada exitosamente";
                                        else
                                            mensaje = "Hubo un error exportando la base de datos";

                                        msg.setText(mensaje);
                                        progreso.setVisibility(View.INVISIBLE);
                                    }
                                });
                            }

                        }
                    });

                }

            }
        });

        Button btnrestaurar=(Button) findViewById(R.id.btnrestaurar);
        btnrestaurar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                progreso.setVisibility(View.VISIBLE);
                // A plain GET of the stored copy, whose path ends in the encoded email used for
                // the backup.
                Request request = new Request.Builder()
                        .url("http://www.backup-server.example/www/aves/respaldo/db/"+Uri.encode(correo))
                        .build();

                OkHttpClient client = new OkHttpClient();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progreso.setVisibility(View.INVISIBLE);
                                msg.setText("Hubo un error restaurando la base de datos");
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (!response.isSuccessful()) {
                            System.out.println("Configuracion Error: " + response);
                            response.close();
                            // A non-2xx reply goes through the same onFailure path, so the user
                            // sees the restore error message.
                            onFailure(call, new IOException("Unexpected code " + response));
                        }else {
                            try {
                                // The success text is set first, and the catch block replaces it
                                // if anything below throws.
                                mensaje = "Base de datos restaurada con éxito";
                                input = response.body().byteStream();
                                // Opening the stream empties the current database file at once,
                                // before any byte is downloaded.
                                output = new FileOutputStream(getDatabasePath(Archivo));

                                // OkHttp gives -1 when the length is unknown; only a reported
                                // length of exactly 0 makes the loop read the chunks without
                                // writing them.
                                long fileLength = response.body().contentLength();

                                byte data[] = new byte[4096];
                                int count;


                                while ((count = input.read(data)) != -1) {
                                    if(fileLength != 0)
                                        output.write(data, 0, count);
                                }
                            }catch (Exception e) {
                                mensaje = "Hubo un error restaurando la base de datos";
                            } finally {
                                try {
                                    if (output != null)
                                        output.close();
                                    if (input != null)
                                        input.close();

                                    // The message is posted only after both streams are closed, so
                                    // it shows up once the file is fully written.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progreso.setVisibility(View.INVISIBLE);
                                            msg.setText(mensaje);
                                        }
                                    });

                                } catch (IOException ignored) {
                                }


                            }
                        }
                    }
                });


            }
        });



        Button btneliminar=(Button) findViewById(R.id.btneliminarfavoritas);
        btneliminar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseDeDatos bd= new BaseDeDatos(Configuracion.this);
                SQLiteDatabase db=bd.getWritableDatabase();
                // Clears the favorite flag on every row of datos; the rows themselves are kept.
                db.execSQL("UPDATE datos SET favorita = 0");
                mensajes.mensaje("Mi lista de aves favoritas han sido borradas...", "Exito", Configuracion.this);
            }
        });

        Button btneliminarlista = (Button) findViewById(R.id.btneliminarlista);
        btneliminarlista.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseDeDatos bd= new BaseDeDatos(Configuracion.this);
                SQLiteDatabase db=bd.getWritableDatabase();
                // Removes every checklist row, with no confirmation.
                db.execSQL("DELETE FROM milista");
                mensajes.mensaje("Mi check list ha sido borrado...", "Exito", Configuracion.this);
            }
        });

        Button btnrestablecerayuda = (Button) findViewById(R.id.btnrestablecesayuda);
        btnrestablecerayuda.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // These flags live in the default preferences, apart from "usuario"; setting them
                // to false lets both tutorials show again.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Configuracion.this);
                prefs.edit().putBoolean("tutorial_inicio", false).commit();

                prefs.edit().putBoolean("tutorial_ave_opciones", false).commit();

                mensajes.mensaje("Se restablecio la ayuda", "Exito", Configuracion.this);
            }
        });


        //respaldar las listas
        final Button btnrespaldolistas = (Button) findViewById(R.id.btn_resp_listas);


        btnrespaldolistas.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context=Configuracion.this;
                SharedPreferences preferencias=context.getSharedPreferences("usuario", Context.MODE_PRIVATE);
                int idu=preferencias.getInt("idu", 0);

                TextView msg = (TextView) findViewById(R.id.messageText);

                // An idu of 0 means no account, so nothing is sent and the message is shown in
                // red.
                if(idu == 0){
                    msg.setText("Debe registrarse para usar esta opción, disponible en el menú");
                    msg.setTextColor(ContextCompat.getColor(Configuracion.this, R.color.rojo));
                }else{
                    BaseDeDatos bd= new BaseDeDatos(Configuracion.this);
                    SQLiteDatabase db= bd.getWritableDatabase();
                    // Each row becomes name, notes, date and publica joined by tabs and ended by a
                    // newline; a null column appears as the text "null", and an empty table gives
                    // an empty body.
                    Cursor c = db.rawQuery("SELECT nombre, notas, fecha, publica FROM listas_enc" , null);
                    String listas = "";
                    c.moveToFirst();
                    while (!c.isAfterLast()){
                        listas += c.getString(0) + "\t" + c.getString(1) + "\t" + c.getString(2) + "\t" + c.getString(3) + "\n";
                        c.moveToNext();

                    }
                    c.close();
                    db.close();

                    // The text is posted under the user's email as the id, like the database
                    // backup.
                    Request request = new Request.Builder()
                            .url("http://www.backup-server.example/www/aves/respaldo/salvarlistas.php?id="+Uri.encode(correo))
                            .post(RequestBody.create(MEDIA_TYPE_MARKDOWN, listas))
                            .build();

                    OkHttpClient client = new OkHttpClient();
                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call,final IOException ex) {
                            // A connection failure is only logged, so the message view keeps its
                            // earlier text.
                            System.out.println("Configuracion: Error en conexión");
                        }

                        @Override
                        public void onResponse(Call call,Response response) throws IOException {
                            if (!response.isSuccessful()) {
                                System.out.println("Configuracion Error: " + response);
                                response.close();
                            }else {
                                // The server's reply is shown exactly as received, with no success
                                // check.
                                resultado = response.body().string();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        msg.setText(resultado);
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }
}
