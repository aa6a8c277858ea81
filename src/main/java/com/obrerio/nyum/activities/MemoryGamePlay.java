/*
 * Runs a timed memory-matching game on a 3-by-3 board of flippable cards. On each resume it reads
 * the game from the intent's JSON and fetches four images with Picasso. Once all four have
 * arrived, or fallen back to bundled drawables, setUp deals four shuffled pairs plus one trick
 * card, builds the table and starts an 80-second countdown. Card taps are queued in pairs and
 * compared a second later. The fourth match or the end of the countdown leads to gameOver, which
 * scores by elapsed ticks, adds the score to the user's Firebase total and shows a dialog.
 */
package com.obrerio.nyum.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.obrerio.nyum.R;
import com.obrerio.nyum.castorflex.FlipImageView;
import com.obrerio.nyum.common.ImageManager;
import com.obrerio.nyum.common.PreferenceManager;
import com.obrerio.nyum.common.Utils;
import com.obrerio.nyum.models.ItemEntity;
import com.obrerio.nyum.models.Memory;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Registers itself as the flip listener of every card, so card taps arrive in onClick below.
 */
public class MemoryGamePlay extends AppCompatActivity implements FlipImageView.OnFlipListener {


    private RelativeLayout loader, gameLayout;
    private TextView timer;
    private ImageView bg;
    private ImageView drawer, back;
    private TableLayout tableLayout;

    /**
     * Dealt deck in shuffled order; a card's position here is the tag of the view that shows it,
     * so onClick maps a view back to its entry.
     */
    private ArrayList<ItemEntity> cards;
    /**
     * Card faces in the order their loads finished, not the order of the game's entries; setUp
     * waits until it holds MATCH_TOTAL of them.
     */
    private ArrayList<Drawable> drawables;
    // Picasso holds its targets weakly, so the activity keeps every target it hands on.
    private ArrayList<Target> targets = new ArrayList<>();
    /**
     * Side length in pixels of every square card cell, taken from the memcard1 bitmap's width.
     */
    private int cardsHeightWidth;
    /**
     * The running countdown; startTimer cancels the previous one before replacing it, so a
     * replaced countdown cannot reach onFinish.
     */
    CountDownTimer cdt;
    private Memory game;

    //game logic
    private int TIME_LIMIT = 80000;
    /**
     * Counts countdown ticks, about one per second played; set to 80 when time runs out, which
     * selects the last score band.
     */
    private int TIME_TAKEN = 0;
    /**
     * The board has DIM_W*DIM_H = 9 cells, which must equal 2*MATCH_TOTAL+1 cards (four pairs plus
     * the trick card), because createRow indexes the card views by cell.
     */
    private int DIM_W = 3, DIM_H = 3;

    /**
     * Pairs matched so far; reset by setUp for each new board.
     */
    private int MATCH_NUM = 0;
    private int MATCH_TOTAL = 4;

    //index of the next fallback image used when a card image fails to load
    private int error = 1;


    //flipped cards waiting to be compared
    public Queue<ItemEntity> itemQ = new LinkedList<>();
    /**
     * Kept in step with itemQ: each click adds to both queues, and each pair is polled from both
     * together.
     */
    public Queue<FlipImageView> imageQ = new LinkedList<>();

    //sounds
    private static SoundPool soundPool;
    /**
     * Maps each of the four raw resource ids to the sample id SoundPool returned for it.
     */
    private static SparseIntArray soundPoolMap;
    /**
     * Sample id of the sound requested before loading began; the load listener plays it once it is
     * ready.
     */
    private static int firstSample;

    /**
     * True between onStart and onStop; timer ticks, timeout handling and the result dialog check
     * it so nothing updates or appears while the screen is stopped. Being static, it is shared
     * across instances.
     */
    private static boolean active;
    public static final int SOUND_CORRECT = R.raw.correct, SOUND_WRONG = R.raw.wrong, SOUND_HARP = R.raw.dream_harp_06, SOUND_CHIME = R.raw.magic_chime_01;


    @Override
    public void onStart() {
        super.onStart();
        active = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling here stops the countdown while the screen is stopped; onResume later deals a
        // fresh board and starts a new countdown.
        active = false;
        if (cdt != null)
            cdt.cancel();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_memory_game_play);

        // Hides whichever action bar exists, trying the platform one first.
        if (getActionBar() != null)
            getActionBar().hide();
        else if (getSupportActionBar() != null)
            getSupportActionBar().hide();

    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.refreshDrawer(this, 0);

        // The game is parsed from the intent only once and then kept in the field; with neither a
        // game nor the extra there is nothing to play, so the screen closes.
        if (game == null && !getIntent().hasExtra("game")) {
            onBackPressed();
        } else {
            if (game == null)
                game = new Gson().fromJson(getIntent().getStringExtra("game"), Memory.class);
            // Both run on every resume, so returning to the screen reloads the images and deals a
            // fresh board.
            initViews();

            initGame();
        }
    }

    private void initViews() {
        boolean isAnonymousLogin = new PreferenceManager(this).isLoggedInAnonymously();
        timer = (TextView) findViewById(R.id.time);
        gameLayout = (RelativeLayout) findViewById(R.id.gameLayout);
        drawer = (ImageView) findViewById(R.id.btnDrawer);
        back = (ImageView) findViewById(R.id.btnBack);
        bg = (ImageView) findViewById(R.id.bg);

        // Falls back to the fixed title when the extra is missing or empty; a title that is
        // present is trimmed.
        String title = getIntent().hasExtra("title") && !TextUtils.isEmpty(getIntent().getStringExtra("title")) ? getIntent().getStringExtra("title").trim() : "MEMORY GAME";
        ((TextView) findViewById(R.id.title)).setText(title);

        //bg
        DisplayMetrics dm = getResources().getDisplayMetrics();
        bg.setImageBitmap(ImageManager.decodeSampledBitmapFromResource(getResources(), R.drawable.bg_notifications_quizzes, dm.widthPixels, dm.heightPixels, 1.0f));

        //drawer
        if (isAnonymousLogin)
            drawer.setImageResource(R.drawable.drawer_offline);
        else
            drawer.setImageResource(R.drawable.drawer_online);

        Utils.initDrawer(this, drawer);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        loader = (RelativeLayout) findViewById(R.id.loader);
        // Stays visible until setUp has all the card faces and hides it.
        loader.setVisibility(View.VISIBLE);

    }

    /**
     * Called from every image callback; it does nothing until the face count reaches MATCH_TOTAL,
     * so the board is only dealt once all faces are in.
     */
    private void setUp() {
        if (drawables.size() == MATCH_TOTAL) {
            //init cards
            cards = new ArrayList<>();

            // Each face i yields two cards with match number i; for example, faces 0 to 3 give
            // eight cards numbered 0,0,1,1,2,2,3,3.
            for (int i = 0; i < MATCH_TOTAL; i++) {
                cards.add(new ItemEntity(drawables.get(i), i));
                cards.add(new ItemEntity(drawables.get(i), i));
            }

            Resources res = getResources();
            // The ninth card fills the odd cell; its match number -1 equals no pair's 0 to 3, so
            // any pair containing it mismatches and is turned back.
            cards.add(new ItemEntity(res.getDrawable(R.drawable.memcard_trick), -1));

            Collections.shuffle(cards);

            cardsHeightWidth = getHeightWidth();

            ArrayList<FlipImageView> images = new ArrayList<>();
            for (int i = 0; i < cards.size(); i++) {
                FlipImageView image = new FlipImageView(getApplicationContext());
                // The tag is this view's index into cards, which onClick reads back.
                image.setTag(i);
                image.setClickable(true);

                // Each position has its own back image, memcard1 to memcard9, when that drawable
                // exists, and the placeholder otherwise.
                int id = res.getIdentifier("memcard" + (i + 1), "drawable", getPackageName());
                Drawable d = id > 0 ? res.getDrawable(id) : res.getDrawable(R.drawable.placeholder_portrait_tiles);
                image.setBackground(res.getDrawable(R.drawable.bg_black_border));
                image.setDrawable(d);
                image.setFlippedDrawable(cards.get(i).getImageDrawable());
                image.setOnFlipListener(this);
                image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                image.setVisibility(View.VISIBLE);
                images.add(image);
            }

            tableLayout = createTable();
            gameLayout.removeAllViews();
            gameLayout.addView(tableLayout);

            // Each row takes DIM_W consecutive views from images.
            for (int i = 0; i < DIM_H; i++) {
                tableLayout.addView(createRow(i, images));
            }

            // Resets the match count and the queues so clicks from a previous board do not carry
            // over.
            MATCH_NUM = 0;
            itemQ = new LinkedList<>();
            imageQ = new LinkedList<>();

            startTimer();
            loader.setVisibility(View.GONE);

        }

    }

    /**
     * Needs at least MATCH_TOTAL entries in the game info; only the first four images are loaded,
     * each into its own Target.
     */
    private void initGame() {
        if (game != null && game.getGameInfo() != null && game.getGameInfo().size() >= MATCH_TOTAL) {
            drawables = new ArrayList<>();
            // Restarts fallback numbering, so the first failure uses noserver1, the next
            // noserver2, and so on.
            error = 1;
            for (int i = 0; i < MATCH_TOTAL; i++) {

                Target target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        // Each callback appends one face and retries setUp; which face lands at
                        // which index depends on load order.
                        drawables.add(new BitmapDrawable(getResources(), bitmap));
                        setUp();
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        Resources res = getResources();
                        // A missing noserverN resource gives id 0, which falls back to the
                        // placeholder.
                        int resId = res.getIdentifier("noserver" + error, "drawable", getPackageName());
                        error++;
                        Drawable draw = resId > 0 ? res.getDrawable(resId) : res.getDrawable(R.drawable.placeholder_portrait_tiles);
                        drawables.add(draw);
                        setUp();
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                };

                targets.add(target);
                Picasso.with(getApplicationContext()).load(game.getGameInfo().get(i).getImage()).into(target);

            }
        } else {
            Toast.makeText(getApplicationContext(), "Game unavailable. Sorry.", Toast.LENGTH_SHORT).show();
            onBackPressed();
        }
    }

    private void startTimer() {
        TIME_TAKEN = 0;
        // 80000 ms gives 80 s, shown as 01:20 mins (min 1, sec 20).
        long timeInSec = TIME_LIMIT / 1000;
        long sec = timeInSec % 60;
        long min = timeInSec / 60;

        String timeText = String.format("%02d", min) + ":" + String.format("%02d", sec);

        timer.setText(timeText + " mins");
        timer.setVisibility(View.VISIBLE);

        if (cdt != null)
            cdt.cancel();

        // Ticks every 1000 ms; each tick redraws the remaining time and adds one to TIME_TAKEN.
        cdt = new CountDownTimer(TIME_LIMIT, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Ticks that arrive while the screen is stopped neither redraw nor count.
                if (active && timer != null) {
                    timer.setTextColor(Color.WHITE);
                    long timeInSec = millisUntilFinished / 1000;
                    long sec = timeInSec % 60;
                    long min = timeInSec / 60;
                    String timeText = String.format("%02d", min) + ":" + String.format("%02d", sec);
                    timer.setText(timeText + " mins");
                    TIME_TAKEN++;
                }
            }

            @Override
            public void onFinish() {
                if (active && timer != null) {
                    timer.setText("00:00 mins");
                    timer.setTextColor(Color.RED);
                    // Forces the final band, where the score is 10 unless every pair was matched.
                    TIME_TAKEN = 80;
                    gameOver();
                }
            }
        }.start();
    }

    private void gameOver() {
        // Stops the countdown so that after a win it cannot later reach onFinish and call gameOver
        // a second time.
        if (cdt != null)
            cdt.cancel();

        playSound(getApplicationContext(), R.raw.dream_harp_06);

        // Bands of ten ticks: up to 10 scores 200, and each further band drops by 20, down to 80
        // for up to 70. For example, 35 ticks falls in the up-to-40 band and scores 140. Above 80
        // the score stays 0.
        int score = 0;
        if (TIME_TAKEN <= 10) {
            score = 200;
        } else if (TIME_TAKEN <= 20) {
            score = 180;
        } else if (TIME_TAKEN <= 30) {
            score = 160;
        } else if (TIME_TAKEN <= 40) {
            score = 140;
        } else if (TIME_TAKEN <= 50) {
            score = 120;
        } else if (TIME_TAKEN <= 60) {
            score = 100;
        } else if (TIME_TAKEN <= 70) {
            score = 80;
        } else if (TIME_TAKEN <= 80) {
            if (MATCH_NUM == MATCH_TOTAL)
                score = 60;
            else
                score = 10;
        }

        // The score is added to the stored total even when the dialog is not shown.
        updateScore(score);
        final Dialog cust_dialog = new Dialog(this);
        cust_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        cust_dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        cust_dialog.setContentView(R.layout.dialog_congrats);

        TextView numStar = (TextView) cust_dialog.findViewById(R.id.numStar);
        numStar.setText(String.valueOf(score));

        View bg = cust_dialog.findViewById(R.id.bg);
        bg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cust_dialog.dismiss();
                onBackPressed();
            }
        });
        // Not cancelable, so the only way out is tapping the dialog background, which also leaves
        // the screen.
        cust_dialog.setCancelable(false);
        if (active)
            cust_dialog.show();
    }

    public TableLayout createTable() {
        // 10dp converted to pixels for the current screen density.
        int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Together with the 10dp margins, this centres the board.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        layoutParams.setMargins(dp, dp, dp, dp);

        TableLayout tl = new TableLayout(getApplicationContext());
        tl.setLayoutParams(layoutParams);
        tl.setVisibility(View.VISIBLE);
        return tl;
    }


    /**
     * Builds one row from images DIM_W*row to DIM_W*row+DIM_W-1; for example, row 1 holds indices
     * 3, 4 and 5.
     */
    private TableRow createRow(int row, ArrayList<FlipImageView> images) {


        // Screen width in pixels, used only to pick the gap size.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;


        TableRow tableRowLayout = new TableRow(getApplicationContext());
        tableRowLayout.setVisibility(View.VISIBLE);


        // The gap between cards grows with screen width: up to 260px gives 1dp, up to 480px 2dp,
        // up to 600px 3dp and up to 1080px 5dp; wider screens get no gap.
        int paddingRight = 0;
        if (width <= 260)
            paddingRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        else if (width <= 480)
            paddingRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        else if (width <= 600)
            paddingRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        else if (width <= 1080)
            paddingRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());


        for (int col = 0; col < DIM_W; col++) {
            // Cells are square, with cardsHeightWidth pixels on each side.
            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(cardsHeightWidth, cardsHeightWidth);
            layoutParams.rightMargin = paddingRight;

            tableRowLayout.addView(images.get(DIM_W * row + col), layoutParams);
        }


        // The same gap pads the row's left, right and bottom edges.
        tableRowLayout.setPadding(paddingRight, 0, paddingRight, paddingRight);

        return tableRowLayout;
    }

    /**
     * The flip callbacks are left empty; matching is driven by onClick.
     */
    @Override
    public void onFlipStart(FlipImageView v) {

    }

    @Override
    public void onFlipEnd(FlipImageView v) {

    }

    /**
     * Locks the tapped card so it cannot be queued twice, then queues it; once two cards are
     * waiting, both are taken out at once and compared after a delay.
     */
    @Override
    public void onClick(FlipImageView v) {

        v.setClickable(false);
        v.setEnabled(false);

        ItemEntity entity = cards.get((int) v.getTag());
        itemQ.add(entity);
        imageQ.add(v);

        // Polling straight away empties the queues, so a third tap during the delay starts a new
        // pair.
        if (itemQ.size() > 1) {
            final ItemEntity item1 = itemQ.poll();
            final ItemEntity item2 = itemQ.poll();


            final FlipImageView img1 = imageQ.poll();
            final FlipImageView img2 = imageQ.poll();


            // The one-second delay leaves both faces visible before a mismatched pair is toggled
            // back.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    // Mismatched cards are toggled and unlocked; matched cards stay locked, so
                    // they cannot be picked again.
                    if (item1.getMatchNum() != item2.getMatchNum()) {
                        img1.toggleFlip();
                        img2.toggleFlip();

                        img1.setClickable(true);
                        img1.setEnabled(true);

                        img2.setClickable(true);
                        img2.setEnabled(true);

                        playSound(getApplicationContext(), R.raw.wrong);

                    } else {
                        MATCH_NUM++;

                        // The final match ends the game instead of playing the correct sound, and
                        // gameOver plays the harp instead.
                        if (MATCH_NUM != MATCH_TOTAL) {
                            playSound(getApplicationContext(), R.raw.correct);
                        } else {
                            gameOver();
                        }
                    }


                }
            }, 1000);


        }


    }

    /**
     * Creates the shared pool with at most two simultaneous streams on the music stream and starts
     * loading all four sounds, which finish loading asynchronously.
     */
    public static void initSounds(Context context) {
        soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 100);

        // When Sound Pool load complete.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId,
                                       int status) {
                // The sound asked for before the samples were ready plays once its sample is.
                if (sampleId == firstSample && status == 0) soundPool.play(sampleId, 1, 1, 1, 0, 1f);
            }
        });

        soundPoolMap = new SparseIntArray(8);

        // Each entry maps the resource id to the sample id returned by load.
        soundPoolMap.put(SOUND_CORRECT, soundPool.load(context, SOUND_CORRECT, 1));
        soundPoolMap.put(SOUND_WRONG, soundPool.load(context, SOUND_WRONG, 2));
        soundPoolMap.put(SOUND_HARP, soundPool.load(context, SOUND_HARP, 3));
        soundPoolMap.put(SOUND_CHIME, soundPool.load(context, SOUND_CHIME, 4));
    }

    public static void playSound(Context context, int sound) {

        // Sounds are loaded lazily on the first play, which then waits for its sample to load.
        // Only these four sounds are mapped. Any other id looks up sample 0.
        if (soundPool == null || soundPoolMap == null) {
            initSounds(context);
            // The sample to play once loading finishes; the listener set in initSounds matches
            // incoming sample ids against it.
            firstSample = soundPoolMap.get(sound);
            return;
        }
        float volume = 1;
        // Play sound.
        soundPool.play(soundPoolMap.get(sound), volume, volume, 1, 0, 1f);

    }

    /**
     * Adds score to the total at gameScores/<uid> by reading the current value once and writing
     * back the sum. It needs a signed-in user, because it reads the current user's uid.
     */
    private void updateScore(final int score) {
        final DatabaseReference readRef = FirebaseDatabase.getInstance().getReference().child("gameScores").child(FirebaseAuth.getInstance().getCurrentUser().getUid());
        readRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Removing the listener first makes this a one-time read; without it, the write
                // below would trigger onDataChange again and add the score repeatedly.
                readRef.removeEventListener(this);
                int cscore = 0;
                // A missing value counts as 0; for example, a stored 300 plus a score of 140
                // writes 440. A stored value that is not an integer makes parseInt throw.
                if (dataSnapshot != null && dataSnapshot.getValue() != null)
                    cscore = Integer.parseInt(dataSnapshot.getValue().toString());
                cscore += score;

                FirebaseDatabase.getInstance().getReference().child("gameScores").child(FirebaseAuth.getInstance().getCurrentUser().getUid()).setValue(cscore);

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

        });
    }

    /**
     * Cells take the pixel width of the memcard1 bitmap as scaled for this density; the drawable
     * must be a bitmap for the cast to succeed.
     */
    private int getHeightWidth() {
        Bitmap bm = ((BitmapDrawable) getResources().getDrawable(R.drawable.memcard1)).getBitmap();
        return bm.getWidth();
    }

    @Override
    public void onBackPressed() {
        // Cancelling first keeps the countdown from finishing, and calling gameOver, after the
        // screen is gone.
        if (cdt != null)
            cdt.cancel();
        super.onBackPressed();
    }
}
