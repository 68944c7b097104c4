/*
 * Runs a SQL query given in the fragment's arguments and shows each result row as a grid cell
 * through Adapter_especies. onCreate keeps the query string, and onCreateView opens the database
 * and copies the first five columns into parallel lists. It then shows the row count, wires tap
 * and long press to start ave or check, and, when rows exist, may show a one-time ShowcaseView
 * tip. The host activity must implement OnFragmentInteractionListener, which onAttach enforces.
 */
package com.mivevel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Shows the birds returned by the query passed in the "sql" argument as a grid. A tap opens ave
 * and a long press opens check, both given the row's scientific name and id.
 */
public class Fragment_Aves_lista extends Fragment {

    /**
     * Host activity as listener, set in onAttach and cleared in onDetach, so it is null while the
     * fragment is detached.
     */
    private OnFragmentInteractionListener mListener;
    private View view;
    private String sql;
    private String fam;
    /**
     * Number of rows the query returned; a value of zero keeps the tip from being shown.
     */
    private int total;
    public Fragment_Aves_lista() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args!= null){
            // The query must return at least five columns, because onCreateView reads indexes 0 to
            // 4 of every row.
            sql = args.getString("sql");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_aves_x_familia, container, false);


        BaseDeDatos conn = new BaseDeDatos(getActivity());
        SQLiteDatabase db = conn.getWritableDatabase();
        // Sets the locale SQLite uses for the LOCALIZED collation on this connection.
        db.setLocale(new Locale("es", "ES"));

        Cursor cur = db.rawQuery(sql, null);

        try {
            // Obtiene datos filtrados (WHERE)

            ArrayList<String> listacient = new ArrayList<String>();
            // Each of the five passes rewinds with moveToFirst and reads one column index, so
            // entry n of every list comes from row n. On an empty result the cursor is already
            // after the last row, every loop is skipped and total becomes 0.
            cur.moveToFirst();

            while (cur.isAfterLast() == false) {
                listacient.add(cur.getString(0));
                cur.moveToNext();
            }

            ArrayList<String> listaingles = new ArrayList<String>();
            cur.moveToFirst();

            while (cur.isAfterLast() == false) {
                listaingles.add(cur.getString(1));
                cur.moveToNext();
            }
            ArrayList<String> listaespa = new ArrayList<String>();
            cur.moveToFirst();

            while (cur.isAfterLast() == false) {
                listaespa.add(cur.getString(2));
                cur.moveToNext();
            }
            ArrayList<String> listavistas = new ArrayList<String>();
            cur.moveToFirst();

            while (cur.isAfterLast() == false) {
                listavistas.add(cur.getString(3));
                cur.moveToNext();
            }


            ArrayList<String> listaid = new ArrayList<String>();
            cur.moveToFirst();

            while (cur.isAfterLast() == false) {
                listaid.add(cur.getString(4));
                cur.moveToNext();
            }

            total = listacient.size();

            // Shown even for an empty result, as "Total de especies: 0".
            Toast.makeText(getActivity(), "Total de especies: " + total, Toast.LENGTH_SHORT).show();


            db.close();

            GridView grip = (GridView) view.findViewById(R.id.listaespecies);
            // The lists go to the adapter in column order 0 to 4. The tap handlers below read
            // values back from the cell's views, not from these lists.
            Adapter_especies adapter_especies = new Adapter_especies(getActivity(), listacient, listaingles, listaespa, listavistas, listaid);
            grip.setAdapter(adapter_especies);

            grip.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    Intent act = new Intent(getActivity(),ave.class);
                    // The name and id come from the tapped cell's txtcientifico and txtid views,
                    // so they are whatever Adapter_especies wrote into that cell.
                    TextView text = (TextView)view.findViewById(R.id.txtcientifico);
                    act.putExtra("cientifico",text.getText().toString());
                    TextView text1 = (TextView)view.findViewById(R.id.txtid);
                    act.putExtra("id",text1.getText().toString());
                    getActivity().startActivity(act);

                }
            });

            grip.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                    Intent act = new Intent(getActivity(),check.class);
                    TextView ultext1 = (TextView)view.findViewById(R.id.txtid);
                    act.putExtra("id",ultext1.getText().toString());
                    TextView ultext2 = (TextView)view.findViewById(R.id.txtcientifico);
                    act.putExtra("cientifico",ultext2.getText().toString());
                    getActivity().startActivity(act);

                    // Returning true consumes the long press, so the tap listener does not also
                    // start ave.
                    return true;
                }
            });

            if(total > 0 && view != null) {
                showcaseview(view);
            }

        } finally {
            // The cursor is closed even if building the grid throws.
            cur.close();
        }

        return view;
    }

    /**
     * Forwards uri to the host activity and does nothing while detached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to an activity that does not implement the interface fails at once with a
        // RuntimeException.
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
        mListener = null;
    }


    public interface OnFragmentInteractionListener {

        void onFragmentInteraction(Uri uri);
    }

    /**
     * Shows the tip pointing at the grid unless "tutorial_ave_opciones" is true in the default
     * shared preferences. Only the button sets that flag. A touch outside just hides the tip, and
     * it appears again the next time the view is built.
     */
    public void showcaseview(View v){

        GridView grip = (GridView) v.findViewById(R.id.listaespecies);


        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (!settings.getBoolean("tutorial_ave_opciones", false)) {


            final ShowcaseView sv = new ShowcaseView.Builder(getActivity())
                    .setContentTitle("Tips")
                    .setContentText("Deja presionado en la foto del ave para más opciones" +
                            "\n" +
                            "\nToca para cerrar\nÓ boton --Ocultar-- para no mostrar este mensaje")
                    .setTarget(new ViewTarget(grip))
                    .setStyle(R.style.ShowcaseTheme)
                    .hideOnTouchOutside()
                    .build();
            sv.overrideButtonClick(new View.OnClickListener() {
                public void onClick(View v) {

                    sv.hide();
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor editor = settings.edit();
                    // commit writes the flag synchronously before the click handler returns.
                    editor.putBoolean("tutorial_ave_opciones", true).commit();
                }
            });


        }

    }

}
