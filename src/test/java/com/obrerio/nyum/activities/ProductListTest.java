/*
 * Tests the school product list and detail screens. Products come from a served JSON array; the
 * list keeps those whose school matches the name extra, totals donations and materials, and heart
 * buttons write a like flag and count under likes/<id>. With login flag 0 the heart shows the
 * login dialog instead, maintenance mode holds back the fetch, and database listener counts are
 * checked across refreshes and destroy. product builds one server record, open serves the records
 * and sets a new data version so the screen fetches, and rows waits for the list to fill.
 */
package com.obrerio.nyum.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.firebase.auth.FirebaseAuth;
import com.obrerio.nyum.AppTest;
import com.obrerio.nyum.R;
import com.obrerio.nyum.common.PreferenceManager;
import com.obrerio.nyum.models.Product;
import com.obrerio.nyum.services.BackgroundService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProductListTest extends AppTest {

    @Before
    public void leaveMaintenance() {
        // The flag is static, so it is cleared before each test to stop a value from an earlier
        // test blocking the fetch.
        ProductList.isMaintenanceMode = false;
    }

    private static JSONObject product(String id, String school, String team, String amount, String... materials) throws Exception {
        JSONObject product = new JSONObject().put("ID", id).put("School_Name", school).put("Product_Name", "Bag " + id)
                .put("Product_Description", "").put("Team_Name", team).put("Team_Members", "ann lee,\nbo tan")
                .put("Donation_Amount", amount).put("Video_Link", "").put("Main_Image_Portrait", "")
                .put("Main_Image_Landscape", "").put("Supporting_Images", "").put("Teacher_IC", "Ms Lim");
        // materials come as name and amount pairs; slot i is filled only when at least 2*i values
        // are given, so two values fill Material_1 and leave slots 2 and 3 as empty strings.
        for (int i = 1; i <= 3; i++) {
            boolean given = materials.length >= 2 * i;
            product.put("Material_" + i, given ? materials[2 * i - 2] : "").put("Material_" + i + "_Amount_Saved", given ? materials[2 * i - 1] : "");
        }
        return product;
    }

    private ProductList open(String school, JSONObject... products) throws Exception {
        serve("app-server.example", "/api/v1/products", new JSONArray(Arrays.asList(products)).toString());
        // A new version on this node is what makes the screen fetch the products.
        db("form_changes/products/data").setValue("v1");
        return launch(ProductList.class, new Intent(app, ProductList.class).putExtra("name", school));
    }

    private static RecyclerView rows(ProductList list, int count) throws Exception {
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        // Waits until both the adapter count and the laid-out children reach count, so the rows
        // can be clicked.
        await(() -> rows.getAdapter().getItemCount() == count && rows.getChildCount() == count);
        return rows;
    }

    @Test
    public void likeOnTheListAndFavouriteOnTheDetailWriteFlagAndCount() throws Exception {
        signInAnonymously();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Starting from 5, a like on the list makes 6 and the unlike on the detail brings it back
        // to 5.
        db("likes/11/likeCount").setValue(5);
        ProductList list = open("Green School", product("11", "Green School", "Team A", "10.25", "Plastic", "150"));
        RecyclerView rows = rows(list, 1);
        assertEquals("5", text(rows.getChildAt(0), R.id.favCounter));

        rows.getChildAt(0).findViewById(R.id.imageFav).performClick();
        idle();
        assertEquals(true, value("likes/11/likes/" + uid));
        assertEquals(6L, value("likes/11/likeCount"));
        // The row updates after the write, so the test waits for counter 6 and the heart tag 1
        // that marks it as liked.
        await(() -> "6".equals(text(rows.getChildAt(0), R.id.favCounter)) && Integer.valueOf(1).equals(rows.getChildAt(0).findViewById(R.id.imageFav).getTag()));

        rows.getChildAt(0).findViewById(R.id.main).performClick();
        Intent shown = next(list);
        // The product travels as a string extra that Product parses back.
        assertEquals("Team A", new Product(shown.getStringExtra("Product")).getTeamName());
        ProductDetailActivity detail = launch(ProductDetailActivity.class, shown);
        assertEquals("Team A", text(detail, R.id.productTitle));
        assertEquals("$10.25\nraised", text(detail, R.id.donations));
        assertEquals("6", text(detail, R.id.favCounter));
        detail.findViewById(R.id.imageFav).performClick();
        // Unliking stores false rather than removing the flag.
        assertEquals(false, value("likes/11/likes/" + uid));
        assertEquals(5L, value("likes/11/likeCount"));
        assertEquals("5", text(detail, R.id.favCounter));
    }

    @Test
    public void likesChangeTheStoredCountThatOtherClientsChangedToo() throws Exception {
        signInAnonymously();
        db("likes/11/likeCount").setValue(5);
        ProductList list = open("Green School", product("11", "Green School", "Team A", "1"));
        RecyclerView rows = rows(list, 1);
        // Another client raises the count to 9 after the list loaded; the like must give 10, not
        // 6, so the increment works on the stored value.
        db("likes/11/likeCount").setValue(9);
        rows.getChildAt(0).findViewById(R.id.imageFav).performClick();
        assertEquals(10L, value("likes/11/likeCount"));

        rows.getChildAt(0).findViewById(R.id.main).performClick();
        ProductDetailActivity detail = launch(ProductDetailActivity.class, next(list));
        // The same holds on the detail screen: the unlike turns 20 into 19.
        db("likes/11/likeCount").setValue(20);
        detail.findViewById(R.id.imageFav).performClick();
        assertEquals(19L, value("likes/11/likeCount"));
    }

    @Test
    public void listsOnlyTheSchoolsProductsAndSumsMaterialsByTitle() throws Exception {
        signInAnonymously();
        ProductList list = open("Green & Clean",
                product("1", "Green &amp; Clean", "Team B", "10.25", "Plastic", "150", "Paperboard", "100"),
                product("2", "Other School", "Team X", "99", "Plastic", "999"),
                product("3", " Green &amp; Clean ", "team a", "20.25", "Plastic\n\nx\n\nimg/p.png", "250"));
        // School names match after unescaping &amp; and trimming spaces, so products 1 and 3 are
        // kept and 2 is dropped; the expected order puts team a first, which a case-sensitive sort
        // by team name would not.
        RecyclerView rows = rows(list, 2);
        assertEquals("team a", text(rows.getChildAt(0), R.id.productTitle));
        assertEquals("Team B", text(rows.getChildAt(1), R.id.productTitle));
        // Donations of the kept products add up: 10.25 + 20.25 = 30.50.
        assertEquals("$30.50\nraised", text(list, R.id.donationTv));
        assertEquals("Plastic", text(list, R.id.m1Title));
        // Materials are summed by title: Plastic 150 + 250 = 400.0g, where product 3's entry
        // counts as Plastic despite the text after its blank line, and product 2's 999 is left out
        // with its school.
        assertEquals("400.0g\nsaved", text(list, R.id.m1Tv));
        assertEquals("Paperboard", text(list, R.id.m2Title));
        assertEquals("100.0g\nsaved", text(list, R.id.m2Tv));
        // With only two distinct material titles the third block is hidden.
        assertEquals(View.GONE, list.findViewById(R.id.m3Layout).getVisibility());
    }

    @Test
    public void anonymousHeartOpensTheLoginDialog() throws Exception {
        signInAnonymously();
        new PreferenceManager(app).setLogin(0);
        ProductList list = open("Green School", product("11", "Green School", "Team A", "1"));
        rows(list, 1).getChildAt(0).findViewById(R.id.imageFav).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.fb_login));
        // Nothing is written under likes/11/likes when the dialog is shown instead.
        assertNull(value("likes/11/likes"));
    }

    @Test
    public void listenersDoNotPileUpAndGoWithTheScreen() throws Exception {
        signInAnonymously();
        serve("app-server.example", "/api/v1/products", new JSONArray(Arrays.asList(product("11", "Green School", "Team A", "1"))).toString());
        db("form_changes/products/data").setValue("v1");
        ActivityController<ProductList> screen = Robolectric.buildActivity(ProductList.class, new Intent(app, ProductList.class).putExtra("name", "Green School")).setup();
        rows(screen.get(), 1);
        // After the first load with one product the screen holds 3 database listeners.
        assertEquals(3, listeners());

        PreferenceManager pm = new PreferenceManager(app);
        // Toggling maintenance off and on again, then setting version v2, makes the screen fetch
        // the second product list.
        pm.setMaintenanceMode(1);
        pm.setMaintenanceMode(0);
        serve("app-server.example", "/api/v1/products", new JSONArray(Arrays.asList(product("11", "Green School", "Team A", "1"), product("12", "Green School", "Team B", "1"))).toString());
        db("form_changes/products/data").setValue("v2");
        rows(screen.get(), 2);
        // The count rises by 2 for the added product and no more, so the refresh did not register
        // the first product's listeners again.
        assertEquals(5, listeners());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the maintenance toggle runs while offline, and destroy must still
        // leave zero listeners.
        shadowOf(cm).setActiveNetworkInfo(null);
        pm.setMaintenanceMode(1);
        pm.setMaintenanceMode(0);
        screen.pause().stop().destroy();
        assertEquals(0, listeners());
    }

    @Test
    public void maintenanceSkipsTheFetchUntilItEnds() throws Exception {
        List<Runnable> fetches = new ArrayList<>();
        // Async tasks are captured instead of run, so fetches holds every fetch started.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        Robolectric.buildService(BackgroundService.class).create();
        db("maintenance").setValue(1);
        idle();

        open("Green School", product("11", "Green School", "Team A", "1"));
        assertEquals("Server under maintenance", toast());
        // While maintenance is on, opening the list shows only the toast and starts no fetch;
        // clearing it starts exactly one.
        assertTrue(fetches.isEmpty());

        db("maintenance").setValue(0);
        idle();
        assertEquals(1, fetches.size());
    }
}
