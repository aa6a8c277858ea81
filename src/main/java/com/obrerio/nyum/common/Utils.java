/*
 * Static helpers shared by the app's activities: a network check, a soft-input toggle, common
 * header and tab bar wiring, the right-side drawer menu, logout, and two text parsers.
 * setUpCommonViews sets the drawer icon through refreshDrawer, which reads the login mode from
 * PreferenceManager, and wires the drawer through initDrawer. The drawer's last item calls logout,
 * which resets that login mode, before opening the login screen. The helpers take an Activity and
 * look views up by id, so its layout must contain those ids.
 */
package com.obrerio.nyum.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrerio.nyum.R;
import com.obrerio.nyum.activities.AboutActivity;
import com.obrerio.nyum.activities.Login;
import com.obrerio.nyum.activities.Main;
import com.obrerio.nyum.activities.NotificationActivity;
import com.obrerio.nyum.activities.ProfileActivity;
import com.obrerio.nyum.activities.PurchaseActivity;
import com.obrerio.nyum.activities.QuizGameActivity;
import com.obrerio.nyum.activities.StatisticsActivity;
import com.obrerio.nyum.residemenu.ResideMenu;
import com.obrerio.nyum.residemenu.ResideMenuItem;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;

public class Utils {

    /**
     * False when there is no active network or it is not connected.
     */
    public static boolean hasInternetConnection(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        return (network != null && network.isConnected());
    }

    /**
     * Waits for the next global layout of the root view, then decides from the visible window
     * frame whether the soft keyboard takes space.
     */
    public static void hideKeyboard(final Activity activity, View view) {
        final View main = view.getRootView();
        main.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                main.getWindowVisibleDisplayFrame(r);
                int screenHeight = main.getRootView().getHeight();

                // Height hidden below the visible frame. Example: root height 2000 and visible
                // bottom 1600 give 400, above the 300 threshold (15% of 2000), so soft input is
                // toggled.
                int keyboardHeight = screenHeight - r.bottom;

                if (keyboardHeight > screenHeight * 0.15) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }

                // Removed after the first layout pass, so each call acts only once.
                main.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    /**
     * background: -1 keeps the current background and uses the white drawer icon, 0 keeps it with
     * the dark icon, and a positive drawable id replaces it with the dark icon. tab: 0 to 4 marks
     * that tab selected; any other value selects none.
     */
    public static void setUpCommonViews(final Activity activity, String title, int tab, int background) {
        final LinearLayout info = (LinearLayout) activity.findViewById(R.id.info);
        final LinearLayout eco = (LinearLayout) activity.findViewById(R.id.eco);
        final LinearLayout teams = (LinearLayout) activity.findViewById(R.id.teams);
        final LinearLayout donation = (LinearLayout) activity.findViewById(R.id.donation);
        final LinearLayout pledge = (LinearLayout) activity.findViewById(R.id.pledge);
        ImageView ivDrawer = (ImageView) activity.findViewById(R.id.btnDrawer);
        ImageView back = (ImageView) activity.findViewById(R.id.btnBack);

        if (background > -1) {
            if (background > 0) {
                DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
                // The background drawable is decoded through ImageManager at the screen's width
                // and height in pixels.
                BitmapDrawable drawable = new BitmapDrawable(ImageManager.decodeSampledBitmapFromResource(activity.getResources(), background, displayMetrics.widthPixels, displayMetrics.heightPixels, 1.0F));
                activity.findViewById(R.id.main).setBackground(drawable);
            }

            // 0: dark drawer icon, 1: white drawer icon
            refreshDrawer(activity, 0);
        } else {
            refreshDrawer(activity, 1);
        }

        TextView tvTitle = (TextView) activity.findViewById(R.id.title);
        tvTitle.setText(title);

        // Must follow refreshDrawer so the icon and its click handler are both set on the same
        // drawer button.
        initDrawer(activity, ivDrawer);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });

        // Each of the five tabs opens Main with its index 0 to 4 in the "tab" extra, the same
        // order used for selection below.
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity.getApplicationContext(), Main.class);
                intent.putExtra("tab", 0);
                activity.startActivity(intent);
            }
        });

        eco.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity.getApplicationContext(), Main.class);
                intent.putExtra("tab", 1);
                activity.startActivity(intent);
            }
        });

        teams.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity.getApplicationContext(), Main.class);
                intent.putExtra("tab", 2);
                activity.startActivity(intent);
            }
        });

        donation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity.getApplicationContext(), Main.class);
                intent.putExtra("tab", 3);
                activity.startActivity(intent);
            }
        });

        pledge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity.getApplicationContext(), Main.class);
                intent.putExtra("tab", 4);
                activity.startActivity(intent);
            }
        });

        if (tab > -1) {
            switch (tab) {
                case 0:
                    info.setSelected(true);
                    break;
                case 1:
                    eco.setSelected(true);
                    break;
                case 2:
                    teams.setSelected(true);
                    break;
                case 3:
                    donation.setSelected(true);
                    break;
                case 4:
                    pledge.setSelected(true);
                    break;
            }
        }
    }

    /**
     * iconStyle 0 uses the dark icon and any other value the white one. Within each, the variant
     * depends on whether the login is anonymous.
     */
    public static void refreshDrawer(Activity activity, int iconStyle) {
        // A new PreferenceManager reads the login mode on each call, so calling this again after
        // the login changes updates the icon.
        ImageView ivDrawer = (ImageView) activity.findViewById(R.id.btnDrawer);
        PreferenceManager preferenceManager = new PreferenceManager(activity);
        boolean loggedInAnonymously = preferenceManager.isLoggedInAnonymously();
        if (iconStyle == 0) {
            if (loggedInAnonymously) {
                ivDrawer.setImageResource(R.drawable.drawer_offline);
            } else {
                ivDrawer.setImageResource(R.drawable.drawer_online);
            }
        } else {
            if (loggedInAnonymously) {
                ivDrawer.setImageResource(R.drawable.drawer_offline_white);
            } else {
                ivDrawer.setImageResource(R.drawable.drawer_online_white);
            }
        }
    }

    /**
     * Builds a right-side ResideMenu attached to the activity with seven items and opens it only
     * from the drawer button.
     */
    public static void initDrawer(final Activity activity, ImageView drawer) {
        final ResideMenu resideMenu = new ResideMenu(activity);
        resideMenu.setBackground(R.drawable.bg_reside);
        resideMenu.attachToActivity(activity);

        // Parallel to icons: index i pairs titles[i] with icons[i] and is the case number in the
        // click switch, so both arrays and the switch must change together.
        String titles[] = new String[]{"About", "Statistics", "Notifications", "Purchase", "Games", "Profile", "Logout"};

        int icons[] = new int[]{R.drawable.btn_info_reside, R.drawable.ic_statistic, R.drawable.ic_notification, R.drawable.ic_purchase,
                R.drawable.ic_games, R.drawable.ic_profile, R.drawable.ic_logout};

        for (int i = 0; i < titles.length; i++) {
            final ResideMenuItem item = new ResideMenuItem(activity, icons[i], titles[i]);
            // Copy of the loop index that the click listener can capture.
            final int drawerItem = i;
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (drawerItem) {
                        case 0:
                            resideMenu.closeMenu();
                            // Items 0 to 5 close the menu and start their screen only when the
                            // current activity is a different class, so reselecting the open
                            // screen does nothing more.
                            if (activity.getClass() != AboutActivity.class) {
                                activity.startActivity(new Intent(activity.getApplicationContext(), AboutActivity.class));
                            }
                            break;
                        case 1:
                            resideMenu.closeMenu();
                            if (activity.getClass() != StatisticsActivity.class) {
                                activity.startActivity(new Intent(activity.getApplicationContext(), StatisticsActivity.class));
                            }
                            break;
                        case 2:
                            resideMenu.closeMenu();
                            if (activity.getClass() != NotificationActivity.class) {
                                activity.startActivity(new Intent(activity.getApplicationContext(), NotificationActivity.class));
                            }
                            break;
                        case 3:
                            resideMenu.closeMenu();
                            if (activity.getClass() != PurchaseActivity.class) {
                                activity.startActivity(new Intent(activity.getApplicationContext(), PurchaseActivity.class));
                            }
                            break;
                        case 4:
                            resideMenu.closeMenu();
                            if (activity.getClass() != QuizGameActivity.class) {
                                activity.startActivity(new Intent(activity.getApplicationContext(), QuizGameActivity.class));
                            }
                            break;
                        case 5:
                            resideMenu.closeMenu();
                            if (activity.getClass() != ProfileActivity.class) {
                                activity.startActivity(new Intent(activity.getApplicationContext(), ProfileActivity.class));
                            }
                            break;
                        // Logout clears the session through logout() before the Login screen
                        // starts.
                        case 6:
                            resideMenu.closeMenu();
                            logout(activity);
                            activity.startActivity(new Intent(activity.getApplicationContext(), Login.class));
                            break;
                    }
                }
            });
            resideMenu.addMenuItem(item, ResideMenu.DIRECTION_RIGHT);
        }

        drawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(activity, drawer);
                resideMenu.openMenu(ResideMenu.DIRECTION_RIGHT);
            }
        });

        // Both swipe directions are disabled, so the menu opens only through the drawer button.
        resideMenu.setSwipeDirectionDisable(ResideMenu.DIRECTION_LEFT);
        resideMenu.setSwipeDirectionDisable(ResideMenu.DIRECTION_RIGHT);
    }

    /**
     * Signs out of Firebase, writes login mode -1 so isLoggedInAnonymously turns false, and
     * removes all WebView cookies.
     */
    public static void logout(Activity activity) {
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        firebaseAuth.signOut();
        PreferenceManager preferenceManager = new PreferenceManager(activity);
        preferenceManager.setLogin(-1);
        CookieSyncManager.createInstance(activity);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

    /**
     * Returns null for null or empty text and when no image name is found, never an empty list.
     */
    public static ArrayList<String> getImagesFromString(String text) {
        if (!TextUtils.isEmpty(text)) {
            ArrayList<String> imagesList = new ArrayList<>();
            // The regex splits only where a newline is followed by a comma and a space.
            String items[] = text.trim().split("\\n, ");
            for (String s : items) {
                if (s.contains("img src=")) {
                    // 8 is the length of "img src=". The name runs up to the first "width" after
                    // it, or, where none follows, up to the quote that closes the src value.
                    // Example: `<img src="a.jpg" width=50` gives a.jpg, with the base URL prefixed.
                    int index = s.indexOf("img src=") + 8;
                    int width = s.indexOf("width", index);
                    if (width < 0) width = Math.max(s.indexOf("\"", index + 1), index);
                    String image = s.substring(index, width).replaceAll("\"", "").trim();

                    if (!TextUtils.isEmpty(image)) {
                        image = "https://images.example/" + image;
                        imagesList.add(image);
                    }
                }
            }
            if (imagesList.size() > 0) {
                return imagesList;
            }
        }
        return null;
    }

    /**
     * Drops commas, lowercases, capitalises each word and joins lines with ", ". Example: "APPLE
     * pie,\nbanana" gives "Apple Pie, Banana". Empty input gives an empty string, while a blank
     * line still adds an empty entry.
     */
    public static String format_para(String list) {
        list = list.replaceAll(",", "");
        list = list.toLowerCase();

        String[] items = list.split("\n");

        StringBuilder sb = new StringBuilder();
        for (String s : items) {
            String[] words = s.trim().split(" ");
            String c_s = "";

            for (String w : words) {
                if (w.isEmpty()) {
                    continue;
                }
                // Empty pieces from repeated spaces are skipped, so substring(0, 1) only ever sees
                // a word with at least one character.
                c_s = c_s + w.substring(0, 1).toUpperCase() + w.substring(1) + " ";
            }

            c_s = c_s.trim();
            c_s = c_s + ", ";
            sb.append(c_s);
        }

        // The joined text always ends in ", ": trimming leaves a final comma, which removing the
        // last character drops.
        return sb.toString().trim().substring(0, sb.toString().trim().length() - 1);
    }
}
