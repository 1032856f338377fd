/*
 * Binds a list of Item objects to rows of the bericht_ges_row layout, one row per Item. getView
 * reuses a recycled row when the list supplies one, otherwise inflates a fresh row. It then copies
 * each of the 28 Item strings into the TextView with the matching tvBer… id. The list kept in the
 * field is the same one handed to ArrayAdapter, so positions line up with the adapter's count.
 */
package com.obmezo.app.kfzkosten;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ItemAdapter extends ArrayAdapter<Item> {
		
	/**
	 * Same list instance given to the superclass; getView indexes it directly, so changes made
	 * through either view of the list affect both.
	 */
	private ArrayList<Item> objects;
	 
	/**
	 * textViewResourceId only reaches ArrayAdapter; getView below always inflates bericht_ges_row
	 * regardless of it.
	 */
	public ItemAdapter(Context context, int textViewResourceId, ArrayList<Item> objects) {
	        super(context, textViewResourceId, objects);
	        this.objects = objects;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A non-null convertView is a previously built row of this adapter, so it is reused and
        // only its texts are overwritten.
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.bericht_ges_row, null);
        }
        // position comes from the list view and stays within the superclass count, which reads
        // this same list.
        Item i = objects.get(position);
        // For a null entry nothing is set, so a recycled row keeps the texts of whatever Item it
        // showed before.
        if (i != null) {
        	// Views are looked up by id on every call; there is no cached holder, so each bind
        	// performs 28 lookups.
        	TextView f = (TextView) v.findViewById(R.id.tvBerFahrzeug);
        	TextView tag = (TextView) v.findViewById(R.id.tvBerTageGes);
        	TextView taj = (TextView) v.findViewById(R.id.tvBerTageJahr);
        	TextView tam = (TextView) v.findViewById(R.id.tvBerTageMonat);
        	TextView stg = (TextView) v.findViewById(R.id.tvBerStreckeGes);
        	TextView stj = (TextView) v.findViewById(R.id.tvBerStreckeJahr);
        	TextView stm = (TextView) v.findViewById(R.id.tvBerStreckeMonat);
        	TextView meg = (TextView) v.findViewById(R.id.tvBerMengeGes);
        	TextView mej = (TextView) v.findViewById(R.id.tvBerMengeJahr);
        	TextView mem = (TextView) v.findViewById(R.id.tvBerMengeMonat);
        	TextView veg = (TextView) v.findViewById(R.id.tvBerVerbrauchGes);
        	TextView vej = (TextView) v.findViewById(R.id.tvBerVerbrauchJahr);
        	TextView vem = (TextView) v.findViewById(R.id.tvBerVerbrauchMonat);
        	TextView prg = (TextView) v.findViewById(R.id.tvBerPreisGes);
        	TextView prj = (TextView) v.findViewById(R.id.tvBerPreisJahr);
        	TextView prm = (TextView) v.findViewById(R.id.tvBerPreisMonat);
        	TextView kog = (TextView) v.findViewById(R.id.tvBerKostenGes);
        	TextView koj = (TextView) v.findViewById(R.id.tvBerKostenJahr);
        	TextView kom = (TextView) v.findViewById(R.id.tvBerKostenMonat);
        	TextView seg = (TextView) v.findViewById(R.id.tvBerServiceGes);
        	TextView sej = (TextView) v.findViewById(R.id.tvBerServiceJahr);
        	TextView sem = (TextView) v.findViewById(R.id.tvBerServiceMonat);
        	TextView gkg = (TextView) v.findViewById(R.id.tvBerGesKostGes);
        	TextView gkj = (TextView) v.findViewById(R.id.tvBerGesKostJahr);
        	TextView gkm = (TextView) v.findViewById(R.id.tvBerGesKostMonat);
        	TextView kkg = (TextView) v.findViewById(R.id.tvBerKostKMGes);
        	TextView kkj = (TextView) v.findViewById(R.id.tvBerKostKMJahr);
        	TextView kkm = (TextView) v.findViewById(R.id.tvBerKostKMMonat);
        	// Each null check lets a layout variant leave out any of these TextViews without
        	// crashing; the missing column is simply skipped.
        	if(f != null){f.setText(i.getFahrzeug());}
        	if(tag != null){tag.setText(i.getTageGes());}
        	if(taj != null){taj.setText(i.getTageJahr());}
        	if(tam != null){tam.setText(i.getTageMonat());}
        	if(stg != null){stg.setText(i.getStreckeGes());}
        	if(stj != null){stj.setText(i.getStreckeJahr());}
        	if(stm != null){stm.setText(i.getStreckeMonat());}
        	if(meg != null){meg.setText(i.getMengeGes());}
        	if(mej != null){mej.setText(i.getMengeJahr());}
        	if(mem != null){mem.setText(i.getMengeMonat());}
        	if(veg != null){veg.setText(i.getVerbrauchGes());}
        	if(vej != null){vej.setText(i.getVerbrauchJahr());}
        	if(vem != null){vem.setText(i.getVerbrauchMonat());}
        	if(prg != null){prg.setText(i.getPreisGes());}
        	if(prj != null){prj.setText(i.getPreisJahr());}
        	if(prm != null){prm.setText(i.getPreisMonat());}
        	if(kog != null){kog.setText(i.getKostenGes());}
        	if(koj != null){koj.setText(i.getKostenJahr());}
        	if(kom != null){kom.setText(i.getKostenMonat());}
        	if(seg != null){seg.setText(i.getServiceGes());}
        	if(sej != null){sej.setText(i.getServiceJahr());}
        	if(sem != null){sem.setText(i.getServiceMonat());}
        	if(gkg != null){gkg.setText(i.getGesKostGes());}
        	if(gkj != null){gkj.setText(i.getGesKostJahr());}
        	if(gkm != null){gkm.setText(i.getGesKostMonat());}
        	if(kkg != null){kkg.setText(i.getKostKMGes());}
        	if(kkj != null){kkj.setText(i.getKostKMJahr());}
        	if(kkm != null){kkm.setText(i.getKostKMMonat());}
        }
        return v;
    }

}
