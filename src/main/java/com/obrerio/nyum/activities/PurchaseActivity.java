/*
 * Shows one fixed web page in a WebView under a custom toolbar that has a drawer button and a back
 * button. onCreate hides whichever action bar is present and wires the views in initViews, then
 * calls displayPage to configure the WebView and load the address. onResume refreshes the drawer
 * each time the screen comes back to the front.
 */
package com.obrerio.nyum.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrerio.nyum.R;
import com.obrerio.nyum.common.ImageManager;
import com.obrerio.nyum.common.PreferenceManager;
import com.obrerio.nyum.common.Utils;

public class PurchaseActivity extends AppCompatActivity {
    private ImageView drawer, back, bg;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        // The framework action bar is checked first, and the support action bar is hidden only
        // when the framework one is absent.
        if (getActionBar() != null ) {
            getActionBar().hide();
        } else if(getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        initViews();

        // initViews must run first, because displayPage uses the webView field that initViews
        // assigns.
        displayPage("https://carousell.com/example-shop/");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.refreshDrawer(PurchaseActivity.this, 0);
    }

    private void initViews() {

        PreferenceManager pm = new PreferenceManager(this);

        boolean anonymous = pm.isLoggedInAnonymously();

        webView = (WebView) findViewById(R.id.webView);
        drawer = (ImageView) findViewById(R.id.btnDrawer);
        back = (ImageView) findViewById(R.id.btnBack);
        bg = (ImageView) findViewById(R.id.bg);

        TextView tvToolbarTitle = (TextView)findViewById(R.id.title);
        tvToolbarTitle.setText("PURCHASE");

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // The background is decoded against the screen's pixel width and height taken from the
        // display metrics.
        bg.setImageBitmap(ImageManager.decodeSampledBitmapFromResource(getResources(),
                R.drawable.bg_for_individual_teams, metrics.widthPixels, metrics.heightPixels, 1.0f));

        // The drawer icon shows whether the preferences record an anonymous login.
        if (anonymous) {
            drawer.setImageResource(R.drawable.drawer_offline);
        } else {
            drawer.setImageResource(R.drawable.drawer_online);
        }

        Utils.initDrawer(PurchaseActivity.this, drawer);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PurchaseActivity.this.onBackPressed();
            }
        });
    }


    private void displayPage(String url) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // A plain WebViewClient keeps link navigation inside this WebView instead of passing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());

        // A null or empty URL leaves the WebView blank.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }
}
