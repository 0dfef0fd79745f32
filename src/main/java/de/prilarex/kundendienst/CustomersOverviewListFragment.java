/*
 * Lists the current client's customers sorted by name, with a search field that narrows the list
 * as the user types. onCreateView inflates a generic list layout, and displayListView queries the
 * customers into a SimpleCursorAdapter that shows number, name and a combined address. Each
 * keystroke passes the typed text to the adapter's filter, whose FilterQueryProvider runs a new
 * query that matches it against several columns. Tapping a row passes its customer number to the
 * activity through OnCustomersListListener.
 */
package de.prilarex.kundendienst;

import android.app.Activity;
import android.app.Fragment;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class CustomersOverviewListFragment extends Fragment {

    public DbAdapter dbHelper;
    /**
     * Holds the cursor from the initial query, or from the most recent filter query, since each
     * one replaces it; onDestroyView closes it.
     */
    public Cursor cursor;
    OnCustomersListListener mListener;
    Tools tools = new Tools();
    String cSqlQuery = "";
    private View view;
    SwipeRefreshLayout pullToRefresh = null;
    SimpleCursorAdapter dataAdapter;
    private String clientNr;
    public CustomersOverviewListFragment() {    // Required empty public constructor
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        clientNr = tools.getSettings("clientnr",MainActivity.context);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Updates MainActivity's static toolbar state and fragment name before the toolbar
        // refresh.
        MainActivity.toolbarState = 0;
        MainActivity.currentFragment = "CustomersOverviewListFragment";
        ((MainActivity) getActivity()).toolBarRefresh();

        view = inflater.inflate(R.layout.fragment_general_list_with_searchbar, container, false);

        displayListView();
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnCustomersListListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement OnCustomersListListener");
        }
    }

    private void displayListView() {
        dbHelper = new DbAdapter(getActivity());
        dbHelper.open();
        // rowid is aliased as _id because SimpleCursorAdapter needs an _id column. The address
        // column joins street, a newline, the zip code and the town into one display value. The
        // adapter is closed right after the query while the returned cursor is kept for the list.
        cursor = dbHelper.sqlquery("Select rowid as _id, cnr, name as name, street || '\n' || zipcode || ' ' || town as address, tel from customers where client="+DatabaseUtils.sqlEscapeString(clientNr)+" order by customers.name asc");
        dbHelper.close();

        // Columns and view ids pair by index: cnr goes to TextView1, name to TextView2 and address
        // to TextView3.
        String[] columns = new String[]{"cnr", "name", "address"};
        int[] viewIds = new int[]{R.id.TextView1, R.id.TextView2, R.id.TextView3};

        // Flag 0 turns off automatic requerying, so the list changes only when the filter swaps in
        // a new cursor.
        final SimpleCursorAdapter dataAdapter = new SimpleCursorAdapter(getActivity(),R.layout.fragment_customers_selection_list_item, cursor, columns, viewIds, 0);
        ListView listView = view.findViewById(R.id.ListView);
        listView.setAdapter(dataAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
                // The adapter item is the cursor moved to the tapped position, so reading "cnr"
                // returns that row's number.
                Cursor customerListCursor = (Cursor) listView.getAdapter().getItem(position);
                String sCnr = customerListCursor.getString(customerListCursor.getColumnIndex("cnr"));
                onOverviewListItemClick(sCnr);
            }
        });

        EditText myFilter = view.findViewById(R.id.ListFilter);
        myFilter.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering runs asynchronously: runQuery executes on a worker thread, and its
                // cursor then replaces the adapter's cursor.
                dataAdapter.getFilter().filter(s.toString());
            }
        });

        dataAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                // Each filter run creates a new DbAdapter and overwrites both the dbHelper and
                // cursor fields.
                dbHelper = new DbAdapter(getActivity());
                dbHelper.open();
                // Single quotes are doubled so the typed text stays inside the SQL string literals
                String filter = constraint.toString().replace("'", "''");
                // LIKE with % on both sides matches the text anywhere in cnr, name, street, zip
                // code, town or tel. For example, "ber" matches the town "Berlin". An empty filter
                // matches every row of the client.
                cursor = dbHelper.sqlquery("Select rowid as _id, cnr, name as name, street || '\n' || zipcode || ' ' || town as address, tel from customers where  client="+DatabaseUtils.sqlEscapeString(clientNr)+" AND (cnr LIKE '%" + filter + "%' or name LIKE '%" + filter + "%' or street LIKE '%" + filter + "%' or zipcode LIKE '%" + filter + "%' or town LIKE '%" + filter + "%' or tel LIKE '%" + filter + "%') order by customers.name asc");
                dbHelper.close();
                return cursor;
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The list's cursor is queried again when the view is built again.
        if (cursor != null) cursor.close();
    }

    /**
     * Forwards the tapped customer number only while a listener is attached.
     */
    public void onOverviewListItemClick(String cnr) {
        if (mListener != null) {
            mListener.onCustomersListClicked(cnr);
        }
    }

    /**
     * Implemented by the host activity to open the tapped customer.
     */
    public interface OnCustomersListListener {
        void onCustomersListClicked(String cnr);
    }

}
