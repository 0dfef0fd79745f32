/*
 * Builds the login screen from the local database and logs a user in against it. onCreateView
 * reads three things for the stored client number: the users of that client, all rows of
 * clientsdb, and the single overview row that remembers the last user and an optionally saved
 * password. If that overview row is missing or duplicated it is recreated empty. Both spinners and
 * the login button read the two cursors that are kept open until onDestroyView. A successful login
 * updates the overview row, stores the current user and employee in the settings and replaces this
 * fragment with MainActivityFragment.
 */
package de.prilarex.kundendienst;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivityLoginFragment extends Fragment {

    /**
     * Reads and writes the key/value settings; "clientnr" from it picks the client in every query
     * of this fragment.
     */
    Tools tools = new Tools();
    private Button btnLogin;
    private TextView textViewVersion;
    private TextView textViewClient;
    private EditText editTextPasswort;
    private CheckBox checkBoxPasswortSave;
    private Spinner spnClients;
    private Spinner spnUsers;
    /**
     * Cnr of the last user from the overview row; on login it is overwritten with the cnr of the
     * selected spinner row.
     */
    private String userCnr = "";
    private String userPassword = "";
    /**
     * 1 means the overview row asked for the password to be prefilled; any other value leaves the
     * field empty.
     */
    private int userSavePassword = 0;
    private int overviewId = 0;
    View view;
    private DbAdapter dbHelper;
    /**
     * Kept open while the view exists, because the users adapter, the spinner listener and the
     * login button all read it by position; closed in onDestroyView.
     */
    private Cursor cursorNames;
    /**
     * Same lifetime as cursorNames; backs the client spinner and its listener.
     */
    private Cursor cursorClients;

    /**
     * Reused for both spinners, so after onCreateView it holds the clients adapter.
     */
    private SimpleCursorAdapter dataAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbHelper = new DbAdapter(getActivity());
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        MainActivity.currentFragment = "MainActivityLoginFragment";
        MainActivity.toolbarState = 1; //toolbar ausblenden

        ((MainActivity)getActivity()).toolBarRefresh();
        MainActivity.currentFragment = "MainActivityLoginFragment";

        //get View
        view = inflater.inflate(R.layout.fragment_main_login, container, false);

        // get the EditTexts and spinners
        editTextPasswort        = view.findViewById(R.id.login_password);
        checkBoxPasswortSave    = view.findViewById(R.id.login_password_save);
        spnUsers                = view.findViewById(R.id.login_name);
        spnClients              = view.findViewById(R.id.spinner_client);
        textViewClient          = view.findViewById(R.id.textViewClient);
        btnLogin                = view.findViewById(R.id.btn_Login);
        textViewVersion         = view.findViewById(R.id.login_version);
        textViewVersion.setText("4.24.09.08");

        //load data
        Cursor cursor;
        // Opened only for the three reads and the possible reset below; the cursors are used after
        // close() at the end of this block.
        dbHelper.open();
        cursorNames = dbHelper.sqlquery("Select *, name || ' ' || surname as fullname from users where client='"+ tools.getSettings("clientnr",MainActivity.context) +"' order by name asc");
        cursorClients = dbHelper.sqlquery("Select * from clientsdb order by client asc");
        cursor = dbHelper.sqlquery("Select * from overview where client='"+ tools.getSettings("clientnr",MainActivity.context) +"'");

        // Exactly one overview row per client is expected; zero or several rows fall through to
        // the reset branch.
        if (cursor.getCount()==1){
            userCnr         = cursor.getString(cursor.getColumnIndexOrThrow("lastuser"));
            userPassword    = cursor.getString(cursor.getColumnIndexOrThrow("password"));
            userSavePassword= cursor.getInt(cursor.getColumnIndexOrThrow("savepassword"));
            overviewId      = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        }else{
            //delete the overview entries of this client
            dbHelper.sqlquery("Delete from overview where client ='"+ tools.getSettings("clientnr",MainActivity.context) +"' or client=''").close();
            //insert client
            dbHelper.sqlquery("insert into overview (client) Values ('"+ tools.getSettings("clientnr",MainActivity.context) +"')").close();
        }

        dbHelper.close();
        cursor.close();

        // The password and checkbox are only restored when the saved flag is 1, so an unchecked
        // box at the last login leaves both empty.
        if (userSavePassword==1){
            editTextPasswort.append(userPassword);
            checkBoxPasswortSave.setChecked(true);
        }

        // List filling
        if (cursorNames.getCount()>0) {
            // The desired columns to be bound
            String[] from = { "fullname" };
            // the XML defined views which the data will be bound to
            int[] to = { android.R.id.text1 };

            // create the adapter using the cursor pointing to the desired data
            // as well as the layout information
            dataAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_spinner_item , cursorNames, from,to);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Assign adapter to Spinner
            spnUsers.setAdapter(dataAdapter);
            //set user if last user is set
            if (userCnr.length()>0) {
                // get the ID to reselect the elements
                cursorNames.moveToFirst();
                // Walks the users cursor to the row whose cnr matches the last user; cursor
                // position equals adapter position, so a match on the third row selects spinner
                // item 2.
                while (!cursorNames.isAfterLast()) {
                    if (userCnr.equals(cursorNames.getString(cursorNames.getColumnIndexOrThrow("cnr")))) {
                        spnUsers.setSelection(cursorNames.getPosition());
                        break;
                    } else {
                        cursorNames.moveToNext();
                    }
                }
            }
        }
        // set on item listener for dropdown list
        spnUsers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                // get the ID to reselect the elements
                cursorNames.moveToPosition(selectedItemPosition);
                // Moves cursorNames to the chosen row; setSelection gets back the same position,
                // so the spinner stays where the user put it.
                spnUsers.setSelection(cursorNames.getPosition());

            }
            public void onNothingSelected(AdapterView<?> parent) {
                // no action
            }
        });


        // fill the client list from the clients table
        if (cursorClients.getCount()>0) {
            // The desired columns to be bound
            String[] from = { "client" };
            // the XML defined views which the data will be bound to
            int[] to = { android.R.id.text1 };

            // create the adapter using the cursor pointing to the desired data
            // as well as the layout information
            dataAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_spinner_item , cursorClients, from,to);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Assign adapter to Spinner
            spnClients.setAdapter(dataAdapter);
            //set clientNr automatically if the table has one entry
            if (cursorClients.getCount()==1  ){
                // With only one client row, its client value is written as the default "clientnr",
                // so the reselect below always finds it.
                tools.updateSettings("clientnr",cursorClients.getString(cursorClients.getColumnIndexOrThrow("client")), getActivity());
            }
            // fetch the desired clientNr
            String clientNr = tools.getSettings("clientnr", getActivity());
            // reselect the desired clientNr
            if(clientNr.length()>0) {
                // get the ID to reselect the elements
                cursorClients.moveToFirst();
                // Same search as for the users: the first row whose client equals the stored
                // number is selected; if none matches, the spinner keeps its default position.
                while (!cursorClients.isAfterLast()) {
                    if (clientNr.equals(cursorClients.getString(cursorClients.getColumnIndexOrThrow("client")))) {
                        spnClients.setSelection(cursorClients.getPosition());
                        break;
                    } else {
                        cursorClients.moveToNext();
                    }
                }
            }
        }

        //hide client-list when just one client in the table
        if (cursorClients.getCount() > 1) {
            // The client choice is only shown when there are at least two clients; with one or
            // none the label and spinner are removed from the layout.
            textViewClient.setVisibility(View.VISIBLE);
            spnClients.setVisibility(View.VISIBLE);
        }else{
            textViewClient.setVisibility(View.GONE);
            spnClients.setVisibility(View.GONE);
        }

        // set on item listener for dropdown list
        spnClients.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                // get the ID to reselect the elements
                cursorClients.moveToPosition(selectedItemPosition);
                spnClients.setSelection(cursorClients.getPosition());
                //update default client
                String currentClient = tools.getSettings("clientnr",getActivity());
                if(cursorClients.getCount()!=0) {
                    // The value returned by updateSettings is compared with the setting read just
                    // before; only a change triggers mainRefresh, so reselecting the same client
                    // does nothing.
                    String newClient = tools.updateSettings("clientnr", cursorClients.getString(cursorClients.getColumnIndexOrThrow("client")), getActivity());
                    //refresh mainActivity if the value has changed to start the login-sync
                    if (!currentClient.equals(newClient)) {
                        ((MainActivity) getActivity()).mainRefresh();
                    }
                }

            }
            public void onNothingSelected(AdapterView<?> parent) {
                // no action
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without any users for this client there is nothing to check against, so the
                // login stops with a hint to refresh the user data first.
                if (cursorNames.getCount()==0){
                    Toast.makeText(view.getContext(), "Bitte aktualisieren Sie zuerst die Nutzerdaten", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Spinner position and cursor row line up because the adapter was built on this
                // same cursor.
                cursorNames.moveToPosition(spnUsers.getSelectedItemPosition());
                userCnr = cursorNames.getString(cursorNames.getColumnIndexOrThrow("cnr"));

                String password     = editTextPasswort.getText().toString();
                String savePassword = "0";
                if (checkBoxPasswortSave.isChecked()){
                    savePassword = "1";
                }
                dbHelper.open();
                //search user
                Cursor cursor = dbHelper.sqlquery("Select * from users where cnr = " + DatabaseUtils.sqlEscapeString(userCnr) + " and password=" + DatabaseUtils.sqlEscapeString(password)+" and client='"+ tools.getSettings("clientnr",getActivity()) +"'");
                // Any row matching cnr, password and client counts as a successful login.
                if (cursor.getCount()>0) {
                    //update overview
                    dbHelper.sqlquery("update  overview set client="+ DatabaseUtils.sqlEscapeString(tools.getSettings("clientnr",getActivity())) +
                            ",lastuser=" + DatabaseUtils.sqlEscapeString(userCnr)+
                            ",password=" + DatabaseUtils.sqlEscapeString(password) +
                            ",savepassword=" + DatabaseUtils.sqlEscapeString(savePassword) +
                            "where client ='"+ tools.getSettings("clientnr",getActivity()) +"'").close();
                    //save the active user
                    tools.updateSettings("currentUser",userCnr,getActivity());
                    // The employee number comes from the matched users row and is stored next to
                    // the user cnr.
                    tools.updateSettings("currentEmployee",cursor.getString(cursor.getColumnIndexOrThrow("employeecnr")),getActivity());
                    // hide keyboard
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is closed before the transaction so it does not stay over the
                    // next screen.
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    //go to mainfragment
                    MainActivityFragment fragment = new MainActivityFragment();
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.main_frame , fragment, "MainActivityFragment");
                    // Added to the back stack, so Back returns to this login screen.
                    fragmentTransaction.addToBackStack("MainActivityFragment");
                    fragmentTransaction.commit();
                } else {
                    // A wrong password, a wrong user or a user of another client all end here with
                    // the same message.
                    Toast.makeText(view.getContext(), "Login fehlgeschlagen", Toast.LENGTH_SHORT).show();
                }
                // Runs for both outcomes, so the query cursor and the database are closed after
                // every attempt.
                cursor.close();
                dbHelper.close();
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        // Set here as well as in onCreateView, so the activity sees this fragment as current from
        // the moment it is attached.
        MainActivity.currentFragment = "MainActivityLoginFragment";
        super.onAttach(context);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both cursors are queried again when the view is built again.
        cursorNames.close();
        cursorClients.close();
    }
}
