/*
 * Tests the profile screen in two cases: a Facebook-signed user with login flag 1 sees the photo
 * and a live star count from gameScores/<uid>, and an anonymous user with login flag 0 gets the
 * login dialog on the first visit, then only through the login link. Listener counts confirm that
 * the screen keeps one database listener while shown and none after destroy.
 */
package com.obrerio.nyum.activities;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.obrerio.nyum.AppTest;
import com.obrerio.nyum.R;
import com.obrerio.nyum.common.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ProfileActivityTest extends AppTest {

    @Test
    public void userWithPhotoSeesLiveStars() throws Exception {
        // A Facebook credential is used here instead of the anonymous sign-in, and the profile
        // image is then expected to show.
        FirebaseAuth.getInstance().signInWithCredential(FacebookAuthProvider.getCredential("tok"));
        idle();
        new PreferenceManager(app).setLogin(1);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        db("gameScores").child(uid).setValue(250L);

        ActivityController<ProfileActivity> screen = Robolectric.buildActivity(ProfileActivity.class).setup();
        idle();
        ProfileActivity profile = screen.get();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_image).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.login).getVisibility());
        assertEquals("250", ((TextView) profile.findViewById(R.id.starText)).getText().toString());
        // The same score feeds both the star badge and the help sentence.
        assertEquals("You have 250 stars", ((TextView) profile.findViewById(R.id.help)).getText().toString());
        assertNull(ShadowDialog.getLatestDialog());

        // A later score change appears without reopening the screen.
        db("gameScores").child(uid).setValue(550L);
        idle();
        assertEquals("550", ((TextView) profile.findViewById(R.id.starText)).getText().toString());
        screen.pause().resume();
        // A pause and resume must not add a second listener.
        assertEquals(1, listeners());
        screen.pause().stop().destroy();
        assertEquals(0, listeners());
    }

    @Test
    public void anonymousUserGetsLoginDialogFirstTimeThenThroughTheLink() {
        signInAnonymously();
        new PreferenceManager(app).setLogin(0);

        launch(ProfileActivity.class);
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first.isShowing());
        assertNotNull(first.findViewById(R.id.fb_login));
        first.dismiss();

        ProfileActivity again = launch(ProfileActivity.class);
        // The second launch shows no dialog by itself, and the login link, now visible, opens it.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, again.findViewById(R.id.login).getVisibility());
        again.findViewById(R.id.login).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
