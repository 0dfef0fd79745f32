/*
 * Uploads media files attached to services in two stages. First it sends the uid and lastedit of
 * every media_services row of the client with syncstate zero or below. It then uploads file
 * contents, Base64-encoded, one request per file, only for the uids the server lists in its reply.
 * onPreExecute shows the main progress bar, doInBackground does all database and network work and
 * publishes percentages for both stages, and onPostExecute hides the bar. The caller must set
 * context and view before execute().
 */
package de.prilarex.kundendienst;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParserException;

class SyncServicesMediaWithCloud extends AsyncTask<String, Integer, String> {
	Context context;
	View view;
	ProgressBar progressBar;
    /**
     * Holds the pending media rows for the request stage; it is closed after that stage inside the
     * try block.
     */
    Cursor cursorServicesMedia;
    private DbAdapter dbHelper;
    Cursor clientsDbCursor;
    Tools t = new Tools();
    
	private final String LOG_TAG = "GetCloudDataAll";

	@Override
	protected void onPreExecute(){
		super.onPreExecute();
		progressBar=view.findViewById(R.id.mainActivityProgressBar);
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setProgress(0);
		progressBar.setMax(100);
	}
	
	@Override
	protected String doInBackground(String... params) {

		// Opened on the background thread and closed after the try/catch block.
		dbHelper=new DbAdapter(context);
		dbHelper.open();
		String licenseNr = t.getSettings("license", context);
		String licensePw = t.getSettings("licensePw", context);
		String client = t.getSettings("clientnr", context);
		
		Integer finished = 0;

		// With no license number the task returns before any network call; onPostExecute does not
		// display this text.
		if(licenseNr.length() == 0) {
			return "Keine Lizenz in der App hinterlegt. Bitte wenden sie sich an den Support";
		}
		else {
			XMLSend xmlsendToSend = new XMLSend();
			String result;

			try {
				@SuppressLint("SimpleDateFormat") DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String synctime = dateFormat.format(new Date(System.currentTimeMillis()));
		    	 
		    	 //zuerst requests als XML ohne filedata und dann erst filedata.
		    	 
		    	 String lastSyncServicesMedia = "0000-00-00 00:00:00";
		    	 	
		    	 Cursor getLastSyncServicesMediaCursor = dbHelper.sqlquery("Select Cast(lastsync_media_service as char) as lastsync_media_service from clientsdb where client='"+client+"'");
		    	 if(getLastSyncServicesMediaCursor.getCount() > 0) {
		    		lastSyncServicesMedia = getLastSyncServicesMediaCursor.getString(getLastSyncServicesMediaCursor.getColumnIndexOrThrow("lastsync_media_service"));
		    	 }
		    	 getLastSyncServicesMediaCursor.close();
				//<editor-fold  default-state="collapsed" desc="Sync ServicesMedia">
		    	cursorServicesMedia = dbHelper.sqlquery("Select uid,Cast(lastedit as char) as lastedit from media_services where client='"+client+"' and syncstate<=0");
		    	if (cursorServicesMedia.getCount() > 0) {
		    		Integer counter = 0; //Variable zum Errechnen des Zeigerstands
		    		String xmlStringServicesMedia = "<sendServicesMediaRequest>\n" +
		    				"  <license>"+licenseNr+"</license>\n" +
		    				"	<password>"+licensePw+"</password>\n" +
		    				"	<client>"+client+"</client>\n" +
		    				"	<synctime>" +dateFormat.format(new Date(System.currentTimeMillis()))+ "</synctime>"+
		    				"	<sendrequests>";
		    		String xmlStringRequests = "";
		    		
		    		cursorServicesMedia.moveToFirst();
		    		
		    		while (!cursorServicesMedia.isAfterLast()) {
			    		 counter ++;
			    		 
			    		 xmlStringRequests += "\n<sendrequest>"+
			    				 "\n	<uid>"+t.encode2Xml(cursorServicesMedia.getString(cursorServicesMedia.getColumnIndexOrThrow("uid")))+"</uid>"+
			    				 "\n	<lastedit>"+cursorServicesMedia.getString(cursorServicesMedia.getColumnIndexOrThrow("lastedit"))+"</lastedit>"+
			    		  		 "\n</sendrequest>";
			    		 cursorServicesMedia.moveToNext();
	                	 
	                	// Integer percentage of rows listed, so with 4 rows the bar shows 25, 50,
	                	// 75 and 100; it restarts in the upload loop.
	                	this.publishProgress(100*counter/cursorServicesMedia.getCount());	
			    		 
		    		}
					String responseXmlServicesMedia = xmlsendToSend.SendXMLToServer(xmlStringServicesMedia+
							xmlStringRequests	
							+"</sendrequests>\n" +
							"</sendServicesMediaRequest>",context);
					// The reply is read as the list of uids the server wants files for. An empty
					// list skips the upload stage and leaves the sync time unchanged.
					ArrayList<String> uids = xmlsendToSend.parseXMLToArrayList(responseXmlServicesMedia);
					
					if (uids.size() > 0) {
						String uid_sql;
				    	uid_sql ="";
						// Builds one OR clause per uid, and sqlEscapeString quotes each value and
						// doubles embedded quotes. With uids a and b the clause reads 0=1 OR
						// uid='a' OR uid='b'; the always-false 0=1 gives the first OR something to
						// attach to.
						for (int i=0;i< uids.size();i++) {
							uid_sql += " OR uid="+DatabaseUtils.sqlEscapeString(String.valueOf(uids.get(i)))+" ";
							Log.d("Ausgabe",uid_sql);
						}
						
						Cursor c  = dbHelper.sqlquery("Select uid,`type`,`name`,filename,filepath,Cast(e_date as char) as e_date, Cast(lastedit as char) as lastedit,priority from media_services where 0=1 "+uid_sql);
						c.moveToFirst();
						// counter is reused to track progress through the upload stage.
						counter = 0;
						while (!c.isAfterLast()) {
							counter ++;
							// Rows with an empty filename still count toward progress but send
							// nothing.
							if (c.getString(c.getColumnIndexOrThrow("filename")).length() > 0) {
								try {
							         // The whole file is read into memory in 8192-byte chunks
							         // before encoding, so memory use grows with file size.
							         InputStream inputStream = new FileInputStream(c.getString(c.getColumnIndexOrThrow("filepath")));
							         byte[] buffer = new byte[8192];
							         int bytesRead;
							         ByteArrayOutputStream output = new ByteArrayOutputStream();
							         // a failed read skips this file's upload
							         try {
							        	 while ((bytesRead = inputStream.read(buffer)) != -1) {
							        		 output.write(buffer, 0, bytesRead);
							        	 }
							         } catch (IOException e) {
							        	 e.printStackTrace();
							        	 throw e;
							         } finally {
							        	 // The stream is closed whether the read finishes or
							        	 // throws.
							        	 inputStream.close();
							         }
							         // Base64.DEFAULT output contains line breaks, and the string
							         // then passes through encode2Xml before being embedded in the
							         // request.
							         String encodedString = Base64.encodeToString(output.toByteArray(), Base64.DEFAULT);
									String responseXmlTimeStamp = xmlsendToSend.SendXMLToServer("<?xml version=\"1.0\" encoding=\"utf-8\"?>"+
								    		"<sendServicesMedia>"+
								    		"   <license>"+licenseNr+"</license>"+
								    		"   <password>"+licensePw+"</password>"+
								    		"   <client>"+client+"</client>"+
								    		"   <synctime>"+dateFormat.format(new Date(System.currentTimeMillis()))+"</synctime>" +
								    		"   <uid>"+c.getString(c.getColumnIndexOrThrow("uid"))+"</uid>" +
								    		"   <type>"+t.encode2Xml(c.getString(c.getColumnIndexOrThrow("type")))+"</type>" +
								    		"   <priority>"+t.encode2Xml(c.getString(c.getColumnIndexOrThrow("priority")))+"</priority>" +
								    		"   <name>"+t.encode2Xml(c.getString(c.getColumnIndexOrThrow("name")))+"</name>"+
								    		"   <filename>"+t.encode2Xml(c.getString(c.getColumnIndexOrThrow("filename")))+"</filename>"+
								    		"   <filedata>"+t.encode2Xml(encodedString)+"</filedata>" +
								    		"   <e_date>"+c.getString(c.getColumnIndexOrThrow("e_date"))+"</e_date>" +
								    		"   <lastedit>"+c.getString(c.getColumnIndexOrThrow("lastedit"))+"</lastedit>" +
								    		"</sendServicesMedia>",context);
									int returnCode = xmlsendToSend.parseXMLToSuccess(responseXmlTimeStamp);
									Thread.sleep(1);
								}catch (InterruptedException e) {
									e.printStackTrace();
								}catch (MalformedURLException e) {
								    e.printStackTrace();
								} catch (ProtocolException e) {
							          e.printStackTrace();
								} catch (XmlPullParserException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
			                this.publishProgress(100*counter/c.getCount());	
						c.moveToNext();	
		                }
						c.close();
		                //Timestamp setzen
						dbHelper.sqlquery("UPDATE clientsdb set lastsync_media_service='"+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()))+"' where client='"+client+"'").close();
		                
					}
		    	}
		    	cursorServicesMedia.close();
		    	//</editor-fold>
				result = "Medien - Aktualisierung abgeschlossen";
	        } catch (MalformedURLException e) {
	            e.printStackTrace();
				result = "Medien: Aktualisierung nicht erfolgreich"+"\n"+"\n"+"Cloud nicht erreichbar";
	        } catch (ProtocolException e) {
	            e.printStackTrace();
				result = "Medien: Aktualisierung nicht erfolgreich"+"\n"+"\n"+"Protokollfehler"+"\n"+e.getMessage();
	        } catch (XmlPullParserException e) {
	            e.printStackTrace();
				result = "Medien: Aktualisierung nicht erfolgreich"+"\n"+"\n"+"XML Fehler"+"\n"+e.getMessage();
	        } catch (IOException e) {
	            e.printStackTrace();
				result = "Medien: Aktualisierung nicht erfolgreich"+"\n"+"\n"+"Bitte überprüfen Sie ihre Internetverbindung";
	        }
			dbHelper.close();
			return result;
		}
	}
	
	@Override
    protected void onProgressUpdate(Integer...progress ) {
        super.onProgressUpdate(progress);
        Log.d ("progressbar", progress[0].toString());
        progressBar.setProgress(progress[0]);
    }
	@Override
	protected void onPostExecute(String result){
		// Only hides the bar; the result text, including the license message, is not shown.
		progressBar.setVisibility(View.GONE);
	}

}
