/*
 * Login screen offering four ways in: anonymous sign-in from the "go" button, then Facebook,
 * Instagram and Twitter. Every button first checks for an internet connection and only shows a
 * toast when offline. LoginUtils is built in onCreate around FirebaseAuth with a callback that
 * opens Main on success. initViews then hands it the loader view. Results from external login
 * screens come back through onActivityResult, which passes them to the Twitter client or the
 * Facebook callback manager held by LoginUtils.
 */
package com.obrerio.nyum.activities;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obrerio.nyum.R;
import com.obrerio.nyum.common.ImageManager;
import com.obrerio.nyum.common.LoginUtils;
import com.obrerio.nyum.common.Utils;
import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;

import java.util.Arrays;

public class Login extends AppCompatActivity {

	private Button go;
	private LoginUtils loginUtils;
	private RelativeLayout fbLogin,instaLogin,twitterLogin,loader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built before initViews so that setLoader below finds it set.
		loginUtils = new LoginUtils(this, FirebaseAuth.getInstance(), new LoginUtils.LoginCallBack() {
			@Override
			public void onLoginSuccess(String provider) {
				startActivity(new Intent(getApplicationContext(), Main.class));
			}
		});
		setContentView(R.layout.activity_login);
		if (getActionBar() != null) {
			getActionBar().hide();
		} else if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}
		initViews();
	}

	private void initViews(){
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// The background is decoded down to the screen's pixel size rather than at full
		// resolution.
		@SuppressWarnings("deprecation")
		BitmapDrawable bitmapDrawable = new BitmapDrawable(ImageManager.decodeSampledBitmapFromResource(getResources(), R.drawable.bg_login, displayMetrics.widthPixels, displayMetrics.heightPixels, 1.0f));
		findViewById(R.id.main).setBackground(bitmapDrawable);

		go = (Button) findViewById(R.id.go);
		fbLogin = (RelativeLayout) findViewById(R.id.fb_login);
		instaLogin = (RelativeLayout) findViewById(R.id.insta_login);
		twitterLogin = (RelativeLayout) findViewById(R.id.twitter_login);
		loader = (RelativeLayout) findViewById(R.id.loader);

		if(loginUtils != null){
			loginUtils.setLoader(loader);
		}

		go.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(!Utils.hasInternetConnection(Login.this)){
					Toast.makeText(getApplicationContext(),"Please try again when there is internet connection",Toast.LENGTH_SHORT).show();
				} else {
					loginUtils.handleAnonymousLogin();
				}
			}
		});

		fbLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(!Utils.hasInternetConnection(Login.this)){
					Toast.makeText(getApplicationContext(),"Please try again when there is internet connection",Toast.LENGTH_SHORT).show();
				} else {
					// The Facebook result returns through onActivityResult to the callback manager
					// inside loginUtils.
					LoginManager.getInstance().logInWithReadPermissions(Login.this, Arrays.asList("public_profile", "email"));
				}
			}
		});

		instaLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(!Utils.hasInternetConnection(Login.this)){
					Toast.makeText(getApplicationContext(),"Please try again when there is internet connection",Toast.LENGTH_SHORT).show();
				} else {
					loginUtils.handleInstagramLogin();
				}
			}
		});

		twitterLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(!Utils.hasInternetConnection(Login.this)){
					Toast.makeText(getApplicationContext(),"Please try again when there is internet connection",Toast.LENGTH_SHORT).show();
				} else {
					loginUtils.handleTwitterLogin();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 140 goes to the Twitter client and every other code to the Facebook
		// callback manager; each is skipped if loginUtils has not created it.
		if(requestCode == 140){
			if(loginUtils.getTwitterAuthClient() != null)
				loginUtils.getTwitterAuthClient().onActivityResult(requestCode, resultCode, data);
		} else {
			if(loginUtils.getmCallbackManager() != null && loginUtils.getmCallbackManager().onActivityResult(requestCode, resultCode, data)){
				return;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back opens the home screen as a new task instead of finishing this activity, so this
		// screen stays in the back stack.
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(startMain);
	}
}
