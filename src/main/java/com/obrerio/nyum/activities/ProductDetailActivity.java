/*
 * Shows one product received as Gson JSON in the "Product" intent extra: a hero image, team and
 * product names, up to three material-savings tiles, the donation total, the teacher, an HTML
 * description, a video thumbnail and a slider of supporting images. onCreate parses the product,
 * then initViews binds the widgets and sets up login and scroll handling, then populateViews fills
 * everything in; a successful login from the dialog runs populateViews again. The favourite button
 * changes the Product's count and flag, writes the user's like and a server-side counter change to
 * Firebase, then redraws through favouriteProduct. A scroll listener slides the top bar out once
 * the page scrolls past the hero image minus the bar's height, and back in when scrolled above
 * that point.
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
import android.widget.Toast;

import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.obrerio.nyum.R;
import com.obrerio.nyum.common.LoginUtils;
import com.obrerio.nyum.common.PreferenceManager;
import com.obrerio.nyum.common.Utils;
import com.obrerio.nyum.models.Material;
import com.obrerio.nyum.models.Product;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.gson.Gson;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Registered as the click listener of every slide; its four listener callbacks have empty bodies.
 */
public class ProductDetailActivity extends AppCompatActivity implements BaseSliderView.OnSliderClickListener, ViewPagerEx.OnPageChangeListener {

    /**
     * Built once from the intent extra; the favourite handler changes its count and flag in place,
     * and every view reads from it.
     */
    private Product product;
    private TextView productTitle, productName, favCounter, names, m1Tv, m2Tv, m3Tv, donations, briefIntro, teacherName;
    private RelativeLayout topBar, loader;
    private ScrollView scroll;
    private ImageView image, imageMock, imageFav, arrowPrev, arrowNext, videoLink, m1Icon, m2Icon, m3Icon;
    private SliderLayout slider;
    private LinearLayout introLayout, videoLayout, imageLayout, nameLayout, m1Layout, m2Layout, m3Layout, teacherLayout;
    private LoginUtils loginUtils;
    private PreferenceManager pm;
    /**
     * scrollHeight is the hero mock's height before its image loads; topBarHeight stays 0 until
     * the posted measurement in initViews runs.
     */
    private int scrollHeight,  topBarHeight;
    /**
     * Remembers the bar's state so each slide animation runs once per crossing of the threshold,
     * not on every scroll event.
     */
    private boolean topBarShowing = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fresco.initialize(this);
        setContentView(R.layout.activity_product_detail);
        pm = new PreferenceManager(this);
        // The caller must pass the product as Gson JSON under the "Product" key; every later step
        // reads this object.
        product = new Gson().fromJson(getIntent().getStringExtra("Product"), Product.class);
        // Hides whichever action bar exists, framework first, then support.
        if (getActionBar() != null) {
            getActionBar().hide();
        } else if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        Utils.setUpCommonViews(this, product.getSchoolName(), 2, -1);
        // initViews must run before populateViews, which uses the fields it assigns.
        initViews();
        populateViews();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The drawer is rebuilt on every resume, not only when the screen is created.
        Utils.refreshDrawer(ProductDetailActivity.this, 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the auto-cycle timer, which would otherwise run on and hold this screen.
        slider.stopAutoCycle();
    }

    private void initViews() {
        productTitle = (TextView) findViewById(R.id.productTitle);
        productName = (TextView) findViewById(R.id.productName);
        favCounter = (TextView) findViewById(R.id.favCounter);
        names = (TextView) findViewById(R.id.names);
        topBar = (RelativeLayout) findViewById(R.id.topBar);
        // Measured in a post so the bar is attached first; measure(0,0) passes unspecified specs,
        // so the height is the bar's natural size.
        topBar.post(new Runnable() {
            @Override
            public void run() {
                topBar.measure(0,0);
                topBarHeight = topBar.getMeasuredHeight();

            }
        });
        m1Tv = (TextView) findViewById(R.id.m1Tv);
        m2Tv = (TextView) findViewById(R.id.m2Tv);
        m3Tv = (TextView) findViewById(R.id.m3Tv);
        m1Icon = (ImageView) findViewById(R.id.m1Icon);
        m2Icon = (ImageView) findViewById(R.id.m2Icon);
        m3Icon = (ImageView) findViewById(R.id.m3Icon);
        m1Layout = (LinearLayout) findViewById(R.id.m1Layout);
        m2Layout = (LinearLayout) findViewById(R.id.m2Layout);
        m3Layout = (LinearLayout) findViewById(R.id.m3Layout);
        teacherName = (TextView) findViewById(R.id.teacher_name);
        teacherLayout = (LinearLayout) findViewById(R.id.teacherLayout);
        donations = (TextView) findViewById(R.id.donations);
        briefIntro = (TextView) findViewById(R.id.briefIntro);
        image = (ImageView) findViewById(R.id.image);
        imageMock = (ImageView) findViewById(R.id.imageMock);
        imageFav = (ImageView) findViewById(R.id.imageFav);
        arrowPrev = (ImageView) findViewById(R.id.imageViewArrowLeft);
        arrowNext = (ImageView) findViewById(R.id.imageViewArrowRight);
        videoLink = (ImageView) findViewById(R.id.videoLink);
        slider = (SliderLayout) findViewById(R.id.slider);
        introLayout = (LinearLayout) findViewById(R.id.introLayout);
        videoLayout = (LinearLayout) findViewById(R.id.videoLayout);
        imageLayout = (LinearLayout) findViewById(R.id.imageLayout);
        nameLayout = (LinearLayout) findViewById(R.id.nameLayout);
        // On login success the drawer and toast update, and populateViews runs again so the
        // favourite state and other views are redrawn for the signed-in user.
        loginUtils = new LoginUtils(ProductDetailActivity.this, FirebaseAuth.getInstance(), new LoginUtils.LoginCallBack() {
            @Override
            public void onLoginSuccess(String msg) {
                Utils.refreshDrawer(ProductDetailActivity.this, 1);
                Toast.makeText(ProductDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                populateViews();
            }
        });
        loader = (RelativeLayout) findViewById(R.id.loader);
        //Add the custom progress loader to Login Util class
        if (loginUtils != null) {
            loginUtils.setLoader(loader);
        }

        scroll = (ScrollView) findViewById(R.id.scroll);
        // Threshold is hero height minus bar height: with a 600px image and 120px bar the bar
        // hides once scrollY passes 480 and returns below 480; exactly 480 changes nothing.
        scroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (scroll.getScrollY() > image.getHeight() - topBarHeight && topBarShowing) {
                    topBarShowing = false;
                    // The buttons are disabled while the bar is slid away, so taps on the hidden
                    // bar do nothing.
                    findViewById(R.id.btnBack).setEnabled(false);
                    findViewById(R.id.btnDrawer).setEnabled(false);
                    topBar.startAnimation(AnimationUtils.loadAnimation(ProductDetailActivity.this, R.anim.slide_out_top));

                } else if (scroll.getScrollY() < image.getHeight() - topBarHeight  && !topBarShowing){
                    topBarShowing = true;
                    findViewById(R.id.btnBack).setEnabled(true);
                    findViewById(R.id.btnDrawer).setEnabled(true);
                    topBar.startAnimation(AnimationUtils.loadAnimation(ProductDetailActivity.this, R.anim.slide_in_top));

                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 140 is the request code used by the Twitter login flow
        if (requestCode == 140) {
            if (loginUtils.getTwitterAuthClient() != null) {
                loginUtils.getTwitterAuthClient().onActivityResult(requestCode, resultCode, data);
            }
        } else {
            // Results other than request code 140 go to the callback manager, when the login
            // helper has one.
            if (loginUtils.getmCallbackManager() != null) {
                if (loginUtils.getmCallbackManager().onActivityResult(requestCode, resultCode, data)) {
                    return;
                }
            }
        }
    }

    private void populateViews() {
        // Landscape images win over portrait; if both strings are empty, images stays null and no
        // hero image is loaded.
        ArrayList<String>  images = null;
        if (!TextUtils.isEmpty(product.getImageLandscape())) {
            images = Utils.getImagesFromString(product.getImageLandscape());
        } else if (!TextUtils.isEmpty(product.getImagePortrait())) {
            images = Utils.getImagesFromString(product.getImagePortrait());
        }

        String src = "";
        if (images != null && images.size() > 0) {
            src = images.get(0);
        }

        if (!TextUtils.isEmpty(src)) {
            final String imageUrl = src;
            // Posted so imageMock has its laid-out height before the load starts.
            imageMock.post(new Runnable() {
                @Override
                public void run() {
                    // Records the pre-load height and pins it as the minimum, so the view cannot
                    // shrink below it once the image arrives.
                    scrollHeight = imageMock.getHeight();
                    imageMock.setMinimumHeight(scrollHeight);
                    Picasso.with(getApplicationContext())
                            .load(imageUrl)
                            .placeholder(R.drawable.placeholder_landscape)
                            .error(R.drawable.placeholder_landscape)
                            .into(imageMock, new com.squareup.picasso.Callback() {
                                @Override
                                public void onSuccess() {
                                    imageMock.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Only for images at least as tall as wide: if the
                                            // mock was 300px and grows to 900px tall at 600px
                                            // wide, the page scrolls to 600, so the bottom 300px
                                            // of the image fill the original area.
                                            if (scrollHeight > 0 && imageMock.getHeight() >= imageMock.getWidth()) {
                                                scroll.setScrollY(imageMock.getHeight() - scrollHeight);
                                            }

                                        }
                                    });
                                }

                                @Override
                                public void onError() {

                                }
                            });

                    // The same URL also goes into the header image, whose height drives the top
                    // bar threshold.
                    Picasso.with(getApplicationContext())
                            .load(imageUrl)
                            .placeholder(R.drawable.placeholder_landscape)
                            .error(R.drawable.placeholder_landscape)
                            .into(image);
                }
            });

        }
        productTitle.setText(product.getTeamName());
        // The name row is only made visible here; with an empty name it keeps its layout
        // visibility.
        if(!TextUtils.isEmpty(product.getProductName())) {
            productName.setText(product.getProductName());
            nameLayout.setVisibility(View.VISIBLE);
        }
        names.setText(product.getTeamMembers());
        Material m;
        // getMaterial returns null for a null raw string, and a tile shows only with a non-empty
        // title; the value is a double, so 12 prints as "12.0g" above "saved".
        if((m = getMaterial(product.getM1(), product.getM1s())) != null) {
            if(!TextUtils.isEmpty(m.getTitle())) {
                m1Tv.setText(m.getValue() + "g\nsaved");
                m1Layout.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(m.getIcon())) {
                    // Icons skip both Picasso's memory and network caches, so they are fetched
                    // anew each time.
                    Picasso.with(getApplicationContext()).load(m.getIcon()).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).into(m1Icon);
                }
            }
        }
        if ((m = getMaterial(product.getM2(), product.getM2s())) != null) {
            if(!TextUtils.isEmpty(m.getTitle())) {
                m2Tv.setText(m.getValue() + "g\nsaved");
                m2Layout.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(m.getIcon())) {
                    Picasso.with(getApplicationContext()).load(m.getIcon()).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).into(m2Icon);
                }
            }
        }
        if ((m = getMaterial(product.getM3(), product.getM3s())) != null) {
            if(!TextUtils.isEmpty(m.getTitle())) {
                m3Tv.setText(m.getValue() + "g\nsaved");
                m3Layout.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(m.getIcon())) {
                    Picasso.with(getApplicationContext()).load(m.getIcon()).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).into(m3Icon);
                }
            }
        }
        // The pattern has no grouping, so 1234.5 shows as "$1234.50" and 5 as "$5.00", each above
        // "raised".
        DecimalFormat format = new DecimalFormat("0.00");
        donations.setText("$" + format.format(product.getDonationAmount()) + "\nraised");

        if(!TextUtils.isEmpty(product.getTeacherIC())) {
            teacherLayout.setVisibility(View.VISIBLE);
            teacherName.setText(product.getTeacherIC().trim());
        }

        // Draws the stored favourite count and icon before any click.
        favouriteProduct();

        imageFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Anonymous users only see the login dialog; nothing is counted or written.
                if (pm.isLoggedInAnonymously()) {
                    loginUtils.showLoginDialog(R.drawable.bg_popup_team_loginreq);
                } else {
                    // The local count and flag change first. likeCount is then changed by one
                    // where it is stored, so likes from other clients at the same time are kept.
                    if (product.isFavourite()) {
                        product.decrementNumFav();
                        product.setFavourite(false);
                        // Writes this user's flag under likes/<sid>/likes/<uid>; this relies on a
                        // signed-in Firebase user, which the non-anonymous branch expects.
                        FirebaseDatabase.getInstance().getReference().child("likes").child(String.valueOf(product.getSid())).child("likes")
                                .child(FirebaseAuth.getInstance().getCurrentUser().getUid()).setValue(false);
                    } else {
                        product.incrementNumFav();
                        product.setFavourite(true);
                        FirebaseDatabase.getInstance().getReference().child("likes").child(String.valueOf(product.getSid())).child("likes")
                                .child(FirebaseAuth.getInstance().getCurrentUser().getUid()).setValue(true);
                    }
                    // The sign is read after the flip, so a newly favourited product adds 1 and an
                    // unfavourited one subtracts 1.
                    FirebaseDatabase.getInstance().getReference().child("likes").child(String.valueOf(product.getSid())).child("likeCount").setValue(ServerValue.increment(product.isFavourite() ? 1 : -1));
                    // Redraws from the updated product, without waiting for the database writes.
                    favouriteProduct();
                }
            }
        });


        if(!TextUtils.isEmpty(product.getProductDescription())) {
            // List items become a bullet and tab followed by a line break, so "<li>Reuse</li>"
            // turns into "•\tReuse<br>" before HTML parsing; the movement method makes links in
            // the text tappable.
            String string = product.getProductDescription().replaceAll("<li>","\u2022\t").replaceAll("</li>","<br>");
            briefIntro.setText(Html.fromHtml(string));
            briefIntro.setMovementMethod(LinkMovementMethod.getInstance());
            briefIntro.setLinksClickable(true);
        } else {
            introLayout.setVisibility(View.GONE);
        }

        if (product.getVideoLink().contains("?v=")) {
            String id = product.getVideoLink().trim().substring(product.getVideoLink().trim().indexOf("?v=") + 3).trim();
            if(id.contains("&")){
                id = id.substring(0, id.trim().indexOf("&")).trim();
            }
            // The thumbnail comes from YouTube's image host using the extracted id.
            Picasso.with(getApplicationContext()).load("https://img.youtube.com/vi/" + id + "/0.jpg").into(videoLink);

            videoLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the full trimmed link, not the id, with any app that handles
                    // ACTION_VIEW.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(product.getVideoLink().trim())));
                }
            });
        } else if (product.getVideoLink().contains("youtu.be")) {
            String id = product.getVideoLink().trim().substring(product.getVideoLink().trim().lastIndexOf("/") + 1).trim();
            if(id.contains("?")){
                id = id.substring(0, id.indexOf("?")).trim();
            }
            if(id.contains("&")){
                id = id.substring(0, id.trim().indexOf("&")).trim();
            }
            Picasso.with(getApplicationContext()).load("https://img.youtube.com/vi/" + id + "/0.jpg").into(videoLink);

            videoLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(product.getVideoLink().trim())));
                }
            });
        } else {
            // Links matching neither YouTube form hide the whole video section.
            videoLayout.setVisibility(View.GONE);
        }

        // images is reused for the supporting images; the hero list above is no longer needed.
        images = Utils.getImagesFromString(product.getSupportingImages());

        if(images != null && images.size() > 0){
            // Cleared first so a second populateViews after login does not add each slide twice.
            slider.removeAllSliders();
            for(String url:images){
                DefaultSliderView sliderView = new DefaultSliderView(this);
                sliderView.image(url.trim()).setScaleType(BaseSliderView.ScaleType.CenterCrop).setOnSliderClickListener(this);
                slider.addSlider(sliderView);
            }
            slider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);
            // Slides advance every 6000 ms, but auto-cycling starts only when there are at least
            // two images.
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
            if(images.size() > 1) {
                slider.startAutoCycle();
            }
        } else {
            // With no supporting images the slider section and its arrows stay hidden.
            imageLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Reads only the product's fields, so callers must change the product before calling it.
     */
    private void favouriteProduct(){
        favCounter.setText(String.valueOf(product.getNumFav()));
        if (product.isFavourite()) {
            imageFav.setImageResource(R.drawable.btn_favourited);
        } else {
            imageFav.setImageResource(R.drawable.btn_not_favorited);
        }
    }

    @Override
    public void onSliderClick(BaseSliderView slider) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Returns null for a null raw string; otherwise the value comes from ms, 0 when ms is empty,
     * and a non-numeric ms throws NumberFormatException from parseDouble.
     */
    private Material getMaterial(String m, String ms){
        double value = 0;
        if(m != null) {
            if(!TextUtils.isEmpty(ms)) {
                value = Double.parseDouble(ms);
            }

            // Newlines become single spaces and fields are split on runs of two or more whitespace
            // characters: "Plastic  x  plastic.png" gives title "Plastic" and icon part
            // "plastic.png"; the second field is not read.
            String[] str = m.replaceAll("\n"," ").trim().split("\\s{2,}");
            String title = str[0].trim();
            String iconUrl = "";
            if(str.length > 2) {
                // An icon URL is built only when a third field exists; otherwise it stays empty
                // and no icon is loaded.
                iconUrl = "https://assets.example/" + str[2].trim();

            }
            return new Material(title, iconUrl, value);
        } else {
            return null;
        }
    }
}
