/*
 * Shows one customer's stored record and offers navigation, dialing and creating a new service
 * entry for that customer. onCreate reads the client number from settings, opens the DbAdapter and
 * queries the customers row that matches that client and the customer number passed in the "cnr"
 * argument. With no argument, or with no matching row, it pops the back stack. onCreateView then
 * fills the views from the cursor's current row and wires the click handlers, which keep reading
 * that same cursor, so the cursor stays open until onDestroy closes it together with the adapter.
 * Creating a service inserts a row into services and hands the new uid to the attached activity
 * through OnCustomerFragmentListener.
 */
package de.prilarex.kundendienst;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.UUID;

public class CustomerFragment extends Fragment {
    /**
     * Key under which the customer number is expected in the fragment's arguments bundle.
     */
    private static final String ARG_PARAM1 = "cnr";
    /**
     * Customer row queried in onCreate and still read later by the click listeners. It stays null
     * when no arguments were given and is closed in onDestroy.
     */
    Cursor cursorCustomer;
    /**
     * Client number from settings; the lookup query, the creator subquery and the inserted service
     * are all restricted to it.
     */
    String clientNr;
    DbAdapter dbHelper;
    TextView textViewCustomerCnr;
    TextView textViewAddress;
    TextView textViewTel;
    ImageView buttonTel;
    TextView textViewTel1;
    ImageView buttonTel1;
    TextView textViewTel2;
    ImageView buttonTel2;
    TextView textViewNotes;
    /**
     * Customer number taken from the "cnr" argument; it stays an empty string until onCreate reads
     * it.
     */
    String cCnr;
    View view = null;
    Tools tools = new Tools();
    /**
     * Host activity, set in onAttach; it receives the uid of each newly created service.
     */
    OnCustomerFragmentListener mListener;

    public CustomerFragment() {
        // Required public no-argument constructor
        cCnr = "";
        cursorCustomer = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Casting here makes a host that lacks the listener fail at attach time with a descriptive
        // ClassCastException, rather than only when a service is created.
        try {
            mListener = (OnCustomerFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement OnCustomerFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        clientNr = tools.getSettings("clientnr",MainActivity.context);
        dbHelper = new DbAdapter(getActivity());
        // The adapter stays open for the fragment's lifetime, and onDestroy closes it.
        dbHelper.open();
        if (getArguments() != null) {
            cCnr = getArguments().getString(ARG_PARAM1);
            // sqlEscapeString wraps both values as quoted SQL string literals, so any quotes in
            // them cannot end the literal.
            cursorCustomer = dbHelper.sqlquery("Select * from customers where client="+DatabaseUtils.sqlEscapeString(clientNr)+" and cnr="+DatabaseUtils.sqlEscapeString(cCnr));
            // An unknown customer number closes the screen again; onCreateView then sees an empty
            // cursor and returns no view.
            if (cursorCustomer.getCount() == 0) {
                getFragmentManager().popBackStack();
            }
        } else {
            // Without arguments no query runs and cursorCustomer stays null, which onCreateView
            // and onDestroy both check for.
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cursorCustomer != null) cursorCustomer.close();
        dbHelper.close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a customer row the screen is being closed again and gets no view.
        if (cursorCustomer == null || cursorCustomer.getCount() == 0) return null;
        // Updates MainActivity's static toolbar state and current-fragment name before asking it
        // to refresh the toolbar.
        MainActivity.toolbarState = 0;
        MainActivity.currentFragment = "CustomerListFragment";
        ((MainActivity) getActivity()).toolBarRefresh();
        view = inflater.inflate(R.layout.fragment_customer, container, false);

        textViewCustomerCnr = view.findViewById(R.id.customerCnr);
        textViewCustomerCnr.setText(cCnr);

        textViewAddress = view.findViewById(R.id.customerAddress);
        // Only non-empty columns are added. Title, name and street each end with a newline, the
        // zip code is followed by a space, and the town ends the text. For example, an empty
        // title, name "Meier", street "Hauptstr. 1", zip "12345" and town "Berlin" give
        // "Meier\nHauptstr. 1\n12345 Berlin".
        String sAddress = "";
        if (cursorCustomer.getString(cursorCustomer.getColumnIndexOrThrow("title")).length()>0) {
            sAddress = sAddress + cursorCustomer.getString(cursorCustomer.getColumnIndexOrThrow("title")) + "\n";
        }
        if (cursorCustomer.getString(cursorCustomer.getColumnIndexOrThrow("name")).length()>0) {
            sAddress = sAddress + cursorCustomer.getString(cursorCustomer.getColumnIndexOrThrow("name"))+ "\n";
        }
        if (cursorCustomer.getString(cursorCustomer.getColumnIndexOrThrow("street")).length()>0) {
            sAddress = sAddress + cursorCustomer.getString(cursorCustomer.getColumnIndexOrThrow("street")) + "\n";
        }
        if (cursorCustomer.getString(cursorCustomer.getColumnIndexOrThrow("zipcode")).length()>0) {
            sAddress = sAddress + cursorCustomer.getString(cursorCustomer.getColumnIndexOrThrow("zipcode")) + " ";
        }
        if (cursorCustomer.getString(cursorCustomer.getColumnIndexOrThrow("town")).length()>0) {
            sAddress = sAddress + cursorCustomer.getString(cursorCustomer.getColumnIndexOrThrow("town"));
        }
        textViewAddress.setText(sAddress);

        ImageView buttonNavigation = view.findViewById(R.id.customerNavigation);
        buttonNavigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Unlike the displayed address, the navigation text always uses street, zip code
                // and town and skips none of them.
                String navigationAddress = "";
                navigationAddress = navigationAddress + cursorCustomer.getString(cursorCustomer.getColumnIndexOrThrow("street")) + "\n";
                navigationAddress = navigationAddress + cursorCustomer.getString(cursorCustomer.getColumnIndexOrThrow("zipcode")) + " ";
                navigationAddress = navigationAddress + cursorCustomer.getString(cursorCustomer.getColumnIndexOrThrow("town"));

                Intent intent;
                // The address is URL-encoded into a geo: query URI; the catch branch builds a web
                // map search URL from the same encoded text instead.
                try
                {
                    intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("geo:0,0?q=" + Uri.encode(navigationAddress) ));
                }
                catch (Exception e)
                {
                    intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://maps.google.co.in/maps?q=" + Uri.encode(navigationAddress) ));
                }
                startActivity(intent);
            }
        });

        textViewTel = view.findViewById(R.id.customerTel);
        buttonTel = view.findViewById(R.id.customerTelCall);
        // An empty number hides both its text and its call button. The text is still set, and the
        // dial handler reads the number from this TextView.
        if (cursorCustomer.getString(cursorCustomer.getColumnIndexOrThrow("tel")).length() == 0) {
            textViewTel.setVisibility(View.GONE);
            buttonTel.setVisibility(View.GONE);
        }
        textViewTel.setText(cursorCustomer.getString(cursorCustomer.getColumnIndexOrThrow("tel")));


        buttonTel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ACTION_DIAL opens the dialer with the number filled in but places no call; the
                // number comes from the TextView, not from the cursor.
                Intent intent = new Intent(
                        Intent.ACTION_DIAL,
                        Uri.fromParts("tel", textViewTel.getText().toString(), null));
                startActivity(intent);

            }
        });

        // The second number follows the same rule: hidden with its button when empty, and dialed
        // from the TextView text.
        textViewTel1 = view.findViewById(R.id.customerTel1);
        buttonTel1 = view.findViewById(R.id.customerTel1Call);
        if (cursorCustomer.getString(cursorCustomer.getColumnIndexOrThrow("tel1")).length() == 0) {
            textViewTel1.setVisibility(View.GONE);
            buttonTel1.setVisibility(View.GONE);
        }
        textViewTel1.setText(cursorCustomer.getString(cursorCustomer.getColumnIndexOrThrow("tel1")));


        buttonTel1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(
                        Intent.ACTION_DIAL,
                        Uri.fromParts("tel", textViewTel1.getText().toString(), null));
                startActivity(intent);
            }
        });

        // The third number is handled the same way as the first two.
        textViewTel2 = view.findViewById(R.id.customerTel2);
        buttonTel2 = view.findViewById(R.id.customerTel2Call);
        if (cursorCustomer.getString(cursorCustomer.getColumnIndexOrThrow("tel2")).length() == 0) {
            textViewTel2.setVisibility(View.GONE);
            buttonTel2.setVisibility(View.GONE);
        }
        textViewTel2.setText(cursorCustomer.getString(cursorCustomer.getColumnIndexOrThrow("tel2")));


        buttonTel2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(
                        Intent.ACTION_DIAL,
                        Uri.fromParts("tel", textViewTel2.getText().toString(), null));
                startActivity(intent);
            }
        });

        textViewNotes = view.findViewById(R.id.customerNotes);
        textViewNotes.setText(cursorCustomer.getString(cursorCustomer.getColumnIndexOrThrow("notes")));

        //Buttons anpassen
        Button buttonCreateService = view.findViewById(R.id.customerFragmentButtonCreateService);
        // The create button is visible only when CheckRights returns exactly 7 for the current
        // user and right "R0209". Any other level makes it INVISIBLE, so it still takes its layout
        // space.
        int accessLevel_CreateService = tools.CheckRights(tools.getSettings("currentUser",getContext()),"R0209");
        if (accessLevel_CreateService==7) {
            buttonCreateService.setVisibility(View.VISIBLE);
        } else {
            buttonCreateService.setVisibility(View.INVISIBLE);
        }

        buttonCreateService.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Opens the adapter for the insert; it is closed again after the statement has
                // run.
                dbHelper.open();
                // The random UUID becomes the new service's uid and is also passed to the listener
                // so the host can open that service.
                String uid = UUID.randomUUID().toString();
                // The customer name fills both customer and matchcode, and the first phone number
                // fills telephone. Creator is taken by subquery from the users row for the current
                // user and client, and limit 1 keeps it to a single value. date, time1, time2 and
                // lastedit all get the local current time, and status starts as '0'.
                String sql = "Insert into services (client,uid,customerCnr,customer,telephone,matchcode,creator,date,time1,time2,status,lastedit) VALUES (" +
                        DatabaseUtils.sqlEscapeString(clientNr)+","+
                        DatabaseUtils.sqlEscapeString(uid)+","+
                        DatabaseUtils.sqlEscapeString(cCnr)+","+
                        DatabaseUtils.sqlEscapeString(cursorCustomer.getString(cursorCustomer.getColumnIndexOrThrow("name")))+","+
                        DatabaseUtils.sqlEscapeString(cursorCustomer.getString(cursorCustomer.getColumnIndexOrThrow("tel")))+","+
                        DatabaseUtils.sqlEscapeString(cursorCustomer.getString(cursorCustomer.getColumnIndexOrThrow("name")))+","+
                        "(Select name||' '||surname from users where cnr="+DatabaseUtils.sqlEscapeString(tools.getSettings("currentUser",MainActivity.context))+" and client = "+DatabaseUtils.sqlEscapeString(clientNr)+" limit 1),"+
                        "datetime('now','localtime'),"+
                        "datetime('now','localtime')," + //time 1, des neuen services soll mit dem aktuellen Stand der Uhrzeit voreingestellt werden
                        "datetime('now','localtime')," + //time2 des neuen service soll mit dem aktuellen Stand der Uhrzeit GLEICH voreingestellt werden
                        "'0',"+
                        "datetime('now','localtime')"+
                        ")";

                // The insert also runs through sqlquery, and the returned cursor is closed at once
                // because no result rows are needed.
                dbHelper.sqlquery(sql).close();

                dbHelper.close();
                // The listener can be null once the fragment is detached, so it is checked before
                // use.
                if (mListener != null) {
                    mListener.onServicesListClicked(uid);
                }
            }
        });

        return view;
    }

    /**
     * Implemented by the host activity; it receives the uid of the service that was just inserted.
     */
    public interface OnCustomerFragmentListener {
        void onServicesListClicked(String uid);
    }
}
