/*
 * Shows one full-screen photo. The launching intent carries a drawable resource id under
 * "cientifico", and PhotoViewAttacher adds pinch zoom and panning to the ImageView.
 */
package com.mivevel;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import uk.co.senab.photoview.PhotoViewAttacher;

public class foto extends Activity  {
	//VARIABLES
	private PhotoViewAttacher PhotoZoom;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.foto);		
		// DATOS
		// Obtenemos e imprimimos la foto enviada
		Bundle bundle = this.getIntent().getExtras();
		// getInt returns 0 when the extra is absent.
		int iddrawable = bundle.getInt("cientifico");
		ImageView img = (ImageView) findViewById(R.id.iv_photo);
		img.setImageResource(iddrawable);
		//fotoZoom
		PhotoZoom = new PhotoViewAttacher(img);

	}

}
