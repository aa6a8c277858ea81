/*
 * Shows the splash screen for one second, makes sure the build flavor's background service is
 * running, then routes the user. A launch carrying a "click_action" extra opens the quiz or
 * notification screen with the launch extras plus "fromPush", and it first signs in anonymously
 * when there is no Firebase user. Any other launch goes to Main when a user is signed in, or to
 * Login otherwise.
 */
package com.obrerio.nyum.activities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.obrerio.nyum.BuildConfig;
import com.obrerio.nyum.R;
import com.obrerio.nyum.common.ImageManager;
import com.obrerio.nyum.common.LoginUtils;
import com.obrerio.nyum.services.BackgroundService;
import com.obrerio.nyum.services.BackgroundServiceDev;
import com.google.firebase.auth.FirebaseAuth;

public class Splash extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        // The prod flavor uses BackgroundService and every other flavor uses BackgroundServiceDev;
        // each is started only when isMyServiceRunning does not find it.
        if ("prod".equals(BuildConfig.FLAVOR)) {
            if (!isMyServiceRunning(BackgroundService.class))
                startService(new Intent(getBaseContext(), BackgroundService.class));
        } else {
            if (!isMyServiceRunning(BackgroundServiceDev.class))
                startService(new Intent(getBaseContext(), BackgroundServiceDev.class));
        }

        if (getActionBar() != null)
            getActionBar().hide();
        else if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        // The background is decoded sampled down to the screen's pixel size instead of at the
        // resource's full size.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        ((ImageView) findViewById(R.id.bg)).setImageBitmap(ImageManager.decodeSampledBitmapFromResource(getResources(), R.drawable.bg_splash, displayMetrics.widthPixels, displayMetrics.heightPixels, 1.0f));

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i;

                if(getIntent().hasExtra("click_action")) {
                    if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                        new LoginUtils(Splash.this, FirebaseAuth.getInstance(), new LoginUtils.LoginCallBack() {
                            @Override
                            public void onLoginSuccess(String userType) {

                                Intent i;

                                // After anonymous login only "quiz" opens the quiz and any other
                                // value opens notifications, whereas the signed-in branch tests
                                // for "notification"; so a value such as "promo" reaches
                                // NotificationActivity here and QuizGameActivity there.
                                if (getIntent().getStringExtra("click_action").equals("quiz"))
                                    i = new Intent(Splash.this.getApplicationContext(), QuizGameActivity.class);
                                else
                                    i = new Intent(Splash.this.getApplicationContext(), NotificationActivity.class);

                                // Forwarding every launch extra passes the push payload to the
                                // target screen, and "fromPush" marks where it came from.
                                i.putExtras(getIntent().getExtras());
                                i.putExtra("fromPush", true);

                                startActivity(i);
                            }
                        }).handleAnonymousLogin();
                    } else {
                        if (getIntent().getStringExtra("click_action").equals("notification"))
                            i = new Intent(Splash.this.getApplicationContext(), NotificationActivity.class);
                        else
                            i = new Intent(Splash.this.getApplicationContext(), QuizGameActivity.class);

                        i.putExtras(getIntent().getExtras());
                        i.putExtra("fromPush", true);

                        startActivity(i);
                    }
                } else {
                    if (FirebaseAuth.getInstance().getCurrentUser() != null)
                        i = new Intent(Splash.this.getApplicationContext(), Main.class);
                    else
                        i = new Intent(Splash.this.getApplicationContext(), Login.class);

                    startActivity(i);
                    // Only this branch finishes the splash; the push branches leave it on the back
                    // stack.
                    finish();
                }
            }
        }, 1000);
    }

    /**
     * Asks for up to Integer.MAX_VALUE running services, meaning all that the manager reports, and
     * matches on the fully qualified class name.
     */
    public boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }

        return false;
    }
}
