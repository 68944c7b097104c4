/*
 * Shows a notification's "title" and "body" extras on their own screen. One button closes it, and
 * the other starts the app through its launch intent.
 */
package com.mivevel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class Notificacion extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notificacion);
		
		Bundle bundle = getIntent().getExtras();
		// With no extras, both text views keep the text from the layout.
		if (bundle != null) {

			TextView t = (TextView) findViewById(R.id.txtnotificacion);
            t.setText(bundle.getString("body"));
            TextView tit = (TextView) findViewById(R.id.txttitulo);
            tit.setText(bundle.getString("title"));
		}
	}
	
	public void Cerrar(View v) {
		finish();
	 }
	
	public void Iniciar(View v) {
		Intent intent = null;
	    try {
	        // Asks the package manager for this app's own launcher intent, so the app starts at
	        // its main entry instead of returning to this screen.
	        intent = getPackageManager().getLaunchIntentForPackage("com.mivevel");
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    startActivity(intent);
	}

}
