/*
 * Shows one Info record, received as a JSON string in the "info" intent extra and parsed with
 * Gson, as a scrolling page with a header image, HTML title and description, a video thumbnail and
 * an image slider. onCreate must call initViews before populateViews, because populateViews writes
 * into the view fields initViews binds. initViews also installs a scroll listener that slides the
 * top bar away once the header image is mostly scrolled past. That listener relies on
 * topBarHeight, which a posted runnable measures after layout, and on the topBarShowing flag.
 * populateViews hides each section whose content is empty.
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

public class InfoActivity extends AppCompatActivity implements BaseSliderView.OnSliderClickListener,
		ViewPagerEx.OnPageChangeListener {

	private TextView infoTitle, briefIntro;
	private Info info;
	private ImageView arrowNext, arrowPrev, videoLink, image, imageMock;
	private LinearLayout videoLayout, introLayout, imageLayout;
	private SliderLayout slider;
	private ScrollView scroll;
	private RelativeLayout topBar;
	private boolean topBarShowing = true;
	private int scrollHeight, topBarHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Initialised before setContentView so Fresco is ready before the layout is inflated.
		Fresco.initialize(this);
		setContentView(R.layout.activity_info);
		// The record must be present as JSON under "info"; populateViews reads every section from
		// this object.
		info = new Gson().fromJson(getIntent().getStringExtra("info"), Info.class);
		// Hides the framework action bar if one exists, otherwise the support one, so only the
		// layout's own top bar shows.
		if (getActionBar() != null) {
			getActionBar().hide();
		} else if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}
		Utils.setUpCommonViews(this, "INFO ON NYUM", 0, -1);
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

	@Override
	public void onSliderClick(BaseSliderView slider) {

	}

	private void initViews() {
		infoTitle = (TextView) findViewById(R.id.infoTitle);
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
		// Posted so it runs after the first layout pass; measure(0, 0) passes UNSPECIFIED specs,
		// giving the bar's natural height. Until this runs, topBarHeight is 0 and the scroll
		// threshold is the full image height.
		topBar.post(new Runnable() {
			@Override
			public void run() {
				topBar.measure(0, 0);
				topBarHeight = topBar.getMeasuredHeight();
			}
		});
		scroll = (ScrollView) findViewById(R.id.scroll);
		scroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				// The threshold is the header image height minus the bar height: with a 600 px
				// image and a 120 px bar, the bar hides past scrollY 480 and returns below 480,
				// while exactly 480 changes nothing. The topBarShowing check makes each animation
				// fire once per crossing rather than on every scroll event. The buttons are
				// disabled because a view animation moves only the drawing, not the touch area.
				if (scroll.getScrollY() > (image.getHeight() - topBarHeight) && topBarShowing) {
					topBarShowing = false;
					findViewById(R.id.btnBack).setEnabled(false);
					findViewById(R.id.btnDrawer).setEnabled(false);
					topBar.startAnimation(AnimationUtils.loadAnimation(InfoActivity.this, R.anim.slide_out_top));
				} else if (scroll.getScrollY() < (image.getHeight() - topBarHeight) && !topBarShowing) {
					topBarShowing = true;
					findViewById(R.id.btnBack).setEnabled(true);
					findViewById(R.id.btnDrawer).setEnabled(true);
					topBar.startAnimation(AnimationUtils.loadAnimation(InfoActivity.this, R.anim.slide_in_top));
				}
			}
		});
	}

	private void populateViews() {
		// The result may be null or empty, in which case no header image is loaded at all.
		final ArrayList<String> images = Utils.getImagesFromString(info.getMainImage());
		if (images != null && images.size() > 0) {
			// Posted so imageMock already has its laid-out height; scrollHeight keeps that height,
			// and the minimum height stops the view shrinking below it when the image arrives.
			imageMock.post(new Runnable() {
				@Override
				public void run() {
					scrollHeight = imageMock.getHeight();
					imageMock.setMinimumHeight(scrollHeight);
					// The same first image is loaded twice, into imageMock with a callback and
					// into image without one, both bypassing Picasso's memory and network caches.
					Picasso.with(getApplicationContext())
							.load(images.get(0))
							.placeholder(R.drawable.placeholder_landscape)
							.error(R.drawable.placeholder_landscape)
							.memoryPolicy(MemoryPolicy.NO_CACHE)
							.networkPolicy(NetworkPolicy.NO_CACHE)
							.into(imageMock, new Callback() {
								@Override
								public void onSuccess() {
									imageMock.post(new Runnable() {
										@Override
										public void run() {
											// Posted again so the new height is laid out. When the
											// loaded image is at least as tall as it is wide, the
											// page scrolls down by however much the mock grew: a
											// height of 400 that becomes 900 gives
											// setScrollY(500).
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
					Picasso.with(getApplicationContext())
							.load(images.get(0))
							.placeholder(R.drawable.placeholder_landscape)
							.error(R.drawable.placeholder_landscape)
							.memoryPolicy(MemoryPolicy.NO_CACHE)
							.networkPolicy(NetworkPolicy.NO_CACHE)
							.into(image);
				}
			});
		}
		infoTitle.setText(Html.fromHtml(info.getTitle()));
		if (!TextUtils.isEmpty(info.getDescription())) {
			// List items are rewritten before parsing so each shows as a bullet and tab ending in
			// a line break: "<li>A</li><li>B</li>" becomes "•\tA<br>•\tB<br>".
			String data = info.getDescription().replaceAll("<li>", "•\t").replaceAll("</li>", "<br>");
			briefIntro.setText(Html.fromHtml(data));
			// Makes links in the parsed HTML respond to taps.
			briefIntro.setMovementMethod(LinkMovementMethod.getInstance());
			briefIntro.setLinksClickable(true);
		} else {
			introLayout.setVisibility(View.GONE);
		}
		// Only links with a "?v=" query get a thumbnail; any other link hides the video section.
		if (info.getVideoLink().contains("?v=")) {
			String data = info.getVideoLink().trim().substring(info.getVideoLink().trim().indexOf("?v=") + 3).trim();
			if (data.contains("&")) {
				data = data.substring(0, data.trim().indexOf("&")).trim();
			}
			Picasso.with(getApplicationContext())
					.load("https://img.youtube.com/vi/" + data + "/0.jpg")
					.into(videoLink);
			videoLink.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap opens the full trimmed link, not just the extracted id.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.getVideoLink().trim())));
				}
			});
		} else {
			videoLayout.setVisibility(View.GONE);
		}
		ArrayList<String> imageList = Utils.getImagesFromString(info.getSupportImages());
		if (imageList != null && imageList.size() > 0) {
			// Cleared first so slides are never appended to earlier ones.
			slider.removeAllSliders();
			for (String s : imageList) {
				DefaultSliderView defaultSliderView = new DefaultSliderView(this);
				defaultSliderView.image(s.trim())
						.setScaleType(BaseSliderView.ScaleType.CenterCrop)
						.setOnSliderClickListener(InfoActivity.this);
				slider.addSlider(defaultSliderView);
			}
			slider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);
			// Auto-cycle waits 6000 ms between slides.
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
			// Auto-cycle starts only with two or more images, though the arrows are wired for any
			// non-empty list.
			if (imageList.size() > 1)
				slider.startAutoCycle();
		} else {
			imageLayout.setVisibility(View.GONE);
		}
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
