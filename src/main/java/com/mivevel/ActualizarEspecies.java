/*
 * Downloads a JSON array of species records and writes each one into the local datos table,
 * updating rows whose id already exists and inserting the rest, while showing progress and the new
 * names on screen. onCreate shows the last update time from the usuario preferences, reads the app
 * version and the optional msj and act intent extras, and starts a download when either extra is
 * non-empty; actualizartodo starts one on demand. Conectar fetches and writes on a background
 * thread and passes status text to the UI thread through the static msj and msjn strings. On
 * success onPostExecute saves the current time under actualizo, which the next onCreate displays.
 */
package com.mivevel;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.parser.JSONParser;

public class ActualizarEspecies extends Activity {

	JSONParser jParser;
	String str = "";

	//TXT MENSAJE
	TextView txtmsj;

	/**
	 * Colour strings for Color.parseColor: rojo is used for the automatic message, and
	 * onPostExecute repeats both values as literals for errors and success.
	 */
	public String rojo = "#ff0000";
	public String azul = "#00b6ff";

	private Context context;

	private TextView txtnuevasespecies;

	private ProgressBar espere;

	/**
	 * Static so the background loop and the UI Runnable share them: msj holds the latest updated
	 * species, and msjn collects one line per inserted species and is cleared when each download
	 * starts.
	 */
	public static String msj;
	public static String msjn;
	/**
	 * Set for each record to the id stored in datos, or 0 when the id is absent; a positive value
	 * selects update over insert.
	 */
	int res;

	private String versionapp;

	private String mensaje = null;
	private String actDb = null;
	
	String logAves = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actualizar_especies);
		
		context = this;

		//ULT ACTUALIZACION
		final TextView ultact = (TextView) findViewById(R.id.txtultact);
		SharedPreferences pref_usuario = getSharedPreferences("usuario", Context.MODE_PRIVATE);
		// Shows an empty date after the colon until a download has succeeded once.
		ultact.setText("Ult actualizaci\u00f3n: " + pref_usuario.getString("actualizo", ""));

		setTitle("Actualizar datos");

		//MENSAJES
		txtmsj = (TextView) findViewById(R.id.actmsj);
		txtmsj.setText("");

		txtnuevasespecies = (TextView) findViewById(R.id.txtnuevasespecies);
		txtnuevasespecies.setText("");

		espere = (ProgressBar) findViewById(R.id.espere);
		espere.setVisibility(View.INVISIBLE);

		// Obtenemos el manager de paquetes del pm (Package manager)
		PackageManager manejador = context.getPackageManager();

		// Obtenemos la información del paquete de nuestra app
		// (this.getPackageName()), sin obtener información adicional
		// (el 0 del final)
		PackageInfo informacion = null;

		try {
			// Flag 0 asks for no extra package data; only versionName is used, as the v parameter
			// of every request.
			informacion = manejador.getPackageInfo(context.getPackageName(), 0);

		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();

		}

		// Obtenemos la versión desde la información del paquete
		versionapp = informacion.versionName;

		//=========================================================================
		//MENSAJE AUTOMATICO DE ACTUALIZACIONES
		//=========================================================================

		//MENSAJE AUTOMATICO
		Bundle extras = getIntent().getExtras();

		// Missing extras or keys become empty strings, so the equals checks below need no null
		// tests.
		if (extras != null) {
			mensaje = extras.getString("msj");
			actDb = extras.getString("act");

			if (mensaje == null) {

				mensaje = "";

			}

			if (actDb == null) {

				actDb = "";

			}

		} else {

			mensaje = "";
			actDb = "";

		}

		// If both extras are non-empty, two Conectar tasks start and both write the same ids.
		if (mensaje.equals("") == false) {

			txtmsj.setText(mensaje);
			txtmsj.setTextColor(Color.parseColor(rojo));

			//ACTUALIZAR VERSION
			new Conectar().execute("https://species-data.example/xcode.php?m=actEsp&v=" + versionapp);

		}

		if (actDb.equals("") == false) {

			//ACTUALIZAR VERSION
			new Conectar().execute("https://species-data.example/xcode.php?m=actEsp&v=" + versionapp);

		}

	}

	//ACTUALIZAR TODOS LOS DATOS
	public void actualizartodo(View view) {

		// Takes a View so it can serve as a click handler; starts the same download as the
		// automatic path.
		new Conectar().execute("https://species-data.example/xcode.php?m=actEsp&v=" + versionapp);

	}

	class Conectar extends AsyncTask<String, String, String> {

		/**
		 * Count of the parsed array, shown by onPostExecute; stays 0 if the request or parsing
		 * fails first.
		 */
		private int total;

		@Override
		protected void onPreExecute() {
			setTitle("Solicitando datos");
			espere.setVisibility(View.VISIBLE);

		}

		/**
		 * Returns "1" once every record is written, null on a JSON error, or the exception message
		 * otherwise; an error stops the loop, and records written before it stay in the table.
		 */
		protected String doInBackground(String... url) {

			msjn = "";
			
			try {

				//LEER datos DE LA NUBE
				final OkHttpClient client = new OkHttpClient();

				Request request = new Request.Builder().url(url[0]).build();

				Response response = client.newCall(request).execute();
				// A non-success status closes the response and reaches the generic catch, so its
				// message becomes the result.
				if (!response.isSuccessful()) {
					response.close();
					throw new IOException("Unexpected code " + response);
				}

				// The body must be a top-level array, and each element must have every key read
				// below, or getString throws JSONException.
				JSONArray json = new JSONArray(response.body().string());

				total = json.length();

				for (int i = 0; i < total; i++) {

					JSONObject jsonObject = json.getJSONObject(i);

					String id = jsonObject.getString("id");
					String cientifico = jsonObject.getString("nombre_cientifico");
					String ingles = jsonObject.getString("nombre_ingles");
					String comun = jsonObject.getString("nombre_comun");
					// Key and column are both spelled famillia.
					String familia = jsonObject.getString("famillia");
					String diagnostica = jsonObject.getString("des_diagnostica");
					String distribucion = jsonObject.getString("distribucion_cr");
					String nido = jsonObject.getString("nido");
					String familia_detalle = jsonObject.getString("familia_detalle");

					// Opened once the object is read, so a missing key leaves no database open.
					BaseDeDatos helper = new BaseDeDatos(ActualizarEspecies.this);
					// Obtenemos el repositorio de datos. Modo escritura.
					SQLiteDatabase db = helper.getWritableDatabase();

					ContentValues cad = new ContentValues();
					cad.put("nombre_cientifico", cientifico);
					cad.put("nombre_ingles", ingles);
					cad.put("nombre_comun", comun);
					cad.put("famillia", familia);
					cad.put("des_diagnostica", diagnostica);
					cad.put("distribucion_cr", distribucion);
					cad.put("nido", nido);
					cad.put("familia_detalle", familia_detalle);

					Cursor cursor = db.rawQuery("SELECT id FROM datos WHERE id=?", new String[] { id });
					cursor.moveToFirst();

					//se reinicia para cada especie
					res = 0;

					if (cursor.getCount() > 0) {

						if (cursor != null) {
							// For a stored row with id 42, res becomes 42 and the record is
							// updated.
							res = cursor.getInt(0);
						}
					}

					if (res > 0) {

						// Actualizamos
						db.update("datos", cad, "id=?", new String[] { id });

						msj = "Actualizando: " + cientifico + " "  + id;

						System.out.println("Actualiza: " + cientifico + " --- " + id);

					} else {

						//nuevo
						cad.put("id", id);
						db.insert("datos", null, cad);

						System.out.println("Nuevo: " + cientifico + " --- " + id);

						// Only inserts are listed, so two new species give "Nuevo: A\nNuevo: B\n".
						msjn = msjn + "Nuevo: " + cientifico + "\n";

						db.close();
						cursor.close();

					}

					// Posted once per record; the Runnable reads the static strings when it runs,
					// so it may show a later record's text, and it hides the spinner after the
					// first record.
					ActualizarEspecies.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {

							txtmsj.setText(msj);
							txtnuevasespecies.setText(msjn);

							//Mensaje
							espere.setVisibility(View.INVISIBLE);
							setTitle("¡Datos recibidos!");

						}
					});

					db.close();

					cursor.close();

				}//FOR

			} catch (JSONException e1) {
				e1.printStackTrace();
				return null;
			} catch (Exception e) {

				return String.valueOf(e.getMessage());
			}

			return "1";
		}

		//DESPUES DE EJECUTAR
		protected void onPostExecute(String result) {

			// The success value is the literal "1" from doInBackground; e.g. 2 records show "2
			// datos actualizados", and the time is saved as yyyy-MM-dd HH:mm:ss.
			if (result == "1") {

				txtmsj.setTextColor(Color.parseColor("#00b6ff"));
				txtmsj.setText(total + " datos actualizados");

				Date Ahora = new GregorianCalendar().getTime();

				//se crea el formato de fecha y hora
				SimpleDateFormat dateFor = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

				//se formatea la fecha actual
				String fechaFor = dateFor.format(Ahora.getTime());

				// Estamos en el contexto de una actividad, se obtiene un editor para
				// las preferencias compartidas
				SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("usuario", Context.MODE_PRIVATE).edit();

				// Guarda los valores
				editor.putString("actualizo", fechaFor);

				// Guarda todo de una vez
				editor.commit();

			} else {

				txtmsj.setTextColor(Color.parseColor("#ff0000"));
				// A null result is shown as "Error (null)".
				txtmsj.setText("Error (" + result + ")");
			}

		}
	}

	//Salvar archivo
	private void writeToFile(String data, Context context) {
		// Writes to logActualizarAves.txt in app-private storage; MODE_PRIVATE replaces earlier
		// content, and a failed write is only logged.
		try {
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput("logActualizarAves.txt", Context.MODE_PRIVATE));
			outputStreamWriter.write(data);
			outputStreamWriter.close();
		}
		catch (IOException e) {
			Log.e("Exception", "File write failed: " + e.toString());
		} 
	}

}
