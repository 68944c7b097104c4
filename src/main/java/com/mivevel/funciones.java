/*
 * Two static helpers: one matches a string against Android's e-mail address pattern, the other
 * asks the connectivity service for the active network.
 */
package com.mivevel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Patterns;

public class funciones {

	public static boolean isEmailValid(String correo) {
		return Patterns.EMAIL_ADDRESS.matcher(correo).matches();
	}

	public static boolean HayConeccion(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo red = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as offline.
		return red != null && red.isConnected();
	}
}
