/*
 * Shows the entries stored under the database's notifications node in two tabs: an Inbox of items
 * neither archived nor deleted, and an Archive of archived items that are not deleted, each sorted
 * newest first. onCreate wires the views and then attaches a value listener whose callback
 * rebuilds the full list, merges in the read, archive and deleted flags kept by PreferenceManager,
 * and redraws whichever tab showingInbox names. Tapping a row marks it read and opens
 * NotificationDetailActivity with the notification as a string extra. A long press opens a dialog
 * that archives, restores or deletes the item, updating the stored flag and the in-memory object
 * before redrawing.
 */
package com.obrerio.nyum.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrerio.nyum.R;
import com.obrerio.nyum.adapters.RecyclerViewNotificationsAdapter;
import com.obrerio.nyum.common.ImageManager;
import com.obrerio.nyum.common.PreferenceManager;
import com.obrerio.nyum.common.Utils;
import com.obrerio.nyum.models.Notification;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NotificationActivity extends AppCompatActivity implements RecyclerViewNotificationsAdapter.RecyclerViewNotificationsAdapterClickListener {

    private ImageView drawer, back, bg;
    private PreferenceManager pm;
    private Resources _res;
    private LinearLayout inbox, archive;
    private RecyclerView recyclerView;
    private RecyclerViewNotificationsAdapter adapter;
    /**
     * Master list from the latest database pass, including archived and deleted entries. The
     * adapter starts on this list, but after the first showInbox or showArchive it holds a
     * filtered copy instead.
     */
    private ArrayList<Notification> notifications;
    /**
     * Remembers the selected tab so that a database refresh or a dialog action redraws the same
     * tab. It starts true, so the first data pass shows the Inbox.
     */
    private boolean showingInbox = true;
    private TextView noMsg;
    /**
     * Kept so onDestroy can detach the same listener from the notifications node.
     */
    private ValueEventListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        // Hides whichever action bar is present, because the screen sets its own title text and
        // back button in initViews.
        if (getActionBar() != null) {
            getActionBar().hide();
        } else if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        initViews();
        setUpNotifications();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.refreshDrawer(this, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the listener added in setUpNotifications so its callback stops running for this
        // finished screen. The reference is rebuilt from the same path.
        FirebaseDatabase.getInstance().getReference().child("notifications").removeEventListener(listener);
    }

    private void initViews() {

        _res = getResources();
        pm = new PreferenceManager(NotificationActivity.this);
        boolean isAnon = pm.isLoggedInAnonymously();

        drawer = (ImageView) findViewById(R.id.btnDrawer);
        back = (ImageView) findViewById(R.id.btnBack);
        bg = (ImageView) findViewById(R.id.bg);
        noMsg = (TextView) findViewById(R.id.noMsg);
        inbox = (LinearLayout) findViewById(R.id.inbox);
        archive = (LinearLayout) findViewById(R.id.archive);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        TextView pageTitle = (TextView) findViewById(R.id.title);
        pageTitle.setText("NOTIFICATIONS");
        DisplayMetrics dm = _res.getDisplayMetrics();
        // Passes the screen width and height in pixels as the target size for the shared
        // background image.
        Bitmap bgbitmap = ImageManager.decodeSampledBitmapFromResource(_res,
                R.drawable.bg_notifications_quizzes, dm.widthPixels, dm.heightPixels, 1.0F);
        bg.setImageBitmap(bgbitmap);

        if (isAnon) {
            drawer.setImageResource(R.drawable.drawer_offline);
        } else {
            drawer.setImageResource(R.drawable.drawer_online);
        }
        Utils.initDrawer(this, drawer);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        inbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInbox();
            }
        });
        archive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showArchive();
            }
        });

        // Row heights depend on content, so the RecyclerView is told its size may change.
        recyclerView.setHasFixedSize(false);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);

        // The list starts empty, and rows appear once the database listener delivers its first
        // snapshot.
        notifications = new ArrayList<>();
        adapter = new RecyclerViewNotificationsAdapter(NotificationActivity.this, notifications);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        // When the intent carries "fromPush", back opens Main if a Firebase user is signed in,
        // otherwise Login, in place of this screen. Without the extra, normal back handling
        // applies.
        if (getIntent().hasExtra("fromPush")) {
            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                startActivity(new Intent(getApplicationContext(), Main.class));
            } else {
                startActivity(new Intent(getApplicationContext(), Login.class));
            }
            finish();
        } else {
            super.onBackPressed();
        }
    }

    private void setUpNotifications() {
        // The listener fires on every change under the node until onDestroy. Each pass clears the
        // list and rebuilds it from the full snapshot.
        listener = FirebaseDatabase.getInstance().getReference().child("notifications").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot ds) {
                try {
                    notifications.clear();
                    for (DataSnapshot d : ds.getChildren()) {
                        // Each child key must be an integer, because it is the id used for the
                        // read, archive and delete flags. A non-numeric key, or a missing title,
                        // body, type or timestamp (getValue returns null), throws. The catch below
                        // then ends the pass with only the earlier entries in the list and no tab
                        // redraw.
                        int id = Integer.parseInt(d.getKey());
                        String t = d.child("title").getValue().toString();

                        String b = d.child("body").getValue().toString();
                        // Turns list items into bullet lines for Html.fromHtml in the detail
                        // screen: "<li>A</li><li>B</li>" becomes "•\tA<br>•\tB<br>".
                        b = b.replaceAll("<li>", "•\t");
                        b = b.replaceAll("</li>", "<br>");

                        // Only the exact type "event" gives 1. Any other value gives 0, a plain
                        // notification with no date or place.
                        int typ = d.child("type").getValue().toString().equals("event") ? 1 : 0;
                        long ts = Long.parseLong(d.child("timestamp").getValue().toString());
                        // Read, archive and delete state live on the device, not in the database,
                        // so they are merged in again by id on every pass.
                        boolean isRead = pm.isRead(id);
                        boolean isArchive = pm.isArchive(id);
                        boolean isDeleted = pm.isDeleted(id);
                        if (typ == 0) {
                            notifications.add(new Notification(id, typ, t, b, ts, isRead, isArchive, isDeleted));
                        } else {
                            // Event fields are optional: a missing start or end stays 0, and a
                            // missing location stays null, so the detail screen hides the location
                            // row.
                            long sdt = 0;
                            long edt = 0;
                            String loc = null;
                            if (d.hasChild("startDatetime")) {
                                sdt = Long.parseLong(d.child("startDatetime").getValue().toString());
                            }
                            if (d.hasChild("endDatetime")) {
                                edt = Long.parseLong(d.child("endDatetime").getValue().toString());
                            }
                            if (d.hasChild("eventLocation")) {
                                loc = d.child("eventLocation").getValue().toString();
                            }
                            notifications.add(new Notification(id, typ, t, b, loc, sdt, edt, ts, isRead, isArchive, isDeleted));
                        }
                    }
                    // Redraws the tab the user was on, so a remote change does not jump back to
                    // the Inbox.
                    if (showingInbox) {
                        showInbox();
                    } else {
                        showArchive();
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

    /**
     * Marks the Inbox tab as selected and collects entries that are neither deleted nor archived
     * into a new list. It sorts that list newest first and hands it to the adapter; an empty
     * result shows the Inbox message instead.
     */
    private void showInbox() {
        showingInbox = true;
        inbox.setBackgroundColor(_res.getColor(R.color.red));
        archive.setBackgroundColor(_res.getColor(R.color.normal_grey));
        ArrayList<Notification> nots = new ArrayList<>();
        for (Notification n : notifications) {
            if (!n.isDeleted() && !n.isArchive()) {
                nots.add(n);
            }
        }
        if (nots.size() > 0) {
            noMsg.setVisibility(View.GONE);
            // Sorts by timestamp, newest first: for timestamps 100 and 200, comparing the 100 item
            // with the 200 item gives Long.compare(200, 100) = 1, so 200 comes first.
            Collections.sort(nots, new Comparator<Notification>() {
                @Override
                public int compare(Notification lhs, Notification rhs) {
                    return Long.compare(rhs.getTimestamp(), lhs.getTimestamp());
                }
            });
        } else {
            noMsg.setText("You have no notifications in the Inbox.");
            noMsg.setVisibility(View.VISIBLE);
        }
        // Passed even when empty, so the adapter drops rows left over from the other tab.
        adapter.setNotifications(nots);
    }

    /**
     * Mirrors showInbox for archived, non-deleted entries, in the same newest-first order and with
     * its own empty message.
     */
    private void showArchive() {
        showingInbox = false;
        inbox.setBackgroundColor(_res.getColor(R.color.normal_grey));
        archive.setBackgroundColor(_res.getColor(R.color.red));
        ArrayList<Notification> nots = new ArrayList<>();
        for (Notification n : notifications) {
            if (!n.isDeleted() && n.isArchive()) {
                nots.add(n);
            }
        }
        if (nots.size() > 0) {
            noMsg.setVisibility(View.GONE);
            Collections.sort(nots, new Comparator<Notification>() {
                @Override
                public int compare(Notification lhs, Notification rhs) {
                    return Long.compare(rhs.getTimestamp(), lhs.getTimestamp());
                }
            });
        } else {
            noMsg.setText("You have no archived notifications.");
            noMsg.setVisibility(View.VISIBLE);
        }
        adapter.setNotifications(nots);
    }

    @Override
    public void handleItemClick(Notification notification) {
        // The stored flag is written only once. The in-memory flag is set anyway, so the row
        // redraws as read right away after notifyDataSetChanged.
        if (!pm.isRead(notification.getId())) {
            pm.read(notification.getId());
        }
        notification.setRead(true);
        adapter.notifyDataSetChanged();
        Intent detail = new Intent(NotificationActivity.this, NotificationDetailActivity.class);
        // NotificationDetailActivity rebuilds the object from this string with Gson, so toString
        // must produce JSON that Gson can read back into a Notification.
        detail.putExtra("notification", notification.toString());
        startActivity(detail);
    }

    @Override
    public void handleItemLongClick(final Notification notification) {
        // Opens a dialog offering delete and archive or restore for the pressed item. Each action
        // saves the flag by id through PreferenceManager, sets it on the shown object, and reruns
        // the current tab's filter so the row moves or disappears.
        final Dialog cust_dialog = new Dialog(this);
        cust_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        cust_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        cust_dialog.setContentView(R.layout.dialog_archive_delete);
        View archiveInbox = cust_dialog.findViewById(R.id.archive);
        View delete = cust_dialog.findViewById(R.id.delete);

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete only sets a local flag and leaves the database entry alone. Later passes
                // keep filtering the entry out through pm.isDeleted.
                pm.delete(notification.getId());
                notification.setDeleted(true);
                if (showingInbox) {
                    showInbox();
                } else {
                    showArchive();
                }
                cust_dialog.dismiss();
            }
        });

        // For an archived item the same button is relabelled as a move back to the Inbox.
        // Otherwise the layout's own archive label and icon are kept.
        if (notification.isArchive()) {
            ImageView ai = (ImageView) cust_dialog.findViewById(R.id.archiveInboxImg);
            TextView at = (TextView) cust_dialog.findViewById(R.id.archiveInboxText);
            ai.setImageResource(R.drawable.ic_inbox);
            at.setText("Move to Inbox");
            archiveInbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pm.unarchive(notification.getId());
                    notification.setArchive(false);
                    if (showingInbox) {
                        showInbox();
                    } else {
                        showArchive();
                    }
                    cust_dialog.dismiss();
                }
            });
        } else {
            archiveInbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pm.archive(notification.getId());
                    notification.setArchive(true);
                    if (showingInbox) {
                        showInbox();
                    } else {
                        showArchive();
                    }
                    cust_dialog.dismiss();
                }
            });
        }
        cust_dialog.show();
    }
}
