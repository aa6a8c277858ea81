/*
 * Shows RecyclerGeneralItem titles as a searchable list of cards with a cycling background colour.
 * Taps are reported through the listener interface declared in RecyclerViewGeneralAdapter. The
 * constructor copies the given items into the displayed list that binding and the item count read.
 * ItemFilter matches titles against the original list and swaps the displayed list in
 * publishResults before a full redraw. mContext is taken from the parent when a holder is created
 * and is used later to resolve colours.
 */
package com.obrerio.nyum.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrerio.nyum.R;
import com.obrerio.nyum.models.RecyclerGeneralItem;

import java.util.ArrayList;
import java.util.List;

public class RecyclerViewListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    private final String TAG = this.getClass().getSimpleName();
    private Context mContext;
    private ArrayList<RecyclerGeneralItem> oriItems;    //Using two arrays because one serves as a copy (to filter from)
    private ArrayList<RecyclerGeneralItem> filteredItems;
    private RecyclerViewGeneralAdapter.RecyclerAdapterClickItemListener recyclerAdapterClickItemListener;
    private ItemFilter mFilter = new ItemFilter();
    private int[] colours = new int[]{R.color.blue, R.color.green, R.color.pink, R.color.yellow};

    public RecyclerViewListAdapter(RecyclerViewGeneralAdapter.RecyclerAdapterClickItemListener listener, ArrayList<RecyclerGeneralItem> items) {
        this.recyclerAdapterClickItemListener = listener;
        this.oriItems = items;

        // A separate list of the same objects, so replacing it during filtering leaves the
        // caller's list untouched.
        filteredItems = new ArrayList<>();

        for (int i = 0; i < items.size(); i++) {
            filteredItems.add(items.get(i));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();

        View view = LayoutInflater.from(mContext).inflate(R.layout.recycler_list_view_item, parent, false);
        return new ListContentHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof ListContentHolder) {
            if (filteredItems != null && filteredItems.size() > 0) {

                // Positions index the filtered list, whose size getItemCount reports.
                final RecyclerGeneralItem item = filteredItems.get(position);
                ListContentHolder listContentHolder = (ListContentHolder) holder;
                listContentHolder.setTitle(item.getTitle());
                // Uses the same four-colour cycle as the general adapter, but counts position
                // within the filtered list, so a card's colour can change after filtering.
                listContentHolder.setImageLayoutColor(colours[position % colours.length]);


                listContentHolder.getMain().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        recyclerAdapterClickItemListener.handleItemClick(item, position);
                    }
                });

            }
        }
    }

    @Override
    public int getItemCount() {
        return filteredItems.size();
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    public class ListContentHolder extends RecyclerView.ViewHolder {
        public RelativeLayout main;

        public RelativeLayout imageLayout;
        public TextView title;

        public ListContentHolder(View itemView) {
            super(itemView);

            main = itemView.findViewById(R.id.main);

            imageLayout = itemView.findViewById(R.id.imageLayout);
            title = itemView.findViewById(R.id.title);

        }

        public RelativeLayout getMain() {
            return main;
        }

        public void setImageLayoutColor(int colour) {
            imageLayout.setBackgroundColor(mContext.getResources().getColor(colour));
        }

        public void setTitle(String title) {
            // Set as plain text, unlike the general adapter, which parses titles as HTML.
            this.title.setText(title);
        }

    }

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Matches any title containing the query, ignoring case. An empty query matches every
            // title.
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            // Filtering always starts from the full original list, so a shorter query after a
            // longer one widens the results again.
            final List<RecyclerGeneralItem> list = oriItems;

            if (list != null) {
                int count = list.size();
                final ArrayList<RecyclerGeneralItem> nlist = new ArrayList<>(count);

                RecyclerGeneralItem item;

                for (int i = 0; i < count; i++) {
                    item = list.get(i);

                    if (item.getTitle().toLowerCase().contains(filterString)) {
                        nlist.add(list.get(i));
                    }
                }

                results.values = nlist;
                results.count = nlist.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (results != null) {
                // After the list is replaced, notifyDataSetChanged makes RecyclerView rebind every
                // visible card against the new positions.
                filteredItems = (ArrayList<RecyclerGeneralItem>) results.values;
            }

            notifyDataSetChanged();
        }
    }
}
