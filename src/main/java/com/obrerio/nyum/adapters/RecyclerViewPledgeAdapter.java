/*
 * Shows pledges in a RecyclerView and narrows them with a case-insensitive text search. The
 * caller's list is kept as oriItems and copied into filteredItems, which is the list the adapter
 * counts and binds. ItemFilter scans oriItems in performFiltering; publishResults then swaps in
 * the matching list and redraws every row. Each row shows the pledge text in quotes, a background
 * colour chosen by row position, and either "Pledged today" or the date of the pledge.
 */
package com.obrerio.nyum.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrerio.nyum.R;
import com.obrerio.nyum.models.Pledge;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * recycler view adapter for pledges, filterable by pledge text
 */
public class RecyclerViewPledgeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
                                       implements Filterable {

    private final String TAG = this.getClass().getSimpleName();
    private Context mContext;

    //native items list
    private ArrayList<Pledge> oriItems;
    /**
     * Rows shown on screen; publishResults replaces the whole list rather than editing it in
     * place.
     */
    private ArrayList<Pledge> filteredItems;

    /**
     * One filter instance, returned by every call to getFilter.
     */
    private ItemFilter mFilter = new ItemFilter();

    /**
     * Colour resource ids cycled by row position, so row 5 gets index 5 % 4 = 1, which is green.
     */
    private int[] colours  = new int[] { R.color.blue, R.color.green, R.color.pink, R.color.yellow };

    /**
     * Keeps a reference to the caller's list, so later changes to it are seen by the next filter
     * pass. The shown rows get their own copy, so filtering never changes the caller's list.
     */
    public RecyclerViewPledgeAdapter(ArrayList<Pledge> items) {
        super();
        this.oriItems = items;
        filteredItems = new ArrayList<>();
        for (int i = 0; i<oriItems.size(); i++) {
            filteredItems.add(oriItems.get(i));
        }
    }

    //CREATE ITEM VIEW HOLDER
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Cached because setImageLayoutColor resolves colour ids through it, so binding relies on
        // a holder created here first.
        mContext = parent.getContext();
        //inflate the required view
        switch (viewType){
            // Default falls through to case 0, so every view type inflates the pledge row.
            default:
            case 0:
                View view0 = LayoutInflater.from(mContext).inflate(R.layout.recycler_list_pledge_item, parent, false);
                return new ListContentHolder(view0);
        }
    }

    //BIND ITEM CONTENT VIEW HOLDER
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int pos) {
        switch (holder.getItemViewType()) {
            case 0:
            {
                if (holder instanceof ListContentHolder && filteredItems != null && filteredItems.size() > 0) {
                    //get object from index
                    final Pledge pledge = filteredItems.get(pos);
                    ListContentHolder listContentHolder = (ListContentHolder) holder;

                    // set pledge
                    listContentHolder.setTitle(pledge.getPledge());

                    // Position is in the filtered list, so a pledge can change colour when the
                    // search text changes.
                    listContentHolder.setImageLayoutColor(colours[pos % colours.length]);

                    // set date
                    if (isToday(pledge.getWhen())){
                        listContentHolder.setWhen("Pledged today");
                    } else {
                        Date time = new Date(pledge.getWhen());
                        // Uses the device's default locale and time zone: a two-digit day, the
                        // short month name and a four-digit year.
                        listContentHolder.setWhen("Pledged on "+new SimpleDateFormat("dd MMM yyyy").format(time));
                    }
                }
            }
            break;
        }
    }

    /**
     * Both fields are read in the default time zone. The year must match as well, because the same
     * day of the year repeats every year.
     */
    public boolean isToday(long time){

        Calendar today = Calendar.getInstance();

        Calendar pledgeCal = Calendar.getInstance();
        pledgeCal.setTimeInMillis(time);

        if(today.get(Calendar.YEAR) == pledgeCal.get(Calendar.YEAR) &&
                today.get(Calendar.DAY_OF_YEAR)==pledgeCal.get(Calendar.DAY_OF_YEAR)) {
            return true;
        }
        else {
            return false;
        }

    }




    @Override
    public int getItemCount() {
        return  filteredItems.size();
    }

    //INITILIASE FILTER
    @Override
    public Filter getFilter() {
        return mFilter;
    }

    //FILTER CLASS TEXT INPUT LISTENER
    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Both sides are lower-cased, which makes the match case-insensitive. An empty
            // constraint keeps every pledge, because every string contains "".
            String filterString = constraint.toString().toLowerCase();
            //initialise results object
            FilterResults results = new FilterResults();

            //get the list from the adapter class
            final List<Pledge> list = oriItems;

            if (list != null) {
                int count = list.size();
                // Sized to the full list, since at most every pledge can match.
                final ArrayList<Pledge> nlist = new ArrayList<>(count);

                String filterableString;

                for (int i = 0; i < count; i++) {
                    filterableString = list.get(i).getPledge();
                    if (filterableString.toLowerCase().contains(filterString)) {
                        nlist.add(list.get(i));
                    }
                }
                //assign filtered list & size to results object
                results.values = nlist;
                // Keeps matches in their original order, so "tea" against ["Drink Tea", "Walk",
                // "teapot"] gives ["Drink Tea", "teapot"], count 2.
                results.count = nlist.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            //if the results are valid, assign the filtered list to adapter's list
            if (results != null) {
                // Only values is read here; the count is not used because getItemCount takes the
                // list's size.
                filteredItems = (ArrayList<Pledge>) results.values;
            }
            //notify dataset changed
            notifyDataSetChanged();
        }
    }

    //VIEW HOLDER FOR CONTENT
    public class ListContentHolder extends RecyclerView.ViewHolder {

        public RelativeLayout main;
        public RelativeLayout imageLayout;
        public TextView title;
        public TextView when;

        public ListContentHolder(View view) {
            super(view);
            main = (RelativeLayout) view.findViewById(R.id.main);
            imageLayout = (RelativeLayout) view.findViewById(R.id.imageLayout);
            title = (TextView) view.findViewById(R.id.title);
            when = (TextView) view.findViewById(R.id.when);
        }

        public RelativeLayout getMain(){
            return main;
        }

        public void setImageLayoutColor(int colorId) {
            // Uses the context cached in onCreateViewHolder; colorId must be a colour resource id,
            // not a colour value.
            imageLayout.setBackgroundColor(mContext.getResources().getColor(colorId));
        }

        /**
         * Trims the text, strips one leading and one trailing double quote, then wraps it in
         * quotes. Both "abc" and abc show as "abc". Null or empty text clears the view.
         */
        public void setTitle(String text) {
            if (!TextUtils.isEmpty(text)) {
                text = text.trim();
                if (text.startsWith("\"")){
                    text = text.substring(1);
                }
                if (text.endsWith("\"")){
                    text = text.substring(0, text.length()-1);
                }
                title.setText("\"" + text + "\"");
            } else {
                title.setText("");
            }
        }

        public void setWhen(String text){
            // Empty text leaves the old text in place, which on a recycled row would still be the
            // previous pledge's date.
            if (!TextUtils.isEmpty(text)) {
                when.setText(text);
            }
        }
    }
}
