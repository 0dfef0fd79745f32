/*
 * Uploads the memos of the configured client that were edited since the last memo sync. First it
 * sends a getMemo request, then all changed memos go in one sendMemos request, and a new sync time
 * is stored only when both exchanges succeed. As an AsyncTask, onPreExecute shows the main
 * activity's progress bar on the UI thread, doInBackground does all database and network work,
 * onProgressUpdate moves the bar as memos are serialised, and onPostExecute toasts the status text
 * and hides the bar. The caller must assign context and view before execute(), because
 * onPreExecute reads view and doInBackground reads context.
 */
package de.prilarex.kundendienst;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlPullParserException;

class SyncMemosWithCloud extends AsyncTask<String, Integer, String> {
	/**
	 * Set by the caller; it is used for settings lookups, the database adapter, the network calls
	 * and the result toast.
	 */
	Context context;
	/**
	 * Root view in which onPreExecute looks up the progress bar; it must be non-null before
	 * execute().
	 */
	View view;
	ProgressBar progressBar;
    /**
     * Holds the memos changed since the last sync; it is closed after the send step inside the try
     * block.
     */
    Cursor cursorMemos;
    private DbAdapter dbHelper;
    Cursor clientsDbCursor;
    Tools t = new Tools();
    
	private final String LOG_TAG = "GetCloudDataAll";

	@Override
	protected void onPreExecute(){
		super.onPreExecute();
		// The bar runs from 0 to 100 because doInBackground publishes percentages, not row counts.
		progressBar=view.findViewById(R.id.mainActivityProgressBar);
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setProgress(0);
		progressBar.setMax(100);
	}
	
	@Override
	protected String doInBackground(String... params) {

		// Opened on the background thread and closed on both return paths of this method.
		dbHelper=new DbAdapter(context);
		dbHelper.open();
		String licenseNr = t.getSettings("license", context);
		String licensePw = t.getSettings("licensePw", context);
		String client = t.getSettings("clientnr", context);
		
		Integer finished = 0;

		// An empty license number ends the task before any network call, and the returned text
		// becomes the toast.
		if(licenseNr.length() == 0) {
			dbHelper.close();
			return "Keine Lizenz in der App hinterlegt. Bitte wenden sie sich an den Support";
		}
		else {
		    String xmlString ;
			XMLSend xmlsendToSend = new XMLSend();
			String result;

			try {
				@SuppressLint("SimpleDateFormat") DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// Taken once, before any memo is read, and written to lastsync_memos at the end;
				// the request bodies format a fresh time instead.
				String synctime = dateFormat.format(new Date(System.currentTimeMillis()));
				
		    	 // Fallback when the client has no clientsdb row. As a string it sorts before any
		    	 // yyyy-MM-dd HH:mm:ss value, so every memo of the client with a lastedit in that
		    	 // form is selected.
		    	 String lastSyncM1 = "0000-00-00 00:00:00";
		    	 
		    	 Cursor getLastSyncCursor;
		    	 // The cast returns the stored sync time as text for the string comparison in the
		    	 // memo query.
		    	 getLastSyncCursor = dbHelper.sqlquery("Select Cast(lastsync_memos as char) as lastsync_memos from clientsdb where client='"+client+"'");
		    	 if (getLastSyncCursor.getCount()>0) {
		    		 lastSyncM1 = getLastSyncCursor.getString(getLastSyncCursor.getColumnIndexOrThrow("lastsync_memos"));
		    	 }
		    	 getLastSyncCursor.close();
		    	 
		    	 xmlString = "<getMemo>" +
		    			 	"	<license>"+licenseNr+"</license>" +
		    			 	"	<password>"+licensePw+"</password>" +
		    			 	"	<client>"+client+"</client>" +
		    			 	"	<deviceid>"+t.getSettings("deviceId", context)+"</deviceid>" +
		    			 	"	<synctime>"+dateFormat.format(new Date(System.currentTimeMillis()))+"</synctime>" +
		    			 	"</getMemo>";
		    	 String responseXmlGetMemo = xmlsendToSend.SendXMLToServer(xmlString,context);
		    	 // finished starts as the success flag of the getMemo exchange, and only the value
		    	 // 1 lets the sync time advance.
		    	 finished = xmlsendToSend.parseXMLToSuccess(responseXmlGetMemo);
		    	 
		    	//<editor-fold  default-state="collapsed" desc="Send Memos">
		    	cursorMemos=dbHelper.sqlquery("Select * from memos where client='"+client+"' and lastedit>'"+lastSyncM1+"'");
		    	if (cursorMemos.getCount()>0) {
		    		xmlString = "<sendMemos>\n" +
		    				"  <license>"+licenseNr+"</license>\n" +
		    				"	<password>"+licensePw+"</password>\n" +
		    				"	<client>"+client+"</client>\n" +
		    				"	<deviceid>"+t.getSettings("deviceId", context)+"</deviceid>" +
		    				"	<synctime>" +dateFormat.format(new Date(System.currentTimeMillis()))+ "</synctime>" +
		    				"	<memos>";
		    		
		    		String xmlStringSM1 = "";

		    		cursorMemos.moveToFirst();
		    		Integer i = 0;
		    	 while(!cursorMemos.isAfterLast()){
		    		i++;
		    		String servicesString = "";
		    		Cursor cServices;
		    		// Employees linked to this memo are looked up by its uid and nested as an
		    		// employers block; with no match the block is left out entirely.
		    		cServices = dbHelper.sqlquery("Select * from services_employers where servicetype='Memos' and serviceuid='"+cursorMemos.getString(cursorMemos.getColumnIndexOrThrow("uid"))+"'");
		    		
		    		cServices.moveToFirst();
					if (cServices.getCount()>0){
						servicesString += "\n"+"<employers>";
						
						
						while(!cServices.isAfterLast()) {
							servicesString += "\n"+" <employer>";
							servicesString += "\n"+"     <cnr>"+t.encode2Xml(cServices.getString(cServices.getColumnIndexOrThrow("employercnr")))+"</cnr>";
							servicesString += "\n"+" </employer>";
							cServices.moveToNext();
						}

						servicesString += "\n"+"</employers>";
					}
					cServices.close();
		    		
			    	 // Free-text fields pass through encode2Xml, while date, both times, status
			    	 // and lastedit are inserted as stored.
			    	 xmlStringSM1 +=  "\n<memo>"+
		    				 "\n	<uid>"+t.encode2Xml(cursorMemos.getString(cursorMemos.getColumnIndexOrThrow("uid")))+"</uid>"+
		    				 "\n	<creator>"+t.encode2Xml(cursorMemos.getString(cursorMemos.getColumnIndexOrThrow("creator")))+"</creator>"+
		    				 "\n	<customercnr>"+t.encode2Xml(cursorMemos.getString(cursorMemos.getColumnIndexOrThrow("customerCnr")))+"</customercnr>"+
		    				 "\n	<customer>"+t.encode2Xml(cursorMemos.getString(cursorMemos.getColumnIndexOrThrow("customer")))+"</customer>"+
		    				 "\n	<employercnr>"+t.encode2Xml(cursorMemos.getString(cursorMemos.getColumnIndexOrThrow("employerCnr")))+"</employercnr>"+
		    				 "\n	<employer>"+t.encode2Xml(cursorMemos.getString(cursorMemos.getColumnIndexOrThrow("employer")))+"</employer>"+
		    				 "\n	<contactname>"+t.encode2Xml(cursorMemos.getString(cursorMemos.getColumnIndexOrThrow("contactName")))+"</contactname>"+
		    				 "\n	<locationcnr>"+t.encode2Xml(cursorMemos.getString(cursorMemos.getColumnIndexOrThrow("locationCnr")))+"</locationcnr>"+
		    				 "\n	<location>"+t.encode2Xml(cursorMemos.getString(cursorMemos.getColumnIndexOrThrow("location")))+"</location>"+
		    				 "\n	<telephone>"+t.encode2Xml(cursorMemos.getString(cursorMemos.getColumnIndexOrThrow("telephone")))+"</telephone>"+
		    				 "\n	<jobcnr>"+t.encode2Xml(cursorMemos.getString(cursorMemos.getColumnIndexOrThrow("jobCnr")))+"</jobcnr>"+
		    				 "\n	<jobdescr>"+t.encode2Xml(cursorMemos.getString(cursorMemos.getColumnIndexOrThrow("job")))+"</jobdescr>"+
		    				 "\n	<notes>"+t.encode2Xml(cursorMemos.getString(cursorMemos.getColumnIndexOrThrow("jobNotes")))+"</notes>"+
		    				 "\n	<date>"+cursorMemos.getString(cursorMemos.getColumnIndexOrThrow("date"))+"</date>"+
		    				 "\n	<time1>"+cursorMemos.getString(cursorMemos.getColumnIndexOrThrow("time1"))+"</time1>"+
		    				 "\n	<time2>"+cursorMemos.getString(cursorMemos.getColumnIndexOrThrow("time2"))+"</time2>"+
		    				 "\n	<status>"+cursorMemos.getString(cursorMemos.getColumnIndexOrThrow("status"))+"</status>"+
		    				 		servicesString+
		    				 "\n	<lastedit>"+cursorMemos.getString(cursorMemos.getColumnIndexOrThrow("lastedit"))+"</lastedit>";
		    				 xmlStringSM1 += "\n</memo>";
		    		
		    		 cursorMemos.moveToNext();
                	 
                	// Integer percentage of rows done, so with 3 memos the bar gets 33, 66 and
                	// 100.
                	this.publishProgress(100*i/cursorMemos.getCount());
                }
		    	// All changed memos travel in a single request. If the server refuses it with an
		    	// xmlerror, the timestamp is not updated, so the memos are sent again next run.
		    	String responseXmlMemos = xmlsendToSend.SendXMLToServer(xmlString+xmlStringSM1+"</memos>\n" +
		    			"</sendMemos>",context);
		    	if (xmlsendToSend.parseXMLToMessage(responseXmlMemos).startsWith("Fehler in XML"))
		    		finished = 0;
		    	}
		    	cursorMemos.close();
		    	//</editor-fold>
		    	 if (finished==1) {
		    		 dbHelper.sqlquery("Update clientsdb set lastsync_memos='"+synctime+"' where client='"+client+"'").close();
		    	 }
				// Also reached when finished is 0. The toast then reports completion, but
				// lastsync_memos is unchanged and the same memos are selected next run.
				result = "Memo Aktualisierung abgeschlossen";
	        } catch (MalformedURLException e) {
	            e.printStackTrace();
				result = "Memos: Aktualisierung nicht erfolgreich"+"\n"+"\n"+"Cloud nicht erreichbar";
	        } catch (ProtocolException e) {
	            e.printStackTrace();
				result = "Memos: Aktualisierung nicht erfolgreich"+"\n"+"\n"+"Protokollfehler"+"\n"+e.getMessage();
	        } catch (XmlPullParserException e) {
	            e.printStackTrace();
				result = "Memos: Aktualisierung nicht erfolgreich"+"\n"+"\n"+"XML Fehler"+"\n"+e.getMessage();
	        } catch (IOException e) {
	            e.printStackTrace();
				result = "Memos: Aktualisierung nicht erfolgreich"+"\n"+"\n"+"Bitte überprüfen Sie ihre Internetverbindung";
	        }
			dbHelper.close();
			return result;
		}
	}
	
	@Override
    protected void onProgressUpdate(Integer...progress ) {
        super.onProgressUpdate(progress);
        Log.d ("progressbar", progress[0].toString());
        // Runs on the UI thread with the percentage passed to publishProgress.
        progressBar.setProgress(progress[0]);
    }
	@Override
	protected void onPostExecute(String result){
		// A toast appears only for non-empty text, and the bar is hidden either way.
		if (result.length() > 0)
			Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
		
		progressBar.setVisibility(View.GONE);
	}

}
