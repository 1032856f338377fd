/*
 * Shows a String array as a list, one entry per row of the bericht_ges_row layout, written into
 * its tvBerFahrzeug field. A new row is inflated on every getView call, and convertView is never
 * reused.
 */
package com.obmezo.app.kfzkosten;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class MSimpleArrayAdapter extends ArrayAdapter<String>{

	private final Context context;
	private final String[] values;
	
	public MSimpleArrayAdapter(Context context, String[] values) {
		super(context, R.layout.bericht_ges_row, values);
		this.context = context;
		this.values = values;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with attachToRoot false takes layout parameters from parent but leaves adding
		// the row to the list view.
		View rowView = inflater.inflate(R.layout.bericht_ges_row, parent, false);
	    TextView textView = (TextView) rowView.findViewById(R.id.tvBerFahrzeug);
	    // position indexes the same array passed to the superclass, so it stays within bounds.
	    textView.setText(values[position]);
		return rowView;
	}
	
}
