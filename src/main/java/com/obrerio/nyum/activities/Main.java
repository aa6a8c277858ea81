/*
 * Hosts five tab pages in a ViewPager, at positions 0 to 4 for info, eco, teams, donations and
 * pledges. It keeps the tab buttons, the top bar background, the title and a back arrow in step
 * with the page shown. A tab click and a page change both run the matching select method, which
 * records the page in fragmentHistory through setBackListener; the back arrow then walks that
 * history in reverse. onCreate builds the views, selects the first tab and then any tab asked for
 * by a "tab" extra. While resumed, a maintenance-mode listener can restart the activity on the
 * same tab, and login results are passed on to LoginUtils.
 */
package com.obrerio.nyum.activities;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obrerio.nyum.R;
import com.obrerio.nyum.adapters.ViewPagerAdapter;
import com.obrerio.nyum.common.ImageManager;
import com.obrerio.nyum.common.LoginUtils;
import com.obrerio.nyum.common.PreferenceManager;
import com.obrerio.nyum.common.Utils;
import com.obrerio.nyum.fragments.DonateFragment;
import com.obrerio.nyum.fragments.EcoFragment;
import com.obrerio.nyum.fragments.InfoFragment;
import com.obrerio.nyum.fragments.PledgeFragment;
import com.obrerio.nyum.fragments.TeamFragment;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Stack;

public class Main extends AppCompatActivity {

    private ImageView drawer, back;
    private LinearLayout info, eco, teams, donation, pledge;
    private RelativeLayout topBar, loader;
    private TextView title;
    private ViewPager viewPager;
    private ViewPagerAdapter adapter;
    /**
     * Stack of page positions (0 to 4) visited through the tabs. The top is the page last recorded
     * by setBackListener, and the same position is never pushed twice in a row, so the back arrow
     * can step through pages in reverse.
     */
    private Stack<Integer> fragmentHistory;

    private FirebaseAuth mAuth;

    // Preference Manager
    private PreferenceManager pm;

    private LoginUtils loginUtils;

    /**
     * Last maintenance state reported to any Main instance. Because it is static, it survives a
     * restart of this activity, so the listener in onResume acts only on a real change rather than
     * on every report.
     */
    public static boolean isMaintenanceMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mAuth = FirebaseAuth.getInstance();
        // Created before initViews, so initViews finds it non-null and hands it the loader
        // overlay. A successful login refreshes the drawer icon and shows the provider id in a
        // toast.
        loginUtils = new LoginUtils(Main.this, mAuth, new LoginUtils.LoginCallBack() {
            @Override
            public void onLoginSuccess(String providerId) {
                refreshDrawer();
                Toast.makeText(Main.this, providerId, Toast.LENGTH_SHORT).show();
            }
        });

        initViews();
        // Selecting the first tab runs selectInfo while the pager is still at position 0, which
        // seeds the empty history with 0 and keeps the back arrow hidden.
        info.performClick();

        // A "tab" extra of 1 to 4 then switches page, as the restart in onResume sends it; 0 or
        // any other value leaves the first tab selected. For tab 3, the click's selectDonation
        // still sees position 0 and pushes nothing; the page change then runs it again at position
        // 3, which pushes 3 and shows the back arrow.
        if (getIntent().hasExtra("tab")) {
            switch (getIntent().getIntExtra("tab", 0)) {
                case 1:
                    eco.performClick();
                    break;

                case 2:
                    teams.performClick();
                    break;

                case 3:
                    donation.performClick();
                    break;

                case 4:
                    pledge.performClick();
                    break;

                default:
                    break;
            }
        }

        // Subscribes this device to the "NYUM" messaging topic each time the activity is created.
        FirebaseMessaging.getInstance().subscribeToTopic("NYUM");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Runtime.getRuntime().gc();
        System.gc();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops maintenance callbacks while the activity is not in front; pm is still null if
        // onResume has not run yet.
        if (pm != null) pm.unregisterMaintenanceModeListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on each resume, so the drawer icon follows a login state that changed
        // elsewhere.
        refreshDrawer();

        // A new PreferenceManager and listener are set up on every resume, paired with the
        // unregister in onPause.
        pm = new PreferenceManager(Main.this);
        pm.getMaintenanceMode(new PreferenceManager.MaintenanceModeListener() {
            @Override
            public void onChange(boolean maintenanceMode) {
                if (maintenanceMode)
                    Toast.makeText(getApplicationContext(), "Server under maintenance", Toast.LENGTH_SHORT).show();
                // Only a change against the shared flag has any effect. Entering maintenance just
                // records it. Leaving it starts a fresh Main with the current page as the "tab"
                // extra, so the new instance reopens the same tab.
                if (isMaintenanceMode != maintenanceMode) {
                    isMaintenanceMode = maintenanceMode;
                    if (!maintenanceMode) {
                        Intent intent = new Intent(getApplicationContext(), Main.class);
                        intent.putExtra("tab", viewPager.getCurrentItem());
                        startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Picks the offline or online drawer icon depending on whether the saved login is anonymous;
     * drawer must already be bound by initViews.
     */
    public void refreshDrawer() {
        if (new PreferenceManager(Main.this).isLoggedInAnonymously()) {
            drawer.setImageResource(R.drawable.drawer_offline);
        } else {
            drawer.setImageResource(R.drawable.drawer_online);
        }
    }

    private void initViews() {
        if (getActionBar() != null) {
            getActionBar().hide();
        } else if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // The background image is decoded to about the screen's pixel size and then set as the
        // root view's background.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        BitmapDrawable d = new BitmapDrawable(ImageManager.decodeSampledBitmapFromResource(getResources(), R.drawable.bg_for_individual_teams, metrics.widthPixels, metrics.heightPixels, 1.0F));
        findViewById(R.id.main).setBackground(d);

        topBar = (RelativeLayout) findViewById(R.id.topBar);
        loader = (RelativeLayout) findViewById(R.id.loader);
        if (loginUtils != null) loginUtils.setLoader(loader);
        info = (LinearLayout) findViewById(R.id.info);
        eco = (LinearLayout) findViewById(R.id.eco);
        teams = (LinearLayout) findViewById(R.id.teams);
        donation = (LinearLayout) findViewById(R.id.donation);
        pledge = (LinearLayout) findViewById(R.id.pledge);
        drawer = (ImageView) findViewById(R.id.btnDrawer);
        back = (ImageView) findViewById(R.id.btnBack);
        // Stays hidden until a second page enters the history in setBackListener.
        back.setVisibility(View.INVISIBLE);
        title = (TextView) findViewById(R.id.title);
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        // Must exist before setUpViewPager and setClickListeners, since every select method pushes
        // into it.
        fragmentHistory = new Stack<>();

        Utils.initDrawer(Main.this, drawer);
        setUpViewPager();
        setClickListeners();
    }

    /**
     * The order of the addFragment calls fixes the page positions 0 to 4 that onPageSelected, the
     * tab click handlers, the back handler and the "tab" extra all depend on.
     */
    private void setUpViewPager() {
        adapter = new ViewPagerAdapter(getSupportFragmentManager(), Main.this);
        adapter.addFragment(new InfoFragment());
        adapter.addFragment(new EcoFragment());
        adapter.addFragment(new TeamFragment());
        adapter.addFragment(new DonateFragment());
        adapter.addFragment(new PledgeFragment());

        viewPager.setAdapter(adapter);

        // Swipes arrive here, and so do setCurrentItem calls that change the page. The header and
        // history are therefore updated the same way however the page changed.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        selectInfo();
                        break;

                    case 1:
                        selectEco();
                        break;

                    case 2:
                        selectTeams();
                        break;

                    case 3:
                        selectDonation();
                        break;

                    case 4:
                        selectPledge();
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void setClickListeners() {
        // Until setBackListener replaces this handler, the back arrow does what the system back
        // key does and goes to the home screen.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Each tab runs its select method before moving the pager, so that first call sees the old
        // position and records nothing; the history entry comes from the second run through
        // onPageSelected. Clicking the tab already shown changes no page and pushes nothing.
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectInfo();
                viewPager.setCurrentItem(0);
            }
        });
        eco.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectEco();
                viewPager.setCurrentItem(1);
            }
        });
        teams.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTeams();
                viewPager.setCurrentItem(2);
            }
        });
        donation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectDonation();
                viewPager.setCurrentItem(3);
            }
        });
        pledge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectPledge();
                viewPager.setCurrentItem(4);
            }
        });
    }

    /**
     * Clears the selected state of all five tabs before one is selected again, and hides the soft
     * keyboard on each tab change.
     */
    private void unselectAll() {
        info.setSelected(false);
        eco.setSelected(false);
        teams.setSelected(false);
        donation.setSelected(false);
        pledge.setSelected(false);
        Utils.hideKeyboard(Main.this, drawer);
    }

    /**
     * Each select method updates the history through setBackListener first, then marks only its
     * own tab as selected and sets the header text.
     */
    private void selectInfo() {
        topBar.setBackgroundResource(R.drawable.bg_info_on_nyum_top);
        setBackListener();
        unselectAll();
        info.setSelected(true);
        title.setText("INFO ON NYUM");
    }

    private void selectEco() {
        topBar.setBackgroundResource(R.drawable.bg_eco_initiatives_top);
        setBackListener();
        unselectAll();
        eco.setSelected(true);
        title.setText("ECO-INITIATIVES");
    }

    private void selectTeams() {
        topBar.setBackgroundResource(R.drawable.bg_top_bar);
        setBackListener();
        unselectAll();
        teams.setSelected(true);
        title.setText("TEAMS");
    }

    private void selectDonation() {
        // A resource id of 0 removes the top bar background, both for this tab and for pledges.
        topBar.setBackgroundResource(0);
        setBackListener();
        unselectAll();
        donation.setSelected(true);
        title.setText("DONATIONS");
        Utils.hideKeyboard(Main.this, drawer);
    }

    private void selectPledge() {
        topBar.setBackgroundResource(0);
        setBackListener();
        unselectAll();
        pledge.setSelected(true);
        title.setText("PLEDGES");
    }

    /**
     * Records the pager's current position. With an empty stack it seeds the stack and hides the
     * back arrow. Otherwise it pushes only when the position differs from the top, then shows the
     * arrow and installs the handler that walks back.
     */
    private void setBackListener() {
        if (fragmentHistory.isEmpty()) {
            fragmentHistory.push(viewPager.getCurrentItem());
            back.setVisibility(View.INVISIBLE);
        } else if (!fragmentHistory.isEmpty()) {
            if (fragmentHistory.peek() != viewPager.getCurrentItem()) {
                fragmentHistory.push(viewPager.getCurrentItem());
                back.setVisibility(View.VISIBLE);
                back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Drops the current page, then pops the previous one and moves there; that
                        // page change runs the matching select method, which pushes the position
                        // again. Example: history 0,2,4 at page 4 shrinks to 0 after both pops,
                        // then becomes 0,2 once page 2 is selected; the explicit select call below
                        // finds 2 on top and adds nothing.
                        fragmentHistory.pop();
                        if (!fragmentHistory.isEmpty()) {
                            int history = fragmentHistory.pop();
                            viewPager.setCurrentItem(history);
                            // When the popped position is 0, the stack ends up empty, so
                            // selectInfo reseeds it with 0 and hides the arrow again.
                            switch (history) {
                                case 0:
                                    selectInfo();
                                    break;

                                case 1:
                                    selectEco();
                                    break;

                                case 2:
                                    selectTeams();
                                    break;

                                case 3:
                                    selectDonation();
                                    break;

                                case 4:
                                    selectPledge();
                                    break;
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Instead of finishing, back brings up the home screen in a new task and leaves this
        // activity in place.
        Intent a = new Intent(Intent.ACTION_MAIN);
        a.addCategory(Intent.CATEGORY_HOME);
        a.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(a);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 140 is the Twitter login request code
        if (requestCode == 140) {
            if (loginUtils.getTwitterAuthClient() != null)
                loginUtils.getTwitterAuthClient().onActivityResult(requestCode, resultCode, data);
            return;
        }
        // Any other request code is offered to the login callback manager, when one exists.
        if (loginUtils.getmCallbackManager() != null)
            if (loginUtils.getmCallbackManager().onActivityResult(requestCode, resultCode, data))
                return;
    }

    /**
     * Lets other code that holds this activity open the login dialog with the given image
     * resource.
     */
    public void callLoginDialog(int imgId) {
        loginUtils.showLoginDialog(imgId);
    }

    public void showLoader() {
        // loader is bound in initViews, so these calls do nothing before that.
        if (loader != null) loader.setVisibility(View.VISIBLE);
    }

    public void hideLoader() {
        if (loader != null) loader.setVisibility(View.GONE);
    }
}
