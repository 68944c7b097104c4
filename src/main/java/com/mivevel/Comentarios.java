/*
 * Feedback form: on each send click, the email and message are read, checked for presence and
 * email format, and posted as form fields with OkHttp. The callback shows the server's reply text
 * or a connection error in msj on the main thread. Red text marks errors, and blue marks progress
 * or the reply.
 */
package com.mivevel;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Comentarios extends Activity {
    /**
     * Read from the fields on each click, so edits made after a failed send are picked up.
     */
    private String correo, mensaje;
    /**
     * Written on the OkHttp thread and read in the Runnable on the main thread.
     */
    private String str;
    private TextView msj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comentarios);

        TextView txtcorreo = (TextView) findViewById(R.id.txtcorreo);
        TextView txtmensaje = (TextView) findViewById(R.id.txtmensaje);
        msj = (TextView) findViewById(R.id.COMmsj);

        final Button btn_enviar = (Button) findViewById(R.id.btn_enviar);

        btn_enviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                correo = txtcorreo.getText().toString();
                mensaje = txtmensaje.getText().toString();
                // Validation uses the trimmed address, but the untrimmed one is sent.
                boolean valido = funciones.isEmailValid(correo.trim());

                // The empty check comes first, so an empty field gives the missing-fields message
                // even if the email is also invalid; a field of only spaces does not count as
                // empty here.
                if (correo.equals("") || mensaje.equals("")) {
                    msj.setTextColor(Color.parseColor("#e25e5c"));
                    // Size is set only on error paths, so later messages keep the enlarged size
                    // once an error has been shown.
                    msj.setTextSize(20);
                    msj.setText("Faltan campos que rellenar");
                } else {
                    if (valido) {
                        msj.setTextColor(Color.parseColor("#3390FF"));
                        msj.setText("Enviando correo");
                        // The button stays disabled from here on, even after the reply, so each
                        // opening of the screen sends at most once (unless the sending fails).
                        btn_enviar.setEnabled(false);
                        OkHttpClient clienten = new OkHttpClient();

                        // correo and mensaje are the field names the server receives.
                        RequestBody formBuilder = new FormBody.Builder()
                                .add("correo", correo)
                                .add("mensaje", mensaje)
                                .build();

                        // enqueue returns at once, so the click handler finishes before any reply
                        // arrives.
                        clienten.newCall(new okhttp3.Request.Builder()
                                .url("http://www.comentarios.example/www/fcm/registro.php?m=comentarios")
                                .post(formBuilder).build())
                                .enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        // Nothing was sent: the failure is shown and the button lets the user try again.
                                        System.out.println("Estadisticas Visita: Sin Conexión");
                                        Comentarios.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                msj.setTextColor(Color.parseColor("#e25e5c"));
                                                msj.setText("Compruebe su conexión a internet");
                                                btn_enviar.setEnabled(true);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        // OkHttp calls onResponse for any HTTP status, so the body
                                        // of an error page is shown just like a normal reply.
                                        str = response.body().string();

                                        Comentarios.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                msj.setTextColor(Color.parseColor("#3390FF"));
                                                msj.setText(str);
                                                // The button is already disabled; this keeps it off
                                                // after a reply.
                                                btn_enviar.setEnabled(false);
                                            }
                                        });
                                    }
                                });
                    } else {
                        msj.setTextColor(Color.parseColor("#e25e5c"));
                        msj.setTextSize(20);
                        msj.setText("Correo no válido");
                    }

                }
            }
        });
    }
}
