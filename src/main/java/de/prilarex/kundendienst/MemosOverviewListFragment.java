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

public class MemosOverviewListFragment extends Fragment {

    public DbAdapter dbHelper;
    public Cursor cursor;
    // Container Activity must implement this interface
    OnMemosListListener mListener;
    private View view;
    private String clientNr;
    Tools tools = new Tools();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        clientNr = tools.getSettings("clientnr",getActivity());
        //Downloading all new Memo-elements from cloud
        ((MainActivity)getActivity()).syncMemos(true);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity.toolbarState = 8;
        MainActivity.currentFragment="MemosOverviewListFragment";
        ((MainActivity)getActivity()).toolBarRefresh();
        //get View
        view = inflater.inflate(R.layout.fragment_memo_selection_list, container, false);
        //show all data
        displayListView();
        return view;
    }


    public interface OnMemosListListener {
        void onMemosListClicked(long id);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mListener = (MemosOverviewListFragment.OnMemosListListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement OnMemosListListener");
        }
    }


    // Call Next Fragment
    public void onOverviewListItemClick(long id) {
        if (mListener != null) {
            mListener.onMemosListClicked(id);
        }
    }

    private void displayListView() {
        dbHelper = new DbAdapter(getActivity());

        dbHelper.open();
        cursor = dbHelper.sqlquery("Select rowid as _id,customer,jobNotes,strftime('%d.%m.%Y',date) as date from memos where status=0 and client='"+ clientNr +"' order by memos.date desc");
        dbHelper.close();
        // The desired columns to be bound
        String[] from = new String[] {"customer","jobNotes","date"};

        // the XML defined views which the data will be bound to
        int[] to = new int[] { R.id.memoSelectionListCustomer, R.id.memoSelectionListNotes, R.id.memoSelectionListDate};

        // create the adapter using the cursor pointing to the desired data
        // as well as the layout information

        final SimpleCursorAdapter dataAdapter = new SimpleCursorAdapter( getActivity(), R.layout.fragment_memo_selection_list_item, cursor, from, to,0 );

        ListView memosList = view.findViewById(R.id.memoListView);
        // Assign adapter to ListView
        memosList.setAdapter(dataAdapter);

        // sets the click listener for each list item
        memosList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
                onOverviewListItemClick(id);
            }
        });
        //SearchField get Text
        EditText myFilter = view.findViewById(R.id.MemoFilter);
        // On change Listener of the SearchField to create the filter by Text
        myFilter.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start,int before, int count) {
                dataAdapter.getFilter().filter(s.toString());
            }
        });
        // On Filter listener of the SearchField to do the filtering
        dataAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                dbHelper = new DbAdapter(getActivity());
                dbHelper.open();
                String pattern = DatabaseUtils.sqlEscapeString("%" + constraint + "%");
                cursor = dbHelper.sqlquery("Select rowid as _id,customer,jobNotes,strftime('%d.%m.%Y',date) as date from memos where status=0 and client='"+ clientNr +"' AND (customer LIKE " + pattern + " or date LIKE " + pattern + " or jobNotes LIKE "+ pattern + ") order by memos.date desc");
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
}
