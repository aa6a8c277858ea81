/*
 * Shows general information entries in a non-scrolling list, built from JSON that is cached in
 * preferences and refreshed from a web service when a realtime-database value reports a change.
 * onResume subscribes to that value. onDataChange either starts GetInfo, which caches the response
 * and then parses and shows it on the main thread, or shows the cached JSON once. processJson
 * fills infoList with full Info records, and populateViews turns them into display rows under a
 * new adapter. A tapped row's position selects the matching infoList record for the detail screen.
 */
package com.obrerio.nyum.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.obrerio.nyum.R;
import com.obrerio.nyum.activities.InfoActivity;
import com.obrerio.nyum.activities.Main;
import com.obrerio.nyum.adapters.RecyclerViewGeneralAdapter;
import com.obrerio.nyum.common.HttpHandler;
import com.obrerio.nyum.common.PreferenceManager;
import com.obrerio.nyum.common.Utils;
import com.obrerio.nyum.models.Info;
import com.obrerio.nyum.models.RecyclerGeneralItem;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoFragment extends Fragment implements RecyclerViewGeneralAdapter.RecyclerAdapterClickItemListener {

    private RecyclerViewGeneralAdapter adapter;
    /**
     * Display rows rebuilt from infoList on each populateViews, one row per record in the same
     * order.
     */
    private ArrayList<RecyclerGeneralItem> items;
    private RecyclerView recyclerView;
    private TextView noInfo;
    private DatabaseReference reference;
    private ValueEventListener listener;
    /**
     * Set by populateViews; once true, a database change with no download due leaves the list as
     * it is.
     */
    private boolean loaded = false;
    private PreferenceManager pm;
    /**
     * Full records that handleItemClick indexes by the tapped position.
     */
    private ArrayList<Info> infoList = new ArrayList<>();

    public InfoFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_info, container, false);
        // Runs before pm exists, which is fine because initViews only sets up views and the
        // adapter.
        initViews(v);

        // Must exist before the offline branch reads the cache and before the listener calls
        // shouldUpdateInfo.
        pm = new PreferenceManager(getActivity());

        // With no connection the cached JSON, if any, is shown at once; onResume still subscribes
        // afterwards.
        if(!Utils.hasInternetConnection(getActivity())){
            Toast.makeText(getActivity(), "Please try again when there is internet connection", Toast.LENGTH_SHORT).show();
            if(pm.getInfo() != null){
                processJson(pm.getInfo());
                populateViews();
            }
        }

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching stops downloads and view updates while paused. Nulling both fields makes
        // onResume build a new listener and reference.
        reference.removeEventListener(listener);
        listener = null;
        reference = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(listener == null){
            listener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if(dataSnapshot.getValue() != null){
                        // The value's string form is passed to shouldUpdateInfo; a download starts
                        // only outside maintenance mode and when that check says yes.
                        if(!Main.isMaintenanceMode && pm.shouldUpdateInfo(dataSnapshot.getValue().toString())) {
                            new GetInfo().execute();
                        }else{
                            // Without a download the cache is parsed only if nothing has been
                            // shown yet.
                            if (!loaded) {
                                processJson(pm.getInfo());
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

        if(reference == null){
            // Subscribes to form_changes/informationNYUM/data. The database reports the current
            // value soon after attaching, so onDataChange runs on every resume.
            reference =FirebaseDatabase.getInstance().getReference().child("form_changes").child("informationNYUM").child("data");
            reference.addValueEventListener(listener);
        }

        // Shows the cache without waiting for the callback; a missing or empty cache leads to the
        // no-info message.
        if(items.isEmpty()){
            processJson(pm.getInfo());
            populateViews();
        }
    }

    private void initViews(View v){
        recyclerView = (RecyclerView)v.findViewById(R.id.recyclerView);
        items = new ArrayList<RecyclerGeneralItem>();
        noInfo = (TextView)v.findViewById(R.id.noInfo);
        adapter = new RecyclerViewGeneralAdapter(this,items,false);
        recyclerView.setHasFixedSize(false);
        recyclerView.setFocusable(false);
        // The layout manager refuses vertical scrolling, so the list itself never scrolls.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()){
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });

        recyclerView.setAdapter(adapter);
        // Touches are not split between rows, so a second finger does not start a separate touch
        // on another row.
        recyclerView.setMotionEventSplittingEnabled(false);
    }

    private void processJson(String result){
        try{
            // Null or empty input returns before infoList is cleared, so a failed fetch keeps the
            // records already held.
            if(!TextUtils.isEmpty(result)) {
                // Cleared before parsing. A missing key or a non-integer Weight throws a
                // JSONException; the catch below ends the loop, and only records parsed before it
                // remain.
                infoList.clear();
                JSONArray array = new JSONArray(result);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);

                    String id = obj.getString("ID");
                    String title = obj.getString("Title");
                    String description = obj.getString("Text_Description");
                    String image = obj.getString("Thumbnail_Image");
                    String mainImage = obj.getString("Main_Image");
                    String suppImages = obj.getString("Supporting_Images");
                    String videoLink = obj.getString("Video_Link");
                    int weight = obj.getInt("Weight");
                    infoList.add(new Info(id,title,description,image,mainImage,suppImages,videoLink, weight));
                }
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void populateViews(){
        items.clear();
        // The old adapter is detached while the rows are rebuilt, and a new one is attached below;
        // each refresh discards the previous adapter.
        recyclerView.setAdapter(null);
        for(Info info: infoList){
            ArrayList<String>imgs = Utils.getImagesFromString(info.getThumbnail());
            String img = "";
            // Uses the first image found in the thumbnail field, or an empty string when none is
            // found.
            if(imgs != null && imgs.size() > 0) img = imgs.get(0);
            items.add(new RecyclerGeneralItem(img,info.getTitle(),info.getDescription()));
        }

        if(items.size() > 0) hideNoInfo();
        else showNoInfo("No NYUM information available yet.");
        // The new adapter wraps the same items list that was just refilled.
        adapter = new RecyclerViewGeneralAdapter(this,items,false);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        recyclerView.invalidate();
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
    public void handleItemClick(RecyclerGeneralItem item, int position) {
        Intent i = new Intent(getContext(), InfoActivity.class);
        // The position is valid for infoList because populateViews builds one row per record, in
        // the same order.
        i.putExtra("info", infoList.get(position).toString());
        startActivity(i);
    }

    /**
     * Fetches the information JSON off the main thread and returns the raw text for onPostExecute.
     */
    private class GetInfo extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... arg0) {
            HttpHandler sh = new HttpHandler();
            String jsonStr = sh.makeServiceCall("https://api.app.example/api/v1/information");
            if (jsonStr != null) {
                // Only a non-null response replaces the cache, so a failed call keeps the previous
                // copy.
                if(pm != null) pm.setInfo(jsonStr);
            } else {
                Log.e("NO: ", "Couldn't get JSON from server");
            }

            // Null is returned on failure; processJson then skips it.
            return jsonStr;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the main thread, which reads infoList for the rows and their taps, so the
            // response is parsed into it here. The rows are rebuilt even when the fetch failed;
            // the previous infoList is shown then.
            processJson(result);
            populateViews();
        }

    }
}
