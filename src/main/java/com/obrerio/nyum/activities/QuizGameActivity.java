/*
 * Shows a menu screen that leads either to the quiz list or to the memory game, gated on a
 * maintenance flag kept in a static field. On each resume, onResume asks PreferenceManager for the
 * maintenance mode through a listener, updates the flag and shows a toast when the mode is on. The
 * two buttons read the flag only at click time. Back goes to Main or Login instead when the screen
 * was opened with a fromPush extra.
 */
package com.obrerio.nyum.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obrerio.nyum.R;
import com.obrerio.nyum.common.ImageManager;
import com.obrerio.nyum.common.PreferenceManager;
import com.obrerio.nyum.common.Utils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class QuizGameActivity extends AppCompatActivity {
    /**
     * The flag is static, so it is shared by every instance and outlives this screen. It stays
     * false until the first maintenance callback arrives, so taps before then open the games.
     */
    public static boolean isMaintenanceMode = false;

    private ImageView drawer, back, bg;

    private RelativeLayout btnQuiz, btnMemory;

    private PreferenceManager pm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz_game);

        if (getActionBar() != null ) {
            getActionBar().hide();
        } else if(getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.refreshDrawer(QuizGameActivity.this, 0);

        // A fresh PreferenceManager is made on each resume, and the pm field is only set here.
        pm = new PreferenceManager(this);

        // The mode reaches this screen only through the listener, so every place that reads the
        // flag depends on its calls.
        pm.getMaintenanceMode(new PreferenceManager.MaintenanceModeListener() {
            @Override
            public void onChange(boolean mode) {

                // The toast appears on every callback that reports maintenance, not only when the
                // mode changes.
                if (mode) {
                    Toast.makeText(getApplicationContext(), "Server under maintenance", Toast.LENGTH_SHORT).show();
                }

                // The static flag is written only when the reported mode differs from the stored
                // one.
                if (QuizGameActivity.isMaintenanceMode != mode) {
                    QuizGameActivity.isMaintenanceMode = mode;
                }

            }
        });

    }

    private void initViews() {
        // This local pm is used because the field is not set until onResume.
        PreferenceManager pm = new PreferenceManager(this);

        boolean anonymous = pm.isLoggedInAnonymously();

        drawer = (ImageView) findViewById(R.id.btnDrawer);
        back = (ImageView) findViewById(R.id.btnBack);
        bg = (ImageView) findViewById(R.id.bg);

        btnQuiz = (RelativeLayout) findViewById(R.id.btnQuiz);
        btnMemory = (RelativeLayout) findViewById(R.id.btnMemory);

        TextView tvToolbarTitle = (TextView)findViewById(R.id.title);
        tvToolbarTitle.setText("GAMES AND QUIZZES");

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        bg.setImageBitmap(ImageManager.decodeSampledBitmapFromResource(getResources(),
                R.drawable.bg_for_individual_teams, metrics.widthPixels, metrics.heightPixels, 1.0f));

        if (anonymous) {
            drawer.setImageResource(R.drawable.drawer_offline);
        } else {
            drawer.setImageResource(R.drawable.drawer_online);
        }

        Utils.initDrawer(QuizGameActivity.this, drawer);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QuizGameActivity.this.onBackPressed();
            }
        });

        // The flag is read at click time, so a mode reported after the screen opened applies to
        // the next tap.
        btnQuiz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!QuizGameActivity.isMaintenanceMode)
                    startActivity(new Intent(getApplicationContext(), QuizActivity.class));
                else {
                    Toast.makeText(getApplicationContext(), "Server under maintenance", Toast.LENGTH_SHORT).show();
                }

            }
        });

        // Same maintenance check as the quiz button, leading to the memory game instead.
        btnMemory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!QuizGameActivity.isMaintenanceMode)
                    startActivity(new Intent(getApplicationContext(), MemoryActivity.class));
                else {
                    Toast.makeText(getApplicationContext(), "Server under maintenance", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }



    @Override
    public void onBackPressed() {
        // When opened with a "fromPush" extra, back opens Main for a signed-in user or Login
        // otherwise, in place of this screen.
        if (getIntent().hasExtra("fromPush")) {
            // The signed-in user is looked up at the moment back is pressed, not when the screen
            // opened.
            final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

            if (user != null) {
                startActivity(new Intent(getApplicationContext(), Main.class));
            } else{
                startActivity(new Intent(getApplicationContext(), Login.class));
            }
            // Finishing removes this screen, so back from Main or Login does not return to it.
            finish();
        } else {
            // Without the extra, back behaves as the platform default.
            super.onBackPressed();
        }
    }
}
