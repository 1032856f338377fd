/*
 * Shows the vehicles sorted by name, ignoring case, and lets the user add, edit or delete one
 * through dialogs. A single cursor, cFahrzeug, backs the list adapter, and fahrzeugDoublette also
 * scans it to find name clashes. Every change is written through DBOpenHelper, after which
 * mSqlFahrzeug runs again and the new cursor replaces the old one via changeCursor, which closes
 * the old cursor. A tap opens the edit dialog for that row's _id. A long press asks for
 * confirmation before removing the vehicle together with its fuel and service rows.
 */
package com.obmezo.app.kfzkosten;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

public class Fahrzeuge extends Activity implements View.OnClickListener
{
	/**
	 * Gives the anonymous listeners a reference to the Activity as a Context for building dialogs
	 * and toasts.
	 */
	final Context			ctx				= this;
	private DBOpenHelper	dbHelp;
	private SQLiteDatabase	db;
	private Cursor			cFahrzeug;
	SimpleCursorAdapter		mAdFahrzeug;
	private String			mSqlFahrzeug;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fahrzeuge);

		dbHelp = new DBOpenHelper(this);
		db = dbHelp.getWritableDatabase();

		ListView lvFahrzeug = (ListView) findViewById(R.id.lvFahrzeug);
		mSqlFahrzeug = "Select _id, Name, Sprit FROM " + DBOpenHelper.TABLE_FAHRZEUG
				+ " ORDER BY Name COLLATE NOCASE ASC";
		// The query must select _id because SimpleCursorAdapter requires that column; its value
		// becomes the id passed to the click listeners.
		cFahrzeug = db.rawQuery(mSqlFahrzeug, null);
		// Name and Sprit fill tvName and tvSprit in row_fahrzeug. Flags 0 register no content
		// observer, so the list changes only when a new cursor is swapped in.
		mAdFahrzeug = new SimpleCursorAdapter(this, R.layout.row_fahrzeug, cFahrzeug, new String[] {
				"Name", "Sprit" }, new int[] { R.id.tvName, R.id.tvSprit },
				0);
		lvFahrzeug.setFastScrollEnabled(true);
		lvFahrzeug.setAdapter(mAdFahrzeug);

		lvFahrzeug.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int pos, long id)
			{
				updateFahrzeug(id);
			}
		});

		lvFahrzeug.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos, final long DSid)
			{
				// Moves the shared cursor to the pressed row so the message can include its Name;
				// pos matches the cursor row because the adapter reads this cursor directly.
				cFahrzeug.moveToPosition(pos);
				AlertDialog.Builder adbFahrzeug = new AlertDialog.Builder(ctx);
				adbFahrzeug
						.setCancelable(false)
						.setTitle(getString(R.string.txtDlgLongClickFahrzeugTitel))
						.setMessage(
								getString(R.string.txtDlgLongClickFahrzeugMessage1)
										+ cFahrzeug.getString(cFahrzeug
												.getColumnIndex("Name"))
										+ getString(R.string.txtDlgLongClickFahrzeugMessage2))
						.setPositiveButton(R.string.txtDlgLongClickFahrzeugPositiv,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int id)
									{
										// Fuel and service rows are deleted first, keyed by the
										// vehicle id, because the schema does not cascade deletes.
										dbHelp.deleteVerbrauchFahrzeug(DSid);
										dbHelp.deleteServiceFahrzeug(DSid);
										dbHelp.deleteFahrzeug(DSid);
										db = dbHelp.getWritableDatabase();
										cFahrzeug = db.rawQuery(mSqlFahrzeug, null);
										mAdFahrzeug.changeCursor(cFahrzeug);
										mAdFahrzeug.notifyDataSetChanged();
									}
								})
						.setNegativeButton(R.string.txtDlgLongClickFahrzeugNegativ,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int id)
									{
										dialog.cancel();
									}
								});

				AlertDialog aDlg = adbFahrzeug.create();
				aDlg.show();
				// Returning true consumes the long press, so onItemClick does not also fire and
				// open the edit dialog.
				return true;
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Closes the list cursor before the helper, so the cursor does not outlive its database
		// connection.
		cFahrzeug.close();
		dbHelp.close();
	}

	@Override
	public void onClick(View v)
	{

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.fahrzeuge, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		switch (id)
		{
		case R.id.action_newFahrzeug:
			newFahrzeug();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void newFahrzeug()
	{
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.new_fahrzeug);

		final EditText etFahrzeug = (EditText) dialog.findViewById(R.id.etFahrzeug);
		dialog.setTitle("neues Fahrzeug anlegen");
		etFahrzeug.setText("");
		Button btOK = (Button) dialog.findViewById(R.id.btOK);
		btOK.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String fahrzeug = etFahrzeug.getText().toString();
				if (!fahrzeug.equals(""))
				{
					// The duplicate check compares exact strings, so "Golf" and "golf" count as
					// different names even though the list sorts them without regard to case.
					if (!fahrzeugDoublette(fahrzeug))
					{
						RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.rgSprit);
						RadioButton radioButton = (RadioButton) dialog.findViewById(radioGroup
								.getCheckedRadioButtonId());
						// The fuel type is stored as the checked radio button's visible label;
						// updateFahrzeug later matches the labels against this text to restore the
						// selection.
						String sprit = radioButton.getText().toString();

						dbHelp.addFahrzeug(fahrzeug, sprit);
						cFahrzeug = db.rawQuery(mSqlFahrzeug, null);
						mAdFahrzeug.changeCursor(cFahrzeug);
						mAdFahrzeug.notifyDataSetChanged();
						dialog.dismiss();
					} else
					{
						Toast.makeText(ctx, "Es existiert bereits ein Fahrzeug mit dieser Bezeichnung!",
								Toast.LENGTH_LONG).show();
					}
				} else
				{
					Toast.makeText(ctx, "Sie haben noch keine Bezeichnung f\u00fcr das neue Fahrzeug eingegeben!",
							Toast.LENGTH_LONG).show();
				}
			}
		});
		Button btCancel = (Button) dialog.findViewById(R.id.btCancel);
		btCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void updateFahrzeug(final long id)
	{
		dbHelp = new DBOpenHelper(this);
		db = dbHelp.getWritableDatabase();
		String mSqlFind = "Select _id, Name, Sprit FROM " + DBOpenHelper.TABLE_FAHRZEUG
				+ " WHERE _id = ? ";
		// Loads the tapped vehicle's current Name and Sprit to prefill the dialog; the id comes
		// from the list's _id column.
		Cursor cFind = db.rawQuery(mSqlFind, new String[] { String.valueOf(id) });
		cFind.moveToFirst();

		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.new_fahrzeug);
		dialog.setTitle("Fahrzeug bearbeiten");
		final EditText etFahrzeug = (EditText) dialog.findViewById(R.id.etFahrzeug);
		etFahrzeug.setText(cFind.getString(cFind.getColumnIndex("Name")));
		String Sprit = cFind.getString(cFind.getColumnIndex("Sprit"));
		cFind.close();
		RadioGroup rgSprit = (RadioGroup) dialog.findViewById(R.id.rgSprit);
		// Checks the button whose label equals the stored Sprit text; if no label matches, the
		// group keeps the selection defined in the layout.
		for (int i = 0; i < rgSprit.getChildCount(); i++)
		{
			RadioButton rb = (RadioButton) rgSprit.getChildAt(i);
			if (rb.getText().equals(Sprit))
			{
				rb.setChecked(true);
			}
		}

		Button btOK = (Button) dialog.findViewById(R.id.btOK);
		btOK.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String fahrzeug = etFahrzeug.getText().toString();
				// No fahrzeugDoublette check runs during editing, so a name equal to another
				// vehicle's name is accepted.
				if (!fahrzeug.equals(""))
				{
					RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.rgSprit);
					RadioButton radioButton = (RadioButton) dialog.findViewById(radioGroup
							.getCheckedRadioButtonId());
					String sprit = radioButton.getText().toString();

					dbHelp.updateFahrzeug((int) id, fahrzeug, sprit);

					cFahrzeug = db.rawQuery(mSqlFahrzeug, null);
					mAdFahrzeug.changeCursor(cFahrzeug);
					mAdFahrzeug.notifyDataSetChanged();
					dialog.dismiss();
				} else
				{
					Toast.makeText(ctx,
							"Sie haben noch keine Bezeichnung f\u00fcr das neue Fahrzeug eingegeben!",
							Toast.LENGTH_LONG).show();
				}
			}
		});
		Button btCancel = (Button) dialog.findViewById(R.id.btCancel);
		btCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Walks cFahrzeug, holding the list as last queried, looking for an exact Name match and stops
	 * at the first one; an empty list returns false. Moving the shared cursor does not disturb the
	 * list, because the adapter repositions the cursor before reading each row.
	 */
	public boolean fahrzeugDoublette(String fz)
	{
		boolean z = false;
		for (int id = 0; id < cFahrzeug.getCount(); id++)
		{
			cFahrzeug.moveToPosition(id);
			if (fz.equals(cFahrzeug.getString(cFahrzeug.getColumnIndex("Name"))))
			{
				z = true;
				break;
			}
		}
		return z;
	}

}
