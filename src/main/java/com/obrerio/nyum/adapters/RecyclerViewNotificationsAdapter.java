/*
 * Lists notifications with an HTML title and description and an unread marker, and forwards taps
 * and long presses to a listener. setNotifications swaps in a whole new list and redraws. Binding
 * always reads the list that is current at that moment.
 */
package com.obrerio.nyum.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrerio.nyum.R;
import com.obrerio.nyum.models.Notification;

import java.util.ArrayList;

public class RecyclerViewNotificationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final String TAG = this.getClass().getSimpleName();
    private Context mContext;
    private ArrayList<Notification> items;
    private RecyclerViewNotificationsAdapterClickListener listener;

    public RecyclerViewNotificationsAdapter(RecyclerViewNotificationsAdapterClickListener listener, ArrayList<Notification> items) {
        this.listener = listener;
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Taken from the parent and used here only to get the inflater.
        mContext = parent.getContext();

        View view = LayoutInflater.from(mContext).inflate(R.layout.recycler_notification_item, parent, false);
        return new ListContentHolder(view);
    }

    /**
     * Stores the given list itself rather than a copy, then asks RecyclerView to rebind every
     * card.
     */
    public void setNotifications(ArrayList<Notification> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof ListContentHolder) {
            if (items != null && items.size() > 0) {
                ListContentHolder listContentHolder = (ListContentHolder) holder;

                final Notification notification = items.get(position);
                listContentHolder.setTitle(notification.getTitle());
                listContentHolder.setDesc(notification.getDesc());
                // A read notification hides the marker with INVISIBLE, which keeps its space, so
                // the text doesn't shift between read and unread rows.
                listContentHolder.setRead(notification.isRead());

                listContentHolder.getMain().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.handleItemClick(notification);
                    }
                });

                // Returning true consumes the long press, so the ordinary click listener does not
                // also fire when the finger lifts.
                listContentHolder.getMain().setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        listener.handleItemLongClick(notification);
                        return true;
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
     * Both callbacks get the Notification object bound to the pressed card.
     */
    public interface RecyclerViewNotificationsAdapterClickListener {
        void handleItemClick(Notification notification);

        void handleItemLongClick(Notification notification);
    }

    private class ListContentHolder extends RecyclerView.ViewHolder {
        private RelativeLayout main;
        private TextView title;
        private TextView desc;
        private ImageView read;

        private ListContentHolder(View view) {
            super(view);

            main = view.findViewById(R.id.main);

            title = view.findViewById(R.id.title);
            desc = view.findViewById(R.id.desc);
            read = view.findViewById(R.id.read);
        }

        private RelativeLayout getMain() {
            return main;
        }

        /**
         * true hides the unread marker and false shows it.
         */
        private void setRead(boolean read) {
            if (read) {
                this.read.setVisibility(View.INVISIBLE);
            } else {
                this.read.setVisibility(View.VISIBLE);
            }
        }

        private void setTitle(String title) {
            // The title and the description are parsed as HTML, so markup becomes styling rather
            // than visible text.
            this.title.setText(Html.fromHtml(title));
        }

        private void setDesc(String desc) {
            this.desc.setText(Html.fromHtml(desc));
        }
    }
}
