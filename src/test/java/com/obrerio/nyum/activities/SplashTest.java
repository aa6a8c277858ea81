/*
 * Checks the splash screen. It starts BackgroundService at once, and one second later it starts
 * Login when nobody is signed in and Main once someone is. A push with click_action "quiz" instead
 * opens QuizGameActivity with fromPush set and the push id passed on.
 */
package com.obrerio.nyum.activities;

import android.content.Intent;
import android.os.Looper;

import com.obrerio.nyum.AppTest;
import com.obrerio.nyum.services.BackgroundService;

import org.junit.Test;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashTest extends AppTest {

    /**
     * Checks the service start, moves the clock one second and runs what is queued, so the route
     * is read from the next started intent.
     */
    private Splash afterOneSecond(Intent start) {
        Splash splash = launch(Splash.class, start);
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        idle();
        return splash;
    }

    @Test
    public void routesToLoginThenToMainOnceSignedIn() {
        assertEquals(Login.class.getName(), next(afterOneSecond(new Intent(app, Splash.class))).getComponent().getClassName());
        signInAnonymously();
        assertEquals(Main.class.getName(), next(afterOneSecond(new Intent(app, Splash.class))).getComponent().getClassName());
    }

    @Test
    public void pushOpensQuizGamesAfterAnonymousSignIn() {
        Intent push = new Intent(app, Splash.class).putExtra("click_action", "quiz").putExtra("id", "q1");
        Intent opened = next(afterOneSecond(push));
        assertEquals(QuizGameActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("fromPush", false));
        assertEquals("q1", opened.getStringExtra("id"));
    }
}
