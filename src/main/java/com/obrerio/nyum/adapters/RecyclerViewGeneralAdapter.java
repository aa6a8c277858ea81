/*
 * Binds RecyclerGeneralItem entries to cards that show an HTML title and description, a picture
 * and a coloured image background, and passes taps to a listener with the item and its position.
 * The showTextBelowImage flag is fixed at construction. It chooses which of the card's two image
 * areas is visible and which one gets the picture, the colour and the overlay title. The context
 * used for Picasso and for colours is taken from the parent in onCreateViewHolder, which
 * RecyclerView calls before it binds that holder.
 */
package com.obrerio.nyum.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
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

public class RecyclerViewGeneralAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final String TAG = this.getClass().getSimpleName();
    private Context mContext;
    private ArrayList<RecyclerGeneralItem> items;
    private RecyclerAdapterClickItemListener recyclerAdapterClickItemListener;
    /**
     * Colour resource ids, handed out in turn by position.
     */
    private int[] colours = new int[]{R.color.blue, R.color.green, R.color.pink, R.color.yellow};
    /**
     * Stays true unless the three-argument constructor sets it.
     */
    private boolean showTextBelowImage = true;

    public RecyclerViewGeneralAdapter(RecyclerAdapterClickItemListener listener, ArrayList<RecyclerGeneralItem> items) {
        this.recyclerAdapterClickItemListener = listener;
        this.items = items;
    }

    public RecyclerViewGeneralAdapter(RecyclerAdapterClickItemListener listener, ArrayList<RecyclerGeneralItem> items, boolean showTextBelowImage) {
        this.recyclerAdapterClickItemListener = listener;
        this.items = items;
        this.showTextBelowImage = showTextBelowImage;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Kept for the holder methods, which use it for Picasso and to resolve colour resources.
        mContext = parent.getContext();

        View view = LayoutInflater.from(mContext).inflate(R.layout.recycler_list_item, parent, false);
        return new ListContentHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof ListContentHolder) {
            if (items != null && items.size() > 0) {
                final RecyclerGeneralItem item = items.get(position);

                ListContentHolder listContentHolder = (ListContentHolder) holder;
                listContentHolder.setTitle(item.getTitle());
                listContentHolder.setDesc(item.getDesc());
                // A positive drawable resource id takes priority over the URL. Otherwise the URL
                // is loaded. A recycled card may still be loading an earlier item's URL, which
                // would replace this item's picture when it arrives, so that load is cancelled.
                Picasso.with(mContext).cancelRequest(listContentHolder.image);
                Picasso.with(mContext).cancelRequest(listContentHolder.image2);
                if (item.getImage() > 0)
                    listContentHolder.setImageResource(item.getImage());
                else listContentHolder.setImageURL(item.getImageUrl());
                // Cycles through the four colours: position 5 gives 5 % 4 = 1, so green.
                listContentHolder.setImageLayoutColor(colours[position % colours.length]);


                listContentHolder.getMain().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Passes the item and the position captured when this card was bound.
                        recyclerAdapterClickItemListener.handleItemClick(item, position);
                    }
                });

            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Implementations get the tapped item and the position it was bound at.
     */
    public interface RecyclerAdapterClickItemListener {
        void handleItemClick(RecyclerGeneralItem item, int position);
    }

    public class ListContentHolder extends RecyclerView.ViewHolder {
        public RelativeLayout main;

        public RelativeLayout imageLayout;
        public RelativeLayout imageLayout2;

        public TextView title;
        public TextView desc;
        public TextView imageTitle;

        public ImageView image;
        public ImageView image2;


        public ListContentHolder(View itemView) {
            super(itemView);

            main = itemView.findViewById(R.id.main);

            imageLayout = itemView.findViewById(R.id.imageLayout);
            imageLayout2 = itemView.findViewById(R.id.imageLayout2);
            title = itemView.findViewById(R.id.title);
            desc = itemView.findViewById(R.id.desc);
            imageTitle = itemView.findViewById(R.id.imageTitle);

            image = itemView.findViewById(R.id.image);
            image2 = itemView.findViewById(R.id.image2);

        }

        public RelativeLayout getMain() {
            return main;
        }

        /**
         * Writes into the same image view that setImageURL and setImageLayoutColor choose for the
         * current flag. An id of zero or less puts the placeholder in both views.
         */
        public void setImageResource(int imageResource) {
            if (imageResource > 0) {
                if (showTextBelowImage)
                    image.setImageResource(imageResource);
                else image2.setImageResource(imageResource);
            } else {
                image.setImageResource(R.drawable.placeholder_portrait_tiles);
                image2.setImageResource(R.drawable.placeholder_portrait_tiles);
            }
        }

        public void setImageURL(String url) {
            // A null or empty URL puts the placeholder in both views, so a recycled card doesn't
            // keep an earlier picture.
            if (!TextUtils.isEmpty(url)) {

                // The placeholder shows while the picture loads and again on error. Both NO_CACHE
                // policies make each bind fetch the picture again instead of reading Picasso's
                // memory or disk cache.
                if (showTextBelowImage)
                    Picasso.with(mContext)
                            .load(url)
                            .error(R.drawable.placeholder_portrait_tiles)
                            .placeholder(R.drawable.placeholder_portrait_tiles)
                            .memoryPolicy(MemoryPolicy.NO_CACHE)
                            .networkPolicy(NetworkPolicy.NO_CACHE)
                            .into(image);
                else Picasso.with(mContext)
                        .load(url)
                        .error(R.drawable.placeholder_portrait_tiles)
                        .placeholder(R.drawable.placeholder_portrait_tiles)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .into(image2);

            } else {
                image.setImageResource(R.drawable.placeholder_portrait_tiles);
                image2.setImageResource(R.drawable.placeholder_portrait_tiles);
            }
        }

        public void setImageLayoutColor(int colour) {
            // getColor turns the resource id into a colour value, which goes to the image layout
            // that setTitle makes visible for the same flag.
            if (showTextBelowImage)
                imageLayout.setBackgroundColor(mContext.getResources().getColor(colour));
            else imageLayout2.setBackgroundColor(mContext.getResources().getColor(colour));
        }

        public void setTitle(String title) {
            // The title is parsed as HTML, so tags in it become styling rather than visible text.
            this.title.setText(Html.fromHtml(title));

            // Besides the text, this decides which image layout is visible. The other layout is
            // set INVISIBLE, which keeps its space in the card.
            if (showTextBelowImage) {
                imageLayout.setVisibility(View.VISIBLE);
                imageLayout2.setVisibility(View.INVISIBLE);
                imageTitle.setText(Html.fromHtml(title));
            } else {
                // Cleared so that a recycled card shows no title left from an earlier item.
                imageTitle.setText("");
                imageLayout.setVisibility(View.INVISIBLE);
                imageLayout2.setVisibility(View.VISIBLE);
            }
        }

        public void setDesc(String desc) {
            // The description is parsed as HTML too.
            this.desc.setText(Html.fromHtml(desc));

        }

    }
}
