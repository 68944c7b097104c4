/*
 * Manages the user's bird lists, with headers in listas_enc and members in listas_det.
 * onCreateView first makes sure listas_enc has the publica column and that both tables exist. It
 * then loads every header into listalugares through leerListas and shows them in a ListView with a
 * species count per row. A tap opens Fragment_Aves_lista on the list's birds, and a long press
 * offers delete, send by email or edit, where edit only fills the form. The save button inserts a
 * new header, or updates the one in ideditar while act is true, and then reloads listalugares.
 */
package com.mivevel;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class Fragment_Listas extends Fragment implements Fragment_Aves_lista.OnFragmentInteractionListener {

    /**
     * Host activity, required by onAttach and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Root of the inflated layout. The dialog and save listeners find the form fields through it
     * after onCreateView has returned.
     */
    private View rootView;
    /**
     * idlugar is the id of the last long-pressed list, ideditar the id of the list chosen by the
     * last "Editar". act is true while the form is in edit mode.
     */
    int idlugar, ideditar;
    boolean act = false;
    public Fragment_Listas() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(
                R.layout.fragment__listas, container, false);

        final BaseDeDatos conn = new BaseDeDatos(getContext());
        final SQLiteDatabase db = conn.getWritableDatabase();
        Cursor cursor = null;

        String sqlupdate = null;

        // Probe query: if listas_enc exists without publica, SQLite's "no such column" error
        // triggers the ALTER TABLE, and existing rows get NULL in the new column. If the table
        // itself is missing, the message differs and nothing happens here.
        try {
            sqlupdate = "SELECT publica FROM listas_enc ORDER BY nombre";
            db.rawQuery(sqlupdate, null).close();

        } catch (Exception ex) {
            if (ex.getMessage().contains("no such column: publica")) {
                String add = "ALTER TABLE listas_enc ADD publica INTEGER;";
                db.execSQL(add);
            }
        }

        // If listas_enc is missing, it is created with publica, so SELECT * has the same five
        // columns.
        try {
            // The column order matters because leerListas reads these columns by index.
            sqlupdate = "SELECT id, nombre, notas, fecha, publica FROM listas_enc ORDER BY nombre";
            cursor = db.rawQuery(sqlupdate, null);

        } catch (Exception ex) {
            if (ex.getMessage().toString().contains("no such table")) {
                String add = "CREATE  TABLE  IF NOT EXISTS listas_enc (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , nombre TEXT, notas TEXT, fecha DATETIME, publica INTEGER)";
                db.execSQL(add);
                sqlupdate = "SELECT * FROM listas_enc ORDER BY nombre";
                cursor = db.rawQuery(sqlupdate, null);
                System.out.println("Tabla creada por que no existe *listas_enc*");
            }
        }

        // Each entry is {nombre, notas, fecha, id, publica}. The adapter, both item listeners and
        // the save button all index into it, so they share this one list.
        final List<String[]> listalugares = new LinkedList<String[]>();

        leerListas(cursor, listalugares);

        ListView lista = (ListView) rootView.findViewById(R.id.listaslista);

        // The adapter wraps listalugares itself, so clearing and refilling the list followed by
        // notifyDataSetChanged redraws the rows.
        final ArrayAdapter adapterl = new ArrayAdapter<String[]>(getActivity(), R.layout.lista3, R.id.texto1, listalugares) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                TextView texto1 = (TextView) view.findViewById(R.id.texto1);
                TextView texto2 = (TextView) view.findViewById(R.id.text2);
                TextView texto3 = (TextView) view.findViewById(R.id.text3);
                TextView texto4 = (TextView) view.findViewById(R.id.text4);
                TextView texto5 = (TextView) view.findViewById(R.id.text5);

                String[] entrada = listalugares.get(position);

                texto1.setText(entrada[0]);
                texto2.setText(entrada[1]);
                texto3.setText(entrada[2]);

                try {
                    // The row shows "Si" only when publica is "1". A header with NULL publica
                    // gives null from getString, so equals throws and the catch shows "No".
                    if(entrada[4].equals("1")) {
                        texto5.setText("Si");
                    }else{
                        texto5.setText("No");
                    }
                }catch(Exception e){
                    texto5.setText("No");
                }

                Cursor cursor2 = null;
                String sql2 = null;

                try {
                    // Counts the member rows of this list. entrada[3] is the header id, so for
                    // list 4 the query ends in "WHERE id_l =4".
                    sql2 = "SELECT COUNT(id_l) FROM listas_det WHERE id_l =" + entrada[3];
                    cursor2 = db.rawQuery(sql2, null);

                } catch (Exception ex) {
                    // If listas_det is missing, the first row drawn creates it and repeats the
                    // count, which is then 0.
                    if (ex.getMessage().toString().contains("no such table")) {
                        String add = "CREATE  TABLE  IF NOT EXISTS listas_det (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , id_l INTEGER, id_a INTEGER)";
                        db.execSQL(add);
                        sql2 = "SELECT COUNT(id_l) FROM listas_det WHERE id_l =" + entrada[3];
                        cursor2 = db.rawQuery(sql2, null);
                        System.out.println("Tabla creada por que no existe *listas_det*");
                    }
                }

                if (cursor2 != null && cursor2.moveToFirst()) {
                    // Shown as, for example, " Especies: 3".
                    texto4.setText(" Especies: " + cursor2.getString(0));
                }
                if (cursor2 != null) {
                    cursor2.close();
                }

                return view;
            }
        };

        lista.setAdapter(adapterl);

        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                // Lists are looked up by the id of the tapped row, as two lists may share a name.
                String put = listalugares.get(position)[3];

                // This lookup only confirms the id is still in listas_enc. If that row is gone,
                // the tap does nothing.
                String id_sql = "SELECT id FROM listas_enc WHERE id = ?";
                Cursor c2id = db.rawQuery(id_sql, new String[]{put});
                if (c2id != null && c2id.moveToFirst()) {
                    int fid = Integer.parseInt(c2id.getString(0));
                    c2id.close();

                    Fragment fragment = null;
                    Class fragmentClass;

                    Bundle bundle = new Bundle();
                    // Filtering on listas_det.id_l drops birds with no listas_det row, so only
                    // members of this list remain. The column order matches what
                    // Fragment_Aves_lista reads, with listas_det.id_a as column 3.
                    String sql = "SELECT DISTINCT datos.nombre_cientifico, datos.nombre_ingles, datos.nombre_comun, listas_det.id_a, datos.id FROM datos LEFT JOIN listas_det ON datos.id = listas_det.id_a WHERE listas_det.id_l = " + fid + " ORDER BY datos.famillia";

                    bundle.putString("sql", sql);



                    try {
                        fragmentClass = Fragment_Aves_lista.class;
                        fragment = (Fragment) fragmentClass.newInstance();
                        fragment.setArguments(bundle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Replaces the content area and keeps this fragment on the back stack, so Back
                    // returns to the lists.
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.contenido, fragment).addToBackStack(null).commit();


                }
            }
        });

        lista.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                TextView texto1 = (TextView) view.findViewById(R.id.texto1);
                TextView texto2 = (TextView) view.findViewById(R.id.text2);
                TextView texto5 = (TextView) view.findViewById(R.id.text5);
                // Name, notes and the "Si"/"No" text are read from the pressed row's views and
                // captured for the dialog, which runs after this method has returned.
                final String lugar = (String) texto1.getText();
                final String notas = (String) texto2.getText();
                final String publica = (String) texto5.getText();


                final CharSequence[] items = {"Eliminar", "Enviar por correo","Editar"};
                String id_sql = "SELECT id FROM listas_enc WHERE id = ?";
                Cursor c2id = db.rawQuery(id_sql, new String[]{listalugares.get(position)[3]});
                if (c2id != null && c2id.moveToFirst()) {
                    // Kept in a field because the dialog's click handler runs later and reads it
                    // there.
                    idlugar = Integer.parseInt(c2id.getString(0));
                    c2id.close();

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Seleccione una opción:");
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {

                            // The == comparisons match because items holds these same string
                            // literals, and Java interns literals.
                            if (items[item] == "Eliminar") {
                                // Deletes both the header and its member rows. idlugar is an int,
                                // so each statement ends in a plain number.
                                String delsql = "DELETE FROM listas_enc WHERE id=" + idlugar;
                                String delsql2 = "DELETE FROM listas_det WHERE id_l=" + idlugar;

                                db.execSQL(delsql);
                                db.execSQL(delsql2);
                                Toast.makeText(getActivity(), "Lista eliminada", Toast.LENGTH_SHORT).show();
                                // position is the one captured at the long press. The entry is
                                // removed from listalugares through the adapter, without reading
                                // the table again.
                                adapterl.remove(adapterl.getItem(position));
                                adapterl.notifyDataSetChanged();
                            }

                            if (items[item] == "Enviar por correo") {

                                String correoen = "Lista de aves de " + lugar+ "\n \n";

                                String sql = "SELECT DISTINCT datos.nombre_cientifico, datos.nombre_ingles, listas_det.id_a, datos.id FROM datos LEFT JOIN listas_det ON datos.id = listas_det.id_a WHERE listas_det.id_l = " + idlugar + " ORDER BY datos.nombre_cientifico";
                                Cursor cursorc = db.rawQuery(sql, null);
                                cursorc.moveToFirst();
                                while (cursorc.isAfterLast() == false) {
                                    // The body starts with "Lista de aves de" and the list name,
                                    // then has one "scientific, English" line per member, sorted
                                    // by scientific name.
                                    correoen = correoen + cursorc.getString(0) + ", " + cursorc.getString(1) + "\n";
                                    cursorc.moveToNext();
                                }
                                cursorc.close();
                                correoen = correoen+ "\n \n Lista generada a partir de la app GRATIS de Aves de Costa Rica " +
                                        "\n https://play.google.com/store/apps/details?id=com.mivevel";

                                Intent correo = new Intent(android.content.Intent.ACTION_SEND);
                                // message/rfc822 asks for apps that handle email. The catch shows
                                // a toast if no activity can take the intent.
                                correo.setType("message/rfc822");
                                correo.putExtra(Intent.EXTRA_SUBJECT, "Lista de " + lugar);
                                correo.putExtra(Intent.EXTRA_TEXT, correoen);

                                try {
                                    startActivity(Intent.createChooser(correo, "Enviar correo..."));
                                } catch (ActivityNotFoundException ex) {
                                    Toast.makeText(getActivity(), "No tiene instalado una app de correo.", Toast.LENGTH_SHORT).show();
                                }
                            }

                            // Editing only fills the form and switches it to update mode. The save
                            // button then updates the row with id ideditar.
                            if (items[item] == "Editar") {

                                final EditText listanombre = (EditText) rootView.findViewById(R.id.listanombre);
                                final EditText listanotas = (EditText) rootView.findViewById(R.id.listanotas);
                                final CheckBox lapubli = (CheckBox) rootView.findViewById(R.id.check_publica);
                                final Button b = (Button) rootView.findViewById(R.id.guardarlista);

                                listanombre.setText(lugar);
                                listanotas.setText(notas);

                                // The box is ticked when the row showed "Si", which means publica
                                // was "1".
                                lapubli.setChecked(publica.equals("Si"));
                                b.setText("Actualizar");
                                ideditar = idlugar;
                                act = true;

                            }

                        }

                    });
                    AlertDialog alert = builder.create();
                    alert.show();

                }
                return true;
            }
        });



        final Button ok = (Button) rootView.findViewById(R.id.guardarlista);

        ok.setOnClickListener(

                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        final EditText listanombre = (EditText) rootView.findViewById(R.id.listanombre);
                        final EditText listanotas = (EditText) rootView.findViewById(R.id.listanotas);
                        final Button b = (Button) rootView.findViewById(R.id.guardarlista);
                        final CheckBox lapubli = (CheckBox) rootView.findViewById(R.id.check_publica);
                        // publica is stored as 1 when the box is ticked and as 0 otherwise.
                        int publi;

                        boolean pub = lapubli.isChecked();
                        if(pub) { publi = 1; } else { publi = 0;}

                        if (listanombre != null) {
                            // An empty name skips the write, but the list is still reloaded and
                            // the form reset below.
                            if (listanombre.length() > 0) {

                                BaseDeDatos conn = new BaseDeDatos(getContext());
                                // A separate connection is used for the write and closed right
                                // after. The db opened in onCreateView stays open for the reload
                                // and the adapter.
                                SQLiteDatabase db = conn.getWritableDatabase();
                                ContentValues values = new ContentValues();
                                values.put("nombre", listanombre.getText().toString());
                                values.put("notas", listanotas.getText().toString());
                                values.put("publica", publi);

                                // Stored as local time text in the form yyyy-MM-dd HH:mm:ss, which
                                // sorts in time order as a string.
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                Date date = new Date();




                                values.put("fecha", dateFormat.format(date));
                                if(!act) {
                                    // values holds no id, so replace inserts a new row and
                                    // AUTOINCREMENT assigns the id.
                                    db.replace("listas_enc", null, values);
                                    db.close();
                                    Toast.makeText(getContext(), "Lugar agregado!", Toast.LENGTH_SHORT).show();

                                }else{
                                    // Only the row whose id is ideditar changes, and its fecha is
                                    // also set to the current time.
                                    db.update("listas_enc", values, "id=?", new String[]{String.valueOf(ideditar)});
                                    db.close();
                                    Toast.makeText(getContext(), "Lugar actualizado!", Toast.LENGTH_SHORT).show();
                                }


                            }
                            // The lists are read again, so a new or changed list shows at once.
                            listalugares.clear();
                            Cursor c = db.rawQuery("SELECT id, nombre, notas, fecha, publica FROM listas_enc ORDER BY nombre", null);
                            leerListas(c, listalugares);
                            c.close();
                            adapterl.notifyDataSetChanged();

                        }
                        // Runs after every press, so edit mode ends and the form empties even when
                        // nothing was saved.
                        b.setText("Guardar");
                        act = false;
                       listanombre.setText("");
                       listanotas.setText("");
                    }
                }
        );

        return rootView;
    }

    /** Adds the cursor's lists (id, nombre, notas, fecha, publica) to listalugares. */
    private static void leerListas(Cursor cursor, List<String[]> listalugares) {
        // Neither clears the list nor closes the cursor, so callers clear first and close it when
        // done. An empty cursor adds nothing.
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            // Cursor columns 1, 2, 3, 0 and 4 become entries 0 to 4, so the id ends up as entry 3
            // and publica as entry 4.
            listalugares.add(new String[]{cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(0), cursor.getString(4)});
            cursor.moveToNext();
        }
    }

    public void onButtonPressed(Uri uri) {
        // Forwards uri to the host activity and does nothing while detached.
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
        mListener = null;
    }


    /**
     * Required by Fragment_Aves_lista.OnFragmentInteractionListener, and does nothing.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {

    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
