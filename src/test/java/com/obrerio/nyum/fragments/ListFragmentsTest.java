/*
 * Checks the Main tabs that list fetched items: info on tab 0, eco initiatives on tab 1 and
 * donations on tab 3. Each list is served as JSON from the app API and fetched when its marker
 * under form_changes changes. The tests follow a tapped row into its item screen and check that a
 * new marker refetches and caches the info list. A row tapped after a fetch has ended off screen
 * opens the row still shown. The eco slider cycles until its screen is destroyed, and donation
 * search filters the grid.
 */
package com.obrerio.nyum.fragments;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.obrerio.nyum.AppTest;
import com.obrerio.nyum.R;
import com.obrerio.nyum.activities.DonateActivity;
import com.obrerio.nyum.activities.EcoActivity;
import com.obrerio.nyum.activities.InfoActivity;
import com.obrerio.nyum.activities.Main;
import com.obrerio.nyum.common.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ListFragmentsTest extends AppTest {

    /**
     * One article as JSON, with a thumbnail img named after the id, empty main and supporting
     * images, and weight 1.
     */
    private static String article(String id, String title) {
        return "{\"ID\":\"" + id + "\",\"Title\":\"" + title + "\",\"Text_Description\":\"About " + title + "\","
                + "\"Thumbnail_Image\":\"<img src=\\\"" + id + ".jpg\\\" width=\\\"50\\\">\",\"Main_Image\":\"\","
                + "\"Supporting_Images\":\"\",\"Video_Link\":\"\",\"Weight\":1}";
    }

    private Main mainOnTab(int tab) {
        signInAnonymously();
        return launch(Main.class, new Intent(app, Main.class).putExtra("tab", tab));
    }

    /**
     * Returns the view with the id from the first fragment of the given type, and fails the test
     * if Main shows none.
     */
    private static View list(Main main, Class<? extends Fragment> type, int id) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment.getView().findViewById(id);
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    private static void rows(RecyclerView view, int count) throws Exception {
        await(() -> view.getAdapter().getItemCount() == count && view.getChildCount() == count);
    }

    /**
     * Asserts the next intent's target class, then launches that intent so the item screen can be
     * read.
     */
    private static <T extends Activity> T opened(Main main, Class<T> type) {
        Intent intent = next(main);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return launch(type, intent);
    }

    @Test
    public void infoListFetchesOnMarkerChangeAndOpensTheTappedItem() throws Exception {
        serve("api.app.example", "/api/v1/information", "[" + article("1", "Compost") + "," + article("2", "Solar") + "]");
        db("form_changes/informationNYUM/data").setValue(1);
        Main main = mainOnTab(0);
        RecyclerView view = (RecyclerView) list(main, InfoFragment.class, R.id.recyclerView);
        rows(view, 2);
        assertEquals("Solar", ((TextView) view.getChildAt(1).findViewById(R.id.title)).getText().toString());

        view.getChildAt(1).findViewById(R.id.main).performClick();
        InfoActivity info = opened(main, InfoActivity.class);
        assertEquals("Solar", ((TextView) info.findViewById(R.id.infoTitle)).getText().toString());

        // A new marker value while Main is open refetches, replacing the two rows with Water and
        // storing the fetched JSON as the cached info string.
        serve("api.app.example", "/api/v1/information", "[" + article("3", "Water") + "]");
        db("form_changes/informationNYUM/data").setValue(2);
        rows(view, 1);
        assertEquals("[" + article("3", "Water") + "]", new PreferenceManager(app).getInfo());

        serve("api.app.example", "/api/v1/information", "[]");
        // The server now returns an empty list, but a new Main with an unchanged marker still
        // shows Water, read from the cache.
        view = (RecyclerView) list(launch(Main.class), InfoFragment.class, R.id.recyclerView);
        rows(view, 1);
        assertEquals("Water", ((TextView) view.getChildAt(0).findViewById(R.id.title)).getText().toString());
    }

    /** Shows two rows, holds the next fetch until it has ended off screen, then taps the second row. */
    private <T extends Activity> T tapWhileAFetchEnds(int tab, Class<? extends Fragment> type, String path, String marker, Class<T> opens) throws Exception {
        serve("api.app.example", path, "[" + article("1", "Compost") + "," + article("2", "Solar") + "]");
        db(marker).setValue(1);
        Main main = mainOnTab(tab);
        RecyclerView view = (RecyclerView) list(main, type, R.id.recyclerView);
        rows(view, 2);
        List<Runnable> fetches = new ArrayList<>();
        // From here async tasks are held in a list instead of run.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        serve("api.app.example", path, "[" + article("3", "Water") + "]");
        db(marker).setValue(2);
        idle();
        // The held fetch runs on the test thread, without the main looper getting a turn, and then
        // Solar, still row 1 on screen, must be what the tap opens.
        fetches.get(0).run();
        ShadowPausedAsyncTask.overrideExecutor(null);
        view.getChildAt(1).findViewById(R.id.main).performClick();
        return opened(main, opens);
    }

    @Test
    public void infoRowTappedWhileAFetchEndsOpensTheRowShown() throws Exception {
        InfoActivity info = tapWhileAFetchEnds(0, InfoFragment.class, "/api/v1/information", "form_changes/informationNYUM/data", InfoActivity.class);
        assertEquals("Solar", text(info, R.id.infoTitle));
    }

    @Test
    public void ecoRowTappedWhileAFetchEndsOpensTheRowShown() throws Exception {
        EcoActivity eco = tapWhileAFetchEnds(1, EcoFragment.class, "/api/v1/eco-initiatives", "form_changes/ecoInitiatives/data", EcoActivity.class);
        assertEquals("Solar", text(eco, R.id.ecoTitle));
    }

    @Test
    public void ecoListOpensTheTappedItem() throws Exception {
        // Two unquoted img tags as supporting images for the eco screen's slider.
        String images = "\"Supporting_Images\":\"<img src=a.jpg width=1>\\n, <img src=b.jpg width=1>\"";
        serve("api.app.example", "/api/v1/eco-initiatives", "[" + article("7", "Recycling").replace("\"Supporting_Images\":\"\"", images) + "]");
        db("form_changes/ecoInitiatives/data").setValue("a");
        Main main = mainOnTab(1);
        RecyclerView view = (RecyclerView) list(main, EcoFragment.class, R.id.recyclerView);
        rows(view, 1);

        view.getChildAt(0).findViewById(R.id.main).performClick();
        Intent intent = next(main);
        assertEquals(EcoActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<EcoActivity> screen = Robolectric.buildActivity(EcoActivity.class, intent).setup();
        assertEquals("Recycling", ((TextView) screen.get().findViewById(R.id.ecoTitle)).getText().toString());
        // mCycling is private in SliderLayout and is read by reflection: it is true while the eco
        // screen runs and false after destroy.
        Field cycling = SliderLayout.class.getDeclaredField("mCycling");
        cycling.setAccessible(true);
        SliderLayout slider = screen.get().findViewById(R.id.slider);
        assertTrue(cycling.getBoolean(slider));
        screen.pause().stop().destroy();
        assertFalse(cycling.getBoolean(slider));
    }

    @Test
    public void donationGridFiltersBySearchAndOpensTheTappedItem() throws Exception {
        // Two donations, one with a raised amount of 12.5.
        serve("api.app.example", "/api/v1/donations", "[{\"nid\":\"4\",\"organization_name\":\"Green Earth\","
                + "\"donation_raised\":\"12.5\",\"field_detailed_description\":\"Trees\",\"field_organization_logo\":\"\"},"
                + "{\"nid\":\"5\",\"organization_name\":\"Food Bank\",\"donation_raised\":\"3\","
                + "\"field_detailed_description\":\"Meals\",\"field_organization_logo\":\"\"}]");
        db("form_changes/donations/data").setValue("d1");
        Main main = mainOnTab(3);
        GridView grid = (GridView) list(main, DonateFragment.class, R.id.gridView);
        // Waits for both donations to appear as grid cells before searching.
        await(() -> grid.getChildCount() == 2);

        ((EditText) list(main, DonateFragment.class, R.id.searchText)).setText("EARTH");
        // "EARTH" matches Green Earth without regard to case, leaving one cell.
        await(() -> grid.getAdapter().getCount() == 1 && grid.getChildCount() == 1);
        View cell = grid.getChildAt(0);
        assertEquals("Green Earth", ((TextView) cell.findViewById(R.id.title)).getText().toString());
        // The raised amount 12.5 is shown with two decimals as $12.50.
        assertEquals("$12.50 raised", ((TextView) cell.findViewById(R.id.donationTv)).getText().toString());

        cell.findViewById(R.id.main).performClick();
        DonateActivity donate = opened(main, DonateActivity.class);
        assertEquals("Green Earth", ((TextView) donate.findViewById(R.id.donateTitle)).getText().toString());
    }
}
