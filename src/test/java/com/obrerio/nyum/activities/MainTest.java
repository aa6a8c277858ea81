/*
 * Drives the Main activity under Robolectric to check that tab clicks, pager changes and the back
 * button keep the pager page, title and selected tab in step, and that the maintenance flag in the
 * database shows a toast and later relaunches Main. Both tests sign in anonymously first and rely
 * on AppTest helpers for launching, idling and reading started intents. assertShown and drawerIcon
 * read state back from the views after each step.
 */
package com.obrerio.nyum.activities;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrerio.nyum.AppTest;
import com.obrerio.nyum.R;
import com.obrerio.nyum.common.PreferenceManager;
import com.obrerio.nyum.services.BackgroundService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainTest extends AppTest {

    /**
     * Checks the three views that must agree after each move: the pager's current page, the title
     * text and the selected state of the tab view.
     */
    private static void assertShown(Main main, int page, String title, int tab) {
        assertEquals(page, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(title, ((TextView) main.findViewById(R.id.title)).getText().toString());
        assertTrue(main.findViewById(tab).isSelected());
    }

    private static int drawerIcon(Main main) {
        // The icon is only a Drawable object, so the Robolectric shadow is asked which resource it
        // was created from, to compare with drawer_offline or drawer_online.
        return shadowOf(((ImageView) main.findViewById(R.id.btnDrawer)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tabsPagerAndBackArrowFollowHistory() {
        signInAnonymously();
        // Login flag 0 is set before the screen starts, so the first drawer icon is the offline
        // one.
        new PreferenceManager(app).setLogin(0);
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class,
                new Intent(app, Main.class).putExtra("tab", 3)).setup();
        idle();
        Main main = controller.get();
        View back = main.findViewById(R.id.btnBack);
        // Starting on tab 3 already shows the back button, because page 0 lies below the start tab
        // in the history.
        assertShown(main, 3, "DONATIONS", R.id.donation);
        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals(R.drawable.drawer_offline, drawerIcon(main));

        main.findViewById(R.id.eco).performClick();
        assertShown(main, 1, "ECO-INITIATIVES", R.id.eco);
        assertEquals(R.drawable.bg_eco_initiatives_top, shadowOf(main.findViewById(R.id.topBar).getBackground()).getCreatedFromResId());
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(4);
        // Setting the pager item directly, as a swipe would, must also move title and tab to
        // pledges, and the eco top bar background is cleared again.
        assertShown(main, 4, "PLEDGES", R.id.pledge);
        assertNull(main.findViewById(R.id.topBar).getBackground());

        // Back walks the visits in reverse, from 4 to 1 to 3, then falls to page 0, where the
        // button hides because nothing is left to go back to.
        back.performClick();
        assertShown(main, 1, "ECO-INITIATIVES", R.id.eco);
        back.performClick();
        assertShown(main, 3, "DONATIONS", R.id.donation);
        back.performClick();
        assertShown(main, 0, "INFO ON NYUM", R.id.info);
        assertEquals(View.INVISIBLE, back.getVisibility());

        new PreferenceManager(app).setLogin(1);
        // The changed login flag is only picked up after a pause and resume.
        controller.pause().resume();
        assertEquals(R.drawable.drawer_online, drawerIcon(main));
    }

    @Test
    public void maintenanceFlagWarnsThenRelaunchesOnTheSameTab() {
        signInAnonymously();
        // The background service is created before the maintenance value changes; the test relies
        // on it to react to that node.
        Robolectric.buildService(BackgroundService.class).create();
        Main main = launch(Main.class, new Intent(app, Main.class).putExtra("tab", 2));

        db("maintenance").setValue(1);
        idle();
        assertEquals("Server under maintenance", toast());
        assertTrue(Main.isMaintenanceMode);
        // While maintenance is on, only the toast appears and no new screen has been started.
        assertNull(next(main));

        db("maintenance").setValue(0);
        idle();
        // Clearing the flag starts a fresh Main that carries the same tab extra 2 it was launched
        // with.
        Intent relaunch = next(main);
        assertEquals(Main.class.getName(), relaunch.getComponent().getClassName());
        assertEquals(2, relaunch.getIntExtra("tab", -1));
    }
}
