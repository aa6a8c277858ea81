/*
 * Checks the schools screen, which lists schools fetched from the schools API as JSON with nid,
 * title and school_type. The list keeps only the type named in the "type" extra, sorts titles
 * without regard to case and shows &amp; as &. Search matches titles without regard to case as the
 * user types, and the search button also ignores surrounding spaces. Fetched data reaches the
 * backing items only on the UI thread. The database listener is removed when maintenance ends and
 * on pause, and is added again on resume. In maintenance mode the cached schools are shown with a
 * toast and no fetch.
 */
package com.obrerio.nyum.activities;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.obrerio.nyum.AppTest;
import com.obrerio.nyum.R;
import com.obrerio.nyum.common.PreferenceManager;
import com.obrerio.nyum.fragments.TeamFragment;
import com.obrerio.nyum.services.BackgroundService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SchoolsActivityTest extends AppTest {
    /**
     * Four schools, three of them secondary; nid order differs from title order, "birch" is lower
     * case and one title holds &amp;.
     */
    private static final String SCHOOLS = "[{\"nid\":\"3\",\"title\":\"Oak &amp; Elm Secondary\",\"school_type\":\"Secondary School\"},"
            + "{\"nid\":\"1\",\"title\":\"Maple Primary\",\"school_type\":\"Primary School\"},"
            + "{\"nid\":\"2\",\"title\":\"birch Secondary\",\"school_type\":\"Secondary School\"},"
            + "{\"nid\":\"4\",\"title\":\"Cedar Academy\",\"school_type\":\"Secondary School\"}]";

    /**
     * isMaintenanceMode is static, so it is reset before each test to keep one test's maintenance
     * state out of the next.
     */
    @Before
    public void leaveMaintenance() {
        SchoolsActivity.isMaintenanceMode = false;
    }

    private SchoolsActivity secondarySchools() {
        return launch(SchoolsActivity.class, new Intent(app, SchoolsActivity.class).putExtra("type", "Secondary School"));
    }

    /**
     * Waits for both the adapter count and the child count, so the titles read come from laid-out
     * rows.
     */
    private static List<String> shown(RecyclerView list, int count) throws Exception {
        await(() -> list.getAdapter().getItemCount() == count && list.getChildCount() == count);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void teamsTabOpensTheSchoolsOfTheTypeAndASchoolOpensItsProducts() throws Exception {
        serve("schools-api.example", "/api/v1/schools", SCHOOLS);
        // A change marker with an empty cache, which by the rule in PreferenceManagerTest asks for
        // a fetch.
        db("form_changes/schools/data").setValue("v1");
        Main main = launch(Main.class, new Intent(app, Main.class).putExtra("tab", 2));
        RecyclerView types = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // Picks the list out of the TeamFragment among the fragments of Main opened on tab 2.
            if (fragment instanceof TeamFragment) types = fragment.getView().findViewById(R.id.recyclerView);
        }
        // Two rows, one per school type; row 1 is Secondary School.
        shown(types, 2);
        types.getChildAt(1).findViewById(R.id.main).performClick();
        Intent intent = next(main);
        assertEquals("Secondary School", intent.getStringExtra("type"));

        SchoolsActivity schools = launch(SchoolsActivity.class, intent);
        RecyclerView list = schools.findViewById(R.id.recyclerView);
        // birch comes first, so the sort ignores case.
        assertEquals("birch Secondary", shown(list, 3).get(0));
        list.getChildAt(0).findViewById(R.id.main).performClick();
        Intent products = next(schools);
        assertEquals(ProductList.class.getName(), products.getComponent().getClassName());
        assertEquals("birch Secondary", products.getStringExtra("name"));
    }

    @Test
    public void listsOnlyTheTypeSortedAndSearchesTitles() throws Exception {
        serve("schools-api.example", "/api/v1/schools", SCHOOLS);
        db("form_changes/schools/data").setValue("v1");
        SchoolsActivity schools = secondarySchools();
        RecyclerView list = schools.findViewById(R.id.recyclerView);
        // birch, Cedar, Oak: the order ignores case, and &amp; is shown as &.
        assertEquals(Arrays.asList("birch Secondary", "Cedar Academy", "Oak & Elm Secondary"), shown(list, 3));

        EditText search = schools.findViewById(R.id.searchText);
        // The upper case "SECOND" matches two titles as it is typed.
        search.setText("SECOND");
        assertEquals(Arrays.asList("birch Secondary", "Oak & Elm Secondary"), shown(list, 2));
        // With spaces around it the typed text matches nothing; pressing the search button then
        // finds Cedar Academy, so that path ignores the spaces.
        search.setText("  cedar ");
        await(() -> list.getAdapter().getItemCount() == 0);
        schools.findViewById(R.id.searchButton).performClick();
        assertEquals(Arrays.asList("Cedar Academy"), shown(list, 1));
        // An empty search brings back all three rows.
        search.setText("");
        shown(list, 3);
    }

    @Test
    public void fetchedSchoolsReachTheListOnlyOnTheUiThread() throws Exception {
        List<Runnable> fetches = new ArrayList<>();
        // Async tasks are collected instead of run, so the test chooses the thread the fetch runs
        // on.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        serve("schools-api.example", "/api/v1/schools", SCHOOLS);
        db("form_changes/schools/data").setValue("v1");
        SchoolsActivity schools = secondarySchools();
        // The fetch runs and ends on another thread, yet items is still empty afterwards; the rows
        // appear only when shown lets the main looper run.
        Thread fetch = new Thread(fetches.get(0));
        fetch.start();
        fetch.join();
        // items is private, so it is read by reflection.
        Field items = SchoolsActivity.class.getDeclaredField("items");
        items.setAccessible(true);
        assertTrue(((List<?>) items.get(schools)).isEmpty());
        shown((RecyclerView) schools.findViewById(R.id.recyclerView), 3);
    }

    @Test
    public void theListenerGoesOnPauseAndWhenMaintenanceEndsAndComesBackOnResume() throws Exception {
        serve("schools-api.example", "/api/v1/schools", SCHOOLS);
        db("form_changes/schools/data").setValue("v1");
        ActivityController<SchoolsActivity> screen = Robolectric.buildActivity(SchoolsActivity.class,
                new Intent(app, SchoolsActivity.class).putExtra("type", "Secondary School")).setup();
        shown((RecyclerView) screen.get().findViewById(R.id.recyclerView), 3);
        PreferenceManager pm = new PreferenceManager(app);
        // Turning maintenance on and then off leaves no listener even though the screen is
        // resumed. A pause and resume adds exactly one back, and destroy leaves none.
        pm.setMaintenanceMode(1);
        pm.setMaintenanceMode(0);
        assertEquals(0, listeners());
        screen.pause().resume();
        assertEquals(1, listeners());
        screen.pause().stop().destroy();
        assertEquals(0, listeners());
    }

    @Test
    public void maintenanceShowsTheToastAndTheCacheWithoutFetching() throws Exception {
        List<Runnable> fetches = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        // Schools are cached under a marker, v2, that would call for a fetch if maintenance were
        // off.
        new PreferenceManager(app).setSchools(SCHOOLS);
        db("form_changes/schools/data").setValue("v2");
        Robolectric.buildService(BackgroundService.class).create();
        db("maintenance").setValue(1);
        idle();

        SchoolsActivity schools = secondarySchools();
        assertEquals("Server under maintenance", toast());
        shown((RecyclerView) schools.findViewById(R.id.recyclerView), 3);
        // No task reached the executor, so the three rows come from the cache alone.
        assertTrue(fetches.isEmpty());
    }
}
