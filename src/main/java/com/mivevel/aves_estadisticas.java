/*
 * Builds a two-tab screen of pie charts: the first tab for the most-visited bird, the second for
 * the most-searched. onCreateView inflates the layout and sets up the TabHost. It then sends two
 * HTTP GET requests on one OkHttpClient. Each callback parses its reply with conteos on the
 * network thread and posts the chart update to the view's message queue. Both callbacks share the
 * view field and a single progress bar, so the bar is hidden by whichever reply or failure comes
 * first.
 */
package com.mivevel;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class aves_estadisticas extends Fragment {
  private OnFragmentInteractionListener mListener;
  private String datos;
  /**
   * Holds the inflated root so the network callbacks, which run after onCreateView has returned,
   * can find the charts and post work to the UI thread through it.
   */
  private View view;
  public aves_estadisticas() {
    // Required empty public constructor
  }
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Inflate the layout for this fragment
		view = inflater.inflate(R.layout.fragment_aves_estadisticas, container, false);

		final TabHost tabHost = (TabHost) view.findViewById(android.R.id.tabhost);
		// setup() must run before any addTab, because a TabHost taken from the layout by id has no
		// tab widget or content frame wired until then.
		tabHost.setup();

		TabHost.TabSpec spec = tabHost.newTabSpec("tab1");
		// Each tab's content is an existing child view of the layout, so switching tabs only
		// toggles visibility and both charts can be filled while hidden.
		spec.setContent(R.id.tab1);
		spec.setIndicator("Ave más visitada", null);
		tabHost.addTab(spec);

		TabHost.TabSpec spec2 = tabHost.newTabSpec("tab2");
		spec2.setContent(R.id.tab2);
		spec2.setIndicator("Ave más buscada", null);
		tabHost.addTab(spec2);

		tabHost.setCurrentTab(0);
    final ProgressBar progreso = (ProgressBar) view.findViewById(R.id.progreso);
	  Toast.makeText(getActivity(), "Consultando datos..." , Toast.LENGTH_LONG).show();

    // One client serves both requests. enqueue returns at once and OkHttp runs each call and its
    // callback on a worker thread, so the two replies can arrive in either order.
    OkHttpClient client0 = new OkHttpClient();
    Request request0 = new Request.Builder()
            .url("http://servidor.example/www/fcm/registro.php?m=amve")
            .build();
    client0.newCall(request0).enqueue(new Callback() {
      // On a connection error only the progress bar and a toast change; the first chart is left
      // untouched.
      @Override public void onFailure(Call call, IOException e) {
        System.out.println("Estadisticas1 Aves Mas Visitada: Error de Conexión");
        view.post(new Runnable() {
          @Override
          public void run() {
            progreso.setVisibility(View.INVISIBLE);
            Toast.makeText(view.getContext(), "Error de conexión", Toast.LENGTH_LONG).show();
          }
        });
      }

      @Override public void onResponse(Call call, Response response) throws IOException {
        // body().string() reads the whole reply into memory and closes the body. Parsing also
        // happens here, off the UI thread, so the posted Runnable only has to build the chart.
        final String myResponse = response.body().string();
        final ArrayList<PieEntry> yvalues0 = conteos(myResponse);

        // The chart is changed on the UI thread, and not at all once the screen is gone.
        view.post(new Runnable() {
          @Override
          public void run() {
            final PieChart pieChart0 = (PieChart)view.findViewById(R.id.grafico);
            // The data set gets an empty label; each entry carries its own bird name from conteos,
            // and those names label the slices.
            PieDataSet dataSet0 = new PieDataSet(yvalues0,"");
            PieData data0 = new PieData(dataSet0);
            dataSet0.setColors(ColorTemplate.COLORFUL_COLORS);
            pieChart0.setData(data0);
            pieChart0.setEntryLabelTextSize(10);
            pieChart0.getDescription().setEnabled(false); //quitar la etiqueta de descripción
            //Mostrar el cuadro de las leyendas
            Legend legend = pieChart0.getLegend();
            legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
            legend.setOrientation(Legend.LegendOrientation.VERTICAL);
            legend.setDrawInside(false);
            // invalidate() makes the chart redraw with the new data instead of keeping its earlier
            // drawing.
            pieChart0.invalidate();
            // This is the same bar the other request hides, so it disappears when the first
            // request finishes even if the second is still loading.
            progreso.setVisibility(View.INVISIBLE);
          }
        });
      }
    });
//==========================================================================
    Request request1 = new Request.Builder()
            .url("http://servidor.example/www/fcm/registro.php?m=busquedae")
            .build();
    // Same flow as the first request, but for the most-searched tab: the result fills the chart
    // with id grafico1 instead of grafico.
    client0.newCall(request1).enqueue(new Callback() {
      @Override public void onFailure(Call call, IOException e) {
        System.out.println("Estadisticas2 Aves Mas Buscada: Error de Conexión");
        view.post(new Runnable() {
          @Override
          public void run() {
            progreso.setVisibility(View.INVISIBLE);
            Toast.makeText(view.getContext(), "Error de conexión", Toast.LENGTH_LONG).show();
          }
        });
      }

      @Override public void onResponse(Call call, Response response) throws IOException {
        final String myResponse = response.body().string();
        final ArrayList<PieEntry> yvalues1 = conteos(myResponse);

        view.post(new Runnable() {
          @Override
          public void run() {
            final PieChart pieChart1 = (PieChart)view.findViewById(R.id.grafico1);
            PieDataSet dataSet1 = new PieDataSet(yvalues1,"");
            PieData data1 = new PieData(dataSet1);
            dataSet1.setColors(ColorTemplate.COLORFUL_COLORS);
            pieChart1.setData(data1);
            pieChart1.setEntryLabelTextSize(10);
            pieChart1.getDescription().setEnabled(false);
            //Mostrar el cuadro de las leyendas
            Legend legend = pieChart1.getLegend();
            legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
            legend.setOrientation(Legend.LegendOrientation.VERTICAL);
            legend.setDrawInside(false);
            pieChart1.invalidate();
            progreso.setVisibility(View.INVISIBLE);
          }
        });
      }
    });
    return view;
  }
  /** The server's records, "name|count" joined by "#": there may be fewer than four, and one without a count is skipped. */
  private static ArrayList<PieEntry> conteos(String respuesta) {
    ArrayList<PieEntry> yvalues = new ArrayList<>();
    // Example: "Garza|12#Colibrí|7#X" gives entries (12, "Garza") and (7, "Colibrí"), and "X" has
    // no "|" so it is dropped. Empty input yields one empty record, which is also dropped, so the
    // list can be empty.
    for (String linea : respuesta.split("#")) {
      String[] fila = linea.split("\\|");
      if (fila.length > 1) {
        // Only fila[1] is parsed and any later fields are ignored. A count that is not a number
        // makes Float.valueOf throw NumberFormatException out of onResponse.
        yvalues.add(new PieEntry(Float.valueOf(fila[1]),fila[0]));
      }
    }
    return yvalues;
  }

  public void onButtonPressed(Uri uri) {
    if (mListener != null) {
      mListener.onFragmentInteraction(uri);
    }
  }
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
  }
  @Override
  public void onDetach() {
    super.onDetach();
    mListener = null;
  }
  public interface OnFragmentInteractionListener {
    void onFragmentInteraction(Uri uri);
  }
}
