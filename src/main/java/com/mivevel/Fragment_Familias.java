/*
 * Shows bird families as a grid and opens the birds of a tapped family. onCreateView reads each
 * distinct non-empty famillia with its familia_detalle into fam. An ArrayAdapter then draws each
 * row and, for each row, looks up a drawable named after one bird id of that family. A tap builds
 * a query in the column order Fragment_Aves_lista reads, then replaces the content area with that
 * fragment and keeps this one on the back stack. The connection opened here stays open, because
 * getView queries it for each row drawn.
 */
package com.mivevel;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.LinkedList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link Fragment_Familias.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class Fragment_Familias extends Fragment implements Fragment_Aves_lista.OnFragmentInteractionListener {

    private OnFragmentInteractionListener mListener;
    private GridView grip;
    private View view;
    public Fragment_Familias() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_familias, container, false);

        BaseDeDatos conn = new BaseDeDatos(getContext());
        final SQLiteDatabase db = conn.getWritableDatabase();
        Cursor cursor = null;
        String sql = null;

        // GROUP BY yields one row per family, with familia_detalle taken from one row of the
        // group; ORDER BY sorts the families by name.
        sql = "SELECT famillia, familia_detalle FROM datos WHERE famillia <> '' GROUP BY famillia ORDER BY famillia";

        try {
            cursor = db.rawQuery(sql, null);

        } catch (Exception ex) {
            System.out.println("Error: " + ex.getMessage());
        }



        // Each entry holds {famillia, familia_detalle}, and getView indexes it by position.
        final List<String[]> fam = new LinkedList<String[]>();

        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            fam.add(new String[]{cursor.getString(0), cursor.getString(1)});
            cursor.moveToNext();
        }
        cursor.close();

        ArrayAdapter adapter = new ArrayAdapter<String[]>(getActivity(), R.layout.fragment_familias_fila, R.id.texto1, fam) {

            // Shared by all rows, so it is reset to 0 before each lookup. Without the reset, a row
            // with no image would show the previous row's picture.
            private int resId = 0;

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                TextView texto1 = (TextView) view.findViewById(R.id.texto1);
                TextView texto2 = (TextView) view.findViewById(R.id.texto2);
                ImageView famimage = (ImageView) view.findViewById(R.id.famimage);

                String[] entrada = fam.get(position);

                texto1.setText(entrada[0]);
                texto2.setText(entrada[1]);

                try {
                    // LIMIT 1 picks a single bird of the family, and with no ORDER BY, which one
                    // is up to SQLite.
                    String sql = "SELECT id FROM datos WHERE famillia = ? LIMIT 1";
                    Cursor cursor = db.rawQuery(sql, new String[]{entrada[0]});
                    resId = 0;
                    if (cursor != null && cursor.moveToFirst()) {
                        int id = cursor.getInt(0);
                        // Builds the drawable name from that id: id 57 gives "f_57". getIdentifier
                        // returns 0 when no drawable has that name.
                        String param = "f_" + String.valueOf(id);

                        resId = getResources().getIdentifier(param, "drawable", getActivity().getPackageName());

                    }
                    cursor.close();


                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Error: " + e.getMessage().toString(), Toast.LENGTH_SHORT).show();
                }

                // A resId of 0, whether from no match, no row or a caught exception, falls back to
                // R.drawable.logo.
                if (resId > 0) {
                    famimage.setImageResource(resId);
                }else{
                    famimage.setImageResource(R.drawable.logo);
                }

                return view;
            }
        };

        grip = (GridView) view.findViewById(R.id.fragment_familias);
        grip.setAdapter(adapter);

        grip.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int posision, long id) {


                TextView texto = (TextView) view.findViewById(R.id.texto1);
                // The family name is read back from the row's texto1 view, which getView set from
                // fam.
                String famill = (String) texto.getText();

                Fragment fragment = null;
                Class fragmentClass;

                Bundle bundle = new Bundle();
                // sqlEscapeString wraps the name in single quotes and doubles any quote inside it,
                // so O'x becomes 'O''x'. The column order must match Fragment_Aves_lista, which
                // reads columns 0 to 4 by index. The LEFT JOIN keeps birds missing from milista,
                // with null as milista.id_a.
                String sql = "SELECT distinct datos.nombre_cientifico, datos.nombre_ingles, datos.nombre_comun, milista.id_a, datos.id FROM datos LEFT JOIN milista ON datos.id = milista.id_a WHERE datos.famillia = "+DatabaseUtils.sqlEscapeString(famill)+" ORDER BY datos.nombre_cientifico";
                bundle.putString("sql", sql);

                try {
                    fragmentClass = Fragment_Aves_lista.class;
                    fragment = (Fragment) fragmentClass.newInstance();
                    fragment.setArguments(bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // addToBackStack lets Back return to the family grid.
                fragmentManager.beginTransaction().replace(R.id.contenido, fragment).addToBackStack(null).commit();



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
        // Attaching to an activity that lacks this interface throws a RuntimeException at once.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so no callback reaches an activity the fragment has left.
        mListener = null;
    }



    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Required by Fragment_Aves_lista.OnFragmentInteractionListener, and does nothing.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {

    }


}
