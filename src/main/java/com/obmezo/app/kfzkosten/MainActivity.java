/*
 * Runs the main screen: a spinner over the taFahrzeug rows picks one entry, and two lists show
 * that entry's taVerbrauch and taService rows, which dialogs let the user add, edit and delete.
 * The selected row's _id (mId) and spinner position (mPos) are the shared state: the list queries
 * bind mId as Fid, the selection listener and resetPos re-query when it changes, and onPause and
 * onResume save and restore it through SharedPreferences. After a fuel entry is saved, the Diff
 * and Verbrauch columns of that row and of the next newer row are recomputed by walking a cursor
 * over the entry's rows sorted newest first. The options menu also exports the database file or a
 * semicolon-separated CSV to external storage, and loads a chosen .db file over the app database,
 * keeping a backup copy to put back if the loaded file fails a test query. FahrzeugOK tracks
 * whether taFahrzeug has rows and enables most menu items.
 */
package com.obmezo.app.kfzkosten;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Receives date choices from NoticeDialogFragment through the NoticeDialogListener callbacks,
 * which write them into the date button of the entry dialog opened last.
 */
public class MainActivity extends FragmentActivity implements NoticeDialogFragment.NoticeDialogListener {

  /**
   * In landscape the radio buttons set linearLayout1 or linearLayout2 to height 0 and then ask
   * linearLayout0 to lay out again, so only one of the two lists is visible.
   */
  LinearLayout linearLayout0;
  LinearLayout linearLayout1;	
  LinearLayout linearLayout2;	
  /**
   * The activity itself, kept final so the anonymous listeners and dialog builders can use it as a
   * Context.
   */
  final Context ctx = this;

  /**
   * Reassigned from dbHelp.getWritableDatabase() at many points, because resetPos, the file save
   * and load, and onPause close the helper or the connection; code that runs later must take the
   * current reference, not an older one.
   */
  private SQLiteDatabase db;
  private DBOpenHelper dbHelp;

  /**
   * Cursors behind the spinner and the two lists; each refresh builds a new cursor and hands it to
   * the adapter with changeCursor, which closes the cursor it replaces.
   */
  private Cursor cFahrzeug, cVerbrauch, cService;
		
  /**
   * Query texts kept so a refresh can run the same query again with a new Fid; onCreate assigns
   * the fuel and service queries, and onResume assigns them again.
   */
  private String mSqlFahrzeug, mSqlVerbrauch, mSqlService;

  SimpleCursorAdapter spAdapter, mAdVerbrauch, mAdService;

  Spinner spFahrzeug;
  RadioButton rbTanken, rbService;
  Button btDatum = null;
  /**
   * True when taFahrzeug has at least one row; onPrepareOptionsMenu enables the entry, chart,
   * report, export and delete items only while it is set.
   */
  public boolean FahrzeugOK = false;

  /**
   * pathName is set when a save dialog opens and fileName when its OK button is pressed; the click
   * handler joins the two to build the target file.
   */
  public String fileName;
  public String pathName;
  public String user;

  public static final String DEFAULT_USER     = "User";
  public static final String USER             = "User";
  /**
   * Name of the SharedPreferences file in which onPause stores mId and mPos under the SPINNER_ID
   * and SPINNER_POS keys.
   */
  public static final String PREFERENCES_FILE = "KfzKosten"; // anpassen
  public static final String PROPERTY_DELIMITER = "=";
  public static final String SPINNER_ID       = "Index";  
  public static final String SPINNER_POS      = "Position";

  /**
   * _id of the taFahrzeug row chosen in the spinner; the list queries and every new fuel or
   * service row use it as Fid. It is 0 until onResume restores it.
   */
  protected long mId;
  /**
   * Position of that row in the spinner; onResume recomputes it from mId instead of trusting the
   * stored value.
   */
  protected int  mPos;
    
  /**
   * Picks which of the two fuel-list setups onCreate builds.
   */
  private boolean orientationPortrait = false;

  //***************************************************************************************************
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    // Datenbank starten
    dbHelp = new DBOpenHelper(this);
    // This connection serves the queries of onCreate; later handlers fetch it again from the
    // helper.
    db     = dbHelp.getWritableDatabase();
		
    // init
    // Felder: _id, Name, Sprit
    mSqlFahrzeug = "Select _id, Name, Sprit FROM taFahrzeug ORDER BY Name COLLATE NOCASE ASC";
    // Spinner data sorted by Name ignoring case; the _id column becomes the item id the selection
    // listener receives and stores as mId.
    cFahrzeug    = db.rawQuery(mSqlFahrzeug, null);
    // prüfe, ob Fahrzeug vorhanden ist
    if (cFahrzeug.getCount() > 0) {
      // Set only when rows exist, so on an empty database the menu items that need an entry stay
      // disabled.
      FahrzeugOK = true;
    }
		
    // init Adapter und Spinner
    spAdapter = new SimpleCursorAdapter(this, 
                                        android.R.layout.simple_spinner_item, 
						cFahrzeug, 
                                        new String[] {"Name"}, 
                                        new int[] {android.R.id.text1}, 
                                        0);
    spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spFahrzeug = (Spinner) findViewById(R.id.spFahrzeug);
    spFahrzeug.setAdapter(spAdapter);
    // The listener re-queries both lists whenever the chosen item's id differs from mId; the
    // spinner reports its first selection after the adapter is set, which loads the lists for that
    // item.
    AdapterView.OnItemSelectedListener spListener   = new mOnItemSelectedListener(this, spAdapter);
    spFahrzeug.setOnItemSelectedListener(spListener);
		
    // init ListViews
    linearLayout0 = (LinearLayout) findViewById(R.id.linearLayout0);
    linearLayout1 = (LinearLayout) findViewById(R.id.linearLayout1);
    linearLayout2 = (LinearLayout) findViewById(R.id.linearLayout2);
    final ListView lvVerbrauch = (ListView) findViewById(R.id.lvFahrzeuge);
    final ListView lvService = (ListView) findViewById(R.id.lvService);

    // RadioGroup für ListViews in Landscape einstellen
    if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
      rbTanken = (RadioButton) findViewById(R.id.rbTanken);
      rbTanken.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          // Each radio button's listener fires both when it is checked and when it is unchecked;
          // the isChecked test lets only the newly checked button change the layout.
          if(rbTanken.isChecked()) {
            // linearLayout2 ausblenden
            linearLayout2.getLayoutParams().height = 0;
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                                                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params2.weight = 0;
            lvService.setLayoutParams(params2);
            lvService.getLayoutParams().height = 0;
            // linearLayout1 anzeigen
            linearLayout1.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
            				        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // Weight 1 lets the shown list take the remaining height.
            params1.weight = 1;
            lvVerbrauch.setLayoutParams(params1); 
            // The layout params were changed in place, so a new layout pass on linearLayout0 is
            // needed for the new heights to take effect.
            linearLayout0.requestLayout();
          }
        }       
      });
      rbService = (RadioButton) findViewById(R.id.rbService);
      rbService.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {         
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          // Mirror of the rbTanken handler with the two lists swapped.
          if(rbService.isChecked()) {
            // linearLayout1 ausblenden
            linearLayout1.getLayoutParams().height = 0;
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                                                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params1.weight = 0;
            lvVerbrauch.setLayoutParams(params1); 
            lvVerbrauch.getLayoutParams().height = 0;
            // linearLayout2 anzeigen
            linearLayout2.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
            				        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params2.weight = 1;
            lvService.setLayoutParams(params2);
            linearLayout0.requestLayout();
          }
        }       
      });
    }
		
    // Tankvorgänge
    if (orientationPortrait) {
      // Adapter für Fahrzeug-Liste (Tankvorgänge) in Portrait
      // Felder: _id, Datum, Tacho, Liter, Preis, Kosten, Verbrauch, Voll, Reihe
      mSqlVerbrauch = "Select _id, Datum, Tacho, Liter, Preis, Kosten, Verbrauch, Voll, Reihe FROM taVerbrauch WHERE Fid = ? ORDER BY Datum DESC, Tacho DESC ";
      // Both branches bind the same row click handler; the landscape branch also selects Diff and
      // binds Diff, Voll and Reihe to their views.
      cVerbrauch    = db.rawQuery(mSqlVerbrauch, new String[] {String.valueOf(mId)});
      mAdVerbrauch = new SimpleCursorAdapter(this,
                            R.layout.row_verbrauch, 
                            cVerbrauch,                 
                                    new String[] {"Datum", "Tacho", "Liter", "Preis", "Kosten", "Verbrauch"},
                                    new int[] {R.id.tvDatumV, R.id.tvTacho, R.id.tvLiter, R.id.tvPreis, R.id.tvKostenV, R.id.tvVerbrauch},
				    0);
                                    
      // Column values reach the row views through ViewBinderVerbrauch rather than the adapter's
      // default text binding.
      mAdVerbrauch.setViewBinder(new ViewBinderVerbrauch());      

      // Tankvorgänge in lvVerbrauch eintragen
      lvVerbrauch.setFastScrollEnabled(true);
      lvVerbrauch.setAdapter(mAdVerbrauch);
      // ClickListener für Tankvorgänge
      lvVerbrauch.setOnItemClickListener(new OnItemClickListener() {
        // Felder: _id, Datum, Tacho, Liter, Preis, Kosten, Verbrauch, Voll, Reihe	
        public void onItemClick(AdapterView<?> p1, View view, int pos, long id) {
          // The clicked row is read again by its _id, which is the adapter item id, so the dialog
          // gets the stored values; mode 1 makes verbrauchDlg update this row on OK.
          String mSqlFind = "Select _id, Datum, Tacho, Liter, Preis, Kosten, Verbrauch, Voll, Reihe FROM taVerbrauch WHERE _id = ? ORDER BY Datum DESC ";
          db = dbHelp.getWritableDatabase();
          Cursor cFind = db.rawQuery(mSqlFind, new String[] {String.valueOf(id)});
          if (cFind != null) {
	    cFind.moveToFirst();
            verbrauchDlg((int) id, 
                        cFind.getLong(cFind.getColumnIndex("Datum")), 
                        cFind.getInt(cFind.getColumnIndex("Tacho")), 
                        cFind.getString(cFind.getColumnIndex("Liter")), 
                        cFind.getString(cFind.getColumnIndex("Preis")), 
                        cFind.getString(cFind.getColumnIndex("Kosten")), 
                        cFind.getString(cFind.getColumnIndex("Verbrauch")), 
                        cFind.getInt(cFind.getColumnIndex("Voll")), 
                        cFind.getInt(cFind.getColumnIndex("Reihe")),
                        1);
            cFind.close();
          }
	}
      });
    } else {	// Adapter für Fahrzeug-Liste (Tankvorgänge) in Landscape					
      // Felder: _id, Datum, Tacho, Diff, Liter, Preis, Kosten, Verbrauch, Voll, Reihe
      mSqlVerbrauch = "Select _id, Datum, Tacho, Diff, Liter, Preis, Kosten, Verbrauch, Voll, Reihe FROM taVerbrauch WHERE Fid = ? ORDER BY Datum DESC, Tacho DESC ";
      // mId is still 0 here, since onResume restores it only after onCreate; onResume runs the
      // list queries again with the saved id.
      cVerbrauch    = db.rawQuery(mSqlVerbrauch, new String[] {String.valueOf(mId)});
      mAdVerbrauch = new SimpleCursorAdapter(this,
                            R.layout.row_verbrauch, 
                            cVerbrauch,                 
                                    new String[] {"Datum", "Tacho", "Diff", "Liter", "Preis", "Kosten", "Verbrauch", "Voll", "Reihe"},
				    new int[] {R.id.tvDatumV, R.id.tvTacho, R.id.tvDiff, R.id.tvLiter, R.id.tvPreis, R.id.tvKostenV, R.id.tvVerbrauch, R.id.ivVoll, R.id.ivReihe},
				    0);
                                    
      mAdVerbrauch.setViewBinder(new ViewBinderVerbrauch());      

      // Tankvorgänge in lvVerbrauch eintragen
      lvVerbrauch.setFastScrollEnabled(true);
      lvVerbrauch.setAdapter(mAdVerbrauch);
      // ClickListener für Tankvorgänge
      lvVerbrauch.setOnItemClickListener(new OnItemClickListener() {
        // Felder: _id, Datum, Tacho, Liter, Preis, Kosten, Verbrauch, Voll, Reihe	
        public void onItemClick(AdapterView<?> p1, View view, int pos, long id) {
          // Same lookup as in portrait; Diff is not selected because the edit dialog has no field
          // for it.
          String mSqlFind = "Select _id, Datum, Tacho, Liter, Preis, Kosten, Verbrauch, Voll, Reihe FROM taVerbrauch WHERE _id = ? ORDER BY Datum DESC ";
          db = dbHelp.getWritableDatabase();
          Cursor cFind = db.rawQuery(mSqlFind, new String[] {String.valueOf(id)});
          if (cFind != null) {
	    cFind.moveToFirst();
            verbrauchDlg((int) id, 
                        cFind.getLong(cFind.getColumnIndex("Datum")), 
                        cFind.getInt(cFind.getColumnIndex("Tacho")), 
                        cFind.getString(cFind.getColumnIndex("Liter")), 
                        cFind.getString(cFind.getColumnIndex("Preis")), 
                        cFind.getString(cFind.getColumnIndex("Kosten")), 
                        cFind.getString(cFind.getColumnIndex("Verbrauch")), 
                        cFind.getInt(cFind.getColumnIndex("Voll")), 
                        cFind.getInt(cFind.getColumnIndex("Reihe")),
                        1);
            cFind.close();
          }
	}
      });
    }
		
    // A long press asks for confirmation, then deletes the row after repairing Diff and Verbrauch
    // of the next newer row, which would otherwise still be measured against the deleted odometer
    // value.
    lvVerbrauch.setOnItemLongClickListener(new OnItemLongClickListener() {
	@Override
	public boolean onItemLongClick(AdapterView<?> p1, View view, final int pos, final long DSid) {
          AlertDialog.Builder adbLCVerbrauch = new AlertDialog.Builder(ctx);
          adbLCVerbrauch.setCancelable(false)
			.setTitle(getString(R.string.txtDlgLongClickVerbrauchTitel))
			.setMessage(getString(R.string.txtDlgLongClickVerbrauchMessage))
			.setPositiveButton(R.string.txtDlgLongClickVerbrauchPositiv, new DialogInterface.OnClickListener() {
						// cVerbrauch is sorted newest first, so the pressed item's position is
						// also its cursor position; moving to previous means one row newer, moving
						// to next one row older.
						public void onClick(DialogInterface dialog, int id) {
							
							// Cursor auf den gewählten Eintrag setzen
							cVerbrauch.moveToPosition(pos);
							// Deleting the newest row needs no repair, since no newer row was
							// measured from it.
							if (!cVerbrauch.isFirst()) {
								// When the deleted row is the oldest, the row above it has nothing
								// left to be measured from, so its Diff becomes 0 and its
								// Verbrauch "0.0".
								if (cVerbrauch.isLast()) {
                                                                  cVerbrauch.moveToPrevious();
                                                                  dbHelp.updateVerbrauch(
                                                                        cVerbrauch.getInt(cVerbrauch.getColumnIndex("_id")), 0, "0.0");
								} else {
                                                                  cVerbrauch.moveToNext();
                                                                  int altTacho = cVerbrauch.getInt(cVerbrauch.getColumnIndex("Tacho"));
                                                                  // Two steps back from the older neighbour land on
                                                                  // the newer neighbour.
                                                                  cVerbrauch.moveToPrevious();
                                                                  cVerbrauch.moveToPrevious();
                                                                  int neuTacho = cVerbrauch.getInt(cVerbrauch.getColumnIndex("Tacho"));
                                                                  // The newer row is now measured from the older
                                                                  // neighbour: newer 10500 with 40 litres, deleted
                                                                  // 10200, older 10000 gives diff 500 and Verbrauch
                                                                  // 100 * 40 / 500 = 8.0.
                                                                  int diff = neuTacho - altTacho;
                                                                  // Only the newer row's own Liter value enters the
                                                                  // figure.
                                                                  String verbrauch = String.valueOf(100 * (Double.valueOf(cVerbrauch.getString(
                                                                        cVerbrauch.getColumnIndex("Liter"))) / diff));
                                                                  dbHelp.updateVerbrauch(
                                                                        cVerbrauch.getInt(cVerbrauch.getColumnIndex("_id")), diff, verbrauch);
								}
                                                            }
							
                                                            // The delete runs after the neighbour was updated
                                                            // from the still-open cursor; the list is then
                                                            // re-queried so the removed row disappears.
                                                            dbHelp.deleteVerbrauch(DSid);
							
							db = dbHelp.getWritableDatabase();
							cVerbrauch = db.rawQuery(mSqlVerbrauch, new String[] {String.valueOf(mId)});
							mAdVerbrauch.changeCursor(cVerbrauch);
							mAdVerbrauch.notifyDataSetChanged();
						}
					})
			.setNegativeButton(R.string.txtDlgLongClickVerbrauchNegativ,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

                  AlertDialog aDlg = adbLCVerbrauch.create();
                  aDlg.show();

		// Returning true consumes the long press so no normal click follows.
		return true;
      }
	});
		
    // Adapter für Fahrzeug-Liste (Service) in Portrait und Landscape
    // Felder: _id, Datum, Art, Kosten
    mSqlService = "Select _id, Datum, Art, Kosten FROM taService WHERE Fid = ?"
                    + "ORDER BY Datum DESC ";
    // Service rows are shown newest first by date; mId is still 0 here and is bound again in
    // onResume.
    cService    = db.rawQuery(mSqlService, new String[] {String.valueOf( mId)});
    mAdService  = new SimpleCursorAdapter(this, 
                            R.layout.row_service, 
                            cService, 
                                    new String[] {"Datum", "Art", "Kosten"}, 
                                    new int[] {R.id.tvDatumS, R.id.tvArt, R.id.tvKostenS}, 
                                    0);
    mAdService.setViewBinder(new ViewBinderService());
                                    
    // Service in lvService eintragen
    lvService.setFastScrollEnabled(true);
    lvService.setAdapter(mAdService);
				
    // ClickListener für Fahrzeug-Liste (Service)
    lvService.setOnItemClickListener(new OnItemClickListener() {
        // Felder: _id, Datum, Art, Kosten
        public void onItemClick(AdapterView<?> p1, View view, int pos, long id) {
          // The row is looked up again by _id; its values are read by column index 1 to 3 of this
          // SELECT, so Datum, Art and Kosten must keep these positions.
          String mSqlFind = "Select _id, Datum, Art, Kosten FROM taService WHERE _id = ? ORDER BY Datum DESC ";
          db = dbHelp.getWritableDatabase();
          Cursor cFind = db.rawQuery(mSqlFind, new String[] {String.valueOf(id)});
          if (cFind != null) {
            cFind.moveToFirst();
            serviceDlg((int) id, 
                        cFind.getLong(1), 
                        cFind.getString(2), 
                        cFind.getString(3),
                        1);
            cFind.close();
          } 
       }
     });
		
    // Service rows have no derived columns, so a long-press delete needs no neighbour repair, only
    // the delete and a re-query.
    lvService.setOnItemLongClickListener(new OnItemLongClickListener() {
	@Override
	public boolean onItemLongClick(AdapterView<?> p1, View view, int pos, final long DSid) {

          AlertDialog.Builder adbLCService = new AlertDialog.Builder(ctx);
          adbLCService.setCancelable(false)
			.setTitle(getString(R.string.txtDlgLongClickServiceTitel))
			.setMessage(getString(R.string.txtDlgLongClickServiceMessage))
			.setPositiveButton(R.string.txtDlgLongClickServicePositiv, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
			
                                    dbHelp.deleteService(DSid);
							
                                    db = dbHelp.getWritableDatabase();
                                    cService = db.rawQuery(mSqlService, new String[] {String.valueOf(mId)});
                                    mAdService.changeCursor(cService);
                                    mAdService.notifyDataSetChanged();
				}
			})
			.setNegativeButton(R.string.txtDlgLongClickServiceNegativ,
				new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                    AlertDialog aDlg = adbLCService.create();
                    aDlg.show();
               return true;
            }
         });

	// display settings
	if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
		// The radio listeners react only to changes, so the layout for the button that is checked
		// at start is applied here once, with the same steps.
		if (rbTanken.isChecked()) {
			linearLayout2.getLayoutParams().height = 0;
			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params2.weight = 0;
			lvService.setLayoutParams(params2);
			lvService.getLayoutParams().height = 0;
			linearLayout1.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
			LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params1.weight = 1;
			lvVerbrauch.setLayoutParams(params1); 
			linearLayout0.requestLayout();
		} else {
			linearLayout1.getLayoutParams().height = 0;
			LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params1.weight = 0;
			lvVerbrauch.setLayoutParams(params1); 
			lvVerbrauch.getLayoutParams().height = 0;
			linearLayout2.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params2.weight = 1;
			lvService.setLayoutParams(params2);
			linearLayout0.requestLayout();
		}
	}
  } // end oncreate

  /**
   * Menu items come from R.menu.main; their enabled state is set in onPrepareOptionsMenu.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main, menu);
	return true;
  }

  @Override
  public boolean onPrepareOptionsMenu (Menu menu) {
	// Verbrauch
	MenuItem itemVerbrauch = menu.findItem(R.id.action_newVerbrauch);
	// Seven items need an existing taFahrzeug row; the entry-management and load-database items
	// keep the state the menu defines.
	itemVerbrauch.setEnabled(FahrzeugOK);
	// Service
	MenuItem itemService = menu.findItem(R.id.action_newService);
	itemService.setEnabled(FahrzeugOK);
	// Grafik
	MenuItem itemGrafik = menu.findItem(R.id.action_Grafik);
	itemGrafik.setEnabled(FahrzeugOK);
	// Bericht
	MenuItem itemBericht = menu.findItem(R.id.action_Bericht);
	itemBericht.setEnabled(FahrzeugOK);
	// SpeichernDB
	MenuItem itemSpeichernDB = menu.findItem(R.id.action_SpeichernDB);
	itemSpeichernDB.setEnabled(FahrzeugOK);
	// SpeichernCSV
	MenuItem itemSpeichernCSV = menu.findItem(R.id.action_SpeichernCSV);
	itemSpeichernCSV.setEnabled(FahrzeugOK);
    // LoeschenDB
	MenuItem itemLoeschenDB = menu.findItem(R.id.action_LoeschenDB);
	itemLoeschenDB.setEnabled(FahrzeugOK);
	
	// invalidateOptionsMenu, called after FahrzeugOK changes, makes the system call this method
	// again so the items follow the flag.
	return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
		
	// New entries start dated at midnight of today.
	Calendar c1 = Calendar.getInstance();
    // clearing HOUR_OF_DAY alone would keep the hour
    c1.set(Calendar.HOUR_OF_DAY, 0);
    c1.clear(Calendar.MINUTE);
    c1.clear(Calendar.SECOND);
    c1.clear(Calendar.MILLISECOND);
	int id = item.getItemId();
	switch (id) {
	  case R.id.action_newVerbrauch:
                // Mode 2 clears the text fields and inserts a new row on OK, so of these arguments
                // only the date shows in the dialog.
                verbrauchDlg(0, c1.getTimeInMillis(), 0, "0", "0", "0", "0", 1, 0, 2);
                break;
	  case R.id.action_newService:
		serviceDlg(0, c1.getTimeInMillis(), "0", "0", 2);
		break;
	  case R.id.action_Grafik:
		Grafik();
		break;
	  case R.id.action_Bericht:
		Bericht();
		break;
	  case R.id.action_Fahrzeug:
                Fahrzeug();
		break;
	  case R.id.action_SpeichernDB:
                SpeichernDB();
		break;
	  case R.id.action_SpeichernCSV:
                SpeichernCSV();
		break;
	  case R.id.action_LadenDB:
                LadenDB();
		break;
	  case R.id.action_LoeschenDB:
                LoeschenDB();
		break;
    }
		
    return super.onOptionsItemSelected(item);
  }

  /**
   * Passes the selected row's _id and spinner position to the chart activity.
   */
  protected void Grafik() {
    Intent iPlot = new Intent(getApplicationContext(), Grafik.class);
        // The extras go under the literal names "SPINNER_ID" and "SPINNER_POS", which differ from
        // the values of the constants of the same name.
        iPlot.putExtra("SPINNER_ID", mId);
        iPlot.putExtra("SPINNER_POS", mPos);
        startActivity(iPlot);
  }
	
  public void Bericht() {
    Intent iBericht = new Intent(getApplicationContext(), BerichtGes.class);
        iBericht.putExtra("SPINNER_ID", mId);
        iBericht.putExtra("SPINNER_POS", mPos);
        startActivity(iBericht);
  }

  /**
   * Started for a result so onActivityResult can rebuild the spinner when that activity ends.
   */
  protected void Fahrzeug() {
    Intent iFahrzeuge = new Intent(getApplicationContext(), Fahrzeuge.class);
    startActivityForResult(iFahrzeuge, FAHRZEUG_REQUEST);
  }

  /**
   * Request codes tell onActivityResult which started activity returned.
   */
  static final int FAHRZEUG_REQUEST = 1;   	// The request code
  private static final int REQUEST_QUESTION = 0;

  /**
   * Asks for a file name and copies the database file byte for byte into the directory shown in
   * the dialog.
   */
  public void SpeichernDB() {
    final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.get_file_name);
	dialog.setTitle("Speichern als ...");
		
	// pathName anzeigen
	TextView tvPathName = (TextView) dialog.findViewById(R.id.tvPathName);
        // The database name is appended and then cut off after the last slash, leaving the
        // external storage directory with a trailing slash.
        pathName = Environment.getExternalStorageDirectory() + "/" + dbHelp.getDatabaseName();
	pathName = pathName.substring(0, pathName.lastIndexOf("/")+1);
	tvPathName.setText(pathName);
		
	final EditText etFileName = (EditText) dialog.findViewById(R.id.etFileName);
	Button btOK = (Button) dialog.findViewById(R.id.btOK);
        btOK.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
	  fileName = etFileName.getText().toString();
          // checkFileName makes the name end in .db, so "auto" becomes "auto.db" and "auto.txt"
          // becomes "auto.db".
          fileName = checkFileName(fileName, ".db");
	  File destDB = new File(pathName + fileName);
	  // Datenbank speichern
	  File scrDB;
          try {
            // This is the app's private database file, copied byte for byte with the helper closed,
            // so that all its writes are in the file.
            scrDB = new File(Environment.getDataDirectory()
		+ "/data/" + getPackageName() + "/databases/"
		+ dbHelp.getDatabaseName());
              dbHelp.close();
              FileCopyDB(scrDB, destDB);
              } catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	  // Runs both after a copy and after a failed one, because dbHelp.close() above left the
	  // activity without an open connection.
	  db = dbHelp.getWritableDatabase();
	  dialog.dismiss();
	}	
	});
	
	Button btCancel = (Button) dialog.findViewById(R.id.btCancel);
    btCancel.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
                    dialog.cancel();
	        }	
	    });
	
	dialog.show();
  }
	
  /**
   * Writes all three tables into one text file: each block starts with a header line of column
   * names, fields are separated by semicolons, and a blank line ends each block.
   */
  public void SpeichernCSV() {
    final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.get_file_name);
	dialog.setTitle("*.CSV speichern als ...");
		
	TextView tvPathName = (TextView) dialog.findViewById(R.id.tvPathName);
        // Same target directory as in SpeichernDB.
        pathName = Environment.getExternalStorageDirectory() + "/" + dbHelp.getDatabaseName();
	pathName = pathName.substring(0, pathName.lastIndexOf("/")+1);
	tvPathName.setText(pathName);
		
	final EditText etFileName = (EditText) dialog.findViewById(R.id.etFileName);
	Button btOK = (Button) dialog.findViewById(R.id.btOK);
        btOK.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
	  fileName = etFileName.getText().toString();
          fileName = checkFileName(fileName, ".csv");
	  File destDB = new File(pathName + fileName);
	  FileWriter fw = null;
	  try {
              Calendar cal = Calendar.getInstance();
              fw = new FileWriter(destDB);

              // taFahrzeug rows follow in _id order, written as stored.
              fw.append("_id;Name;Sprit");
              fw.append("\n");
              //Felder: _id, Name, Sprit
              String mSqlFind = "Select _id, Name, Sprit FROM taFahrzeug ORDER BY _id ASC ";
              db = dbHelp.getWritableDatabase();
              Cursor cFind = db.rawQuery(mSqlFind, null);
              // moveToPosition(-1) puts the cursor before the first row, so the loop over
              // moveToNext visits each row once and none on an empty table.
              cFind.moveToPosition(-1);
              while (cFind.moveToNext()) {
		  fw.append(
                    cFind.getString(cFind.getColumnIndex("_id")) + ";" +
                    cFind.getString(cFind.getColumnIndex("Name")) + ";" +
                    cFind.getString(cFind.getColumnIndex("Sprit")));
		  fw.append("\n");
                  }
              cFind.close();
              fw.append("\n");
              fw.append("Fid;_id;Datum;Tacho;Diff;Liter;Preis;Kosten;Verbrauch;Voll;Reihe");
              fw.append("\n");
              //Felder: _id, Fid, Datum, Tacho, Diff, Liter, Preis, Kosten, 
              //Verbrauch, Voll, Reihe
              String mSqlFind1 = "Select _id, Fid, Datum, Tacho, Diff, Liter, Preis, Kosten, Verbrauch, Voll, Reihe FROM taVerbrauch ORDER BY Fid ASC, Datum DESC, Tacho DESC ";						
              db = dbHelp.getWritableDatabase();
              // Fuel rows are grouped by Fid, newest first within each group.
              Cursor cFind1 = db.rawQuery(mSqlFind1, null);
              cFind1.moveToPosition(-1);
              while (cFind1.moveToNext()) {
                  cal.setTimeInMillis(cFind1.getLong(cFind1.getColumnIndex("Datum")));
		  // Dates become dd.MM.yyyy and decPointDE turns decimal points into commas, giving
		  // German-style numbers such as 45,68 that do not collide with the semicolon separator.
		  fw.append(
                    cFind1.getString(cFind1.getColumnIndex("Fid")) + ";" +
                    cFind1.getString(cFind1.getColumnIndex("_id")) + ";" +
                    new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).
				format(new Date(cFind1.getLong(cFind1.getColumnIndex("Datum")))) + ";" +
                    cFind1.getString(cFind1.getColumnIndex("Tacho")) + ";" +
                    cFind1.getString(cFind1.getColumnIndex("Diff")) + ";" +
                    decPointDE(cFind1.getString(cFind1.getColumnIndex("Liter"))) + ";" +
                    decPointDE(cFind1.getString(cFind1.getColumnIndex("Preis"))) + ";" +
                    decPointDE(cFind1.getString(cFind1.getColumnIndex("Kosten"))) + ";" +
                    decPointDE(cFind1.getString(cFind1.getColumnIndex("Verbrauch"))) + ";" +
                    cFind1.getString(cFind1.getColumnIndex("Voll")) + ";" +
                    cFind1.getString(cFind1.getColumnIndex("Reihe")));
		  fw.append("\n");
                  }
              cFind1.close();
              fw.append("\n");
              fw.append("Fid;_id;Datum;Art;Kosten");
              fw.append("\n");
              //Felder: _id, Fid, Datum, Art, Kosten 
              String mSqlFind2 = "Select _id, Fid, Datum, Art, Kosten FROM taService ORDER BY Fid ASC, Datum DESC ";						
              db = dbHelp.getWritableDatabase();
              Cursor cFind2 = db.rawQuery(mSqlFind2, null);
              cFind2.moveToPosition(-1);
              while (cFind2.moveToNext()) {
                  cal.setTimeInMillis(cFind2.getLong(cFind2.getColumnIndex("Datum")));
		  fw.append(
                    cFind2.getString(cFind2.getColumnIndex("Fid")) + ";" +
                    cFind2.getString(cFind2.getColumnIndex("_id")) + ";" +		
                    new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).
            	            format(new Date(cFind2.getLong(cFind2.getColumnIndex("Datum")))) + ";" +
                    cFind2.getString(cFind2.getColumnIndex("Art")) + ";" +
                    decPointDE(cFind2.getString(cFind2.getColumnIndex("Kosten"))));
		  fw.append("\n");
              }
              cFind2.close();
              fw.append("\n");
              // Closing the writer flushes the buffered text to the file.
              fw.close();
		  } catch (FileNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(ctx, "Dateifehler aufgetreten!", Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			// On a write error the writer is closed here; a FileNotFoundException from opening the
			// file is caught by the block above instead.
			e.printStackTrace();
			Toast.makeText(ctx, "Dateifehler aufgetreten!", Toast.LENGTH_LONG).show();
			try {
				fw.close();
			} catch (IOException e1) {
			}
		}
		
	  // The dialog closes whether or not the export succeeded.
	  dialog.dismiss();
	}	
	});
    Button btCancel = (Button) dialog.findViewById(R.id.btCancel);
    btCancel.setOnClickListener(new View.OnClickListener() {
	public void onClick(View v) {
            dialog.cancel();
	        }	
	    });	
	dialog.show();
  }

  /**
   * Leaves the name unchanged when ext occurs in it after the first character; otherwise it
   * replaces the text from the last dot, if that dot is not the first character, with ext, or
   * appends ext. With ".csv", "car.csv" stays, "car.txt" becomes "car.csv" and "car" becomes
   * "car.csv".
   */
  private String checkFileName(String fileName, String ext) {
    if (fileName.lastIndexOf(ext) <= 0) {
	if (fileName.lastIndexOf(".") > 0) {
	    fileName = fileName.substring(0, fileName.lastIndexOf(".")) + ext;
	} else {
	  fileName = fileName + ext;
        }	  
     }
     return fileName;
   }
	
   /**
    * With data present a confirmation dialog comes first, because loading replaces the current
    * database; without data the file picker starts at once.
    */
   public void LadenDB() {
     if (FahrzeugOK) {
	AlertDialog.Builder adbLoadDB = new AlertDialog.Builder(ctx);
        adbLoadDB.setCancelable(false)
			.setTitle(getString(R.string.txtDlgLoadDBTitel))
			.setMessage(getString(R.string.txtDlgLoadDBMessage))
			.setPositiveButton(R.string.txtDlgLoadDBPositiv, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
				// Starte FileDialog
				Intent intent = new Intent(getApplicationContext(), FileDialogCN.class);
				// FileDialogCN opens in file-open mode at external storage with the format filter
				// db; its result comes back under LADEN_DB.
				intent.putExtra("START_PATH", Environment.getExternalStorageDirectory().getPath());
				intent.putExtra("SELECTION_MODE", SelectionMode.MODE_OPEN);
				intent.putExtra("FORMAT_FILTER", new String[] { "db" });
				startActivityForResult(intent, LADEN_DB);
			}
		})
		.setNegativeButton(R.string.txtDlgLoadDBNegativ, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
	        }
	    	});

        AlertDialog aDlg = adbLoadDB.create();
            // Dialog anzeigen
        aDlg.show();
      } else {
        loadDB();
        // The flag is set as soon as the picker starts, before any file has been chosen or loaded;
        // a cancelled picker sets it back.
        FahrzeugOK = true;
      }
  }
   
    /**
     * LADEN_DB marks results of the file picker, whose chosen path arrives in the RESULT_PATH
     * extra.
     */
    static final int DATEI_REQUEST = 2;  // The list code
    static final int LADEN_DB = 3;  // The list code Laden DB
    
    /**
     * Same picker start as in the LadenDB confirmation dialog, used when there is no data to
     * overwrite.
     */
    public void loadDB() {
      // Starte FileDialog
      Intent intent = new Intent(getApplicationContext(), FileDialogCN.class);
      intent.putExtra("START_PATH", Environment.getExternalStorageDirectory().getPath());
      intent.putExtra("SELECTION_MODE", SelectionMode.MODE_OPEN);
      intent.putExtra("FORMAT_FILTER", new String[] { "db" });
      startActivityForResult(intent, LADEN_DB);
    }

  /**
   * Copies curFile over dstFile. An IOException is shown as a toast and passed on, so that
   * callers stop at a failed copy.
   */
  private void FileCopyDB(File curFile, File dstFile) throws IOException {
    FileChannel cur = null, dst = null;
      try {
    	cur = new FileInputStream(curFile).getChannel();
	dst = new FileOutputStream(dstFile).getChannel();
        // transferFrom copies cur.size() bytes to position 0 of the destination; opening a
        // FileOutputStream this way has already emptied the destination, so no old bytes remain
        // past the end.
        dst.transferFrom(cur, 0, cur.size());
        cur.close();
        dst.close();
      } catch (IOException e) {
        e.printStackTrace();
        Toast.makeText(ctx, "Es ist keine Datenbank vorhanden, die geladen werden kann!\n" + curFile.toString(),
				     Toast.LENGTH_LONG).show();
        // Either channel may still be null when opening a stream threw, hence the checks.
        if (cur != null) cur.close();
        if (dst != null) dst.close();
        throw e;
      }
  }
	 
  /**
   * After confirmation empties all three tables, then resetPos rebuilds the spinner and lists on a
   * fresh connection and the menu is refreshed with FahrzeugOK false.
   */
  private void LoeschenDB() {
    // build the alert dialog
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);
        alertDialogBuilder.setTitle("Datenbank löschen?");
	alertDialogBuilder.setMessage("Wollen Sie wirklich sämtliche Daten löschen?")
		.setCancelable(false)
		.setPositiveButton("Ja",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dbHelp.deleteAllFahrzeug();
				dbHelp.deleteAllVerbrauch();
				dbHelp.deleteAllService();
				resetPos();
				FahrzeugOK = false;
				invalidateOptionsMenu();
				dialog.cancel();
			}
		})
		.setNegativeButton("Nein",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
	 // create alert dialog
	 AlertDialog alertDialog = alertDialogBuilder.create();
	 // show it
	 alertDialog.show();
  }
		
  /**
   * Reopens the database through a new helper, selects the first spinner item and re-queries the
   * spinner and both lists for the selected item's _id; used after the tables were emptied and on
   * a DATEI_REQUEST result.
   */
  public void resetPos() {
    dbHelp.close();
    dbHelp = new DBOpenHelper(ctx);
    //initDB
    db = dbHelp.getWritableDatabase();

    mPos=0;
    spFahrzeug.setSelection(mPos);
    
    cFahrzeug = db.rawQuery(mSqlFahrzeug, null);
    spAdapter.changeCursor(cFahrzeug);
    spAdapter.notifyDataSetChanged();

    // mId is read from the spinner after its cursor was replaced, so the lists follow whatever
    // item the spinner now reports as selected.
    mId= spFahrzeug.getSelectedItemId();
    cVerbrauch = db.rawQuery(mSqlVerbrauch, new String[] {String.valueOf(mId)});
    mAdVerbrauch.changeCursor(cVerbrauch);
    mAdVerbrauch.notifyDataSetChanged();

    cService = db.rawQuery(mSqlService, new String[] {String.valueOf(mId)});
    mAdService.changeCursor(cService);
    mAdService.notifyDataSetChanged();
  }
		
  /**
   * tvId is the id of the view that opened the picker, as passed to
   * NoticeDialogFragment.newInstance; only the date button is handled, and its text is what
   * getDateFromButton parses when OK is pressed.
   */
  @Override
  public void onDialogPositiveClick(DialogFragment dialog, Calendar c1, int tvId) {
    switch (tvId) {
	case R.id.btDatum:
            long dateMS = c1.getTimeInMillis();
            // Same dd.MM.yyyy pattern as getDateFromButton parses, so the chosen day round-trips
            // through the button text.
            btDatum.setText(new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(dateMS));
	    break;
    }
  }
		
  /**
   * Cancelling the picker leaves the button's date as it was.
   */
  @Override
  public void onDialogNegativeClick(DialogFragment dialog) {
    // negative Button pressed
  }

  /**
   * Handles results of the entry-management screen and of the file picker; DATEI_REQUEST and
   * LADEN_DB act only on RESULT_OK, FAHRZEUG_REQUEST and LADEN_DB on RESULT_CANCELED.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Check which request we're responding to
    if (resultCode == RESULT_OK) {
      switch (requestCode) {
		    // The database is reopened and the lists rebuilt through resetPos, and FahrzeugOK is
		    // set without checking the table.
		    case DATEI_REQUEST:
                resetPos();
                FahrzeugOK = true;
			    break;
            case LADEN_DB:
    			// RESULT_PATH holds the picked file; the current app database is first copied to
    			// the same name with BAK appended.
    			String filePath = data.getStringExtra("RESULT_PATH");
    			File scrDB = new File(filePath);
    			File destDB = new File(Environment
    				.getDataDirectory() + "/data/" + getPackageName()
    				+ "/databases/" + dbHelp.getDatabaseName());
    			File destDB_BAK = new File(Environment
        				.getDataDirectory() + "/data/" + getPackageName()
        				+ "/databases/" + dbHelp.getDatabaseName() + "BAK");
    	        try {
				// Sicherungskopie der Datenbank sichern, with no connection open on the file
                    dbHelp.close();
    	        	// If this backup copy throws, control jumps to the outer catches, so nothing
    	        	// is deleted or loaded.
    	        	FileCopyDB(destDB, destDB_BAK);
				// Datenbank löschen
    				dbHelp.deleteAllFahrzeug();
                    // The tables are emptied and the helper closed again before the file is
                    // replaced.
                    dbHelp.deleteAllVerbrauch();
                    dbHelp.deleteAllService();
                    dbHelp.close();

                    // A query on taFahrzeug, on a connection of its own, tests the loaded file. If
                    // the copy or the query throws, the backup copy is put back in place.
                    try {
                        // neu laden
	    			    FileCopyDB(scrDB, destDB);

                        //initDB
                        db = SQLiteDatabase.openDatabase(destDB.getPath(), null, SQLiteDatabase.OPEN_READONLY);

                        // teste, ob die Datenbank richtig geladen wurde
                        //Felder: _id, Name, Sprit
                        cFahrzeug = db.rawQuery(mSqlFahrzeug, null);
                        // rawQuery defers the query; getCount forces it to run, so a file that is
                        // not a readable database or lacks taFahrzeug throws here.
                        cFahrzeug.getCount();
                        cFahrzeug.close();
                        db.close();
                    } catch (Exception e) {
                        db.close();
                        // bei Fehler Sicherungskopie der Datenbank wiederherstellen
                        String fileName = scrDB.toString().substring(scrDB.toString().lastIndexOf("/") + 1);
                        Toast.makeText(this, "Die Datei:\n\n" + fileName +
                                       "\n\nhat das falsche Datenbankformat \nund kann nicht geladen werden!",
                                       Toast.LENGTH_LONG).show();
                        // The backup copy goes back over the app database file.
                        FileCopyDB(destDB_BAK, destDB);
                    }                  

                    // DB neu öffnen
                    dbHelp = new DBOpenHelper(this);
                    db     = dbHelp.getWritableDatabase();
                    // the test query ran on a connection of its own
                    cFahrzeug = db.rawQuery(mSqlFahrzeug, null);

                    spAdapter.changeCursor(cFahrzeug);
                    spAdapter.notifyDataSetChanged();

                    // FahrzeugOK follows the rows present in the reopened database, and the menu
                    // is rebuilt to match.
                    FahrzeugOK = cFahrzeug.getCount() > 0;
                    invalidateOptionsMenu();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
                break;
          }
	} else if (resultCode == RESULT_CANCELED) {
            switch (requestCode) {
                // The database is reopened and the spinner re-queried so it shows taFahrzeug as it
                // is now, and the flag and menu follow its row count.
                case FAHRZEUG_REQUEST:
                    //re-initDB
                    dbHelp.close();
                    dbHelp = new DBOpenHelper(this);
                    db     = dbHelp.getWritableDatabase();

                    cFahrzeug = db.rawQuery(mSqlFahrzeug, null);
                    spAdapter.changeCursor(cFahrzeug);
                    spAdapter.notifyDataSetChanged();
                    FahrzeugOK = cFahrzeug.getCount() > 0;
                    invalidateOptionsMenu();
			        break;
                // Nothing was loaded, so the flag that LadenDB set goes back to the vehicles there are.
                case LADEN_DB:
                    FahrzeugOK = cFahrzeug.getCount() > 0;
                    break;
            }
    }
  }
		
  /**
   * Shows the fuel entry dialog: mode 1 fills it with the given values and updates row id on OK,
   * mode 2 clears it and inserts a new row for mId. After saving, Diff and Verbrauch are
   * recomputed for the saved row and the next newer row, and the list is re-queried.
   */
  public void verbrauchDlg(final int id, final Long dateMS, int tacho, String liter, String preis, String kost, String verb, int voll, int reihe, final int mode) {
    final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.new_verbrauch);
	// btDatum is a field so onDialogPositiveClick can reach the date button of the dialog opened
	// last.
	btDatum = (Button) dialog.findViewById(R.id.btDatum);
	final EditText etTacho = (EditText) dialog.findViewById(R.id.etTacho);
	final EditText etLiter = (EditText) dialog.findViewById(R.id.etLiter);
	final EditText etPreis = (EditText) dialog.findViewById(R.id.etPreis);
	final CheckBox cbVoll = (CheckBox) dialog.findViewById(R.id.cbVoll);
	final CheckBox cbReihe = (CheckBox) dialog.findViewById(R.id.cbReihe);
		
	switch (mode) {
	  case 1:   // edit
            // altes Formular darstellen
	    dialog.setTitle("Eintrag bearbeiten");
            // getDateFromButton turns this dd.MM.yyyy text back into milliseconds on OK.
            btDatum.setText(new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(new Date(dateMS)));
	      
	      etTacho.setText(String.valueOf(tacho));
	      etLiter.setText(String.valueOf(liter));
	      etPreis.setText(String.valueOf(preis));
			
	      // setze cbVol- cbReihe-Button
	      cbVoll.setChecked(voll==0 ? false : true);
              cbReihe.setChecked(reihe==0 ? false : true);
	      break;
	  case 2:   // neu
            dialog.setTitle("neuer Eintrag");
            btDatum.setText(new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(new Date(dateMS)));
			
	      etTacho.setText("");
	      etLiter.setText("");
	      etPreis.setText("");
			
	      break;
	}
		
        btDatum.setOnClickListener(new View.OnClickListener() {
	@Override
	public void onClick(View v) {
            // The picker starts at the date on the button, or at dateMS if that text does not
            // parse, and reports back with the button's view id.
            DialogFragment dialog = NoticeDialogFragment.newInstance(getDateFromButton(dateMS), v.getId());
            dialog.show(getSupportFragmentManager(), "NoticeDialogFragment");
	    }
	});
		
        Button btOK = (Button) dialog.findViewById(R.id.btOK);
        btOK.setOnClickListener(new View.OnClickListener() {
    	public void onClick(View v) {
	      // The saved date is whatever the button shows when OK is pressed.
	      long dateMSNew = getDateFromButton(dateMS);
	      int dlgTacho = 0;
          // An empty field, text that is not a whole number, or a value above 1000000 stores 0;
          // the toasts only inform, the save still goes ahead.
          if (!etTacho.getText().toString().equals("")) {
            try {
              dlgTacho = Integer.valueOf(etTacho.getText().toString());
            } catch (NumberFormatException e) {
              dlgTacho = 0;
            }
            if (dlgTacho > 1000000) {
              dlgTacho = 0;
              Toast.makeText(ctx, "Tachostand zu hoch!",	Toast.LENGTH_LONG).show();
            }
          }
          else {
	    Toast.makeText(ctx, "Tachostand nicht angegeben!",	Toast.LENGTH_LONG).show();
          }

          Double dLiter = 0.0;
          String dlgLiter = "0";
          if (!etLiter.getText().toString().equals("")) {
            // Litres are rounded to 2 decimals, so 45.678 becomes 45.68. Values above 1000, or
            // text that is not a number, are stored as 0.
            try {
              dLiter = Math.round(Double.valueOf(etLiter.getText().toString())*100)/100.0;
            } catch (NumberFormatException e) {
              dLiter = 0.0;
            }
            if (dLiter > 1000) {
              dLiter = 0.0;
              Toast.makeText(ctx, "Tankvolumen zu hoch!",	Toast.LENGTH_LONG).show();
            }
            dlgLiter = String.valueOf(dLiter);
          } 
          else {
            Toast.makeText(ctx, "Tankvolumen nicht angegeben!",	Toast.LENGTH_LONG).show();
          } 
	
          Double dPreis = 0.0;
          String dlgPreis = "0";
          if (!etPreis.getText().toString().equals("")) {
            // The price per litre is rounded to 3 decimals, so 1.7894 becomes 1.789. Values above
            // 5, or text that is not a number, are stored as 0.
            try {
              dPreis = Math.round(Double.valueOf(etPreis.getText().toString())*1000)/1000.0;
            } catch (NumberFormatException e) {
              dPreis = 0.0;
            }
            if (dPreis > 5)	{
              dPreis = 0.0;
              Toast.makeText(ctx, "Preis/l zu hoch!",	Toast.LENGTH_LONG).show();
            }
            dlgPreis = String.valueOf(dPreis);
          } 
          else {
            Toast.makeText(ctx, "Preis/l nicht angegeben!",	Toast.LENGTH_LONG).show();
          }

          // Kosten is litres times price per litre, written without further rounding; 45.68 at
          // 1.789 gives about 81.72.
          String dlgKosten = String.valueOf(dLiter*dPreis);
          // Verbrauch is saved as "0"; the recalculation below writes a computed value where a
          // span between full tanks exists.
          String dlgVerbrauch = "0";
            
          // CheckBoxen
          int dlgVoll = cbVoll.isChecked() ? 1 : 0;
          int dlgReihe = cbReihe.isChecked() ? 1 : 0;
		
          // Receives the _id of the saved row: the edited id, or the id addVerbrauch returns for a
          // new row.
          long aktId = 0;

          switch (mode) {
            case 1:	// edit
              dbHelp.updateVerbrauch(id, 
                                dateMSNew, 
                                dlgTacho, 
                                dlgLiter, 
                                dlgPreis, 
                                dlgKosten, 
                                dlgVerbrauch,
                                dlgVoll, 
                                dlgReihe);
	      aktId = id;
              break;
            case 2:	// neu
              aktId = dbHelp.addVerbrauch((int) mId, 
                                dateMSNew, 
                                dlgTacho, 
                                dlgLiter, 
                                dlgPreis, 
                                dlgKosten, 
                                dlgVerbrauch,
                                dlgVoll, 
                                dlgReihe);
	  }
		
	// neuer Eintrag IsFirstDS
	if (isFirstDS((int) mId, (int) aktId)) {
          // setze Reihe immer auf false
          dbHelp.updateVerbrauchReihe((int) aktId, 0);
	}
		
	// aktualisiere neuen Eintrag und vorhergehenden
	String mSqlFind = "Select _id, Tacho, Diff, Liter, Verbrauch, Voll, Reihe FROM taVerbrauch WHERE Fid = ? ORDER BY Datum DESC, Tacho DESC ";
	// Before this query isFirstDS cleared Reihe on the row that sorts first by date and odometer,
	// so that row takes the no-Reihe branch below. Rows are read newest first after the save, so
	// the saved row's new date and odometer already decide its place.
	Cursor cFind = db.rawQuery(mSqlFind, new String[] {String.valueOf(mId)});
	if (cFind.getCount() > 0) {
          cFind.moveToFirst();
          // positioniere CursorFind auf bearbeiteten Eintrag
          while (aktId != cFind.getLong(cFind.getColumnIndex("_id"))) {
            // Steps down until the cursor stands on the saved row.
            cFind.moveToNext();
          }
            
          // aktPos is kept so the second part can return to the saved row after the cursor has
          // moved away.
          int aktPos = cFind.getPosition();
          int Tacho = aktTacho(cFind);
          double LiterGes = aktLiter(cFind);
          boolean bVoll = aktVoll(cFind);
          boolean bReihe = aktReihe(cFind);
          int Diff;
          String Verbrauch;

          // aktualisiere Diff und Verbrauch des aktuellen Eintrags
          if (bVoll) {
            if (bReihe) {
              cFind.moveToNext();
              Diff = Tacho - aktTacho(cFind);
              dbHelp.updateVerbrauch((int) aktId, Diff);
              // Vorgänger nicht Voll, Aufsummieren
              while (!aktVoll(cFind) && !cFind.isLast()) {
                LiterGes += aktLiter(cFind);
                cFind.moveToNext();
              }
		  
              // The loop above stopped at the first full row or at the oldest row, whose Tacho is
              // the start of the span; the litres of that stopping row are not added.
              Diff = Tacho - aktTacho(cFind);
              Verbrauch = String.valueOf((100.0 * LiterGes) / Diff);
              dbHelp.updateVerbrauch((int) aktId, Verbrauch);
            } else {
              // A full tank without Reihe gets Diff 0 and Verbrauch "0.0".
              dbHelp.updateVerbrauch((int) aktId, 0, "0.0");
            }
          } else {
            // Vorgänger
            Diff = cFind.moveToNext() ? Tacho - aktTacho(cFind) : 0;
            // A partial fill gets only its Diff to the next older row, or 0 when it is the oldest;
            // its Verbrauch stays as saved.
            dbHelp.updateVerbrauch((int) aktId, Diff);
          }

	  // aktualisiere Eintrag davor
          if (aktPos > 0) {
            // When a newer row exists, its Diff is measured from the saved row, and the newer full
            // tank that closes the saved row's span gets its Verbrauch recomputed. Newest first A
            // 11000 full 50, B 10600 partial 20 (saved), C 10000 full: A gets Diff 400, the span
            // starts at C, litres 20 + 50 = 70, Diff 1000, Verbrauch 7.0 on A.
            cFind.moveToPosition(aktPos);
            Tacho = aktTacho(cFind);
            cFind.moveToPrevious();
            Diff = aktTacho(cFind) - Tacho;
            dbHelp.updateVerbrauch(aktId(cFind), Diff);
		
            // The cursor steps back to the saved row and then toward older rows until it reaches a
            // full one or the oldest. That row's Tacho is the start of the span.
            cFind.moveToNext();
            // nächsten vollen Eintrag suchen
	    while (!aktVoll(cFind) && !cFind.isLast()) {
              cFind.moveToNext();
	    }
            Tacho = aktTacho(cFind);
            LiterGes = 0;
		
	    // Nachfolger nicht Voll, Aufsummieren
	    cFind.moveToPrevious();
	    // Moving toward newer rows, the litres of partial fills are summed until a full row or the
	    // newest row is reached.
	    while (!aktVoll(cFind) && !cFind.isFirst()) {
              LiterGes += aktLiter(cFind);
              cFind.moveToPrevious();
	    }
            // Without a newer full tank there is no consumption to write.
            if (aktVoll(cFind)) {
	    LiterGes += aktLiter(cFind);
		
	    Diff = aktTacho(cFind) - Tacho;
            Verbrauch = String.valueOf((100.0 * LiterGes)/ Diff);
            dbHelp.updateVerbrauch(aktId(cFind), Verbrauch);
            }
          }
        } 			
        cFind.close();
		
        // aktualisiere Fahrzeug-Liste (Tankvorgänge)
        db= dbHelp.getWritableDatabase();
        // The list adapter gets a fresh cursor so the recomputed columns show.
        cVerbrauch = db.rawQuery(mSqlVerbrauch, new String[] {String.valueOf(mId)});
        mAdVerbrauch.changeCursor(cVerbrauch);
        mAdVerbrauch.notifyDataSetChanged();

	dialog.dismiss();
	}	
	});
	Button btCancel = (Button) dialog.findViewById(R.id.btCancel);
                btCancel.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
                    dialog.dismiss();
		}	
    });
    dialog.show();
  }

  /**
   * Same pattern as verbrauchDlg for taService rows: mode 1 fills the fields and updates row id,
   * mode 2 clears them and adds a row for mId; no other rows depend on the saved one.
   */
  public void serviceDlg(final int id, final Long dateMS, String art, String kost, final int mode) {
    final Dialog dialog = new Dialog(this);
	dialog.setContentView(R.layout.new_service);
	
	btDatum = (Button) dialog.findViewById(R.id.btDatum);
	final EditText etArt = (EditText) dialog.findViewById(R.id.etArt);
	final EditText etKosten = (EditText) dialog.findViewById(R.id.etKosten);
		
	switch (mode) {
	  case 1:   // edit
		  dialog.setTitle("Eintrag bearbeiten");
            btDatum.setText(new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(new Date(dateMS)));
			
		  etArt.setText(art);
		  etKosten.setText(kost);
		  
          break;
	  case 2:   // neu
		  dialog.setTitle("neuer Eintrag");
            btDatum.setText(new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(new Date(dateMS)));
			
		  etArt.setText("");
		  etKosten.setText("");
          
		  break;
	}
		
        btDatum.setOnClickListener(new View.OnClickListener() {
	@Override
	public void onClick(View v) {
            DialogFragment dialog = NoticeDialogFragment.newInstance(getDateFromButton(dateMS), v.getId());
            dialog.show(getSupportFragmentManager(), "NoticeDialogFragment");
    }
    });
                
	Button btOK = (Button) dialog.findViewById(R.id.btOK);
        btOK.setOnClickListener(new View.OnClickListener() {
    	public void onClick(View v) {
	  long dateMSNew = getDateFromButton(dateMS);
	  // Art is stored as typed, even when empty.
	  String art = etArt.getText().toString();
	
          Double dKost = 0.0;
          String kost = "0";
          if (!etKosten.getText().toString().equals("")) {
            // The cost is rounded to 2 decimals. Values above 100000, or text that is not a
            // number, are stored as 0, and an empty field stores "0".
            try {
              dKost = Math.round(Double.valueOf(etKosten.getText().toString())*100)/100.0;
            } catch (NumberFormatException e) {
              dKost = 0.0;
            }
            if (dKost > 100000) {
              dKost = 0.0;
              Toast.makeText(ctx, "Kosten zu hoch", Toast.LENGTH_LONG).show();
            }
            kost = String.valueOf(dKost);
          } 
          else {
            Toast.makeText(ctx, "Kosten nicht angegeben!",	Toast.LENGTH_LONG).show();
          } 
		
	  switch (mode) {
            case 1:	// edit
              dbHelp.updateService(id, dateMSNew, art, kost);
              break;
	    case 2:	// neu
              dbHelp.addService((int) mId, dateMSNew, art, kost);
	  }
		
	    // aktualisiere Fahrzeug-Liste (Service)
	    db = dbHelp.getWritableDatabase();
	    // The service list gets a fresh cursor so the saved row appears in date order.
	    cService = db.rawQuery(mSqlService, new String[] {String.valueOf(mId)});
	    mAdService.changeCursor(cService);
	    mAdService.notifyDataSetChanged();

	    dialog.dismiss();
	  }	
	});

	Button btCancel = (Button) dialog.findViewById(R.id.btCancel);
        btCancel.setOnClickListener(new View.OnClickListener() {
	public void onClick(View v) {
	  dialog.dismiss();
	  }	
	});
	
	dialog.show();
  }


  /**
   * True when id is the first row for Fid in ascending Datum, Tacho order, that is the oldest
   * entry, or when Fid has no rows at all.
   */
  private boolean isFirstDS(int Fid, int id) {
    Boolean isFirstDS = true;
    String mSqlFind = "Select _id, Reihe FROM taVerbrauch WHERE Fid = ? ORDER BY Datum ASC, Tacho ASC ";
    Cursor cFind = db.rawQuery(mSqlFind, new String[] {String.valueOf(Fid)});
    if (cFind.getCount() > 0) {
      cFind.moveToFirst();
      if (cFind.getInt(cFind.getColumnIndex("_id")) != id) {
        isFirstDS = false;
      }
    }
    cFind.close();
    return isFirstDS;
  }

  /**
   * Read helpers for the current row of a cursor; the cursor must select the named column.
   */
  private int aktId(Cursor c) {
    return c.getInt(c.getColumnIndex("_id"));
  }
  private int aktTacho(Cursor c) {
    return c.getInt(c.getColumnIndex("Tacho"));
  }
  private double aktLiter(Cursor c) {
    return c.getDouble(c.getColumnIndex("Liter"));
  }
  private int aktDiff(Cursor c) {
    return c.getInt(c.getColumnIndex("Diff"));
  }
  /**
   * Any non-zero value counts as set.
   */
  private boolean aktVoll(Cursor c) {
    return (c.getInt(c.getColumnIndex("Voll")) != 0);
  }
  private boolean aktReihe(Cursor c) {
    return (c.getInt(c.getColumnIndex("Reihe")) != 0);
  }

  /**
   * Parses the dd.MM.yyyy text of btDatum into milliseconds at local midnight of that day; text
   * that does not parse returns the given dateMS unchanged.
   */
  private long getDateFromButton (long dateMS) {
	String dt = (String) btDatum.getText();
	SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
	long dateMSNew = dateMS;
    try  
    {  
      Date date = sdf.parse(dt);  
      dateMSNew =date.getTime();
    }  
    catch (ParseException e)  
    {  
      e.printStackTrace();  
    }  
    return dateMSNew;
  }

  /**
   * Replaces the first dot with a comma when it is not the first character, so "45.68" gives
   * "45,68" and "12" stays as it is.
   */
  public String decPointDE(String tx) {
    String rS;
    int pos = tx.indexOf(".");
      if (pos > 0) {
	rS = tx.substring(0, pos) + "," + tx.substring(pos + 1);
      } else {
	rS = tx;
      }
      return rS;
  }
		  
  /**
   * Linear search of the spinner adapter for the item whose id is id; returns its position, or -1
   * when none matches, which includes an empty table.
   */
  public int spFahrzeuggetPosById(long id) {
    int pos = 0;
    for (pos=0; pos<cFahrzeug.getCount(); pos++) {
      if (id==spAdapter.getItemId(pos)) { 
        return pos;
      }
    }
    return -1;
  }
  
  //****************************************************************************************************************
  @Override         
  public void onResume() {
    super.onResume();
	 
    // Restores mId and mPos saved in onPause; when nothing is saved, or the saved id is no longer
    // among the spinner items, setInitialState falls back to id 0.
    if (!readInstanceState(this)) {setInitialState();}
	 
    // check index by id
    if (spFahrzeuggetPosById(mId)==-1) { setInitialState(); }
	 
    // The position is always recomputed from the id, so a stored position that went stale after
    // rows were added or removed is not used.
    mPos = spFahrzeuggetPosById(mId);
	 
    // initDB
    db = dbHelp.getWritableDatabase();
	 
    // initSpinner
    Spinner spFahrzeug = (Spinner) findViewById(R.id.spFahrzeug);
    spFahrzeug.setSelection(mPos);
	 
    //initLV
    // Felder: _id, Datum, Tacho, Diff, Liter, Preis, Kosten, Verbrauch, Voll, Reihe
    mSqlVerbrauch = "Select _id, Datum, Tacho, Diff, Liter, Preis, Kosten, Verbrauch, Voll, " +
                    "Reihe FROM taVerbrauch WHERE Fid = ?" +
                    "ORDER BY Datum DESC, Tacho DESC ";
    // The connection closed in onPause was reopened above; the fuel query now includes Diff, and
    // both lists are bound to the restored mId.
    cVerbrauch = db.rawQuery(mSqlVerbrauch, new String[] {String.valueOf(mId)});
    mAdVerbrauch.changeCursor(cVerbrauch);
    mAdVerbrauch.notifyDataSetChanged();
	      
    // Felder: _id, Datum, Art, Kosten
    mSqlService = "Select _id, Datum, Art, Kosten FROM taService WHERE Fid = ?" +
                   "ORDER BY Datum DESC ";
    cService = db.rawQuery(mSqlService, new String[] {String.valueOf(mId)});
    mAdService.changeCursor(cService);
    mAdService.notifyDataSetChanged();
  }
    
  @Override
  public void onPause() {
     super.onPause();
	 
     // The selection is saved before the connection is closed; onResume reopens it.
     if (!writeInstanceState(this)) {
       Toast.makeText(this, "Failed to write state!", Toast.LENGTH_LONG).show();
     }
	  
     //close db
     db.close();
  }

  /**
   * Falls back to id 0; mPos then is the position of an item with _id 0, or -1 if there is none.
   */
  public void setInitialState() {
     mId = 0;
     mPos = spFahrzeuggetPosById(mId);
  }
	   
  /**
   * Loads both values with 0 as default and reports whether an id was ever saved.
   */
  public boolean readInstanceState(Context c) {
     SharedPreferences p = c.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
     mId = p.getLong(SPINNER_ID, 0);
     mPos = p.getInt(SPINNER_POS, 0);
		
     return (p.contains(SPINNER_ID));
  }

  public boolean writeInstanceState(Context c) {
     SharedPreferences p = c.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
     SharedPreferences.Editor e = p.edit();
	       
     e.putLong(SPINNER_ID, mId);
     e.putInt(SPINNER_POS, mPos); 
	
     // commit writes at once and returns false when the write fails, which onPause reports in a
     // toast.
     return e.commit();
  }
  
  /**
   * Spinner selection listener: switches mId and mPos to the chosen item and binds both lists to
   * its rows.
   */
  public class mOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
	Activity mLocalContext;
	SimpleCursorAdapter mLocalAdapter;
	
    public mOnItemSelectedListener(Activity c, SimpleCursorAdapter spAdapter) {
      mLocalContext = c;
      mLocalAdapter = spAdapter;
    }
	    
    public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
      // Picking the item already shown does nothing, so a selection event with an unchanged id
      // causes no re-query.
      if (mId != id) {
        mId = id;
        mPos = pos;
           
	// update Liste lvVerbrauch, lvService
        cVerbrauch = db.rawQuery(mSqlVerbrauch, new String[] {String.valueOf(id)});
        mAdVerbrauch.changeCursor(cVerbrauch);
	
        cService = db.rawQuery(mSqlService, new String[] {String.valueOf(id)});
        mAdService.changeCursor(cService);
      }
   }

    /**
     * An empty selection leaves mId and the lists as they are.
     */
    public void onNothingSelected(AdapterView<?> parent) {
   }
 }

}
