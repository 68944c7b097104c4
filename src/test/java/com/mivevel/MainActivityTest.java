package com.mivevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends Base {

    @Test
    public void primerInicioMuestraLaPantallaYAbreSusDatosYActualizar() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(m.findViewById(R.id.toolbar), (Toolbar) m.findViewById(R.id.toolbar));
        NavigationView nav = m.findViewById(R.id.nav_view);
        assertEquals("0", ((TextView) nav.getMenu().findItem(R.id.favoritas).getActionView()).getText().toString());
        assertEquals("0", ((TextView) nav.getMenu().findItem(R.id.mi_lista).getActionView()).getText().toString());
        Intent susDatos = shadowOf(m).getNextStartedActivity();
        Intent actualizar = shadowOf(m).getNextStartedActivity();
        assertEquals(SusDatos.class.getName(), susDatos.getComponent().getClassName());
        assertEquals(ActualizarEspecies.class.getName(), actualizar.getComponent().getClassName());
        assertEquals("1", actualizar.getStringExtra("act"));

        usuario("Ana", "ana@aves.example", 0);
        MainActivity otra = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(otra).getNextStartedActivity());
    }
}
