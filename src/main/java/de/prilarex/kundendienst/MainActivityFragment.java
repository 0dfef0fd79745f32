/*
 * Home screen fragment: three buttons each replace the main frame with an overview list fragment
 * and push it on the back stack, and the company logo, stored as Base64 text in company_info for
 * the current client, is decoded and shown. onCreate creates the DbAdapter and reads the client
 * number; onCreateView sets MainActivity's static currentFragment and toolbarState before calling
 * toolBarRefresh. mainRefresh fills mitcnr and mitname either from the overview row or from a
 * summary of the selected employees.
 */
package de.prilarex.kundendienst;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

public class MainActivityFragment extends Fragment {
    /**
     * Set by mainRefresh: the overview row's employee number and name, or an empty number with a
     * summary text.
     */
    private String mitcnr = "";
    private String mitname = "";
    private Toolbar toolbar;
    private int newUpdate;
    private String salaryTypeCnr;
    private String salaryTypeName;
    private String salaryTypeLcnr;
    private String jobCnr;
    private String jobName;
    private String jobGroupCnr;
    ImageView imageViewCompanyLogo;
    Bitmap companyLogoBitmap;
    View view;

    private DbAdapter dbHelper;
    Tools tools = new Tools();
    /**
     * Read once in onCreate and used by mainRefresh; onCreateView reads the setting again for its
     * own query.
     */
    private String clientNr = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dbHelper = new DbAdapter(getActivity());
        clientNr = tools.getSettings("clientnr", MainActivity.context);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Set before toolBarRefresh so that call sees this fragment's name and state.
        MainActivity.currentFragment = "MainActivityFragment";
        MainActivity.toolbarState = 2;

        ((MainActivity) getActivity()).toolBarRefresh();

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_main, container, false);


        Button button = view.findViewById(R.id.btn_memos);
        // Each click creates a new fragment and adds the transaction to the back stack under its
        // tag, so Back returns to this screen; the other two buttons work the same way.
        button.setOnClickListener(new View.OnClickListener() {
            MemosOverviewListFragment fragment;
            FragmentTransaction transaction;

            @Override
            public void onClick(View v) {
                fragment = new MemosOverviewListFragment();
                transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.main_frame, fragment, "MemosOverviewListFragment");
                transaction.addToBackStack("MemosOverviewListFragment");
                transaction.commit();
            }
        });

        button = view.findViewById(R.id.btn_services);
        button.setOnClickListener(new View.OnClickListener() {
            ServicesOverviewListFragment fragment;
            FragmentTransaction transaction;

            @Override
            public void onClick(View v) {
                fragment = new ServicesOverviewListFragment();
                transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.main_frame, fragment, "ServicesOverviewListFragment");
                transaction.addToBackStack("ServicesOverviewListFragment");
                transaction.commit();
            }
        });
        button = view.findViewById(R.id.btn_base_data);
        button.setOnClickListener(new View.OnClickListener() {
            CustomersOverviewListFragment fragment;
            FragmentTransaction transaction;

            @Override
            public void onClick(View v) {
                fragment = new CustomersOverviewListFragment();
                transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.main_frame, fragment, "CustomersOverviewListFragment");
                transaction.addToBackStack("CustomersOverviewListFragment");
                transaction.commit();
            }
        });

        dbHelper.open();
        // Only the row the cursor stands on is read.
        Cursor cursor_company_info = dbHelper.sqlquery("Select * from company_info where client='" + tools.getSettings("clientnr", MainActivity.context) + "'");
        if (cursor_company_info.getCount() > 0) {
            String image_string = cursor_company_info.getString(cursor_company_info.getColumnIndexOrThrow("logo"));
            // An empty logo leaves the image view as the layout defines it.
            if (image_string.length() > 0) {
                byte[] imageBytes = Base64.decode(cursor_company_info.getString(cursor_company_info.getColumnIndexOrThrow("logo")), Base64.DEFAULT);
                // If the decoded bytes are not an image, decodeByteArray returns null and the view
                // shows no picture.
                companyLogoBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                imageViewCompanyLogo = view.findViewById(R.id.imageViewCompanyLogo);
                imageViewCompanyLogo.setImageBitmap(companyLogoBitmap);
            }
        }
        dbHelper.close();
        cursor_company_info.close();

        return view;
    }

    /**
     * Replaces the adapter from onCreate with a new one. With no selected employees the overview
     * row supplies number and name; otherwise the name is the first selected by name order plus
     * the rest counted, e.g. three selected with first name A gives "A und 2 weitere" and an empty
     * number.
     */
    private void mainRefresh() {
        dbHelper = new DbAdapter(getActivity());
        dbHelper.open();
        Cursor c = dbHelper.sqlquery("Select * from overview where client='" + clientNr + "'");
        Cursor cursorSelected = dbHelper.sqlquery("Select name from employers where selected='1' and client='" + clientNr + "' order by name");
        if (cursorSelected.getCount() == 0) {
            mitcnr = c.getString(c.getColumnIndexOrThrow("mitcnr"));
            mitname = c.getString(c.getColumnIndexOrThrow("mitname"));
        } else {
            mitcnr = "";
            mitname = cursorSelected.getString(cursorSelected.getColumnIndexOrThrow("name")) + " und " + (cursorSelected.getCount() - 1) + " weitere";
        }
        c.close();
        cursorSelected.close();


        dbHelper.close();
        dbHelper.close();
    }


}
