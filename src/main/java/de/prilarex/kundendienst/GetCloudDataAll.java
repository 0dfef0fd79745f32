/*
 * Background task that requests eleven data sets from the server in a fixed order, one XML request
 * each, and reports the outcome as toasts. doInBackground returns a message at once when license
 * is empty; otherwise getData sends license, password, request name, current time and the stored
 * last-sync time for that request, then parses the reply into a message. Each failed request
 * overwrites resultString with a failure text while the remaining requests still run, so
 * onPostExecute shows the last failure or the success text. The caller sets context, license and
 * licensePw before execute.
 */
package de.prilarex.kundendienst;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlPullParserException;

class GetCloudDataAll extends AsyncTask<String, String, String> {
    Context context;
    Tools tools =new Tools();
    private DbAdapter dbHelper;
    private final String LOG_TAG = GetCloudDataAll.class.getSimpleName();
    String license="";
    String licensePw="";
    String xmlResult="";
    String message="";
    /**
     * Success text by default; any failed request overwrites it and nothing resets it.
     */
    String resultString="Aktualisierung abgeschlossen";

    XMLSend sendXml=new XMLSend();
    /**
     * Synctime format: four-digit year, month, day, then 24-hour time with seconds.
     */
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
    /**
     * While false, only the get_updateinfo message is shown and onPostExecute shows nothing,
     * including the missing-license text.
     */
    Boolean showMessages=false;

    @Override
    protected String doInBackground(String... params) {

        if (license.length()==0){return "Keine Lizenz in der App hinterlegt. Bitte wenden sie sich an den Support";}


        getData("get_employees");
        getData("get_clients");
        getData("get_users");
        getData("get_contacts");
        getData("get_customers");

        getData("get_jobs");
        getData("get_hourlyrates");
        getData("get_equipment");
        getData("get_locations");
        getData("get_company_info");
        getData("get_updateinfo");


        return resultString;
    }

    protected void onProgressUpdate(String... progress) {
    // Empty messages are skipped, so a reply without a message shows no toast.
    if (progress!=null) {
        for (String item : progress) {
            if (item.length() > 0) {
                Toast.makeText(context, item, Toast.LENGTH_SHORT).show();
            }
        }
    }
    }

    protected void onPostExecute(String result){
        if (showMessages&&result.length()>0) {
            Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
        }
    }

    protected void getData(String dataRequest ){
        try {

            // The last-sync setting key is the request name plus "_lastsync", e.g.
            // "get_jobs_lastsync".
            xmlResult =sendXml.SendXMLToServer("<data_get>" +
                    "<license>" + license + "</license>" +
                    "<password>" + licensePw + "</password>" +
                    "<dataRequest>" + dataRequest + "</dataRequest>" +
                    "<synctime>" + df.format(new Date(System.currentTimeMillis()))+ "</synctime>" +
                    "<lastsync>" + tools.getSettings(dataRequest+"_lastsync",MainActivity.context) + "</lastsync>" +
                    "</data_get>",context);

            message =sendXml.parseXMLToMessage(xmlResult);

            if (showMessages||dataRequest.equals("get_updateinfo"))
                publishProgress(message);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            resultString = "Aktualisierung nicht erfolgreich. Cloud nicht erreichbar";
        } catch (ProtocolException e) {
            e.printStackTrace();
            resultString = "Aktualisierung nicht erfolgreich. Protokollfehler"+"\n"+e.getMessage();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            resultString = "Aktualisierung nicht erfolgreich. XML Fehler"+"\n"+e.getMessage();
        } catch (IOException e) {
            e.printStackTrace();
            resultString = "Aktualisierung nicht erfolgreich. Bitte überprüfen Sie ihre Internetverbindung";
        }
    }
}
