/*
 * Robolectric tests of three plain screens. Each one starts from the fresh state that AppTest sets
 * up, opens a screen and checks the text it shows or the page it loads.
 */
package com.obrerio.nyum.activities;

import android.webkit.WebView;

import com.obrerio.nyum.AppTest;
import com.obrerio.nyum.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DrawerScreensTest extends AppTest {

    @Test
    public void aboutShowsItsTextAndVersion() {
        AboutActivity about = launch(AboutActivity.class);
        assertEquals("ABOUT", text(about, R.id.title));
        assertTrue(text(about, R.id.version).endsWith(" v3"));
        assertTrue(text(about, R.id.aboutDesc).startsWith("Brief intro"));
    }

    @Test
    public void statisticsShowsDonationsAndMaterials() throws Exception {
        // The values are written before the screen opens, so the screen's listener gets them on
        // its first callback, which idle then delivers.
        Map<String, Object> material = new HashMap<>();
        material.put("Plastic", 120);
        material.put("Paperboard", 80);
        Map<String, Object> statistics = new HashMap<>();
        statistics.put("donations", 1500);
        statistics.put("material", material);
        db("statistics").setValue(statistics);

        // Built with an ActivityController rather than launch, so the test can later drive the
        // screen through pause, stop and destroy.
        ActivityController<StatisticsActivity> screen = Robolectric.buildActivity(StatisticsActivity.class).setup();
        idle();
        StatisticsActivity stats = screen.get();
        // The stored integers are shown unchanged: 1500 becomes "$1500 raised" and 120 becomes
        // "120g saved".
        assertEquals("$1500 raised", text(stats, R.id.donationTv));
        assertEquals("120g saved", text(stats, R.id.plasticTv));
        assertEquals("80g saved", text(stats, R.id.paperTv));
        screen.pause().stop().destroy();
        // Zero after destroy shows that the screen removed every database listener it had added.
        assertEquals(0, listeners());
    }

    @Test
    public void purchaseLoadsTheShopPage() {
        PurchaseActivity purchase = launch(PurchaseActivity.class);
        WebView web = purchase.findViewById(R.id.webView);
        assertEquals("https://carousell.com/example-shop/", shadowOf(web).getLastLoadedUrl());
    }
}
