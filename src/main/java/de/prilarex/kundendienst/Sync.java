/*
 * Exchanges XML messages with the sync server, using the license, password, client number and
 * device id that Tools reads from settings. Each request is built by string concatenation and sent
 * through XMLSend.SendXMLToServer, and the reply goes to one of XMLSend's parse methods: push
 * messages go to parseXMLtoNotification, lock and unlock requests return an Integer from
 * parseXMLtoLockRecordResponse, and SyncServices runs a multi-step exchange. That exchange uploads
 * locally changed services with their positions, measurements, employers and media, may advance
 * the client's last sync time, and then sends the uids of services that have no number. The static
 * context and dbHelper fields are shared by all instances and are overwritten by the calls that
 * use them. UpdateApp downloads an APK in the background and then opens the system installer for
 * it.
 */
package de.prilarex.kundendienst;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Sync declares no constructor and no instance fields. Its methods work from settings, the local
 * database and MainActivity.context, so any instance behaves like any other.
 */
public class Sync {
    /**
     * Static, so the assignment through this.context in a method replaces it for every Sync
     * instance. getPushMessages and UnlockRecordOnline store their argument here, while
     * LockRecordOnline stores MainActivity.context instead.
     */
    static Context context;
    /**
     * Static adapter that the lock and unlock methods replace with a fresh DbAdapter on each call.
     * SyncServices declares a local dbHelper of the same name, which hides this field inside that
     * method.
     */
    static DbAdapter dbHelper;

    //Pushmessages vom Server holen
    public void getPushMessages(Context context) throws XmlPullParserException, IOException {
        // Stored in the shared static field because the rest of this method reads this.context
        // rather than the parameter.
        this.context = context;
        Tools tools = new Tools();
        String license = tools.getSettings("license", this.context);
        String licensePw = tools.getSettings("licensePw", this.context);
        String clientnr = tools.getSettings("clientnr", this.context);
        String deviceid = tools.getSettings("deviceId", this.context);
        Integer lastMessageID = 0;

        // HH is the 24-hour field, so 2:05:09 pm is written as 14:05:09 after the date part.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // With an empty license string the method returns before building a request, so nothing is
        // sent and nothing is parsed.
        if(license.length() == 0)
            //Keine Lizenz vorhanden

            return;
        XMLSend xs = new XMLSend();
        String xmlRequest="";
        String xmlResult="";

        try {
            // The request carries the credentials, device and client identity, the fixed request
            // name GetPushMessage, the current time as synctime, and the stored
            // get_getpushmessage_lastsync setting as lastsync. This method only reads that
            // setting.
            xmlRequest = "<data_get>" +
                    "<license>" + license + "</license>" +
                    "<password>" + licensePw + "</password>" +
                    "<deviceid>" + deviceid + "</deviceid>" +
                    "<client>" + clientnr + "</client>" +
                    "<dataRequest>GetPushMessage</dataRequest>" +
                    "<synctime>" + df.format(new Date(System.currentTimeMillis())) + "</synctime>" +
                    "<lastsync>"+tools.getSettings("get_getpushmessage_lastsync", this.context)+"</lastsync>" + //Datum letzte Synchronisation wird aus den Settings entnommen
                    "</data_get>";

            xmlResult = xs.SendXMLToServer(xmlRequest, this.context);
        } catch (IOException e1) {
            // On an IOException the stack trace is printed and xmlResult keeps its initial empty
            // string, which is still passed to the parser below.
            e1.printStackTrace();
        }
        // Only IOException is caught above, so an XmlPullParserException raised here propagates to
        // the caller through the throws clause.
        xs.parseXMLtoNotification(this.context, xmlResult);

    }

    /**
     * Asks the server to lock one Service record for the current user and returns the Integer that
     * parseXMLtoLockRecordResponse derives from the reply. The context argument is not read:
     * settings and the database go through MainActivity.context, which must therefore be set
     * before this is called.
     */
    public Integer LockRecordOnline(Context context, String recordUid) throws XmlPullParserException, IOException {
        this.context = MainActivity.context;
        Tools tools = new Tools();
        String license = tools.getSettings("license", MainActivity.context);
        String licensePw = tools.getSettings("licensePw", MainActivity.context);
        String clientnr = tools.getSettings("clientnr", MainActivity.context);
        String deviceid = tools.getSettings("deviceId", MainActivity.context);


        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // -1 is returned locally when no license is stored, without any request to the server.
        if(license.length() == 0)
            return -1;

        XMLSend xs = new XMLSend();
        String xmlResult="";
        String xmlRequest="";

        //Anforderen, dass der Datensatz gesperrt werden soll

        try {
            //Wir übermitteln auch den aktuell eingeloggten User als Anforderer
            String currentUserUid = tools.getSettings("currentUser", MainActivity.context);
            // A new adapter is opened only for the user lookup and closed right after the query,
            // before the cursor is read.
            dbHelper = new DbAdapter(MainActivity.context);
            dbHelper.open();
            // The display name is built in SQL as name, a space and surname, so name 'A' and
            // surname 'B' give 'A B'. The row is matched on client and on cnr equal to the
            // currentUser setting.
            Cursor user = dbHelper.sqlquery("Select name || ' ' || surname as name from users where client='" + tools.getSettings("clientnr", MainActivity.context) + "' and cnr='" + currentUserUid + "';");
            dbHelper.close();

            // requestingUser is the looked-up full name when exactly one user row matches;
            // otherwise it is the raw currentUser uid, so the server still receives an identifier
            // for an unknown user.
            xmlRequest = "" +
                    "<lockRecord>" +
                    "<requestType>getAccess</requestType>" +
                    "<license>" + license + "</license>" +
                    "<password>" + licensePw + "</password>" +
                    "<client>" + clientnr + "</client>" +
                    "<deviceid>" + deviceid + "</deviceid>" +
                    "<recordType>Service</recordType>" +
                    "<recordUID>" + recordUid + "</recordUID>" +
                    "<requestingUser>" + (user.getCount() == 1 ? user.getString(user.getColumnIndexOrThrow("name")) : currentUserUid) + "</requestingUser>" +
                    "</lockRecord>";
            // Closed only after the request string is built, because the concatenation above still
            // reads from the cursor.
            user.close();

            xmlResult = xs.SendXMLToServer(xmlRequest, MainActivity.context);
        } catch (IOException e1) {
            // On an IOException xmlResult stays empty and is still handed to the parser in the
            // return statement.
            e1.printStackTrace();
        }

        // The parsed Integer becomes the method result. An XmlPullParserException from parsing is
        // not caught here.
        return xs.parseXMLtoLockRecordResponse(xmlResult);
    }

    /**
     * Asks the server to release the lock on one Service record and returns the parsed reply, or
     * -1 when no license is stored. Unlike LockRecordOnline it stores the context argument in the
     * static field, yet still reads settings and the database through MainActivity.context.
     */
    public Integer UnlockRecordOnline(Context context, String recordUid) throws XmlPullParserException, IOException {
        this.context = context;
        Tools tools = new Tools();
        String license = tools.getSettings("license", MainActivity.context);
        String licensePw = tools.getSettings("licensePw", MainActivity.context);
        String clientnr = tools.getSettings("clientnr", MainActivity.context);
        String deviceid = tools.getSettings("deviceId", MainActivity.context);


        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        if(license.length() == 0)
            //Keine Lizenz vorhanden
            return -1;
        XMLSend xs = new XMLSend();
        String xmlRequest="";
        String xmlResult="";

        //Anforderen, dass der Datensatz freigegeben werden soll
        //Erforderliche Uid hinterlegen
        String currentUserUid = tools.getSettings("currentUser", MainActivity.context);
        // Same user lookup as in LockRecordOnline, but it runs before the try block, so only the
        // request building and sending are covered by the IOException handler.
        dbHelper = new DbAdapter(MainActivity.context);
        dbHelper.open();
        Cursor user = dbHelper.sqlquery("Select name || ' ' || surname as name from users where client='" + tools.getSettings("clientnr", MainActivity.context) + "' and cnr='" + currentUserUid + "';");
        dbHelper.close();
        // The release request is sent only when exactly one user row matches. With zero or several
        // rows nothing is sent, and the empty xmlResult is still parsed as the response.
        if(user.getCount()==1) {
            try {
                xmlRequest = "" +
                        "<lockRecord>" +
                        "<requestType>releaseAccess</requestType>" +
                        "<license>" + license + "</license>" +
                        "<password>" + licensePw + "</password>" +
                        "<client>" + clientnr + "</client>" +
                        "<deviceid>" + deviceid + "</deviceid>" +
                        "<recordType>Service</recordType>" +
                        "<recordUID>" + recordUid + "</recordUID>" +
                        "<requestingUser>" + user.getString(user.getColumnIndexOrThrow("name")) + "</requestingUser>" +
                        "</lockRecord>";

                xmlResult = xs.SendXMLToServer(xmlRequest, MainActivity.context);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        // Closed after the branch, so the cursor is released whether or not a request was sent.
        user.close();
        return xs.parseXMLtoLockRecordResponse(xmlResult);
    }

    /**
     * Runs the whole service synchronisation and returns a German status message: the no-license
     * text, "Aktualisierung abgeschlossen" after all steps succeed, or an error text chosen by
     * exception type. The steps run in order: a getService exchange, an upload of changed
     * services, a conditional update of clientsdb.lastsync, and a getServicesCnr request for
     * services without a number. The context argument is not read.
     */
    public String SyncServices(Context context) {
        String returnMessage = "";

        Tools tools = new Tools();
        String license = tools.getSettings("license", MainActivity.context);
        String licensePw = tools.getSettings("licensePw", MainActivity.context);
        String clientnr = tools.getSettings("clientnr", MainActivity.context);

        Integer finished = 0;

        if(license.length() == 0)
            //Keine Lizenz vorhanden
            return "Keine Lizenz in der App hinterlegt. Bitte wenden sie sich an den Support";
        XMLSend xs = new XMLSend();
        String xmlRequest="";
        String xmlResult="";

        try {
            // This local adapter hides the static dbHelper field. It is opened and closed around
            // each query in this method.
            DbAdapter dbHelper = new DbAdapter(MainActivity.context);

            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // synctime is captured once, before any upload, and is the value later written to
            // clientsdb.lastsync. The synctime elements in the XML requests are formatted anew
            // each time, so they can be a little later than this value.
            String synctime = df.format(new Date(System.currentTimeMillis()));

            dbHelper.open();
            Cursor lastSyncCursor = dbHelper.sqlquery("Select Cast(lastsync as char) as lastsync from clientsdb where client='"+clientnr+"'");
            dbHelper.close();

            String lastsync  = "";
            // When the client has no clientsdb row the value falls back to an empty string.
            lastsync = (lastSyncCursor.getCount()>0?lastSyncCursor.getString(lastSyncCursor.getColumnIndexOrThrow("lastsync")):"");
            lastSyncCursor.close();

            // The getService reply is reduced by parseXMLToSuccess to result. That value only
            // controls the lastsync update further down; the upload runs whatever it is.
            xmlRequest="<getService>"+
                    "	<license>"+license+"</license>"+
                    "	<password>"+licensePw+"</password>"+
                    "	<client>"+clientnr+"</client>"+
                    "	<deviceid>"+tools.getSettings("deviceId", MainActivity.context)+"</deviceid>"+
                    "	<deviceversion>4.24.09.08</deviceversion>"+
                    "	<synctime>"+df.format(new Date(System.currentTimeMillis()))+"</synctime>"+
                    "</getService>";

            Log.d("VB Arb xmlSend",xmlRequest);

            xmlResult = xs.SendXMLToServer(xmlRequest, MainActivity.context);

            Log.d("VB Arb xmlResult",xmlResult);

            // result is later compared only with 1, and any other value leaves lastsync unchanged.
            Integer result = xs.parseXMLToSuccess(xmlResult);


            // Opening part of the upload document. The services and sendServices elements are
            // closed only when the request is sent, by appending "</services>\n</sendServices>".
            String headSyncServices ="<sendServices>\n" +
                    "   <license>"+license+"</license>\n" +
                    "	<password>"+licensePw+"</password>\n" +
                    "	<client>"+clientnr+"</client>\n" +
                    "	<deviceid>"+tools.getSettings("deviceId", MainActivity.context)+"</deviceid>" +
                    "	<synctime>"+df.format(new Date(System.currentTimeMillis()))+"</synctime>" +
                    "   <services>";

            Cursor changedServices ;


            dbHelper.open();
            // Selects the services to upload: rows of this client whose syncstate is zero or
            // negative and whose status is above 1. The same filter is reused for the count after
            // the upload.
            changedServices = dbHelper.sqlquery("Select * from services where client='"+clientnr+"' and syncstate<=0 and status>1");
            dbHelper.close();

            Integer servicesCount = 0;

            // With no matching service, no sendServices request is sent at all.
            if (changedServices.getCount()>0) {

                String xmlServices = "";

                changedServices.moveToFirst();
                Cursor changedPositions;
                Cursor changedEmployers;
                Cursor changedMedia;
                // For each selected service, three child queries (positions, employers, media)
                // build XML fragments, and only then is the service element appended to
                // xmlServices.
                while (changedServices.isAfterLast() == false) {
                    servicesCount = servicesCount+1;
                    //Einsatzpositionen laden
                    dbHelper.open();
                    // Positions are linked to the service through voucheruid, which equals the
                    // service's uid.
                    changedPositions = dbHelper.sqlquery("Select * from services_positions where client='"+clientnr+"'  and voucheruid='"+changedServices.getString(changedServices.getColumnIndexOrThrow("uid"))+"'");
                    dbHelper.close();

                    //Positionen im Einsatz vorhanden?
                    String serviceposxml = "";

                    changedPositions.moveToFirst();
                    // A service without positions adds no positions element, rather than an empty
                    // one.
                    if (changedPositions.getCount()>0) {
                        serviceposxml = (serviceposxml+"\n        <positions>");
                        while (changedPositions.isAfterLast() == false) {
                            // Text columns pass through encode2Xml. Numeric columns are read as
                            // int or float and turned into text, so an amount of 2.5 becomes "2.5"
                            // and a whole 3 becomes "3.0" through Float.toString.
                            serviceposxml = (serviceposxml+"\n           <position>"+
                                    "\n               <uid>"+tools.encode2Xml(changedPositions.getString(changedPositions.getColumnIndexOrThrow("posUid")))+"</uid>"+
                                    "\n               <catalogue>"+tools.encode2Xml(Integer.toString(changedPositions.getInt(changedPositions.getColumnIndexOrThrow("catalogue"))))+"</catalogue>"+
                                    "\n               <mark>"+tools.encode2Xml(changedPositions.getString(changedPositions.getColumnIndexOrThrow("mark")))+"</mark>"+
                                    "\n               <anr>"+tools.encode2Xml(changedPositions.getString(changedPositions.getColumnIndexOrThrow("anr")))+"</anr>"+
                                    "\n               <canr>"+tools.encode2Xml(changedPositions.getString(changedPositions.getColumnIndexOrThrow("canr")))+"</canr>"+
                                    "\n               <name1>"+tools.encode2Xml(changedPositions.getString(changedPositions.getColumnIndexOrThrow("name1")))+"</name1>"+
                                    "\n               <name2>"+tools.encode2Xml(changedPositions.getString(changedPositions.getColumnIndexOrThrow("name2")))+"</name2>"+
                                    "\n               <longtext>"+tools.encode2Xml(changedPositions.getString(changedPositions.getColumnIndexOrThrow("longtext")))+"</longtext>"+
                                    "\n               <unit>"+tools.encode2Xml(changedPositions.getString(changedPositions.getColumnIndexOrThrow("unit")))+"</unit>"+
                                    "\n               <amount>"+tools.encode2Xml(Float.toString(changedPositions.getFloat(changedPositions.getColumnIndexOrThrow("amount"))))+"</amount>"+
                                    "\n               <ep>"+tools.encode2Xml(Float.toString(changedPositions.getFloat(changedPositions.getColumnIndexOrThrow("ep"))))+"</ep>"+
                                    "\n               <mek>"+tools.encode2Xml(Float.toString(changedPositions.getFloat(changedPositions.getColumnIndexOrThrow("mek"))))+"</mek>"+
                                    "\n               <mvk>"+tools.encode2Xml(Float.toString(changedPositions.getFloat(changedPositions.getColumnIndexOrThrow("mvk"))))+"</mvk>"+
                                    "\n               <lmin>"+tools.encode2Xml(Float.toString(changedPositions.getFloat(changedPositions.getColumnIndexOrThrow("lmin"))))+"</lmin>"+
                                    "\n               <lek>"+tools.encode2Xml(Float.toString(changedPositions.getFloat(changedPositions.getColumnIndexOrThrow("lek"))))+"</lek>"+
                                    "\n               <lvk>"+tools.encode2Xml(Float.toString(changedPositions.getFloat(changedPositions.getColumnIndexOrThrow("lvk"))))+"</lvk>"+
                                    "\n               <gek>"+tools.encode2Xml(Float.toString(changedPositions.getFloat(changedPositions.getColumnIndexOrThrow("gek"))))+"</gek>"+
                                    "\n               <gvk>"+tools.encode2Xml(Float.toString(changedPositions.getFloat(changedPositions.getColumnIndexOrThrow("gvk"))))+"</gvk>"+
                                    "\n               <fek>"+tools.encode2Xml(Float.toString(changedPositions.getFloat(changedPositions.getColumnIndexOrThrow("fek"))))+"</fek>"+
                                    "\n               <fvk>"+tools.encode2Xml(Float.toString(changedPositions.getFloat(changedPositions.getColumnIndexOrThrow("fvk"))))+"</fvk>"+
                                    "\n               <postype>"+tools.encode2Xml(changedPositions.getString(changedPositions.getColumnIndexOrThrow("posType")))+"</postype>");

                            //Messwerte hinzufügen
                            dbHelper.open();
                            // Measurements belong to one position of one service, so they are
                            // matched on both voucheruid and posUid.
                            Cursor changedPositionsMeasurements = dbHelper.sqlquery("Select * from services_positions_measurements where client='"+clientnr+"'  and voucheruid='"+changedServices.getString(changedServices.getColumnIndexOrThrow("uid"))+"' and posUid='"+changedPositions.getString(changedPositions.getColumnIndexOrThrow("posUid"))+"'");
                            dbHelper.close();
                            changedPositionsMeasurements.moveToFirst();

                            // As with positions, the measurements element is written only when at
                            // least one row exists. Here amount is read as a string, unlike the
                            // position's float amount.
                            if(changedPositionsMeasurements.getCount()>0){
                                serviceposxml = (serviceposxml+"\n               <measurements>");
                                while(changedPositionsMeasurements.isAfterLast()==false){
                                    serviceposxml = (serviceposxml+"\n                   <measurement>"+
                                            "\n                       <uid>"+tools.encode2Xml(changedPositionsMeasurements.getString(changedPositionsMeasurements.getColumnIndexOrThrow("uid")))+"</uid>"+
                                            "\n                       <name>"+tools.encode2Xml(changedPositionsMeasurements.getString(changedPositionsMeasurements.getColumnIndexOrThrow("name")))+"</name>"+
                                            "\n                       <amount>"+tools.encode2Xml(changedPositionsMeasurements.getString(changedPositionsMeasurements.getColumnIndexOrThrow("amount")))+"</amount>"+
                                            "\n                       <lastedit>"+tools.encode2Xml(changedPositionsMeasurements.getString(changedPositionsMeasurements.getColumnIndexOrThrow("lastedit")))+"</lastedit>"+
                                            "\n                   </measurement>");

                                    changedPositionsMeasurements.moveToNext();
                                }
                                serviceposxml = (serviceposxml+"\n             </measurements>");
                            }

                            // One measurement cursor is opened and closed for each position,
                            // inside the position loop.
                            changedPositionsMeasurements.close();

                            serviceposxml = (serviceposxml+"\n           </position>");

                            changedPositions.moveToNext();
                        }
                        serviceposxml = (serviceposxml+"\n     </positions>");

                    }
                    // Closed whether or not any positions were found.
                    changedPositions.close();

                    //Monteure laden
                    dbHelper.open();
                    // The SQL comment inside the string takes the servicetype condition out of the
                    // query, so all employer rows linked by serviceuid are sent.
                    changedEmployers = dbHelper.sqlquery("Select * from services_employers where client='"+clientnr+"'"+" /*and  servicetype='Einsätze'*/"+" and serviceuid='"+changedServices.getString(changedServices.getColumnIndexOrThrow("uid"))+"'");
                    dbHelper.close();

                    //Monteure im Einsatz vorhanden?
                    String serviceempxml = "";

                    changedEmployers.moveToFirst();
                    if (changedEmployers.getCount()>0) {
                        serviceempxml = (serviceempxml+"\n    <employers>");
                        while (changedEmployers.isAfterLast() == false) {
                            // Each employer is sent with only its employercnr column, written as
                            // the cnr element.
                            serviceempxml = (serviceempxml+ "\n       <employer>"+
                                    "\n           <cnr>"+tools.encode2Xml(changedEmployers.getString(changedEmployers.getColumnIndexOrThrow("employercnr")))+"</cnr>" +
                                    "\n       </employer>");
                            changedEmployers.moveToNext();
                        }
                        serviceempxml = (serviceempxml+"\n     </employers>");
                    }
                    changedEmployers.close();

                    //Medien hinzufügen
                    dbHelper.open();
                    // Media rows link files to the service by serviceuid. Only fileuid and name
                    // are sent, not the file content.
                    changedMedia = dbHelper.sqlquery("Select * from media_services_link where client='"+clientnr+"' and  serviceuid='"+changedServices.getString(changedServices.getColumnIndexOrThrow("uid"))+"'");
                    dbHelper.close();

                    changedMedia.moveToFirst();

                    String servicemediaxml = "";

                    if(changedMedia.getCount()>0){
                        // Plain assignment starts the fragment, which matches an append because
                        // servicemediaxml is still empty at this point.
                        servicemediaxml = ("\n<media_services>");
                        while(changedMedia.isAfterLast()==false){
                            servicemediaxml = (servicemediaxml+"\n <media>"+
                                    "\n     <fileuid>"+tools.encode2Xml(changedMedia.getString(changedMedia.getColumnIndexOrThrow("fileuid")))+"</fileuid>" +
                                    "\n     <name>"+tools.encode2Xml(changedMedia.getString(changedMedia.getColumnIndexOrThrow("name")))+"</name>" +
                                    "\n </media>");

                            changedMedia.moveToNext();
                        }
                        servicemediaxml += ("\n</media_services>");
                    }
                    changedMedia.close();

                    // Fragments are placed between externalnumber and lastedit in the order
                    // employers, positions, media. The date, time1, time2, status,
                    // statuslastchange, completiondate and lastedit values are written as read
                    // from the cursor, without encode2Xml.
                    xmlServices = (xmlServices+"\n<service>"+
                            "\n	<uid>"+tools.encode2Xml(changedServices.getString(changedServices.getColumnIndexOrThrow("uid")))+"</uid>"+
                            "\n	<matchcode>"+tools.encode2Xml(changedServices.getString(changedServices.getColumnIndexOrThrow("matchCode")))+"</matchcode>"+
                            "\n	<customercnr>"+tools.encode2Xml(changedServices.getString(changedServices.getColumnIndexOrThrow("customerCnr")))+"</customercnr>"+
                            "\n	<customer>"+tools.encode2Xml(changedServices.getString(changedServices.getColumnIndexOrThrow("customer")))+"</customer>"+
                            "\n	<employernames>"+tools.encode2Xml(changedServices.getString(changedServices.getColumnIndexOrThrow("employer")))+"</employernames>"+
                            "\n	<contactname>"+tools.encode2Xml(changedServices.getString(changedServices.getColumnIndexOrThrow("contactName")))+"</contactname>"+
                            "\n	<personresponsible>"+tools.encode2Xml(changedServices.getString(changedServices.getColumnIndexOrThrow("personResponsible")))+"</personresponsible>"+
                            "\n	<facilitycnr>"+tools.encode2Xml(changedServices.getString(changedServices.getColumnIndexOrThrow("facilityCnr")))+"</facilitycnr>"+
                            "\n	<facilityname>"+tools.encode2Xml(changedServices.getString(changedServices.getColumnIndexOrThrow("facilityName")))+"</facilityname>"+
                            "\n	<locationcnr>"+tools.encode2Xml(changedServices.getString(changedServices.getColumnIndexOrThrow("locationCnr")))+"</locationcnr>"+
                            "\n	<location>"+tools.encode2Xml(changedServices.getString(changedServices.getColumnIndexOrThrow("location")))+"</location>"+
                            "\n	<telephone>"+tools.encode2Xml(changedServices.getString(changedServices.getColumnIndexOrThrow("telephone")))+"</telephone>"+
                            "\n	<jobcnr>"+tools.encode2Xml(changedServices.getString(changedServices.getColumnIndexOrThrow("jobcnr")))+"</jobcnr>" +
                            "\n	<jobdescr>"+tools.encode2Xml(changedServices.getString(changedServices.getColumnIndexOrThrow("jobdescr")))+"</jobdescr>" +
                            "\n	<notes>"+tools.encode2Xml(changedServices.getString(changedServices.getColumnIndexOrThrow("notes")))+"</notes>"+
                            "\n	<date>"+changedServices.getString(changedServices.getColumnIndexOrThrow("date"))+"</date>"+
                            "\n	<time1>"+changedServices.getString(changedServices.getColumnIndexOrThrow("time1"))+"</time1>"+
                            "\n	<time2>"+changedServices.getString(changedServices.getColumnIndexOrThrow("time2"))+"</time2>"+
                            "\n	<status>"+changedServices.getString(changedServices.getColumnIndexOrThrow("status"))+"</status>"+
                            "\n	<statuslastchange>"+changedServices.getString(changedServices.getColumnIndexOrThrow("statuslastchange"))+"</statuslastchange>"+
                            "\n	<completiondate>"+changedServices.getString(changedServices.getColumnIndexOrThrow("completiondate"))+"</completiondate>"+
                            "\n	<creator>"+tools.encode2Xml(changedServices.getString(changedServices.getColumnIndexOrThrow("creator")))+"</creator>"+
                            "\n	<externalnumber>"+tools.encode2Xml(changedServices.getString(changedServices.getColumnIndexOrThrow("externalnumber")))+"</externalnumber>"+
                            serviceempxml+serviceposxml+
                            servicemediaxml+
                            "\n	<lastedit>"+changedServices.getString(changedServices.getColumnIndexOrThrow("lastedit"))+"</lastedit>"+
                            "\n</service>"

                    );

                    changedServices.moveToNext();

                }
                Log.d("VB Arb",headSyncServices+xmlServices+"</services>\n</sendServices>");


                //Wenn Daten vorhanden sind, dann senden wir diese an den Server
                xmlResult = "";

                //Befehl an den Server senden
                xmlResult = xs.SendXMLToServer(headSyncServices+xmlServices+"</services>\n</sendServices>", MainActivity.context);

                // If parsing this reply throws XmlPullParserException, control jumps to the catch
                // block below, and both the lastsync update and the getServicesCnr request are
                // skipped.
                xs.parseXMLToMessage(xmlResult);

            }
            changedServices.close();

            //Wenn wir auf dem Server erfolgreich abgeglichen wurde, aktualisieren wir das letzte Synchronisationsdatum nachdem nun alle Daten auf den Server geschrieben wurden
            if(result.intValue()==1) {
                //Prüfen wieviele Datensätze nicht synchronisiert wurden
                dbHelper.open();
                // Counts the rows that still match the upload filter after the upload. lastsync is
                // set to synctime only when result is 1 and this count is 0; for example, two rows
                // still pending leave lastsync at its old value.
                Cursor recordCount = dbHelper.sqlquery("SELECT COUNT() FROM services where client='" + clientnr + "' and syncstate<=0 and status>1 ;");
                //Datensätze gegen Server synchronisiert, dann setzen wir den Zeitstempel zurück
                if(recordCount.getInt(0)==0)
                    dbHelper.sqlquery("Update clientsdb set lastsync='" + synctime + "' where client='" + clientnr + "'").close();
                recordCount.close();
                dbHelper.close();
            }

            //Sollten keine CNrs für einen Einsatz vorhanden sein, so senden wir die Uids dieser Einsätze zum Server
            dbHelper.open();
            // Matches services whose cnr is the empty string. Rows with a NULL cnr do not satisfy
            // cnr='' in SQL and are not included.
            Cursor noCNrCursor = dbHelper.sqlquery("Select uid from services where client='"+clientnr+"' and cnr=''");
            dbHelper.close();
            if(noCNrCursor.getCount()>0){
                String headServicesCnr ="<getServicesCnr>\n" +
                        "   <license>"+license+"</license>\n" +
                        "	<password>"+licensePw+"</password>\n" +
                        "	<client>"+clientnr+"</client>\n" +
                        "	<deviceid>"+tools.getSettings("deviceId", MainActivity.context)+"</deviceid>" +
                        "	<synctime>"+df.format(new Date(System.currentTimeMillis()))+"</synctime>" +
                        "   <services>";

                String xmlServicesCnr = "";
                // Each uid becomes a flat uid element inside services, with no further service
                // data.
                while (noCNrCursor.isAfterLast() == false) {

                    xmlServicesCnr = (xmlServicesCnr+"\n     <uid>"+tools.encode2Xml(noCNrCursor.getString(noCNrCursor.getColumnIndexOrThrow("uid")))+"</uid>");

                    noCNrCursor.moveToNext();

                }
                //Befehl an den Server senden
                xmlResult = xs.SendXMLToServer(headServicesCnr+xmlServicesCnr+"</services>\n</getServicesCnr>", MainActivity.context);

                xs.parseXMLToMessage(xmlResult);
            }
            noCNrCursor.close();

            // Reached only when every step above finished without an exception.
            returnMessage = "Aktualisierung abgeschlossen";

        }
        catch (MalformedURLException e1) {
            // MalformedURLException and ProtocolException are subclasses of IOException. They must
            // be caught before the IOException clause for their own messages to appear, and Java
            // rejects the reverse order.
            e1.printStackTrace();
            returnMessage = "Einsätze: Aktualisierung nicht erfolgreich\n\nCloud nicht erreichbar";
        } catch (ProtocolException e) {
            e.printStackTrace();
            returnMessage = "Einsätze: Aktualisierung nicht erfolgreich\n\nProtokollfehler\n"+e.getMessage();
        } catch (XmlPullParserException e) {
            // Appends the parser's message to the XML error text.
            e.printStackTrace();
            returnMessage = "Einsätze: Aktualisierung nicht erfolgreich\n\nXML Fehler\n"+e.getMessage();

        } catch (IOException e) {
            // Any other IOException, such as a failed connection, yields the message asking the
            // user to check the internet connection.
            e.printStackTrace();
            returnMessage = "Einsätze: Aktualisierung nicht erfolgreich\n\nBitte überprüfen Sie ihre Internetverbindung";

        }
        return returnMessage;
    }

    /**
     * Downloads an APK from the URL given as the first execute argument, shows the progress in a
     * ProgressBar, and then opens the system package installer for the file. setContext and
     * setProgressBar must be called before execute, because onPreExecute already uses both fields.
     * As a static nested class it holds no reference to a Sync instance.
     */
    static class UpdateApp extends AsyncTask<String,Integer,Void> {
        private Context context;
        private ProgressBar pg;
        /**
         * Set only in doInBackground's catch block and read in onPostExecute. AsyncTask runs
         * onPostExecute after doInBackground has returned and makes its writes visible there.
         */
        private boolean downloadFailed;
        public void setContext(Context contextf){
            context = contextf;
        }
        public void setProgressBar(ProgressBar pgr){
            pg = pgr;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the bar on the UI thread, starting at 0 out of a maximum of 100 percent.
            pg.setVisibility(View.VISIBLE);
            pg.setProgress(0);
            pg.setMax(100);
            Toast.makeText(context,"Update wird heruntergeladen...",Toast.LENGTH_LONG).show();
        }

        /**
         * Runs on a worker thread, so it must not touch pg directly. Progress goes through
         * publishProgress instead.
         */
        @Override
        protected Void doInBackground(String... arg0) {
            try {

                File apkStorage = null;

                // From API level R the APK goes to an updates folder in the app's private files
                // directory; on older versions it goes to the public Downloads directory.
                // onPostExecute rebuilds the same two paths, so both places must stay in step.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    apkStorage = new File(context.getFilesDir().toString() + "/updates/");
                else
                    apkStorage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

                File outputFile = null;

                outputFile = new File(apkStorage.getPath());

                // mkdirs creates the folder when it is missing and changes nothing when it already
                // exists.
                outputFile.mkdirs();
                // The file name is fixed, so every download targets the same file, and a leftover
                // one is deleted first.
                outputFile = new File(apkStorage, "vb_einsaetze.apk");

                if(outputFile!=null && outputFile.exists()){
                    //Bereits vorhandene Update Datei löschen
                    outputFile.delete();
                }

                URL url = new URL(arg0[0]);
                // The connection class is chosen by whether the URL string contains "https"
                // anywhere. For an https URL, openConnection returns an HttpsURLConnection, so the
                // cast holds.
                if(arg0[0].contains("https")) {
                    HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
                    c.setRequestMethod("GET");
                    c.setDoOutput(false);
                    c.connect();

                    // getContentLength returns the Content-Length header value in bytes and serves
                    // as the divisor for the percentage.
                    int fileLength = c.getContentLength();
                    FileOutputStream fos = new FileOutputStream(outputFile);
                    InputStream is = c.getInputStream();

                    byte[] buffer = new byte[1024];
                    int len1 = 0;
                    int total = 0;
                    int percentCompleted;

                    while ((len1 = is.read(buffer)) != -1) {
                        total += len1;
                        // Percentage of bytes received so far. For a 2,000,000-byte file after
                        // 500,000 bytes this is 100/2,000,000 × 500,000 = 25.
                        percentCompleted=Math.round((100f/fileLength)*total);
                        // Published once per read of up to 1024 bytes. onProgressUpdate then moves
                        // the bar on the UI thread.
                        publishProgress(percentCompleted);
                        fos.write(buffer, 0, len1);
                    }
                    fos.close();
                    is.close();
                }
                else{
                    // Plain HTTP path with the same steps and progress formula as the https
                    // branch.
                    HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                c.setDoOutput(false);
                c.connect();

                int fileLength = c.getContentLength();
                FileOutputStream fos = new FileOutputStream(outputFile);
                InputStream is = c.getInputStream();

                byte[] buffer = new byte[1024];
                int len1 = 0;
                int total = 0;
                int percentCompleted;

                while ((len1 = is.read(buffer)) != -1) {
                    total += len1;
                    percentCompleted=Math.round((100f/fileLength)*total);
                    publishProgress(percentCompleted);
                    fos.write(buffer, 0, len1);
                }
                fos.close();
                is.close();
                }
                Log.d("Fertig gespeichert!","");
            } catch (Exception e) {
                Log.e("UpdateAPP", "Update error! " + e.getLocalizedMessage());
                downloadFailed = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The bar is hidden in both outcomes, before the failure check.
            pg.setVisibility(View.GONE);
            if (downloadFailed)
                return;
            // new Handler() binds to the looper of the current thread. onPostExecute runs on the
            // main thread, so the installer is started there 5000 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                File apkStorage = null;
                // Rebuilds the path written in doInBackground: updates/vb_einsaetze.apk under the
                // files directory, or vb_einsaetze.apk in Downloads.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    apkStorage = new File(context.getFilesDir().toString() + "/updates/vb_einsaetze.apk");
                else
                    apkStorage = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/vb_einsaetze.apk");
                //Intent
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri fileUri = FileProvider.getUriForFile(
                            context,
                            "de.prilarex.kundendienst.provider",
                            apkStorage);

                    Intent install = new Intent(Intent.ACTION_VIEW);
                    // Lets the installer read the content URI without holding storage permission.
                    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    install.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // NEW_TASK is required when startActivity is called on a context that is not
                    // an Activity, which can be the case for this context.
                    install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Tells the installer to treat the package as not coming from an unknown
                    // source.
                    install.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                    install.setDataAndType(fileUri,"application/vnd.android.package-archive");
                    context.startActivity(install);
                }
                else {
                    // Below API level N a plain file URI may be passed to the installer, so no
                    // read grant flag is added.
                    Uri fileUri = Uri.fromFile(apkStorage);
                    Intent intentInstall = new Intent(Intent.ACTION_VIEW);
                    intentInstall.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intentInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intentInstall.setDataAndType(fileUri, "application/vnd.android.package-archive");
                    context.startActivity(intentInstall);
                }
                }
            },5000);

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // Runs on the UI thread with the most recently published percentage in progress[0].
            pg.setProgress(progress[0]);
        }

    }
}
