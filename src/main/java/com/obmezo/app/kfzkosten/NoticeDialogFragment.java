/*
 * Shows a date-editing dialog and reports the chosen date back to the hosting activity.
 * newInstance stores a timestamp and a view id as fragment arguments, and onCreate and
 * onCreateDialog read them back. onAttach requires the activity to implement NoticeDialogListener.
 * Only the R.id.btDatum id gets a DatePicker with OK and cancel buttons; any other id yields a
 * dialog with no content or buttons.
 */
package com.obmezo.app.kfzkosten;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;

public class NoticeDialogFragment extends DialogFragment{

	long dateMS;
	int tvId;
	
	TextView tv;
	NoticeDialogListener mListener;
	
	/**
	 * Arguments go into a Bundle rather than constructor fields, so the framework can restore them
	 * when it recreates the fragment.
	 */
	static NoticeDialogFragment newInstance(long dateMS, int tvId){
		NoticeDialogFragment f = new NoticeDialogFragment();
		//Supply dateMS and tvId as arguments.
		Bundle args = new Bundle();
		args.putLong("dateMS", dateMS);
		args.putInt("tvId", tvId);
		f.setArguments(args);
		return f;
	}
	
	public interface NoticeDialogListener{
		public void onDialogPositiveClick(DialogFragment dialog, Calendar c1, int id);
		public void onDialogNegativeClick(DialogFragment dialog);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		dateMS = getArguments().getLong("dateMS");
		tvId = getArguments().getInt("tvId");
	}
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		try{
			// Fails fast with a descriptive ClassCastException if the host activity cannot receive
			// the callbacks.
			mListener = (NoticeDialogListener) activity;
		}catch(ClassCastException e){
			throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		//Get dateMS, check what has been clicked
		dateMS = getArguments().getLong("dateMS");
		// Read again here so the dialog works even when it is built before onCreate's values are
		// relied on.
		tvId = getArguments().getInt("tvId");
		final Calendar c1 = Calendar.getInstance();
		// c1 starts at the stored instant, so only year, month and day change on OK; the time of
		// day is kept.
		c1.setTimeInMillis(dateMS);
		
		//Create dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		switch(tvId){
			case R.id.btDatum:
				View v = inflater.inflate(R.layout.set_date, null);
				final DatePicker datePickerDlg = (DatePicker) v.findViewById(R.id.datePickerDlg);
				datePickerDlg.updateDate(c1.get(Calendar.YEAR), c1.get(Calendar.MONTH), c1.get(Calendar.DAY_OF_MONTH));
				builder.setView(v)
					.setTitle("Bearbeiten")
					.setPositiveButton("OK", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int id){
							//Adjust input here.
							c1.set(Calendar.YEAR, datePickerDlg.getYear());
							// DatePicker months are zero-based like Calendar.MONTH, so they copy
							// across with no offset.
							c1.set(Calendar.MONTH, datePickerDlg.getMonth() );
							c1.set(Calendar.DAY_OF_MONTH, datePickerDlg.getDayOfMonth());
							// tvId is passed back so one listener can tell which control opened
							// the dialog.
							mListener.onDialogPositiveClick(NoticeDialogFragment.this, c1, tvId);
						}
					})
					.setNegativeButton("Abbruch", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int id){
							mListener.onDialogNegativeClick(NoticeDialogFragment.this);
							// The listener is notified before the dialog is cancelled.
							NoticeDialogFragment.this.getDialog().cancel();
						}
					});			
				break;
			default:
				break;
		}
		
		return builder.create();
	}
}
