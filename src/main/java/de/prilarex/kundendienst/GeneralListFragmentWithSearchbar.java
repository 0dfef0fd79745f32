/*
 * Shows the rows of a caller-supplied SQL query in a list with a text filter and hands the chosen
 * row back to the host activity. newInstance packs the query parts and the column-to-view binding
 * into the arguments, onCreate unpacks them, and onCreateView builds the list through
 * displayListView. displayListView joins the base query, the current where part and the order
 * part, binds the result with a SimpleCursorAdapter, and wires the filter box to a
 * FilterQueryProvider that adds a LIKE test per column. A tap passes the row id to
 * OnGeneralListInteractionListener; in multi-choice mode the save action collects a cnr per
 * checked row for OnGeneralListMultipleChoiceInteractionListener.
 */
package de.prilarex.kundendienst;

import android.app.Activity;
import android.app.Fragment;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Switch;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

public class GeneralListFragmentWithSearchbar extends Fragment {
    /**
     * Keys shared by newInstance and onCreate; newInstance does not write the where, showSwitch or
     * multiChoice keys, so with its bundle they read as null, false and false.
     */
    private static final String ARG_CALLING_FRAGMENT = "callingFragment";
    private static final String ARG_RETURN_ARGUMENT = "returnArgument";
    private static final String ARG_SQL_QUERY = "sqlQuery";
    private static final String ARG_BOUND_COLUMNS = "boundColumns";
    private static final String ARG_BOUND_VIEWS = "boundViews";
    private static final String ARG_SQL_QUERY_WHERE = "sqlQueryWhere";
    private static final String ARG_SHOW_SWITCH = "showSwitch";
    private static final String ARG_SQL_QUERY_ORDER = "sqlQueryOrder";
    private static final String ARG_BOUND_MULTI_CHOICE = "multiChoice";
    View view;
    private String mCallingFragment;
    private String mReturnArgument;
    private String mSqlQuery;
    /**
     * Where part from the arguments; onCreate keeps it non-null so the string joins in
     * displayListView never insert the text "null".
     */
    private String mSqlQueryWhere="";
    private String[] mBoundColumns;
    private String mSqlQueryOrder;
    /**
     * View ids parallel to mBoundColumns; its length picks the row layout: exactly 2 gives the
     * two-line item layout, any other length gives the one-line layout.
     */
    private int[] mBoundViews;
    private boolean mShowSwitch=false;
    private boolean mMultiChoice=false;
    ListView listView;
    int layout_item;

    private OnGeneralListInteractionListener mListener;
    private OnGeneralListMultipleChoiceInteractionListener mListenerMC;
    private DbAdapter dbHelper;
    /**
     * Replaced on every displayListView call; the filter watcher reads this field, so it always
     * filters the current adapter.
     */
    private SimpleCursorAdapter dataAdapter;
    /**
     * Current list cursor; the filter provider also reassigns it, and displayListView closes
     * whatever it holds before querying again.
     */
    private Cursor cursor;
    private Toolbar toolbar;
    private int toolbarStateFragment;

    /**
     * The query is later built as sqlQuery + " " + where part + " " + sqlQueryOrder, and filtering
     * inserts " AND (...)" before the order part, so sqlQuery plus the where part must end in a
     * condition.
     */
    public static GeneralListFragmentWithSearchbar newInstance(String callingFragment, String returnArgument, String sqlQuery, String sqlQueryOrder, String[] boundColumns, int[] boundViews) {
        GeneralListFragmentWithSearchbar fragment = new GeneralListFragmentWithSearchbar();
        Bundle args = new Bundle();
        args.putString(ARG_CALLING_FRAGMENT, callingFragment);
        args.putString(ARG_RETURN_ARGUMENT, returnArgument);
        args.putString(ARG_SQL_QUERY, sqlQuery);
        args.putString(ARG_SQL_QUERY_ORDER, sqlQueryOrder);
        args.putStringArray(ARG_BOUND_COLUMNS, boundColumns);
        args.putIntArray(ARG_BOUND_VIEWS, boundViews);


        fragment.setArguments(args);
        return fragment;
    }

    public GeneralListFragmentWithSearchbar() {

    }

    /**
     * Where part in effect: mSqlQueryWhere normally, empty while the show-all switch is checked.
     */
    private String cSqlQueryWhere="";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every query field keeps its initial value.
        if (getArguments() != null) {
            mCallingFragment = getArguments().getString(ARG_CALLING_FRAGMENT);
            mReturnArgument = getArguments().getString(ARG_RETURN_ARGUMENT);
            mSqlQuery = getArguments().getString(ARG_SQL_QUERY);
            mSqlQueryOrder = getArguments().getString(ARG_SQL_QUERY_ORDER);
            mSqlQueryWhere = getArguments().getString(ARG_SQL_QUERY_WHERE);
            mBoundColumns = getArguments().getStringArray(ARG_BOUND_COLUMNS);
            mBoundViews = getArguments().getIntArray(ARG_BOUND_VIEWS);
            mShowSwitch = getArguments().getBoolean(ARG_SHOW_SWITCH);
            mBoundViews = getArguments().getIntArray(ARG_BOUND_VIEWS);
            mMultiChoice = getArguments().getBoolean(ARG_BOUND_MULTI_CHOICE);

            // A missing where part becomes empty, so displayListView joins only spaces in its
            // place.
            if(mSqlQueryWhere==null) mSqlQueryWhere="";
        }
        // The list starts filtered by the given where part, matching the unchecked switch.
        cSqlQueryWhere=mSqlQueryWhere;
        dbHelper = new DbAdapter(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        mCloud = menu.findItem(R.id.action_cloud_sync);
        mUpdateDownload = menu.findItem(R.id.action_get_update);
        mTakePicture = menu.findItem(R.id.action_main_take_picture);
        mSettings = menu.findItem(R.id.action_settings);
        mReset = menu.findItem(R.id.action_reset);
        mNew = menu.findItem(R.id.action_add);
        mDelete = menu.findItem(R.id.action_delete);
        mSave = menu.findItem(R.id.action_save);
        mChangeClient = menu.findItem(R.id.action_change_client);
        mForceUpdate=menu.findItem(R.id.action_force_update);
        mForceSyncBaseData=menu.findItem(R.id.action_force_sync_basedata);
        mForceSyncDataSet=menu.findItem(R.id.action_force_sync_dataset);
        mLockLocked=menu.findItem(R.id.action_lock_locked);
        mLockOpen=menu.findItem(R.id.action_lock_open);

    }

    /**
     * Filled by onCreateOptionsMenu and read by onPrepareOptionsMenu.
     */
    MenuItem mCloud;
    MenuItem mUpdateDownload;
    MenuItem mTakePicture;
    MenuItem mSettings;
    MenuItem mReset;
    MenuItem mNew;
    MenuItem mDelete;
    MenuItem mSave;
    MenuItem mChangeClient;
    MenuItem mForceUpdate;
    MenuItem mForceSyncBaseData;
    MenuItem mForceSyncDataSet;
    MenuItem mLockLocked;
    MenuItem mLockOpen;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false leaves every item unhandled here, so other handlers receive the
        // selection.
        return false;
    }

    /**
     * Shows the title "Auswahl" and hides all fourteen actions, so the selection screen offers no
     * other toolbar commands.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        toolbar.setSubtitle("");
        toolbar.setTitle("Auswahl");

        mCloud.setVisible(false);
        mUpdateDownload.setVisible(false);
        mTakePicture.setVisible(false);
        mSettings.setVisible(false);
        mReset.setVisible(false);
        mNew.setVisible(false);
        mDelete.setVisible(false);
        mSave.setVisible(false);
        mChangeClient.setVisible(false);
        mForceUpdate.setVisible(false);
        mForceSyncDataSet.setVisible(false);
        mForceSyncBaseData.setVisible(false);
        mLockLocked.setVisible(false);
        mLockOpen.setVisible(false);
    }

    Tools tools=new Tools();
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_general_list_with_searchbar, container, false);
        ((MainActivity) getActivity()).toolBarRefresh();

        switchShowAll = view.findViewById(R.id.SwitchShowAll);
        // The show-all switch is visible only when the showSwitch argument is true.
        if (mShowSwitch){switchShowAll.setVisibility(View.VISIBLE);} else{switchShowAll.setVisibility(View.GONE);}
        switchShowAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked drops the where part to show all rows, unchecked restores it; either way
                // the list is rebuilt.
                if (isChecked) {
                    cSqlQueryWhere = "";
                }else{
                    cSqlQueryWhere = mSqlQueryWhere;
                }
                displayListView();
            }
        });

        listView = view.findViewById(R.id.ListView);
        // displayListView reads listView and view, so both must be set before this call.
        displayListView();

        return view;
    }


    Switch switchShowAll=null;
    /**
     * Kept so the next displayListView can remove it before adding a new one.
     */
    private TextWatcher filterWatcher;

    ///////////////////////////////////
    ////////display Listenansicht

    private void displayListView() {
        // The previous list's cursor is closed; its adapter is replaced below.
        if (cursor != null) cursor.close();
        dbHelper.open();

        // With an empty where part the result is sqlQuery, two spaces and the order part; the
        // adapter needs an "_id" column in the result.
        cursor = dbHelper.sqlquery(mSqlQuery+" "+cSqlQueryWhere+" "+mSqlQueryOrder);
        dbHelper.close();
        // A binding of two views selects the two-line item layout.
        if (mBoundViews.length != 2) {
            layout_item = R.layout.fragment_general_list_item1;
        } else {
            layout_item = R.layout.fragment_general_list_item2;
        }

        // Flags 0 register no content observer, so the list changes only when a new cursor is set.
        dataAdapter = new SimpleCursorAdapter(getActivity(), layout_item, cursor, mBoundColumns, mBoundViews, 0);

        listView.setAdapter(dataAdapter);

        EditText myFilter = view.findViewById(R.id.ListFilter);
        // The watcher of a previous list is removed, so each text change filters once.
        myFilter.removeTextChangedListener(filterWatcher);
        myFilter.addTextChangedListener(filterWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The adapter's Filter calls runQuery below off the main thread and swaps the
                // returned cursor into the list.
                dataAdapter.getFilter().filter(s.toString());
            }
        });

        dataAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            public Cursor runQuery(CharSequence constraint) {

                // Builds one LIKE test per non-id column, e.g. columns _id, name, city and text x
                // give " AND (name LIKE '%x%'  OR city LIKE '%x%'  OR 1=0)"; the closing 1=0 ends
                // the last OR without changing the result.
                String nText=" ";
                // Column names come from the last cursor, which has the same columns as every
                // query this fragment runs; with no columns nText stays a single space and nothing
                // is filtered.
                if (cursor.getColumnCount() > 0) {
                    nText=" AND (";
                    // escape single quotes so the search text stays inside the SQL string literal
                    String searchText = constraint.toString().replace("'", "''");
                    for(int i = 0 ; i < cursor.getColumnCount();i++) {
                        if (cursor.getColumnName(i).equals("_id")==false) {
                            nText = nText + cursor.getColumnName( i) + " LIKE '%" + searchText + "%'  OR ";
                        }
                    }
                    nText=nText+"1=0)";
                }

                dbHelper.open();
                // The filtered cursor is also stored in the field, so the next filter and the next
                // displayListView see it.
                cursor = dbHelper.sqlquery(mSqlQuery+" "+cSqlQueryWhere+" "+nText+mSqlQueryOrder);
                dbHelper.close();
                return cursor;
            }
        });


        // Multi-choice mode uses the modal action mode: a long press starts it and later taps
        // toggle rows.
        if (mMultiChoice){
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

                @Override
                public void onItemCheckedStateChanged(ActionMode mode,
                                                      int position, long id, boolean checked) {
                    // Title and count refresh on every check change, e.g. three checked rows give
                    // "3 Ausgewählt".
                    mode.setTitle("Mehrfachauswahl");
                    mode.setSubtitle(String.valueOf(listView.getCheckedItemCount())+" Ausgewählt");
                    mode.setType(ActionMode.TYPE_PRIMARY);
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    MenuInflater inflater = mode.getMenuInflater();
                    // Inflates the multi_selection menu; returning true lets the mode start.
                    inflater.inflate(R.menu.multi_selection, menu);
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {


                    // False: the action menu is left unchanged.
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    // Only action_save does work; any clicked item returns true.
                    switch (item.getItemId()) {
                        case R.id.action_save: {
                            ArrayList<String> cnrList = new ArrayList<>();
                            int count = listView.getCount();
                            SparseBooleanArray checked = listView.getCheckedItemPositions();
                            for (int i = 0; i < count; i++) {
                                if(checked.get(i)){
                                    listView.setSelection(i);
                                    // The adapter id is the row's "_id", used here as the
                                    // employers rowid, so in this mode the list must come from
                                    // employers rowids.
                                    Long xid = listView.getItemIdAtPosition(i);



                                    dbHelper.open();
                                    Cursor xCursor = dbHelper.sqlquery("Select cnr from employers where client='"+tools.getSettings("clientnr",MainActivity.context)+"' and  rowid='" + xid + "'");
                                    dbHelper.close();

                                    // One cnr per checked row, in list order.
                                    cnrList.add(xCursor.getString(xCursor.getColumnIndexOrThrow("cnr")));
                                    xCursor.close();
                                }
                            }

                            // Unchecking every row empties the selection before the list is handed
                            // to the listener.
                            for (int i = 0; i < count; i++) {
                                listView.setItemChecked(i, false);
                            }
                            onClickListenerMC(cnrList);
                        }
                        break;
                    }
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {

                }


            });


            // A plain tap still returns a single id in multi-choice mode.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                    onClickListener(id);
                }
            });


            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> listView, View view, int position, long id) {

                    return true;
                }
            });
        }else{
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                    onClickListener(id);
                }
            });
        }
    }

    /**
     * Passes the tapped row's "_id" with the calling fragment name and return argument, so the
     * host can route the result back.
     */
    public void onClickListener(Long id){
        onDestroy();
        if (mListener != null) {
            mListener.onGeneralListInteraction(mCallingFragment,mReturnArgument,id);
        }
    }

    /**
     * Unlike onClickListener, the listener is called before onDestroy.
     */
    public void onClickListenerMC(ArrayList<String> id){
        if (mListenerMC != null) {
            Log.d("a","b");
            mListenerMC.onGeneralListInteractionMultipleChoice(mCallingFragment,mReturnArgument,id);
        }
        onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both casts share one try, so an activity implementing only one interface also throws,
        // with a message naming OnGeneralListInteractionListener either way.
        try {
            mListener = (OnGeneralListInteractionListener) activity;
            mListenerMC = (OnGeneralListMultipleChoiceInteractionListener) activity;
            }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnGeneralListInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Implemented by the host activity to receive the id of a single tapped row.
     */
    public interface OnGeneralListInteractionListener {

        void onGeneralListInteraction(String callingFragment, String returnArgument, Long id);
    }

    /**
     * Implemented by the host activity to receive the cnr values of all rows saved in multi-choice
     * mode.
     */
    public interface OnGeneralListMultipleChoiceInteractionListener {

        void onGeneralListInteractionMultipleChoice(String callingFragment, String returnArgument, ArrayList<String> cnrList);
    }
}
