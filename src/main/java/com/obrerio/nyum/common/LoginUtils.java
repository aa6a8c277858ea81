/*
 * Signs the user in to Firebase Auth by one of four routes and reports the result. Facebook and
 * Twitter sign-ins turn the provider's token into a Firebase credential. Instagram sign-in and a
 * returning anonymous user first fetch a custom token over HTTPS from FUNCTION_API, while a
 * first-time anonymous user gets a new anonymous account. Each route shows the optional loader
 * while it works, calls Utils.logout just before the Firebase call and hides the loader once
 * Firebase answers. It then stores a numeric route code through PreferenceManager.setLogin and
 * calls LoginCallBack, or a toast when no callback is set on the provider routes. After a Firebase
 * failure every route opens Login unless the current activity already is Login.
 */
package com.obrerio.nyum.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obrerio.nyum.R;
import com.obrerio.nyum.activities.Login;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.TwitterAuthProvider;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

public class LoginUtils {
    /**
     * Used as the context for dialogs and toasts and as the owner of Firebase completion
     * listeners. Its exact class is compared with Login to decide whether a failure should open
     * the login screen.
     */
    private Activity activity;
    /**
     * Firebase Auth instance that every sign-in route calls; it is supplied by the caller.
     */
    private FirebaseAuth mAuth;
    /**
     * Created in setUpFacebookLogin and registered with LoginManager. Facebook results only reach
     * that callback once the host activity forwards its activity results to this manager, which is
     * why getmCallbackManager exposes it.
     */
    private CallbackManager mCallbackManager;
    /**
     * May be null. The provider routes then show a success toast instead, while the anonymous
     * routes succeed silently.
     */
    private LoginCallBack callBack;
    /**
     * Optional progress overlay that stays null until setLoader is called. Every show and hide is
     * null-guarded, so the class works without it.
     */
    private RelativeLayout loader;
    /**
     * Holds the stored anonymous UID and the route code of the last successful sign-in.
     */
    private PreferenceManager pm;
    /**
     * Client for the Twitter authorize flow; getTwitterAuthClient exposes it so the host activity
     * can hand it activity results.
     */
    private TwitterAuthClient twitterAuthClient;

    /**
     * Both SDKs are initialized before setUpFacebookLogin registers its callback with
     * LoginManager. Twitter.initialize also runs before TwitterAuthClient is built, as the Twitter
     * SDK requires, so the order of these steps matters.
     */
    public LoginUtils(Activity activity, final FirebaseAuth mAuth, LoginCallBack callBack) {
        this.activity = activity;
        this.mAuth = mAuth;
        this.callBack = callBack;

        FacebookSdk.sdkInitialize(activity.getApplicationContext());

        Twitter.initialize(new TwitterConfig.Builder(activity)
                .twitterAuthConfig(new TwitterAuthConfig(activity.getString
                                (R.string.twitter_consumer_key),
                        activity.getString(R.string.twitter_consumer_secret)))
                .build());

        setUpFacebookLogin();
        this.twitterAuthClient = new TwitterAuthClient();
        this.pm = new PreferenceManager(activity);
    }

    /**
     * The field is read at each show and hide, so setting it in the middle of a login only affects
     * the visibility changes that come later.
     */
    public void setLoader(RelativeLayout loader) {
        this.loader = loader;
    }

    /**
     * Shows a title-less picker over the given image resource with Facebook, Instagram and Twitter
     * buttons. Each button dismisses the picker first, then checks connectivity and either shows a
     * toast or starts that provider's flow; anonymous sign-in is not offered here.
     */
    public void showLoginDialog(int backgroundImage) {

        final Dialog cust_dialog = new Dialog(activity);
        cust_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent window background lets the layout's own image show instead of the
        // default dialog frame.
        cust_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        cust_dialog.setContentView(R.layout.dialog_team_login_popup);

        ImageView bgImage = (ImageView) cust_dialog.findViewById(R.id.bg);

        bgImage.setImageResource(backgroundImage);

        RelativeLayout fbLogin = (RelativeLayout) cust_dialog.findViewById(R.id.fb_login);
        RelativeLayout instaLogin = (RelativeLayout) cust_dialog.findViewById(R.id.insta_login);
        RelativeLayout twitterLogin = (RelativeLayout) cust_dialog.findViewById(R.id.twitter_login);

        fbLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog is dismissed before the connectivity check, so with no connection the
                // user sees the toast and must reopen the picker to retry.
                cust_dialog.dismiss();

                if (!Utils.hasInternetConnection(activity)) {
                    Toast.makeText(activity, "Please try again when there is internet connection",
                            Toast.LENGTH_SHORT).show();
                } else {
                    // This only starts the Facebook UI. The result comes back through the callback
                    // registered in setUpFacebookLogin, which then calls handleFBLogin.
                    LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList
                            ("public_profile", "email"));
                }

            }
        });

        instaLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                cust_dialog.dismiss();

                if (!Utils.hasInternetConnection(activity)) {
                    Toast.makeText(activity, "Please try again when there is internet connection",
                            Toast.LENGTH_SHORT).show();
                } else {
                    // Opens a second dialog that hosts the Instagram web flow.
                    handleInstagramLogin();
                }

            }
        });

        twitterLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cust_dialog.dismiss();

                if (!Utils.hasInternetConnection(activity)) {
                    Toast.makeText(activity, "Please try again when there is internet connection",
                            Toast.LENGTH_SHORT).show();
                } else {
                    handleTwitterLogin();
                }

            }
        });

        cust_dialog.show();
    }

    /**
     * Runs the Twitter authorize flow in the activity, then exchanges the session's token and
     * secret for a Firebase credential. The loader is shown at once and hidden either on Twitter
     * failure or when Firebase completes.
     */
    public void handleTwitterLogin() {
        if (loader != null) {
            loader.setVisibility(View.VISIBLE);
        }
        twitterAuthClient.authorize(activity, new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                TwitterSession session = result.data;

                AuthCredential credential = TwitterAuthProvider.getCredential(
                        session.getAuthToken().token,
                        session.getAuthToken().secret);

                // Logout happens only after Twitter has authorized, so a cancelled or failed
                // Twitter login leaves the existing session in place.
                Utils.logout(activity);
                mAuth.signInWithCredential(credential)
                        .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {
                                if (loader != null) {
                                    loader.setVisibility(View.GONE);
                                }
                                if (task.isSuccessful()) {
                                    // Route code 2 marks Twitter; the other routes store 1 for
                                    // Facebook, 3 for Instagram and 0 for anonymous.
                                    pm.setLogin(2);
                                    if (callBack != null) {
                                        callBack.onLoginSuccess("Successfully logged in with " +
                                                "Twitter.");
                                    } else {
                                        Toast.makeText(activity, "Successfully logged in with " +
                                                "Twitter.", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    task.getException().printStackTrace();

                                    Toast.makeText(activity, "Authentication failed.",
                                            Toast.LENGTH_SHORT).show();
                                    // This is an exact class comparison, so only the Login
                                    // activity itself, not a subclass, skips relaunching it.
                                    if (activity.getClass() != Login.class) {
                                        activity.startActivity(new Intent(activity.getApplicationContext(),
                                                Login.class));
                                    }
                                }
                            }
                        });
            }

            @Override
            public void failure(TwitterException e) {
                // Hides the loader shown at the start, because no Firebase step follows on this
                // path.
                if (loader != null) {
                    loader.setVisibility(View.GONE);
                }
                e.printStackTrace();
                Toast.makeText(activity, "Failed to login with Twitter.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Registers one callback for LoginManager results through mCallbackManager. A success with a
     * token goes to handleFBLogin, a cancel only prints to standard output, and an error or a
     * missing token shows a toast.
     */
    private void setUpFacebookLogin() {
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // The loader has not been shown yet on this path, so the failure branches
                        // have nothing to hide.
                        if (loginResult.getAccessToken() != null) {
                            handleFBLogin(loginResult.getAccessToken());
                        } else {
                            Toast.makeText(activity, "Failed to login with Facebook",
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onCancel() {
                        System.out.println("Cancelled!");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        exception.printStackTrace();
                        Toast.makeText(activity, "Failed to login with Facebook",
                                Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Converts the Facebook access token into a Firebase credential and signs in; the loader stays
     * visible until Firebase answers. token must be non-null, because getToken is called on it
     * directly.
     */
    public void handleFBLogin(AccessToken token) {
        if (loader != null) {
            loader.setVisibility(View.VISIBLE);
        }
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        Utils.logout(activity);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (loader != null) {
                            loader.setVisibility(View.GONE);
                        }
                        if (task.isSuccessful()) {
                            // Route code 1 marks Facebook.
                            pm.setLogin(1);
                            if (callBack != null) {
                                callBack.onLoginSuccess("Successfully logged in with Facebook.");
                            } else {
                                Toast.makeText(activity, "Successfully logged in with Facebook.",
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            task.getException().printStackTrace();

                            Toast.makeText(activity, "Authentication failed.",
                                    Toast.LENGTH_SHORT).show();
                            if (activity.getClass() != Login.class) {
                                activity.startActivity(new Intent(activity.getApplicationContext(),
                                        Login.class));
                            }
                        }
                    }
                });
    }

    /**
     * When a UID is stored, a background task asks FUNCTION_API/customToken for a custom token for
     * that UID, and onPostExecute signs in with it so the same Firebase user comes back. With no
     * stored UID, it creates a new anonymous account and stores that account's UID.
     */
    public void handleAnonymousLogin() {
        if (loader != null) {
            loader.setVisibility(View.VISIBLE);
        }
        if (pm.getUID() != null) {
            new AsyncTask<String, Void, Void>() {
                // Written in doInBackground and read in onPostExecute, which runs afterwards on
                // the main thread; it stays null on any failure.
                String accessToken = null;

                @Override
                protected Void doInBackground(String... params) {
                    // This is the UID passed to execute. Missing params leave accessToken null,
                    // which leads to the failure toast.
                    if (params != null && params[0] != null) {
                        try {
                            String inputUid = params[0];
                            // The UID is URL-encoded into the query, so for example a uid "a b" is
                            // sent as uid=a+b.
                            URL url = new URL(Mode.FUNCTION_API + "/customToken?uid="
                                    + URLEncoder.encode(inputUid, "UTF-8"));
                            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                            // optional default is GET
                            urlConnection.setRequestMethod("GET");

                            // Any status other than 200 leaves accessToken null without the body
                            // being read.
                            if (urlConnection.getResponseCode() == 200) {
                                BufferedReader reader = new BufferedReader(new
                                        InputStreamReader(urlConnection.getInputStream()));
                                StringBuffer buffer = new StringBuffer();
                                String line = "";
                                // readLine drops line breaks, so a body of several lines is joined
                                // into one string.
                                while ((line = reader.readLine()) != null) {
                                    buffer.append(line);
                                }
                                reader.close();

                                // A blank body counts as failure, and a non-blank body is kept
                                // untrimmed as the token.
                                if (!buffer.toString().trim().isEmpty()) {
                                    accessToken = buffer.toString();
                                }
                            }
                        } catch (Exception ie) {
                            // A network or stream error is only logged, and accessToken remains
                            // null.
                            ie.printStackTrace();
                        }

                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // The loader is hidden here only on failure; on success it waits for the
                    // Firebase result.
                    if (accessToken != null) {
                        Utils.logout(activity);
                        mAuth.signInWithCustomToken(accessToken)
                                .addOnCompleteListener(activity, new
                                        OnCompleteListener<AuthResult>() {
                                            @Override
                                            public void onComplete(@NonNull Task<AuthResult> task) {
                                                if (loader != null) {
                                                    loader.setVisibility(View.GONE);
                                                }
                                                if (task.isSuccessful()) {
                                                    // Route code 0 marks anonymous, and the stored UID
                                                    // is left unchanged.
                                                    pm.setLogin(0);
                                                    if (callBack != null) {
                                                        callBack.onLoginSuccess("Signed in " +
                                                                "anonymously");
                                                    }
                                                } else {
                                                    task.getException().printStackTrace();
                                                    Toast.makeText(activity, "Failed to sign in " +
                                                            "anonymously.", Toast.LENGTH_SHORT).show();
                                                    if (activity.getClass() != Login.class) {
                                                        activity.startActivity(new Intent(activity
                                                                .getApplicationContext(), Login.class));
                                                    }
                                                }
                                            }
                                        });
                    } else {
                        if (loader != null) {
                            loader.setVisibility(View.GONE);
                        }
                        Toast.makeText(activity, "Failed to sign in anonymously.", Toast
                                .LENGTH_LONG).show();
                    }
                }
            }.execute(pm.getUID());
        } else {
            // First anonymous sign-in on this device's stored preferences.
            Utils.logout(activity);
            mAuth.signInAnonymously()
                    .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (loader != null) {
                                loader.setVisibility(View.GONE);
                            }
                            if (task.isSuccessful()) {
                                // Saving the new UID makes the next call take the custom-token
                                // branch above.
                                pm.setUID(mAuth.getCurrentUser().getUid());
                                pm.setLogin(0);
                                if (callBack != null) {
                                    callBack.onLoginSuccess("Signed in anonymously");
                                }
                            } else {
                                task.getException().printStackTrace();
                                Toast.makeText(activity, "Failed to sign in anonymously.",
                                        Toast.LENGTH_SHORT).show();
                                if (activity.getClass() != Login.class) {
                                    activity.startActivity(new Intent(activity.getApplicationContext(),
                                            Login.class));
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Hosts the web sign-in page from FUNCTION_API/app/redirect in a borderless dialog. After each
     * page finishes, the asset js/script.js is injected and change() is called in the page. Page
     * alerts go to MyJavaScriptChromeClient, which resizes the WebView to the height they report.
     * Navigation to the app callback URL closes the dialog and passes its code parameter to
     * instagramLogin.
     */
    public void handleInstagramLogin() {
        final Dialog cust_dialog = new Dialog(activity);
        cust_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        cust_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        cust_dialog.setContentView(R.layout.dialog_webview);

        final WebView webView = (WebView) cust_dialog.findViewById(R.id.web);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // JavaScript must be on for the injected script, the javascript: calls and the alert-based
        // resizing to run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Receives the page's alert() calls and uses them to resize this WebView.
        webView.setWebChromeClient(new MyJavaScriptChromeClient(webView,
                activity.getResources().getDisplayMetrics()));
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // Consumes drag moves so the page cannot be scrolled by touch, while taps and other
        // actions still reach the page because false is returned for them.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                }

                return false;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (webView != null) {
                    // This runs on every finished page, so each page in the flow gets the script
                    // injected and change() called again.
                    injectScriptFile(webView, "js/script.js");

                    webView.loadUrl("javascript:change()");
                }
            }

            // Reads the asset into a buffer sized by available(), Base64-encodes it so quotes and
            // line breaks in the source cannot break the javascript: URL, and has the page decode
            // it with atob into a new script element under head. An I/O failure is only logged,
            // and change() is still called afterwards.
            private void injectScriptFile(WebView view, String scriptFile) {
                try {
                    InputStream input = activity.getAssets().open(scriptFile);
                    byte[] buffer = new byte[input.available()];
                    input.read(buffer);
                    input.close();

                    // String-ify the script byte-array using BASE64 encoding
                    String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);

                    view.loadUrl("javascript:(function() {" +
                            "var parent = document.getElementsByTagName('head').item(0);" +
                            "var script = document.createElement('script');" +
                            "script.type = 'text/javascript';" +
                            // Tell the browser to BASE64-decode the string into the script
                            "script.innerHTML = window.atob('" + encoded + "');" +
                            "parent.appendChild(script)" +
                            "})()");

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            // Every navigation is handled here and returns true, so the WebView never navigates on
            // its own. Callback URLs end the flow, password-reset pages close the dialog with a
            // hint, and any other URL is loaded explicitly into the same view.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith
                        ("nyum-instagram-sign://app/instagram-mobile-callback")) {
                    cust_dialog.dismiss();
                    Uri uri = Uri.parse(url);

                    // For example, a callback URL ending in ?code=abc passes "abc". A URL without
                    // code passes null, which instagramLogin turns into the failure toast.
                    instagramLogin(uri.getQueryParameter("code"));
                } else if (url.contains("/accounts/password/reset/")) {
                    cust_dialog.dismiss();
                    Toast.makeText(activity.getApplicationContext(), "Please visit Instagram to reset password.", Toast.LENGTH_SHORT).show();
                } else {
                    view.loadUrl(url);
                }
                return true;
            }
        });

        // This redirect page starts the flow, and every later page goes through
        // shouldOverrideUrlLoading.
        webView.loadUrl(Mode.FUNCTION_API + "/app/redirect");

        cust_dialog.show();
    }

    /**
     * Exchanges the code for a Firebase custom token at
     * FUNCTION_API/app/instagram-mobile-exchange-code in a background task, then signs in with it
     * on the main thread. The response rules match the anonymous fetch: only a 200 status with a
     * non-blank body yields a token.
     */
    private void instagramLogin(String code) {
        if (loader != null) {
            loader.setVisibility(View.VISIBLE);
        }

        new AsyncTask<String, Void, Void>() {
            String accessToken = null;

            @Override
            protected Void doInBackground(String... params) {
                if (params != null && params[0] != null) {
                    try {
                        String code = params[0];
                        URL url = new URL(Mode.FUNCTION_API + "/app/instagram-mobile-exchange-code?code="
                                + URLEncoder.encode(code, "UTF-8"));
                        HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                        // optional default is GET
                        urlConnection.setRequestMethod("GET");

                        if (urlConnection.getResponseCode() == 200) {
                            BufferedReader reader = new BufferedReader(new
                                    InputStreamReader(urlConnection.getInputStream()));
                            StringBuffer buffer = new StringBuffer();
                            String line = "";
                            while ((line = reader.readLine()) != null) {
                                buffer.append(line);
                            }
                            reader.close();

                            if (!buffer.toString().trim().isEmpty()) {
                                accessToken = buffer.toString();
                            }
                        }
                    } catch (Exception ie) {
                        ie.printStackTrace();
                    }

                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (accessToken != null) {
                    Utils.logout(activity);
                    mAuth.signInWithCustomToken(accessToken)
                            .addOnCompleteListener(activity, new
                                    OnCompleteListener<AuthResult>() {
                                        @Override
                                        public void onComplete(@NonNull Task<AuthResult> task) {
                                            if (loader != null) {
                                                loader.setVisibility(View.GONE);
                                            }
                                            if (task.isSuccessful()) {
                                                // Route code 3 marks Instagram.
                                                pm.setLogin(3);
                                                if (callBack != null) {
                                                    callBack.onLoginSuccess("Successfully logged" +
                                                            " in with Instagram.");
                                                } else {
                                                    Toast.makeText(activity, "Successfully logged" +
                                                                    " in with Instagram.",
                                                            Toast.LENGTH_SHORT).show();
                                                }
                                            } else {
                                                task.getException().printStackTrace();

                                                Toast.makeText(activity, "Authentication failed.",
                                                        Toast.LENGTH_SHORT).show();
                                                if (activity.getClass() != Login.class) {
                                                    activity.startActivity(new Intent(activity
                                                            .getApplicationContext(), Login.class));
                                                }
                                            }
                                        }
                                    });
                } else {
                    // No token came back from the exchange, so the loader is hidden here because
                    // no Firebase call will hide it.
                    if (loader != null) {
                        loader.setVisibility(View.GONE);
                    }
                    Toast.makeText(activity, "Failed to login with Instagram", Toast.LENGTH_LONG)
                            .show();
                }
            }
        }.execute(code);
    }

    /**
     * The host activity passes its onActivityResult data to this manager; without that, the
     * Facebook callback never fires.
     */
    public CallbackManager getmCallbackManager() {
        return mCallbackManager;
    }

    /**
     * Likewise, the Twitter authorize flow only finishes once the host activity hands this client
     * its activity results.
     */
    public TwitterAuthClient getTwitterAuthClient() {
        return twitterAuthClient;
    }

    /**
     * Called on the main thread with a message the user can read, after a successful Firebase
     * sign-in.
     */
    public interface LoginCallBack {
        void onLoginSuccess(String message);
    }
}
