/*
 * Shows the fuel and service cost figures of one vehicle for one calendar month or year, and
 * exports the vehicle's whole data range as a PDF table, either per year or per month. onCreate
 * opens the database, fills the vehicle spinner, sets the period calVon..calBis around today and
 * calls displayBericht. displayBericht runs the aggregate queries calStrecke, calMenge, calPreis,
 * calKosten and calService over that period and writes the results into text views. Swipes step
 * the period back or forward within datumMin..datumMax, and picking another vehicle redraws the
 * same period. The PDF path widens calVon and calBis to the full data range, builds a String table
 * with gatherTabYear or gatherTabMonth, renders it with createTabYear or createTabMonth, and then
 * restores the period.
 */
package com.obmezo.app.kfzkosten;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Reads three Intent extras: SPINNER_ID is the vehicle row id, SPINNER_POS is its row in the
 * spinner, and ZEITSPANNE is the period kind. A ZEITSPANNE of 1 selects a month; any other value,
 * including the default 0, selects a calendar year.
 */
public class Bericht extends Activity {

	/**
	 * Backs the spinner with cFahrzeug, so the row id reported to onItemSelected is the _id column
	 * of that query.
	 */
	SimpleCursorAdapter spAdapter;
	Spinner spFahrzeug;
	/**
	 * Row id of the vehicle shown; every query filters on it as Fid, passed as its decimal string.
	 */
	protected long mId;
	/**
	 * Spinner row of that vehicle. It repositions cFahrzeug before the name is read for the PDF,
	 * and it is passed on when the activity restarts itself.
	 */
	protected int mPos;
	protected int mZeit;
	private String mSqlFahrzeug;
	private String mSqlVerbrauch;
	private String mSqlService;
    /**
     * Held open for the life of the activity because the spinner adapter reads its rows; it is
     * closed in onDestroy.
     */
    private Cursor cFahrzeug;
    /**
     * cVerbrauch and cService are reassigned by each query method and closed before that method
     * returns, so no cursor is carried from one call to the next.
     */
    private Cursor cVerbrauch;
    private Cursor cService;
	/**
	 * The shown period, inclusive at both ends and set to midnight. Swipes and the spinner change
	 * it in place, while the PDF export swaps it for the full data range and then puts copies of
	 * the old values back.
	 */
	Calendar calVon, calBis;
	/**
	 * datumMin is the vehicle's earliest entry date in either table and datumMax is today at
	 * midnight; together they bound swiping and clip the day counts.
	 */
	private long datumMin, datumMax;
	/**
	 * Lets the anonymous swipe listener and the error toasts reach the activity as a Context.
	 */
	final Context ctx = this; 
	
	private DBOpenHelper dbHelp;
	/**
	 * One database handle, opened in onCreate and shared by every query method; it must exist
	 * before getMinDatum or displayBericht run.
	 */
	private SQLiteDatabase db;
	
	/**
	 * Scratch results for one period, each number paired with its formatted text. displayBericht
	 * and the gather methods overwrite them for every period they compute, so they only hold the
	 * last one.
	 */
	long mTage = 0;
	String mTageS = "0";
	int mStrecke = 0;
	String mStreckeS = "0";
	double mMenge = 0;
	String mMengeS = "0";
	double mVerbrauch = 0; 
	String mVerbrauchS = "0";
	double mPreis = 0;
	String mPreisS = "0";
	double mKosten = 0;
	String mKostenS = "0";
	double mService = 0;
	String mServiceS = "0";
	double mGesKost = 0;
	String mGesKostS = "0";
	double mKostKM = 0;
	String mKostKMS = "0";
	double mKmTag = 0;
	String mKmTagS = "0";
	
	/**
	 * Static fonts shared by all PDF builds: catFont for titles, smallBold for labels and header
	 * rows, blackFont for figures, blueFont for the vehicle line, and the 6-point verySmall for
	 * short spacer lines.
	 */
	private static Font catFont = new Font(Font.FontFamily.HELVETICA, 18, Font.BOLD);
	private static Font blackFont = new Font(Font.FontFamily.HELVETICA, 12, Font.NORMAL, BaseColor.BLACK);
	private static Font blueFont = new Font(Font.FontFamily.HELVETICA, 12, Font.NORMAL, BaseColor.BLUE);
	private static Font smallBold = new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD);
	private static Font verySmall = new Font(Font.FontFamily.HELVETICA, 6, Font.NORMAL);

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bericht);
		
		Intent in = getIntent();
		// Missing extras give 0, so a start without extras shows vehicle id 0, spinner row 0 and
		// the yearly view.
		mId = in.getLongExtra("SPINNER_ID", 0);
		mPos = in.getIntExtra("SPINNER_POS", 0);
		mZeit = in.getIntExtra("ZEITSPANNE", 0);  // 1 = Monat...
		
 		// Spinner füllen & auswählen
		dbHelp= new DBOpenHelper(this);
		db = dbHelp.getWritableDatabase();
		
		mSqlFahrzeug = "Select _id, Name, Sprit FROM taFahrzeug ORDER BY Name COLLATE NOCASE ASC";
		// Rows are sorted by name regardless of case; SPINNER_POS from the caller must refer to
		// this same order for setSelection to land on the vehicle mId.
		cFahrzeug = db.rawQuery(mSqlFahrzeug,null);			
		spAdapter = new SimpleCursorAdapter(this, 			
				android.R.layout.simple_spinner_item,
				cFahrzeug,
				new String[] { "Name" },
				new int[] {android.R.id.text1},
				0);
		spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
		spFahrzeug = (Spinner) findViewById(R.id.spFahrzeug);
		spFahrzeug.setAdapter(spAdapter);
		spFahrzeug.setSelection(mPos);
		// The listener is attached after setSelection. If the row the spinner then reports has the
		// id already in mId, the listener does nothing, and the screen shows what displayBericht
		// below drew.
		AdapterView.OnItemSelectedListener spListener = new mOnItemSelectedListener(this, spAdapter);
		spFahrzeug.setOnItemSelectedListener(spListener);
		
		final TextView tvZeit = (TextView) findViewById(R.id.tvZeit);
		
        // Datum
        calBis = Calendar.getInstance();
        // Midnight, as the entries' dates: clearing HOUR_OF_DAY alone would keep the hour.
        calBis.set(Calendar.HOUR_OF_DAY, 0);
        calBis.clear(Calendar.MINUTE);
        calBis.clear(Calendar.SECOND);
        calBis.clear(Calendar.MILLISECOND);
        // Upper bound for swiping forward and for clipping day counts; it is fixed when the
        // activity starts.
        datumMax = calBis.getTimeInMillis();
        datumMin = getMinDatum(String.valueOf(mId));
        if(mZeit != 1) { // Jahr
            // Setting December and day 31 moves to 31 Dec of the current year. One year back plus
            // one day then gives 1 Jan of the same year as the start. Example: bis 31.12.2024
            // gives von 01.01.2024.
            calBis.set(Calendar.MONTH, Calendar.DECEMBER);
            calBis.set(Calendar.DAY_OF_MONTH, 31);		        
            // Cloned so that later adds to calVon do not also move calBis; otherwise both fields
            // would refer to the same object.
            calVon = (Calendar) calBis.clone();
            calVon.add(Calendar.YEAR, -1);
            calVon.add(Calendar.DAY_OF_MONTH, 1);
            tvZeit.setText(new SimpleDateFormat("yyyy", Locale.GERMANY)
            .format(calBis.getTimeInMillis()));
        }
        else { // Monat
    	    // Month view: the 1st of the current month starts the period, and one month later
    	    // minus one day ends it. Example: a today of 15.05 gives von 01.05 and bis 31.05.
    	    calBis.set(Calendar.DAY_OF_MONTH, 1);		        
            calVon = (Calendar) calBis.clone();
            calBis.add(Calendar.MONTH, 1);
    	    calBis.add(Calendar.DAY_OF_MONTH, -1);
            tvZeit.setText(new SimpleDateFormat("MMM yyyy", Locale.GERMANY)
            .format(calBis.getTimeInMillis()));
        }
		
		// The period ends are inclusive, so calBis at midnight of its last day still matches
		// entries dated that day.
		displayBericht(String.valueOf(mId), calVon.getTimeInMillis(), calBis.getTimeInMillis());

		
        ScrollView svBericht = (ScrollView) findViewById(R.id.svBericht);		
	    // Only horizontal swipes act: onSwipeRight steps one period back and onSwipeLeft one
	    // period forward, each followed by a full redraw; vertical swipes are ignored.
	    svBericht.setOnTouchListener(new OnSwipeTouchListener(ctx) {
			public void onSwipeTop() {
            }
            public void onSwipeRight() {
        		// Stepping back is allowed while the earliest entry lies before the period start,
        		// so the period that contains datumMin is the last one reachable.
        		if(datumMin < calVon.getTimeInMillis()) {
            		if(mZeit != 1) { // Jahr
            			calVon.add(Calendar.YEAR, -1);
            			calBis.add(Calendar.YEAR, -1);
    		            tvZeit.setText(new SimpleDateFormat("yyyy", Locale.GERMANY)
    		            .format(calBis.getTimeInMillis()));
            		}
            		else { // Monate
            			// calVon moves back a month, and calBis goes to the 1st of its own month
            			// and then one day back, which is the last day of the month before.
            			// Example: bis 31.03 becomes 01.03 and then 28.02 or 29.02, whichever that
            			// year's February has.
            			calVon.add(Calendar.MONTH, -1);
            		    calBis.set(Calendar.DAY_OF_MONTH, 1);
            		    calBis.add(Calendar.DAY_OF_MONTH, -1);
        	            tvZeit.setText(new SimpleDateFormat("MMM yyyy", Locale.GERMANY)
        	            .format(calBis.getTimeInMillis()));
            		}
        			displayBericht(String.valueOf(mId), calVon.getTimeInMillis(), calBis.getTimeInMillis());
        		}
            }
            public void onSwipeLeft() {
        		// Stepping forward stops once the shown period reaches today, because datumMax is
        		// then no longer after calBis.
        		if(datumMax > calBis.getTimeInMillis()) {
            		if(mZeit != 1) {
            			calVon.add(Calendar.YEAR, 1);
            			calBis.add(Calendar.YEAR, 1);
    		            tvZeit.setText(new SimpleDateFormat("yyyy", Locale.GERMANY)
    		            .format(calBis.getTimeInMillis()));
            		}
            		else {
            			calVon.add(Calendar.MONTH, 1);
            			// Adding two months and stepping back from the 1st gives the end of the
            			// next month for any month length, whereas adding one month would keep a
            			// day such as the 28th. Example: bis 28.02 becomes 28.04, then 01.04, then
            			// 31.03.
            			calBis.add(Calendar.MONTH, 2);
            		    calBis.set(Calendar.DAY_OF_MONTH, 1);
            		    calBis.add(Calendar.DAY_OF_MONTH, -1);
        	            tvZeit.setText(new SimpleDateFormat("MMM yyyy", Locale.GERMANY)
        	            .format(calBis.getTimeInMillis()));
            		}
            		displayBericht(String.valueOf(mId), calVon.getTimeInMillis(), calBis.getTimeInMillis());
        		}
            }
            public void onSwipeBottom() {
            }
	    });
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the spinner cursor; closing the helper also closes the db handle that the query
		// methods use.
		cFahrzeug.close();
		dbHelp.close();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.bericht, menu);
		return true;
	}

	/**
	 * Changing the period kind restarts this activity with the same vehicle and ends the current
	 * one, so onCreate recomputes the period around today rather than from the period on screen.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
			switch (id) {
			case R.id.action_BerichtMonat:
				Intent iBericht = new Intent (getApplicationContext(), Bericht.class);
				iBericht.putExtra("SPINNER_ID", mId);
				iBericht.putExtra("SPINNER_POS", mPos);
				iBericht.putExtra("ZEITSPANNE", 1);
				startActivity(iBericht);
				finish();
				break;
			case R.id.action_BerichtJahr:
				Intent iBericht2 = new Intent (getApplicationContext(), Bericht.class);
				iBericht2.putExtra("SPINNER_ID", mId);
				iBericht2.putExtra("SPINNER_POS", mPos);
				iBericht2.putExtra("ZEITSPANNE", 0);
				startActivity(iBericht2);
				finish();
				break;
			case R.id.action_BerichtGes:
				// The overall report goes to BerichtGes with only the vehicle extras.
				Intent iBericht3 = new Intent (getApplicationContext(), BerichtGes.class);
				iBericht3.putExtra("SPINNER_ID", mId);
				iBericht3.putExtra("SPINNER_POS", mPos);
				startActivity(iBericht3);
				finish();
				break;
			case R.id.action_BerichtPDF:
				// The vehicle name comes from the chosen row; the spinner moves the cursor as it
				// binds its rows.
				cFahrzeug.moveToPosition(mPos);
				pdfData(String.valueOf(mId), cFahrzeug.getString(cFahrzeug.getColumnIndex("Name")),mZeit);
				break;
		    default:
			}
			return super.onOptionsItemSelected(item);
		}
	
	/**
	 * Widens the period, writes the PDF in the chosen layout and restores the period. The mZeit
	 * parameter hides the field of the same name, so the layout follows the value passed in.
	 */
	private void pdfData(String Fid, String KfzName, int mZeit) {
        //Datei Namen generieren
        String FileDatum = new SimpleDateFormat("yyyy.MM.dd", Locale.GERMANY)
            .format(new Date());
        File sd = Environment.getExternalStorageDirectory();
        String destDBPath = dbHelp.getDatabaseName();
        // The file name is the database name without its last extension, plus the current date, so
        // a name such as X.db gives X_yyyy.MM.dd.pdf at the external storage root. A second export
        // on the same day replaces the first, because FileOutputStream truncates an existing file.
        destDBPath = destDBPath.substring(0, destDBPath.lastIndexOf("."))
            	+ "_" + FileDatum + ".pdf";
        File destDB = new File(sd, destDBPath);
        
        // The PDF always covers the whole data range, from the earliest entry up to today,
        // whatever period is on screen. The period on screen is put back afterwards.
        Calendar calVonScreen = (Calendar) calVon.clone();
        Calendar calBisScreen = (Calendar) calBis.clone();
        calVon.setTimeInMillis(datumMin);
        calBis.setTimeInMillis(datumMax);

       if(mZeit != 1) { // Jahr
            pdfDetailYear(destDB, Fid, KfzName);
       }
       else {
           pdfDetailMonth(destDB, Fid, KfzName);
       }
       calVon = calVonScreen;
       calBis = calBisScreen;

	}
	
    private void pdfDetailYear(File destDB, String Fid, String KfzName) {
        // Parameter holen - Anzahl Jahre, Anzahl Monate = Calender
        int anzJahre = calBis.get(Calendar.YEAR) - calVon.get(Calendar.YEAR);
        // Snaps calVon to 1 January of the first data year and calBis to 31 December of that year,
        // so each column covers a whole calendar year. The day counts are still clipped to
        // datumMin and datumMax in gatherTabYear.
        calVon.set(Calendar.DAY_OF_MONTH, 1);
        calVon.set(Calendar.MONTH, Calendar.JANUARY);
        calBis = (Calendar) calVon.clone(); // nachjustieren
    	calBis.add(Calendar.YEAR, 1);
    	calBis.add(Calendar.DAY_OF_MONTH, -1); // bis-Datum setzen
        // Tabelle mit Daten füllen
        final String[][] tab = new String[11][anzJahre + 2]; // + 1 + 1(Namen)
        gatherTabYear(tab, anzJahre, Fid);     
        
        FileOutputStream fos = null;
        try {
            // A4 turned to landscape, with 20-point side margins and 2-point top and bottom
            // margins.
            Document document = new Document(PageSize.A4.rotate(), 20, 20, 2, 2);
            fos = new FileOutputStream(destDB.toString());
            // The writer must be attached before open so that the document content goes to fos.
            PdfWriter.getInstance(document, fos);
            document.open();
            document.addTitle("Android Apps by Sample Soft");
            document.addSubject("generating PDF");
            document.addKeywords("Java, PDF, iText");
            document.addAuthor("AB");
            document.addCreator("AB");
            //Globale Daten-Strings
            String FileDatum = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY)
            .format(new Date());

            Paragraph preface = new Paragraph();
            // We add one empty line
            addEmptyLine(preface, 1);
            preface.add(new Paragraph("Kfz-Kosten Jahres-Übersicht ", catFont));
            preface.add(new Paragraph("Stand: " + FileDatum, smallBold));
            addEmptyLine(preface, 1);
            document.add(preface);
            
            Paragraph preface1 = new Paragraph();
            preface1.add(new Paragraph(KfzName, blueFont));
            addEmptyHalfLine(preface1, 1);
            PdfPTable table = new PdfPTable(anzJahre + 2);
            table.setHorizontalAlignment(Element.ALIGN_LEFT);
            table.setWidthPercentage(100);       
            // The label column is three times as wide as each year column; the widths are relative
            // because the table spans 100 percent.
            float[] columnWidths = new float[anzJahre + 2];
            columnWidths[0] = 3;
            for(int k = 1; k <= anzJahre + 1; k++) {
            	columnWidths[k] = 1;
            }
            table.setWidths(columnWidths);
            // Row 0 repeats at the top of each page if the table breaks across pages.
            table.setHeaderRows(1); // Kopfzeile
            createTabYear(table, tab, anzJahre);
            preface1.add(table);
            addEmptyHalfLine(preface1, 1);
            document.add(preface1);
            document.close();
            
            // Hands the finished file as a file URI to an app that views PDFs; NO_HISTORY keeps
            // that viewer out of the back stack once the user leaves it.
            Intent intent = new Intent(Intent.ACTION_VIEW);
	        intent.setDataAndType(Uri.fromFile(destDB), "application/pdf");
	        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	        startActivity(intent);
        } catch (Exception e) {
            // Any exception, from opening the file to building the table, ends in a stack trace
            // and a toast, and no viewer is started.
            e.printStackTrace();
            Toast.makeText(ctx, "Dateifehler aufgetreten!", Toast.LENGTH_LONG).show();
            // a document that was not closed leaves its file open
            try {
                if (fos != null) fos.close();
            } catch (IOException e1) {
            }
        } 
        
    }

    private void pdfDetailMonth(File destDB, String Fid, String KfzName) {
        // Parameter holen - Anzahl Jahre, Anzahl Monate = Calender
        int anzJahre = calBis.get(Calendar.YEAR) - calVon.get(Calendar.YEAR);
        int anzMonate = (calBis.get(Calendar.YEAR) - calVon.get(Calendar.YEAR))*12 + 
        		         calBis.get(Calendar.MONTH) - calVon.get(Calendar.MONTH);
        // calVon moves to the 1st of the first data month and calBis to that month's last day;
        // gatherTabMonth then advances both one month at a time.
        calVon.set(Calendar.DAY_OF_MONTH, 1);
        calBis = (Calendar) calVon.clone(); // nachjustieren
    	calBis.add(Calendar.MONTH, 1);
    	calBis.add(Calendar.DAY_OF_MONTH, -1); // bis-Datum setzen
        // Tabelle mit Daten füllen
        final String[][] tab = new String[11][(anzJahre + 1) * 12 + 2]; // 12 Monate + 1 für Namen
        gatherTabMonth(tab, anzJahre, anzMonate, Fid);    
        
        FileOutputStream fos = null;
        try {
            Document document = new Document(PageSize.A4.rotate(), 20, 20, 2, 2);
            fos = new FileOutputStream(destDB.toString());
            PdfWriter.getInstance(document, fos);
            document.open();
            document.addTitle("Android Apps by Sample Soft");
            document.addSubject("generating PDF");
            document.addKeywords("Java, PDF, iText");
            document.addAuthor("AB");
            document.addCreator("AB");
            //Globale Daten-Strings
            String FileDatum;

            Paragraph preface = new Paragraph();
            // calYear only labels each table with its year; it starts at the first data year and
            // moves on one year per table.
            Calendar calYear = (Calendar) calVon.clone();
            // alle Jahre durchgehen (anzJahre)
            for(int i=0; i <= anzJahre; i++) { 
            	// Two year tables share a page: a title goes before every even-numbered year and a
            	// page break after every odd-numbered one.
            	if(i % 2 == 0) {
                    FileDatum = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY)
                    .format(new Date());

	                preface = new Paragraph();
	                addEmptyLine(preface, 1);
	                preface.add(new Paragraph("Kfz-Kosten Jahres-Übersicht (Monatsbasis) Stand: " + FileDatum, catFont));
	                addEmptyLine(preface, 1);
	                document.add(preface);
            	}
                preface = new Paragraph();
                preface.add(new Paragraph(KfzName + "  --- " + String.valueOf(calYear.get(Calendar.YEAR)) + " ---", blueFont));
                addEmptyHalfLine(preface, 1);
                // Thirteen columns: the label column and twelve months.
                PdfPTable table = new PdfPTable(13);
                table.setHorizontalAlignment(Element.ALIGN_LEFT);
                table.setWidthPercentage(100);       
                float[] columnWidths = new float[13];
                columnWidths[0] = 3;
                for(int k = 1; k <= 12; k++) {
                	columnWidths[k] = 1;
                }
                table.setWidths(columnWidths);
                table.setHeaderRows(1); // Kopfzeile
                // Passes the year block index i, from which createTabMonth reads columns i * 12 +
                // 1 to i * 12 + 12.
                createTabMonth(table, tab, i);
                preface.add(table);
                addEmptyHalfLine(preface, 1);
                document.add(preface);
                calYear.add(Calendar.YEAR, 1);
                if(i % 2 == 1) {
                	document.newPage();
                }
            }
            
            document.close();
            
            Intent intent = new Intent(Intent.ACTION_VIEW);
	        intent.setDataAndType(Uri.fromFile(destDB), "application/pdf");
	        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	        startActivity(intent);
        
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(ctx, "Dateifehler aufgetreten!", Toast.LENGTH_LONG).show();
            // a document that was not closed leaves its file open
            try {
                if (fos != null) fos.close();
            } catch (IOException e1) {
            }
        } 
        
    }

	/**
	 * Pads with blank lines at normal height, each a paragraph holding one space.
	 */
	private static void addEmptyLine(Paragraph paragraph, int number) {
	    for (int i = 0; i < number; i++) {
	      paragraph.add(new Paragraph(" "));
	    }
	}
	
	/**
	 * Same as addEmptyLine, but in the 6-point font, which gives a shorter gap.
	 */
	private static void addEmptyHalfLine(Paragraph paragraph, int number) {
	    for (int i = 0; i < number; i++) {
	      paragraph.add(new Paragraph(" ", verySmall));
	    }
	}

	/**
	 * Fills columns 1 to anzJahre + 1 with one calendar year each, starting from the year in
	 * calVon..calBis, and computes each figure the same way displayBericht does.
	 */
	private void gatherTabYear(String cont[][], int anzJahre, String Fid) {
		
        // Works on copies, so stepping year by year leaves calVon and calBis as pdfDetailYear set
        // them.
        Calendar calVonTMP = (Calendar) calVon.clone();
        Calendar calBisTMP = (Calendar) calBis.clone();
        
		cont[0][0] = "";
		cont[1][0] = "Zeitraum [Tage]";
		cont[2][0] = "Fahrstrecke [km]";
		cont[3][0] = "getankte Menge [l]";
		cont[4][0] = "Verbrauch [l/100km]";
		cont[5][0] = "Spritpreis [€/l]";
		cont[6][0] = "Kosten [€]";
		cont[7][0] = "Servicekosten [€]";
		cont[8][0] = "Gesamtkosten [€]";
		cont[9][0] = "Kosten / km [€/km]";
		cont[10][0] = "Fahrstrecke / Tag [km/d]";
		
		// Each pass also overwrites the shared m* fields, which end up holding the last year.
		for(int i=1; i <= anzJahre + 1; i++) {
	        long cVon = calVonTMP.getTimeInMillis();
	        long cBis = calBisTMP.getTimeInMillis();

			cont[0][i] = String.valueOf(calVonTMP.get(Calendar.YEAR));
			// Days are the overlap of the period with [datumMin, today], inclusive of both ends.
			// Example: 01.01 to 31.12 fully covered gives 364 days of millis difference plus 1,
			// so 365. A DST shift or a part-day offset can make the integer division drop a day.
			mTage=(Math.min(datumMax,cBis) - Math.max(datumMin,cVon))/1000/60/60/24 + 1;
			mTageS = new DecimalFormat("####0")
				.format(mTage);
			cont[1][i] = mTageS;
			mStrecke = calStrecke(Fid, String.valueOf(cVon), String.valueOf(cBis));
			mStreckeS = new DecimalFormat("####0")
				.format(mStrecke);
			cont[2][i] =  mStreckeS;
			mMenge = calMenge(Fid, String.valueOf(cVon), String.valueOf(cBis));			
			mMengeS = new DecimalFormat("####0.0")
				.format(mMenge);
			cont[3][i] = mMengeS;
			// With no distance recorded, these double divisions give NaN for 0/0 and infinity
			// otherwise, and DecimalFormat prints its symbols for those; the same holds for cost
			// per km below.
			mVerbrauch = mMenge/mStrecke*100;
			mVerbrauchS = new DecimalFormat("#0.00")
				.format(mVerbrauch);
			cont[4][i] = mVerbrauchS;
			mPreis = calPreis(Fid, String.valueOf(cVon), String.valueOf(cBis));			
			mPreisS = new DecimalFormat("#0.000")
				.format(mPreis);
			cont[5][i] = mPreisS;
			mKosten = calKosten(Fid, String.valueOf(cVon), String.valueOf(cBis));
			mKostenS = new DecimalFormat("####0.00")
				.format(mKosten);
			cont[6][i] = mKostenS;
			mService = calService(Fid, String.valueOf(cVon), String.valueOf(cBis));				
			mServiceS = new DecimalFormat("####0.00")
				.format(mService);
			cont[7][i] = mServiceS;
			mGesKost = mKosten + mService;				
			mGesKostS = new DecimalFormat("#0.00")
				.format(mGesKost);
			cont[8][i] = mGesKostS;
			mKostKM = mGesKost/mStrecke;				
			mKostKMS = new DecimalFormat("#0.00")
				.format(mKostKM);
			cont[9][i] = mKostKMS;
			// mStrecke is cast so the division keeps its fraction; mTage is at least 1 whenever
			// the period overlaps the data range.
			mKmTag = (double)mStrecke/mTage;				
			mKmTagS = new DecimalFormat("###0.0")
				.format(mKmTag);
			cont[10][i] = mKmTagS;
			
			// Both ends move one year; 31 December and 1 January stay the same in every year.
			calVonTMP.add(Calendar.YEAR, 1);
			calBisTMP.add(Calendar.YEAR, 1);
		}
		
	
	}

	/**
	 * Lays out monthly figures in year blocks. Months before the first data month and after the
	 * current one get a dash in every row.
	 */
	private void gatherTabMonth(String cont[][], int anzJahre, int anzMonate, String Fid) {
		
        Calendar calVonTMP = (Calendar) calVon.clone();
        Calendar calBisTMP = (Calendar) calBis.clone();
        
		cont[0][0] = "";
		cont[1][0] = "Zeitraum [Tage]";
		cont[2][0] = "Fahrstrecke [km]";
		cont[3][0] = "getankte Menge [l]";
		cont[4][0] = "Verbrauch [l/100km]";
		cont[5][0] = "Spritpreis [€/l]";
		cont[6][0] = "Kosten [€]";
		cont[7][0] = "Servicekosten [€]";
		cont[8][0] = "Gesamtkosten [€]";
		cont[9][0] = "Kosten / km [€/km]";
		cont[10][0] = "Fahrstrecke / Tag [km/d]";
		
		// Anfangslücke setzen
		for(int i = 1; i <= calVon.get(Calendar.MONTH); i++) {
			// MONTH is 0-based, so a first data month of March (2) dashes indices 1 and 2, which
			// are January and February of the first block.
			cont[0][i] = "-";
			cont[1][i] = "-";
			cont[2][i] = "-";
			cont[3][i] = "-";
			cont[4][i] = "-";
			cont[5][i] = "-";
			cont[6][i] = "-";
			cont[7][i] = "-";
			cont[8][i] = "-";
			cont[9][i] = "-";
			cont[10][i] = "-";
		}
		
		
		// Runs anzMonate + 1 times, starting at the index of the first data month. Example: March
		// with anzMonate 11 fills indices 3 to 14.
		for(int i=calVon.get(Calendar.MONTH) + 1; i <= calVon.get(Calendar.MONTH) + anzMonate + 1; i++) {
	        long cVon = calVonTMP.getTimeInMillis();
	        long cBis = calBisTMP.getTimeInMillis();
	        
			// The header is the German short month name of the period start.
			cont[0][i] = new SimpleDateFormat("MMM", Locale.GERMANY)
			.format(cVon);
			mTage=(Math.min(datumMax,cBis) - Math.max(datumMin,cVon))/1000/60/60/24 + 1;
			mTageS = new DecimalFormat("####0")
				.format(mTage);
			cont[1][i] = mTageS;
			mStrecke = calStrecke(Fid, String.valueOf(cVon), String.valueOf(cBis));
			mStreckeS = new DecimalFormat("####0")
				.format(mStrecke);
			cont[2][i] =  mStreckeS;
			mMenge = calMenge(Fid, String.valueOf(cVon), String.valueOf(cBis));			
			mMengeS = new DecimalFormat("####0.0")
				.format(mMenge);
			cont[3][i] = mMengeS;
			mVerbrauch = mMenge/mStrecke*100;
			mVerbrauchS = new DecimalFormat("#0.00")
				.format(mVerbrauch);
			cont[4][i] = mVerbrauchS;
			mPreis = calPreis(Fid, String.valueOf(cVon), String.valueOf(cBis));			
			mPreisS = new DecimalFormat("#0.000")
				.format(mPreis);
			cont[5][i] = mPreisS;
			mKosten = calKosten(Fid, String.valueOf(cVon), String.valueOf(cBis));
			mKostenS = new DecimalFormat("####0.00")
				.format(mKosten);
			cont[6][i] = mKostenS;
			mService = calService(Fid, String.valueOf(cVon), String.valueOf(cBis));				
			mServiceS = new DecimalFormat("####0.00")
				.format(mService);
			cont[7][i] = mServiceS;
			mGesKost = mKosten + mService;				
			mGesKostS = new DecimalFormat("#0.00")
				.format(mGesKost);
			cont[8][i] = mGesKostS;
			mKostKM = mGesKost/mStrecke;				
			mKostKMS = new DecimalFormat("#0.00")
				.format(mKostKM);
			cont[9][i] = mKostKMS;
			mKmTag = (double)mStrecke/mTage;				
			mKmTagS = new DecimalFormat("###0.0")
				.format(mKmTag);
			cont[10][i] = mKmTagS;
			
			// Moves to the next month with the same two-months-ahead step as the forward swipe, so
			// calBisTMP always lands on the real month end.
			calVonTMP.add(Calendar.MONTH, 1);
			calBisTMP.add(Calendar.MONTH, 2);
		    calBisTMP.set(Calendar.DAY_OF_MONTH, 1);
		    calBisTMP.add(Calendar.DAY_OF_MONTH, -1);

		}

		// Endlücke setzen
		for(int i = calVon.get(Calendar.MONTH) + anzMonate + 2; i <= (anzJahre + 1)*12; i++) {
			// Dashes the rest of the last year block. Continuing the example with anzJahre 1,
			// indices 15 to 24 get a dash.
			cont[0][i] = "-";
			cont[1][i] = "-";
			cont[2][i] = "-";
			cont[3][i] = "-";
			cont[4][i] = "-";
			cont[5][i] = "-";
			cont[6][i] = "-";
			cont[7][i] = "-";
			cont[8][i] = "-";
			cont[9][i] = "-";
			cont[10][i] = "-";
		}
	
	
	}	
	
	/**
	 * Emits the 11 rows cell by cell. PdfPTable starts a new row after every anzJahre + 2 cells,
	 * so the cell count per row must match the column count given to the table.
	 */
	private void createTabYear(PdfPTable table, String[][] tab, int anzJahre) {
		PdfPCell c1 = new PdfPCell();
		PdfPCell c2;
		for(int i =0; i < 11; i++) {
			c1= new PdfPCell(new Phrase(tab[i][0], smallBold));
			c1.setHorizontalAlignment(Element.ALIGN_LEFT);
			c1.setPaddingLeft(5);
			c1.setPaddingBottom(5);
			table.addCell(c1);	
			
			for(int j = 1; j <= anzJahre+1; j++) {
				if(i == 0) {
				  c2 = new PdfPCell(new Phrase(tab[i][j], smallBold));
				}
				else {
					c2 = new PdfPCell(new Phrase(tab[i][j], blackFont));
				}
				c2.setHorizontalAlignment(Element.ALIGN_CENTER);
				c2.setPaddingBottom(5);
				table.addCell(c2);
			}
		}
	}
	
	/**
	 * Works like createTabYear for one 12-month block; year selects which block of tab is read.
	 */
	private void createTabMonth(PdfPTable table, String[][] tab, int year) {
		PdfPCell c1 = new PdfPCell();
		PdfPCell c2;
		for(int i =0; i < 11; i++) {
			c1= new PdfPCell(new Phrase(tab[i][0], smallBold));
			c1.setHorizontalAlignment(Element.ALIGN_LEFT);
			c1.setPaddingLeft(5);
			c1.setPaddingBottom(5);
			table.addCell(c1);	
			
			for(int j = 1; j <= 12; j++) {
				if(i == 0) {
				  c2 = new PdfPCell(new Phrase(tab[i][year*12 + j], smallBold));
				}
				else {
					c2 = new PdfPCell(new Phrase(tab[i][year*12 + j], blackFont));
				}
				c2.setHorizontalAlignment(Element.ALIGN_CENTER);
				c2.setPaddingBottom(5);
				table.addCell(c2);
			}
		}
	}
	
	/**
	 * Fills the screen for one inclusive period given in milliseconds. Each figure either comes
	 * from one query or is derived from earlier ones.
	 */
	private void displayBericht(String Fid, Long cVon, Long cBis) {

		
		// Overlap of the period with the data range in days, computed as in gatherTabYear.
		mTage=(Math.min(datumMax,cBis) - Math.max(datumMin,cVon))/1000/60/60/24 + 1;
		mTageS = new DecimalFormat("####0")
				.format(mTage);
		TextView tvBerTage = (TextView) findViewById(R.id.tvBerTage);
		tvBerTage.setText(mTageS);
		TextView tvBerTageL = (TextView) findViewById(R.id.tvBerTageL);
		// The label names the clipped ends: both dates when the data starts after the period start
		// and today lies before its end, one date when only one side is clipped, and none when the
		// period lies fully inside the data range.
		if( datumMin > cVon && datumMax < cBis) {
	        tvBerTageL.setText("Zeitraum [Tage] " + new SimpleDateFormat("dd.MM.", Locale.GERMANY)
	        .format(datumMin) + " - " + new SimpleDateFormat("dd.MM.yy", Locale.GERMANY).format(datumMax));
		}
		else if( datumMax < cBis ) {
			tvBerTageL.setText("Zeitraum [Tage] bis " + new SimpleDateFormat("dd.MM.yy", Locale.GERMANY).format(datumMax));
		}
		else if( datumMin > cVon) {
			tvBerTageL.setText("Zeitraum [Tage] vom " + new SimpleDateFormat("dd.MM.yy", Locale.GERMANY).format(datumMin));
		}
 		else {
 			tvBerTageL.setText("Zeitraum [Tage]");
 		}
			
		mStrecke = calStrecke(Fid, String.valueOf(cVon), String.valueOf(cBis));
		mStreckeS = new DecimalFormat("####0")
				.format(mStrecke);
		TextView tvBerStrecke = (TextView) findViewById(R.id.tvBerStrecke);
		tvBerStrecke.setText(mStreckeS);
		mMenge = calMenge(Fid, String.valueOf(cVon), String.valueOf(cBis));
		mMengeS = new DecimalFormat("####0.0")
				.format(mMenge);
		TextView tvBerMenge = (TextView) findViewById(R.id.tvBerMenge);
		tvBerMenge.setText(mMengeS);
		// Litres per 100 km from the summed litres and distance; zero distance behaves as
		// described in gatherTabYear.
		mVerbrauch = mMenge/mStrecke*100;
		mVerbrauchS = new DecimalFormat("#0.00")
				.format(mVerbrauch);
		TextView tvBerVerbrauch = (TextView) findViewById(R.id.tvBerVerbrauch);
		tvBerVerbrauch.setText(mVerbrauchS);
		mPreis = calPreis(Fid, String.valueOf(cVon), String.valueOf(cBis));
		mPreisS = new DecimalFormat("#0.000")
				.format(mPreis);
		TextView tvBerPreis = (TextView) findViewById(R.id.tvBerPreis);
		tvBerPreis.setText(mPreisS);
		mKosten = calKosten(Fid, String.valueOf(cVon), String.valueOf(cBis));
		mKostenS = new DecimalFormat("####0.00")
				.format(mKosten);
		TextView tvBerKosten = (TextView) findViewById(R.id.tvBerKosten);
		tvBerKosten.setText(mKostenS);
		mService = calService(Fid, String.valueOf(cVon), String.valueOf(cBis));
		mServiceS = new DecimalFormat("####0.00")
				.format(mService);
		TextView tvBerService = (TextView) findViewById(R.id.tvBerService);
		tvBerService.setText(mServiceS);
		// Total cost adds fuel and service costs; cost per km and km per day are derived from it
		// and from the figures above, with no further query.
		mGesKost = mKosten + mService;
		mGesKostS = new DecimalFormat("#0.00")
				.format(mGesKost);
		TextView tvBerGesKost = (TextView) findViewById(R.id.tvBerGesKost);
		tvBerGesKost.setText(mGesKostS);
		mKostKM = mGesKost/mStrecke;
		mKostKMS = new DecimalFormat("#0.00")
				.format(mKostKM);
		TextView tvBerKostKm = (TextView) findViewById(R.id.tvBerKostKm);
		tvBerKostKm.setText(mKostKMS);
		mKmTag = (double)mStrecke/mTage;
		mKmTagS = new DecimalFormat("###0.0")
				.format(mKmTag);
		TextView tvBerKmTag = (TextView) findViewById(R.id.tvBerKmTag);
		tvBerKmTag.setText(mKmTagS);
	}

	

	/**
	 * An inner class, so it can read and set the activity's mId, mPos, period and datumMin
	 * directly.
	 */
	public class mOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		Activity mLocalContext;
		SimpleCursorAdapter mLocalAdapter;
		
		public mOnItemSelectedListener(Activity c, SimpleCursorAdapter spAdapter){
			mLocalContext = c;
			mLocalAdapter = spAdapter;
		}
		/**
		 * Redraws only when the chosen row differs from mId. The period keeps its month or year:
		 * calBis is moved to the end of its own year or month rather than back to today, and only
		 * datumMin is reloaded for the new vehicle.
		 */
		public void onItemSelected(AdapterView<?> adapterView, View v, int pos, long id) {		
			// Datum wird neu gesetzt, da neue Spinnzeile
			
			if(mId != id) {
			  mId = id; 
			  mPos = pos;
			  final TextView tvZeit = (TextView) findViewById(R.id.tvZeit);
			  datumMin = getMinDatum(String.valueOf(mId));
			  if(mZeit != 1) { // Jahr
					calBis.set(Calendar.MONTH, Calendar.DECEMBER);
					calBis.set(Calendar.DAY_OF_MONTH, 31);		        
					calVon = (Calendar) calBis.clone();
					calVon.add(Calendar.YEAR, -1);
					calVon.add(Calendar.DAY_OF_MONTH, 1);
					tvZeit.setText(new SimpleDateFormat("yyyy", Locale.GERMANY)
				    .format(calBis.getTimeInMillis()));
				}
				else { // Monat
				    calBis.set(Calendar.DAY_OF_MONTH, 1);		        
				    calVon = (Calendar) calBis.clone();
				    calBis.add(Calendar.MONTH, 1);
				    calBis.add(Calendar.DAY_OF_MONTH, -1);
					tvZeit.setText(new SimpleDateFormat("MMM yyyy", Locale.GERMANY)
				    .format(calBis.getTimeInMillis()));
				}
			  displayBericht(String.valueOf(mId), calVon.getTimeInMillis(), calBis.getTimeInMillis());			  
		    }
		}
	
	public void onNothingSelected(AdapterView<?> parent) {
	}
}

/**
 * Sums the Diff column as the distance. An aggregate query without GROUP BY returns one row even
 * when nothing matches, with NULL as the sum, so moveToFirst succeeds and a null string leaves the
 * result at 0.
 */
public int calStrecke(String Fid, String cVon, String cBis) {
	int mStrecke = 0;
	// All figures count the entries with von <= Datum <= bis, as dated at midnight.
	mSqlVerbrauch = "Select _id, SUM(Diff) FROM taVerbrauch WHERE Fid = ? AND Datum >= ? AND Datum <= ? ";
	cVerbrauch = db.rawQuery(mSqlVerbrauch, new String[] { Fid, cVon, cBis });
	if (cVerbrauch != null) {
		cVerbrauch.moveToFirst();
		String sStrecke = cVerbrauch.getString(1);
		if(sStrecke != null)
			mStrecke = Integer.valueOf(sStrecke);
		cVerbrauch.close();
	}
	
   return mStrecke;
}

public double calMenge(String Fid, String cVon, String cBis) {
	double dMenge = 0;
	// Same pattern, with the litres summed.
	mSqlVerbrauch = "Select _id, SUM(Liter) FROM taVerbrauch WHERE Fid = ? AND Datum >= ? AND Datum <= ? ";
	cVerbrauch = db.rawQuery(mSqlVerbrauch, new String[] { Fid, cVon, cBis });
	if (cVerbrauch != null) {
		cVerbrauch.moveToFirst();
		String sMenge = cVerbrauch.getString(1);
		if(sMenge != null)
			dMenge = Double.valueOf(sMenge);
		cVerbrauch.close();
	}
    
	return dMenge;
}

public double calPreis(String Fid, String cVon, String cBis) {
	double dPreis = 0;
	// Plain average of Preis over the entries, not weighted by litres; no entries give 0.
	mSqlVerbrauch = "Select _id, AVG(Preis) FROM taVerbrauch WHERE Fid = ? AND Datum >= ? AND Datum <= ? ";
	cVerbrauch = db.rawQuery(mSqlVerbrauch, new String[] { Fid, cVon, cBis });
	if (cVerbrauch != null) {
		cVerbrauch.moveToFirst();
		String sPreis = cVerbrauch.getString(1);
		if(sPreis != null)
			dPreis = Double.valueOf(sPreis);
		cVerbrauch.close();
	}
	
    return dPreis;
}

public double calKosten(String Fid, String cVon, String cBis) {
	double dKosten = 0;
	// Sum of fuel costs over the entries in the period.
	mSqlVerbrauch = "Select _id, SUM(Kosten) FROM taVerbrauch WHERE Fid = ? AND Datum >= ? AND Datum <= ? ";
	cVerbrauch = db.rawQuery(mSqlVerbrauch, new String[] { Fid, cVon, cBis });
	if (cVerbrauch != null) {
		cVerbrauch.moveToFirst();
		String sKosten = cVerbrauch.getString(1);
		if(sKosten != null)
			dKosten = Double.valueOf(sKosten);
		cVerbrauch.close();
	}
	
   return dKosten;
}

public double calService(String Fid, String cVon, String cBis) {
	double dService = 0;
	// Sums service costs from taService, using the same period rule.
	mSqlService = "Select _id, SUM(Kosten) FROM taService WHERE Fid = ? AND Datum >= ? AND Datum <= ? ";
	cService = db.rawQuery(mSqlService, new String[] { Fid, cVon, cBis });
	if (cService != null) {
		cService.moveToFirst();
		String sService = cService.getString(1);
		if(sService != null)
			dService = Double.valueOf(sService);
		cService.close();
	}
	
    return dService;
}

/**
 * Returns the vehicle's earliest Datum across both tables, which onCreate and the spinner store as
 * datumMin.
 */
public long getMinDatum(String Fid) {
	long minDatumV = 0;
	long minDatumS = 0;
	 
	mSqlVerbrauch = "Select _id, MIN(Datum) FROM taVerbrauch WHERE Fid = ? ";
	cVerbrauch = db.rawQuery(mSqlVerbrauch, new String[] { Fid });
	if (cVerbrauch != null) {
		cVerbrauch.moveToFirst();
		// MIN over no rows gives NULL, which getLong reads as 0.
		minDatumV = cVerbrauch.getLong(1);
		cVerbrauch.close();
	}

	mSqlService = "Select _id, MIN(Datum) FROM taService WHERE Fid = ? ";
	cService = db.rawQuery(mSqlService, new String[] { Fid });
	if (cService != null) {
		cService.moveToFirst();
		// The NULL-to-0 rule applies here as well.
		minDatumS = cService.getLong(1);
		cService.close();
	}

	// A table without entries for this vehicle gives no date, so the other one counts.
	if (minDatumV == 0 || minDatumS == 0) {
		return Math.max(minDatumV, minDatumS);
	}
	// Example: a first fuel entry at 500 and a first service entry at 300 give 300; with no
	// entries in either table the result is 0.
	return Math.min(minDatumV, minDatumS);
}

}
