/*
 * Checks the games menu screen. Its two buttons start the quiz list and the memory game. A
 * maintenance value of 1 in the database blocks both buttons until the value goes back to 0. Back
 * from a screen opened by a push starts Login when signed out and Main when signed in, while a
 * plain back starts nothing and finishes. Each check reads the activity the screen asked to start
 * through opened.
 */
package com.obrerio.nyum.activities;

import android.app.Activity;
import android.content.Intent;

import com.obrerio.nyum.AppTest;
import com.obrerio.nyum.R;
import com.obrerio.nyum.services.BackgroundService;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class QuizGameActivityTest extends AppTest {

    /**
     * Gives the class name of the activity the screen last asked to start, or null when next
     * yields no intent, so a refused click shows up as null.
     */
    private static String opened(Activity activity) {
        Intent next = next(activity);
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void menuOpensQuizAndMemory() {
        QuizGameActivity menu = launch(QuizGameActivity.class);
        menu.findViewById(R.id.btnQuiz).performClick();
        assertEquals(QuizActivity.class.getName(), opened(menu));
        menu.findViewById(R.id.btnMemory).performClick();
        assertEquals(MemoryActivity.class.getName(), opened(menu));
    }

    @Test
    public void maintenanceFlagFromDatabaseRefusesBothGames() {
        // The service is created before the flag is written, so the change to maintenance happens
        // while the service is running.
        Robolectric.buildService(BackgroundService.class).create();
        db("maintenance").setValue(1L);
        idle();
        QuizGameActivity menu = launch(QuizGameActivity.class);
        assertEquals("Server under maintenance", toast());
        menu.findViewById(R.id.btnQuiz).performClick();
        menu.findViewById(R.id.btnMemory).performClick();
        assertNull(opened(menu));

        // Setting the flag back to 0 lets the quiz button work again on the same menu, with no
        // relaunch.
        db("maintenance").setValue(0L);
        idle();
        menu.findViewById(R.id.btnQuiz).performClick();
        assertEquals(QuizActivity.class.getName(), opened(menu));
    }

    @Test
    public void backFromPushOpensLoginOrMain() {
        Intent push = new Intent(app, QuizGameActivity.class).putExtra("fromPush", true);
        QuizGameActivity games = launch(QuizGameActivity.class, push);
        games.onBackPressed();
        assertEquals(Login.class.getName(), opened(games));

        // After sign-in, the same back press on the same push-opened screen gives Main instead of
        // Login, and NotificationActivity opened from a push follows the same rule.
        signInAnonymously();
        games.onBackPressed();
        assertEquals(Main.class.getName(), opened(games));
        NotificationActivity notifications = launch(NotificationActivity.class,
                new Intent(app, NotificationActivity.class).putExtra("fromPush", true));
        notifications.onBackPressed();
        assertEquals(Main.class.getName(), opened(notifications));

        // Without the fromPush extra, back starts no activity and only finishes the screen.
        QuizGameActivity plain = launch(QuizGameActivity.class);
        plain.onBackPressed();
        assertNull(opened(plain));
        assertTrue(plain.isFinishing());
    }
}
