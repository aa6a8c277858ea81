/*
 * Shows a searchable grid of Info entries, each cell with a thumbnail, a title and a donation
 * total, and reports taps to a listener. The constructor copies the given items into a second
 * list, and getView and the count methods read only that displayed list. ItemFilter searches the
 * untouched original, swaps in a new displayed list and asks the grid to redraw. Cells are
 * recycled through a ViewHolder kept in each view's tag.
 */
package com.obrerio.nyum.adapters;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrerio.nyum.R;
import com.obrerio.nyum.models.Info;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class GridViewAdapter extends BaseAdapter implements Filterable {
    private final String TAG = this.getClass().getSimpleName();
    private Activity activity;
    private ArrayList<Info> oriItems;    //Using two arrays because one serves as a copy (to filter from)
    private ArrayList<Info> filteredItems;
    private GridViewClickItemListener listener;
    private ItemFilter mFilter = new ItemFilter();

    /**
     * The pattern "0.00" always prints two decimals and no grouping separators, so 1234.5 becomes
     * "1234.50".
     */
    private DecimalFormat df;

    public GridViewAdapter(Activity activity, GridViewClickItemListener listener, ArrayList<Info> items) {
        this.activity = activity;
        this.listener = listener;
        this.oriItems = items;

        // A separate list holding the same Info objects, so replacing filteredItems in
        // publishResults never alters the caller's list.
        filteredItems = new ArrayList<>();

        df = new DecimalFormat("0.00");

        for (int i = 0; i < items.size(); i++) {
            filteredItems.add(items.get(i));
        }
    }

    @Override
    public int getCount() {
        return filteredItems.size();
    }

    @Override
    public Object getItem(int position) {
        // A position at or past the end of the displayed list gives null here, and id 0 in
        // getItemId, instead of throwing.
        return position < filteredItems.size() ? filteredItems.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position < filteredItems.size() ? Long.valueOf(filteredItems.get(position).getId()) : 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;

        if (view == null) { //Create the view if its null (ie. on scrolling or on view creation)
            view = LayoutInflater.from(activity).inflate(R.layout.grid_view_item, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();    //Else, reuse the holder stored in the view's tag
        }

        // Set on every bind, not only when the view is created, because a recycled view must
        // report the item now at this position.
        holder.getMain().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.handleItemClick(filteredItems.get(position));
            }
        });

        holder.setDonation(filteredItems.get(position).getDonation());
        holder.setTitle(filteredItems.get(position).getTitle());
        holder.setImage(filteredItems.get(position).getThumbnail());

        return view;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    public interface GridViewClickItemListener {
        void handleItemClick(Info info);
    }

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Lower-casing both the query and each title makes the match case-insensitive. An
            // empty query is contained in every title, so it brings back the full list.
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            // The search always starts from the original list, so each query begins with all items
            // rather than narrowing the last result. For example, typing "ab" and then "a" still
            // finds every title containing "a".
            final List<Info> list = oriItems;

            if (list != null) {
                int count = list.size();
                final ArrayList<Info> nlist = new ArrayList<>(count);

                Info info;

                for (int i = 0; i < count; i++) {
                    info = list.get(i);

                    if (info.getTitle().toLowerCase().contains(filterString)) {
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
                // The result list becomes the displayed list, and oriItems stays as it was for the
                // next query.
                filteredItems = (ArrayList<Info>) results.values;
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Caches the four child views of one inflated cell, so a reused view isn't searched again.
     */
    private class ViewHolder {
        private RelativeLayout main;
        private ImageView image;
        private TextView donationTV;
        private TextView title;

        public ViewHolder(View view) {
            main = (RelativeLayout) view.findViewById(R.id.main);
            title = (TextView) view.findViewById(R.id.title);
            donationTV = (TextView) view.findViewById(R.id.donationTv);
            image = (ImageView) view.findViewById(R.id.image);
        }

        public RelativeLayout getMain() {
            return main;
        }

        public void setTitle(String title) {
            // String.valueOf turns a null title into the text "null".
            this.title.setText(String.valueOf(title));
        }

        public void setImage(String imageUrl) {
            // With a null or empty URL nothing is loaded, and the ImageView keeps what it already
            // shows.
            if (!TextUtils.isEmpty(imageUrl)) {
                // Both cache policies are NO_CACHE, so each bind fetches the thumbnail again
                // instead of reading Picasso's memory or disk cache. If loading fails, the profile
                // drawable is shown.
                Picasso.with(activity).
                        load(imageUrl.trim()).
                        noFade().
                        memoryPolicy(MemoryPolicy.NO_CACHE).
                        networkPolicy(NetworkPolicy.NO_CACHE).
                        error(R.drawable.ic_profile).
                        into(image);
            }
        }

        public void setDonation(double amount) {
            // For example, 25 is shown as "$25.00 raised".
            donationTV.setText("$" + df.format(amount) + " raised");
        }
    }
}
