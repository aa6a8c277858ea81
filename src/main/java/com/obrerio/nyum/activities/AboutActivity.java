/*
 * Shows a fixed about screen. onCreate inflates the layout, hides whichever action bar exists, and
 * then calls initViews before populateViews, because populateViews writes to the version and desc
 * fields that initViews looks up. The drawer button icon shows whether the user is signed in
 * anonymously. The back button just calls onBackPressed, and the drawer is refreshed again on
 * every resume.
 */
package com.obrerio.nyum.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrerio.nyum.R;
import com.obrerio.nyum.common.ImageManager;
import com.obrerio.nyum.common.PreferenceManager;
import com.obrerio.nyum.common.Utils;

public class AboutActivity extends AppCompatActivity {

    private ImageView drawer;
    private ImageView back;
    private ImageView bg;
    private TextView version;
    private TextView desc;

    /**
     * HTML text with bold headings and br breaks, which Html.fromHtml turns into styled text for
     * the description view; paragraphs come from the br tags, because plain line breaks in the
     * source would collapse into spaces.
     */
    private String description = "<b>Brief intro for Maplewood Girls’ School</b><br><br>" +
            "Maplewood is a place where young minds blossom. Its nurturing, dynamic and innovative" +
            " environment coupled with its strong emphasis on character development have provided" +
            " Maplewoodians with timeless lessons of life and empowered them to realise their potential" +
            " as ladies and leaders of tomorrow.<br><br>" +

            "<b>Brief Intro for Verdant</b><br><br>" +

            "Verdant Co is an Environmental action-oriented social enterprise who focuses on ecology & humanitarian issues. " +
            "The organisation looks extensively into initiating people powered movement for positive environment change " +
            "through eco education programmes, upcycling activities workshops, green consumerism, eco environments projects " +
            "as well as organizing green events to bring people and communities together towards to a common goal." +
            "We ask our communities to be a part, not apart from our movement in achieving sustainable and progressive changes." +
            "<br><br>" +

            "<b>Brief Intro for SMW</b><br><br>" +

            "Sample Mobile Works Inc is a premier provider of mobile application solutions design, development, testing and deployment services. " +
            "Additionally, we provide web development and design services, and we partner and collaborate with researchers in universities and R&D labs on research projects having to do with " +
            "mobile software and wireless communications, and how they are transforming the world.";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // Only one bar is hidden: the framework action bar is checked first, and the support bar
        // only when the framework one is null; the layout supplies its own title row instead.
        if (getActionBar() != null) {
            getActionBar().hide();
        } else if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        initViews();
        populateViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each return to the front, not only on creation, so the drawer is brought up to
        // date every time this screen reappears.
        Utils.refreshDrawer(this, 0);

    }

    private void initViews() {
        // The anonymous flag picks the offline or online drawer icon set further down.
        PreferenceManager pm = new PreferenceManager(this);
        boolean anonymous = pm.isLoggedInAnonymously();
        version = (TextView) findViewById(R.id.version);
        desc = (TextView) findViewById(R.id.aboutDesc);
        drawer = (ImageView) findViewById(R.id.btnDrawer);
        back = (ImageView) findViewById(R.id.btnBack);
        bg = (ImageView) findViewById(R.id.bg);
        ((TextView) findViewById(R.id.title)).setText("ABOUT");

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // The screen's pixel width and height are passed as the target size for decoding the
        // background resource.
        bg.setImageBitmap(ImageManager.decodeSampledBitmapFromResource(getResources(), R.drawable.bg_for_individual_teams, displayMetrics.widthPixels, displayMetrics.heightPixels, 1));
        if (anonymous) {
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

    private void populateViews() {
        // The resource label always gets a fixed " v3" suffix, so the version shown is not read
        // from the installed package.
        version.setText(getResources().getString(R.string.about_version) + " v3");
        desc.setText(Html.fromHtml(description));
    }
}
