/*
 * Shows a fixed two-row list, primary and secondary schools, and opens SchoolsActivity for the
 * tapped row with the school type and the row title as extras. The fragment itself is the
 * adapter's click listener, so taps come back to handleItemClick.
 */
package com.obrerio.nyum.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obrerio.nyum.R;
import com.obrerio.nyum.activities.SchoolsActivity;
import com.obrerio.nyum.adapters.RecyclerViewGeneralAdapter;
import com.obrerio.nyum.models.RecyclerGeneralItem;

import java.util.ArrayList;

public class TeamFragment extends Fragment implements RecyclerViewGeneralAdapter.RecyclerAdapterClickItemListener {
    private RecyclerView recyclerView;
    private RecyclerViewGeneralAdapter adapter;
    private ArrayList<RecyclerGeneralItem> items;

    public TeamFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_team, container, false);

        initData(view);
        return view;
    }

    private void initData(View view) {
        // The list is rebuilt on each view creation. handleItemClick later matches on the title
        // text, so changing a title here changes the type passed on.
        items = new ArrayList<>();
        items.add(new RecyclerGeneralItem(R.drawable.ic_pri_school, "PRIMARY SCHOOLS", "List of primary schools participating in NYUM."));
        items.add(new RecyclerGeneralItem(R.drawable.ic_sec_school, "SECONDARY SCHOOLS", "List of secondary schools participating in NYUM."));

        adapter = new RecyclerViewGeneralAdapter(this, items, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(false);
        recyclerView.setFocusable(false);
        // Vertical scrolling is turned off in the layout manager, so the rows never scroll on
        // their own inside the fragment layout.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        recyclerView.setAdapter(adapter);
        // Multi-touch is not split between rows, so two rows cannot take taps at the same moment.
        recyclerView.setMotionEventSplittingEnabled(false);
    }

    @Override
    public void handleItemClick(RecyclerGeneralItem item, int index) {
        Intent i = new Intent(getContext(), SchoolsActivity.class);
        // Only a title starting with SECONDARY maps to "Secondary School". Every other title, the
        // primary one included, maps to "Primary School".
        i.putExtra("type", item.getTitle().startsWith("SECONDARY") ? "Secondary School" : "Primary School");
        i.putExtra("title", item.getTitle().trim());
        startActivity(i);
    }
}
