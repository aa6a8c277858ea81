/*
 * Robolectric tests for the pledge tab of Main. They check the counter, the submit dialog and its
 * validation, the history screen's newest-first list, and the anonymous login prompt. Each test
 * seeds the database through db(), drives views by clicking, and reads results back with value()
 * and toast(). The tests also count database listeners to check that closing the history screen or
 * recreating the page unregisters its listener.
 */
package com.obrerio.nyum.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.obrerio.nyum.AppTest;
import com.obrerio.nyum.R;
import com.obrerio.nyum.activities.Main;
import com.obrerio.nyum.activities.PledgeHistory;
import com.obrerio.nyum.common.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PledgeFragmentTest extends AppTest {
    private Main main;

    /**
     * Opens Main on tab 4 and returns the attached PledgeFragment's view, failing the test if none
     * is present. It also keeps main so that next(main) can read the intents it starts.
     */
    private View pledgePage() {
        main = launch(Main.class, new Intent(app, Main.class).putExtra("tab", 4));
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PledgeFragment) return fragment.getView();
        }
        throw new AssertionError("PledgeFragment not shown");
    }

    /**
     * Types the pledge, clicks submit and idles so that posted work runs before callers check
     * isShowing(). It returns the same dialog so that calls can be chained.
     */
    private static Dialog submit(Dialog dialog, String pledge) {
        ((EditText) dialog.findViewById(R.id.pledgeText)).setText(pledge);
        dialog.findViewById(R.id.submit).performClick();
        idle();
        return dialog;
    }

    /**
     * words(3) gives "tree tree tree", so the word count equals count for testing the 100-word
     * limit.
     */
    private static String words(int count) {
        return String.join(" ", Collections.nCopies(count, "tree"));
    }

    @Test
    public void pledgeIsCountedStoredAndListedNewestFirstInTheHistory() throws Exception {
        signInAnonymously();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Seeded before the page opens so that the counter's first read shows 41.
        db("pledgeCount").setValue(41);
        // A pledge under another uid, so this user's history must still show the noPledge view.
        db("pledges/someone-else/5/pledgeText").setValue("Not mine");
        View page = pledgePage();
        TextView counter = page.findViewById(R.id.counter);
        assertEquals("41", counter.getText().toString());

        page.findViewById(R.id.history).performClick();
        // next(main) yields the intent the click started, which is then built into PledgeHistory
        // by hand.
        Intent opened = next(main);
        assertEquals(PledgeHistory.class.getName(), opened.getComponent().getClassName());
        ActivityController<PledgeHistory> screen = Robolectric.buildActivity(PledgeHistory.class, opened).setup();
        idle();
        PledgeHistory history = screen.get();
        assertEquals(View.VISIBLE, history.findViewById(R.id.noPledge).getVisibility());

        Map<String, Object> old = new HashMap<>();
        old.put("pledgeText", "Old pledge");
        old.put("pledgeCreationDate", 1000L);
        // Stored with key and date 1000, so it is older than any pledge created now.
        db("pledges/" + uid + "/1000").setValue(old);
        page.findViewById(R.id.create).performClick();
        // Others pledge while the counter still shows 41: their pledges must stay counted.
        db("pledgeCount").setValue(45);
        assertFalse(submit(ShadowDialog.getLatestDialog(), "  Cycle to school  ").isShowing());
        assertEquals("Successfully added pledge!", toast());
        // 45 + 1 = 46: the increment applies to the stored count, not to the 41 on screen, which
        // would give 42.
        assertEquals(46L, value("pledgeCount"));
        assertEquals("46", counter.getText().toString());

        Map<String, Object> mine = (Map<String, Object>) value("pledges/" + uid);
        assertEquals(2, mine.size());
        // The new pledge is the only key other than "1000", and its key must equal its creation
        // date in millis.
        String key = mine.keySet().stream().filter(k -> !k.equals("1000")).findFirst().get();
        Map<String, Object> stored = (Map<String, Object>) mine.get(key);
        assertEquals("Cycle to school", stored.get("pledgeText"));
        assertEquals(Long.valueOf(key), stored.get("pledgeCreationDate"));

        RecyclerView list = history.findViewById(R.id.recyclerView);
        // Awaited because listener updates arrive posted to the main looper, not inline.
        await(() -> list.getChildCount() == 2);
        assertEquals(View.GONE, history.findViewById(R.id.noPledge).getVisibility());
        // Titles are shown in quotes, newest first, because the new key (current millis) sorts
        // after 1000.
        assertEquals("\"Cycle to school\"", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("\"Old pledge\"", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
        int held = listeners();
        // Destroying the history screen must remove exactly one listener.
        screen.pause().stop().destroy();
        assertEquals(held - 1, listeners());
    }

    @Test
    public void refusesAnEmptyPledgeAndOneOverAHundredWords() throws Exception {
        signInAnonymously();
        db("pledgeCount").setValue(7);
        pledgePage().findViewById(R.id.create).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();

        // Whitespace-only text counts as empty, and the dialog stays open.
        assertTrue(submit(dialog, "   ").isShowing());
        assertEquals("Please enter your pledge.", toast());
        assertTrue(submit(dialog, words(101)).isShowing());
        assertEquals("Maximum number of words exceeded.", toast());
        // After both refusals nothing is stored and the count is still 7.
        assertNull(value("pledges"));
        assertEquals(7L, value("pledgeCount"));

        // Exactly 100 words is accepted, so the limit is inclusive; the count goes from 7 to 8.
        assertFalse(submit(dialog, words(100)).isShowing());
        assertEquals(8L, value("pledgeCount"));
    }

    @Test
    public void recreatedPageLeavesNoCounterListenerBehind() throws Exception {
        signInAnonymously();
        // Built through a controller so that the page can be recreated.
        ActivityController<Main> page = Robolectric.buildActivity(Main.class, new Intent(app, Main.class).putExtra("tab", 4)).setup();
        idle();
        int held = listeners();
        page.recreate();
        idle();
        // An unchanged count shows that the old fragment removed its counter listener.
        assertEquals(held, listeners());
    }

    @Test
    public void anonymousUserGetsTheLoginDialog() {
        signInAnonymously();
        // With the login preference at 0, tapping create shows the dialog containing fb_login, and
        // no pledge is written.
        new PreferenceManager(app).setLogin(0);
        db("pledgeCount").setValue(7);
        pledgePage().findViewById(R.id.create).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.fb_login));
        assertNull(value("pledges"));
    }
}
