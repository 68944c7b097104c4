/*
 * Acts as an options menu for one bird, opened with the extras "id" and "cientifico". onCreate
 * reads the user id from the "usuario" preferences and the bird's favourite and my-list state from
 * the local SQLite database, so the first two labels say whether a tap adds or removes. vista and
 * favorita toggle those flags and close the menu. listas and eliminarlistas show the named lists
 * from listas_enc and add or remove the bird's row in listas_det. compartir opens the share
 * screen, and the last row copies the scientific name.
 */
package com.mivevel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class check extends Activity {
	/**
	 * favorita and vista hold the menu labels chosen in onCreate; id and cientifico come from the
	 * launching intent; idu is the signed-in user id.
	 */
	String favorita, id, cientifico, vista;
	int idu;
	ImageButton btnvis, btnfav;
	ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.check);
		SharedPreferences sp;
		sp = this.getSharedPreferences("usuario", Context.MODE_PRIVATE);
		// 0 is the default when no user has been saved, and every check below treats idu <= 0 as
		// not signed in.
		idu = sp.getInt("idu", 0);// id usuario
		Bundle bundle = this.getIntent().getExtras();
		// Extraigo el dato que se envio
		id = bundle.getString("id");
		cientifico = bundle.getString("cientifico");
		SQLiteDatabase db = new BaseDeDatos(this).getWritableDatabase();
		// Revision si ha sido marcado como favorito
		Cursor favorito = db.rawQuery("SELECT favorita FROM datos WHERE id=?", new String[] { id });
		// Expects a datos row for this id; with none, getInt(0) on the empty cursor throws. Any
		// stored value other than 1 counts as not favourite.
		favorito.moveToFirst();
		if (favorito.getInt(0) == 1) {
			favorita = "Eliminar de mis favoritas";
		} else {
			favorita = "Marcar como favorita";
		}

		// Revision si ha sido marcado como vista
		Cursor vistas = db.rawQuery("SELECT id_a FROM milista WHERE id_u = ? AND id_a = ?", new String[] { String.valueOf(idu), id });
		// A milista row for this user and bird means the bird is already on the user's own list,
		// so the label offers removal.
		if (vistas != null && vistas.moveToFirst()) {
			vista = "Eliminar de mi lista";
		} else {
			vista = "Agregar a mi lista";
		}
		favorito.close();
		vistas.close();
		// Closed here because each handler opens its own helper when its row is tapped.
		db.close();

		// Si el usuario no es válido
		if (idu <= 0) {
			// muestro la alerta
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			// show() does not block: the menu below is still built behind the prompt. "Entrar"
			// opens the login screen and "Ok" closes this one.
			alert.setMessage("Debe Entrar o Registrarse para usar esta opción, es fácil solo se ocupa un correo electronico").setPositiveButton("Entrar",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent i = new Intent(check.this, Usuario.class);
							startActivity(i);
						}
					}).setNegativeButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							check.this.finish();
						}
					});
			alert.create();
			alert.show();
		}

		listView = (ListView) findViewById(R.id.listchek);
		// añadimos un array como item de listado
		String[] opciones = new String[] { vista, favorita, "Compartir avistamiento", "Agregar a una lista", "Eliminar de una lista", "Copiar nombre científico" };
		ArrayAdapter<String> a = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, opciones);
		listView.setAdapter(a);
		// Damos vida al item del listado para usar un clic
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listviw, View itemView, int itemPosition, long itemId) {
				// itemPosition is the index into opciones, 0 to 5.
				switch (itemPosition) {
				case 0:// Agregar a mi lista
					vista(itemView);
					break;
				case 1: // Marcar como favorita
					favorita(itemView);
					break;
				case 2: // Compartir avistamiento
					compartir(itemView);
					break;
				case 3: // Agregar a lista
					listas(itemView);
					break;
				case 4: // Eliminar de Lista
					eliminarlistas(itemView);
					break;
				case 5: // Copiar nombre cientifico
					ClipboardManager clipboard = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(cientifico);
					Toast.makeText(getApplicationContext(), "Nombre científico copiado al portapales", Toast.LENGTH_SHORT).show();
					// The copy is done inline and the menu closes right after it.
					finish();
					break;
				}
			}

		});
	}

	/**
	 * Lists every name in listas_enc and, on a pick, deletes this bird's row from that list in
	 * listas_det. The database stays open while the dialog is up because the click handler uses
	 * the same handle.
	 */
	public void eliminarlistas(View v) {
		// por si se desea cambiar datos
		final SQLiteDatabase db = new BaseDeDatos(this).getWritableDatabase();
		// realizar la consulda sql que debe de obtener los datos
		final Cursor listas = db.rawQuery("SELECT nombre FROM listas_enc", null);
		// leemos los datos y los guardamos en un arreglo o una lista
		final List<String> lugaresList = new ArrayList<String>();
		// Leemos los datos con cursor moveToFirst() y moveToNext()
		// moveToFirst: se coloca al princio de los datos Obtenidos por Sql
		// moveToNext: obtiene los datos uno por uno
		listas.moveToFirst();
		// On an empty result isAfterLast is already true, so the loop adds nothing and the dialog
		// shows no items.
		while (!listas.isAfterLast()) {
			lugaresList.add(listas.getString(0));
			listas.moveToNext();
		}
		listas.close();
		// creamos un arrya final
		final CharSequence[] ListasArray = lugaresList.toArray(new CharSequence[lugaresList.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Seleccione una lista:");
		builder.setItems(ListasArray, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int position) {
				String idlugar = "SELECT id FROM listas_enc WHERE nombre = ?";
				// The id is looked up by name, so if two lists share a name, only the row
				// moveToFirst lands on is used.
				Cursor dato = db.rawQuery(idlugar, new String[] { String.valueOf(ListasArray[position]) });
				if (dato != null && dato.moveToFirst()) {
					String eliminar="DELETE FROM listas_det WHERE id_l=? AND id_a=?";
					// id_l is parsed to int and id_a is bound as the bird's id string. If the bird
					// is not in that list, nothing is deleted but the toast still shows.
					db.execSQL(eliminar, new Object[] { Integer.parseInt(dato.getString(0)), id });
					db.close();
					Toast.makeText(getApplicationContext(), "Borrado de la lista de " + String.valueOf(ListasArray[position]), Toast.LENGTH_SHORT).show();
				}else {
					Toast.makeText(getApplicationContext(), "No se encuetra ese lugar!", Toast.LENGTH_SHORT).show();
				}
				dato.close();
			}
		});
		builder.create().show();
	}

	/**
	 * Like eliminarlistas, but adds this bird to the chosen list unless that list and bird pair
	 * already exists; every outcome closes the screen.
	 */
	public void listas(View v) {
		// por si se desea cambiar datos
		final SQLiteDatabase db = new BaseDeDatos(this).getWritableDatabase();
		// realizar la consulda sql que debe de obtener los datos
		final Cursor listas = db.rawQuery("SELECT nombre FROM listas_enc", null);
		// leemos los datos y los guardamos en un arreglo o una lista
		final List<String> lugaresList = new ArrayList<String>();
		// Leemos los datos con cursor moveToFirst() y moveToNext()
		// moveToFirst: se coloca al princio de los datos Obtenidos por Sql
		// moveToNext: obtiene los datos uno por uno
		listas.moveToFirst();
		while (!listas.isAfterLast()) {
			lugaresList.add(listas.getString(0));
			listas.moveToNext();
		}
		listas.close();
		// creamos un arrya final
		final CharSequence[] ListasArray = lugaresList.toArray(new CharSequence[lugaresList.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Seleccione una lista:");
		builder.setItems(ListasArray, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int position) {
				String idlugar = "SELECT id FROM listas_enc WHERE nombre = ?";
				Cursor dato = db.rawQuery(idlugar, new String[] { String.valueOf(ListasArray[position]) });
				if (dato != null && dato.moveToFirst()) {
					Cursor vista = null;
					try { 
						vista = db.rawQuery("SELECT id_a FROM listas_det WHERE id_l=? AND id_a=?", new String[] { dato.getString(0), id });  
					} 
					catch (Exception e) {
						// A missing listas_det table is created with the columns this method and
						// eliminarlistas use, then the same lookup is retried against the new,
						// empty table.
						if(e.getMessage().toString().contains("no such table")){
							db.execSQL("CREATE  TABLE  IF NOT EXISTS listas_det (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , id_l INTEGER, id_a INTEGER)");
							vista = db.rawQuery("SELECT id_a FROM listas_det WHERE id_l=? AND id_a=?", new String[] { dato.getString(0), id }); 
							System.out.println("Tabla creada por que no existe *listas_det*");
						}
					} 
					// A matching row means the bird is already in that list, so nothing is
					// written.
					if (vista != null && vista.moveToFirst()) {
						Toast.makeText(getApplicationContext(), "Ya existe en la lista de " +String.valueOf(ListasArray[position]), Toast.LENGTH_SHORT).show();
						finish();
					}else{
						int idL = Integer.parseInt(dato.getString(0));
						ContentValues values = new ContentValues();
						values.put("id_l", idL);
						values.put("id_a", id);
						// replace inserts a new row, since the autoincremented id is never
						// supplied. The check above is what keeps the pair from being added twice.
						db.replace("listas_det", null, values);
						db.close();
						Toast.makeText(getApplicationContext(), "Agregado a la lista de " +String.valueOf(ListasArray[position]), Toast.LENGTH_SHORT).show();
						finish();
					}
					if (vista != null) {
						vista.close();
					}
				} else {
					Toast.makeText(getApplicationContext(), "No se encuetra ese lugar!", Toast.LENGTH_SHORT).show();
					finish();
				}
				dato.close();
			}
		});
		builder.create().show();
	}

	/**
	 * Toggles the bird on the signed-in user's own list in milista, or asks the user to sign in
	 * first when idu <= 0.
	 */
	public void vista(View v) {
		// Compruebo que el usuario esté registrado
		if (idu <= 0) {
			// muestro la alerta
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage("Debe Entrar o Registrarse para usar esta opción, es fácil solo se ocupa un correo electrónico").setPositiveButton("Entrar", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Intent i = new Intent(check.this, Usuario.class);
					startActivity(i);
				}
			}).setNegativeButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			});
			alert.create();
			alert.show();
		} else {
			SQLiteDatabase db = new BaseDeDatos(this).getWritableDatabase();
			Cursor vistas = db.rawQuery("SELECT id_a FROM milista WHERE id_u = ? AND id_a = ?", new String[] { String.valueOf(idu), id });
			if (vistas != null && vistas.moveToFirst()) {
				db.delete("milista", "id_u=? AND id_a=?", new String[] { String.valueOf(idu), id });
				db.close();
				Toast.makeText(getApplicationContext(), "Eliminado de mi lista!", Toast.LENGTH_SHORT).show();
			} else {
				// Before adding, every milista row for this bird is deleted whatever its id_u, so
				// after an add the bird has exactly one row, owned by the current user.
				db.delete("milista", "id_a=?", new String[] { this.id });
				ContentValues data = new ContentValues();
				data.put("id_u", idu);
				data.put("id_a", id);
				db.replace("milista", null, data);
				db.close();
				Toast.makeText(getApplicationContext(), "Agregado a mi lista!", Toast.LENGTH_SHORT).show();
			}

			// Only the signed-in branch closes the menu here; the prompt branch waits for a
			// button.
			finish();
		}
	}

	/**
	 * Passes the same two extras on to Compartir; the menu stays open behind it.
	 */
	public void compartir(View v) {
		Intent NuevaVentana = new Intent(this, Compartir.class);
		NuevaVentana.putExtra("cientifico", cientifico);
		NuevaVentana.putExtra("id", id);
		startActivity(NuevaVentana);
	}

	/**
	 * Flips favorita for this id: a stored 1 becomes 0 and any other value becomes 1. It needs the
	 * same datos row that onCreate reads.
	 */
	public void favorita(View v) {
		SQLiteDatabase db = new BaseDeDatos(this).getWritableDatabase();

		// Revision si ha sido marcado como favorito
		Cursor favorito = db.rawQuery("SELECT favorita FROM datos WHERE id=?", new String[] { id });
		favorito.moveToFirst();
		if (favorito.getInt(0) == 1) {
			ContentValues datos = new ContentValues();
			datos.put("favorita", 0);
			db.update("datos", datos, "id=?", new String[] { id });
			Toast.makeText(getApplicationContext(), "Borrado de favoritos!", Toast.LENGTH_SHORT).show();
		} else {
			ContentValues datos = new ContentValues();
			datos.put("favorita", 1);
			db.update("datos", datos, "id=?", new String[] { id });
			Toast.makeText(getApplicationContext(), "Agregado a favoritos!", Toast.LENGTH_SHORT).show();
		}
		finish();
	}
}
