/*
 * Form where the user enters a name and an email. Aceptar saves both to the "usuario" preferences
 * once the email passes funciones.isEmailValid. When a login user id exists and the name is not
 * empty, it also sends the name to the server in mode an and sets the flag enviarnombre.
 */
package com.mivevel;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SusDatos extends Activity {
	
	TextView txtnombre;
	TextView txtcorreo;
	private String nombre;
	private String correo;
	
	@Override
	public void onCreate (Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.susdatos);
		
	}
	
	/**
	 * The email is trimmed before it is checked and stored; the name is kept exactly as typed.
	 */
	public void Aceptar(View v) {
		
		txtnombre = (TextView) findViewById(R.id.txtnombre);
		nombre = txtnombre.getText().toString();
		
		txtcorreo = (TextView) findViewById(R.id.txtcorreo);
		correo = txtcorreo.getText().toString();
		correo = correo.trim();
		
		Boolean ie = funciones.isEmailValid(correo);
        if (ie)
        {
        	SharedPreferences prefs = getApplicationContext().getSharedPreferences("usuario", Context.MODE_PRIVATE);
        	SharedPreferences.Editor editor = prefs.edit();
    		editor.putString("nombre", nombre);
    		editor.putString("correo", correo);
    		editor.commit();
			
			Toast.makeText(getApplicationContext(),
					"Su nombre fue guardado",
					Toast.LENGTH_SHORT).show();
			
			// idu is written by the login screen; 0 means no login has succeeded.
			int id_usuario = prefs.getInt("idu", 0);
			
			if (id_usuario > 0 && !nombre.equals(""))
			{
				new Conectar().execute("http://birds.example/xcode.php?m=an&n="+Uri.encode(nombre)+"&uid="+id_usuario);
				
				// Set as soon as the request starts, whatever the request's outcome.
				editor.putInt("enviarnombre", 1);
				editor.commit();
			}
			
			// The screen closes right away while the request keeps running; its result is ignored.
			finish();
			
        }
        else
        {
        	mensajes.mensaje("El correo no es válido", "Error", this);
        }
	}
	
	/**
	 * Returns the reply body, or null on a network or non-2xx failure.
	 */
	class Conectar extends AsyncTask<String, String, String> {
		
		@Override
	    protected void onPreExecute() {
	    }
		
		@Override
		protected String doInBackground(String... params) {
			String result = null;
			OkHttpClient client = new OkHttpClient();
		    Request request = new Request.Builder().url(params[0]).build(); 
		    Response response = null;
		    
		    try {
		    	response = client.newCall(request).execute();
				if (!response.isSuccessful()){
					response.close();
					throw new IOException("Unexpected code " + response);
				}

				result = response.body().string();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return result;
		}
		
		@Override
	    protected void onPostExecute(String cadena){
		}
	}
}
