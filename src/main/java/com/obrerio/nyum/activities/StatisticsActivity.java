/*
 * Shows donation and material-saving totals from the Firebase "statistics" node on a screen with a
 * drawer and a back button. initViews wires the views before setUpStatistics attaches a listener
 * that rewrites the three texts on every change, and onDestroy removes that listener from the same
 * path. Nothing is fetched when the device is offline at creation, and nothing later retries.
 */
package com.obrerio.nyum.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrerio.nyum.R;
import com.obrerio.nyum.common.ImageManager;
import com.obrerio.nyum.common.PreferenceManager;
import com.obrerio.nyum.common.Utils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.json.JSONObject;

public class StatisticsActivity extends AppCompatActivity {
    private ImageView drawer, back, bg;
    private TextView plastic, paper, donation;
    private ValueEventListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_statistics);

        if (getActionBar() != null)
            getActionBar().hide();
        else if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        initViews();

        setUpStatistics();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Utils.refreshDrawer(this, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The null check covers the offline case, where no listener was ever attached.
        if (listener != null)
            FirebaseDatabase.getInstance().getReference().child("statistics").removeEventListener(listener);
    }

    private void initViews() {
        PreferenceManager pm = new PreferenceManager(this);
        boolean isAnonUser = pm.isLoggedInAnonymously();

        drawer = (ImageView) findViewById(R.id.btnDrawer);
        back = (ImageView) findViewById(R.id.btnBack);
        bg = (ImageView) findViewById(R.id.bg);
        plastic = (TextView) findViewById(R.id.plasticTv);
        paper = (TextView) findViewById(R.id.paperTv);
        donation = (TextView) findViewById(R.id.donationTv);

        ((TextView) findViewById(R.id.title)).setText("STATISTICS");

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        bg.setImageBitmap(ImageManager.decodeSampledBitmapFromResource(getResources(), R.drawable.bg_stats, displayMetrics.widthPixels, displayMetrics.heightPixels, 1.0f));

        // The drawer icon reflects the anonymous or signed-in state, read once at creation.
        if (isAnonUser)
            drawer.setImageResource(R.drawable.drawer_offline);
        else
            drawer.setImageResource(R.drawable.drawer_online);

        Utils.initDrawer(this, drawer);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void setUpStatistics() {
        if (Utils.hasInternetConnection(this)) {
            // The listener stays attached until onDestroy, so every change under "statistics"
            // updates the texts.
            listener = FirebaseDatabase.getInstance().getReference().child("statistics").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    try {
                        // A donations value of 120 shows as "$120 raised". A missing child makes
                        // getValue() null, so toString throws, and the catch absorbs it before the
                        // material texts are touched.
                        donation.setText("$" + dataSnapshot.child("donations").getValue().toString() + " raised");

                        // The material child's string form is parsed as a JSON object. Each known
                        // key updates its text only when present, so Plastic 350 gives "350g
                        // saved" and a missing key leaves the previous text.
                        JSONObject materialJson = new JSONObject(dataSnapshot.child("material").getValue().toString());

                        if (materialJson.has("Plastic")) {
                            String plasticString = materialJson.getString("Plastic");

                            plastic.setText(plasticString + "g saved");
                        }

                        if (materialJson.has("Paperboard")) {
                            String paperboardString = materialJson.getString("Paperboard");

                            paper.setText(paperboardString + "g saved");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Cancelled reads are ignored, so the texts keep their last values.
                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }
}
