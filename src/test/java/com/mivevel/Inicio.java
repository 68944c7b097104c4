/*
 * Saves a user and starts the main screen once so it fills the conf table, then starts a second
 * one, draws its whole window into a bitmap saved as target/pantalla.png, and prints its texts.
 */
package com.mivevel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;

/** The README's start command: the main screen with the stand-in servers up, its texts printed and its picture saved. */
@Config(qualifiers = "w411dp-h731dp")
public class Inicio extends Base {

    @Test
    public void inicio() throws Exception {
        usuario("Ana", "ana@aves.example", 0);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Polls until the first start has stored at least one conf row; comparing the count as a
        // string works because any count other than "0" starts with a digit above '0'.
        esperar(() -> valor("SELECT count(*) FROM conf").compareTo("0") > 0);
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        View pantalla = m.getWindow().getDecorView();
        // The bitmap takes the laid-out window size, which comes from the screen set in @Config.
        Bitmap imagen = Bitmap.createBitmap(pantalla.getWidth(), pantalla.getHeight(), Bitmap.Config.ARGB_8888);
        esperar(() -> {
            pantalla.draw(new Canvas(imagen));
            return true;
        });
        try (FileOutputStream png = new FileOutputStream("target/pantalla.png")) {
            imagen.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Pantalla principal:\n" + textos(m));
    }
}
