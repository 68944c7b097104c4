/*
 * Lets a signed-in user pull their list of bird ids from the server into the local table milista
 * (import) or push the local list up (export). onCreate checks connectivity and the stored correo
 * and clave in the "usuario" preferences, which the login screen writes, and calls finish() when
 * either check fails. Importar and Exportar are button handlers that each start an AsyncTask. Both
 * tasks share the activity's pd dialog and close the screen when they complete.
 */
package com.mivevel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Sincroniza extends Activity {
	
	// Progress Dialog
	ProgressDialog pd;
	private Context context;
	
	/**
	 * Static progress text such as "3 de 10", written on the background thread and read inside the
	 * Runnable posted to the UI thread.
	 */
	public static String msj = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		/*
		 * Desactivo el título de arriba.
		 */
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Runs after requestWindowFeature, because Android only accepts window features before
		// content is added.
		setContentView(R.layout.sincronizar);
		
		// Kept so the inner tasks can build their ProgressDialog on this activity.
		context = this;
		
		if (!(funciones.HayConeccion(this)))
		{
			Toast.makeText(getApplicationContext(),
					"Compruebe su conexi" + '\u00f3' + "n a internet",
					Toast.LENGTH_SHORT).show();
			finish();
		}
		
		SharedPreferences prefs = getSharedPreferences("usuario", Context.MODE_PRIVATE);
		String correo = prefs.getString("correo", null);
		String clave = prefs.getString("clave", null);
		if (correo == null)
		{
			Toast.makeText(getApplicationContext(),
					"Debe entrar/registrarse para usar esta funci" + '\u00f3' + "n",
					Toast.LENGTH_SHORT).show();
			finish();
		}
		if (clave == null)
		{
			Toast.makeText(getApplicationContext(),
					"Debe entrar/registrarse para usar esta funci" + '\u00f3' + "n",
					Toast.LENGTH_SHORT).show();
			finish();
		}
		
	}
	
	/**
	 * Sends the stored email and password in mode s; Uri.encode escapes characters such as '@' and
	 * '&' so they cannot break the query string.
	 */
	public void Importar(View v) {
		SharedPreferences prefs = getSharedPreferences("usuario", Context.MODE_PRIVATE);
		final String correo = prefs.getString("correo", "");
		final String clave = prefs.getString("clave", "");
		
		new Conectar().execute("http://birds.example/xcode.php?m=s&u="+Uri.encode(correo)+"&c="+Uri.encode(clave));
	}
	
	public void Exportar(View v) {
		SharedPreferences prefs = getSharedPreferences("usuario", Context.MODE_PRIVATE);
		// The user id saved at login, or 0 if none was stored, which then matches no rows.
		int idu = prefs.getInt("idu", 0); 
		final String nombre = prefs.getString("nombre", "");
		
		final ArrayList<String> idaves = new ArrayList<String>();
		
		BaseDeDatos admin = new BaseDeDatos(this);
		SQLiteDatabase db = admin.getWritableDatabase();
	  	Cursor c1 = db.rawQuery("SELECT id_a from milista where id_u='"+idu+"'", null);
	  	try {
		    c1.moveToFirst();
		    while ( !c1.isAfterLast() ) {
		    	idaves.add(c1.getString(0));
				c1.moveToNext();
		    }
		} finally {
			c1.close();
			db.close();
		}
	  	
	  	// Packs the user id, name and ids into one string, e.g. idu 7, nombre "N" and ids 3 and 5
	  	// give "7[N[3, 5]".
	  	String strListC = idu+"["+nombre+idaves.toString();
		
	  	// Encodes the payload for the query string; brackets, commas and spaces become percent
	  	// escapes.
	  	String urlEncodedString = Uri.encode(strListC , "utf-8");
	  	
	  	new Exportar().execute("http://birds.example/xcode.php?m=exp&d="+urlEncodedString);
	}
	
	/**
	 * Import task: downloads the list, rewrites the matching milista rows and returns the number
	 * of ids, or null on any failure.
	 */
	class Conectar extends AsyncTask<String, Integer, String> {
		
		@Override
	    protected void onPreExecute() {
	        pd = new ProgressDialog(context);
	        pd.setMessage("Por favor espere.");
	        pd.setTitle("Procesando");
	        // Unlike the export dialog, this one can be dismissed by the user.
	        pd.setCancelable(true);
	        pd.setIndeterminate(true);
	        pd.show();
	    }
		
		@Override
		protected String doInBackground(String... params) {
			
			String resultado = null;
			
			try{
				String id_usuario = null; 
				
				OkHttpClient client = new OkHttpClient();
			    Request request = new Request.Builder().url(params[0]).build(); 
			    Response response = null;
			    String res = "";
			    
			    try {
			    	response = client.newCall(request).execute();
					// A non-2xx reply is closed and thrown into the catch below, which leaves res
					// empty.
					if (!response.isSuccessful()){
						response.close();
						throw new IOException("Unexpected code " + response);
					}
					res = response.body().string();
				} catch (IOException e) {
					e.printStackTrace();
				}
			    
				// The reply must be "userId#id,id,...", e.g. "12#3,5" splits into "12" and "3,5";
				// an empty reply or "12#" gives fewer than two tokens.
				StringTokenizer totalImport = new StringTokenizer(res,"#");
				System.out.println("AV dice (Total Importar): "+totalImport.countTokens());
				
				// Any other token count returns null, which onPostExecute reports as an error.
				if (totalImport.countTokens() != 2){
					return resultado;
				}
				
				// Asigno el id del usuario a su respectiva variable y el resto al String.
				id_usuario = totalImport.nextToken();
				res = totalImport.nextToken();
				
				// StringTokenizer skips empty pieces, so "3,,5" counts 2 ids; that count becomes
				// the returned result.
				StringTokenizer st = new StringTokenizer(res,",");
				int totalRecords = st.countTokens();
				resultado = String.valueOf(totalRecords);
				
				int contar = 0;
				//Objeto con estructura de datos
				BaseDeDatos admin = null;
				SQLiteDatabase db = null;
				String id_ave = null;
				ContentValues nuevoRegistro = null;
				
						// Each id opens and closes its own database connection.
						while(st.hasMoreElements())
						{
							//Abrimos una conexión en modo escritura.
		            	    admin = new BaseDeDatos(Sincroniza.this);
		            	    db = admin.getWritableDatabase();
		            	    
		            	    id_ave = st.nextToken();
		            	    System.out.println("Ave: "+id_ave);
		            	    
		            	    // The delete matches only id_a, so a row holding this id under another
		            	    // id_u is dropped before the pair is inserted for the downloaded user
		            	    // id.
		            	    db.delete("milista", "id_a=?", new String[]{id_ave});
		            	    
		            	    nuevoRegistro = new ContentValues();
		            	    nuevoRegistro.put("id_u", id_usuario);
		            	    nuevoRegistro.put("id_a", id_ave);
		            	    
		            	    db.replace("milista", null, nuevoRegistro);
		            	    
		            	    db.close();
		            	    
		            	    contar++;
		            	    
		            	    msj = contar+" de "+totalRecords;
		            	    
		            	    //Para actualizar el texto en el diálogo
		            	    runOnUiThread(new Runnable() {
		            	        public void run() {
		            	        	pd.setMessage(msj);
		            	        }
		            	    });
						}
			}catch(Exception ex)
			{
				resultado = null;
			}			
			
			return resultado;
		}
		
		@Override
	    protected void onPostExecute(String cadena){
			
			// Both branches dismiss the dialog and close the screen; the error branch always shows
			// "Error (null)".
			if (cadena != null){
				Toast.makeText(getApplicationContext(), "Datos actualizados ("+cadena+")",
						Toast.LENGTH_SHORT).show();
				
				pd.dismiss();
				finish();
			}else{
				Toast.makeText(getApplicationContext(), "Error ("+cadena+")",
						Toast.LENGTH_SHORT).show();
				
				pd.dismiss();
				finish();
			}
			
		}
		
	}
	
	/**
	 * Export task: sends the packed list and returns the reply body, or "" when the request fails.
	 */
	class Exportar extends AsyncTask<String, String, String> {
		
		@Override
	    protected void onPreExecute() {
	        pd = new ProgressDialog(context);
	        pd.setMessage("Por favor espere.");
	        pd.setCancelable(false);
	        pd.setIndeterminate(true);
	        pd.show();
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
			// Shows the server's reply text as is, or an empty toast after a failure.
			Toast.makeText(getApplicationContext(), cadena,
					Toast.LENGTH_SHORT).show();
			
			pd.dismiss();
			
			finish();
		}
		
	}
}
