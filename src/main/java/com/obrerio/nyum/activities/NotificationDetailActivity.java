/*
 * Shows one notification, passed in as the "notification" intent extra by NotificationActivity.
 * onCreate sets up the header, background and drawer in initViews, then parses the extra with Gson
 * and fills the views in populateNotification; without the extra, the layout's default content
 * stays. Plain notifications (type 0) hide the event description, date and location rows, while
 * other types hide only the rows whose value is empty.
 */
package com.obrerio.nyum.activities;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obrerio.nyum.R;
import com.obrerio.nyum.common.ImageManager;
import com.obrerio.nyum.common.PreferenceManager;
import com.obrerio.nyum.common.Utils;
import com.obrerio.nyum.models.Notification;
import com.google.gson.Gson;

public class NotificationDetailActivity extends AppCompatActivity {

    private ImageView drawer, back, bg;
    private PreferenceManager pm;
    private Resources _res;
    private LinearLayout inbox, archive;
    private Notification notification;
    private TextView dtTv, locTv, subtitle, eventDesc, desc;
    private TableRow datetime, location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_detail);
        if (getActionBar() != null) {
            getActionBar().hide();
        } else if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        initViews();

        if (getIntent().hasExtra("notification")) {
            // initViews must run first, because populateNotification writes into the views it
            // looks up.
            notification = new Gson().fromJson(getIntent().getStringExtra("notification"), Notification.class);
            populateNotification();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.refreshDrawer(this, 0);
    }

    private void initViews() {

        _res = getResources();
        pm = new PreferenceManager(NotificationDetailActivity.this);
        boolean isAnon = pm.isLoggedInAnonymously();

        drawer = (ImageView) findViewById(R.id.btnDrawer);
        back = (ImageView) findViewById(R.id.btnBack);
        bg = (ImageView) findViewById(R.id.bg);
        datetime = (TableRow) findViewById(R.id.datetime);
        location = (TableRow) findViewById(R.id.location);

        subtitle = (TextView) findViewById(R.id.subtitle);
        dtTv = (TextView) findViewById(R.id.dt);
        locTv = (TextView) findViewById(R.id.loc);
        eventDesc = (TextView) findViewById(R.id.eventDesc);
        desc = (TextView) findViewById(R.id.desc);
        // Makes links inside the HTML body tappable.
        desc.setMovementMethod(LinkMovementMethod.getInstance());
        TextView pageTitle = (TextView) findViewById(R.id.title);
        pageTitle.setText("NOTIFICATION DETAILS");

        DisplayMetrics dm = _res.getDisplayMetrics();
        Bitmap bgbitmap = ImageManager.decodeSampledBitmapFromResource(_res,
                R.drawable.bg_notifications_quizzes, dm.widthPixels, dm.heightPixels, 1.0F);
        bg.setImageBitmap(bgbitmap);

        if (isAnon) {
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
    }

    private void populateNotification() {
        if (notification != null) {
            // Type 0 is a plain notification, and any other type is laid out as an event. The
            // event description view is only hidden here and never gets text, so it shows the
            // layout's own content for events.
            if (notification.getType() == 0) {
                eventDesc.setVisibility(View.GONE);
                datetime.setVisibility(View.GONE);
                location.setVisibility(View.GONE);
            } else {
                // Rows are hidden one at a time, so an event with a location but no date still
                // shows its location row.
                String dt = notification.getFormattedDateTime();
                if (!TextUtils.isEmpty(dt)) {
                    dtTv.setText(dt);
                } else {
                    datetime.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(notification.getLocation())) {
                    locTv.setText(notification.getLocation());
                } else {
                    location.setVisibility(View.GONE);
                }
            }
            // Title and body are rendered as HTML; the body arrives with its list tags already
            // turned into bullets and <br> by NotificationActivity. An empty value leaves the
            // layout text in place.
            if (!TextUtils.isEmpty(notification.getTitle())) {
                subtitle.setText(Html.fromHtml(notification.getTitle()));
            }
            if (!TextUtils.isEmpty(notification.getDesc())) {
                desc.setText(Html.fromHtml(notification.getDesc()));
            }
        }
    }
}
