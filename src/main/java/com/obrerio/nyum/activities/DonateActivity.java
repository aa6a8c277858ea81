/*
 * Shows one donation recipient, whose details arrive as a JSON string in the "info" intent extra
 * and are parsed with Gson into an Info object. onCreate parses it, hides the action bar and sets
 * up the shared header through Utils. It then runs initViews, which looks up views and attaches
 * the scroll listener, and populateViews, which fills them and hides the intro, video or image
 * section when its data is missing. The header picture loads twice: once into a mock view that
 * sets the starting scroll, and once into the image whose height decides when the top bar slides
 * away.
 */
package com.obrerio.nyum.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.obrerio.nyum.R;
import com.obrerio.nyum.common.Utils;
import com.obrerio.nyum.models.Info;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.gson.Gson;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class DonateActivity extends AppCompatActivity implements BaseSliderView.OnSliderClickListener, ViewPagerEx.OnPageChangeListener {

    private TextView donateTitle;
    private TextView donateTv;
    private TextView briefIntro;
    private ImageView image;
    private ImageView arrowPrev;
    private ImageView arrowNext;
    private ImageView videoLink;
    private SliderLayout slider;
    private LinearLayout introLayout;
    private LinearLayout videoLayout;
    private LinearLayout imageLayout;
    /**
     * The "0.00" pattern always prints two decimals and no grouping separator, so 1234.5 becomes
     * "1234.50".
     */
    private DecimalFormat df;
    private Info donateInfo;
    private RelativeLayout topBar;
    private ScrollView scroll;
    /**
     * Stays 0 until the measure posted in initViews runs, so scroll events before then compare
     * against the full image height.
     */
    private int topBarHeight;
    /**
     * Records where the bar is, so each threshold crossing plays its slide animation once instead
     * of on every scroll event.
     */
    private boolean topBarShowing = true;
    private ImageView imageMock;
    /**
     * Height of the mock image view before its picture loads; used after the load to work out the
     * starting scroll offset.
     */
    private int scrollHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fresco.initialize(this);
        setContentView(R.layout.activity_donate);
        df = new DecimalFormat("0.00");
        Gson gson = new Gson();
        // Every step of populateViews reads this parsed object.
        donateInfo = gson.fromJson(getIntent().getStringExtra("info"), Info.class);
        if (getActionBar() != null) {
            getActionBar().hide();
        } else if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        Utils.setUpCommonViews(this, "DONATION RECIPIENTS", 3, 0);
        initViews();
        populateViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.refreshDrawer(this, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the auto-cycle timer, which would otherwise run on and hold this screen.
        slider.stopAutoCycle();
    }

    private void initViews() {
        donateTitle = (TextView) findViewById(R.id.donateTitle);
        donateTv = (TextView) findViewById(R.id.donateTv);
        briefIntro = (TextView) findViewById(R.id.briefIntro);
        image = (ImageView) findViewById(R.id.image);
        arrowPrev = (ImageView) findViewById(R.id.imageViewArrowLeft);
        arrowNext = (ImageView) findViewById(R.id.imageViewArrowRight);
        videoLink = (ImageView) findViewById(R.id.videoLink);
        slider = (SliderLayout) findViewById(R.id.slider);
        introLayout = (LinearLayout) findViewById(R.id.introLayout);
        videoLayout = (LinearLayout) findViewById(R.id.videoLayout);
        imageLayout = (LinearLayout) findViewById(R.id.imageLayout);
        imageMock = (ImageView) findViewById(R.id.imageMock);
        topBar = (RelativeLayout) findViewById(R.id.topBar);
        // Posting delays the measure until the view is attached; measure(0, 0) passes unspecified
        // specs, so the bar reports its natural height instead of one limited by its parent.
        topBar.post(new Runnable() {
            @Override
            public void run() {
                topBar.measure(0, 0);
                topBarHeight = topBar.getMeasuredHeight();
            }
        });
        scroll = (ScrollView) findViewById(R.id.scroll);
        // Slide the top bar away once the header image has scrolled under it, and back when it reappears
        scroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Example: with a 600 px header image and a 100 px bar, the bar slides out once
                // scrollY passes 500 and slides back once it drops below 500; at exactly 500
                // nothing changes. The back and drawer buttons are disabled while the bar is away,
                // so they don't respond to taps.
                if (scroll.getScrollY() > image.getHeight() - topBarHeight && topBarShowing) {
                    topBarShowing = false;
                    findViewById(R.id.btnBack).setEnabled(false);
                    findViewById(R.id.btnDrawer).setEnabled(false);
                    topBar.startAnimation(AnimationUtils.loadAnimation(DonateActivity.this, R.anim.slide_out_top));
                } else if (scroll.getScrollY() < image.getHeight() - topBarHeight && !topBarShowing) {
                    topBarShowing = true;
                    findViewById(R.id.btnBack).setEnabled(true);
                    findViewById(R.id.btnDrawer).setEnabled(true);
                    topBar.startAnimation(AnimationUtils.loadAnimation(DonateActivity.this, R.anim.slide_in_top));
                }

            }
        });
    }

    private void populateViews() {
        if (!TextUtils.isEmpty(donateInfo.getMainImage())) {
            // Posted so the mock's laid-out height is read before any picture loads; keeping it as
            // the minimum height stops a shorter loaded picture from shrinking the slot.
            imageMock.post(new Runnable() {
                @Override
                public void run() {
                    scrollHeight = imageMock.getHeight();
                    imageMock.setMinimumHeight(scrollHeight);
                    Picasso.with(getApplicationContext()).load(donateInfo.getMainImage()).into(imageMock, new Callback() {
                        @Override
                        public void onSuccess() {
                            // Posted again so the height is read after the loaded bitmap is laid
                            // out. Example: a 400 px slot with a picture that lays out 900 px tall
                            // and 600 wide gives scrollY 500. Wide pictures, or a slot that
                            // measured 0, leave the scroll at the top.
                            imageMock.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Tall images: start scrolled so the bottom of the image is in view
                                    if (scrollHeight > 0 && imageMock.getHeight() >= imageMock.getWidth())
                                        scroll.setScrollY(imageMock.getHeight() - scrollHeight);
                                }
                            });
                        }

                        @Override
                        public void onError() {

                        }
                    });
                    // The same URL goes into the header image, whose height, not the mock's, sets
                    // the threshold in the scroll listener.
                    Picasso.with(getApplicationContext()).load(donateInfo.getMainImage()).into(image);
                }
            });
        }
        donateTitle.setText(Html.fromHtml(donateInfo.getTitle()));
        // A donation of 50, for example, shows as "$50.00 raised".
        donateTv.setText("$" + df.format(donateInfo.getDonation()) + " raised");
        if (!TextUtils.isEmpty(donateInfo.getDescription())) {
            // List items are turned into bullet lines by text replacement before parsing:
            // "<li>A</li><li>B</li>" becomes "•\tA<br>•\tB<br>". LinkMovementMethod then makes any
            // anchors in the text tappable.
            String text = donateInfo.getDescription().replaceAll("<li>", "•\t");
            text = text.replaceAll("</li>", "<br>");
            briefIntro.setText(Html.fromHtml(text));
            briefIntro.setMovementMethod(LinkMovementMethod.getInstance());
            briefIntro.setLinksClickable(true);
        } else {
            introLayout.setVisibility(View.GONE);
        }

        // Only links containing "?v=" show the video section. The id is the text after "?v=" up to
        // the first "&", so "watch?v=abc123&t=30" gives "abc123", which builds the thumbnail URL;
        // a tap opens the full trimmed link with ACTION_VIEW.
        if (donateInfo.getVideoLink().contains("?v=")) {
            String video = donateInfo.getVideoLink().trim().substring(donateInfo.getVideoLink().trim().indexOf("?v=") + 3).trim();
            if (video.contains("&"))
                video = video.substring(0, video.trim().indexOf("&")).trim();
            Picasso.with(getApplicationContext())
                    .load("https://img.youtube.com/vi/" + video + "/0.jpg")
                    .into(videoLink);
            videoLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent in = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(donateInfo.getVideoLink().trim()));
                    startActivity(in);
                }
            });
        } else {
            videoLayout.setVisibility(View.GONE);
        }

        ArrayList<String> list = Utils.getImagesFromString(donateInfo.getSupportImages());
        if (list != null && list.size() > 0) {
            // Existing slides are cleared first, so the slider holds exactly the listed images, in
            // list order.
            slider.removeAllSliders();
            for (String url : list) {
                DefaultSliderView defaultSliderView = new DefaultSliderView(this);
                defaultSliderView
                        .image(url.trim())
                        .setScaleType(BaseSliderView.ScaleType.CenterCrop)
                        .setOnSliderClickListener(this);
                slider.addSlider(defaultSliderView);
            }
            slider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);
            // 6000 ms between automatic page turns; the pager indicator is hidden, and the arrow
            // buttons give manual navigation.
            slider.setDuration(6000);
            arrowNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    slider.moveNextPosition(true);
                }
            });
            arrowPrev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    slider.movePrevPosition(true);
                }
            });
            // With a single image the slider stays still.
            if (list.size() > 1)
                slider.startAutoCycle();
        } else {
            imageLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Slider clicks and page-change events are received but do nothing.
     */
    @Override
    public void onSliderClick(BaseSliderView slider) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
