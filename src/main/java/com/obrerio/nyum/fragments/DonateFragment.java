/*
 * Shows a searchable grid of donation entries, built from a JSON array that is cached in
 * preferences and refreshed from a web service. While the fragment is resumed it listens to a
 * realtime-database value. When Main is not in maintenance mode and the preference manager reports
 * that value as changed, GetDonate downloads the list, caches it and, back on the main thread,
 * parses and shows it. Otherwise the cached JSON is shown, once per instance, guarded by loaded.
 * processJson fills the shared items list and populateViews then refreshes the grid; every call of
 * the first is followed by the second.
 */
package com.obrerio.nyum.fragments;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrerio.nyum.R;
import com.obrerio.nyum.activities.DonateActivity;
import com.obrerio.nyum.activities.Main;
import com.obrerio.nyum.adapters.GridViewAdapter;
import com.obrerio.nyum.common.HttpHandler;
import com.obrerio.nyum.common.ImageManager;
import com.obrerio.nyum.common.PreferenceManager;
import com.obrerio.nyum.common.Utils;
import com.obrerio.nyum.models.Info;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DonateFragment extends Fragment implements GridViewAdapter.GridViewClickItemListener {

    private GridView gridView;
    private TextView noInfo;
    /**
     * The adapter is built over this exact list in initViews, so processJson clears and refills it
     * in place instead of assigning a new list.
     */
    private ArrayList<Info> items;
    private GridViewAdapter adapter;
    private ImageView searchBtn;
    private EditText searchText;
    /**
     * The listener and the reference are set together in onResume and cleared in onPause, so a
     * null listener means a new subscription must be built.
     */
    private ValueEventListener listener;
    private DatabaseReference reference;
    /**
     * Set by populateViews. Once true, a database change that does not call for a download leaves
     * the grid alone instead of reparsing the cache.
     */
    private boolean loaded = false;
    private PreferenceManager pm;

    public DonateFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_donate, container, false);

        // Must exist before the offline branch below reads the cache and before onResume's
        // listener calls shouldUpdateDonate.
        pm = new PreferenceManager(getActivity());

        // Creates items and the adapter, which processJson and populateViews both use.
        initViews(v);

        // With no connection the cached JSON, if any, is shown at once; onResume still subscribes
        // to the database afterwards.
        if(!Utils.hasInternetConnection(getActivity())){
            Toast.makeText(getContext(), "Please try again when there is internet connection", Toast.LENGTH_SHORT).show();
            if(pm.getDonate() != null){
                processJson(pm.getDonate());
                populateViews();
            }
        }

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching here stops callbacks from starting downloads or touching views while paused.
        // Nulling both fields makes the next onResume build a fresh listener and reference.
        reference.removeEventListener(listener);
        listener = null;
        reference = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // True on the first resume and after every pause, so each resume gets a new listener.
        if(listener == null){
            listener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if(dataSnapshot.getValue() != null){
                        // The value's string form is what shouldUpdateDonate judges; a download
                        // starts only outside maintenance mode and when that check says yes.
                        if(!Main.isMaintenanceMode && pm.shouldUpdateDonate(dataSnapshot.getValue().toString())) {
                            new GetDonate().execute();
                        }else{
                            // Without a download the cache is parsed only if nothing has been
                            // shown yet.
                            if (!loaded) {
                                processJson(pm.getDonate());
                                populateViews();
                            }
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };

            if(reference != null) reference.addValueEventListener(listener);
        }

        // Subscribes to form_changes/donations/data. The realtime database reports the current
        // value soon after a listener is attached, so onDataChange runs on each resume even when
        // nothing changed.
        if(reference == null){
            reference =FirebaseDatabase.getInstance().getReference().child("form_changes").child("donations").child("data");
            reference.addValueEventListener(listener);
        }

        // Shows the cache right away instead of waiting for the database callback. A missing or
        // empty cache leaves items empty, so the no-info message appears.
        if(items.isEmpty()){
            processJson(pm.getDonate());
            populateViews();
        }
    }

    private void initViews(View v){
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The background is decoded sampled against the screen's width and height in pixels, not
        // at the drawable's full size.
        BitmapDrawable bitmapDrawable = new BitmapDrawable(ImageManager.decodeSampledBitmapFromResource(getResources(),R.drawable.bg_donations,metrics.widthPixels,metrics.heightPixels,1.0f));
        v.findViewById(R.id.main_frag).setBackground(bitmapDrawable);
        gridView = (GridView)v.findViewById(R.id.gridView);
        items = new ArrayList<Info>();
        adapter = new GridViewAdapter(getActivity(),this,items);
        gridView.setAdapter(adapter);

        noInfo = (TextView)v.findViewById(R.id.noInfo);

        searchText = (EditText)v.findViewById(R.id.searchText);
        searchBtn = (ImageView)v.findViewById(R.id.searchButton);

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on every keystroke with the raw text; the search button filters with
                // trimmed text instead.
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.getFilter().filter(searchText.getText().toString().trim());
                Utils.hideKeyboard(getActivity(),gridView);
            }
        });

        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search action reuses the button's handler and consumes the event;
                // other actions return false and keep their default handling.
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    searchBtn.performClick();
                    return true;
                }
                return false;
            }
        });
    }

    private void processJson(String result){
        try {
            // Null or empty input returns before the list is cleared, so a failed fetch keeps the
            // entries already shown.
            if(!TextUtils.isEmpty(result)) {
                // Cleared before parsing. If an entry throws, the catch below ends the loop, and
                // items keeps only the entries parsed before it.
                items.clear();
                JSONArray array = new JSONArray(result);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    String id = obj.getString("nid");
                    String organization = obj.getString("organization_name");
                    // The amount arrives as a string and is parsed, e.g. "1250.50" gives 1250.5. A
                    // non-numeric value throws and stops parsing like a JSON error.
                    double donation = Double.parseDouble(obj.getString("donation_raised"));
                    String description = obj.getString("field_detailed_description");
                    String img = obj.getString("field_organization_logo");
                    ArrayList<String> imgs = Utils.getImagesFromString(img);
                    // Keeps the first image found in the logo field; if none is found, the raw
                    // field text stays as the image.
                    if (imgs != null && imgs.size() > 0) img = imgs.get(0);
                    // The one image fills both image slots; the other fields are empty and the
                    // weight is 0.
                    Info info = new Info(id, organization, description, img, img, "", "", 0);
                    info.setDonation(donation);
                    items.add(info);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void populateViews(){
        if(items.size() > 0) hideNoInfo();
        else showNoInfo("No donation information available yet.");
        adapter.notifyDataSetChanged();
        // Re-runs the adapter's filter with an empty query after the change notice; any text left
        // in the search box is not applied to the new data.
        adapter.getFilter().filter("");
        gridView.invalidate();
        loaded = true;
    }

    public void showNoInfo(String text){
        noInfo.setText(text);
        noInfo.setVisibility(View.VISIBLE);
    }

    public void hideNoInfo(){
        noInfo.setVisibility(View.GONE);
    }

    @Override
    public void handleItemClick(Info info) {
        Intent i = new Intent(getActivity(),DonateActivity.class);
        // The detail screen receives the entry as its string form under the key "info".
        i.putExtra("info", info.toString());
        startActivity(i);
    }

    /**
     * Fetches the donation JSON off the main thread and hands the raw text to onPostExecute, which
     * parses it on the main thread.
     */
    private class GetDonate extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... arg0) {
            HttpHandler sh = new HttpHandler();
            String jsonStr = sh.makeServiceCall("https://api.app.example/api/v1/donations");
            if (jsonStr != null) {
                // Only a non-null response replaces the cache, so a failed call keeps the previous
                // copy for the offline and no-update paths.
                if(pm != null) pm.setDonate(jsonStr);
            } else {
                Log.e("NO: ", "Couldn't get JSON from server");
            }
            // Null is returned on failure; processJson then skips it.
            return jsonStr;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the main thread, which reads the grid's list, so the response is parsed into
            // it here. The grid is refreshed even when the fetch returned nothing.
            processJson(result);
            populateViews();
        }

    }
}
