/*
 * Drives the Login screen through each way of signing in. Each test checks which user ends up
 * signed in, which login code is stored and which screen opens next. Provider screens are answered
 * with receiveResult, the Instagram dialog by calling its WebViewClient directly, and sign-ins
 * that finish on other threads are waited for with await.
 */
package com.obrerio.nyum.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.obrerio.nyum.AppTest;
import com.obrerio.nyum.R;
import com.obrerio.nyum.common.HttpHandler;
import com.obrerio.nyum.common.Mode;
import com.obrerio.nyum.common.PreferenceManager;
import com.obrerio.nyum.server.ContentServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTest {

    private int loginCode() {
        // -2 is returned only when no code has been written, which is how the last test shows that
        // a failed sign-in stores nothing.
        return app.getSharedPreferences("prod_nyum", Context.MODE_PRIVATE).getInt("login", -2);
    }

    private static FirebaseUser user() {
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    private static void assertOpens(Class<?> screen, Intent started) {
        assertNotNull(started);
        // The check compares class names, since the started intent only names its component.
        assertEquals(screen.getName(), started.getComponent().getClassName());
    }

    private static Intent awaitNext(Activity activity) throws Exception {
        Intent[] started = new Intent[1];
        // Polls until the screen starts an activity. The one-element array lets the lambda keep
        // the intent it found.
        await(() -> (started[0] = next(activity)) != null);
        return started[0];
    }

    /** Taps a provider button and answers the provider's screen with the given result. */
    private static void answer(Activity activity, int button, int requestCode, int resultCode, Intent data) {
        activity.findViewById(button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Fails the test if the button started a different request than the one expected.
        assertEquals(requestCode, request.requestCode);
        // Delivers the result as if the provider screen had finished, and idle then runs the
        // callbacks this posts.
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
        idle();
    }

    private static WebView instagramDialog(Login login) {
        login.findViewById(R.id.insta_login).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView web = (WebView) dialog.findViewById(R.id.web);
        // The dialog must first load the redirect page; the Instagram test later reads the sign-in
        // link out of that same page.
        assertEquals(Mode.FUNCTION_API + "/app/redirect", shadowOf(web).getLastLoadedUrl());
        return web;
    }

    private static void follow(WebView web, String url) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // true means the client handled the URL itself instead of letting the WebView load it.
        assertTrue(client.shouldOverrideUrlLoading(web, url));
    }

    @Test
    public void goSignsInANewAnonymousUserThenTheSameOneAgain() throws Exception {
        Login login = launch(Login.class);
        login.findViewById(R.id.go).performClick();
        idle();
        String uid = user().getUid();
        assertEquals(uid, new PreferenceManager(app).getUID());
        assertTrue(new PreferenceManager(app).isLoggedInAnonymously());
        assertOpens(Main.class, next(login));

        // After sign-out, the second tap must sign in with the uid saved in preferences, not
        // create a new user. That path finishes later, so the test waits for it with awaitNext.
        FirebaseAuth.getInstance().signOut();
        login.findViewById(R.id.go).performClick();
        assertOpens(Main.class, awaitNext(login));
        assertEquals(uid, user().getUid());
        assertEquals(0, loginCode());
    }

    @Test
    public void facebookSignsInWithCodeOne() {
        Login login = launch(Login.class);
        // A photo URL on the user and code 1 show that the token in the result was used to sign
        // in.
        answer(login, R.id.fb_login, 64206, Activity.RESULT_OK, new Intent().putExtra("access_token", "fb-token"));
        assertNotNull(user().getPhotoUrl());
        assertEquals(1, loginCode());
        assertOpens(Main.class, next(login));
    }

    @Test
    public void twitterSignsInWithCodeTwo() {
        Login login = launch(Login.class);
        answer(login, R.id.twitter_login, 140, Activity.RESULT_OK, new Intent().putExtra("tk", "t").putExtra("ts", "s"));
        assertNotNull(user().getPhotoUrl());
        assertEquals(2, loginCode());
        assertOpens(Main.class, next(login));
    }

    @Test
    public void instagramCallbackCodeSignsInWithCodeThree() throws Exception {
        Login login = launch(Login.class);
        WebView web = instagramDialog(login);
        // Fetches the page the dialog loaded and takes the first link in the app's scheme, up to a
        // double quote.
        Matcher link = Pattern.compile("nyum-instagram-sign://[^\"]+")
                .matcher(new HttpHandler().makeServiceCall(Mode.FUNCTION_API + "/app/redirect"));
        assertTrue(link.find());
        follow(web, link.group());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertOpens(Main.class, awaitNext(login));
        assertNotNull(user());
        assertEquals(3, loginCode());

        // A password-reset link closes the dialog and only shows a toast; it does not sign anyone
        // in.
        web = instagramDialog(login);
        follow(web, "https://www.instagram.com/accounts/password/reset/");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Please visit Instagram to reset password.", toast());
    }

    @Test
    public void failedSignInsShowAToastAndKeepTheSession() throws Exception {
        Login login = launch(Login.class);
        ConnectivityManager connectivity = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, every button stops at the connectivity check. Each shows the
        // same toast, and none signs in, starts a provider screen or opens the dialog.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        for (int button : new int[]{R.id.go, R.id.fb_login, R.id.twitter_login, R.id.insta_login}) {
            login.findViewById(button).performClick();
            idle();
            assertEquals("Please try again when there is internet connection", toast());
        }
        assertNull(user());
        assertNull(shadowOf(login).getNextStartedActivityForResult());
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(connectivity).setActiveNetworkInfo(online);

        // With the network back and an anonymous user signed in, each provider is answered with a
        // failure: Facebook with no token, Twitter cancelled, and Instagram with a callback that
        // carries no code.
        signInAnonymously();
        FirebaseUser before = user();
        answer(login, R.id.fb_login, 64206, Activity.RESULT_OK, new Intent());
        assertEquals("Failed to login with Facebook", toast());
        answer(login, R.id.twitter_login, 140, Activity.RESULT_CANCELED, null);
        assertEquals("Failed to login with Twitter.", toast());
        follow(instagramDialog(login), "nyum-instagram-sign://app/instagram-mobile-callback");
        await(() -> "Failed to login with Instagram".equals(toast()));

        new PreferenceManager(app).setUID(before.getUid());
        // The content server is started and stopped at once, so tapping go with the saved uid must
        // end in the failure toast.
        ContentServer.start(DATA).stop();
        login.findViewById(R.id.go).performClick();
        await(() -> "Failed to sign in anonymously.".equals(toast()));
        // The same user object and the unset code show that failed attempts leave the session as
        // it was and write no login code.
        assertSame(before, user());
        assertEquals(-2, loginCode());
    }
}
