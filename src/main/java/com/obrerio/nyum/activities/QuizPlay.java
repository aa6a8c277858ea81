/*
 * Runs one timed quiz screen that is built from a JSON quiz passed in the launching intent, with
 * up to three attempts. The quiz mixes lettered multiple-choice questions and drag-and-drop
 * questions, where images are sorted into labelled grids. onResume builds the views once through
 * initViews and setUp. Answers live in the Question objects and in tags on the image views. submit
 * grades them, writes completion, attempts and score to Firebase Realtime Database under the
 * signed-in user's id, and then either reveals the answers or offers another attempt. A single
 * CountDownTimer, restarted for each attempt, forces a submit when time runs out.
 */
package com.obrerio.nyum.activities;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrerio.nyum.R;
import com.obrerio.nyum.common.ImageManager;
import com.obrerio.nyum.common.PreferenceManager;
import com.obrerio.nyum.common.Utils;
import com.obrerio.nyum.models.Option;
import com.obrerio.nyum.models.Question;
import com.obrerio.nyum.models.Quiz;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * The activity keeps quiz progress only in its fields, so grading reads the live views. Views are
 * reached through views, dropMap and ivArray, which reset() and the create methods fill together.
 */
public class QuizPlay extends AppCompatActivity {
    /**
     * Becomes false once the quiz is completed, which freezes answer clicks, the submit button,
     * and drag starts and drops.
     */
    private boolean enable = true;
    /**
     * True while no drag started by this screen is in flight. MyTouchListener clears it to allow
     * one drag at a time, and MyDragListener sets it back on drop or drag end.
     */
    private boolean canDrag = true;
    private Quiz quiz;
    private TextView quizTitle, submit;
    private LinearLayout main, attemptLayout;
    private CountDownTimer cdt;
    private TextView timeLeft, numAttempts;
    private ImageView drawer, back, bg;
    /**
     * Static, so it is shared by every instance. It is true between onStart and onStop, and the
     * timer only redraws its label while it is set.
     */
    private static boolean active;
    private ScrollView scrollView;
    /**
     * views holds one inflated root per question, in display order, and position i holds the
     * question whose index is i+1. ivArray holds every draggable image from all drag-and-drop
     * questions.
     */
    private ArrayList<View> views, ivArray;
    /**
     * Maps an option id to the drop grid created for that option. Grading and answer reveal use it
     * to find where images of that option should end up.
     */
    private HashMap<String, GridLayout> dropMap;

    @Override
    public void onStart() {
        super.onStart();
        active = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        active = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cdt != null) {
            cdt.cancel();
        }
    }

    /**
     * Only inflates the layout and hides whichever action bar exists; the quiz itself is built
     * later in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz_play);
        if (getActionBar() != null) {
            getActionBar().hide();
        } else if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.refreshDrawer(this, 0);
        // Proceeds if a quiz was already parsed on an earlier resume or the intent still carries
        // one; otherwise the screen closes itself.
        if (quiz != null || getIntent().hasExtra("quiz")) {
            if (quiz == null) {
                quiz = new Gson().fromJson(getIntent().getStringExtra("quiz"), Quiz.class);
            }
            // The completed flag comes from the parsed JSON or from a finished submit, so
            // reopening a finished quiz just shows a toast and leaves.
            if (quiz.isCompleted()) {
                Toast.makeText(getApplicationContext(), "You have already completed this quiz", Toast.LENGTH_SHORT).show();
                onBackPressed();
            } else if (main == null) {
                // Built on the first resume only, so answers and the countdown outlive a pause.
                initViews();
                setUp();
            }
        } else {
            onBackPressed();
        }
    }

    /**
     * Binds the header, background and drawer, and finds the containers that setUp fills. It must
     * run before setUp, because setUp and reset use main, submit, timeLeft and attemptLayout.
     */
    private void initViews() {
        PreferenceManager preferenceManager = new PreferenceManager(this);
        boolean isAnonymous = preferenceManager.isLoggedInAnonymously();
        drawer = (ImageView) findViewById(R.id.btnDrawer);
        back = (ImageView) findViewById(R.id.btnBack);
        bg = (ImageView) findViewById(R.id.bg);
        String title = "QUIZ";
        // A missing or empty title extra leaves the default heading; a given title is trimmed
        // before display.
        if (getIntent().hasExtra("title") && !TextUtils.isEmpty(getIntent().getStringExtra("title"))) {
            title = getIntent().getStringExtra("title").trim();
        }
        ((TextView) findViewById(R.id.title)).setText(title);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The background is decoded to fit the screen's pixel size rather than loaded at full
        // resolution.
        bg.setImageBitmap(ImageManager.decodeSampledBitmapFromResource(getResources(),
                R.drawable.bg_notifications_quizzes, metrics.widthPixels, metrics.heightPixels, 1.0f));
        if (isAnonymous) {
            drawer.setImageResource(R.drawable.drawer_offline);
        } else {
            drawer.setImageResource(R.drawable.drawer_online);
        }
        Utils.initDrawer(this, drawer);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        quizTitle = (TextView) findViewById(R.id.quizTitle);
        timeLeft = (TextView) findViewById(R.id.timeLeft);
        numAttempts = (TextView) findViewById(R.id.numAttempts);
        scrollView = (ScrollView) findViewById(R.id.scroll);
        main = (LinearLayout) findViewById(R.id.mainLayout);
        attemptLayout = (LinearLayout) findViewById(R.id.attemptLayout);
        submit = (TextView) findViewById(R.id.submit);
        // The enable check stops a second grading after the quiz has been completed and the answer
        // key is shown.
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (enable) {
                    submit(false);
                }
            }
        });
    }

    /**
     * Builds or rebuilds one attempt. It clears the old question views, restarts the timer with
     * the current attempt number, and then adds a layout per question. Type 0 means multiple
     * choice, and any other type means drag-and-drop. It is also called by the Try Again dialog to
     * start the next attempt.
     */
    private void setUp() {
        if (quiz != null) {
            reset();
            quizTitle.setText(quiz.getTitle().trim());
            updateAttempt();
            submit.setVisibility(View.VISIBLE);
            attemptLayout.setVisibility(View.VISIBLE);
            timeLeft.setVisibility(View.VISIBLE);
            // Null entries are skipped, so the numbering from views.size() counts only questions
            // that were actually shown.
            for (int i = 0; i < quiz.getQuestions().size(); i++) {
                Question question = quiz.getQuestions().get(i);
                if (question != null) {
                    if (question.getType() == 0) {
                        main.addView(createMCQLayout(question));
                    } else {
                        main.addView(createDragDropLayout(question));
                    }
                }
            }
        }
    }

    /**
     * Clears the per-attempt collections so that indices restart at 1. It also wipes the
     * multiple-choice selections. Drag-and-drop state needs no clearing here, because it lives in
     * TagObjects on views that are recreated.
     */
    private void reset() {
        main.removeAllViews();
        views = new ArrayList<>();
        ivArray = new ArrayList<>();
        dropMap = new HashMap<>();
        for (Question question : quiz.getQuestions()) {
            if (question.getType() == 0) {
                question.setSelected(null);
            }
        }
    }

    /**
     * Builds one drag-and-drop question. Every image URL of every option becomes a draggable 95dp
     * tile, tagged with its owning option id and the question number. The tiles are shuffled into
     * the shared pool grid, and each option gets its own labelled drop grid, registered in
     * dropMap.
     */
    private View createDragDropLayout(final Question question) {
        View item = getLayoutInflater().inflate(R.layout.dragdrop_layout, null);
        views.add(item);
        // The index is taken after the add, so it is 1-based. For example, the third question
        // shown gets index 3 and is stored at views position 2, which is what submit later looks
        // up with getIndex() - 1.
        final int index = views.size();
        question.setIndex(index);
        TextView qn = (TextView) item.findViewById(R.id.qn);
        qn.setText(index + ") " + question.getBody().trim());
        GridLayout gridLayout = (GridLayout) item.findViewById(R.id.gridLayout);
        LinearLayout dropzone = (LinearLayout) item.findViewById(R.id.dropzone);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Converts 5dp and 95dp to pixels for the current screen density, for the tile padding and
        // the square tile size.
        final int padding_5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics);
        final int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 95, metrics);
        // A question with no options gets neither tiles nor drop grids. The pool is then left
        // without a drag listener.
        if (question.getOptions() != null && question.getOptions().size() > 0) {
            ArrayList<ImageView> imageViews = new ArrayList<>();
            for (int i = 0; i < question.getOptions().size(); i++) {
                Option option = question.getOptions().get(i);
                if (option.getImages() != null && option.getImages().size() > 0) {
                    for (String url : option.getImages()) {
                        ImageView imageView = new ImageView(getApplicationContext());
                        // A new tile starts unattached (null), meaning it sits in the pool rather
                        // than in any option's grid.
                        imageView.setTag(new TagObject(option.getId(), null, index));
                        imageView.setLayoutParams(new LinearLayout.LayoutParams(size, size));
                        imageView.setPadding(padding_5, padding_5, padding_5, padding_5);
                        imageView.setAdjustViewBounds(true);
                        imageView.setVisibility(View.VISIBLE);
                        if (!TextUtils.isEmpty(url)) {
                            Picasso.with(getApplicationContext())
                                    .load(url)
                                    .placeholder(R.drawable.placeholder_portrait_tiles)
                                    .error(R.drawable.placeholder_portrait_tiles)
                                    .into(imageView);
                        } else {
                            imageView.setImageResource(R.drawable.placeholder_portrait_tiles);
                        }
                        imageView.setOnTouchListener(new MyTouchListener());
                        imageViews.add(imageView);
                        ivArray.add(imageView);
                    }
                }
                // The drop grid is created even for an option with no images. Grading then expects
                // that grid to stay empty.
                View drop = getLayoutInflater().inflate(R.layout.drop_layout, null);
                ((TextView) drop.findViewById(R.id.dropLabel)).setText(option.getLabel());
                final GridLayout gLayout = (GridLayout) drop.findViewById(R.id.dropLayout);
                gLayout.setTag(option.getId());
                gLayout.setOnDragListener(new MyDragListener(index));
                dropzone.addView(drop);
                dropMap.put(option.getId(), gLayout);
            }
            // Only the pool order is randomised; the drop grids keep the options' listed order.
            Collections.shuffle(imageViews);
            for (ImageView imageView : imageViews) {
                gridLayout.addView(imageView);
            }
            // The pool also accepts drops, so a tile can be dragged back out of an option grid.
            gridLayout.setOnDragListener(new MyDragListener(index));
        }
        return item;
    }

    /**
     * Builds one multiple-choice question with four lettered rows. Clicking a row stores its
     * letter in the Question and highlights it green while the other three turn khaki, so the
     * selection and its highlight stay in step until reset.
     */
    private View createMCQLayout(final Question question) {
        View item = getLayoutInflater().inflate(R.layout.mcq_layout, null);
        views.add(item);
        final int index = views.size();
        question.setIndex(index);
        TextView qn = (TextView) item.findViewById(R.id.qn);
        qn.setText(index + ") " + question.getBody().trim());
        // The question image is loaded only when a URL is present; otherwise the image view keeps
        // its layout default.
        if (!TextUtils.isEmpty(question.getImage())) {
            ImageView image = (ImageView) item.findViewById(R.id.img);
            Picasso.with(getApplicationContext())
                    .load(question.getImage().trim())
                    .error(R.drawable.placeholder_landscape)
                    .placeholder(R.drawable.placeholder_landscape)
                    .into(image);
        }
        ((TextView) item.findViewById(R.id.textA)).setText(question.getA().trim());
        ((TextView) item.findViewById(R.id.textB)).setText(question.getB().trim());
        ((TextView) item.findViewById(R.id.textC)).setText(question.getC().trim());
        ((TextView) item.findViewById(R.id.textD)).setText(question.getD().trim());
        final LinearLayout answerA, answerB, answerC, answerD;
        answerA = (LinearLayout) item.findViewById(R.id.answerA);
        answerB = (LinearLayout) item.findViewById(R.id.answerB);
        answerC = (LinearLayout) item.findViewById(R.id.answerC);
        answerD = (LinearLayout) item.findViewById(R.id.answerD);
        final Resources resources = getResources();
        answerA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (enable) {
                    question.setSelected("A");
                    answerA.setBackgroundColor(resources.getColor(R.color.light_green));
                    answerB.setBackgroundColor(resources.getColor(R.color.khaki));
                    answerC.setBackgroundColor(resources.getColor(R.color.khaki));
                    answerD.setBackgroundColor(resources.getColor(R.color.khaki));
                }
            }
        });
        answerB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (enable) {
                    question.setSelected("B");
                    answerB.setBackgroundColor(resources.getColor(R.color.light_green));
                    answerA.setBackgroundColor(resources.getColor(R.color.khaki));
                    answerC.setBackgroundColor(resources.getColor(R.color.khaki));
                    answerD.setBackgroundColor(resources.getColor(R.color.khaki));
                }
            }
        });
        answerC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (enable) {
                    question.setSelected("C");
                    answerC.setBackgroundColor(resources.getColor(R.color.light_green));
                    answerB.setBackgroundColor(resources.getColor(R.color.khaki));
                    answerA.setBackgroundColor(resources.getColor(R.color.khaki));
                    answerD.setBackgroundColor(resources.getColor(R.color.khaki));
                }
            }
        });
        answerD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (enable) {
                    question.setSelected("D");
                    answerD.setBackgroundColor(resources.getColor(R.color.light_green));
                    answerB.setBackgroundColor(resources.getColor(R.color.khaki));
                    answerC.setBackgroundColor(resources.getColor(R.color.khaki));
                    answerA.setBackgroundColor(resources.getColor(R.color.khaki));
                }
            }
        });
        return item;
    }

    /**
     * Only multiple-choice questions must have a selection before a manual submit. Drag-and-drop
     * questions may be submitted with tiles still in the pool.
     */
    private boolean validate() {
        // Scrolls to the top on every check, whether or not the validation passes.
        scrollView.smoothScrollTo(0, 0);
        for (Question question : quiz.getQuestions()) {
            if (question.getType() == 0 && TextUtils.isEmpty(question.getSelected())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Grades every question and counts how many are fully right. There are three outcomes. On the
     * third attempt it reveals the answers and completes the quiz. On an earlier attempt with
     * everything right, it completes the quiz. Otherwise it records one more attempt and offers a
     * retry. A timeout skips validation, so unanswered questions just count as wrong.
     */
    private void submit(boolean isTimeOut) {
        if (isTimeOut || validate()) {
            if (cdt != null) {
                cdt.cancel();
                cdt = null;
            }
            // Attempts counts finished tries starting from 0, so the value 2 means this is the
            // third and last try. Its result is final whatever the score.
            boolean showAnswers = quiz.getAttempts() == 2;
            boolean allCorrect = true;
            int matched = 0;
            for (Question question : quiz.getQuestions()) {
                boolean isCorrect = true;
                if (question.getType() == 0) {
                    // The letter comparison ignores case and surrounding spaces, so a selected "A"
                    // matches a stored answer of " a ".
                    if (question.getSelected() != null && question.getSelected().trim().equalsIgnoreCase(question.getAnswer().trim())) {
                        isCorrect = true;
                    } else {
                        isCorrect = false;
                        allCorrect = false;
                        if (showAnswers) {
                            // This runs only on the final attempt, and only for wrong answers: the
                            // right row turns green and the chosen wrong row turns light red.
                            View qnView = views.get(question.getIndex() - 1);
                            LinearLayout correct = null, incorrect = null;
                            // The row to mark green is chosen by an exact, case-sensitive match on
                            // the stored letter. An answer outside A to D marks no row.
                            if (question.getAnswer().equals("A")) {
                                correct = (LinearLayout) qnView.findViewById(R.id.answerA);
                            } else if (question.getAnswer().equals("B")) {
                                correct = (LinearLayout) qnView.findViewById(R.id.answerB);
                            } else if (question.getAnswer().equals("C")) {
                                correct = (LinearLayout) qnView.findViewById(R.id.answerC);
                            } else if (question.getAnswer().equals("D")) {
                                correct = (LinearLayout) qnView.findViewById(R.id.answerD);
                            }
                            // Unanswered questions have no wrong choice to mark
                            if (question.getSelected() != null) {
                                if (question.getSelected().trim().equals("A")) {
                                    incorrect = (LinearLayout) qnView.findViewById(R.id.answerA);
                                } else if (question.getSelected().trim().equals("B")) {
                                    incorrect = (LinearLayout) qnView.findViewById(R.id.answerB);
                                } else if (question.getSelected().trim().equals("C")) {
                                    incorrect = (LinearLayout) qnView.findViewById(R.id.answerC);
                                } else if (question.getSelected().trim().equals("D")) {
                                    incorrect = (LinearLayout) qnView.findViewById(R.id.answerD);
                                }
                            }
                            if (correct != null) {
                                correct.setBackgroundColor(getResources().getColor(R.color.light_green));
                            }
                            if (incorrect != null) {
                                incorrect.setBackgroundColor(getResources().getColor(R.color.light_red));
                            }
                        }
                    }
                } else {
                    // A drag-and-drop question is right only when each option's grid holds exactly
                    // as many tiles as that option has images, and every tile in it belongs to
                    // that option. For example, an option with two images needs exactly its own
                    // two tiles. A third tile or a missing one fails the question. An empty option
                    // list leaves the question counted as right.
                    isCorrect = true;
                    for (int i = 0; i < question.getOptions().size(); i++) {
                        Option option = question.getOptions().get(i);
                        GridLayout grid = dropMap.get(option.getId());
                        if (grid.getChildCount() == option.getImages().size()) {
                            boolean optionCorrect = true;
                            for (int j = 0; j < grid.getChildCount(); j++) {
                                ImageView iv = (ImageView) grid.getChildAt(j);
                                TagObject tag = (TagObject) iv.getTag();
                                // A tile placed in a grid records that grid's option id as
                                // attached, so the check compares the tile's owning option with
                                // where it now sits.
                                if (tag.getAttached() == null || !tag.getOption().equals(tag.getAttached())) {
                                    optionCorrect = false;
                                    allCorrect = false;
                                    isCorrect = false;
                                    break;
                                }
                            }
                            // After the first wrong option the remaining options of this question
                            // are not checked, because the question is already wrong.
                            if (!optionCorrect) {
                                break;
                            }
                        } else {
                            isCorrect = false;
                            allCorrect = false;
                        }
                    }
                }
                // matched counts whole questions, not individual tiles or options.
                if (isCorrect) {
                    matched++;
                }
            }
            // On the final attempt, completion is written and the score is awarded even if some
            // answers were wrong. The score is then based on matched.
            if (showAnswers) {
                showDragDropAnswers();
                FirebaseDatabase.getInstance().getReference()
                        .child("quiz")
                        .child(quiz.getId())
                        .child("players")
                        .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                        .child("completed")
                        .setValue(true);
                quiz.setCompleted(true);
                enable = false;
                // The returned points are shown as the star count in the congratulations dialog.
                // The database total is updated separately and asynchronously.
                int stars = updateScore(matched);
                showCongrats(stars);
            } else if (allCorrect) {
                FirebaseDatabase.getInstance().getReference()
                        .child("quiz")
                        .child(quiz.getId())
                        .child("players")
                        .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                        .child("completed")
                        .setValue(true);
                quiz.setCompleted(true);
                enable = false;
                int stars = updateScore(matched);
                showCongrats(stars);
            } else {
                // The remote attempt count is written from the local value plus one, and the local
                // copy is advanced to match. The next setUp then shows the new number and the next
                // submit sees it.
                FirebaseDatabase.getInstance().getReference()
                        .child("quiz")
                        .child(quiz.getId())
                        .child("players")
                        .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                        .child("attempts")
                        .setValue(quiz.getAttempts() + 1);
                quiz.setAttempts(quiz.getAttempts() + 1);
                showTryAgain(matched);
            }
        } else if (!isTimeOut) {
            Toast.makeText(getApplicationContext(), "Please answer all questions", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On the final attempt, each tile that is not sitting in its own option's grid is tinted light
     * red and moved into that grid, so the screen becomes the answer key.
     */
    private void showDragDropAnswers() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (View view : ivArray) {
                    TagObject tag = (TagObject) view.getTag();
                    // Tiles already in their correct grid stay untouched, with no tint.
                    if (tag.getAttached() != null && tag.getOption().equals(tag.getAttached())) {
                        continue;
                    }
                    GridLayout dropGrid = dropMap.get(tag.getOption());
                    // The tile's parent may be the pool or a wrong option grid. It is removed here
                    // first, so switchGrid finds no parent and only re-lays out the target. The
                    // grid it came from is not compacted.
                    GridLayout sourceGrid = (GridLayout) view.getParent();
                    view.setBackgroundColor(getResources().getColor(R.color.light_red));
                    sourceGrid.removeView(view);
                    try {
                        switchGrid(dropGrid, view);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Picks the points for this finish and adds them to the user's running total under gameScores.
     * A finish on the first try gives 300, on the second gives 200, and on the third gives 100 if
     * all questions are right, or an integer share per right question otherwise.
     */
    private int updateScore(final int matched) {
        // Full score on the first two attempts, otherwise a share per correct answer
        int score = 0;
        if (quiz.getAttempts() < 1) {
            score = 300;
        } else if (quiz.getAttempts() < 2) {
            score = 200;
        } else if (matched == quiz.getQuestions().size()) {
            score = 100;
        } else {
            // Integer division truncates before multiplying. With 3 questions and 2 right, 100 / 3
            // = 33, so the score is 66, not 67.
            score = (100 / quiz.getQuestions().size()) * matched;
        }
        final int finalScore = score;
        final DatabaseReference scoreRef = FirebaseDatabase.getInstance().getReference()
                .child("gameScores")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid());
        // The listener removes itself on its first callback, which turns it into a single read
        // followed by one write of the old total plus the new points. A missing total counts as 0.
        scoreRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                scoreRef.removeEventListener(this);
                int currentScore = 0;
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    // The stored total is read through its string form, so any stored value that
                    // is not an integer makes parseInt throw.
                    currentScore = Integer.parseInt(dataSnapshot.getValue().toString());
                }
                FirebaseDatabase.getInstance().getReference()
                        .child("gameScores")
                        .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                        .setValue(currentScore + finalScore);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        return score;
    }

    /**
     * Starts a fresh attempt clock. It shows the full limit as whole minutes, cancels any earlier
     * timer so only one counts down, and shows the attempt number out of 3.
     */
    private void updateAttempt() {
        // The time limit is in minutes, so a limit of 5 shows "05:00 mins" before the first tick.
        String time = String.format("%02d", quiz.getTimeLimit()) + ":00";
        timeLeft.setTextColor(Color.WHITE);
        timeLeft.setTypeface(timeLeft.getTypeface(), Typeface.BOLD);
        timeLeft.setText(time + " mins");
        if (cdt != null) {
            cdt.cancel();
        }
        // The limit is converted to milliseconds, with one tick per second. A limit of 5 minutes
        // gives 300000 ms.
        cdt = new CountDownTimer(quiz.getTimeLimit() * 60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Ticks still arrive while the screen is stopped, but the label is only redrawn
                // while it is visible.
                if (active && timeLeft != null) {
                    timeLeft.setTextColor(Color.WHITE);
                    // Splits the remaining time into minutes and seconds. For example, 125000 ms
                    // gives 125 s, which is 2 minutes and 5 seconds, shown as "02:05 mins".
                    long seconds = (millisUntilFinished / 1000) % 60;
                    long minutes = ((millisUntilFinished / 1000) / 60);
                    String text = String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
                    timeLeft.setText(text + " mins");
                }
            }

            @Override
            public void onFinish() {
                // Time that runs out while the screen is away still submits.
                if (timeLeft != null) {
                    timeLeft.setText("00:00 mins");
                    timeLeft.setTextColor(Color.RED);
                    submit(true);
                }
            }
        }.start();
        // The stored attempt count starts at 0, so 0 shows "1 of 3" and 2 shows "3 of 3".
        numAttempts.setText((quiz.getAttempts() + 1) + " of 3");
    }

    /**
     * Switches the screen into answer-key mode by hiding the submit button and the attempt counter
     * and replacing the clock text. It then shows a dismissible dialog with the points just
     * awarded.
     */
    private void showCongrats(int score) {
        submit.setVisibility(View.GONE);
        attemptLayout.setVisibility(View.GONE);
        timeLeft.setText("Answer Key");
        timeLeft.setTextColor(Color.WHITE);
        timeLeft.setTypeface(timeLeft.getTypeface(), Typeface.NORMAL);
        final Dialog custDialog = new Dialog(this);
        custDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        custDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        custDialog.setContentView(R.layout.dialog_congrats);
        TextView numStar = (TextView) custDialog.findViewById(R.id.numStar);
        numStar.setText(String.valueOf(score));
        custDialog.setCancelable(true);
        custDialog.show();
    }

    private void showTryAgain(int matched) {
        final Dialog custDialog = new Dialog(this);
        custDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        custDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        custDialog.setContentView(R.layout.dialog_try_again);
        ((TextView) custDialog.findViewById(R.id.numCorrect)).setText("You got " + matched + "/" + quiz.getQuestions().size() + " correct");
        // Yes rebuilds every question from scratch through setUp. Earlier answers are cleared and
        // the clock restarts for the new attempt.
        custDialog.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                custDialog.dismiss();
                setUp();
            }
        });
        custDialog.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                custDialog.dismiss();
                onBackPressed();
            }
        });
        // The dialog can't be dismissed, so the user must choose to retry or leave.
        custDialog.setCancelable(false);
        custDialog.show();
    }

    /**
     * Starts a drag on finger down, but only while answers are editable and no other drag is in
     * flight. The dragged view itself is passed as the local state so the drop target can find it,
     * and it is hidden while its shadow moves.
     */
    private final class MyTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && enable && canDrag) {
                canDrag = false;
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
                view.startDrag(null, shadowBuilder, view, 0);
                view.setVisibility(View.INVISIBLE);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Listens on the pool and the option grids of one question. index is that question's number,
     * so tiles dropped on another question's grids are ignored.
     */
    private final class MyDragListener implements View.OnDragListener {
        private int index;

        public MyDragListener(int index) {
            this.index = index;
        }

        @Override
        public boolean onDrag(final View v, DragEvent event) {
            // After completion every drag event is accepted but does nothing. Returning true keeps
            // the listener receiving events for the rest of the drag.
            if (!enable) {
                return true;
            }
            // canDrag is true when no drag started here is active, so stray events are accepted
            // without action.
            if (canDrag) {
                return true;
            }
            // This is the tile passed to startDrag as local state.
            final View view = (View) event.getLocalState();
            switch (event.getAction()) {
                case DragEvent.ACTION_DROP:
                    if (view.getTag() != null && view.getTag() instanceof TagObject) {
                        final TagObject tagObject = (TagObject) view.getTag();
                        // The tile moves only when it belongs to this listener's question and the
                        // drop landed on a grid. Other drops just fall through to restore the
                        // tile.
                        if (tagObject.getIndex() == index && v instanceof GridLayout) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ViewGroup source = (ViewGroup) view.getParent();
                                    GridLayout target = (GridLayout) v;
                                    try {
                                        switchGrid(target, view);
                                        // Dropping into the pool clears the attachment. Dropping
                                        // into an option grid records that grid's option id, which
                                        // grading compares with the tile's own option.
                                        if (target.getId() != R.id.gridLayout) {
                                            tagObject.setAttached(target.getTag().toString());
                                        } else {
                                            tagObject.setAttached(null);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        // If the move failed after the tile was detached, it is
                                        // put back into its old parent so it does not vanish.
                                        if (view.getParent() == null) {
                                            source.addView(view);
                                        }
                                    }
                                    // An emptied pool turns light grey, and a pool that receives a
                                    // tile turns transparent again.
                                    if (source.getId() == R.id.gridLayout) {
                                        if (source.getChildCount() < 1) {
                                            source.setBackgroundColor(getResources().getColor(R.color.light_grey));
                                        }
                                    }
                                    if (target.getId() == R.id.gridLayout) {
                                        target.setBackgroundColor(Color.TRANSPARENT);
                                    }
                                }
                            });
                        }
                    }
                    // falls through
                case DragEvent.ACTION_DRAG_ENDED:
                    // A drop also runs this case, so the hidden tile reappears and dragging is
                    // re-enabled whether or not the drop was accepted.
                    view.setVisibility(View.VISIBLE);
                    canDrag = true;
                    break;
            }
            return true;
        }
    }

    /**
     * Tag carried by each draggable tile, linking it to its answer and its current placement.
     */
    private class TagObject {
        /**
         * option is the id of the option the tile belongs to. attached is the option id of the
         * grid it sits in, or null while it is in the pool.
         */
        private String option, attached;
        /**
         * This is the 1-based number of the question that owns the tile, matched against
         * MyDragListener.index.
         */
        private int index;

        public TagObject(String option, String attached, int index) {
            this.option = option;
            this.attached = attached;
            this.index = index;
        }

        public String getOption() {
            return option;
        }

        public void setOption(String option) {
            this.option = option;
        }

        public String getAttached() {
            return attached;
        }

        public void setAttached(String attached) {
            this.attached = attached;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }
    }

    /**
     * Moves a view into a target grid and packs both grids. The source's remaining children are
     * re-added in order to close the gap, then the view is appended after the target's existing
     * children. The source branch is skipped when the view has no parent.
     */
    private void switchGrid(GridLayout target, View view) {
        ArrayList<View> array = new ArrayList<>();
        GridLayout source = (GridLayout) view.getParent();
        if (source != null) {
            int col = source.getColumnCount();
            source.removeView(view);
            int numViews = source.getChildCount();
            for (int i = 0; i < numViews; i++) {
                array.add(source.getChildAt(i));
            }
            source.removeAllViews();
            // The source keeps its original column count when it is rebuilt.
            rearrange(source, col, array);
        }
        array.clear();
        int col = target.getColumnCount();
        int numViews = target.getChildCount();
        for (int i = 0; i < numViews; i++) {
            array.add(target.getChildAt(i));
        }
        array.add(view);
        target.removeAllViews();
        rearrange(target, col, array);
    }

    /**
     * Lays views out row by row with one cell each, wrapping after numCols. For example, 5 views
     * in 3 columns get rows 0,0,0,1,1 and columns 0,1,2,0,1 with a row count of 2. With 6 views
     * the row count is 3, one more than is filled.
     */
    private void rearrange(GridLayout grid, int numCols, ArrayList<View> views) {
        grid.setRowCount((views.size() / numCols) + 1);
        int count = 0, row = 0;
        for (int i = 0; i < views.size(); i++) {
            if (count == numCols) {
                count = 0;
                row++;
            }
            GridLayout.Spec rowSpec = GridLayout.spec(row, 1);
            GridLayout.Spec colspan = GridLayout.spec(count, 1);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(rowSpec, colspan);
            views.get(i).setLayoutParams(params);
            grid.addView(views.get(i), params);
            count++;
        }
    }

    /**
     * Stops the attempt timer before leaving, so a pending onFinish can't submit after the user
     * has gone back.
     */
    @Override
    public void onBackPressed() {
        if (cdt != null) {
            cdt.cancel();
        }
        super.onBackPressed();
    }
}
