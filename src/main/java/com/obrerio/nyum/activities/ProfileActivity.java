/*
 * Shows the signed-in user's profile photo and star count, or a login prompt when the account has
 * no photo. setUp runs on every resume and after a successful login. It replaces the realtime
 * listener on gameScores/<uid>, and onPause detaches that listener. Login results from external
 * providers come back through onActivityResult and are passed on to LoginUtils.
 */
package com.obrerio.nyum.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obrerio.nyum.R;
import com.obrerio.nyum.common.ImageManager;
import com.obrerio.nyum.common.LoginUtils;
import com.obrerio.nyum.common.PreferenceManager;
import com.obrerio.nyum.common.Utils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

public class ProfileActivity extends AppCompatActivity
{
	private ImageView drawer, back, bg;
	private TextView help;
	private TextView starCount;
	private CircleImageView image;
	private PreferenceManager pm;
	private LoginUtils loginUtils;
	private TextView login;
	private RelativeLayout loader;
	/**
	 * The score node and its listener are kept so that onPause and the next setUp can detach them.
	 */
	private DatabaseReference reference;
	private ValueEventListener listener;

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_profile);

		if (getActionBar() != null)
		{
			getActionBar().hide();
		}
		else
		{
			if (getSupportActionBar() != null)
			{
				getSupportActionBar().hide();
			}
		}

		initViews();
	}

	@Override
	protected void onResume ()
	{
		super.onResume();

		Utils.refreshDrawer(this, 0);

		setUp();
	}

	@Override
	protected void onPause ()
	{
		super.onPause();

		if (reference != null)
		{
			reference.removeEventListener(listener);
		}
	}

	private void initViews ()
	{
		pm = new PreferenceManager(this);

		loginUtils = new LoginUtils(this, FirebaseAuth.getInstance(), new LoginUtils.LoginCallBack()
		{
			public void onLoginSuccess (String message)
			{
				Utils.refreshDrawer(ProfileActivity.this, 0);
				Toast.makeText(ProfileActivity.this, message, Toast.LENGTH_SHORT).show();
				setUp();

			}
		});
		loader = (RelativeLayout) findViewById(R.id.loader);
		if (loginUtils != null)
			loginUtils.setLoader(loader);

		drawer = (ImageView) findViewById(R.id.btnDrawer);
		back = (ImageView) findViewById(R.id.btnBack);
		bg = (ImageView) findViewById(R.id.bg);
		image = (CircleImageView) findViewById(R.id.profile_image);
		help = (TextView) findViewById(R.id.help);
		starCount = (TextView) findViewById(R.id.starText);
		login = (TextView) findViewById(R.id.login);

		((TextView) findViewById(R.id.title)).setText("MY PROFILE");

		DisplayMetrics metrics = getResources().getDisplayMetrics();

		// The background is decoded with sampling to the screen's pixel size.
		bg.setImageBitmap(ImageManager.decodeSampledBitmapFromResource(getResources(), R.drawable.bg_for_individual_teams, metrics.widthPixels, metrics.heightPixels, 1));

		Utils.refreshDrawer(this, 0);

		Utils.initDrawer(this, drawer);

		back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick (View view)
			{
				onBackPressed();
			}
		});

	}

	private void setUp ()
	{
		// The photo URL picks the branch. getCurrentUser is used without a null check, so a user
		// must be signed in.
		if (FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl() != null)
		{
			image.setVisibility(View.VISIBLE);

			Picasso.with(getApplicationContext()).load(FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl()).noFade().into(image);

			login.setVisibility(View.GONE);



			// Stays attached until onPause or the next setUp, so the star count follows changes to
			// gameScores for this user. A missing value shows 0.
			if (reference != null)
			{
				reference.removeEventListener(listener);
			}
			reference = FirebaseDatabase.getInstance().getReference().child("gameScores").child(FirebaseAuth.getInstance().getCurrentUser().getUid());
			// addValueEventListener returns the listener it was given, which is kept for later
			// removal.
			listener = reference.addValueEventListener(new ValueEventListener()
			{
				@Override
				public void onDataChange (DataSnapshot dataSnapshot)
				{
					int count = 0;

					if (dataSnapshot != null)
					{
						if (dataSnapshot.getValue() != null)
						{
							// The value is read through toString, so a stored 12 shows "You have
							// 12 stars" and "12".
							count = Integer.valueOf(dataSnapshot.getValue().toString());
						}
					}

					help.setText("You have " + count + " stars");
					starCount.setText(String.valueOf(count));
				}

				@Override
				public void onCancelled (DatabaseError databaseError)
				{

				}
			});
		}
		else
		{
			// Without a photo, tapping the login text opens the dialog. The photo branch hides
			// this text instead.
			login.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick (View view)
				{
					loginUtils.showLoginDialog(R.drawable.bg_popup_team_loginreq);
				}
			});
		}

		// Anonymous users who are on their first run get the dialog without tapping, on each
		// setUp.
		if (pm.isFirstTime() && pm.isLoggedInAnonymously())
		{
			loginUtils.showLoginDialog(R.drawable.bg_popup_team_loginreq);
		}

	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Routes results like ProductList does: code 140 goes to the Twitter client and every
		// other code goes to the callback manager.
		if (requestCode == 140)
		{
			if (loginUtils.getTwitterAuthClient() != null)
			{
				loginUtils.getTwitterAuthClient().onActivityResult(requestCode, resultCode, data);
			}
		}
		else
		{
			if (loginUtils.getmCallbackManager() != null)
			{
				if (loginUtils.getmCallbackManager().onActivityResult(requestCode, resultCode, data))
				{
					return;
				}
			}
		}
	}
}
