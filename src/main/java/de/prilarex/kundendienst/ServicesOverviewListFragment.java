/*
 * Shows the services of the client stored in the settings as a tappable list read from the local
 * services table, and starts a cloud sync of the services when the fragment is created. onCreate
 * reads the client number that every query binds, and onCreateView builds the list through
 * displayListView. Each keystroke in the filter field reruns query with the typed text through the
 * adapter's FilterQueryProvider. A tapped row hands its uid to the hosting activity, which
 * onAttach requires to implement OnServicesListListener.
 */
package de.prilarex.kundendienst;

import android.app.Activity;
import android.app.Fragment;
import android.database.Cursor;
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
import android.widget.TextView;

/**
 * Lists the current client's services (number and date, customer, status), with a search bar that
 * filters the list as the user types. The services are fetched from the cloud when the list opens.
 */
public class ServicesOverviewListFragment extends Fragment {

    public DbAdapter dbHelper;
    public Cursor cursor;
    OnServicesListListener mListener;
    Tools tools = new Tools();
    private View view;
    private String clientNr;

    /**
     * rowid is aliased to _id because SimpleCursorAdapter needs that column; title joins cnr, two
     * spaces and the date as day.month.year.
     */
    private static final String SQL_SELECT = "Select rowid as _id, uid, cnr || '  ' || strftime('%d.%m.%Y',date) as title, customer, status from services where client=?";
    private static final String SQL_ORDER = " order by date desc";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here, before onCreateView runs, so the first query already binds it as the client
        // parameter.
        clientNr = tools.getSettings("clientnr", getActivity());
        //Downloading the services from cloud
        new Sync().SyncServices(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity.toolbarState = 4;
        MainActivity.currentFragment = "ServicesOverviewListFragment";
        ((MainActivity) getActivity()).toolBarRefresh();
        view = inflater.inflate(R.layout.fragment_general_list_with_searchbar, container, false);
        displayListView();
        return view;
    }

    public interface OnServicesListListener {
        void onServicesListClicked(String uid);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without the listener fails here at attach time with a message naming it,
            // rather than on the first tap.
            mListener = (OnServicesListListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement OnServicesListListener");
        }
    }

    public void onOverviewListItemClick(String uid) {
        if (mListener != null) {
            mListener.onServicesListClicked(uid);
        }
    }

    private Cursor query(String filter) {
        dbHelper = new DbAdapter(getActivity());
        dbHelper.open();
        // An empty filter gives "%%", which matches any non-null value, so the first list holds
        // every row of the client with at least one of the five searched columns set.
        String pattern = "%" + filter + "%";
        // The argument order follows the placeholders: the client first, then the same pattern
        // once for each of the five LIKE columns.
        Cursor result = dbHelper.mDb.rawQuery(SQL_SELECT + " AND (cnr LIKE ? or customer LIKE ? or matchCode LIKE ? or date LIKE ? or jobdescr LIKE ?)" + SQL_ORDER,
                new String[]{clientNr, pattern, pattern, pattern, pattern, pattern});
        result.moveToFirst();
        dbHelper.close();
        return result;
    }

    private void displayListView() {
        cursor = query("");

        String[] columns = new String[]{"title", "customer", "status"};
        int[] viewIds = new int[]{R.id.TextView1, R.id.TextView2, R.id.TextView3};

        final SimpleCursorAdapter dataAdapter = new SimpleCursorAdapter(getActivity(), R.layout.fragment_customers_selection_list_item, cursor, columns, viewIds, 0);
        // The status number is shown as its label.
        dataAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // Returning false leaves the title and customer views to the adapter's default
                // text binding.
                if (view.getId() != R.id.TextView3) {
                    return false;
                }
                ((TextView) view).setText(MainActivity.refreshStatus(cursor.getInt(columnIndex)));
                return true;
            }
        });
        ListView listView = view.findViewById(R.id.ListView);
        listView.setAdapter(dataAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
                // The adapter's getItem returns its cursor moved to that row, so uid is read from
                // the tapped service.
                Cursor serviceCursor = (Cursor) listView.getAdapter().getItem(position);
                onOverviewListItemClick(serviceCursor.getString(serviceCursor.getColumnIndexOrThrow("uid")));
            }
        });

        EditText myFilter = view.findViewById(R.id.ListFilter);
        myFilter.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                dataAdapter.getFilter().filter(s.toString());
            }
        });

        dataAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                // Runs for each filter request; the adapter swaps in the returned cursor, and the
                // field is updated so it refers to the list being shown.
                cursor = query(constraint.toString());
                return cursor;
            }
        });
    }
}
