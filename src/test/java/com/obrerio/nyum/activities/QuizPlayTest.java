/*
 * Drives the quiz play screen with a quiz built in code and passed in its string form as the
 * "quiz" extra. Helpers pick a multiple choice answer, drag a picture into a drop zone and press
 * submit, and each question is found as a child of mainLayout in the order it was given. The tests
 * check the points added to gameScores and the quiz's players entry: 300 for all right on the
 * first try, 200 on the second, and 50 for one of two right on the third. They also check that an
 * unanswered quiz is refused unless the countdown ends it, that answers and time survive a pause,
 * and that a completed quiz is closed when resumed.
 */
package com.obrerio.nyum.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import com.obrerio.nyum.AppTest;
import com.obrerio.nyum.R;
import com.obrerio.nyum.models.Option;
import com.obrerio.nyum.models.Question;
import com.obrerio.nyum.models.Quiz;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static com.obrerio.nyum.activities.QuizTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class QuizPlayTest extends AppTest {

    /**
     * Builds a type 0 multiple choice question with the same four option texts, the given id and
     * answer letter, and no image.
     */
    private static Question mcq(String id, String answer) {
        return new Question(0, id, "Question " + id, "Blue", "Red", "Green", "Grey", answer, null);
    }

    /**
     * The expiry of Long.MAX_VALUE keeps the quiz open; attempts is how many tries are already
     * used, so 0 shows "1 of 3" and 2 makes this the last try. The controller is returned so a
     * test can pause and resume the screen.
     */
    private ActivityController<QuizPlay> screen(int attempts, int minutes, Question... questions) {
        Quiz quiz = new Quiz("q1", "Sorting", Long.MAX_VALUE, minutes, attempts, false, new ArrayList<>(Arrays.asList(questions)));
        ActivityController<QuizPlay> screen = Robolectric.buildActivity(QuizPlay.class,
                new Intent(app, QuizPlay.class).putExtra("quiz", quiz.toString()).putExtra("title", "Sorting")).setup();
        idle();
        return screen;
    }

    private QuizPlay play(int attempts, int minutes, Question... questions) {
        return screen(attempts, minutes, questions).get();
    }

    /**
     * Index n is the nth child of mainLayout, which matches the order the questions were passed to
     * screen.
     */
    private static View question(QuizPlay play, int index) {
        return ((LinearLayout) play.findViewById(R.id.mainLayout)).getChildAt(index);
    }

    private static void pick(QuizPlay play, int index, int answer) {
        question(play, index).findViewById(answer).performClick();
    }

    /** Drags the question's first picture into its first drop zone. */
    private static void drag(QuizPlay play, int index) {
        View image = ((GridLayout) question(play, index).findViewById(R.id.gridLayout)).getChildAt(0);
        GridLayout zone = question(play, index).findViewById(R.id.dropLayout);
        // The touch down on the picture comes first; then DRAG_STARTED and DROP reach the zone,
        // both carrying the picture as local state, so the zone gets the view being dropped.
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        zone.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).setLocalState(image).build());
        zone.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setLocalState(image).build());
        idle();
    }

    private static void submit(QuizPlay play) {
        play.findViewById(R.id.submit).performClick();
        idle();
    }

    /**
     * Reads a text view from the dialog opened last, which after submit is the result dialog
     * holding numStar and numCorrect.
     */
    private static String dialogText(int id) {
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), id);
    }

    @Test
    public void rightFirstAttemptScores300AndCompletes() {
        // The earlier 40 points are kept and added to: 40 plus 300 for a full first attempt gives
        // the 340 checked below.
        String uid = signIn();
        db("gameScores/" + uid).setValue(40L);
        Option paper = new Option("o1", "Paper");
        // One image entry gives the drag question a picture in its grid, so drag has a child 0 to
        // move.
        paper.getImages().add("");
        QuizPlay play = play(0, 5, mcq("m1", "B"), new Question(1, "d1", "Sort it", new ArrayList<>(Arrays.asList(paper))));
        assertEquals("1 of 3", text(play.getWindow().getDecorView(), R.id.numAttempts));

        pick(play, 0, R.id.answerB);
        drag(play, 1);
        submit(play);
        assertEquals(true, value("quiz/q1/players/" + uid + "/completed"));
        assertEquals(340L, value("gameScores/" + uid));
        assertEquals("300", dialogText(R.id.numStar));
    }

    @Test
    public void unansweredQuestionIsRefusedWhileTheCountdownStillSubmits() {
        String uid = signIn();
        // A one minute limit, so idling 61 seconds below runs the countdown out.
        QuizPlay play = play(0, 1, mcq("m1", "A"), mcq("m2", "C"));
        pick(play, 0, R.id.answerA);
        submit(play);
        assertEquals("Please answer all questions", toast());
        assertNull(value("quiz/q1/players/" + uid));
        assertNull(ShadowDialog.getLatestDialog());

        // When time runs out the quiz is submitted with only one answer given, with no "answer
        // all" check; it counts as attempt 1 with 1 of 2 correct.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("00:00 mins", text(play.getWindow().getDecorView(), R.id.timeLeft));
        assertEquals(1L, value("quiz/q1/players/" + uid + "/attempts"));
        assertEquals("You got 1/2 correct", dialogText(R.id.numCorrect));
    }

    @Test
    public void scoreFallsByAttemptAndTheThirdShowsTheAnswerKey() {
        String uid = signIn();
        QuizPlay play = play(0, 5, mcq("m1", "A"), mcq("m2", "C"));
        pick(play, 0, R.id.answerA);
        pick(play, 1, R.id.answerD);
        submit(play);
        assertEquals(1L, value("quiz/q1/players/" + uid + "/attempts"));
        assertEquals("You got 1/2 correct", dialogText(R.id.numCorrect));
        // Yes on the result dialog starts another try on the same screen, and the counter moves to
        // "2 of 3".
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        idle();
        assertEquals("2 of 3", text(play.getWindow().getDecorView(), R.id.numAttempts));
        pick(play, 0, R.id.answerA);
        pick(play, 1, R.id.answerC);
        submit(play);
        // The second attempt with all right adds 200 to an empty score and marks the quiz
        // completed.
        assertEquals(200L, value("gameScores/" + uid));
        assertEquals(true, value("quiz/q1/players/" + uid + "/completed"));

        // A fresh screen with 2 attempts used is the third try. One of two right adds 50 to the
        // 200, and the screen becomes an answer key: the right option C turns light green and the
        // chosen wrong option D turns light red.
        QuizPlay last = play(2, 5, mcq("m1", "A"), mcq("m2", "C"));
        pick(last, 0, R.id.answerA);
        pick(last, 1, R.id.answerD);
        submit(last);
        assertEquals(250L, value("gameScores/" + uid));
        assertEquals("50", dialogText(R.id.numStar));
        assertEquals("Answer Key", text(last.getWindow().getDecorView(), R.id.timeLeft));
        View wrong = question(last, 1);
        assertEquals(app.getResources().getColor(R.color.light_green), ((ColorDrawable) wrong.findViewById(R.id.answerC).getBackground()).getColor());
        assertEquals(app.getResources().getColor(R.color.light_red), ((ColorDrawable) wrong.findViewById(R.id.answerD).getBackground()).getColor());
    }

    @Test
    public void answersAndCountdownOutliveAPauseAndAFinishedQuizIsNotPlayedAgain() {
        String uid = signIn();
        ActivityController<QuizPlay> screen = screen(0, 1, mcq("m1", "A"), mcq("m2", "C"));
        QuizPlay play = screen.get();
        pick(play, 0, R.id.answerA);
        // Time keeps running while paused: 40 of the 60 seconds pass, so resume shows 00:19. The
        // first answer is still selected, since submit after answering only the second question
        // scores 300.
        screen.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        screen.resume();
        assertEquals("00:19 mins", text(play, R.id.timeLeft));
        pick(play, 1, R.id.answerC);
        submit(play);
        assertEquals(300L, value("gameScores/" + uid));

        // Resuming after completion brings the "already completed" toast and finishes the screen.
        screen.pause().resume();
        idle();
        assertEquals("You have already completed this quiz", toast());
        assertEquals(true, play.isFinishing());
    }
}
