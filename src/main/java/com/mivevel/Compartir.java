/*
 * Builds and sends a sighting report for one species: the species name and id come from the
 * launching intent, the date from a picker that defaults to today, the coordinates from a GPS
 * listener, and the picture from the device's picker, with the user's comment alongside. The
 * listener keeps writing the latest fix into static strings, and ObtenerGPS copies them into the
 * form only when the user asks. onActivityResult puts the picture's path in the txtimg view, and
 * enviaravistamiento reads it back to attach the file to a multipart POST. Location updates start
 * in onCreate, or after the permission is granted, and stop in onDestroy.
 */
package com.mivevel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Calendar;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Compartir extends Activity {
	private Button btnsubir;

	//Datos ofrecidos desde la opcion donde se muestra la descripcion de la especie
	String cientifico=null, id=null;
	TextView txtesp;

	/**
	 * The listener fills these from each fix: alt is the altitude and error the accuracy, both in
	 * meters and truncated to int, and vel is the speed in km/h.
	 */
	int alt, msat, error,nsat;
	double vel;

	TextView txtnombre;

	File foto;
	private String datos;

	private TextView fecha;
	private Button caFecha;
	private int year;
	private int month;
	private int day;
	private Context context;
	static Location location_B;
	static Location location_A;
	LocationManager lm;
	MiLocationListener mlistener;
	/**
	 * These are static, so every instance shares the last fix; lat stays null until the first
	 * onLocationChanged, and ObtenerGPS checks that.
	 */
	public static String loc, lon, lat;
	ProgressDialog pd;
	private ProgressBar progreso;

	/**
	 * The same id links showDialog in the date button's handler to the case in onCreateDialog.
	 */
	static final int DATE_PICKER_ID = 1111;

	/**
	 * Stores the picked date and shows it as year-month-day; month + 1 is needed because
	 * DatePicker months start at 0, and nothing is zero-padded, so March 5 shows as year-3-5.
	 */
	private DatePickerDialog.OnDateSetListener pickerListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
			year = selectedYear;
			month = selectedMonth;
			day = selectedDay;

			fecha.setText(new StringBuilder().append(year)
					.append("-").append(month + 1).append("-").append(day));
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.compartir);
		if(!funciones.HayConeccion(this)){
			Toast.makeText(getApplicationContext(), "Compruebe su conexión a internet", Toast.LENGTH_SHORT).show();
			finish();
		}
		context = this;

		progreso = (ProgressBar)this.findViewById(R.id.progreso);
		progreso.setVisibility(View.INVISIBLE);

		fecha = (TextView) findViewById(R.id.fecha);
		caFecha = (Button) findViewById(R.id.caFecha);

		// The fields start at today's date, so the picker opens on today and the form has a date
		// even if the user never opens it.
		final Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);

		// set current date into TextView
		fecha.setText(new StringBuilder().append(year)
				.append("-").append(month + 1).append("-").append(day));
		caFecha.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showDialog(DATE_PICKER_ID);
			}
		});

		//Recupero el nombre de la especie y su id
		Bundle bundle=getIntent().getExtras();
		cientifico=bundle.getString("cientifico");
		id=bundle.getString("id");
		txtesp=(TextView) findViewById(R.id.txtespecie);
		txtesp.setText(cientifico);

		//Obtengo las coordenadas
		if(Build.VERSION.SDK_INT <= 22){
			lm = (LocationManager) getSystemService(LOCATION_SERVICE);
			mlistener = new MiLocationListener();
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,5000,5, mlistener);
		} else {
			boolean PermisoGps = (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);

			if (!PermisoGps) {
				// Request code 113 is matched in onRequestPermissionsResult, which starts the
				// updates when the user grants the permission.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 113);
			}
			lm = (LocationManager) getSystemService(LOCATION_SERVICE);
			mlistener = new MiLocationListener();
			// Without the permission the updates start once it is granted, in onRequestPermissionsResult.
			if (PermisoGps) {
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,5000,5, mlistener);
			}

		}




		Button f=(Button) findViewById(R.id.btnfoto);
		f.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Opens any image picker; request code 1 is the only one that onActivityResult
				// shows in the form.
				Intent i = new Intent();
				i.setType("image/*");
				i.setAction(Intent.ACTION_GET_CONTENT);

				startActivityForResult(Intent.createChooser(
						i, "Seleccione Foto"), 1);

			}
		});


		btnsubir = (Button) findViewById(R.id.btnenviar);

		//Cargar datos del usuario
		Context context=this;
		// The "usuario" preferences hold the profile: an empty name sends the user to SusDatos,
		// and an idu of 0 or less disables sending.
		SharedPreferences preferencias=context.getSharedPreferences("usuario", Context.MODE_PRIVATE);
		String nombre=preferencias.getString("nombre","");

		txtnombre = (TextView) findViewById(R.id.minombre);
		txtnombre.setText(nombre);

		if(txtnombre.getText().toString().matches("")){
			Toast.makeText(this, "Debe ingresar su nombre", Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(this, SusDatos.class);
			startActivity(intent);
		}

		if(preferencias.getInt("idu", 0) <= 0){
			btnsubir.setEnabled(false);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Choosing "Entrar" opens Usuario and leaves this screen open with sending disabled;
			// "Ok" closes the screen.
			builder.setMessage("Debe Entrar o Registrarse para usar esta opción, es fácil solo se ocupa un correo electrónico");
			builder.setPositiveButton("Entrar", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Compartir.this, Usuario.class);
					startActivity(intent);
				}
			});
			builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			builder.create();
			builder.show();
		}else{
			btnsubir.setEnabled(true);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(resultCode == RESULT_OK){
			//Recuperar imagen seleccionada
			String imagePath = null;
			Uri selectedImage = data.getData();
			// Asks the provider for the DATA column to get a file path; when it has no such row,
			// imagePath stays null and the copy below is used.
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				imagePath = cursor.getString(columnIndex);
			}
			if (cursor != null) {
				cursor.close();
			}
			// Documents and cloud providers give no path: the picture is copied to a file of the app.
			if (imagePath == null) {
				File copia = new File(getCacheDir(), "foto.jpg");
				// Copies in 8 KB chunks until read returns no more bytes; every pick overwrites
				// the same cache file, so only the latest picture is kept.
				try (InputStream in = getContentResolver().openInputStream(selectedImage); OutputStream out = new FileOutputStream(copia)) {
					byte[] b = new byte[8192];
					for (int n; (n = in.read(b)) > 0; ) {
						out.write(b, 0, n);
					}
					imagePath = copia.getPath();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// The path shown in txtimg is the one enviaravistamiento later uploads, so the text
			// and the preview always come from the same pick.
			if(requestCode == 1){
				TextView t=(TextView) findViewById(R.id.txtimg);
				t.setText(imagePath);
				ImageView v=(ImageView) findViewById(R.id.img);
				Bitmap b = BitmapFactory.decodeFile(imagePath);
				v.setImageBitmap(b);
			}

		}
	}

	/**
	 * Sending handler: it rereads the user id from the preferences and the species id from the
	 * intent, so both match those checked in onCreate.
	 */
	public void enviaravistamiento(View view){

		//Recuperar ID
		Context context=this;
		SharedPreferences preferencias=context.getSharedPreferences("usuario", Context.MODE_PRIVATE);
		int idu=preferencias.getInt("idu", 0);

		Bundle bundle=getIntent().getExtras();
		String idEspecie=bundle.getString("id");

		TextView d=(TextView) findViewById(R.id.txtlocalizacion);
		String local=d.getText().toString();

		TextView al=(TextView) findViewById(R.id.lat);
		TextView lo=(TextView) findViewById(R.id.lon);



		TextView t=(TextView) findViewById(R.id.txtcomentario);
		String cmt=t.getText().toString();

		String f=fecha.getText().toString();

		// "|" separates the fields, so the user's texts carry none.
		datos=local.replace("|", " ")+"|"+al.getText().toString()+","+lo.getText().toString() + "|"+cmt.replace("|", " ")+"|" + f +"|"+idu+"|"+idEspecie;

		//DEBUG
		System.out.println("AVCR dice (Datos): "+ datos);

		TextView img=(TextView) findViewById(R.id.txtimg);
		foto=new File((String) img.getText());

		// The button stays disabled until the callback runs; a failure enables it again, while a
		// reply from the server leaves it disabled.
		progreso.setVisibility(View.VISIBLE);
		btnsubir  = (Button) findViewById(R.id.btnenviar);
		btnsubir.setEnabled(false);

		// The form has two parts: "datos" holds the text built above and "userfile" holds the
		// picture under its own file name.
		RequestBody requestBody = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("datos", datos)
				.addFormDataPart("userfile", foto.getName() , RequestBody.create(MediaType.parse("image/jpg"), foto))
				.build();



		Request request = new Request.Builder()
				.url("http://www.sightings-upload.example/xcode.php?m=subir")
				.post(requestBody)
				.build();

		OkHttpClient client = new OkHttpClient();
		// enqueue runs the request on an OkHttp background thread, so the views are only changed
		// inside runOnUiThread.
		client.newCall(request).enqueue(new Callback() {



			@Override
			public void onFailure(Call call, IOException ex) {
				System.out.println("Compartir: Error de Conexión");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mensajes.mensaje("Ocurrio un error", "Error", Compartir.this);
						progreso.setVisibility(View.INVISIBLE);
						btnsubir.setEnabled(true);
					}
				});
			}

			@Override
			public void onResponse(Call call,final Response response) throws IOException {
				// The body is read on the background thread, and the final copy is passed to the
				// UI thread, where it is shown as the message.
				final String body = response.body().string();
				System.out.println("Compartir: "+body);

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mensajes.mensaje(body, "Exito", Compartir.this);
						progreso.setVisibility(View.INVISIBLE);
					}
				});

			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the GPS updates that were started on this manager with this same listener.
		lm.removeUpdates(mlistener);
	}

	/**
	 * Shows the latest fix in the lat and lon views, which is what enviaravistamiento sends;
	 * before the first fix a toast is shown instead.
	 */
	public void ObtenerGPS(View v){
		if(lat != null){
			TextView a = (TextView) findViewById(R.id.lat);
			TextView o = (TextView) findViewById(R.id.lon);

			a.setText(this.lat);
			o.setText(this.lon);
		}else{
			Toast.makeText(getApplicationContext(), "Aún buscando localización", Toast.LENGTH_LONG).show();
		}

	}


	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DATE_PICKER_ID:

				// open datepicker dialog.
				// set date picker for current date
				// add pickerListener listner to date picker
				return new DatePickerDialog(this, pickerListener, year, month,day);
		}
		return null;
	}

	public class MiLocationListener implements LocationListener
	{
		public synchronized void onLocationChanged(Location loc)
		{
			// At most five decimals, and a comma from the locale is turned into a dot, so 9.934567
			// becomes "9.93457".
			DecimalFormat gps = new DecimalFormat("###.#####");
			lat= gps.format(loc.getLatitude()).replace(",", ".");
			lon = gps.format(loc.getLongitude()).replace(",", ".");
			alt = (int) loc.getAltitude();
			error = (int) loc.getAccuracy();



			// The speed is truncated to whole m/s before the conversion, so 5.8 m/s counts as 5
			// and gives 5 × 3600 / 1000 = 18 km/h.
			int rel=(int)loc.getSpeed();
			try {
				// m/s a km/h
				vel= ((((double) rel*60)*60)/1000);
			} catch (Exception e){

			}

				Compartir.loc = "Lat: "+lat+", Lon: "+lon;

		}

		public synchronized void onProviderDisabled(String provider)
		{
			Toast.makeText(getApplicationContext(), "GPS desactivado, por favor activa el GPS",  Toast.LENGTH_LONG).show();

		}

		public synchronized void onProviderEnabled(String provider)
		{
		}

		public synchronized void onStatusChanged(String provider, int status, Bundle extras){}

	}


	/**
	 * lm and mlistener were already created in onCreate before the permission was requested, so
	 * here they only need to be started.
	 */
	@Override
	public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
		if (permsRequestCode == 113) {
			if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
				mensajes.mensaje("La app no tiene los permisos para ejecutar el GPS", "Error", this);
			} else {
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,5000,5, mlistener);
			}
		}
	}
}
