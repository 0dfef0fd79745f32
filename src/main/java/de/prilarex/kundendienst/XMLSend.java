/*
 * Exchanges XML with the server script over an HTTP POST and writes the parsed answers into the
 * local database through DbAdapter. SendXMLToServer stores the caller's Context in a shared field,
 * posts the request and returns the raw response text. That text can be given to
 * parseXMLToMessage, parseXMLToSuccess, parseXMLToArrayList or parseXMLtoLockRecordResponse, which
 * dispatch on tag names to per-table handlers. All handlers reuse the single dbHelper field,
 * opening and closing it themselves, and store the shared DateTimeOfSync timestamp as their
 * last-sync setting. Handlers that build a DbAdapter read this.context, so a Context must be set
 * first, as SendXMLToServer does.
 */
package de.prilarex.kundendienst;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Synchronisation mit der PHP-Datei auf dem Server (server_side.php) per POST-Request im XML-Format.
 * Die Daten werden als String übermittelt.
 * Zurückgesendete XML-Daten werden aufgeschlüsselt und in die lokale Datenbank geschrieben.
 */

@SuppressWarnings({"SameParameterValue", "CatchMayIgnoreException"})
public class XMLSend {

    // Assigned only by SendXMLToServer. Every DbAdapter built below and every tools.getSettings or
    // tools.updateSettings call in the handlers passes this field, so it is null on a fresh
    // instance until a send has run or the field is set from the same package or a subclass.
    // parseXMLtoNotification is the exception: its parameter of the same name shadows this field.
    protected Context context;
    // One adapter slot shared by every handler. Each handler replaces it with a new DbAdapter,
    // opens it and closes it, usually in a finally block, so two handlers must not run at the same
    // time on one instance. After any handler returns, the field still points to an adapter that
    // was closed.
    private DbAdapter dbHelper;
    private SimpleCursorAdapter dataAdapter;
    // Settings read and write helper used with the context field. It also shows notifications, for
    // which parseXMLtoNotification first sets its context field.
    Tools tools = new Tools();
    // The pattern is zero-padded and runs from the largest unit to the smallest. Two strings in
    // this form therefore compare with String.compareTo in time order. Every last-sync setting
    // written in this class uses it through DateTimeOfSync.
    @SuppressLint("SimpleDateFormat")
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    // Value stored as every *_lastsync setting. It is first set when the object is built and
    // refreshed at the start of each SendXMLToServer, so it records when the request went out, not
    // when parsing ended. A parse call made without a prior send on this instance stores the
    // construction time.
    String DateTimeOfSync = df.format(new Date(System.currentTimeMillis()));
    Boolean showMessages = false;

    // Posts the XML and returns the complete response body as one string. The request is sent once
    // getResponseCode is called. getInputStream then throws IOException when the server answers
    // with an HTTP error status, and that exception reaches the caller because nothing here
    // catches it. Each response line is re-joined with a newline, so a non-empty result always
    // ends with \n; for example, lines <a> and </a> come back as <a>\n</a>\n.
    @SuppressLint("BadHostnameVerifier")
    public String SendXMLToServer(String _xml, Context _context) throws IOException {
        URL url;
        StringBuffer response;
        HttpURLConnection conn;

        // Refreshed before the request so that handlers parsing this response record the send time
        // as their last-sync value.
        DateTimeOfSync = df.format(new Date(System.currentTimeMillis()));

        // The body is the literal prefix xml= followed by the XML text as given.
        // DataOutputStream.writeBytes below sends each char as its low eight bits.
        String urlParameters = "xml=" + _xml;
        // Kept for the parse handlers, which create DbAdapter instances and read settings with
        // this context after the send returns.
        this.context = _context;

        // The cloudURL setting and the api_version resource are joined with no separator in
        // between, so any slash between them has to be part of one of the two values.
        String url_complete_string = tools.getSettings("cloudURL",_context) + _context.getString(R.string.api_version) + "/server_side.php";
        url = new URL(url_complete_string);
        // The choice rests on a substring test anywhere in the URL text, not only on the scheme.
        // An https URL opens an HttpsURLConnection, so the cast holds there, and both branches
        // then send exactly the same request.
        if(url_complete_string.contains("https")){
            conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            // Output must be enabled before getOutputStream is called; otherwise that call throws
            // instead of returning a stream.
            conn.setDoOutput(true);
            conn.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
            // Writing the body and closing the stream happens before the status is read;
            // HttpURLConnection sends the request at the latest when the response is first asked
            // for.
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();
            // Forces the exchange to finish. The status code is not examined here; a failing
            // status only shows up as the IOException thrown by getInputStream on the next step.
            conn.getResponseCode();
            BufferedReader rd = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()));
            String inputLine;
            response = new StringBuffer();
            // readLine strips each line terminator, and the loop appends \n after every line, so a
            // CRLF response comes back with LF line ends only.
            while ((inputLine = rd.readLine()) != null) {
                response.append(inputLine).append("\n");
            }
            rd.close();
            conn.disconnect();
        } else{
            // Plain-http branch: the same POST, header, body write and line-by-line read as the
            // https branch, on a plain HttpURLConnection.
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();
            conn.getResponseCode();
            BufferedReader rd = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()));
            String inputLine;
            response = new StringBuffer();
            while ((inputLine = rd.readLine()) != null) {
                response.append(inputLine).append("\n");
            }
            rd.close();
            conn.disconnect();
        }
        // The response is returned unparsed; the caller picks the parse method that matches the
        // request it sent.
        String xmlResult = response.toString();

        // Debugging. Zeigt die Länge der zurückgekommenen XML-Daten an
        System.out.println("xmlResult : " + xmlResult.length() + " Zeichen");

        return xmlResult;
    }

    /**
     * Wandelt XML-Daten in Strings um und sortiert die Daten entsprechend in die jeweiligen Tabellen der
     * Datenbank.
     */
    public String parseXMLToMessage(String xmlData) throws XmlPullParserException, IOException {
        // Dispatches on start tags. Every handler called here, except the xmlerror one, reads on
        // until the end of the document, so the first recognized tag decides the message. A tag
        // matching no case sets the not-found message, but scanning continues, so a wrapper root
        // is passed over. For <root><users>…</users></root>, root first sets the error text and
        // users then replaces it with the handler's count message. Only a document without any
        // known tag ends with the not-found text.
        String returnString = "";
        XmlPullParserFactory pullParserFactory;

        pullParserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = pullParserFactory.newPullParser();

        // Eingabestream für den Parser
        InputStream in_s = new ByteArrayInputStream(xmlData.getBytes());
        // With namespace processing off, getName returns the raw tag name including any prefix, so
        // the case labels must match the names exactly as the server writes them.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in_s, null);
        /* Hier die XML-Nodes auswählen, die aus der XML-Datei herausgefischt werden sollen.
         * Für einen neuen XML-Tag einen case ergänzen und die Methode definieren
         */
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            // Text, end tags and comments are skipped here; only element starts take part in the
            // dispatch.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the entry tag
            switch (name) {
                // The next two answers come after sending services: the handlers write a sync
                // state or a number into local services rows and return an empty string, so the
                // message is empty on success.
                case "sendserviceresponse":
                    returnString = parseXMLtoSendServiceResponse(parser);
                    break;
                case "servicescnrresponse":
                    returnString = parseXMLtoSendServiceCnrResponse(parser);
                    break;
                // The users handler deletes the whole users table before inserting, unlike the
                // other list handlers, which upsert row by row.
                case "users":
                    returnString = parseXMLtoUsers(parser);
                    break;
                case "servicesmedia":
                    returnString = parseXMLtoMedia(parser);
                    break;
                case "clients":
                    // The clients handler reads to the end of the document, so the extra
                    // send-service call has nothing left to read. Its empty return value is
                    // discarded, and returnString keeps the clients message.
                    returnString = parseXMLtoClients(parser);
                    parseXMLtoSendServiceResponse(parser);
                    break;
                case "locations":
                    returnString = parseXMLtoLocations(parser);
                    break;
                case "jobs":
                    returnString = parseXMLtoJobs(parser);
                    break;
                case "companies":
                    returnString = parseXMLtoCompanyInfo(parser);
                    break;
                // Returns an empty string unless a newer released version is announced. A caller
                // showing this message sees nothing in the usual case.
                case "updateinfo":
                    returnString = parseXMLtoUpdateInfo(parser);
                    break;
                case "contacts":
                    returnString = parseXMLtoContacts(parser);
                    break;
                case "hourlyrates":
                    returnString = parseXMLtoHourlyRates(parser);
                    break;
                case "equipment":
                    returnString = parseXMLtoEquipment(parser);
                    break;
                case "employees":
                    returnString = parseXMLtoEmployees(parser);
                    break;
                case "customers":
                    returnString = parseXMLtoCustomers(parser);
                    break;
                // parseXMLtoError reads only the text of the xmlerror element and does not consume
                // the rest of the document. A later unknown start tag can therefore still replace
                // this message with the not-found text.
                case "xmlerror":
                    returnString = parseXMLtoError(parser);
                    returnString = "Fehler in XML: \n" + returnString;
                    break;
                // Reached for every unrecognized start tag, including a wrapper root or a child
                // read before any known tag. The message is overwritten as soon as a known tag
                // follows.
                default:
                    returnString = "Fehler. Es konnten keine XML-Daten gefunden werden.";
            }
        }
        in_s.close();

        return returnString;
    }

    private String parseXMLtoEmployees(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Stores or deletes employers rows for each employee element and counts every processed
        // element, deleted or stored. The selected flag of existing rows is captured before any
        // write and re-applied at the end. When insert or replace hits a conflicting row, SQLite
        // removes that row and fills unlisted columns such as selected with their defaults.
        int count = 0;
        Boolean success = false;


        try {
            dbHelper = new DbAdapter(context);
            dbHelper.open();

            // Pairs of client and cnr flagged as selected. They are read back after the loop to
            // restore the flag on the rows just written.
            String query_selected = "Select client,cnr from employers where selected='1'";
            Cursor cursor_selected = dbHelper.sqlquery(query_selected);

            // Runs until the end of the document, so employee elements anywhere after the
            // employees tag are handled, and the dispatcher has nothing left to read afterwards.
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                // Starts by looking for the entry tag
                if (parser.getName().equals("employee")) {
                    // Every field defaults to an empty string. An employee element without client
                    // or cnr is therefore stored or deleted under the empty key.
                    String cnr = "";
                    String title = "";
                    String name = "";
                    String client = "";
                    Integer check_inactive = 0;

                    // The child loop ends at the first END_TAG returned by next(). readText leaves
                    // the parser on each child's own end tag, so that END_TAG is normally
                    // </employee>. Children must be flat: a child element with sub-elements would
                    // end the loop at its first inner end tag.
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }
                        String nameNode = parser.getName();
                        if (nameNode.equals("cnr")) {
                            cnr = readText(parser);
                        } else if (nameNode.equals("title")) {
                            title = readText(parser);
                        } else if (nameNode.equals("name")) {
                            name = readText(parser);
                        } else if (nameNode.equals("client")) {
                            client = readText(parser);
                        } else if (nameNode.equals("lastedit")) {
                            // lastedit is read and thrown away so that the parser moves past its
                            // end tag. An unhandled child with text would let its end tag stop the
                            // child loop early, and the children after it would be lost.
                            readText(parser);
                        }else if (nameNode.equals("inactive")) {
                            // parseInt throws NumberFormatException for empty or non-numeric text.
                            // Only the two parser exceptions are caught below, so that exception
                            // leaves the method after finally has closed the adapter. Any number
                            // other than 1 keeps the employee.
                            check_inactive = Integer.parseInt(readText(parser));
                        }
                    }
                    if (check_inactive == 1) {  //Mitarbeiter inaktiv? Lösche Mitarbeiter aus Datenbank
                        // sqlEscapeString turns a value into a quoted SQL literal and doubles
                        // inner single quotes, so ab'c becomes 'ab''c'. Almost every XML value in
                        // this class reaches SQL this way.
                        String query = "delete from employers where client=" + DatabaseUtils.sqlEscapeString(client) + " and cnr=" + DatabaseUtils.sqlEscapeString(cnr);
                        dbHelper.sqlquery(query);
                    } else
                    {
                        // The statement names only four columns. When it replaces an existing row,
                        // other columns such as selected fall back to their defaults, which the
                        // restore step after the loop undoes for the saved pairs.
                        String query = "Insert or replace into employers (client,cnr,title,name) VALUES ("
                                + DatabaseUtils.sqlEscapeString(client) + ","
                                + DatabaseUtils.sqlEscapeString(cnr) + ","
                                + DatabaseUtils.sqlEscapeString(title) + ","
                                + DatabaseUtils.sqlEscapeString(name)
                                + ") ";

                        Cursor cursor = dbHelper.sqlquery(query);
                        cursor.close();
                    }
                    // Deleted and stored employees both count. With 2 inactive and 3 active
                    // elements the result is "5 Mitarbeiter wurden aktualisiert".
                    count += 1;
                    success = true;
                }
            }

            // Wenn Mitarbeiter gesendet wurden speichere das Datum + Uhrzeit der letzten Synchronisation
            if (success) {
                // Stored only when at least one employee element was seen. An answer with none
                // keeps the previous last-sync value.
                tools.updateSettings("get_employees_lastsync", DateTimeOfSync, context);
            }

            // Vorher ausgewählte Mitarbeiter wieder als ausgewählt markieren
            cursor_selected.moveToFirst();
            while (!cursor_selected.isAfterLast()) {
                String cnr = cursor_selected.getString(cursor_selected.getColumnIndex("cnr"));
                String client = cursor_selected.getString(cursor_selected.getColumnIndex("client"));

                String query_update = "Update employers set selected ='1' where cnr=" + DatabaseUtils.sqlEscapeString(cnr) + " and client=" + DatabaseUtils.sqlEscapeString(client);
                Cursor cursor = dbHelper.sqlquery(query_update);
                cursor.close();
                cursor_selected.moveToNext();

            }
            cursor_selected.close();

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs after success and after a caught parse error alike. The message below then
            // reports the count reached up to the error.
            if (dbHelper != null) {
                dbHelper.close();
            }
        }

        String returnMsg;
        if (count != 0) {
            returnMsg = count + " Mitarbeiter wurden aktualisiert";
        } else {
            returnMsg = "In der Cloud wurden keine Mitarbeiter aktualisiert";
        }
        return returnMsg;
    }

    private String parseXMLtoUsers(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Replaces the users table as a whole: every row is deleted first, then each user element
        // is inserted. An answer without user elements leaves the table empty while
        // get_users_lastsync keeps its old value. A parse error after the delete leaves only the
        // users inserted up to that point.
        int count = 0;
        String returnMsg;
        Boolean success = false;

        try {
            dbHelper = new DbAdapter(context);
            dbHelper.open();
            // The delete runs before the first user is read, so the local table mirrors exactly
            // the users in this answer.
            dbHelper.sqlquery("Delete from users").close();

            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                // Starts by looking for the entry tag
                if (parser.getName().equals("user")) {
                    String cnr = "";
                    String name = "";
                    String surname = "";
                    String login = "";
                    String password = "";
                    String uid = "";
                    String permissions = "";
                    String employeecnr = "";
                    String client = "";

                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }
                        String nameNode = parser.getName();
                        if (nameNode.equals("cnr")) {
                            cnr = readText(parser);
                        } else if (nameNode.equals("name")) {
                            name = readText(parser);
                        } else if (nameNode.equals("surname")) {
                            surname = readText(parser);
                        } else if (nameNode.equals("login")) {
                            login = readText(parser);
                        } else if (nameNode.equals("password")) {
                            password = readText(parser);
                        } else if (nameNode.equals("client")) {
                            client = readText(parser);
                        } else if (nameNode.equals("uid")) {
                            uid = readText(parser);
                        } else if (nameNode.equals("employeecnr")) {
                            employeecnr = readText(parser);
                        } else if (nameNode.equals("lastedit")) {
                            // Read and discarded so that the child loop steps over the element's
                            // end tag instead of stopping on it.
                            readText(parser);
                        } else if (nameNode.equals("permissions")) {
                            permissions = readText(parser);
                        }
                    }

                    // login, password, uid and permissions are stored as the text received.
                    // Elements without a client land under the empty client key.
                    String query = "Insert or replace into users (client,cnr,name,surname,login,password,uid,permissions,employeecnr) VALUES ("
                            + DatabaseUtils.sqlEscapeString(client) + ","
                            + DatabaseUtils.sqlEscapeString(cnr) + ","
                            + DatabaseUtils.sqlEscapeString(name) + ","
                            + DatabaseUtils.sqlEscapeString(surname) + ","
                            + DatabaseUtils.sqlEscapeString(login) + ","
                            + DatabaseUtils.sqlEscapeString(password) + ","
                            + DatabaseUtils.sqlEscapeString(uid) + ","
                            + DatabaseUtils.sqlEscapeString(permissions) + ","
                            + DatabaseUtils.sqlEscapeString(employeecnr)
                            + ") ";

                    Cursor cursor = dbHelper.sqlquery(query);
                    cursor.close();
                    // Counted per user element, so the message gives the number of users now in
                    // the table.
                    count += 1;
                    success = true;
                }
            }

            // Wenn Benutzer gesendet wurden speichere das Datum + Uhrzeit der letzten Synchronisation
            if (success) {
                // Written only when at least one user arrived. An empty answer empties the table
                // but keeps the older last-sync time.
                tools.updateSettings("get_users_lastsync", DateTimeOfSync, context);
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (dbHelper != null) {
                dbHelper.close();
            }
        }

        if (count != 0) {
            returnMsg = count + " Benutzer wurden aktualisiert";
        } else {
            returnMsg = "In der Cloud wurden keine Benutzer aktualisiert";
        }
        return returnMsg;
    }

    private String parseXMLtoJobs(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Same flow as the employee handler, for the jobs table keyed by client and cnr. Inactive
        // jobs are deleted, others upserted with their group number, group name and mc fields, and
        // both kinds are counted.
        int count = 0;
        String returnMsg;
        Boolean success = false;

        try {
            dbHelper = new DbAdapter(context);
            dbHelper.open();

            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                // Starts by looking for the entry tag
                if (parser.getName().equals("job")) {
                    String groupcnr = "";
                    String groupname = "";
                    String cnr = "";
                    String name = "";
                    String client = "";
                    String mc = "";
                    // Defaults to 0, so a job without an inactive child is always stored.
                    Integer check_inactive = 0;

                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }
                        String nameNode = parser.getName();
                        if (nameNode.equals("groupcnr")) {
                            groupcnr = readText(parser);
                        } else if (nameNode.equals("groupname")) {
                            groupname = readText(parser);
                        } else if (nameNode.equals("cnr")) {
                            cnr = readText(parser);
                        } else if (nameNode.equals("name")) {
                            name = readText(parser);
                        } else if (nameNode.equals("mc")) {
                            mc = readText(parser);
                        } else if (nameNode.equals("client")) {
                            client = readText(parser);
                        } else if (nameNode.equals("inactive")) {
                            // Non-numeric or empty inactive text throws NumberFormatException,
                            // which is not caught here and leaves the method once the adapter is
                            // closed.
                            check_inactive = Integer.parseInt(readText(parser));
                        } else if (nameNode.equals("lastedit")) {
                            // Discarded on purpose: reading it keeps the parser past its end tag
                            // so the job's loop does not end early.
                            readText(parser);
                        }
                    }
                    // A job marked inactive is removed locally, and it still counts toward the
                    // message.
                    if (check_inactive == 1) {  //Tätigkeit inaktiv? Lösche Tätigkeit aus Datenbank
                        String query = "delete from jobs where client =" +
                                DatabaseUtils.sqlEscapeString(client) + " and cnr=" +
                                DatabaseUtils.sqlEscapeString(cnr);
                        dbHelper.sqlquery(query);
                    } else
                    {
                        String query = "Insert or replace into jobs "
                                + "(client,groupcnr,groupname,cnr,name,mc)"
                                + " VALUES ("
                                + DatabaseUtils.sqlEscapeString(client) + ","
                                + DatabaseUtils.sqlEscapeString(groupcnr) + ","
                                + DatabaseUtils.sqlEscapeString(groupname) + ","
                                + DatabaseUtils.sqlEscapeString(cnr) + ","
                                + DatabaseUtils.sqlEscapeString(name) + ","
                                + DatabaseUtils.sqlEscapeString(mc)
                                + ") ";

                        Cursor cursor = dbHelper.sqlquery(query);
                        cursor.close();
                    }
                    count += 1;
                    success = true;
                }
            }

            // Wenn Tätigkeiten gesendet wurden speichere das Datum + Uhrzeit der letzten Synchronisation
            if (success) {
                // Written only if at least one job element was seen in the answer.
                tools.updateSettings("get_jobs_lastsync", DateTimeOfSync, context);
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (dbHelper != null) {
                dbHelper.close();
            }
        }

        if (count != 0) {
            returnMsg = count + " Tätigkeiten wurden aktualisiert";
        } else {
            returnMsg = "In der Cloud wurden keine Tätigkeiten aktualisiert";
        }
        return returnMsg;
    }

    private String parseXMLtoCompanyInfo(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Stores one company_info row per company element. There is no inactive flag here, so
        // nothing is ever deleted. An element without client is stored under the empty key.
        int count = 0;
        String returnMsg = "";
        Boolean success = false;

        try {
            dbHelper = new DbAdapter(context);
            dbHelper.open();

            //Wenn ein Firmendaten-XML-Eintrag vorhanden ist, dann aktualisiere die lokalen Firmendaten
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                // Starts by looking for the entry tag
                if (parser.getName().equals("company")) {
                    String client = "";
                    String name = "";
                    String street = "";
                    String postalcode = "";
                    String town = "";
                    String country = "";
                    String logo = "";
                    String uidnr = "";

                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }
                        String nameNode = parser.getName();
                        if (nameNode.equals("name")) {
                            name = readText(parser);
                        } else if (nameNode.equals("street")) {
                            street = readText(parser);
                        } else if (nameNode.equals("postalcode")) {
                            postalcode = readText(parser);
                        } else if (nameNode.equals("town")) {
                            town = readText(parser);
                        } else if (nameNode.equals("country")) {
                            country = readText(parser);
                        } else if (nameNode.equals("client")) {
                            client = readText(parser);
                        } else if (nameNode.equals("uidnr")) {
                            uidnr = readText(parser);
                        } else if (nameNode.equals("logo")) {
                            // logo is stored as the received text, whatever form the server sends
                            // it in.
                            logo = readText(parser);
                        }
                    }

                    // Setze aktuelle Firmendaten
                    String query = "Insert or replace into company_info "
                            + "(client,name,street,postalcode,town,country,logo,uidnr)"
                            + " VALUES ("
                            + DatabaseUtils.sqlEscapeString(client) + ","
                            + DatabaseUtils.sqlEscapeString(name) + ","
                            + DatabaseUtils.sqlEscapeString(street) + ","
                            + DatabaseUtils.sqlEscapeString(postalcode) + ","
                            + DatabaseUtils.sqlEscapeString(town) + ","
                            + DatabaseUtils.sqlEscapeString(country) + ","
                            + DatabaseUtils.sqlEscapeString(logo) + ","
                            + DatabaseUtils.sqlEscapeString(uidnr)
                            + ") ";

                    Cursor cursor = dbHelper.sqlquery(query);
                    cursor.close();

                    count += 1;
                    success = true;
                }
            }

            // Wenn Firmendaten gesendet wurden speichere das Datum + Uhrzeit der letzten Synchronisation
            if (success) {
                // Stored only when a company element arrived, so an answer without company data
                // keeps the previous last-sync time.
                tools.updateSettings("get_company_info_lastsync", DateTimeOfSync, context);
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (dbHelper != null) {
                dbHelper.close();
            }
        }

        if (count != 0) {
            returnMsg = count + " Firmendaten wurden aktualisiert";
        } else {
            returnMsg = "In der Cloud wurden keine Firmendaten aktualisiert";
        }

        return returnMsg;
    }

    private String parseXMLtoUpdateInfo(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Reads version and released from anywhere in the rest of the document, keeping the last
        // occurrence of each. The overview flag is always cleared and newUpdateVersion always
        // stored first. The flag is set again only when the hard-coded app version sorts before
        // the received one and released is exactly 1. The message stays empty unless that happens.
        String returnMsg = "";
        String newversion = "";
        String released = "";

        try {

            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                // Two separate if tests. After readText the parser sits on the end tag, so the
                // second test never sees the same element.
                if (name.equals("version")) {
                    newversion = readText(parser);
                }
                if (name.equals("released")) {
                    released = readText(parser);
                }
            }

            dbHelper = new DbAdapter(context);
            dbHelper.open();
            // Cleared before the comparison, so a version that is no longer newer also removes an
            // earlier update mark.
            String query = "Update overview set newupdate='0'";
            Cursor cursor_overview = dbHelper.sqlquery(query);
            cursor_overview.close();
            // Stored even when it is empty or older than the app version; only the overview flag
            // depends on the comparison.
            tools.updateSettings("newUpdateVersion", newversion, context);

            //Prüfe, ob die aktuelle App-Version niedriger ist als die neueste Version
            //Nur dann zeige Meldung an und markiere diese in der Hauptübersicht
            int compareTo = "4.24.09.08".compareTo(newversion);
            if (compareTo  < 0) {
                //Wenn neustes Update schon released ist markiere Hauptmenü
                if (released.compareTo("1") == 0) {
                    query = "Update overview set newupdate='1'";
                    dbHelper.sqlquery(query);

                    returnMsg = "Neues Update vorhanden";
                }
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (dbHelper != null) {
                dbHelper.close();
            }
        }
        return returnMsg;
    }

    private String parseXMLtoContacts(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Handles contact elements like the other list handlers, but keeps the adapter closed
        // while the XML is read. It opens the adapter only around each record's statement and
        // closes it again after. Deleted and stored contacts are both counted. The finally block
        // closes the adapter once more in every case.
        int count = 0;
        String returnMsg;
        Boolean success = false;

        try {
            dbHelper = new DbAdapter(context);
            dbHelper.open();
            dbHelper.close();

            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                // Starts by looking for the entry tag
                if (parser.getName().equals("contact")) {
                    String client = "";
                    String cnr = "";
                    String uid = "";
                    String customerCnr = "";
                    String title = "";
                    String name = "";
                    String street = "";
                    String zipCode = "";
                    String town = "";
                    String tel = "";
                    String mobile = "";
                    Integer check_inactive = 0;

                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }
                        String nameNode = parser.getName();
                        // Known child names fill their fields. Any other name matches no case, and
                        // its end tag would end the record loop early, which is why lastedit is
                        // read explicitly.
                        switch (nameNode) {
                            case "cnr":
                                cnr = readText(parser);
                                break;
                            case "customercnr":
                                customerCnr = readText(parser);
                                break;
                            case "title":
                                title = readText(parser);
                                break;
                            case "name":
                                name = readText(parser);
                                break;
                            case "street":
                                street = readText(parser);
                                break;
                            case "zipcode":
                                zipCode = readText(parser);
                                break;
                            case "town":
                                town = readText(parser);
                                break;
                            case "tel":
                                tel = readText(parser);
                                break;
                            case "mobile":
                                mobile = readText(parser);
                                break;
                            case "client":
                                client = readText(parser);
                                break;
                            case "uid":
                                uid = readText(parser);
                                break;
                            case "lastedit":
                                readText(parser);
                                break;
                            case "inactive":
                                // An empty or non-numeric inactive value throws
                                // NumberFormatException here, which passes the catch blocks below
                                // and leaves the method.
                                check_inactive = Integer.parseInt(readText(parser));
                                break;
                        }
                    }
                    // Opened only after the whole contact element has been read, so the adapter is
                    // never open while the parser is waiting on input.
                    dbHelper.open();
                    // The delete is keyed by client and cnr. The uid and customercnr received are
                    // not used to find the row.
                    if (check_inactive == 1) {  //Kontakt inaktiv? Lösche Kontakt aus Datenbank
                        String query = "delete from contacts where client = " + DatabaseUtils.sqlEscapeString(client) + " and cnr= " + DatabaseUtils.sqlEscapeString(cnr);
                        dbHelper.sqlquery(query);
                    } else {
                        String query = "Insert or replace into contacts (client,uid,cnr,customercnr,title,name,street,zipcode,town,tel,mobile)" +
                                " VALUES ("
                                + DatabaseUtils.sqlEscapeString(client) + ","
                                + DatabaseUtils.sqlEscapeString(uid) + ","
                                + DatabaseUtils.sqlEscapeString(cnr) + ","
                                + DatabaseUtils.sqlEscapeString(customerCnr) + ","
                                + DatabaseUtils.sqlEscapeString(title) + ","
                                + DatabaseUtils.sqlEscapeString(name) + ","
                                + DatabaseUtils.sqlEscapeString(street) + ","
                                + DatabaseUtils.sqlEscapeString(zipCode) + ","
                                + DatabaseUtils.sqlEscapeString(town) + ","
                                + DatabaseUtils.sqlEscapeString(tel) + ","
                                + DatabaseUtils.sqlEscapeString(mobile)
                                + ") ";
                        Cursor cursor = dbHelper.sqlquery(query);
                        cursor.close();
                    }
                    // Closed right after each record. Opening and closing per contact costs more
                    // than the single open used by the customer handler.
                    dbHelper.close();
                    count += 1;
                    success = true;
                }
            }

            // Wenn Kontakte gesendet wurden speichere das Datum + Uhrzeit der letzten Synchronisation
            if (success) {
                // Only written when at least one contact element was processed.
                tools.updateSettings("get_contacts_lastsync", DateTimeOfSync, context);
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (dbHelper != null) {
                dbHelper.close();
            }
        }

        if (count != 0) {
            returnMsg = count + " Kontaktpersonen wurden aktualisiert";
        } else {
            returnMsg = "In der Cloud wurden keine Kontaktpersonen aktualisiert";
        }
        return returnMsg;
    }

    private String parseXMLtoLocations(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Stores or deletes locations, and rebuilds each location's locations_link rows from its
        // nested locationlinks list. The links are deleted and reinserted as soon as locationlinks
        // is met, using the client and cnr read up to then. Those two children must therefore come
        // before it, or the links are written under empty keys. An inactive location also loses
        // all its links.
        int count = 0;
        String returnMsg;
        Boolean success = false;

        try {
            dbHelper = new DbAdapter(context);
            dbHelper.open();
            dbHelper.close();

            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                // Starts by looking for the entry tag
                if (parser.getName().equals("location")) {
                    String client = "";
                    String cnr = "";
                    String customerCnr = "";
                    String title = "";
                    String name = "";
                    String street = "";
                    String zipCode = "";
                    String town = "";
                    String country = "";
                    String building = "";
                    String floor = "";
                    String room = "";
                    String info1 = "";
                    String tel = "";
                    String mobile = "";
                    // Defaults to active; only the text 1 deletes the location.
                    Integer check_inactive = 0;

                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }
                        String nameNode = parser.getName();
                        switch (nameNode) {
                            case "cnr":
                                cnr = readText(parser);
                                break;
                            case "customercnr":
                                customerCnr = readText(parser);
                                break;
                            case "title":
                                title = readText(parser);
                                break;
                            case "name":
                                name = readText(parser);
                                break;
                            case "street":
                                street = readText(parser);
                                break;
                            case "zipcode":
                                zipCode = readText(parser);
                                break;
                            case "town":
                                town = readText(parser);
                                break;
                            case "country":
                                country = readText(parser);
                                break;
                            case "building":
                                building = readText(parser);
                                break;
                            case "floor":
                                floor = readText(parser);
                                break;
                            case "room":
                                room = readText(parser);
                                break;
                            case "info1":
                                info1 = readText(parser);
                                break;
                            case "tel":
                                tel = readText(parser);
                                break;
                            case "mobile":
                                mobile = readText(parser);
                                break;
                            case "client":
                                client = readText(parser);
                                break;
                            case "lastedit":
                                readText(parser);
                                break;
                            case "inactive":
                                check_inactive = Integer.parseInt(readText(parser));
                                break;
                            // locationlinks is the only child with its own sub-elements. Its loop
                            // consumes everything up to </locationlinks>, so the record loop
                            // carries on with the next sibling.
                            case "locationlinks":
                                // All earlier links of this location are removed first. The list
                                // below then defines the complete set of links for it.
                                String deleteLinkQuery = "Delete from locations_link where client=" + DatabaseUtils.sqlEscapeString(client) + " and locationid=" + DatabaseUtils.sqlEscapeString(cnr);
                                dbHelper.open();
                                dbHelper.sqlquery(deleteLinkQuery).close();
                                dbHelper.close();
                                // Each inner loop stops at the first end tag it meets. readText
                                // leaves id and locationtype on their own end tags, so the END_TAG
                                // seen here is </locationlink> for the inner loop and
                                // </locationlinks> for the outer one.
                                while (parser.next() != XmlPullParser.END_TAG) {
                                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                                        if (parser.getName().equals("locationlink")) {
                                            String linkid = "";
                                            String locationtype = "";
                                            while (parser.next() != XmlPullParser.END_TAG) {
                                                if (parser.getEventType() == XmlPullParser.START_TAG) {
                                                    String linkNode = parser.getName();
                                                    if (linkNode.equals("id")) {
                                                        linkid = readText(parser);
                                                    } else if (linkNode.equals("locationtype")) {
                                                        locationtype = readText(parser);
                                                    }
                                                }
                                            }
                                            // A plain insert; the delete before the list keeps a
                                            // repeated sync from stacking up old links for this
                                            // location.
                                            String linkQuery = "Insert into locations_link (client,locationid,id,locationtype) VALUES ("
                                                    + DatabaseUtils.sqlEscapeString(client) + ","
                                                    + DatabaseUtils.sqlEscapeString(cnr) + ","
                                                    + DatabaseUtils.sqlEscapeString(linkid) + ","
                                                    + DatabaseUtils.sqlEscapeString(locationtype)
                                                    + ")";
                                            // Like the rest of this handler, each link write opens
                                            // and closes the adapter around a single statement.
                                            dbHelper.open();
                                            dbHelper.sqlquery(linkQuery).close();
                                            dbHelper.close();
                                        }
                                    }
                                }
                                break;
                        }
                    }
                    dbHelper.open();
                    // Links are removed before the location itself, by the same client and cnr.
                    if (check_inactive == 1) {  //Standort inaktiv? Lösche Standort aus Datenbank
                        String query = "delete from locations_link where client="
                                + DatabaseUtils.sqlEscapeString(client)
                                + " and locationid="
                                + DatabaseUtils.sqlEscapeString(cnr);
                        dbHelper.sqlquery(query);
                        query = "delete from locations where client="
                                + DatabaseUtils.sqlEscapeString(client)
                                + " and cnr="
                                + DatabaseUtils.sqlEscapeString(cnr);
                        dbHelper.sqlquery(query);
                    } else {
                        // Fifteen columns are written. A conflict on the key replaces the whole
                        // location row with the received values.
                        String query = "Insert or replace into locations (client,cnr,customercnr,title,name,street,zipcode,town,country,building,floor,room,info1,tel,mobile)" +
                                " VALUES ("
                                + DatabaseUtils.sqlEscapeString(client) + ","
                                + DatabaseUtils.sqlEscapeString(cnr) + ","
                                + DatabaseUtils.sqlEscapeString(customerCnr) + ","
                                + DatabaseUtils.sqlEscapeString(title) + ","
                                + DatabaseUtils.sqlEscapeString(name) + ","
                                + DatabaseUtils.sqlEscapeString(street) + ","
                                + DatabaseUtils.sqlEscapeString(zipCode) + ","
                                + DatabaseUtils.sqlEscapeString(town) + ","
                                + DatabaseUtils.sqlEscapeString(country) + ","
                                + DatabaseUtils.sqlEscapeString(building) + ","
                                + DatabaseUtils.sqlEscapeString(floor) + ","
                                + DatabaseUtils.sqlEscapeString(room) + ","
                                + DatabaseUtils.sqlEscapeString(info1) + ","
                                + DatabaseUtils.sqlEscapeString(tel) + ","
                                + DatabaseUtils.sqlEscapeString(mobile)
                                + ") ";
                        Cursor cursor = dbHelper.sqlquery(query);
                        cursor.close();
                    }
                    dbHelper.close();
                    count += 1;
                    success = true;
                }
            }

            // Wenn Standorte gesendet wurden speichere das Datum + Uhrzeit der letzten Synchronisation
            if (success) {
                // Written only when at least one location element was handled in this answer.
                tools.updateSettings("get_locations_lastsync", DateTimeOfSync, context);
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (dbHelper != null) {
                dbHelper.close();
            }
        }

        if (count != 0) {
            returnMsg = count + " Standorte wurden aktualisiert";
        } else {
            returnMsg = "In der Cloud wurden keine Standorte aktualisiert";
        }
        return returnMsg;
    }

    private String parseXMLtoCustomers(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Same pattern as the employee handler for customers keyed by client and cnr, with
        // telephone fields and notes. The adapter stays open for the whole document and is closed
        // once in finally.
        int count = 0;
        String returnMsg;
        Boolean success = false;

        try {
            dbHelper = new DbAdapter(context);
            dbHelper.open();

            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                // Starts by looking for the entry tag
                if (parser.getName().equals("customer")) {
                    String client = "";
                    String cnr = "";
                    String title = "";
                    String name = "";
                    String street = "";
                    String zipCode = "";
                    String town = "";
                    String tel = "";
                    String tel1 = "";
                    String tel2 = "";
                    String notes = "";
                    // Defaults to 0, so a customer element without inactive is stored.
                    Integer check_inactive = 0;

                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }
                        switch (parser.getName()) {
                            case "cnr":
                                cnr = readText(parser);
                                break;
                            case "title":
                                title = readText(parser);
                                break;
                            case "name":
                                name = readText(parser);
                                break;
                            case "street":
                                street = readText(parser);
                                break;
                            case "zipcode":
                                zipCode = readText(parser);
                                break;
                            case "town":
                                town = readText(parser);
                                break;
                            case "tel":
                                tel = readText(parser);
                                break;
                            case "tel1":
                                tel1 = readText(parser);
                                break;
                            case "tel2":
                                tel2 = readText(parser);
                                break;
                            case "notes":
                                notes = readText(parser);
                                break;
                            case "client":
                                client = readText(parser);
                                break;
                            case "inactive":
                                // NumberFormatException from empty or non-numeric text is not
                                // caught here; it leaves the method after finally.
                                check_inactive = Integer.parseInt(readText(parser));
                                break;
                            // Read only to move past it; an unmatched child's end tag would
                            // otherwise end the customer's loop.
                            case "lastedit":
                                readText(parser);
                                break;
                        }
                    }
                    if (check_inactive == 1) {  //Kunde inaktiv? Lösche Kunde aus Datenbank
                        // A deleted customer still counts toward the number in the message.
                        String query = "Delete from customers where client=" + DatabaseUtils.sqlEscapeString(client) + " and cnr=" + DatabaseUtils.sqlEscapeString(cnr);
                        dbHelper.sqlquery(query);
                    } else {
                        String query = "insert or replace into customers (client,cnr,title,name,street,zipcode,town,tel,tel1,tel2,notes)" +
                                " VALUES ("
                                + DatabaseUtils.sqlEscapeString(client) + ","
                                + DatabaseUtils.sqlEscapeString(cnr) + ","
                                + DatabaseUtils.sqlEscapeString(title) + ","
                                + DatabaseUtils.sqlEscapeString(name) + ","
                                + DatabaseUtils.sqlEscapeString(street) + ","
                                + DatabaseUtils.sqlEscapeString(zipCode) + ","
                                + DatabaseUtils.sqlEscapeString(town) + ","
                                + DatabaseUtils.sqlEscapeString(tel) + ","
                                + DatabaseUtils.sqlEscapeString(tel1) + ","
                                + DatabaseUtils.sqlEscapeString(tel2) + ","
                                + DatabaseUtils.sqlEscapeString(notes)
                                + ") ";
                        Cursor cursor = dbHelper.sqlquery(query);
                        cursor.close();
                    }
                    count += 1;
                    success = true;
                }
            }

            // Wenn Kunden gesendet wurden speichere das Datum + Uhrzeit der letzten Synchronisation
            if (success) {
                // Stored only when the answer held at least one customer element.
                tools.updateSettings("get_customers_lastsync", DateTimeOfSync, context);
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (dbHelper != null) {
                dbHelper.close();
            }
        }

        if (count != 0) {
            returnMsg = count + " Kunden wurden aktualisiert";
        } else {
            returnMsg = "In der Cloud wurden keine Kunden aktualisiert";
        }
        return returnMsg;
    }

    private String parseXMLtoHourlyRates(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Stores hourly rates keyed by client and number instead of cnr. The bez and bez1 tags
        // fill the name and name1 columns, and inactive rates are deleted. Prices and time values
        // are kept as the text received, with no number conversion.
        int count = 0;
        String returnMsg;
        Boolean success = false;

        try {
            dbHelper = new DbAdapter(context);
            dbHelper.open();

            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                // Starts by looking for the entry tag
                if (parser.getName().equals("hourlyrate")) {
                    String client = "";
                    String number = "";
                    String matchcode = "";
                    String name = "";
                    String name1 = "";
                    String unit = "";
                    String lmin = "";
                    String lstd = "";
                    String ek = "";
                    String vk = "";
                    Integer check_inactive = 0;

                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }

                        String nameNode = parser.getName();
                        switch (nameNode) {
                            case "number":
                                number = readText(parser);
                                break;
                            case "matchcode":
                                matchcode = readText(parser);
                                break;
                            // The tag names here differ from the column names: bez goes to name
                            // and bez1 to name1 in the statement below.
                            case "bez":
                                name = readText(parser);
                                break;
                            case "bez1":
                                name1 = readText(parser);
                                break;
                            case "unit":
                                unit = readText(parser);
                                break;
                            case "lmin":
                                lmin = readText(parser);
                                break;
                            case "lstd":
                                lstd = readText(parser);
                                break;
                            case "ek":
                                ek = readText(parser);
                                break;
                            case "vk":
                                vk = readText(parser);
                                break;
                            case "client":
                                client = readText(parser);
                                break;
                            case "inactive":
                                check_inactive = Integer.parseInt(readText(parser));
                                break;
                            // Consumed only to step past its end tag; the rate's own lastedit is
                            // not stored.
                            case "lastedit":
                                readText(parser);
                                break;
                        }
                    }
                    // The delete uses the same key as the upsert below, client and number.
                    if (check_inactive == 1) {  //Stundensatz inaktiv? Lösche Stundensatz aus Datenbank
                        String query = "delete from hourly_rates where client="
                                + DatabaseUtils.sqlEscapeString(client)
                                + " and number="
                                + DatabaseUtils.sqlEscapeString(number);
                        dbHelper.sqlquery(query);
                    } else {
                        String query = "Insert or replace into hourly_rates (client,number,matchcode,name,name1,unit,lmin,lstd,ek,vk)" +
                                " VALUES ("
                                + DatabaseUtils.sqlEscapeString(client) + ","
                                + DatabaseUtils.sqlEscapeString(number) + ","
                                + DatabaseUtils.sqlEscapeString(matchcode) + ","
                                + DatabaseUtils.sqlEscapeString(name) + ","
                                + DatabaseUtils.sqlEscapeString(name1) + ","
                                + DatabaseUtils.sqlEscapeString(unit) + ","
                                + DatabaseUtils.sqlEscapeString(lmin) + ","
                                + DatabaseUtils.sqlEscapeString(lstd) + ","
                                + DatabaseUtils.sqlEscapeString(ek) + ","
                                + DatabaseUtils.sqlEscapeString(vk)
                                + ") ";
                        Cursor cursor = dbHelper.sqlquery(query);
                        cursor.close();
                    }
                    count += 1;
                    success = true;
                }
            }

            // Wenn Stundensätze gesendet wurden speichere das Datum + Uhrzeit der letzten Synchronisation
            if (success) {
                // Written only if at least one hourlyrate element was processed.
                tools.updateSettings("get_hourlyrates_lastsync", DateTimeOfSync, context);
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (dbHelper != null) {
                dbHelper.close();
            }
        }

        if (count != 0) {
            returnMsg = count + " Stundensätze wurden aktualisiert";
        } else {
            returnMsg = "In der Cloud wurden keine Stundensätze aktualisiert";
        }
        return returnMsg;
    }

    private String parseXMLtoEquipment(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Works like the hourly-rate handler for equipmentpos elements, keyed by client and
        // number. It copies six further price fields as text, including lek, lvk, gek and gvk.
        int count = 0;
        String returnMsg;
        Boolean success = false;

        try {
            dbHelper = new DbAdapter(context);
            dbHelper.open();

            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                // Starts by looking for the entry tag
                if (parser.getName().equals("equipmentpos")) {
                    String client = "";
                    String number = "";
                    String matchcode = "";
                    String name = "";
                    String name1 = "";
                    String unit = "";
                    String lmin = "";
                    String lstd = "";
                    String lek = "";
                    String lvk = "";
                    String gek = "";
                    String gvk = "";
                    String ek = "";
                    String vk = "";
                    Integer check_inactive = 0;

                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }

                        String nameNode = parser.getName();
                        switch (nameNode) {
                            case "number":
                                number = readText(parser);
                                break;
                            case "matchcode":
                                matchcode = readText(parser);
                                break;
                            // bez and bez1 are stored as name and name1, the same mapping used for
                            // hourly rates.
                            case "bez":
                                name = readText(parser);
                                break;
                            case "bez1":
                                name1 = readText(parser);
                                break;
                            case "unit":
                                unit = readText(parser);
                                break;
                            case "lmin":
                                lmin = readText(parser);
                                break;
                            case "lstd":
                                lstd = readText(parser);
                                break;
                            case "lek":
                                lek = readText(parser);
                                break;
                            case "lvk":
                                lvk = readText(parser);
                                break;
                            case "gek":
                                gek = readText(parser);
                                break;
                            case "gvk":
                                gvk = readText(parser);
                                break;
                            case "ek":
                                ek = readText(parser);
                                break;
                            case "vk":
                                vk = readText(parser);
                                break;
                            case "client":
                                client = readText(parser);
                                break;
                            case "inactive":
                                // Empty or non-numeric text throws NumberFormatException, which
                                // passes the catch blocks and leaves the method after finally.
                                check_inactive = Integer.parseInt(readText(parser));
                                break;
                            case "lastedit":
                                readText(parser);
                                break;
                        }
                    }
                    if (check_inactive == 1) {  //Gerät inaktiv? Lösche Gerät aus Datenbank
                        String query = "delete from equipment where client="
                                + DatabaseUtils.sqlEscapeString(client)
                                + " and number="
                                + DatabaseUtils.sqlEscapeString(number);
                        // An inactive piece of equipment is deleted and still counted in the
                        // message.
                        dbHelper.sqlquery(query);
                    } else {
                        String query = "Insert or replace into equipment (client,number,matchcode,name,name1,unit,lmin,lstd,lek,lvk,gek,gvk,ek,vk)" +
                                " VALUES ("
                                + DatabaseUtils.sqlEscapeString(client) + ","
                                + DatabaseUtils.sqlEscapeString(number) + ","
                                + DatabaseUtils.sqlEscapeString(matchcode) + ","
                                + DatabaseUtils.sqlEscapeString(name) + ","
                                + DatabaseUtils.sqlEscapeString(name1) + ","
                                + DatabaseUtils.sqlEscapeString(unit) + ","
                                + DatabaseUtils.sqlEscapeString(lmin) + ","
                                + DatabaseUtils.sqlEscapeString(lstd) + ","
                                + DatabaseUtils.sqlEscapeString(lek) + ","
                                + DatabaseUtils.sqlEscapeString(lvk) + ","
                                + DatabaseUtils.sqlEscapeString(gek) + ","
                                + DatabaseUtils.sqlEscapeString(gvk) + ","
                                + DatabaseUtils.sqlEscapeString(ek) + ","
                                + DatabaseUtils.sqlEscapeString(vk)
                                + ") ";
                        Cursor cursor = dbHelper.sqlquery(query);
                        cursor.close();
                    }
                    count += 1;
                    success = true;
                }
            }

            // Wenn Geräte gesendet wurden speichere das Datum + Uhrzeit der letzten Synchronisation
            if (success) {
                // Only written when at least one equipmentpos element arrived.
                tools.updateSettings("get_equipment_lastsync", DateTimeOfSync, context);
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (dbHelper != null) {
                dbHelper.close();
            }
        }

        if (count != 0) {
            returnMsg = count + " Geräte wurden aktualisiert";
        } else {
            returnMsg = "In der Cloud wurden keine Geräte aktualisiert";
        }
        return returnMsg;
    }

    private String parseXMLtoClients(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Rebuilds clientsdb from the client elements and keeps each pair's sync times. Existing
        // rows are read into a cursor, then the table is emptied. A received pair of number and
        // database that matches an old row of client and clouddb gets that row's three lastsync
        // columns back. A pair not seen before gets a row with only client and clouddb.
        int count = 0;
        String returnMsg;
        String number_field = "";
        String database_field = "";

        try {
            dbHelper = new DbAdapter(context);
            dbHelper.open();

            // Snapshot of the old rows, used to carry their sync times over to the rows reinserted
            // below.
            String queryClients = "Select * from clientsdb";
            Cursor clientsCursor = dbHelper.sqlquery(queryClients);
            String dropClientsQuery = "delete from clientsdb";
            dbHelper.sqlquery(dropClientsQuery).close();

            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                // Starts by looking for the entry tag
                if (parser.getName().equals("client")) {
                    // Reset for each client element. After the loop they still hold the last
                    // client's values, which the settings fallback below relies on.
                    number_field = "";
                    database_field = "";

                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }
                        String nameNode = parser.getName();
                        if (nameNode.equals("number")) {
                            number_field = readText(parser);
                        } else if (nameNode.equals("database")) {
                            database_field = readText(parser);
                        }
                    }

                    // Vorhandene Synchronisationszeiten des Mandanten übernehmen
                    clientsCursor.moveToFirst();

                    while (!clientsCursor.isAfterLast()) {
                        String client = clientsCursor.getString(clientsCursor.getColumnIndexOrThrow("client"));
                        String clouddb = clientsCursor.getString(clientsCursor.getColumnIndexOrThrow("clouddb"));
                        // For example, a received number 2 with database X that matches an old row
                        // 2 / X gets that row's lastsync_media_service, lastsync_memos and
                        // lastsync. The break then stops the scan before the cursor passes the
                        // last row, so the plain insert below is skipped.
                        if (client.equals(number_field) && clouddb.equals(database_field)) {
                            String query = "Insert into clientsdb (client,clouddb,lastsync_media_service,lastsync_memos,lastsync) VALUES ("
                                    + DatabaseUtils.sqlEscapeString(number_field) + ","
                                    + DatabaseUtils.sqlEscapeString(database_field) + ","
                                    + DatabaseUtils.sqlEscapeString(clientsCursor.getString(clientsCursor.getColumnIndexOrThrow("lastsync_media_service"))) + ","
                                    + DatabaseUtils.sqlEscapeString(clientsCursor.getString(clientsCursor.getColumnIndexOrThrow("lastsync_memos"))) + ","
                                    + DatabaseUtils.sqlEscapeString(clientsCursor.getString(clientsCursor.getColumnIndexOrThrow("lastsync")))
                                    + ") ";
                            Cursor cursor = dbHelper.sqlquery(query);
                            cursor.close();
                            break;
                        }
                        clientsCursor.moveToNext();
                    }
                    // True only when the scan found no match or the snapshot was empty. In that
                    // case the pair gets a row without sync times.
                    if (clientsCursor.isAfterLast()) {
                        String query = "Insert into clientsdb (client,clouddb) VALUES ("
                                + DatabaseUtils.sqlEscapeString(number_field) + ","
                                + DatabaseUtils.sqlEscapeString(database_field)
                                + ") ";
                        Cursor cursor = dbHelper.sqlquery(query);
                        cursor.close();
                    }

                    // Counts every client element, whether its sync times were carried over or
                    // not.
                    count += 1;
                }
            }
            clientsCursor.close();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        //Wenn Mandant oder Datenbank in den Settings leer sind, dann setze sie auf den hier zuletzt gelesenen Eintrag
        if (count != 0) {
            // Runs after the catch blocks as well, so a parse error still applies the fallback
            // with whatever was read. Both settings are rewritten when either one is empty, using
            // the last client element's database and number. When both are already set, they are
            // kept even if that client no longer appears in the answer.
            if (tools.getSettings("clientdb",context).length() == 0 || tools.getSettings("clientnr",context).length() == 0) {
                // Settings rows are keyed by v1 with the value in c1. Deleting both keys and
                // inserting them again replaces them as a pair.
                String queryDeleteData = "delete from settings where v1='clientnr' or v1='clientdb'";
                dbHelper.sqlquery(queryDeleteData);
                String queryInsertClient = "insert into settings (v1,c1) VALUES ('clientdb'," + DatabaseUtils.sqlEscapeString(database_field) + ")";
                dbHelper.sqlquery(queryInsertClient).close();
                String queryInsertDB = "insert into settings (v1,c1) VALUES ('clientnr'," + DatabaseUtils.sqlEscapeString(number_field) + ")";
                dbHelper.sqlquery(queryInsertDB).close();
            }
            returnMsg = count + " Mandanten wurden aktualisiert";
        } else {
            returnMsg = "In der Cloud wurden keine Mandanten aktualisiert";
        }
        // This handler has no finally block, so the adapter is closed here after both the success
        // path and a caught parse error.
        if (dbHelper != null) {
            dbHelper.close();
        }
        return returnMsg;
    }

    // Parses a separate message document and shows one system notification per message element
    // through Tools. Inside this method, context is the parameter, not the field. Each message's
    // client child is read and dropped. The method always returns an empty string, and writes
    // get_getpushmessage_lastsync only when at least one message was shown.
    public String parseXMLtoNotification(Context context,String _xmlData) throws XmlPullParserException, IOException {
        XmlPullParserFactory pullParserFactory;
        Boolean success = false;

        try {
            pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();

            // Eingabestream für den Parser
            InputStream in_s = new ByteArrayInputStream(_xmlData.getBytes());
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in_s, null);
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                // Starts by looking for the entry tag
                if (parser.getName().equals("message")) {
                    // Each message starts from empty fields. A missing child passes an empty
                    // string to ShowNotification instead of keeping the previous message's value.
                    String channelid_field = "";
                    String channelname_field = "";
                    String title_field = "";
                    String text_field = "";

                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }
                        String nameNode = parser.getName();
                        switch (nameNode) {
                            case "client":
                                readText(parser);
                                break;
                            case "channelid":
                                channelid_field = readText(parser);
                                break;
                            case "channelname":
                                channelname_field = readText(parser);
                                break;
                            case "title":
                                title_field = readText(parser);
                                break;
                            case "text":
                                text_field = readText(parser);
                                break;
                        }
                    }

                    // ShowNotification takes no context argument, so the context reaches Tools
                    // through its field before each call.
                    tools.context = context;
                    tools.ShowNotification(channelid_field, channelname_field, title_field, text_field);

                    // Set per shown message, so the last-sync setting below marks that
                    // notifications arrived.
                    success = true;
                }
            }

            // Wenn Benachrichtigungsdaten gesendet wurden speichere das Datum + Uhrzeit der letzten Synchronisation
            if (success) {
                tools.updateSettings("get_getpushmessage_lastsync", DateTimeOfSync, context);
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (dbHelper != null) {
                dbHelper.close();
            }
        }
        return "";
    }

    // Expects the parser on the xmlerror start tag, which is where both dispatchers call it. It
    // returns the element's text, or an empty string when the element is empty or starts with a
    // child element.
    private String parseXMLtoError(XmlPullParser parser) throws XmlPullParserException, IOException {
        String xmlerror = "";

        try {
            String name = parser.getName();
            if (name.equals("xmlerror")) {
                // The text is also logged under the XMLERROR tag before it is returned.
                xmlerror=readText(parser);
                Log.d("XMLERROR",xmlerror);
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return xmlerror;
    }

    // Writes each servicemedia element's Base64 filedata to a file and records it in
    // media_services with syncstate 2. The file goes to the public Documents folder, or to the
    // app's external Pictures folder if that fails. The row is replaced by a delete and an insert
    // keyed by the clientnr setting and uid. It is written even when the file could not be stored,
    // with filepath pointing where the file would have gone.
    private String parseXMLtoMedia(XmlPullParser parser) throws XmlPullParserException, IOException {
        int count = 0;
        String returnMsg;
        // Built once per call. The Einsätze/Dokumente subfolders are created on the first write if
        // they are missing.
        String directory_path=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/Prilarex/Einsätze/Dokumente/";

        try {
            dbHelper = new DbAdapter(context);
            dbHelper.open();

            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                // Starts by looking for the entry tag
                if (parser.getName().equals("servicemedia")) {
                    String uid="";
                    String name="";
                    String type="";
                    String filename="";
                    String filedata="";
                    String priority="";
                    String e_date="";
                    String lastedit="";

                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }
                        String nameNode = parser.getName();
                        if (nameNode.equals("uid")) {
                            uid = readText(parser);
                        } else if (nameNode.equals("name")) {
                            name = readText(parser);
                        } else if (nameNode.equals("type")) {
                            type = readText(parser);
                        } else if (nameNode.equals("filename")) {
                            filename = readText(parser);
                        } else if (nameNode.equals("filedata")) {
                            filedata = readText(parser);
                        } else if (nameNode.equals("e_date")) {
                            e_date = readText(parser);
                        } else if (nameNode.equals("lastedit")) {
                            lastedit=readText(parser);
                        } else if (nameNode.equals("priority")) {
                            priority = readText(parser);
                        }
                    }

                    // Errors while decoding or writing are caught here and logged, so one bad file
                    // does not stop the other elements or this element's database row. A context
                    // that is not an Activity makes the cast below throw ClassCastException, which
                    // is handled the same way.
                    try {
                        // Permission to write file
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(context, "Berechtigungen in den Einstellungen prüfen", Toast.LENGTH_SHORT).show();
                            MainActivity.verifyStoragePermissions((Activity) context);
                        }

                        // Malformed Base64 makes decode throw IllegalArgumentException, which the
                        // surrounding catch logs. The database row is still written afterwards.
                        byte[] decodedString = Base64.decode(filedata, Base64.DEFAULT);

                        File path = new File(directory_path);
                        // Short-circuit: mkdirs runs only when the folder does not exist yet, and
                        // false from both means no usable folder.
                        boolean dirCreated = path.exists() || path.mkdirs();
                        if (!dirCreated) {
                            File altPath = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                            dirCreated = altPath.exists() || altPath.mkdirs();
                            // directory_path is a local of the whole call, not of one element.
                            // After one fallback, every later file in this document also goes to
                            // the app folder, and its filepath column says so.
                            directory_path = altPath.getPath() + "/";
                        }
                        // Datei nur schreiben, wenn ein Verzeichnis vorhanden ist; der Datenbankeintrag erfolgt in jedem Fall
                        if (dirCreated) {
                            File file = new File(directory_path + filename);
                            // try-with-resources closes the stream even when the write fails. That
                            // failure appears as a toast and does not reach the outer catch.
                            try (FileOutputStream out = new FileOutputStream(file)) {
                                out.write(decodedString);
                            } catch (Exception e) {
                                Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }

                    } catch (Exception e) {
                        Log.e("Fehler Datei schreiben", e.getMessage());
                    }

                    // The client key comes from the clientnr setting, not from the XML. Deleting
                    // before the plain insert makes the pair of client and uid act as an upsert.
                    String query = "Delete from media_services where client=" + DatabaseUtils.sqlEscapeString(tools.getSettings("clientnr",context)) + " and uid=" + DatabaseUtils.sqlEscapeString(uid);
                    dbHelper.sqlquery(query);

                    // syncstate is always the literal 2 here. The stored filepath joins
                    // directory_path and filename without checking that the file exists.
                    query = "Insert into media_services (client,uid,name,type,filename,filepath,priority,e_date,syncstate,lastedit) VALUES ("
                            + DatabaseUtils.sqlEscapeString(tools.getSettings("clientnr",context)) + ","
                            + DatabaseUtils.sqlEscapeString(uid) + ","
                            + DatabaseUtils.sqlEscapeString(name) + ","
                            + DatabaseUtils.sqlEscapeString(type) + ","
                            + DatabaseUtils.sqlEscapeString(filename) + ","
                            + DatabaseUtils.sqlEscapeString(directory_path + filename) + ","
                            + DatabaseUtils.sqlEscapeString(priority) + ","
                            + DatabaseUtils.sqlEscapeString(e_date) + ","
                            + "2,"
                            + DatabaseUtils.sqlEscapeString(lastedit)
                            + ") ";
                    Cursor cursor = dbHelper.sqlquery(query);
                    cursor.close();

                    // Counted per element, whether or not the file could be written.
                    count += 1;
                }
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (dbHelper != null) {
                dbHelper.close();
            }
        }

        if (count != 0) {
            returnMsg = count + " Tätigkeiten wurden aktualisiert";
        } else {
            returnMsg = "In der Cloud wurden keine Tätigkeiten aktualisiert";
        }

        return returnMsg;
    }

    private String parseXMLtoSendServiceResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Sets services.syncstate to the value text of each service element, matched by uid alone.
        // description is read only to move past it. Returns an empty string.
        try {
            dbHelper = new DbAdapter(context);
            dbHelper.open();

            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                // Starts by looking for the entry tag
                if (parser.getName().equals("service")) {
                    String uid="";
                    String value="";

                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }
                        String nameNode = parser.getName();
                        if (nameNode.equals("uid")) {
                            uid = readText(parser);
                        } else if (nameNode.equals("value")) {
                            value = readText(parser);
                        } else  if (nameNode.equals("description")) {
                            readText(parser);
                        }
                    }
                    // The escaped value is followed by where without a space. The closing quote
                    // still ends the token, so a value 3 for uid u1 gives syncstate ='3'where
                    // uid='u1'.
                    String query = "update services set syncstate =" + DatabaseUtils.sqlEscapeString(value) + "where uid=" + DatabaseUtils.sqlEscapeString(uid);
                    dbHelper.sqlquery(query).close();
                }
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (dbHelper != null) {
                dbHelper.close();
            }
        }

        return "";
    }

    private String parseXMLtoSendServiceCnrResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Same structure as the sync-state handler, but writes the cnr received for each uid into
        // the matching services row. It returns an empty string.
        try {
            dbHelper = new DbAdapter(context);
            dbHelper.open();

            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                // Starts by looking for the entry tag
                if (parser.getName().equals("service")) {
                    String uid="";
                    String cnr="";

                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }
                        String nameNode = parser.getName();
                        if (nameNode.equals("uid")) {
                            uid = readText(parser);
                        } else if (nameNode.equals("cnr")) {
                            cnr = readText(parser);
                        }
                    }
                    // As in the sync-state handler, the literal is followed directly by where; the
                    // closing quote separates the tokens for SQLite.
                    String query = "update services set cnr =" + DatabaseUtils.sqlEscapeString(cnr) + "where uid=" + DatabaseUtils.sqlEscapeString(uid);
                    dbHelper.sqlquery(query).close();
                }
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (dbHelper != null) {
                dbHelper.close();
            }
        }

        return "";
    }

    /*
     * XML-Parse Methode für spezielle Fälle, wenn der (Server-)Rückgabewert
     * genutzt wird um den Erfolg des Parsens zurückzugeben.
     */
    public Integer parseXMLToSuccess(String _xmlData) throws XmlPullParserException, IOException {
        // Dispatches on start tags like parseXMLToMessage but returns a status. It returns 1 after
        // memos or services were read without a parse error, the value field for performance and
        // media-upload answers, the lock type for lock answers, and 0 for tags matching no case.
        // Each case except lockRecordResponse and xmlerror reads on to the end of the document.
        Integer result=0;

        XmlPullParserFactory pullParserFactory;

        pullParserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = pullParserFactory.newPullParser();

        // Eingabestream für den Parser
        InputStream in_s = new ByteArrayInputStream(_xmlData.getBytes());
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in_s, null);
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            // Starts by looking for the entry tag
            switch (name) {
                case "memos":
                    // Reset first, so a parse error caught inside the try leaves the result at 0.
                    result = 0;
                    try {
                        dbHelper = new DbAdapter(context);
                        dbHelper.open();

                        while (parser.next() != XmlPullParser.END_DOCUMENT) {
                            if (parser.getEventType() != XmlPullParser.START_TAG) {
                                continue;
                            }
                            name = parser.getName();
                            // Each memo is either deleted locally when its status is 1 or 2, or
                            // upserted into memos with the clientnr setting as client. Date and
                            // time fields keep their 0000-00-00 defaults when the element does not
                            // send them.
                            if (name.equals("memo")) {
                                String uid = "";
                                String creator = "";

                                //Customers
                                String customerCnr = "";
                                String customer = "";

                                //Employers
                                String employerCnr = "";
                                String employer = "";
                                String contactName = "";

                                //Locations
                                String locationCnr = "";
                                String location = "";
                                String telephone = "";

                                String jobCnr = "";
                                String jobDescr = "";
                                String notes = "";
                                String date = "0000-00-00";
                                String time1 = "0000-00-00";
                                String time2 = "0000-00-00";
                                String status = "";
                                String lastedit = "0000-00-00";

                                while (parser.next() != XmlPullParser.END_TAG) {
                                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                                        continue;
                                    }
                                    name = parser.getName();
                                    if (name.equals("uid")) {
                                        uid = readText(parser);
                                    } else if (name.equals("customercnr")) {
                                        customerCnr = readText(parser);
                                    } else if (name.equals("creator")) {
                                        creator = readText(parser);
                                    } else if (name.equals("externalnumber")) {
                                        // Read and dropped so the loop moves past its end tag; the
                                        // external number is not stored for memos.
                                        readText(parser);
                                    } else if (name.equals("customer")) {
                                        customer = readText(parser);
                                    } else if (name.equals("customer")) {
                                        customer = readText(parser);
                                    } else if (name.equals("employercnr")) {
                                        employerCnr = readText(parser);
                                    } else if (name.equals("employer")) {
                                        employer = readText(parser);
                                    } else if (name.equals("contactname")) {
                                        contactName = readText(parser);
                                    } else if (name.equals("locationcnr")) {
                                        locationCnr = readText(parser);
                                    } else if (name.equals("location")) {
                                        location = readText(parser);
                                    } else if (name.equals("telephone")) {
                                        telephone = readText(parser);
                                    } else if (name.equals("jobcnr")) {
                                        jobCnr = readText(parser);
                                    } else if (name.equals("jobdescr")) {
                                        jobDescr = readText(parser);
                                    } else if (name.equals("notes")) {
                                        notes = readText(parser);
                                    } else if (name.equals("date")) {
                                        date = readText(parser);
                                    } else if (name.equals("time1")) {
                                        time1 = readText(parser);
                                    } else if (name.equals("time2")) {
                                        time2 = readText(parser);
                                    } else if (name.equals("status")) {
                                        status = readText(parser);
                                    } else if (name.equals("lastedit")) {
                                        lastedit = readText(parser);
                                    } else if(name.equals("employers")) {

                                        // Links are deleted for every memo that carries an
                                        // employees list. A memo with status 1 or 2 loses them
                                        // again in the delete further down.
                                        String employersQuery = "Delete from services_employers where servicetype='Memos' and serviceuid=" + DatabaseUtils.sqlEscapeString(uid);
                                        dbHelper.sqlquery(employersQuery);

                                        while (parser.next() != XmlPullParser.END_TAG) {
                                            if (parser.getEventType() == XmlPullParser.START_TAG) {
                                                if (parser.getName().equals("employer")) {
                                                    String linkedEmployerCnr = "";
                                                    // Each employer element is expected to hold a flat
                                                    // cnr child. The first end tag reached closes the
                                                    // employer and ends this loop.
                                                    while (parser.next() != XmlPullParser.END_TAG) {
                                                        if (parser.getEventType() == XmlPullParser.START_TAG) {
                                                            if (parser.getName().equals("cnr")) {
                                                                linkedEmployerCnr = readText(parser);
                                                            }
                                                        }
                                                    }
                                                    // The client comes from the clientnr setting, and
                                                    // the service type is the fixed text Memos, matching
                                                    // the delete above.
                                                    employersQuery = "Insert into services_employers (client,servicetype,serviceuid,employercnr) VALUES ("
                                                            + DatabaseUtils.sqlEscapeString(tools.getSettings("clientnr",context)) + ","
                                                            + "'Memos',"
                                                            + DatabaseUtils.sqlEscapeString(uid) + ","
                                                            + DatabaseUtils.sqlEscapeString(linkedEmployerCnr)
                                                            + ")";
                                                    dbHelper.sqlquery(employersQuery).close();
                                                }
                                            }
                                        }
                                    }
                                }
                                // Wenn der zurückgesandte Eintrag den Status 1 oder 2 hat, lösche den entsprechenden Eintrag auf dem Gerät
                                // und ignoriere die anderen Informationen
                                if (status.equals("1") || status.equals("2")) {
                                    String query = "Delete from memos where uid=" + DatabaseUtils.sqlEscapeString(uid);
                                    dbHelper.sqlquery(query);
                                    query = "Delete from services_employers where servicetype='Memos' and serviceUid=" + DatabaseUtils.sqlEscapeString(uid);
                                    dbHelper.sqlquery(query);
                                } else {
                                    // Tag and column names differ here: jobdescr goes to job and
                                    // notes to jobNotes. status is used only to choose between
                                    // delete and upsert and is not stored.
                                    String query = "Insert or replace into memos (client,uid,creator,"
                                            +"customercnr,customer,"
                                            +"employerCnr,employer,contactname,"
                                            +"locationCnr,location,telephone,"
                                            +"jobCnr,job,jobNotes,"
                                            +"date,time1,time2,lastedit) VALUES ("
                                            +DatabaseUtils.sqlEscapeString(tools.getSettings("clientnr",context)) + ","
                                            +DatabaseUtils.sqlEscapeString(uid) + ","
                                            +DatabaseUtils.sqlEscapeString(creator) + ","

                                            +DatabaseUtils.sqlEscapeString(customerCnr) + ","
                                            +DatabaseUtils.sqlEscapeString(customer) + ","

                                            +DatabaseUtils.sqlEscapeString(employerCnr) + ","
                                            +DatabaseUtils.sqlEscapeString(employer) + ","
                                            +DatabaseUtils.sqlEscapeString(contactName) + ","

                                            +DatabaseUtils.sqlEscapeString(locationCnr) + ","
                                            +DatabaseUtils.sqlEscapeString(location) + ","
                                            +DatabaseUtils.sqlEscapeString(telephone) + ","

                                            +DatabaseUtils.sqlEscapeString(jobCnr) + ","
                                            +DatabaseUtils.sqlEscapeString(jobDescr) + ","
                                            +DatabaseUtils.sqlEscapeString(notes) + ","

                                            + DatabaseUtils.sqlEscapeString(date) + ","
                                            + DatabaseUtils.sqlEscapeString(time1) + ","
                                            + DatabaseUtils.sqlEscapeString(time2) + ","
                                            + DatabaseUtils.sqlEscapeString(lastedit)
                                            + ")";
                                   dbHelper.sqlquery(query);
                                }
                            }
                        }
                        //Rückgabe 1 = erfolgreich
                        result = 1;
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (dbHelper != null){
                            dbHelper.close();
                        }
                    }
                    break;
                case "services":
                    // Handles each service element in order. Fields are reset to defaults,
                    // children are read, and linked tables are rebuilt as their lists appear:
                    // media links, employers, and positions with measurements. Finally the service
                    // row is deleted, updated or inserted, depending on status and on whether a
                    // local row exists.
                    result = 0;
                    try {
                        Boolean success = false;
                        dbHelper = new DbAdapter(context);
                        dbHelper.open();

                        String uid = "";
                        String cnr = "";
                        String matchcode = "";
                        String customerCnr = "";
                        String customer = "";
                        String projectCnr = "";
                        String project = "";
                        String contactName = "";
                        String employer = "";
                        String personResponsible = "";
                        String creator = "";
                        String externalNumber = "";
                        String facilityCnr="";
                        String facilityName="";
                        String locationCnr = "";
                        String location = "";
                        String telephone = "";
                        String jobCnr = "";
                        String jobDescr = "";
                        String notes = "";
                        String date = "";
                        String time1 = "";
                        String time2 = "";
                        String status = "";
                        String statuslastchange = "";
                        String completiondate = "";
                        String lastedit = "0000-00-00";

                        while (parser.next() != XmlPullParser.END_DOCUMENT) {
                            if (parser.getEventType() != XmlPullParser.START_TAG) {
                                continue;
                            }
                            name = parser.getName();

                            // The fields are declared outside the loop but reset here. Nothing
                            // carries over from one service into the next, and status starts at 0,
                            // so a service without status is kept.
                            if (name.equals("service")) {
                                uid = "";
                                cnr = "";
                                matchcode = "";
                                customerCnr = "";
                                customer = "";
                                projectCnr = "";
                                project = "";
                                contactName = "";
                                employer = "";
                                personResponsible = "";
                                creator = "";
                                externalNumber = "";
                                facilityCnr = "";
                                facilityName="";
                                locationCnr = "";
                                location = "";
                                telephone = "";
                                jobCnr = "";
                                jobDescr = "";
                                notes = "";
                                date = "0000-00-00";
                                time1 = "0000-00-00";
                                time2 = "0000-00-00";
                                status = "0";
                                statuslastchange = "";
                                completiondate = "";
                                lastedit = "0000-00-00";

                                while (parser.next() != XmlPullParser.END_TAG) {
                                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                                        continue;
                                    }
                                    name = parser.getName();
                                    if (name.equals("uid")) {
                                        uid = readText(parser);
                                    } else if (name.equals("cnr")) {
                                        cnr = readText(parser);
                                    } else if (name.equals("matchcode")) {
                                        matchcode = readText(parser);
                                    } else if (name.equals("customercnr")) {
                                        customerCnr = readText(parser);
                                    } else if (name.equals("customer")) {
                                        customer = readText(parser);
                                    } else if (name.equals("projectcnr")) {
                                        projectCnr = readText(parser);
                                    } else if (name.equals("project")) {
                                        project = readText(parser);
                                    } else if (name.equals("employername")) {
                                        employer = readText(parser);
                                    } else if (name.equals("contactname")) {
                                        contactName = readText(parser);
                                    } else if (name.equals("personresponsible")) {
                                        personResponsible = readText(parser);
                                    } else if (name.equals("creator")) {
                                        creator = readText(parser);
                                    } else if (name.equals("externalnumber")) {
                                        externalNumber = readText(parser);
                                    } else if (name.equals("facilitycnr")) {
                                        facilityCnr = readText(parser);
                                    } else if (name.equals("facilityname")) {
                                        facilityName = readText(parser);
                                    } else if (name.equals("locationcnr")) {
                                        locationCnr = readText(parser);
                                    } else if (name.equals("location")) {
                                        location = readText(parser);
                                    } else if (name.equals("telephone")) {
                                        telephone = readText(parser);
                                    } else if (name.equals("jobcnr")) {
                                        jobCnr = readText(parser);
                                    } else if (name.equals("jobdescr")) {
                                        jobDescr = readText(parser);
                                    } else if (name.equals("notes")) {
                                        notes = readText(parser);
                                    } else if (name.equals("date")) {
                                        date = readText(parser);
                                    } else if (name.equals("time1")) {
                                        time1 = readText(parser);
                                    } else if (name.equals("time2")) {
                                        time2 = readText(parser);
                                    } else if (name.equals("status")) {
                                        status = readText(parser);
                                    } else if (name.equals("statuslastchange")) {
                                        statuslastchange = readText(parser);
                                    } else if (name.equals("completiondate")) {
                                        completiondate = readText(parser);
                                    } else if (name.equals("lastedit")) {
                                        //Wenn der lokale Eintrag neuer ist, markiere ihn mit Status 999 und beende das Einlesen dieses Einsatzes
                                        lastedit = readText(parser);
                                        // uid must have been read earlier in the same service.
                                        // Both lastedit values are compared as text, which matches
                                        // time order only when both use the same zero-padded
                                        // layout.
                                        Cursor cursor = dbHelper.sqlquery("Select lastedit from services where client =" + DatabaseUtils.sqlEscapeString(tools.getSettings("clientnr",context)) + " and uid =" + DatabaseUtils.sqlEscapeString(uid));
                                        if (cursor.getCount() > 0) {
                                            if (lastedit.compareTo(cursor.getString(cursor.getColumnIndexOrThrow("lastedit"))) < 0) {
                                                status = "999";
                                                cursor.close();
                                                // Leaves the child loop in the middle of the
                                                // service. Link lists read before lastedit have
                                                // already been rebuilt. The remaining children are
                                                // passed over by the outer loop, which reacts only
                                                // to service tags, and status 999 then deletes the
                                                // local row and its links.
                                                break;
                                            }
                                        }
                                        cursor.close();
                                    } else if (name.equals("servicemedia")) {
                                        // The media links of this service are rebuilt from
                                        // scratch. The serviceuid, filename and priority children
                                        // are read only to step past them.
                                        String deleteLinksQuery = "Delete from media_services_link where client="
                                                + DatabaseUtils.sqlEscapeString(tools.getSettings("clientnr",context))
                                                + " and serviceuid=" + DatabaseUtils.sqlEscapeString(uid);
                                        dbHelper.sqlquery(deleteLinksQuery).close();

                                        while (parser.next() != XmlPullParser.END_TAG) {
                                            if (parser.getEventType() == XmlPullParser.START_TAG) {
                                                if (parser.getName().equals("media")) {
                                                    String fileuid = "";
                                                    String medianame = "";
                                                    while (parser.next() != XmlPullParser.END_TAG) {
                                                        if (parser.getEventType() == XmlPullParser.START_TAG) {
                                                            String nameNode = parser.getName();
                                                            if (nameNode.equals("fileuid")) {
                                                                fileuid = readText(parser);
                                                            } else if (nameNode.equals("name")) {
                                                                medianame = readText(parser);
                                                            } else if (nameNode.equals("serviceuid")) {
                                                                readText(parser);
                                                            } else if (nameNode.equals("filename")) {
                                                                readText(parser);
                                                            } else if (nameNode.equals("priority")) {
                                                                readText(parser);
                                                            }
                                                        }
                                                    }
                                                    String linkQuery = "Insert into media_services_link (client,serviceuid,fileuid,name) VALUES ("
                                                            + DatabaseUtils.sqlEscapeString(tools.getSettings("clientnr",context)) + ","
                                                            + DatabaseUtils.sqlEscapeString(uid) + ","
                                                            + DatabaseUtils.sqlEscapeString(fileuid) + ","
                                                            + DatabaseUtils.sqlEscapeString(medianame)
                                                            + ")";
                                                    dbHelper.sqlquery(linkQuery).close();
                                                }
                                            }
                                        }
                                    }  else if (name.equals("employers")) {
                                        // Unlike the memo branch, this delete is not limited by
                                        // servicetype. The inserts below tag each row with
                                        // servicetype Einsätze.
                                        String employersQuery = "Delete from services_employers where client="
                                                + DatabaseUtils.sqlEscapeString(tools.getSettings("clientnr",context))
                                                + " and serviceuid=" + DatabaseUtils.sqlEscapeString(uid);
                                        dbHelper.sqlquery(employersQuery);

                                        while (parser.next() != XmlPullParser.END_TAG) {
                                            if (parser.getEventType() == XmlPullParser.START_TAG) {
                                                if (parser.getName().equals("employer")) {
                                                    String employerCnr="";
                                                    while (parser.next() != XmlPullParser.END_TAG) {
                                                        if (parser.getEventType() == XmlPullParser.START_TAG) {
                                                            if (parser.getName().equals("cnr")) {
                                                                employerCnr = readText(parser);
                                                            }
                                                        }
                                                    }
                                                    employersQuery = "Insert into services_employers (client,servicetype,serviceuid,employercnr) VALUES ("
                                                            + DatabaseUtils.sqlEscapeString(tools.getSettings("clientnr",context)) + ","
                                                            + "'Einsätze',"
                                                            + DatabaseUtils.sqlEscapeString(uid) + ","
                                                            + DatabaseUtils.sqlEscapeString(employerCnr)
                                                            + ")";
                                                    dbHelper.sqlquery(employersQuery).close();
                                                }
                                            }
                                        }
                                    }   else if (name.equals("positions")) {
                                        // The positions of this service are replaced as a set.
                                        // Each position's measurements are replaced when its
                                        // measurements list is met, so the position's uid must
                                        // come before that list.
                                        String positionsQuery = "Delete from services_positions where client="
                                                + DatabaseUtils.sqlEscapeString(tools.getSettings("clientnr",context))
                                                + " and vouchertype='Einsätze' and voucheruid=" + DatabaseUtils.sqlEscapeString(uid);
                                        dbHelper.sqlquery(positionsQuery);

                                        while (parser.next() != XmlPullParser.END_TAG) {
                                            if (parser.getEventType() == XmlPullParser.START_TAG) {
                                               if (parser.getName().equals("position")) {
                                                   String voucheruid = "";
                                                   String posuid = "";
                                                   String catalogue = "";
                                                   String mark = "";
                                                   String anr = "";
                                                   String canr = "";
                                                   String name1 = "";
                                                   String name2 = "";
                                                   String longtext = "";
                                                   String unit = "";
                                                   String amount = "";
                                                   String postype = "";
                                                   String mek="";
                                                   String mvk="";
                                                   String lmin= "";
                                                   String lek= "";
                                                   String lvk= "";
                                                   String gek= "";
                                                   String gvk= "";
                                                   String fek= "";
                                                   String fvk= "";
                                                   String ep= "";

                                                   while (parser.next() != XmlPullParser.END_TAG) {
                                                       if (parser.getEventType() == XmlPullParser.START_TAG) {
                                                           String nameNode = parser.getName();
                                                           if (nameNode.equals("voucheruid")) {
                                                               voucheruid = readText(parser);
                                                           } else if (nameNode.equals("uid")) {
                                                               posuid = readText(parser);
                                                           } else if (nameNode.equals("catalogue")) {
                                                               catalogue = readText(parser);
                                                           } else if (nameNode.equals("mark")) {
                                                               mark = readText(parser);
                                                           } else if (nameNode.equals("anr")) {
                                                               anr = readText(parser);
                                                           } else if (nameNode.equals("canr")) {
                                                               canr = readText(parser);
                                                           } else if (nameNode.equals("name1")) {
                                                               name1 = readText(parser);
                                                           } else if (nameNode.equals("name2")) {
                                                               name2 = readText(parser);
                                                           } else if (nameNode.equals("longtext")) {
                                                               longtext = readText(parser);
                                                           } else if (nameNode.equals("unit")) {
                                                               unit = readText(parser);
                                                           } else if (nameNode.equals("amount")) {
                                                               amount = readText(parser);
                                                           } else if (nameNode.equals("ep")) {
                                                               ep = readText(parser);
                                                           } else if (nameNode.equals("mek")) {
                                                               mek = readText(parser);
                                                           } else if (nameNode.equals("mvk")) {
                                                               mvk = readText(parser);
                                                           } else if (nameNode.equals("lmin")) {
                                                               lmin = readText(parser);
                                                           } else if (nameNode.equals("lek")) {
                                                               lek = readText(parser);
                                                           } else if (nameNode.equals("lvk")) {
                                                               lvk = readText(parser);
                                                           } else if (nameNode.equals("gek")) {
                                                               gek = readText(parser);
                                                           } else if (nameNode.equals("gvk")) {
                                                               gvk = readText(parser);
                                                           } else if (nameNode.equals("fek")) {
                                                               fek = readText(parser);
                                                           } else if (nameNode.equals("fvk")) {
                                                               fvk = readText(parser);
                                                           } else if (nameNode.equals("vouchertype")) {
                                                               readText(parser);
                                                           } else if (nameNode.equals("postype")) {
                                                               postype = readText(parser);
                                                           } else if (nameNode.equals("measurements")) {
                                                               // The delete keys measurements by the service uid,
                                                               // while the inserts below take voucheruid from the
                                                               // position's own voucheruid child. The two refer to
                                                               // the same rows only when the server sends the
                                                               // service uid there.
                                                               String measurementQuery = "Delete from services_positions_measurements where client="
                                                                       + DatabaseUtils.sqlEscapeString(tools.getSettings("clientnr",context))
                                                                       + " and vouchertype='Einsätze' and voucheruid=" + DatabaseUtils.sqlEscapeString(uid)
                                                                       + " and posuid=" + DatabaseUtils.sqlEscapeString(posuid);
                                                               dbHelper.sqlquery(measurementQuery);

                                                               while (parser.next() != XmlPullParser.END_TAG){
                                                                   if (parser.getEventType() == XmlPullParser.START_TAG){
                                                                       if (parser.getName().equals("measurement")){
                                                                           String measure_uid="";
                                                                           String measure_name="";
                                                                           String measure_amount="";
                                                                           String measure_lastedit="";
                                                                           while (parser.next() != XmlPullParser.END_TAG) {
                                                                               if (parser.getEventType() == XmlPullParser.START_TAG) {
                                                                                   String nameNodeMeasure = parser.getName();
                                                                                   if (nameNodeMeasure.equals("uid")) {
                                                                                       measure_uid = readText(parser);
                                                                                   } else if (nameNodeMeasure.equals("name")) {
                                                                                       measure_name = readText(parser);
                                                                                   } else if (nameNodeMeasure.equals("amount")) {
                                                                                      measure_amount = readText(parser);
                                                                                   } else if (nameNodeMeasure.equals("lastedit")) {
                                                                                       measure_lastedit = readText(parser);
                                                                                   }
                                                                               }

                                                                           }

                                                                           String measureQuery = "Insert into services_positions_measurements (client,vouchertype,voucheruid,posUid,uid,name,amount,lastedit) VALUES ("
                                                                                   + DatabaseUtils.sqlEscapeString(tools.getSettings("clientnr",context)) + ","
                                                                                   + "'Einsätze',"
                                                                                   + DatabaseUtils.sqlEscapeString(voucheruid) + ","
                                                                                   + DatabaseUtils.sqlEscapeString(posuid) + ","
                                                                                   + DatabaseUtils.sqlEscapeString(measure_uid) + ","
                                                                                   + DatabaseUtils.sqlEscapeString(measure_name) + ","
                                                                                   + DatabaseUtils.sqlEscapeString(measure_amount) + ","
                                                                                   + DatabaseUtils.sqlEscapeString(measure_lastedit)
                                                                                   + ")";
                                                                           dbHelper.sqlquery(measureQuery).close();
                                                                       }
                                                                   }
                                                               }
                                                           }
                                                       }
                                                   }

                                                   // A position row takes its voucheruid from the
                                                   // service uid, not from the voucheruid child read
                                                   // above. posUid is the position's own uid child.
                                                   String posQuery = "Insert into services_positions (client,vouchertype,voucheruid,posUid,catalogue,mark,anr,canr,name1,name2,longtext,unit,amount,postype,mek,mvk,lmin,lek,lvk,gek,gvk,fek,fvk,ep) VALUES ("
                                                           + DatabaseUtils.sqlEscapeString(tools.getSettings("clientnr",context)) + ","
                                                           + "'Einsätze',"
                                                           + DatabaseUtils.sqlEscapeString(uid) + ","
                                                           + DatabaseUtils.sqlEscapeString(posuid) + ","
                                                           + DatabaseUtils.sqlEscapeString(catalogue) + ","
                                                           + DatabaseUtils.sqlEscapeString(mark) + ","
                                                           + DatabaseUtils.sqlEscapeString(anr) + ","
                                                           + DatabaseUtils.sqlEscapeString(canr) + ","
                                                           + DatabaseUtils.sqlEscapeString(name1) + ","
                                                           + DatabaseUtils.sqlEscapeString(name2) + ","
                                                           + DatabaseUtils.sqlEscapeString(longtext) + ","
                                                           + DatabaseUtils.sqlEscapeString(unit) + ","
                                                           + DatabaseUtils.sqlEscapeString(amount) + ","
                                                           + DatabaseUtils.sqlEscapeString(postype) + ","
                                                           + DatabaseUtils.sqlEscapeString(mek) + ","
                                                           + DatabaseUtils.sqlEscapeString(mvk) + ","
                                                           + DatabaseUtils.sqlEscapeString(lmin) + ","
                                                           + DatabaseUtils.sqlEscapeString(lek) + ","
                                                           + DatabaseUtils.sqlEscapeString(lvk) + ","
                                                           + DatabaseUtils.sqlEscapeString(gek) + ","
                                                           + DatabaseUtils.sqlEscapeString(gvk) + ","
                                                           + DatabaseUtils.sqlEscapeString(fek) + ","
                                                           + DatabaseUtils.sqlEscapeString(fvk) + ","
                                                           + DatabaseUtils.sqlEscapeString(ep)
                                                           + ")";
                                                   dbHelper.sqlquery(posQuery).close();
                                               }
                                            }
                                        }
                                    }
                                }

                                // Wenn der Eintrag exportiert (5) / storniert (6) wurde oder lokal neuer ist (999), lösche den Eintrag inkl. der Link-Tabellen auf dem Gerät
                                boolean isExportedOrStorniertOrDeleted;
                                switch (status) {
                                    case "5":   // wurde exportiert
                                    case "6":   // wurde storniert
                                    case "999": // lokaler Eintrag ist neuer
                                        isExportedOrStorniertOrDeleted = true;
                                        break;
                                    default:
                                        isExportedOrStorniertOrDeleted = false;
                                }

                                if (isExportedOrStorniertOrDeleted) {
                                    // Status 5, 6 or 999 removes the service and its linked rows
                                    // by uid alone, without a client filter, and nothing is
                                    // written for it.
                                    String query = "Delete from services where uid=" + DatabaseUtils.sqlEscapeString(uid);
                                    dbHelper.sqlquery(query).close();
                                    query = "Delete from services_employers where serviceUid=" + DatabaseUtils.sqlEscapeString(uid);
                                    dbHelper.sqlquery(query).close();
                                    query = "Delete from services_positions where voucherUid=" + DatabaseUtils.sqlEscapeString(uid);
                                    dbHelper.sqlquery(query).close();
                                    query = "Delete from services_positions_measurements where voucherUid=" + DatabaseUtils.sqlEscapeString(uid);
                                    dbHelper.sqlquery(query).close();
                                    query = "Delete from services_positions_measurements where voucherUid=" + DatabaseUtils.sqlEscapeString(uid);
                                    dbHelper.sqlquery(query).close();
                                    query = "Delete from services_positions_measurements where voucherUid=" + DatabaseUtils.sqlEscapeString(uid);
                                    dbHelper.sqlquery(query).close();
                                    query = "Delete from media_services_link where serviceuid=" + DatabaseUtils.sqlEscapeString(uid);
                                    dbHelper.sqlquery(query).close();
                                } else  {
                                    // Whether a row exists decides between update and insert. Both
                                    // paths set syncstate 4, and the update leaves unlisted
                                    // columns alone, such as the lock columns written by
                                    // parseXMLtoLockRecordResponse.
                                    String query = "Select * from services where client=" + DatabaseUtils.sqlEscapeString(tools.getSettings("clientnr",context)) + " and uid=" + DatabaseUtils.sqlEscapeString(uid);
                                    Cursor cursor = dbHelper.sqlquery(query);
                                    // Prüfe ob Eintrag schon vorhanden = Update
                                    if (cursor.getCount() > 0) {
                                        // As in the response handlers, the last escaped literal is
                                        // followed directly by where; the closing quote separates
                                        // the two tokens.
                                        query = "update services set cnr = " + DatabaseUtils.sqlEscapeString(cnr) +
                                                ", matchcode = " + DatabaseUtils.sqlEscapeString(matchcode) +
                                                ", customercnr = " + DatabaseUtils.sqlEscapeString(customerCnr) +
                                                ", customer = " + DatabaseUtils.sqlEscapeString(customer) +
                                                ", projectcnr = " + DatabaseUtils.sqlEscapeString(projectCnr) +
                                                ", project = "   + DatabaseUtils.sqlEscapeString(project) +
                                                ", employer = " + DatabaseUtils.sqlEscapeString(employer) +
                                                ", contactname = " + DatabaseUtils.sqlEscapeString(contactName) +
                                                ", personresponsible = " + DatabaseUtils.sqlEscapeString(personResponsible) +
                                                ", creator = " + DatabaseUtils.sqlEscapeString(creator) +
                                                ", externalNumber = " + DatabaseUtils.sqlEscapeString(externalNumber) +
                                                ", facilitycnr = " + DatabaseUtils.sqlEscapeString(facilityCnr) +
                                                ", facilityname = " + DatabaseUtils.sqlEscapeString(facilityName) +
                                                ", locationCnr = " + DatabaseUtils.sqlEscapeString(locationCnr) +
                                                ", location = " + DatabaseUtils.sqlEscapeString(location) +
                                                ", telephone = " + DatabaseUtils.sqlEscapeString(telephone) +
                                                ", jobcnr = " + DatabaseUtils.sqlEscapeString(jobCnr) +
                                                ", jobdescr = " + DatabaseUtils.sqlEscapeString(jobDescr) +
                                                ", notes = " + DatabaseUtils.sqlEscapeString(notes) +
                                                ", date = " + DatabaseUtils.sqlEscapeString(date) +
                                                ", time1 = " + DatabaseUtils.sqlEscapeString(time1) +
                                                ", time2 = " + DatabaseUtils.sqlEscapeString(time2) +
                                                ", status = " + DatabaseUtils.sqlEscapeString(status) +
                                                ", statuslastchange = " + DatabaseUtils.sqlEscapeString(statuslastchange) +
                                                ", completiondate = " + DatabaseUtils.sqlEscapeString(completiondate) +
                                                ", syncstate = '4'" +
                                                ", lastedit = " + DatabaseUtils.sqlEscapeString(lastedit) +
                                                "where client=" + DatabaseUtils.sqlEscapeString(tools.getSettings("clientnr",context)) +
                                                " and uid=" + DatabaseUtils.sqlEscapeString(uid);
                                    // Wenn Eintrag neu, füge ihn hinzu
                                    } else {
                                        query = "Insert or replace into services (client,uid,cnr,matchcode," +
                                                "customercnr,customer," +
                                                "projectcnr,project," +
                                                "employer,contactname,personresponsible,creator,externalNumber," +
                                                "facilitycnr,facilityname," +
                                                "locationCnr,location,telephone," +
                                                "jobcnr,jobdescr,notes," +
                                                "date,time1,time2," +
                                                "status,statuslastchange,completiondate," +
                                                "syncstate," +
                                                "lastedit) VALUES (" +
                                                DatabaseUtils.sqlEscapeString(tools.getSettings("clientnr",context)) + "," +
                                                DatabaseUtils.sqlEscapeString(uid) + "," +
                                                DatabaseUtils.sqlEscapeString(cnr) + "," +
                                                DatabaseUtils.sqlEscapeString(matchcode) + "," +

                                                DatabaseUtils.sqlEscapeString(customerCnr) + "," +
                                                DatabaseUtils.sqlEscapeString(customer) + "," +

                                                DatabaseUtils.sqlEscapeString(projectCnr) + "," +
                                                DatabaseUtils.sqlEscapeString(project) + "," +

                                                DatabaseUtils.sqlEscapeString(employer) + "," +
                                                DatabaseUtils.sqlEscapeString(contactName) + "," +
                                                DatabaseUtils.sqlEscapeString(personResponsible) + "," +
                                                DatabaseUtils.sqlEscapeString(creator) + "," +
                                                DatabaseUtils.sqlEscapeString(externalNumber) + "," +

                                                DatabaseUtils.sqlEscapeString(facilityCnr) + "," +
                                                DatabaseUtils.sqlEscapeString(facilityName) + "," +

                                                DatabaseUtils.sqlEscapeString(locationCnr) + "," +
                                                DatabaseUtils.sqlEscapeString(location) + "," +
                                                DatabaseUtils.sqlEscapeString(telephone) + "," +

                                                DatabaseUtils.sqlEscapeString(jobCnr) + "," +
                                                DatabaseUtils.sqlEscapeString(jobDescr) + "," +
                                                DatabaseUtils.sqlEscapeString(notes) + "," +

                                                DatabaseUtils.sqlEscapeString(date) + "," +
                                                DatabaseUtils.sqlEscapeString(time1) + "," +
                                                DatabaseUtils.sqlEscapeString(time2) + "," +

                                                DatabaseUtils.sqlEscapeString(status) + "," +
                                                DatabaseUtils.sqlEscapeString(statuslastchange) + "," +
                                                DatabaseUtils.sqlEscapeString(completiondate) + "," +

                                                "4," +
                                                DatabaseUtils.sqlEscapeString(lastedit) +
                                                ")";
                                    }
                                    // The lookup cursor is closed first, then the chosen update or
                                    // insert runs through the same sqlquery call.
                                    cursor.close();
                                    cursor = dbHelper.sqlquery(query);
                                    cursor.close();
                                }
                                // Deleted services count as processed too, so an answer with only
                                // exported or cancelled services still updates services_lastsync.
                                success = true;
                            }
                        }
                        // Wenn Syncronisation erfolgreich, speichere Datum und Uhrzeit der Syncronisation
                        if (success) {
                            tools.updateSettings("services_lastsync", DateTimeOfSync, context);
                        }
                        // Reached only when the whole document was read without a parser
                        // exception; a caught error leaves 0.
                        result = 1;
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (dbHelper != null) {
                            dbHelper.close();
                        }
                    }
                    break;
                // Re-parses the complete response text with its own parser and returns its lock
                // type. The outer parser is not moved by that call and continues with the next
                // tag.
                case "lockRecordResponse":
                    result = parseXMLtoLockRecordResponse(_xmlData);
                    break;
                // Reads uid, value, pcnr, debit and performedhours from anywhere below this tag,
                // keeping the last occurrence of each. A non-zero value marks that performance as
                // synced. When pcnr is present, debit and performedhours are also copied into that
                // project row.
                case "sendperformancesresponse":
                    try {
                        dbHelper = new DbAdapter(context);
                        dbHelper.open();
                        result = 0;
                        String uid ="";
                        String pcnr="";
                        String debit="";
                        String performedhours="";
                        while (parser.next() != XmlPullParser.END_DOCUMENT) {
                            if (parser.getEventType() != XmlPullParser.START_TAG) {
                                continue;
                            }

                            String nameNode = parser.getName();
                            if (nameNode.equals("uid")) {
                                uid = readText(parser);
                            } else if (nameNode.equals("value")) {
                                // Integer.valueOf throws NumberFormatException for empty or
                                // non-numeric text. That is not caught here and leaves the method
                                // after finally closes the adapter.
                                result =  Integer.valueOf(readText(parser));
                            } else if (nameNode.equals("pcnr")) {
                                pcnr =  readText(parser);
                            } else if (nameNode.equals("debit")) {
                                debit =  readText(parser);
                            } else if (nameNode.equals("performedhours")) {
                                performedhours =  readText(parser);
                            }
                        }

                        // Bei Erfolg Leistung als synchronisiert markieren und ggf. Projektdaten aktualisieren
                        if (result != 0) {
                            // datetime('now','localtime') is evaluated by SQLite, so syncdatetime
                            // comes from the database's clock in local time, not from
                            // DateTimeOfSync.
                            String updatePerformanceQuery = "Update performance set synced='1', syncdatetime=datetime('now','localtime') where uuid=" + DatabaseUtils.sqlEscapeString(uid);
                            dbHelper.sqlquery(updatePerformanceQuery);

                            // An empty pcnr means the performance is not tied to a project, and
                            // the project update is skipped.
                            if (pcnr.length() != 0) {
                                String updateProjectQuery = "Update projects set debit=" + DatabaseUtils.sqlEscapeString(debit) + ", performedhours=" + DatabaseUtils.sqlEscapeString(performedhours) + " where cnr=" + DatabaseUtils.sqlEscapeString(pcnr);
                                dbHelper.sqlquery(updateProjectQuery);
                            }
                        }
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (dbHelper != null) {
                            dbHelper.close();
                        }
                    }
                    break;
                // The value returned by the server becomes the syncstate text of the
                // media_services row with that uid; for example, value 3 stores '3'. A zero value
                // leaves the row untouched and returns 0.
                case "sendmediaserviceresponse":
                    try {
                        dbHelper = new DbAdapter(context);
                        dbHelper.open();
                        result = 0;

                        String uid = "";
                        while (parser.next() != XmlPullParser.END_DOCUMENT) {
                            if (parser.getEventType() != XmlPullParser.START_TAG) {
                                continue;
                            }
                            name = parser.getName();
                            if (name.equals("uid")) {
                                uid = readText(parser);
                            } else if (name.equals("value")) {
                                // Last value wins if several appear. Non-numeric text throws
                                // NumberFormatException out of the method after finally.
                                result = Integer.valueOf(readText(parser));
                            }
                        }

                        if (result != 0) {
                            String serviceMediaMarkSyncQuery = "Update media_services set syncstate='" + result.toString() + "' where uid=" + DatabaseUtils.sqlEscapeString(uid);
                            dbHelper.sqlquery(serviceMediaMarkSyncQuery);
                        }
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (dbHelper != null) {
                            dbHelper.close();
                        }
                    }
                    break;
                // Logs the error text and leaves result unchanged. Scanning continues after the
                // element, so a later tag can still set the result.
                case "xmlerror":
                    String xmlerr = parseXMLtoError(parser);
                    Log.d("XMLError", "Fehler in XML: \n" + xmlerr);
                    break;
                default:
                    // Any unmatched start tag, including a wrapper root, resets the result to 0
                    // before a later known tag can set it.
                    result = 0;
                    Log.d("XMLError", "Fehler. Es konnten keine XML-Daten gefunden werden");
                    break;
            }
        }

        return result;
    }

    /*
     * XML-Parse Methode für spezielle Fälle, wenn das Ergebnis in einer ArrayList
     * resultiert.
     */
    public ArrayList<String> parseXMLToArrayList(String _xmlData) throws XmlPullParserException, IOException {
        // Collects the uids the server confirmed: gpslocation entries with result 1,
        // requestresponse entries with response 1, and every mediasendrequestresponse uid under
        // services. The list keeps document order and can hold duplicates, or empty strings when a
        // uid child is missing. Each of these cases reads to the end of the document. A caught
        // error returns the uids gathered so far.
        ArrayList<String> uid_array_status_update = new ArrayList<>();

        XmlPullParserFactory pullParserFactory;

        pullParserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = pullParserFactory.newPullParser();

        // Eingabestream für den Parser
        InputStream in_s = new ByteArrayInputStream(_xmlData.getBytes());
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in_s, null);

        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            // Starts by looking for the entry tag
            switch (name) {
                case "sendgpsdataresponse":
                    try {
                        dbHelper = new DbAdapter(context);
                        dbHelper.open();
                        while (parser.next() != XmlPullParser.END_DOCUMENT) {
                            if (parser.getEventType() != XmlPullParser.START_TAG) {
                                continue;
                            }
                            name = parser.getName();

                            if (name.equals("gpslocation")) {
                                String uid = "";
                                String result = "";
                                // Both children are checked with separate ifs. After readText the
                                // parser sits on the end tag, so one element is never taken as
                                // both uid and result.
                                while (parser.next() != XmlPullParser.END_TAG) {
                                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                                        continue;
                                    }
                                    name = parser.getName();
                                    if (name.equals("uid")) {
                                        uid = readText(parser);
                                    }
                                    if (name.equals("result")) {
                                        result = readText(parser);
                                    }
                                }
                                // Only the exact text 1 counts as confirmed. Any other result,
                                // including a missing one, leaves the uid out.
                                if (result.equals("1")) {
                                    uid_array_status_update.add(uid);
                                }
                            }
                        }
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (dbHelper != null) {
                            dbHelper.close();
                        }
                    }
                    break;
                case "sendservicemediarequestresponse":
                    try {
                        dbHelper = new DbAdapter(context);
                        dbHelper.open();
                        while (parser.next() != XmlPullParser.END_DOCUMENT) {
                            if (parser.getEventType() != XmlPullParser.START_TAG) {
                                continue;
                            }
                            name = parser.getName();

                            if (name.equals("requestresponse")) {
                                String uid = "";
                                String response = "";
                                while (parser.next() != XmlPullParser.END_TAG) {
                                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                                        continue;
                                    }
                                    name = parser.getName();
                                    if (name.equals("uid")) {
                                        uid = readText(parser);
                                    }
                                    if (name.equals("response")) {
                                        response = readText(parser);
                                    }
                                }
                                // Same rule as for GPS entries: only a response of exactly 1 adds
                                // the uid.
                                if(response.equals("1")){
                                    uid_array_status_update.add(uid);
                                }
                            }
                        }
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (dbHelper != null) {
                            dbHelper.close();
                        }
                    }
                    break;
                case "services":
                    try {
                        dbHelper = new DbAdapter(context);
                        dbHelper.open();

                        while (parser.next() != XmlPullParser.END_DOCUMENT) {
                            if (parser.getEventType() != XmlPullParser.START_TAG) {
                                continue;
                            }
                            name = parser.getName();

                            if (name.equals("mediasendrequestresponse")) {
                                String uid = "";
                                while (parser.next() != XmlPullParser.END_TAG) {
                                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                                        continue;
                                    }
                                    name = parser.getName();
                                    if (name.equals("uid")) {
                                        uid = readText(parser);
                                    }
                                }
                                // Added without checking any result field, unlike the two cases
                                // above. An entry without a uid child adds an empty string.
                                uid_array_status_update.add(uid);
                            }
                        }
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (dbHelper != null) {
                            dbHelper.close();
                        }
                    }
                    break;
                case "xmlerror":
                    // The error text is only logged; the list gathered so far is still returned.
                    String xmlerr = parseXMLtoError(parser);
                    Log.d("XMLError", "Fehler in XML: \n" + xmlerr);
                    break;
                default:
                    Log.d("XMLError", "Fehler. Es konnten keine XML-Daten gefunden werden");
            }
        }
        return uid_array_status_update;
    }

    /**
     * Helperfunktion um XML einzulesen. Liefert den Textinhalt des aktuellen Tags oder einen leeren String
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Expects the parser on a start tag. For <a>text</a>, next() yields TEXT, the text is
        // kept, and nextTag moves onto </a>. For <a/> or <a></a>, next() already yields the end
        // tag and an empty string comes back with the parser there. Either way the caller's loop
        // resumes right after the element. Entity references are merged into the text, so a&amp;b
        // arrives as a&b.
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            // nextTag skips whitespace and stops on the next tag. For text followed by a child
            // element it stops on that child's start tag instead of the end tag.
            parser.nextTag();
        }
        return result;
    }

    public Integer parseXMLtoLockRecordResponse(String _xmlData) throws XmlPullParserException, IOException {
        // Parses a lock answer as a flat list of tags, ignoring nesting, and applies it to the
        // services row whose uid is recordUID. When LockActive is 0 and Type is 1, the lock
        // columns are cleared and lock_unlock set to 0. Otherwise Type, DeviceID, User and
        // LockTime are stored. Returns Type as an integer, or 0 when no Type tag was read.
        Integer lockType = 0;
        // The adapter is built before parsing but opened only after the whole document has been
        // read.
        dbHelper = new DbAdapter(context);
        XmlPullParserFactory pullParserFactory;

        pullParserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = pullParserFactory.newPullParser();

        // Eingabestream für den Parser
        InputStream in_s = new ByteArrayInputStream(_xmlData.getBytes());
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in_s, null);

        String LockActive="";
        String recordUID="";
        String DeviceID="";
        String User="";
        String LockTime="";
        String Type="";
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the entry tag
            switch (name) {
                case "LockActive":
                    LockActive = readText(parser);
                    break;
                case "recordType":
                    readText(parser);
                    break;
                case "recordUID":
                    recordUID = readText(parser);
                    break;
                case "client":
                    readText(parser);
                    break;
                case "DeviceID":
                    DeviceID = readText(parser);
                    break;
                case "User":
                    User = readText(parser);
                    break;
                case "Message":
                    readText(parser);
                    break;
                case "Type":
                    Type = readText(parser);
                    // parseInt throws NumberFormatException for empty or non-numeric Type. Nothing
                    // here catches it, so the database is left as it was.
                    lockType = Integer.parseInt(Type);
                    break;
                case "LockTime":
                    LockTime = readText(parser);
                    break;
                default:
                    break;
            }
        }
        //Wenn die Sperre inaktiv ist und Typ 1 zurückgegeben wurde, Sperrinformationen aufheben...
        dbHelper.open();
        // For example, LockActive 0 with Type 1 clears the lock. LockActive 0 with Type 2, or
        // LockActive 1 with Type 1, stores the received values. A missing recordUID matches only
        // rows whose uid is empty.
        if (LockActive.equals("0") && Type.equals("1")) {
            String dropLockInfoQuery = "Update services set lock_type='', lock_deviceId='', lock_user='', lock_time='', lock_unlock=0 where uid=" + DatabaseUtils.sqlEscapeString(recordUID);
            dbHelper.sqlquery(dropLockInfoQuery).close();
        } else {
            //...ansonsten Sperrinformationen speichern
            String updateLockRecordQuery = "Update services set lock_type=" + DatabaseUtils.sqlEscapeString(Type)
                    + ", lock_deviceId=" + DatabaseUtils.sqlEscapeString(DeviceID)
                    + ", lock_user=" + DatabaseUtils.sqlEscapeString(User)
                    + ", lock_time=" + DatabaseUtils.sqlEscapeString(LockTime)
                    + " where uid=" + DatabaseUtils.sqlEscapeString(recordUID);
            dbHelper.sqlquery(updateLockRecordQuery).close();
        }
        dbHelper.close();
        return lockType;
    }
}
