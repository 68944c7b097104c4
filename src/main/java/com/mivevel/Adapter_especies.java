/*
 * Binds five parallel string lists to rows of the fila_grande layout, one row per index. The
 * scientific-name list sets the row count, so each other list must be at least as long. Each row
 * shows the three names and the id, a check mark when the vistas entry is non-null, and the
 * drawable named f_ plus the id, or no_foto when none exists.
 */
package com.mivevel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class Adapter_especies extends BaseAdapter {

	private final ArrayList<String> Scientifico;
	private final ArrayList<String> Scomun;
	private final ArrayList<String> Singles;
	private final ArrayList<String> Svista;
	private final ArrayList<String> Sid;

	private Context context;

	public Adapter_especies(Context context, ArrayList<String> Scientifico, ArrayList<String> ingles, ArrayList<String> comun, ArrayList<String> vistas, ArrayList<String> id) {
		super();
		this.context = context;
		this.Scientifico = Scientifico;
		this.Singles = ingles;
		this.Scomun = comun;
		this.Svista = vistas;
		this.Sid = id;

	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		// Only inflates when there is no recycled row; a recycled row keeps its old content, so
		// every field is set again below.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.fila_grande, parent, false);
		}

		final ImageView imgVisto = (ImageView) view.findViewById(R.id.imgcheck);

		// Null means not seen; any non-null value, even an empty one, shows the check.
		if (Svista.get(position) != null) {

			imgVisto.setVisibility(View.VISIBLE);

		} else {

			imgVisto.setVisibility(View.INVISIBLE);

		}

		final TextView tvcientifico = (TextView) view.findViewById(R.id.txtcientifico);
		tvcientifico.setText(Scientifico.get(position));

		final TextView tvingles = (TextView) view.findViewById(R.id.txtingles);
		tvingles.setText(Singles.get(position));

		final TextView tvcomun = (TextView) view.findViewById(R.id.txtcomun);
		tvcomun.setText(Scomun.get(position));

		final TextView tvid = (TextView) view.findViewById(R.id.txtid);
		tvid.setText(Sid.get(position));

		ImageView imageView = (ImageView) view.findViewById(R.id.imgave);

		//si no existe la imagen de la especie se usa no_foto
		String imagen = "f_" + Sid.get(position);
		// getIdentifier returns 0 when no drawable has the name; e.g. id 12 looks up f_12.
		int resID = this.context.getResources().getIdentifier(imagen, "drawable", this.context.getPackageName());

		if (resID > 0) {

			imageView.setImageResource(resID);

		} else {

			imageView.setImageResource(R.drawable.no_foto);

		}

		return view;
	}

	@Override
	public int getCount() {
		return Scientifico.size();
	}

	@Override
	public Object getItem(int position) {
		// Rows have no item object or stable id, so callers must read the lists by position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

}
