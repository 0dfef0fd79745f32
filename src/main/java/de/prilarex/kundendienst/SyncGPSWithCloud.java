/*
 * Uploads the client's unsynced GPS rows as one sendGPSData XML request and flags the acknowledged
 * ones as synced, returning a status text for the caller. The licence check comes first. The rows
 * are then read and the cursor and database closed before any network call. The database is
 * reopened only to apply the server's answer.
 */
package de.prilarex.kundendienst;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Sends the gps_data rows of the current client that are not synced yet (syncstate<=0) and marks
 * those the server acknowledges as synced. context must be assigned before execute().
 */
class SyncGPSWithCloud extends AsyncTask<String, Integer, String> {
	Context context;
	Tools t = new Tools();

	@Override
	protected String doInBackground(String... params) {
		String licenseNr = t.getSettings("license", context);
		String licensePw = t.getSettings("licensePw", context);
		String client = t.getSettings("clientnr", context);
		// getSettings yields an empty string for a missing key, so a device with no stored licence
		// stops here without touching the database.
		if (licenseNr.length() == 0) {
			return "Keine Lizenz in der App hinterlegt. Bitte wenden sie sich an den Support";
		}
		@SuppressLint("SimpleDateFormat") DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		DbAdapter dbHelper = new DbAdapter(context);
		dbHelper.open();
		Cursor c = dbHelper.mDb.rawQuery("Select _id,uid,category,categoryuid,name1,userid,Cast(lat as char) as lat,Cast(long as char) as long,Cast(time as char) as time from gps_data where client=? and syncstate<=0", new String[]{client});
		StringBuilder rows = new StringBuilder();
		// The highest _id sent caps the update below, so rows inserted while the request runs stay
		// unsynced even when they share an acknowledged uid, as several location rows of one
		// service do.
		long lastId = 0;
		while (c.moveToNext()) {
			lastId = Math.max(lastId, c.getLong(c.getColumnIndexOrThrow("_id")));
			rows.append("\n<gpslocation>");
			for (String column : new String[]{"uid", "category", "categoryuid", "name1", "userid", "lat", "long", "time"}) {
				rows.append("<").append(column).append(">").append(t.encode2Xml(c.getString(c.getColumnIndexOrThrow(column)))).append("</").append(column).append(">");
			}
			rows.append("</gpslocation>");
		}
		int count = c.getCount();
		c.close();
		dbHelper.close();
		// Nothing pending means no request is sent and the result is empty.
		if (count == 0) {
			return "";
		}
		XMLSend xmlsendToSend = new XMLSend();
		try {
			String response = xmlsendToSend.SendXMLToServer("<sendGPSData>" +
					"<license>" + licenseNr + "</license>" +
					"<password>" + licensePw + "</password>" +
					"<client>" + client + "</client>" +
					"<deviceid>" + t.getSettings("deviceId", context) + "</deviceid>" +
					"<synctime>" + dateFormat.format(new Date(System.currentTimeMillis())) + "</synctime>" +
					"<gpslocations>" + rows + "\n</gpslocations>" +
					"</sendGPSData>", context);
			ArrayList<String> uids = xmlsendToSend.parseXMLToArrayList(response);
			dbHelper.open();
			for (String uid : uids) {
				dbHelper.mDb.execSQL("Update gps_data set syncstate=1 where client=? and uid=? and _id<=?", new Object[]{client, uid, lastId});
			}
			dbHelper.close();
			return "GPS - Aktualisierung abgeschlossen";
		} catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
			return "GPS: Aktualisierung nicht erfolgreich";
		}
	}
}
