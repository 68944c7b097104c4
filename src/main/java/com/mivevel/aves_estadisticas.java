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
  private String[] lineas, fila1,fila2,fila3,fila4;
  private String[] lineasA, filaA,filaB,filaC,filaD;
  private String datos;
  private View view;
  public aves_estadisticas() {
    // Required empty public constructor
  }
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Inflate the layout for this fragment
		view = inflater.inflate(R.layout.fragment_aves_estadisticas, container, false);

		getResources();
		final TabHost tabHost = (TabHost) view.findViewById(android.R.id.tabhost);
		tabHost.setup();

		TabHost.TabSpec spec = tabHost.newTabSpec("tab1");
		spec.setContent(R.id.tab1);
		spec.setIndicator("Ave más visitada", null);
		tabHost.addTab(spec);

		TabHost.TabSpec spec3 = tabHost.newTabSpec("tab2");
		spec3.setContent(R.id.tab2);
		spec3.setIndicator("Ave más buscada", null);
		tabHost.addTab(spec3);

		tabHost.setCurrentTab(0);
    final ProgressBar progreso = (ProgressBar) view.findViewById(R.id.progreso);
	  Toast.makeText(getActivity(), "Consultando datos..." , Toast.LENGTH_LONG).show();

    OkHttpClient client0 = new OkHttpClient();
    Request request0 = new Request.Builder()
            .url("http://servidor.example/www/fcm/registro.php?m=amve")
            .build();
    client0.newCall(request0).enqueue(new Callback() {
      @Override public void onFailure(Call call, IOException e) {
        System.out.println("Estadisticas1 Aves Mas Visitada: Error de Conexión");
      }

      @Override public void onResponse(Call call, Response response) throws IOException {
        final String myResponse = response.body().string();
        lineas = myResponse.split("#");
        fila1 = lineas[0].split("\\|");
        fila2 = lineas[1].split("\\|");
        fila3 = lineas[2].split("\\|");
        fila4 = lineas[3].split("\\|");
        ArrayList<PieEntry> yvalues0 = new ArrayList<>();
        if (lineas.length > 0) {
          yvalues0.add(new PieEntry(Float.valueOf(fila1[1]),fila1[0]));
          yvalues0.add(new PieEntry(Float.valueOf(fila2[1]),fila2[0]));
          yvalues0.add(new PieEntry(Float.valueOf(fila3[1]),fila3[0]));
          yvalues0.add(new PieEntry(Float.valueOf(fila4[1]),fila4[0]));
            }

        final PieChart pieChart0 = (PieChart)view.findViewById(R.id.grafico);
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
        getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            pieChart0.invalidate();
            progreso.setVisibility(View.INVISIBLE);
          }
        });
      }
    });
//==========================================================================
    Request request1 = new Request.Builder()
            .url("http://servidor.example/www/fcm/registro.php?m=busquedae")
            .build();
    client0.newCall(request1).enqueue(new Callback() {
      @Override public void onFailure(Call call, IOException e) {
        System.out.println("Estadisticas2 Aves Mas Buscada: Error de Conexión");
      }

      @Override public void onResponse(Call call, Response response) throws IOException {
        final String myResponse = response.body().string();
        lineasA = myResponse.split("#");
        filaA = lineasA[0].split("\\|");
        filaB = lineasA[1].split("\\|");
        filaC = lineasA[2].split("\\|");
        filaD = lineasA[3].split("\\|");
        ArrayList<PieEntry> yvalues1 = new ArrayList<>();
        if (lineasA.length > 0) {
          yvalues1.add(new PieEntry(Float.valueOf(filaA[1]),filaA[0]));
          yvalues1.add(new PieEntry(Float.valueOf(filaB[1]),filaB[0]));
          yvalues1.add(new PieEntry(Float.valueOf(filaC[1]),filaC[0]));
          yvalues1.add(new PieEntry(Float.valueOf(filaD[1]),filaD[0]));
        }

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
        getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            pieChart1.invalidate();
            progreso.setVisibility(View.INVISIBLE);
          }
        });
      }
    });
    return view;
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
