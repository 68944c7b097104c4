/*
 * Account screen: it pre-fills the email and password from the "usuario" preferences. entrar sends
 * both in mode e through Conectar1, and a positive integer reply is stored as idu along with
 * correo and clave, which Sincroniza and SusDatos read later. registrar (mode r) and recuperar
 * (mode re) send only the email through Conectar, which shows the server's reply text in a dialog.
 * Each action first requires funciones.isEmailValid on the trimmed email.
 */
package com.mivevel;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Usuario extends Activity {
	
	EditText txtusuario;
	EditText txtclave;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usuario);
		
		// On no connection the screen is closed, though the pre-fill below still runs.
		if (!(funciones.HayConeccion(this)))
		{
			Toast.makeText(getApplicationContext(),
					"Compruebe su conexi" + '\u00f3' + "n a internet",
					Toast.LENGTH_SHORT).show();
			finish();
		}
		
		TextView n = (TextView) findViewById(R.id.txtUusuario);
		TextView c = (TextView) findViewById(R.id.txtUclave);
 
		SharedPreferences prefs = getSharedPreferences("usuario", Context.MODE_PRIVATE);
		// Defaults to empty text when nothing has been saved yet.
		n.setText(prefs.getString("correo", ""));
		c.setText(prefs.getString("clave", ""));
	}
	
	public void entrar(View v) {
		
		txtusuario= (EditText) findViewById(R.id.txtUusuario);
		txtclave = (EditText) findViewById(R.id.txtUclave);
		
		String strEmail = txtusuario.getText().toString().trim();
		Boolean ie = funciones.isEmailValid(strEmail);
        if (ie)
        {
        	String u = txtusuario.getText().toString();
        	String c = txtclave.getText().toString();
        	// The email and password travel as query parameters, with Uri.encode escaping reserved
        	// characters.
        	new Conectar1().execute("http://birds.example/xcode.php?m=e&u="+Uri.encode(u)+"&c="+Uri.encode(c));
        }
        else
        {
        	mensajes.mensaje("Correo no v" + '\u00e1' + "lido", "Error", Usuario.this);
        }
		
	}
	
	public void registrar(View v) {
		
		txtusuario = (EditText) findViewById(R.id.txtUusuario);
		
		String strEmail = txtusuario.getText().toString().trim();
		Boolean ie = funciones.isEmailValid(strEmail);
        if (ie)
        {
        	String u = txtusuario.getText().toString();
			new Conectar().execute("http://birds.example/xcode.php?m=r&u="+Uri.encode(u));
        }
        else
        {
        	mensajes.mensaje("Correo no v" + '\u00e1' + "lido", "Error", Usuario.this);
        }
		
	}
	
	public void recuperar(View v) {
		
		txtusuario = (EditText) findViewById(R.id.txtUusuario);
		
		String strEmail = txtusuario.getText().toString().trim();
		Boolean ie = funciones.isEmailValid(strEmail);
        if (ie)
        {
        	String u = txtusuario.getText().toString();
			new Conectar().execute("http://birds.example/xcode.php?m=re&u="+Uri.encode(u));
        }
        else
        {
        	mensajes.mensaje("Correo no v" + '\u00e1' + "lido", "Error", Usuario.this);
        }
		
	}
	
	/**
	 * Login task; its result is "" on a network or non-2xx failure.
	 */
	class Conectar1 extends AsyncTask<String, String, String> {
		
		@Override
	    protected void onPreExecute() {
	        Toast.makeText(Usuario.this.getApplicationContext(), "Solicitando datos, por favor espere...",
					Toast.LENGTH_SHORT).show();
	    }
		
		@Override
		protected String doInBackground(String... params) {
			String result = "";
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
			// Una respuesta vacía o no numérica cuenta como datos incorrectos.
			int idu;
			try {
				// Surrounding whitespace is removed first, so "42\n" gives 42, while "-1" parses
				// but fails the check below.
				idu = Integer.parseInt(cadena.trim());
			} catch (NumberFormatException e) {
				idu = 0;
			}
			if (idu > 0)
			{
				// The fields are read again at completion, so the values stored are whatever is in
				// them now.
				EditText txtusuario = (EditText)findViewById(R.id.txtUusuario);
				EditText txtclave = (EditText)findViewById(R.id.txtUclave);
				String u = txtusuario.getText().toString();
				String c = txtclave.getText().toString();
				SharedPreferences prefs = getApplicationContext().getSharedPreferences("usuario", Context.MODE_PRIVATE);
            	SharedPreferences.Editor editor = prefs.edit();
            	editor.putString("correo", u); 
            	editor.putString("clave", c);
            	// Any positive id counts as a successful login; this is the idu
            	// Sincroniza.Exportar and SusDatos check.
            	editor.putInt("idu", idu);
            	editor.commit();
            	mensajes.mensaje("Entro correctamente!", "Exito", Usuario.this);
			}
			else
			{
				mensajes.mensaje("Datos incorrectos!", "Error", Usuario.this);
			}
		}
	}
	
	/**
	 * Shared by registrar and recuperar; it returns "" on failure.
	 */
	class Conectar extends AsyncTask<String, String, String> {
		
		@Override
	    protected void onPreExecute() {
	        Toast.makeText(Usuario.this.getApplicationContext(), "Solicitando datos, por favor espere...",
					Toast.LENGTH_SHORT).show();
	    }
		
		@Override
		protected String doInBackground(String... params) {
			String result = "";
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
			// An empty result also covers a non-2xx reply; any non-empty body is shown under the
			// title "Exito".
			if (cadena.equals(""))
				mensajes.mensaje("Compruebe su conexi" + '\u00f3' + "n a internet", "Error", Usuario.this);
			else
				mensajes.mensaje(cadena, "Exito", Usuario.this);
		}
	}
}
