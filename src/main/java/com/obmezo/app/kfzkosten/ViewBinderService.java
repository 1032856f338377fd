/*
 * Formats cursor columns for a SimpleCursorAdapter row by view id. It writes a millisecond date as
 * dd.MM.yy, a plain text type and a cost with two decimals. Returning false for other views hands
 * them back to the adapter's default binding.
 */
package com.obmezo.app.kfzkosten;

import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.sql.Date;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ViewBinderService implements SimpleCursorAdapter.ViewBinder {
    
    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
    	
    	boolean bool = true;
        int id = view.getId();
    	
    	switch(id){
	    
	    	case R.id.tvDatumS:
	    		long datumMS = cursor.getLong(columnIndex);
	    		// With German date symbols, a time such as midday on 5 March 2021 renders as
	    		// "05.03.21".
	    		SimpleDateFormat dfDate = new SimpleDateFormat("dd.MM.yy", Locale.GERMANY);
	    		Date datum = new Date(datumMS);
	    		String txtDate = dfDate.format(datum);
	    		((TextView) view).setText(txtDate);
	    		break;
	    	case R.id.tvArt:
	    		((TextView) view).setText(cursor.getString(columnIndex));
	    		break;
	    	case R.id.tvKostenS:
	    		// Always two decimals with digit grouping in threes, using the default locale's
	    		// separators; 1234.5 shows as "1,234.50" under an English locale.
	    		DecimalFormat fKosten = new DecimalFormat("##,##0.00");
	    		((TextView) view).setText(fKosten.format(cursor.getDouble(columnIndex)));
    			break;
	    	default:
	    		// Unhandled ids fall through to SimpleCursorAdapter's own binding.
	    		bool=false;
	    		break; 			
    		
    	}
    	return bool;
    }

    
}
