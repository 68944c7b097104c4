/*
 * Shows a titled alert dialog whose single "Ok" button only dismisses it; the permissions variant
 * fixes the title.
 */
package com.mivevel;

import android.app.AlertDialog;
import android.content.Context;

public class mensajes {

	public static void mensaje(String texto, String titulo, Context context) {
		new AlertDialog.Builder(context)
				.setTitle(titulo)
				.setMessage(texto)
				.setPositiveButton("Ok", null)
				.show();
	}

	public static void mensaje_permisos(String texto, Context context) {
		mensaje(texto, "Permisos", context);
	}
}
