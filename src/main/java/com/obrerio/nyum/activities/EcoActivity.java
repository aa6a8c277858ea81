/*
 * Shows one eco-initiative, described by an Info object that Gson parses from the "info" intent
 * extra. The page follows the donation screen's layout, but has no amount line. onCreate parses
 * the extra, hides the action bar and sets up the shared header through Utils. It then runs
 * initViews before populateViews, because populateViews fills the fields that initViews looks up.
 * The main-image field is split into a list, and only its first entry is shown. That entry is
 * fetched twice: into a mock view that sets the starting scroll, and into the header image whose
 * height drives the top bar's slide out and back. The support slider auto-cycles only when it has
 * several images, and onDestroy stops it.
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
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class EcoActivity extends AppCompatActivity implements BaseSliderView.OnSliderClickListener, ViewPagerEx.OnPageChangeListener {

    private TextView ecoTitle;
    private TextView briefIntro;
    private ImageView image;
    private ImageView arrowPrev;
    private ImageView arrowNext;
    private ImageView videoLink;
    private SliderLayout slider;
    private LinearLayout introLayout;
    private LinearLayout videoLayout;
    private LinearLayout imageLayout;
    private Info ecoInfo;
    private RelativeLayout topBar;
    private ScrollView scroll;
    /**
     * Measured height of the top bar; stays 0 until the runnable posted in initViews has run.
     */
    private int topBarHeight;
    /**
     * Lets each threshold crossing in the scroll listener animate once instead of on every scroll
     * event.
     */
    private boolean topBarShowing = true;
    private ImageView imageMock;
    /**
     * Mock view height recorded before the picture loads; the loaded height minus this value gives
     * the starting scroll.
     */
    private int scrollHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fresco.initialize(this);
        setContentView(R.layout.activity_eco);
        Gson gson = new Gson();
        // Every step of populateViews reads this parsed object.
        ecoInfo = gson.fromJson(getIntent().getStringExtra("info"), Info.class);
        if (getActionBar() != null) {
            getActionBar().hide();
        } else if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // The title and numeric arguments differ from the donation screen's; onResume likewise
        // passes 1 to refreshDrawer instead of 0.
        Utils.setUpCommonViews(this, "ECO-INITIATIVES", 1, -1);
        initViews();
        populateViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.refreshDrawer(this, 1);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the auto-cycle timer, which would otherwise run on and hold this screen.
        slider.stopAutoCycle();
    }

    private void initViews() {
        ecoTitle = (TextView) findViewById(R.id.ecoTitle);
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
        // Posted so the bar is attached before measuring; measure(0, 0) uses unspecified specs, so
        // the bar reports its own natural height.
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
                // Example: a 720 px header image and a 120 px bar put the threshold at 600;
                // scrolling past 600 hides the bar and disables its buttons, dropping below 600
                // brings both back, and a scrollY of exactly 600 changes nothing.
                if (scroll.getScrollY() > image.getHeight() - topBarHeight && topBarShowing) {
                    topBarShowing = false;
                    findViewById(R.id.btnBack).setEnabled(false);
                    findViewById(R.id.btnDrawer).setEnabled(false);
                    topBar.startAnimation(AnimationUtils.loadAnimation(EcoActivity.this, R.anim.slide_out_top));
                } else if (scroll.getScrollY() < image.getHeight() - topBarHeight && !topBarShowing) {
                    topBarShowing = true;
                    findViewById(R.id.btnBack).setEnabled(true);
                    findViewById(R.id.btnDrawer).setEnabled(true);
                    topBar.startAnimation(AnimationUtils.loadAnimation(EcoActivity.this, R.anim.slide_in_top));
                }

            }
        });
    }

    private void populateViews() {
        // The main-image field may hold several URLs; a null or empty list skips the header load,
        // leaving the placeholders from the layout.
        final ArrayList<String> images = Utils.getImagesFromString(ecoInfo.getMainImage());
        if (images != null && images.size() > 0) {
            // Posted so the slot's laid-out height is known before loading; fixing it as the
            // minimum height stops a shorter picture from collapsing the slot.
            imageMock.post(new Runnable() {
                @Override
                public void run() {
                    scrollHeight = imageMock.getHeight();
                    imageMock.setMinimumHeight(scrollHeight);
                    // The placeholder shows while loading and on failure. The NO_CACHE memory and
                    // network policies skip Picasso's memory cache and the HTTP cache, so the
                    // picture is downloaded again each time the screen opens.
                    Picasso.with(getApplicationContext()).load(images.get(0))
                            .placeholder(R.drawable.placeholder_landscape)
                            .error(R.drawable.placeholder_landscape)
                            .memoryPolicy(MemoryPolicy.NO_CACHE)
                            .networkPolicy(NetworkPolicy.NO_CACHE)
                            .into(imageMock, new Callback() {
                                @Override
                                public void onSuccess() {
                                    // Posted again so the new height is read after layout.
                                    // Example: a 500 px slot with a picture laid out 1000 px tall
                                    // and 800 wide scrolls to 500; a wider-than-tall picture keeps
                                    // the top.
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
                    // Because caching is skipped, this second request for the same URL downloads
                    // it separately, into the header image whose height the scroll listener uses.
                    Picasso.with(getApplicationContext()).load(images.get(0))
                            .placeholder(R.drawable.placeholder_landscape)
                            .error(R.drawable.placeholder_landscape)
                            .memoryPolicy(MemoryPolicy.NO_CACHE)
                            .networkPolicy(NetworkPolicy.NO_CACHE)
                            .into(image);
                }
            });
        }
        ecoTitle.setText(Html.fromHtml(ecoInfo.getTitle()));
        if (!TextUtils.isEmpty(ecoInfo.getDescription())) {
            // Each list item becomes a bullet and tab followed by a line break, so
            // "<li>A</li><li>B</li>" turns into "•\tA<br>•\tB<br>" before HTML parsing.
            String text = ecoInfo.getDescription().replaceAll("<li>", "•\t");
            text = text.replaceAll("</li>", "<br>");
            briefIntro.setText(Html.fromHtml(text));
            briefIntro.setMovementMethod(LinkMovementMethod.getInstance());
            briefIntro.setLinksClickable(true);
        } else {
            introLayout.setVisibility(View.GONE);
        }

        // The video id is the text after "?v=" up to any "&", so "watch?v=xyz789&list=2" yields
        // "xyz789" for the thumbnail URL; a tap opens the whole trimmed link with ACTION_VIEW.
        if (ecoInfo.getVideoLink().contains("?v=")) {
            String video = ecoInfo.getVideoLink().trim().substring(ecoInfo.getVideoLink().trim().indexOf("?v=") + 3).trim();
            if (video.contains("&"))
                video = video.substring(0, video.trim().indexOf("&")).trim();
            Picasso.with(getApplicationContext())
                    .load("https://img.youtube.com/vi/" + video + "/0.jpg")
                    .into(videoLink);
            videoLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent in = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(ecoInfo.getVideoLink().trim()));
                    startActivity(in);
                }
            });
        } else {
            videoLayout.setVisibility(View.GONE);
        }

        ArrayList<String> list = Utils.getImagesFromString(ecoInfo.getSupportImages());
        if (list != null && list.size() > 0) {
            // Clearing first means the slider shows exactly the parsed support images, in order.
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
            // 6000 ms between automatic page turns; with the indicator hidden, the arrows are the
            // only visible navigation.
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
            // A lone image is not cycled.
            if (list.size() > 1)
                slider.startAutoCycle();
        } else {
            imageLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Slider clicks and page-change callbacks are accepted but have no effect.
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
