/*
 * Lists the signed-in user's pledges, newest first, from the node pledges/<uid>. setUp builds the
 * shared header through Utils.setUpCommonViews and then attaches a value listener. Each snapshot
 * becomes a new list of Pledge objects handed to populate, which sorts it and installs a fresh
 * adapter or shows the empty message. The reference and listener are kept in fields so onDestroy
 * can detach them from the same node.
 */
package com.obrerio.nyum.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obrerio.nyum.R;
import com.obrerio.nyum.adapters.RecyclerViewPledgeAdapter;
import com.obrerio.nyum.common.Utils;
import com.obrerio.nyum.models.Pledge;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PledgeHistory extends AppCompatActivity {

    /**
     * Built as a new list on every snapshot rather than cleared, so each adapter made in populate
     * keeps the list from its own pass.
     */
    private ArrayList<Pledge> pledges;
    private RecyclerView recyclerView;
    private RecyclerViewPledgeAdapter adapter;
    private TextView noPledge;
    private DatabaseReference reference;
    private ValueEventListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pledge_history);
        setUp();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        reference.removeEventListener(listener);
    }

    private void setUp() {
        // Header title, drawer slot and background come from the shared helper, and the action bar
        // is hidden afterwards.
        Utils.setUpCommonViews(this, "MY PLEDGE HISTORY", 4, R.drawable.bg_for_individual_teams);
        if (getActionBar() != null) {
            getActionBar().hide();
        } else if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        noPledge = (TextView) findViewById(R.id.noPledge);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(false);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        // Requires a signed-in Firebase user, since getUid is called on the current user directly.
        // The listener fires again on every change under that user's node, until onDestroy.
        reference = FirebaseDatabase.getInstance().getReference()
                .child("pledges")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid());
        listener = reference
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot ds) {
                        try {
                            if (ds != null && ds.getChildren() != null) {
                                pledges = new ArrayList<>();
                                for (DataSnapshot d : ds.getChildren()) {
                                    if (d != null) {
                                        // pledgeCreationDate is required. A missing or malformed
                                        // value throws, and only that entry is left out.
                                        try {
                                            long when = Long.valueOf(d.child("pledgeCreationDate").getValue().toString());
                                            // A missing pledgeText gives null text, but the entry
                                            // is still added. A value that is not a String throws
                                            // and drops the entry, the same as a bad date.
                                            String text = (String) d.child("pledgeText").getValue();
                                            pledges.add(new Pledge(text, when));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                // Runs once per snapshot, after every child has been read, so the
                                // list is sorted and shown as a whole.
                                populate();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

    }

    private void populate() {
        // A new adapter is set on every pass rather than notifying the old one. A null or empty
        // list clears the RecyclerView by setting a null adapter and shows noPledge.
        if (pledges != null && pledges.size() > 0) {
            noPledge.setVisibility(View.GONE);
            Collections.sort(pledges, new Comparator<Pledge>() {
                @Override
                public int compare(Pledge o1, Pledge o2) {
                    // Sorts newest first: comparing a pledge made at 100 with one made at 200
                    // returns 1, placing 200 ahead. Equal times return 0 and keep their order,
                    // since Collections.sort is stable.
                    if (o1.getWhen() < o2.getWhen()) {
                        return 1;
                    } else if (o1.getWhen() > o2.getWhen()) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });
            adapter = new RecyclerViewPledgeAdapter(pledges);
            recyclerView.setAdapter(adapter);
        } else {
            noPledge.setVisibility(View.VISIBLE);
            recyclerView.setAdapter(null);
        }
    }
}
