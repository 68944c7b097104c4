/*
 * Sends usage and error reports to the app's server as OkHttp form POSTs. nuevo copies user and
 * app details from MainActivity's static fields into this class's static fields and posts them
 * with the device model and maker. It must run before errores, which appends the stored email,
 * version and token to each report. Every call is enqueued, so each method returns before its
 * reply arrives; replies are only printed and kept in the shared respuesta field.
 */
package com.mivevel;

import android.os.Build;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class estadisticas {
  /**
   * Static and shared by every method and callback: each reply overwrites respuesta, and the user
   * fields stay null or 0 until nuevo fills them.
   */
  private static String respuesta, TOKEN, appname, correo, nombre;
  private static int version, uid;

  public estadisticas() {
  }
  /**
   * Returns respuesta as it stands when the method ends. That is the reply stored by an earlier
   * callback, null on the first call, because this request's callback runs later on an OkHttp
   * thread.
   */
  public static String nuevo (String token) {
    appname=MainActivity.APP_NAME;
    correo = MainActivity.CORREO;
    nombre = MainActivity.NOMBRE;
    uid = MainActivity.UID;
    version = MainActivity.VERSION;
    TOKEN = MainActivity.TOKEN;
    // Build.MODEL and Build.MANUFACTURER identify the device in the registration form.
    String modelo = Build.MODEL;
    String marca = Build.MANUFACTURER;
    OkHttpClient client = new OkHttpClient();
    RequestBody formBody = new FormBody.Builder()
            .add("token", token)
            .add("app",appname)
            .add("version",String.valueOf(version))
            .add("modelo", modelo)
            .add("marca", marca)
            .add("correo",correo)
            .add("nombre",nombre)
            .add("idu",String.valueOf(uid))
            .build();
    Request request = new Request.Builder()
            .url("http://servidor.example/www/fcm/registro.php?m=nuevo")
            .post(formBody)
            .build();
    client.newCall(request).enqueue(new Callback() {
      @Override public void onFailure(Call call, IOException e) {
        System.out.println("Estadisticas Nuevo: Error de Conexión");
      }
      @Override public void onResponse(Call call, Response response) throws IOException {
        respuesta = response.body().string();
        System.out.println("Estadisticas Nuevo: " + respuesta);
      }
    });
    return respuesta;
  }
  /**
   * Posts one bird id and always returns ""; the reply is only printed and stored in respuesta.
   */
  public static String aves_mas_visitada (String id) {
    OkHttpClient client = new OkHttpClient();
    RequestBody formBody = new FormBody.Builder()
            .add("id", id)
            .build();
    Request request = new Request.Builder()
            .url("http://servidor.example/www/fcm/registro.php?m=amv")
            .post(formBody)
            .build();
    client.newCall(request).enqueue(new Callback() {
      @Override public void onFailure(Call call, IOException e) {
        System.out.println("Estadisticas Aves Mas Visitada: Error de Conexión");
      }
      @Override public void onResponse(Call call, Response response) throws IOException {
        respuesta = response.body().string();
        System.out.println("Estadisticas Aves Mas Visitada: " + respuesta);
      }
    });
    return "";
  }
  /**
   * Posts the searched word and always returns ""; the reply is only printed and stored in
   * respuesta.
   */
  public static String aves_buscar (String palabra) {
    OkHttpClient client = new OkHttpClient();
    RequestBody formBody = new FormBody.Builder()
            .add("palabra", palabra)
            .build();
    Request request = new Request.Builder()
            .url("http://servidor.example/www/fcm/registro.php?m=busqueda")
            .post(formBody)
            .build();
    client.newCall(request).enqueue(new Callback() {
      @Override public void onFailure(Call call, IOException e) {
        System.out.println("Estadisticas Aves Mas Buscada: Error de Conexión");
      }
      @Override public void onResponse(Call call, Response response) throws IOException {
        respuesta = response.body().string();
        System.out.println("Estadisticas Aves Mas Buscada: " + respuesta);
      }
    });
    return "";
  }
  /**
   * Before nuevo has run, string concatenation writes correo and TOKEN as "null" and version as 0
   * into the report text.
   */
  public static String errores(String detalle) {
    OkHttpClient client = new OkHttpClient();
    RequestBody formBody = new FormBody.Builder()
            .add("error", detalle +
                    "\n Correo: " +correo +
                    "\n Versión: "+version+
                    "\n Token: "+TOKEN).build();
    Request request = new Request.Builder()
            .url("http://servidor.example/www/fcm/registro.php?m=error")
            .post(formBody)
            .build();
    client.newCall(request).enqueue(new Callback() {
      @Override public void onFailure(Call call, IOException e) {
        System.out.println("Estadisticas Errores: Error de Conexión");
      }
      @Override public void onResponse(Call call, Response response) throws IOException {
        respuesta = response.body().string();
        System.out.println("Estadisticas Errores: " + respuesta);
      }
    });
    return "";
  }
}
