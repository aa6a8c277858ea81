/*
 * Lists the schools whose school_type matches the "type" extra, sorted by title, with live text
 * filtering, and a tap opens ProductList for the chosen school. The data is a JSON array cached in
 * PreferenceManager. Offline, the cache is used directly. Online, a Firebase listener on
 * form_changes/schools/data decides on each change whether to download the array again through
 * GetSchools or reuse the cache. Every path ends with processJson rebuilding the shared items list
 * and populateViews refreshing the adapter and dismissing the progress dialog shown in onCreate,
 * while onResume attaches the listeners and onPause detaches them.
 */
package com.obrerio.nyum.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrerio.nyum.R;
import com.obrerio.nyum.adapters.RecyclerViewGeneralAdapter;
import com.obrerio.nyum.adapters.RecyclerViewListAdapter;
import com.obrerio.nyum.common.HttpHandler;
import com.obrerio.nyum.common.PreferenceManager;
import com.obrerio.nyum.common.Utils;
import com.obrerio.nyum.models.RecyclerGeneralItem;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchoolsActivity extends AppCompatActivity implements RecyclerViewGeneralAdapter.RecyclerAdapterClickItemListener {
    // JSON Node names
    private static final String ID = "nid";
    private static final String TITLE = "title";
    private static final String SCHOOL_TYPE = "school_type";

    // Members
    private PreferenceManager pm;
    private DatabaseReference reference;
    private ValueEventListener listener;
    /**
     * Static, so the last maintenance state seen is shared by every instance of this activity; the
     * maintenance callback compares against it to act only on a change.
     */
    public static boolean isMaintenanceMode;
    /**
     * Filled from the "type" extra; if the extra is missing it becomes null, String.equals(null)
     * is false, and processJson keeps no schools.
     */
    protected String TARGET_SCHOOL_TYPE = "";
    /**
     * Set by populateViews. While false, a listener event that skips the download still fills the
     * list from the cache; once true, such events leave the list alone.
     */
    private boolean loaded = false;

    // Views
    private ArrayList<RecyclerGeneralItem> items;
    private RecyclerView recyclerView;
    private RecyclerViewListAdapter adapter;
    private EditText searchText;
    private ImageView searchBtn;
    private TextView noTeams;

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_schools);

        TARGET_SCHOOL_TYPE = getIntent().getStringExtra("type");

        initViews();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading..");
        progressDialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (pm != null)
            pm.unregisterMaintenanceModeListener();
        // Also the database listener, which the next onResume attaches afresh.
        if (reference != null)
            reference.removeEventListener(listener);
        listener = null;
        reference = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        Utils.refreshDrawer(this, 0);

        pm = new PreferenceManager(this);

        pm.getMaintenanceMode(new PreferenceManager.MaintenanceModeListener() {
            @Override
            public void onChange(boolean maintenanceMode) {
                if (maintenanceMode) {
                    Toast.makeText(getApplicationContext(), "Server under maintenance", Toast.LENGTH_SHORT).show();
                }

                // Repeated notifications of an unchanged state only show the toast.
                if (SchoolsActivity.isMaintenanceMode != maintenanceMode) {
                    SchoolsActivity.isMaintenanceMode = maintenanceMode;

                    // When maintenance ends, the database listener is dropped and both fields
                    // cleared, so the next onResume attaches a fresh one whose first event
                    // re-evaluates the download.
                    if (!maintenanceMode) {
                        if (reference != null)
                            reference.removeEventListener(listener);
                        listener = null;
                        reference = null;
                    }
                }
            }
        });

        // Offline with no cache, only the toast appears and the list keeps whatever it held.
        if (!Utils.hasInternetConnection(this)) {
            if (pm.getSchools() != null) {
                processJson(pm.getSchools());
                populateViews();
            } else {
                Toast.makeText(getApplicationContext(), "Please try again when there is internet connection", Toast.LENGTH_SHORT).show();
            }
        } else {
            // After onPause both fields are null, so a fresh listener is built here and the block
            // below creates the reference and attaches it; this first branch attaches only when a
            // reference survived while the listener was cleared.
            if (listener == null) {
                listener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // GetSchools runs asynchronously, so the populateViews here shows the
                        // current items and onPostExecute later shows the downloaded ones.
                        if (!isMaintenanceMode && pm.shouldUpdateSchools(dataSnapshot.getValue().toString())) {
                            new GetSchools().execute();
                            populateViews();
                        } else {
                            if (!loaded) {
                                processJson(pm.getSchools());
                                populateViews();
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                    }
                };

                if (reference != null)
                    reference.addValueEventListener(listener);
            }

            if (reference == null) {
                reference = FirebaseDatabase.getInstance().getReference().child("form_changes").child("schools").child("data");
                reference.addValueEventListener(listener);
            }
        }

        // Fills the list from the cache when nothing is shown yet, whichever branch ran; with no
        // cache, processJson ignores the null input and the empty-list message appears.
        if (items.isEmpty()) {
            processJson(pm.getSchools());
            populateViews();
        }
    }

    // Subclass to do the network activity
    protected class GetSchools extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Creating service handler class instance
            HttpHandler sh = new HttpHandler();

            // Making a request to url and getting response
            final String jsonStr = sh.makeServiceCall("https://schools-api.example/api/v1/schools");

            if (jsonStr != null) {
                // The raw response is cached before parsing, so a later offline resume can rebuild
                // the list from it. The items are rebuilt on the UI thread, where the adapter
                // reads them, before onPostExecute shows them.
                if (pm != null)
                    pm.setSchools(jsonStr);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        processJson(jsonStr);
                    }
                });
            } else {
                // The cache and items stay untouched, and onPostExecute still redisplays the
                // current list.
                Log.e("NO: ", "Couldn't get JSON from server");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            populateViews();
        }
    }

    private void initViews() {
        // Setup the common views
        Utils.setUpCommonViews(this, getIntent().getStringExtra("title"), 2, R.drawable.bg_for_individual_teams);

        if (getActionBar() != null)
            getActionBar().hide();
        else if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        noTeams = (TextView) findViewById(R.id.noTeams);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        items = new ArrayList<>();
        adapter = new RecyclerViewListAdapter(this, items);
        recyclerView.setAdapter(adapter);

        searchText = (EditText) findViewById(R.id.searchText);
        searchBtn = (ImageView) findViewById(R.id.searchButton);

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Filters on every keystroke with the untrimmed text, while the button filters on
                // trimmed text and also hides the keyboard.
                adapter.getFilter().filter(charSequence);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adapter.getFilter().filter(searchText.getText().toString().trim());
                Utils.hideKeyboard(SchoolsActivity.this, recyclerView);
            }
        });
    }

    @Override
    public void handleItemClick(RecyclerGeneralItem item, int position) {
        Intent i = new Intent(this, ProductList.class);
        i.putExtra("name", item.getTitle());

        startActivity(i);
    }

    /**
     * Null or empty input leaves items untouched, while any other input clears them first.
     * Malformed JSON, a missing key or a non-numeric nid throws, and the catch keeps the items
     * added before it, unsorted.
     */
    private void processJson(String jsonStr) {
        try {
            if (!TextUtils.isEmpty(jsonStr)) {
                items.clear();

                JSONArray respArray = new JSONArray(jsonStr);

                for (int i = 0; i < respArray.length(); i++) {
                    JSONObject school = respArray.getJSONObject(i);

                    if (school.getString(SCHOOL_TYPE).equals(TARGET_SCHOOL_TYPE)) {
                        // The id passes through an int, so "042" is stored as "42".
                        int schoolId = Integer.parseInt(school.getString(ID));
                        // Titles may hold HTML entities; "&amp;" becomes "&".
                        String schoolName = Html.fromHtml(school.getString(TITLE)).toString();

                        items.add(new RecyclerGeneralItem(null, schoolName, String.valueOf(schoolId)));
                    }
                }

                if (items.size() > 0)
                    Collections.sort(items, new Comparator<RecyclerGeneralItem>() {
                        @Override
                        public int compare(RecyclerGeneralItem generalItem1, RecyclerGeneralItem generalItem2) {
                            // Compares lowercased titles: "apple" sorts before "Banana", whereas
                            // comparing the raw titles would put "Banana" first because uppercase
                            // letters sort lower.
                            return generalItem1.getTitle().toLowerCase().compareTo(generalItem2.getTitle().toLowerCase());
                        }
                    });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the empty-list message when items is empty, then resets the search. Clearing the text
     * fires onTextChanged with an empty filter, and the explicit filter("") repeats it so that a
     * field that was already empty also shows the full list.
     */
    private void populateViews() {
        if (items.size() > 0) {
            noTeams.setVisibility(View.GONE);
        } else {
            noTeams.setVisibility(View.VISIBLE);
        }

        adapter.notifyDataSetChanged();
        searchText.setText("");
        adapter.getFilter().filter("");
        searchText.clearFocus();

        loaded = true;

        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }
}
