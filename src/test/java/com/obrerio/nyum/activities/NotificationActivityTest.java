/*
 * Tests the notification screen: notifications are written under the notifications database node,
 * the inbox lists them newest first, a tap marks one read and opens its detail, and long-press
 * dialogs archive, move back or delete. Read, archived and deleted states are checked again after
 * relaunching the screen. post writes one notification, list forces a layout so the RecyclerView
 * has child views, and titles and emptyMessage read what is shown.
 */
package com.obrerio.nyum.activities;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obrerio.nyum.AppTest;
import com.obrerio.nyum.R;
import com.obrerio.nyum.common.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

public class NotificationActivityTest extends AppTest {

    /**
     * extra holds alternating keys and values, such as startDatetime then its long; an odd length
     * throws when the missing value is read.
     */
    private static void post(int id, String type, long timestamp, Object... extra) {
        Map<String, Object> n = new HashMap<>();
        n.put("title", "N" + id);
        n.put("body", "<li>item " + id + "</li>");
        n.put("type", type);
        n.put("timestamp", timestamp);
        for (int i = 0; i < extra.length; i += 2) n.put((String) extra[i], extra[i + 1]);
        // Each notification is stored under its id as the child key.
        db("notifications").child(String.valueOf(id)).setValue(n);
    }

    private static RecyclerView list(NotificationActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The list is measured and laid out by hand so its child views exist; 4000 px of height
        // leaves room for every row these tests post.
        list.measure(makeMeasureSpec(480, EXACTLY), makeMeasureSpec(4000, EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    private static List<String> titles(NotificationActivity activity) {
        RecyclerView list = list(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private static String emptyMessage(NotificationActivity activity) {
        TextView noMsg = activity.findViewById(R.id.noMsg);
        // Returns null while the empty message is hidden, so a non-null result means the tab is
        // shown as empty.
        return noMsg.getVisibility() == View.VISIBLE ? noMsg.getText().toString() : null;
    }

    /**
     * A long press opens a dialog of actions; button picks archive or delete in it.
     */
    private static void longPress(NotificationActivity activity, int position, int button) {
        list(activity).getChildAt(position).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
    }

    @Test
    public void inboxNewestFirstAndTapOpensEventDetailAsRead() {
        post(1, "info", 1000L);
        post(2, "event", 3000L, "startDatetime", 1709615100000L, "eventLocation", "Hall");
        post(3, "info", 2000L);
        NotificationActivity activity = launch(NotificationActivity.class);
        // Rows follow timestamp descending: 3000, 2000, 1000 gives N2, N3, N1, not the order they
        // were posted in.
        assertEquals("[N2, N3, N1]", titles(activity).toString());
        View first = list(activity).getChildAt(0);
        // The read view is visible on unread rows and turns invisible once the row is tapped.
        assertEquals(View.VISIBLE, first.findViewById(R.id.read).getVisibility());

        first.performClick();
        Intent detail = next(activity);
        assertEquals(View.INVISIBLE, list(activity).getChildAt(0).findViewById(R.id.read).getVisibility());
        NotificationDetailActivity screen = launch(NotificationDetailActivity.class, detail);
        assertEquals("5/3/2024 1.05pm", ((TextView) screen.findViewById(R.id.dt)).getText().toString());
        assertEquals("Hall", ((TextView) screen.findViewById(R.id.loc)).getText().toString());
        assertEquals("N2", ((TextView) screen.findViewById(R.id.subtitle)).getText().toString());
        // The location row shows because this event carries an eventLocation.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.location).getVisibility());

        NotificationActivity reopened = launch(NotificationActivity.class);
        // After a relaunch the tapped N2 stays read while N3 is still unread.
        assertEquals(View.INVISIBLE, list(reopened).getChildAt(0).findViewById(R.id.read).getVisibility());
        assertEquals(View.VISIBLE, list(reopened).getChildAt(1).findViewById(R.id.read).getVisibility());
    }

    @Test
    public void archiveMoveToInboxAndDeleteFilterTheTabs() {
        post(1, "info", 1000L);
        post(2, "info", 2000L);
        post(3, "info", 3000L);
        post(4, "info", 4000L);
        // Notification 4 is deleted before launch, so it shows in neither tab.
        new PreferenceManager(app).delete(4);
        NotificationActivity activity = launch(NotificationActivity.class);
        activity.findViewById(R.id.archive).performClick();
        assertEquals("You have no archived notifications.", emptyMessage(activity));

        activity.findViewById(R.id.inbox).performClick();
        assertEquals("[N3, N2, N1]", titles(activity).toString());
        // Archiving position 2 before 0 keeps the lower index valid, since removing the later row
        // does not shift it.
        longPress(activity, 2, R.id.archive);
        longPress(activity, 0, R.id.archive);
        assertEquals("[N2]", titles(activity).toString());

        activity.findViewById(R.id.archive).performClick();
        assertEquals("[N3, N1]", titles(activity).toString());
        post(5, "info", 5000L);
        idle();
        // A notification posted while the archive tab is open does not join that tab.
        assertEquals("[N3, N1]", titles(activity).toString());
        list(activity).getChildAt(1).performLongClick();
        // In the archive tab the same button reads Move to Inbox and sends N1 back.
        assertEquals("Move to Inbox", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.archiveInboxText)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.archive).performClick();
        longPress(activity, 0, R.id.delete);
        assertEquals("You have no archived notifications.", emptyMessage(activity));

        activity.findViewById(R.id.inbox).performClick();
        // N5 and the returned N1 join N2 newest first, while N3 was deleted from the archive.
        assertEquals("[N5, N2, N1]", titles(activity).toString());
        longPress(activity, 0, R.id.delete);
        longPress(activity, 0, R.id.delete);
        longPress(activity, 0, R.id.delete);
        assertEquals("You have no notifications in the Inbox.", emptyMessage(activity));
        // Deletions persist: a fresh screen still shows the empty inbox.
        assertEquals("You have no notifications in the Inbox.", emptyMessage(launch(NotificationActivity.class)));
    }

    @Test
    public void aClosedScreenLeavesNoListener() throws Exception {
        // The full lifecycle up to destroy must detach every database listener the screen added.
        Robolectric.buildActivity(NotificationActivity.class).setup().pause().stop().destroy();
        assertEquals(0, listeners());
    }
}
