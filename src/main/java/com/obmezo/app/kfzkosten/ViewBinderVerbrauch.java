/*
 * Formats fuel-log cursor columns for a SimpleCursorAdapter row, choosing a format by view id. It
 * renders the date as dd.MM.yy, the odometer with no decimals, litres with one decimal, price with
 * three and costs with two. The two ImageViews show a checked or unchecked icon from the integer
 * columns "Voll" and "Reihe". Difference and consumption show "-" when zero or negative. Any other
 * view returns false, so the adapter binds it by default.
 */
package com.obmezo.app.kfzkosten;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.sql.Date;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ViewBinderVerbrauch implements SimpleCursorAdapter.ViewBinder {
    
    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
    	
    	boolean bool = true;
        int id = view.getId();      
    	
    	switch(id){
	    
    		case R.id.tvDatumV:
	    		
	    		long datumMS;
	    		Date datum;
	    		
	    		datumMS = cursor.getLong(columnIndex);
	    		SimpleDateFormat dfDate = new SimpleDateFormat("dd.MM.yy", Locale.GERMANY);
	    		datum = new Date(datumMS);	    		
	    		String txtDate = dfDate.format(datum);
	    		((TextView) view).setText(txtDate);
	    		
	    		break;
	    	case R.id.tvTacho:
	    		// Rounds to a whole number; 12345.6 shows as "12346".
	    		DecimalFormat fTacho = new DecimalFormat("#####0");
	    		((TextView) view).setText(fTacho.format(cursor.getDouble(columnIndex)));
	    		break;
	    	case R.id.tvLiter:
	    		// One decimal with DecimalFormat's half-even rounding; 45.25 shows as "45.2" under
	    		// an English locale.
	    		DecimalFormat fLiter = new DecimalFormat("##0.0");	    		
	    		((TextView) view).setText(fLiter.format(cursor.getDouble(columnIndex)));
	    		break;
	    	case R.id.tvPreis:
	    		// Exactly three decimals; 1.5 shows as "1.500".
	    		DecimalFormat fPreis = new DecimalFormat("0.000");
	    		((TextView) view).setText(fPreis.format(cursor.getDouble(columnIndex)));
	    		break;
	    	case R.id.tvKostenV:
	    		DecimalFormat fKosten = new DecimalFormat("##0.00");
	    		((TextView) view).setText(fKosten.format(cursor.getDouble(columnIndex)));
	    		break;
	    	case R.id.ivVoll:
	    		// The flag is read by column name rather than columnIndex, so an ImageView can be
	    		// bound to any column while its value still comes from "Voll"; 0 is off, and any
	    		// other value is on.
	    		int iVoll = cursor.getInt(cursor.getColumnIndex("Voll"));
	    		if(iVoll == 0){
	    			((ImageView) view).setImageResource(R.drawable.check_off);
    			}else{
    				((ImageView) view).setImageResource(R.drawable.check_on_cyan);
    			}
    			break;
	    	case R.id.ivReihe:
	    		// Same as above for "Reihe", with the test inverted but the same result: non-zero
	    		// means checked.
	    		int iReihe = cursor.getInt(cursor.getColumnIndex("Reihe"));
	    		if(iReihe != 0){
	    			((ImageView) view).setImageResource(R.drawable.check_on_cyan);
    			}else{
    				((ImageView) view).setImageResource(R.drawable.check_off);
    			}
	    		break;
	    	case R.id.tvDiff:
	    		double dDiff = cursor.getDouble(columnIndex);
	    		// Zero or negative values show "-" instead of a number; 3.25 shows as "3.2".
	    		if(dDiff > 0){
		    		DecimalFormat fDiff = new DecimalFormat("#0.0");
		    		((TextView) view).setText(fDiff.format(cursor.getDouble(columnIndex)));
	    		}else{
	    			((TextView) view).setText("-");
	    		}
	    		break;
	    	case R.id.tvVerbrauch:
	    		double dVerbr = cursor.getDouble(columnIndex);
	    		// Same rule as the difference column: only positive consumption is formatted,
	    		// everything else shows "-".
	    		if(dVerbr > 0){
		    		DecimalFormat fVerbrauch = new DecimalFormat("#0.0");
					((TextView) view).setText(fVerbrauch.format(cursor.getDouble(columnIndex)));
	    		}else{
	    			((TextView) view).setText("-");
	    		}
				break;    	
	    	default:
	    		// Returning false lets SimpleCursorAdapter apply its default binding to this view.
	    		bool=false;
	    		break;
    	 
    	}
    	return bool; 	
    }
    
}
