/*
 * Shows market products in a RecyclerView and passes row taps and heart taps to a listener
 * supplied by the caller. Each row shows a title, a description, an image, a favourite count and a
 * heart that reflects whether the product is a favourite. The image comes from a drawable resource
 * when the item has a positive resource id. Otherwise it is loaded from the item's URL with
 * Picasso.
 */
package com.obrerio.nyum.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrerio.nyum.R;
import com.obrerio.nyum.models.RecyclerGeneralItem;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * recycler view adapter for market products
 */
public class RecyclerViewProductsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private final String TAG = this.getClass().getSimpleName();
    private Context mContext;

    /**
     * The caller's list, kept by reference, so changes to it show up after the caller notifies the
     * adapter.
     */
    private ArrayList<RecyclerGeneralItem> items;
    private RecyclerProductsAdapterClickItemListener listener;

    /**
     * Callbacks for a tap on the whole row and a tap on the heart; each receives the item bound to
     * that row.
     */
    public static interface RecyclerProductsAdapterClickItemListener {
        public void handleItemClick(RecyclerGeneralItem item);
        public void handleHeartClick(RecyclerGeneralItem item);
    }

    /**
     * The listener is called directly on each tap, so it must not be null by the time rows can be
     * tapped.
     */
    public RecyclerViewProductsAdapter(RecyclerProductsAdapterClickItemListener listener, ArrayList<RecyclerGeneralItem> items) {
        super();
        this.listener = listener;
        this.items = items;
    }

    //CREATE ITEM VIEW HOLDER
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Cached because setImageURL passes it to Picasso.
        mContext = parent.getContext();
        //inflate the required view
        switch (viewType){
            // Default falls through to case 0, so every view type inflates the product row.
            default:
            case 0:
                View view0 = LayoutInflater.from(mContext).inflate(R.layout.recycler_list_product_item, parent, false);
                return new ListContentHolder(view0);
        }
    }

    //BIND ITEM CONTENT VIEW HOLDER
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int pos) {
        switch (holder.getItemViewType()) {
            case 0:
            {
                if (holder instanceof ListContentHolder && items != null && items.size() > 0) {
                    //get object from index
                    final RecyclerGeneralItem item = items.get(pos);
                    ListContentHolder listContentHolder = (ListContentHolder) holder;
                    listContentHolder.setTitle(item.getTitle());
                    listContentHolder.setDesc(item.getDesc());
                    // A positive resource id wins; a zero or negative id falls back to the URL,
                    // and an empty URL shows the placeholder.
                    if (item.getImage() > 0){
                        listContentHolder.setImageResource(item.getImage());
                    }else{
                        listContentHolder.setImageURL(item.getImageUrl());
                    }

                     //ON CLICK
                    listContentHolder.getMain().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //pass on the click event to the listener
                            listener.handleItemClick(item);
                        }
                    });

                    // Count and heart state come from the item's product, so refreshing them
                    // requires the caller to update the product and rebind the row.
                    listContentHolder.setFavCounter(item.getProduct().getNumFav());
                    listContentHolder.setFavourited(item.getProduct().isFavourite());

                    //on heart click
                    listContentHolder.getFav().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.handleHeartClick(item);
                        }
                    });
                }
            }
            break;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    //VIEW HOLDER FOR CONTENT
    private class ListContentHolder extends RecyclerView.ViewHolder {

        private RelativeLayout main;
        private TextView title;
        private TextView desc;
        private ImageView image;
        private ImageView fav;
        private TextView favCounter;

        private ListContentHolder(View view) {
            super(view);
            main = (RelativeLayout) view.findViewById(R.id.main);
            title = (TextView) view.findViewById(R.id.productTitle);
            desc = (TextView) view.findViewById(R.id.productDescription);
            image = (ImageView) view.findViewById(R.id.image);
            fav= (ImageView) view.findViewById(R.id.imageFav);
            favCounter = (TextView) view.findViewById(R.id.favCounter);
        }

        private RelativeLayout getMain(){
            return main;
        }

        /**
         * A non-positive id shows the landscape placeholder instead.
         */
        private void setImageResource(int resId){
            if (resId > 0){
                image.setImageResource(resId);
            }else{
                image.setImageResource(R.drawable.placeholder_landscape);
            }
        }

        private void setImageURL(String url){
            if (!TextUtils.isEmpty(url)){
                // Both policies skip cached copies, so each bind loads the image again. The
                // placeholder stays until that load finishes.
                Picasso.with(mContext)
                        .load(url)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .placeholder(R.drawable.placeholder_landscape)
                        .into(image);
            }else{
                image.setImageResource(R.drawable.placeholder_landscape);
            }
        }

        private void setTitle(String text) {
            title.setText(text);
        }

        private void setDesc(String text) {
            desc.setText(text);
        }

        private void setFavCounter(int count) {
            favCounter.setText(String.valueOf(count));
        }

        /**
         * The Integer tag (1 or 0) records the shown state beside the drawable, so it can be read
         * from the view.
         */
        private void setFavourited(boolean isFavourited) {
            if (isFavourited){
                fav.setImageResource(R.drawable.btn_favourited);
                fav.setTag(1);
            }else{
                fav.setImageResource(R.drawable.btn_not_favorited);
                fav.setTag(0);
            }
        }

        private ImageView getFav(){
            return fav;
        }
    }
}
