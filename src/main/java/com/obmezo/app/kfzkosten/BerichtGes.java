/*
 * Builds a cost summary for every vehicle in taFahrzeug and shows it either as a list or as a PDF
 * file. For each vehicle, gatherData runs the cal* queries against taVerbrauch and taService over
 * three windows that all end today at midnight: one month, one year and thirty years. It leaves
 * the results in shared numeric and string fields, which the caller copies straight away into an
 * Item row or a PDF table before the next vehicle overwrites them. setCalendar must run before
 * gatherData, because the window bounds come from its calendar fields. The options menu switches
 * between reports by starting a new activity with the same spinner extras and finishing this one.
 */
package com.obmezo.app.kfzkosten;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class BerichtGes extends ListActivity {
	/**
	 * Kept so the error toast in pdfData has a Context to show in.
	 */
	final Context ctx = this;
	
    /**
     * Opened in onCreate and used by every cal* query; the helper that owns it is closed in
     * onDestroy.
     */
    private SQLiteDatabase db;
    private DBOpenHelper dbHelp;
    /**
     * End of all three windows, set by setCalendar; the other three calendars are clones of it
     * moved back in time.
     */
    private Calendar calBis;
    private Calendar calMonat;
    private Calendar calJahr;
    private Calendar calAlle;
    
    /**
     * The cursor fields are reused for every query, so each query method closes its cursor before
     * returning or before running the next query.
     */
    private Cursor cFahrzeug;
    private Cursor cVerbrauch;
    private Cursor cService;
	private String mSqlFahrzeug;
	private String mSqlVerbrauch;
	private String mSqlService;
    /**
     * Spinner position and id taken from the launching intent; they are only passed on when the
     * menu starts another report.
     */
    protected int mPos;
    protected long mId;
    
    private ItemAdapter m_adapter;
    /**
     * Rows shown by the list; handleMessage appends one Item per vehicle in name order.
     */
    private ArrayList<Item> m_parts = new ArrayList<Item>();
    private Runnable viewParts;

    //Berechnungsgrundlage    
	long lTageGes = 0;           String sTageGes = "0";
	long lTageJahr = 0;			 String sTageJahr = "0";
	long lTageMonat = 0;			 String sTageMonat = "0";
	int iStreckeGes = 0;          String sStreckeGes = "0";
	int iStreckeJahr = 0;          String sStreckeJahr = "0";
	int iStreckeMonat = 0;          String sStreckeMonat = "0";
	double dMengeGes = 0;		     String sMengeGes = "0";
	double dMengeJahr = 0;		     String sMengeJahr = "0";
	double dMengeMonat = 0;		     String sMengeMonat = "0";
	//Zahlenfelder
	double dVerbrauchGes = 0;       String sVerbrauchGes = "0";
	double dVerbrauchJahr = 0;       String sVerbrauchJahr = "0";
	double dVerbrauchMonat = 0;       String sVerbrauchMonat = "0";
	double dPreisGes = 0;       String sPreisGes = "0";
	double dPreisJahr = 0;       String sPreisJahr = "0";
	double dPreisMonat = 0;       String sPreisMonat = "0";
	double dKostenGes = 0;      String sKostenGes = "0";
	double dKostenJahr = 0;      String sKostenJahr = "0";
	double dKostenMonat = 0;      String sKostenMonat = "0";
	double dServiceGes = 0;     String sServiceGes = "0";
	double dServiceJahr = 0;     String sServiceJahr = "0";
	double dServiceMonat = 0;     String sServiceMonat = "0";
	double dGesKostGes = 0;   String sGesKostGes = "0";
	double dGesKostJahr = 0;   String sGesKostJahr = "0";
	double dGesKostMonat = 0;   String sGesKostMonat = "0";
	double dKostKMGes = 0; 	 String sKostKMGes = "0";
	double dKostKMJahr = 0; 	 String sKostKMJahr = "0";
	double dKostKMMonat = 0; 	 String sKostKMMonat = "0";
    
    /**
     * This Handler is created while the activity is being constructed, so it is bound to the main
     * thread; the background thread only posts the message, and all queries and list updates below
     * run on the main thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
        	// The windows must be fixed before gatherData reads them.
        	setCalendar();
        	
            mSqlFahrzeug = "Select _id, Name, Sprit FROM taFahrzeug ORDER BY Name COLLATE NOCASE ASC";
        	cFahrzeug = db.rawQuery(mSqlFahrzeug, null);
            if (cFahrzeug != null) {
           	 cFahrzeug.moveToPosition(-1);
	         while (cFahrzeug.moveToNext()) {
	        	String Fid = cFahrzeug.getString(0);
	        	String Fahrzeug = cFahrzeug.getString(1);

	        	// Overwrites the shared fields, so the Item has to be built from them before the
	        	// next vehicle is read.
	        	gatherData(Fid);
	        	
	            m_parts.add(new Item(Fahrzeug,
	            						sTageGes,sTageJahr,sTageMonat, 
	            						sStreckeGes,sStreckeJahr,sStreckeMonat, 
	            						sMengeGes,sMengeJahr,sMengeMonat,
	            						sVerbrauchGes,sVerbrauchJahr,sVerbrauchMonat, 
	            						sPreisGes,sPreisJahr,sPreisMonat, 
	            						sKostenGes,sKostenJahr,sKostenMonat, 
	            						sServiceGes,sServiceJahr,sServiceMonat, 
	            						sGesKostGes,sGesKostJahr,sGesKostMonat, 
	            						sKostKMGes,sKostKMJahr,sKostKMMonat));
			  }
	         cFahrzeug.close();
         }
	         // A new adapter over the now filled m_parts replaces the empty one set in onCreate.
	         m_adapter = new ItemAdapter(BerichtGes.this, R.layout.bericht_ges_row, m_parts);
	         setListAdapter(m_adapter);
        }
    };

    /** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bericht_ges);
        Intent in = getIntent();
        // Both default to 0 when the extras are absent.
        mId = in.getLongExtra("SPINNER_ID", 0);
        mPos = in.getIntExtra("SPINNER_POS", 0);
      
    	dbHelp = new DBOpenHelper(this);
        db = dbHelp.getWritableDatabase();
					
		// An empty adapter is set first, so the list exists before the data arrives.
		m_adapter = new ItemAdapter(BerichtGes.this, R.layout.bericht_ges_row, m_parts);
        setListAdapter(m_adapter);
        viewParts = new Runnable(){
            public void run() {
            	handler.sendEmptyMessage(0);
            }
        };
        // The thread does nothing but send message 0; the actual work happens in
        // handler.handleMessage.
        Thread thread =  new Thread(null, viewParts, "MagentoBackground");
        thread.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dbHelp.close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.bericht, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		// The three report entries each start a fresh activity with the same spinner extras and
		// finish this one, so only one report stays on the back stack; the PDF entry stays on this
		// screen.
		switch (id) {
		case R.id.action_BerichtJahr:
			Intent iBericht = new Intent(getApplicationContext(), Bericht.class);
            iBericht.putExtra("SPINNER_ID", mId);
            iBericht.putExtra("SPINNER_POS", mPos);
            // ZEITSPANNE 0 here and 1 for the month entry is how the same Bericht activity is told
            // which report to show.
            iBericht.putExtra("ZEITSPANNE", 0);
            startActivity(iBericht);
		    finish();
			break;
		case R.id.action_BerichtMonat:
			Intent iBerichtMonat = new Intent(getApplicationContext(), Bericht.class);
            iBerichtMonat.putExtra("SPINNER_ID", mId);
            iBerichtMonat.putExtra("SPINNER_POS", mPos);
            iBerichtMonat.putExtra("ZEITSPANNE", 1);
            startActivity(iBerichtMonat);
		    finish();
			break;
		case R.id.action_BerichtGes:
			// Restarting this activity recomputes every window from the current time.
			Intent iBerichtGes = new Intent(getApplicationContext(), BerichtGes.class);
            iBerichtGes.putExtra("SPINNER_ID", mId);
            iBerichtGes.putExtra("SPINNER_POS", mPos);
            startActivity(iBerichtGes);
		    finish();
			break;
		case R.id.action_BerichtPDF:
			pdfData();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * calBis is today at midnight. The month, year and "all" windows are clones
	 * moved back by one month, one year and thirty years, so every report column ends at the same
	 * instant.
	 */
	private void setCalendar() {
		calBis = Calendar.getInstance();
		// clearing HOUR_OF_DAY alone would keep the hour
		calBis.set(Calendar.HOUR_OF_DAY, 0);
		calBis.clear(Calendar.MINUTE);	
		calBis.clear(Calendar.SECOND);
		calBis.clear(Calendar.MILLISECOND);
		
		// Clones are required; adding to calBis itself would move the shared end of every window.
		calMonat = (Calendar) calBis.clone();	
		calMonat.add(Calendar.MONTH, -1);
		 
		calJahr = (Calendar) calBis.clone();	 
		calJahr.add(Calendar.YEAR, -1);
		 
		calAlle = (Calendar) calBis.clone();
		// Thirty years back serves as the "all time" start; calTage narrows it further to the
		// vehicle's first entry.
		calAlle.add(Calendar.YEAR, -30);
		
	}
    
    /**
     * Steps must run in this order: consumption needs quantity and distance, total cost needs fuel
     * and service costs, and cost per km needs total cost and distance.
     */
    private void gatherData( String Fid ) {
		lTageGes   		= calTage(Fid, calAlle.getTimeInMillis(), calBis.getTimeInMillis() );
		// Day counts are shown in parentheses, without decimals.
		sTageGes = "(" + new DecimalFormat("####0").format(lTageGes) +")";
		lTageJahr  		= calTage(Fid, calJahr.getTimeInMillis(), calBis.getTimeInMillis() );
		sTageJahr = "(" + new DecimalFormat("#####0").format(lTageJahr)+")";
		lTageMonat 		= calTage(Fid, calMonat.getTimeInMillis(), calBis.getTimeInMillis() );
		sTageMonat = "(" + new DecimalFormat("#####0").format(lTageMonat) +")";

		iStreckeGes = calStrecke(Fid, String.valueOf(calAlle.getTimeInMillis()), String.valueOf(calBis.getTimeInMillis()));
		sStreckeGes		= String.valueOf( iStreckeGes );
		iStreckeJahr = calStrecke(Fid, String.valueOf(calJahr.getTimeInMillis()), String.valueOf(calBis.getTimeInMillis()));
		sStreckeJahr		= String.valueOf( iStreckeJahr );
		iStreckeMonat = calStrecke(Fid, String.valueOf(calMonat.getTimeInMillis()), String.valueOf(calBis.getTimeInMillis()));
		sStreckeMonat		= String.valueOf( iStreckeMonat );
		
		dMengeGes = calMenge(Fid, String.valueOf(calAlle.getTimeInMillis()), String.valueOf(calBis.getTimeInMillis()));
		sMengeGes		= new DecimalFormat("###0.0").format(dMengeGes);
		dMengeJahr = calMenge(Fid, String.valueOf(calJahr.getTimeInMillis()), String.valueOf(calBis.getTimeInMillis()));
		sMengeJahr		= new DecimalFormat("###0.0").format(dMengeJahr);
		dMengeMonat = calMenge(Fid,String.valueOf(calMonat.getTimeInMillis()), String.valueOf(calBis.getTimeInMillis()));
		sMengeMonat		= new DecimalFormat("###0.0").format(dMengeMonat);
		
		// Litres per 100 km, e.g. 73 l over 1000 km gives 7.30.
		dVerbrauchGes = (dMengeGes / iStreckeGes) * 100;
		sVerbrauchGes = new DecimalFormat("#0.00").format(dVerbrauchGes);
		dVerbrauchJahr = (dMengeJahr / iStreckeJahr) * 100;
		sVerbrauchJahr = new DecimalFormat("#0.00").format(dVerbrauchJahr);
		dVerbrauchMonat = (dMengeMonat / iStreckeMonat) * 100;
		sVerbrauchMonat = new DecimalFormat("#0.00").format(dVerbrauchMonat);

		dPreisGes = calPreis(Fid, String.valueOf(calAlle.getTimeInMillis()), String.valueOf(calBis.getTimeInMillis()) );
		sPreisGes		= new DecimalFormat("#0.000").format(dPreisGes);
		dPreisJahr = calPreis(Fid, String.valueOf(calJahr.getTimeInMillis()), String.valueOf(calBis.getTimeInMillis()) );
		sPreisJahr		= new DecimalFormat("#0.000").format(dPreisJahr);
		dPreisMonat = calPreis(Fid,String.valueOf(calMonat.getTimeInMillis()), String.valueOf(calBis.getTimeInMillis()) );
		sPreisMonat		= new DecimalFormat("#0.000").format(dPreisMonat);

		dKostenGes 		= calKosten(Fid, String.valueOf(calAlle.getTimeInMillis()), String.valueOf(calBis.getTimeInMillis()) );
		sKostenGes		= new DecimalFormat("####0.00").format(dKostenGes);
		dKostenJahr 		= calKosten(Fid, String.valueOf(calJahr.getTimeInMillis()), String.valueOf(calBis.getTimeInMillis()) );
		sKostenJahr		= new DecimalFormat("####0.00").format(dKostenJahr);
		dKostenMonat 		= calKosten(Fid,String.valueOf(calMonat.getTimeInMillis()), String.valueOf(calBis.getTimeInMillis()) );
		sKostenMonat		= new DecimalFormat("####0.00").format(dKostenMonat);

		dServiceGes       = calService(Fid, String.valueOf(calAlle.getTimeInMillis()), String.valueOf(calBis.getTimeInMillis()) );
		sServiceGes       = new DecimalFormat("####0.00").format(dServiceGes);
		dServiceJahr       = calService(Fid, String.valueOf(calJahr.getTimeInMillis()), String.valueOf(calBis.getTimeInMillis()) );
		sServiceJahr       = new DecimalFormat("####0.00").format(dServiceJahr);
		dServiceMonat       = calService(Fid,String.valueOf(calMonat.getTimeInMillis()), String.valueOf(calBis.getTimeInMillis()) );
		sServiceMonat       = new DecimalFormat("####0.00").format(dServiceMonat);

		// Example: 250.00 fuel plus 50.00 service gives 300.00, and over 1500 km this becomes 0.20
		// per km below.
		dGesKostGes = dKostenGes + dServiceGes;
		sGesKostGes       = new DecimalFormat("#0.00").format(dGesKostGes);
		dGesKostJahr = dKostenJahr + dServiceJahr;
		sGesKostJahr       = new DecimalFormat("#0.00").format(dGesKostJahr);
		dGesKostMonat = dKostenMonat + dServiceMonat;
		sGesKostMonat       = new DecimalFormat("#0.00").format(dGesKostMonat);
		
		dKostKMGes = (dGesKostGes /iStreckeGes);
		sKostKMGes    = new DecimalFormat("#0.00").format( dKostKMGes );
		dKostKMJahr = (dGesKostJahr / iStreckeJahr);
		sKostKMJahr    = new DecimalFormat("#0.00").format( dKostKMJahr );
		dKostKMMonat = (dGesKostMonat / iStreckeMonat);
		sKostKMMonat    = new DecimalFormat("#0.00").format( dKostKMMonat );
    }

	private static Font catFont = new Font(Font.FontFamily.HELVETICA, 18, Font.BOLD);
	private static Font blackFont = new Font(Font.FontFamily.HELVETICA, 12,
	Font.NORMAL, BaseColor.BLACK);
	private static Font blueFont = new Font(Font.FontFamily.HELVETICA, 12,
	Font.NORMAL, BaseColor.BLUE);
	private static Font smallBold = new Font(Font.FontFamily.HELVETICA, 12,
	Font.BOLD);
	private static Font verySmall = new Font(Font.FontFamily.HELVETICA, 6,
	Font.NORMAL);

	private void pdfData() {
		// This pattern only builds the file name; the date shown inside the PDF is formatted again
		// below as dd.MM.yyyy.
		String FileDatum = new SimpleDateFormat("yyyy.MM.dd", Locale.GERMANY)
		.format(new Date());
			
		File sd = Environment.getExternalStorageDirectory();
		String destDBPath = dbHelp.getDatabaseName();
	
		// The database name loses its extension and gets the date appended, so it becomes
		// name_yyyy.MM.dd.pdf in the root of external storage. A second export on the same day
		// reuses that name.
		destDBPath = destDBPath.substring(0, destDBPath.lastIndexOf(".")) + "_" + FileDatum + ".pdf";
		File destDB = new File(sd, destDBPath);
		
		FileOutputStream fos = null;
		try {
			// A4 with 20 pt side margins and 2 pt top and bottom margins.
			Document document = new Document(PageSize.A4, 20, 20, 2, 2);
			fos = new FileOutputStream(destDB.toString());
			PdfWriter.getInstance(document, fos);
			document.open();
			document.addTitle("Android Apps by Demo Labs");
			document.addSubject("generating PDF");
			document.addKeywords("Java, PDF, iText");
			document.addAuthor("Demo Dev");
			document.addCreator("Demo Dev");
			
			FileDatum = new SimpleDateFormat("dd.MM.yyyy",
			Locale.GERMANY).format(new Date());
			
			// We add one empty line
			Paragraph preface = new Paragraph();
			addEmptyLine(preface, 1);
			// Lets write a big header
			preface.add(new Paragraph("Kfz-Kosten Gesamt-Übersicht ", catFont));
			preface.add(new Paragraph("Stand: " + FileDatum, smallBold));
			addEmptyLine(preface, 1);
			document.add(preface);
			
	        Paragraph preface1 = new Paragraph();
		    // The data is queried again here rather than taken from m_parts, so the PDF reflects
		    // the database at the moment of export.
		    setCalendar();
	            mSqlFahrzeug = "Select _id, Name, Sprit FROM taFahrzeug ORDER BY Name COLLATE NOCASE ASC";
    	        cFahrzeug = db.rawQuery(mSqlFahrzeug, null);
                if (cFahrzeug != null) {
                   	 cFahrzeug.moveToPosition(-1);
        	         while (cFahrzeug.moveToNext()) {
        	        	String Fid = cFahrzeug.getString(0);
        	        	String Fahrzeug = cFahrzeug.getString(1);
        				preface1.add(new Paragraph(Fahrzeug, blueFont));
        				addEmptyHalfLine(preface1,1);

        				gatherData(Fid);
        				
        				// Four columns (label, all time, year, month); the widths 20:10:10:10 give
        				// the label 40 % of the page and each value column 20 %.
        				PdfPTable table = new PdfPTable(4);
        				table.setHorizontalAlignment(Element.ALIGN_LEFT);
        				table.setWidthPercentage(100f);
        		        table.setWidths(new float[] { 20.0f, 10.0f, 10.0f,10.0f });
        		        // The first row added is the header, and it repeats whenever the table
        		        // breaks across pages.
        		        table.setHeaderRows(1);
        				// add header
        		        createRow(table,"","gesamt","1 Jahr","1 Monat",smallBold);
      			        createRow(table,"Zeitraum [Tage]"      ,sTageGes ,sTageJahr ,sTageMonat,blackFont);
      			        createRow(table,"Fahrstrecke [km]"  ,sStreckeGes ,sStreckeJahr ,sStreckeMonat,blackFont);
      			        createRow(table,"getankte Menge [l]"          ,sMengeGes  ,sMengeJahr  ,sMengeMonat,blackFont);
      			        createRow(table,"Verbrauch [l/100km]"            ,sVerbrauchGes  ,sVerbrauchJahr  ,sVerbrauchMonat,blackFont);
      			        createRow(table,"Spritpreis [€/l]"            ,sPreisGes  ,sPreisJahr  ,sPreisMonat,blackFont);
      			        createRow(table,"Kosten [€]"           ,sKostenGes  ,sKostenJahr  ,sKostenMonat,blackFont);
      			        createRow(table,"Servicekosten [€]"    ,sServiceGes  ,sServiceJahr  ,sServiceMonat,blackFont);
      			        createRow(table,"Gesamtkosten [€]"        ,sGesKostGes   ,sGesKostJahr   ,sGesKostMonat,blackFont);
      			        createRow(table,"Kosten / km [€/km]"       ,sKostKMGes     ,sKostKMJahr     ,sKostKMMonat,blackFont);

      			        // All vehicle tables collect in preface1, which is added to the document
      			        // once after the loop.
      			        preface1.add(table);
    					addEmptyHalfLine(preface1,1);                
        				  }
        				cFahrzeug.close();
        				document.add(preface1);
                    }

			
			// The document is closed before the viewer starts, so the file is complete when it is
			// opened.
			document.close();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(destDB) , "application/pdf");
            // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
		} catch (Exception e) {
			// Any failure from file creation to the viewer launch ends here, with a toast instead
			// of a crash.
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
	 * Adds exactly four cells, one full row of the four-column table: the label left-aligned, the
	 * values centred.
	 */
	private void createRow(PdfPTable table,String rName, String ges, String year, String month, Font f){
    	PdfPCell c1 = new PdfPCell(new Phrase(rName,f));
          c1.setHorizontalAlignment(Element.ALIGN_LEFT);
          c1.setPaddingLeft(5);
          c1.setPaddingBottom(5);
          table.addCell(c1);
        	PdfPCell c2 = new PdfPCell(new Phrase(ges,f));
          c2.setHorizontalAlignment(Element.ALIGN_CENTER);
          c2.setPaddingBottom(5);
          table.addCell(c2);
        	PdfPCell c3 = new PdfPCell(new Phrase(year,f));
          c3.setHorizontalAlignment(Element.ALIGN_CENTER);
          c3.setPaddingBottom(5);
          table.addCell(c3);
    	  PdfPCell c4 = new PdfPCell(new Phrase(month,f));
            c4.setHorizontalAlignment(Element.ALIGN_CENTER);
            c4.setPaddingBottom(5);
            table.addCell(c4);
    }

	
	/**
	 * Each call adds a paragraph holding one space in the default font, which gives one blank text
	 * line.
	 */
	private static void addEmptyLine(Paragraph paragraph, int number) {
		for (int i = 0; i < number; i++) {
		paragraph.add(new Paragraph(" "));
		}
	}

	/**
	 * Same as addEmptyLine, but in the 6 pt font, which gives a smaller gap between vehicle
	 * blocks.
	 */
	private static void addEmptyHalfLine(Paragraph paragraph, int number) {
		for (int i = 0; i < number; i++) {
		paragraph.add(new Paragraph(" ", verySmall));
		}
	}
	
	/**
	 * Returns the whole days between the latest of three dates and cBis: the window start, the
	 * vehicle's first refuel and its first service. Example: a one-year window for a car whose
	 * first refuel was 100 days ago gives 100, not 365.
	 */
	public long calTage(String Fid, long cVon, long cBis ) {
    	long minDatumV = 0;
    	long minDatumS = 0;
    	long diffDays = 0;
        mSqlVerbrauch = "Select _id, MIN(Datum) FROM taVerbrauch WHERE Fid = ? ";
    	cVerbrauch = db.rawQuery(mSqlVerbrauch, new String[] {Fid});
        // Zeitraum aus Verbrauch ermitteln
        if (cVerbrauch != null) {
        	cVerbrauch.moveToFirst();
        	minDatumV = cVerbrauch.getLong(1);
        	cVerbrauch.close();
        }
        mSqlService = "Select _id, MIN(Datum) FROM taService WHERE Fid = ? ";
    	cService = db.rawQuery(mSqlService, new String[] {Fid});
        // Zeitraum aus Service ermitteln
        if (cService != null) {
        	cService.moveToFirst();
        	minDatumS = cService.getLong(1);
        	cService.close();
        }
        //Maximum aus drei Werten
        long minDatum = cVon;
        if (minDatumV > minDatum) minDatum = minDatumV;
        if (minDatumS > minDatum) minDatum = minDatumS;
        // Integer division drops partial days; milliseconds are divided down to days.
        diffDays = (cBis - minDatum)/1000/60/60/24;
    	return diffDays;
    }
    
    /**
     * The distance is the highest minus the lowest odometer reading among refuels in the window;
     * the lower bound is exclusive and the upper bound inclusive, so entries stamped after
     * midnight today are not counted.
     */
    public int calStrecke(String Fid, String cVon, String cBis){
    	int maxTacho = 0;
    	int minTacho = 0;
    	mSqlVerbrauch = "Select _id, MIN(Tacho) FROM taVerbrauch WHERE Fid = ? AND Datum > ? AND Datum <= ? ";
    	cVerbrauch = db.rawQuery(mSqlVerbrauch, new String[] {Fid, cVon, cBis});
        if (cVerbrauch != null) {
        	cVerbrauch.moveToFirst();
       		minTacho = cVerbrauch.getInt(1);
        	cVerbrauch.close();
        }
    	mSqlVerbrauch = "Select _id, MAX(Tacho) FROM taVerbrauch WHERE Fid = ? AND Datum > ? AND Datum <= ? ";
    	cVerbrauch = db.rawQuery(mSqlVerbrauch, new String[] {Fid, cVon, cBis});
        if (cVerbrauch != null) {
        	cVerbrauch.moveToFirst();
       		maxTacho = cVerbrauch.getInt(1);
        	cVerbrauch.close();
        }
    	// Example: readings 1000, 1500 and 2000 km give 1000 km.
    	return (maxTacho - minTacho);
    }
    
    /**
     * Sums the litres in the window and subtracts the first refuel's litres, ordered by date and
     * then odometer. Example: 40, 35 and 38 l give 113 − 40 = 73 l, which pairs with the distance
     * counted from that first reading.
     */
    public double calMenge(String Fid, String cVon, String cBis){
    	double dMenge = 0;
    	mSqlVerbrauch = "Select _id, SUM(Liter) FROM taVerbrauch WHERE Fid = ? AND Datum > ? AND Datum <= ? ";
    	cVerbrauch = db.rawQuery(mSqlVerbrauch, new String[] {Fid, cVon, cBis});
        if (cVerbrauch != null) {
        	cVerbrauch.moveToFirst();
        	String sMenge = cVerbrauch.getString(1);
        	cVerbrauch.close();
        	// SUM yields NULL when the window has no refuels, and the quantity then stays 0.
        	if (sMenge != null) {
        	  	dMenge = Double.valueOf(sMenge);
            	mSqlVerbrauch = "Select _id, Datum, Tacho, Liter FROM taVerbrauch WHERE Fid = ? AND Datum > ? AND Datum <= ? ORDER BY Datum ASC, Tacho ASC ";
            	cVerbrauch = db.rawQuery(mSqlVerbrauch, new String[] {Fid, cVon, cBis});
                if (cVerbrauch != null) {
                	cVerbrauch.moveToFirst();
                	dMenge = dMenge - Double.valueOf(cVerbrauch.getString(3));
                	cVerbrauch.close();
            }
        }
    }
    	return dMenge;
    }
    
    /**
     * A plain average over refuels, not weighted by litres: 1.500 and 1.700 give 1.600 whatever
     * the quantities; with no rows it returns 0.
     */
    public double calPreis(String Fid, String cVon, String cBis){
    	double dPreis = 0;
    	mSqlVerbrauch = "Select _id, AVG(Preis) FROM taVerbrauch WHERE Fid = ? AND Datum > ? AND Datum <= ? ";
    	cVerbrauch = db.rawQuery(mSqlVerbrauch, new String[] {Fid, cVon, cBis});
        if (cVerbrauch != null) {
        	cVerbrauch.moveToFirst();
        	String sPreis = cVerbrauch.getString(1);
        	cVerbrauch.close();
        	if (sPreis != null) {
        	  	dPreis = Double.valueOf(sPreis);
        	}
        }
    	return dPreis;
    }

    /**
     * Sum of fuel costs in the window; NULL from an empty window leaves 0.
     */
    public double calKosten(String Fid, String cVon, String cBis){
    	double dKosten = 0;
    	mSqlVerbrauch = "Select _id, SUM(Kosten) FROM taVerbrauch WHERE Fid = ? AND Datum > ? AND Datum <= ? ";
    	cVerbrauch = db.rawQuery(mSqlVerbrauch, new String[] {Fid, cVon, cBis});
        if (cVerbrauch != null) {
        	cVerbrauch.moveToFirst();
        	String sKosten = cVerbrauch.getString(1);
        	cVerbrauch.close();
        	if (sKosten != null) {
        	  	dKosten = Double.valueOf(sKosten);
        	}
        }
    	return dKosten;
    }

    /**
     * Same sum over taService; services count with the same exclusive start and inclusive end as
     * refuels.
     */
    public double calService(String Fid, String cVon, String cBis){
    	double dService = 0;
    	mSqlService = "Select _id, SUM(Kosten) FROM taService WHERE Fid = ? AND Datum > ? AND Datum <= ? ";
    	cService = db.rawQuery(mSqlService, new String[] {Fid, cVon, cBis});
        if (cService != null) {
        	cService.moveToFirst();
        	String sService = cService.getString(1);
        	cService.close();
        	if (sService != null) {
        		dService = Double.valueOf(sService);
        	}
        }
    	return dService;
    }
}
