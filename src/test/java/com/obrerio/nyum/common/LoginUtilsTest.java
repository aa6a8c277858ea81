/*
 * Checks the login and drawer helpers through Main. The login dialog's Twitter button closes the
 * dialog and starts request 140, and a good result signs in, stores login code 2, gives the user a
 * photo and switches the drawer button to drawer_online. Each drawer item opens its screen, the
 * item for the current screen starts nothing, and Logout signs out, stores -1, clears cookies and
 * opens Login. Login codes are read straight from the prod_nyum shared preferences.
 */
package com.obrerio.nyum.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.obrerio.nyum.AppTest;
import com.obrerio.nyum.R;
import com.obrerio.nyum.activities.AboutActivity;
import com.obrerio.nyum.activities.Login;
import com.obrerio.nyum.activities.Main;
import com.obrerio.nyum.activities.NotificationActivity;
import com.obrerio.nyum.activities.ProfileActivity;
import com.obrerio.nyum.activities.PurchaseActivity;
import com.obrerio.nyum.activities.QuizGameActivity;
import com.obrerio.nyum.activities.StatisticsActivity;
import com.obrerio.nyum.residemenu.ResideMenu;
import com.obrerio.nyum.residemenu.ResideMenuItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class LoginUtilsTest extends AppTest {

    /**
     * -2 is only the default for a missing value, distinct from the -1 logout writes and the 0 to
     * 2 codes.
     */
    private int loginCode() {
        return app.getSharedPreferences("prod_nyum", Context.MODE_PRIVATE).getInt("login", -2);
    }

    /**
     * An anonymous Firebase user with login code 0.
     */
    private Main anonymousMain() {
        signInAnonymously();
        new PreferenceManager(app).setLogin(0);
        return launch(Main.class);
    }

    /**
     * Depth-first search that returns the first view of the type. When text is given, the view
     * must also be a ViewGroup whose child 1 is a TextView showing that text, which is how drawer
     * items are matched by title.
     */
    private static View find(View view, Class<?> type, String text) {
        if (type.isInstance(view) && (text == null || view instanceof ViewGroup && text.equals(
                ((TextView) ((ViewGroup) view).getChildAt(1)).getText().toString()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Opens the drawer with its button and taps the item with the given title. */
    private static Intent tapDrawerItem(Activity screen, String title) {
        // The menu must be visible after the button and gone after the tap; next gives null when
        // the item started nothing.
        screen.findViewById(R.id.btnDrawer).performClick();
        View menu = find(screen.findViewById(android.R.id.content), ResideMenu.class, null);
        assertEquals(View.VISIBLE, menu.getVisibility());
        find(menu, ResideMenuItem.class, title).performClick();
        idle();
        assertEquals(View.GONE, menu.getVisibility());
        return next(screen);
    }

    @Test
    public void loginDialogSignsInWithTwitterAndToastsTheCallback() {
        Main main = anonymousMain();
        main.callLoginDialog(R.drawable.bg_popup_pledge_loginreq);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.twitter_login).performClick();
        assertFalse(dialog.isShowing());
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(140, request.requestCode);
        // The result carries the tk and ts extras, which lead to the success toast and code 2.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("tk", "t").putExtra("ts", "s"));
        idle();
        assertEquals("Successfully logged in with Twitter.", toast());
        assertEquals(2, loginCode());
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl());
        ImageView drawer = (ImageView) main.findViewById(R.id.btnDrawer);
        assertEquals(R.drawable.drawer_online, shadowOf(drawer.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        Main main = anonymousMain();
        Class<?>[] screens = {AboutActivity.class, StatisticsActivity.class, NotificationActivity.class,
                PurchaseActivity.class, QuizGameActivity.class, ProfileActivity.class};
        String[] titles = {"About", "Statistics", "Notifications", "Purchase", "Games", "Profile"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], screens[i].getName(), tapDrawerItem(main, titles[i]).getComponent().getClassName());
        }
        // From AboutActivity, the About item starts nothing.
        assertNull(tapDrawerItem(launch(AboutActivity.class), "About"));
    }

    @Test
    public void logoutSignsOutClearsCookiesAndOpensLogin() {
        Main main = anonymousMain();
        // A cookie is set first, so the hasCookies check below proves that logout cleared it.
        CookieManager.getInstance().setCookie("https://web.example", "session=1");
        Intent opened = tapDrawerItem(main, "Logout");
        assertEquals(Login.class.getName(), opened.getComponent().getClassName());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(-1, loginCode());
        assertFalse(CookieManager.getInstance().hasCookies());
    }
}
