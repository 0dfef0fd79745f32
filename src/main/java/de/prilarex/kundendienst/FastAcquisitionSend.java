/*
 * Uploads one service draft to the server in the background and reports the outcome in a toast.
 * The caller sets the draft fields and activity before calling execute. onPreExecute shows a start
 * toast and reads the license, client number and license password from settings on the UI thread.
 * doInBackground builds a sendServiceDraft XML request, sends it with XMLSend and parses the reply
 * for success, and onPostExecute shows the resulting message on activity.
 */
package de.prilarex.kundendienst;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;

import org.xmlpull.v1.XmlPullParserException;

public class FastAcquisitionSend extends AsyncTask<String, Integer, String> {

    Tools tools = new Tools();
    /**
     * Used both for the server request and as the context for the result toast, so it must be set
     * before execute.
     */
    Activity activity;
    String contact = "";
    String customer = "";
    String telephone = "";
    String reason = "";
    String notes = "";
    String date = "";
    String time1 = "";
    String time2 = "";
    String employer = "";
    String location = "";
    String uid = "";
    String clientNr = "";
    String license = "";
    String licensePw = "";

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Toast.makeText(MainActivity.context, "Upload wird gestartet...", Toast.LENGTH_SHORT).show();

        // The credentials are read here, before doInBackground, so they are in the fields when the
        // request is built.
        license = tools.getSettings("license", MainActivity.context);
        clientNr = tools.getSettings("clientnr",MainActivity.context);
        licensePw = tools.getSettings("licensePw",MainActivity.context);
    }

    @Override
    protected String doInBackground(String... params){
        String message = "";
        XMLSend xmlSend = new XMLSend();
        String xmlResults = "";

        int sended_successfully = 0;
        // Values pass through encode2Xml so markup characters do not break the document. time1 and
        // time2 are sent as the date, a space and the time; for example, date "2024-01-05" and
        // time1 "08:30" give "2024-01-05 08:30".
        try {
            //fresh XML Request
            String xmlSendServiceStatus = "<?xml version=\"1.0\" encoding=\"utf-8\"?><sendServiceDraft><license>"+
                    tools.encode2Xml(license)+"</license>"+
                    "<password>"+
                    tools.encode2Xml(licensePw)+"</password>"+
                    "<client>"+
                    tools.encode2Xml(clientNr)+"</client>"+
                    "<uid>"+tools.encode2Xml(uid)+"</uid>"+
                    "<creator>"+tools.encode2Xml(uid)+"</creator>"+
                    "<name>"+tools.encode2Xml(contact)+"</name>"+
                    "<company>"+tools.encode2Xml(customer)+"</company>"+
                    "<telephone>"+tools.encode2Xml(telephone)+"</telephone>"+
                    "<reason>"+tools.encode2Xml(reason)+"</reason>"+
                    "<notes>"+tools.encode2Xml(notes)+"</notes>"+
                    "<date>"+tools.encode2Xml(date)+"</date>"+
                    "<time1>"+tools.encode2Xml(date)+" "+time1+"</time1>"+
                    "<time2>"+tools.encode2Xml(date)+" "+time2+"</time2>"+
                    "<employer>"+tools.encode2Xml(employer)+"</employer>"+
                    "<location>"+tools.encode2Xml(location)+"</location>"+
                    "</sendServiceDraft>";

            xmlResults = xmlSend.SendXMLToServer(xmlSendServiceStatus, activity);
            // The success flag is 1 only when the reply parses as a success; anything else leads
            // to the failure message.
            sended_successfully = xmlSend.parseXMLToSuccess(xmlResults);

            Thread.sleep(1);

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        publishProgress();

        if (sended_successfully==1) {
            message = "Einsatz wurde an die Cloud übermittelt";
        } else {
            // The failure message ends with the raw server reply, which stays empty if the request
            // failed before a reply arrived.
            message = "Einsatz wurde NICHT die Cloud übermittelt!"+xmlResults;
        }
        return message;
    }

    @Override
    protected void onPostExecute(final String message) {
        super.onPostExecute(message);
        // The toast is skipped only for an empty message.
        if (message.length() > 0) {
            Toast.makeText(activity,message,Toast.LENGTH_LONG).show();
        }

    }
}
