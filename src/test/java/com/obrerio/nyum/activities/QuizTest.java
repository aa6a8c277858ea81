/*
 * Checks the quiz list screen against quizzes stored as JSON strings under quiz/<id>/jsonMessage.
 * Only quizzes with an open expiry date, a numeric time limit and images that all match an option
 * are listed and cached in preferences; each bad quiz is dropped on its own. A tapped row opens
 * QuizPlay with the quiz as JSON that includes the player's used attempts. The tap is refused when
 * the quiz is completed or has 3 attempts used, when the device is offline, when the login is
 * anonymous, or when a cached quiz has expired. signIn and rows are also used by other test
 * classes.
 */
package com.obrerio.nyum.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obrerio.nyum.AppTest;
import com.obrerio.nyum.R;
import com.obrerio.nyum.common.PreferenceManager;
import com.obrerio.nyum.models.Option;
import com.obrerio.nyum.models.Question;
import com.obrerio.nyum.models.Quiz;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class QuizTest extends AppTest {
    /**
     * Dates in the text form the quiz JSON uses, one far ahead and one long past.
     */
    private static final String OPEN = "2099-01-01SGT00:00:00", EXPIRED = "2000-01-01SGT00:00:00";
    /**
     * A one-question mcqs array that is appended inside the quiz object, written with single
     * quotes that quiz turns into double quotes.
     */
    private static final String MCQ = ",'mcqs':[{'nid':'m1','questionBody':'Which bin?','A':'Blue','B':'Red',"
            + "'C':'Green','D':'Grey','answer':'A','imageuri':'img/q.png'}]";

    /** Signs in with a Facebook credential (login code 1) and gives the UID. */
    static String signIn() {
        // Login code 1 is stored with the credential; the tap test later stores 0 to make a tap
        // ask for login.
        FirebaseAuth.getInstance().signInWithCredential(FacebookAuthProvider.getCredential("token"));
        new PreferenceManager(RuntimeEnvironment.getApplication()).setLogin(1);
        idle();
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /**
     * Waits until the adapter holds count items, then measures and lays out the list at 480 by
     * 4000 pixels so its rows exist as children that can be clicked.
     */
    static RecyclerView rows(Activity activity, int count) throws Exception {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        list.measure(makeMeasureSpec(480, EXACTLY), makeMeasureSpec(4000, EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /**
     * Every single quote in the assembled text becomes a double quote, so no title or value passed
     * here can hold an apostrophe.
     */
    private static void quiz(String id, String title, String expiry, String timeLimit, String questions) {
        db("quiz/" + id + "/jsonMessage").setValue(("{'title':'" + title + "','expiryDate':'" + expiry
                + "','timeLimit':'" + timeLimit + "'" + questions + "}").replace('\'', '"'));
    }

    @Test
    public void listsOpenQuizzesAndOpensOneInQuizPlay() throws Exception {
        String uid = signIn();
        quiz("q1", "Sorting", OPEN, "5", MCQ);
        // One attempt already used shows up as getAttempts() == 1 in the quiz handed to QuizPlay.
        db("quiz/q1/players/" + uid + "/attempts").setValue(1L);
        quiz("q2", "Old", EXPIRED, "5", MCQ);
        QuizActivity activity = launch(QuizActivity.class);
        // Only q1 is listed, because q2's expiry in 2000 drops it.
        RecyclerView list = rows(activity, 1);
        assertEquals("Sorting", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());

        list.getChildAt(0).performClick();
        Intent play = next(activity);
        assertEquals(QuizPlay.class.getName(), play.getComponent().getClassName());
        Quiz quiz = new Gson().fromJson(play.getStringExtra("quiz"), Quiz.class);
        assertEquals("q1", quiz.getId());
        assertEquals(1, quiz.getAttempts());
        assertEquals("Which bin?", quiz.getQuestions().get(0).getBody());
    }

    @Test
    public void quizListDropsExpiredAndMalformedQuizzesAloneAndJoinsImagesToOptions() throws Exception {
        signIn();
        // Option o1 has spaces around its id, and the second image points to "o1 " with a trailing
        // space. Both images still join Paper, so the ids match without their surrounding spaces.
        String dnd = ",'dragndrops':[{'nid':'d1','question':'Sort','options':[{'nid':' o1 ','label':'Paper'},"
                + "{'nid':'o2','label':'Glass'}],'images':[{'uri':'img/p.png','optionID':'o1'},"
                + "{'uri':'img/p2.png','optionID':'o1 '},{'uri':'img/g.png','optionID':'o2'}]}]";
        quiz("a", "Open", OPEN, "5", dnd + MCQ);
        quiz("b", "Expired", EXPIRED, "5", MCQ);
        // "soon" is not a number, so quiz c is dropped.
        quiz("c", "Bad limit", OPEN, "soon", MCQ);
        // An image pointing to o9, which no option has, drops quiz d; quiz a, with the same drag
        // question and valid ids, is kept.
        quiz("d", "Stray image", OPEN, "5", dnd.replace("'optionID':'o2'", "'optionID':'o9'"));
        launch(QuizActivity.class);

        List<Quiz> cached = new Gson().fromJson(new PreferenceManager(app).getQuiz(), new TypeToken<List<Quiz>>() {
        }.getType());
        // Of a, b, c and d, only a reaches the cache.
        assertEquals(1, cached.size());
        List<Question> questions = cached.get(0).getQuestions();
        assertEquals(0, questions.get(0).getType());
        // The relative imageuri comes back with the assets host in front.
        assertEquals("https://assets.example/img/q.png", questions.get(0).getImage());
        assertEquals(1, questions.get(1).getType());
        List<String> joined = new ArrayList<>();
        for (Option option : questions.get(1).getOptions()) {
            joined.add(option.getLabel() + "=" + option.getImages());
        }
        // Sorting makes the check independent of option order.
        Collections.sort(joined);
        assertEquals("[Glass=[https://assets.example/img/g.png], "
                + "Paper=[https://assets.example/img/p.png, https://assets.example/img/p2.png]]", joined.toString());
    }

    @Test
    public void tapRefusesPlayedOfflineAnonymousAndExpiredQuizzes() throws Exception {
        String uid = signIn();
        quiz("done", "Done", OPEN, "5", MCQ);
        db("quiz/done/players/" + uid + "/completed").setValue(true);
        quiz("tried", "Tried", OPEN, "5", MCQ);
        db("quiz/tried/players/" + uid + "/attempts").setValue(3L);
        QuizActivity activity = launch(QuizActivity.class);
        RecyclerView list = rows(activity, 2);
        // Both rows, one completed and one with 3 attempts, give the same toast whichever order
        // they are listed in.
        for (int i = 0; i < 2; i++) {
            list.getChildAt(i).performClick();
            assertEquals("You have already completed this quiz", toast());
        }
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // Row 0 is one of the two finished quizzes, yet the offline toast shows, so the network
        // check comes before the completed check.
        shadowOf(cm).setActiveNetworkInfo(null);
        list.getChildAt(0).performClick();
        assertEquals("Please try again when there is internet connection", toast());
        // The network is still off, yet login code 0 brings the login dialog, so the anonymous
        // check comes before the network check.
        new PreferenceManager(app).setLogin(0);
        list.getChildAt(0).performClick();
        Dialog login = ShadowDialog.getLatestDialog();
        assertNotNull(login.findViewById(R.id.fb_login));

        new PreferenceManager(app).setLogin(1);
        shadowOf(cm).setActiveNetworkInfo(online);
        // The database has no quizzes and the cache holds one quiz with expiry 1000 ms. The list
        // shows the cached quiz, and a tap refuses it as expired and starts nothing.
        db("quiz").setValue(null);
        List<Quiz> stale = Collections.singletonList(new Quiz("old", "Old", 1000L, 5, 0, false, new ArrayList<Question>()));
        new PreferenceManager(app).setQuiz(new Gson().toJson(stale));
        QuizActivity later = launch(QuizActivity.class);
        rows(later, 1).getChildAt(0).performClick();
        assertEquals("Quiz Expired", toast());
        assertEquals(null, next(later));
    }
}
