/*
 * Lists the products of one school, picked by the "name" intent extra, in a sorted list, with
 * totals for donations and for the materials saved. The product JSON is cached in
 * PreferenceManager. A Firebase listener on form_changes/products/data asks
 * pm.shouldUpdateProducts whether to download it again through GetProducts, whose onPostExecute
 * calls populateViews. populateViews parses the cache again with processJson, which rebuilds
 * items, materials and donationAmt and attaches like listeners for each product. Heart clicks
 * write to the likes node, and those listeners push the stored values back into the rows.
 */
package com.obrerio.nyum.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obrerio.nyum.R;
import com.obrerio.nyum.adapters.RecyclerViewProductsAdapter;
import com.obrerio.nyum.common.HttpHandler;
import com.obrerio.nyum.common.LoginUtils;
import com.obrerio.nyum.common.PreferenceManager;
import com.obrerio.nyum.common.Utils;
import com.obrerio.nyum.models.Material;
import com.obrerio.nyum.models.Product;
import com.obrerio.nyum.models.RecyclerGeneralItem;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductList extends AppCompatActivity implements RecyclerViewProductsAdapter.RecyclerProductsAdapterClickItemListener
{

	/**
	 * School name from the intent. processJson keeps only the rows whose decoded School_Name
	 * equals it once both are trimmed.
	 */
	private String belongsToSchool;
	private RecyclerView recyclerView;
	private RecyclerViewProductsAdapter adapter;

	/**
	 * Backing list of the adapter. processJson clears and refills this same list in place, so
	 * every adapter built over it sees the new rows.
	 */
	private ArrayList<RecyclerGeneralItem> items;
	/**
	 * Material totals merged by title across the school's products. populateViews shows only the
	 * first three entries.
	 */
	private ArrayList<Material> materials;
	private TextView donationTv;
	private TextView m1Tv, m2Tv, m3Tv;
	private TextView m1Title, m2Title, m3Title;
	private RelativeLayout m1Layout, m2Layout, m3Layout;
	private ImageView m1Icon, m2Icon, m3Icon;

	/**
	 * Sum of Donation_Amount over the matching products. It is reset to 0 at the start of every
	 * processJson.
	 */
	private double donationAmt;
	private RelativeLayout loader;

	private LoginUtils loginUtils;
	private PreferenceManager pm;

	/**
	 * The form_changes reference and its listener. onPause and the end of maintenance set both to
	 * null, so setListener can attach them again.
	 */
	private DatabaseReference reference;
	private ValueEventListener listener;
	/**
	 * Maps each like listener to the reference it is attached to, so removeLikeListeners can
	 * detach each pair.
	 */
	private HashMap<ValueEventListener, DatabaseReference> likeListeners = new HashMap<>();
	/**
	 * Static, so the last maintenance state carries over to new instances of this screen.
	 */
	public static boolean isMaintenanceMode = false;


	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_product_list);
		belongsToSchool = getIntent().getStringExtra("name");

		initViews();
	}


	@Override
	protected void onPause ()
	{
		super.onPause();

		if (pm != null) { pm.unregisterMaintenanceModeListener(); }
		if (reference != null) { reference.removeEventListener(listener); }
		listener = null;
		reference = null;
	}

	@Override
	protected void onDestroy ()
	{
		super.onDestroy();

		removeLikeListeners();
	}

	@Override
	public void onResume ()
	{
		super.onResume();

		// A new PreferenceManager is made on each resume. onPause unregisters its maintenance
		// listener.
		pm = new PreferenceManager(this);
		pm.getMaintenanceMode(new PreferenceManager.MaintenanceModeListener()
		{
			@Override
			public void onChange (boolean isUnderMaintenance)
			{
				if (isUnderMaintenance)
				{
					Toast.makeText(getApplicationContext(), "Server under maintenance", Toast.LENGTH_SHORT).show();
				}
				// Acts only when the state changes. When maintenance ends, the change listener is
				// detached and rebuilt, so its onDataChange runs again with the current value.
				if (isMaintenanceMode != isUnderMaintenance)
				{
					isMaintenanceMode = isUnderMaintenance;
					if (!isMaintenanceMode)
					{
						if (reference != null) { reference.removeEventListener(listener); }
						listener = null;
						reference = null;
						if (Utils.hasInternetConnection(ProductList.this))
						{
							setListener();
						}
					}
				}
			}
		});

		// Offline, the cached products are shown if any exist. setListener is still called below.
		if (!Utils.hasInternetConnection(this))
		{
			Toast.makeText(getApplicationContext(), "Please try again when there is internet connection", Toast.LENGTH_SHORT).show();
			if (pm.getProducts() != null)
			{
				processJson(pm.getProducts());
				populateViews();
			}
		}

		setListener();

		// When no rows are present yet, populateViews still runs, so the totals and the material
		// panels are drawn from whatever the cache holds.
		if (items.isEmpty()) { populateViews(); }

		Utils.refreshDrawer(this, 0);
	}


	/**
	 * Both fields are checked for null because onPause and the maintenance callback clear them.
	 * The listener is built first, so the reference is never given a null listener.
	 */
	private void setListener ()
	{
		// Run background task to update the local listed products data (JSON) if there is a change.
		if (listener == null) {
			listener = new ValueEventListener() {
				@Override
				public void onDataChange (DataSnapshot dataSnapshot)
				{
					if (!isMaintenanceMode && pm.shouldUpdateProducts(dataSnapshot.getValue().toString())) {
						System.out.println("Changed");
						// Data has changed, re-download the product list (JSON) in background
						new GetProducts().execute();
					} else if (!loaded) {
						// No need to update local data, but still need to populate UI
						populateViews();
					}
				}

				@Override
				public void onCancelled (DatabaseError databaseError)
				{
					if (loader != null)
					{
						loader.setVisibility(View.GONE);
					}
				}
			};
			// A reference that already exists gets the new listener here. Otherwise the block
			// below creates the reference and attaches the listener to it.
			if (reference != null) {
				reference.addValueEventListener(listener);
			}
		}
		if (reference == null) {
			// Retrieve a reference of the "form_changes" in the Firebase realtime DB.
			reference = FirebaseDatabase.getInstance().getReference().child("form_changes").child("products").child("data");
			reference.addValueEventListener(listener);
		}
	}

	private void initViews ()
	{
		Utils.setUpCommonViews(this, belongsToSchool, 2, R.drawable.bg_for_individual_teams);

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

		// After login, the cache is parsed again, so the like listeners are attached under the new
		// user's uid.
		loginUtils = new LoginUtils(this, FirebaseAuth.getInstance(), new LoginUtils.LoginCallBack()
		{
			public void onLoginSuccess (String message)
			{
				Utils.refreshDrawer(ProductList.this, 0);
				Toast.makeText(ProductList.this, message, Toast.LENGTH_SHORT).show();
				processJson(pm.getProducts());
				populateViews();

			}
		});
		loader = (RelativeLayout) findViewById(R.id.loader);
		if (loginUtils != null)
			loginUtils.setLoader(loader);

		m1Tv = (TextView) findViewById(R.id.m1Tv);
		m2Tv = (TextView) findViewById(R.id.m2Tv);
		m3Tv = (TextView) findViewById(R.id.m3Tv);
		donationTv = (TextView) findViewById(R.id.donationTv);
		m1Title = (TextView) findViewById(R.id.m1Title);
		m2Title = (TextView) findViewById(R.id.m2Title);
		m3Title = (TextView) findViewById(R.id.m3Title);
		m1Icon = (ImageView) findViewById(R.id.m1Icon);
		m2Icon = (ImageView) findViewById(R.id.m2Icon);
		m3Icon = (ImageView) findViewById(R.id.m3Icon);
		m1Layout = (RelativeLayout) findViewById(R.id.m1Layout);
		m2Layout = (RelativeLayout) findViewById(R.id.m2Layout);
		m3Layout = (RelativeLayout) findViewById(R.id.m3Layout);

		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		recyclerView.setHasFixedSize(false);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		// items is created only here. Later adapters in populateViews wrap this same list.
		items = new ArrayList<>();
		adapter = new RecyclerViewProductsAdapter(this, items);
		recyclerView.setAdapter(adapter);
	}

	public void handleItemClick (RecyclerGeneralItem item)
	{
		Intent intent = new Intent(this, ProductDetailActivity.class);
		// The product is passed in its toString form, which ProductDetailActivity has to read
		// back.
		intent.putExtra("Product", item.getProduct().toString());
		startActivity(intent);
	}

	@Override
	public void handleHeartClick (RecyclerGeneralItem item)
	{

		// Anonymous users get the login dialog instead of a like write.
		if (pm.isLoggedInAnonymously())
		{
			loginUtils.showLoginDialog(R.drawable.bg_popup_team_loginreq);
		}
		else
		{
			// isFavourite is not flipped here. The per-user listener registered in processJson
			// sets it when the write comes back. The stored count is changed by one where it is
			// stored, so likes from other clients at the same time are kept.
			if (item.getProduct().isFavourite())
			{
				item.getProduct().decrementNumFav();
				FirebaseDatabase.getInstance().getReference().child("likes").child(String.valueOf(item.getProduct().getSid())).child("likes").child(FirebaseAuth.getInstance().getCurrentUser().getUid()).setValue(false);
			}
			else
			{
				item.getProduct().incrementNumFav();
				FirebaseDatabase.getInstance().getReference().child("likes").child(String.valueOf(item.getProduct().getSid())).child("likes").child(FirebaseAuth.getInstance().getCurrentUser().getUid()).setValue(true);
			}

			// Example: a product that is not a favourite and shows 5 likes shows 6 locally.
			// likes/<sid>/likes/<uid> is set to true and likeCount gets +1 on the server. The
			// listeners then set isFavourite and the count from the stored values.
			FirebaseDatabase.getInstance().getReference().child("likes").child(String.valueOf(item.getProduct().getSid())).child("likeCount").setValue(ServerValue.increment(item.getProduct().isFavourite() ? -1 : 1));
			adapter.notifyDataSetChanged();
		}

	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Results with request code 140 go to the Twitter auth client. All other results go to the
		// callback manager.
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

	private void processJson (String response)
	{

		try
		{
			// The old like listeners are removed first, because items is rebuilt and they would
			// otherwise keep updating rows that are no longer shown.
			removeLikeListeners();
			items.clear();
			donationAmt = 0;
			// On an empty response, items stays empty and donationAmt stays 0, while materials
			// keeps its previous list.
			if (!TextUtils.isEmpty(response))
			{
				DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference().child("likes");

				materials = new ArrayList<>();
				JSONArray jsonArr = new JSONArray(response);

				for (int i = 0; i < jsonArr.length(); i++)
				{
					JSONObject obj = jsonArr.getJSONObject(i);

					// School_Name can hold HTML entities, so it is decoded with Html.fromHtml
					// before the comparison.
					String schoolName = Html.fromHtml(obj.getString("School_Name")).toString();
					if (schoolName.trim().equals(belongsToSchool.trim()))
					{

						// A missing key or a bad number throws, and the catch at the end stops the
						// whole parse. The rows added so far stay in items, unsorted.
						int id = Integer.parseInt(obj.getString("ID"));
						// The non-greedy regex strips tags, for example "<b>Team</b>" becomes
						// "Team".
						String productName = obj.getString("Product_Name").replaceAll("\\<.*?>", "");
						String desc = obj.getString("Product_Description");
						String teamName = obj.getString("Team_Name").replaceAll("\\<.*?>", "");
						String teamMembers = obj.getString("Team_Members").replaceAll("\\<.*?>", "");
						String amt = obj.getString("Donation_Amount");
						String videoLink = obj.getString("Video_Link");
						String mainImagePortrait = obj.getString("Main_Image_Portrait");
						String mainImageLandscape = obj.getString("Main_Image_Landscape");
						String supportingImages = obj.getString("Supporting_Images");
						String mat1 = obj.getString("Material_1");
						String mat1Amt = obj.getString("Material_1_Amount_Saved");
						String mat2 = obj.getString("Material_2");
						String mat2Amt = obj.getString("Material_2_Amount_Saved");
						String mat3 = obj.getString("Material_3");
						String mat3Amt = obj.getString("Material_3_Amount_Saved");
						String teacherIC = obj.getString("Teacher_IC");

						double amount = Double.parseDouble(amt);
						donationAmt = donationAmt + amount;

						setMaterial(mat1, mat1Amt);
						setMaterial(mat2, mat2Amt);
						setMaterial(mat3, mat3Amt);

						// Each product starts with 0 likes and not marked as a favourite. The two
						// like listeners below fill in both values.
						final Product product = new Product(id, 0, false, amount, productName, Utils.format_para(teamMembers), teamName, mainImagePortrait, mainImageLandscape,
								desc, videoLink, schoolName, supportingImages, mat1, mat1Amt, mat2, mat2Amt, mat3, mat3Amt, teacherIC);

						ArrayList<String> images = null;

						// The thumbnail is the first image from the landscape list, or else from
						// the portrait list, or else an empty string.
						if (!TextUtils.isEmpty(product.getImageLandscape()))
						{
							images = Utils.getImagesFromString(product.getImageLandscape());
						}
						else
						{
							if (!TextUtils.isEmpty(product.getImagePortrait()))
							{
								images = Utils.getImagesFromString(product.getImagePortrait());
							}
						}
						String url = "";
						if (images != null && images.size() > 0)
						{
							url = images.get(0);
						}

						final RecyclerGeneralItem item = new RecyclerGeneralItem(url, product.getTeamName(), product.getTeamMembers(), product);

						items.add(item);

						// Follows the shared like counter of this product. A missing value leaves
						// the count unchanged.
						listen(databaseReference.child(String.valueOf(id)).child("likeCount"), new ValueEventListener()
						{
							@Override
							public void onDataChange (DataSnapshot dataSnapshot)
							{
								if (dataSnapshot.getValue() != null)
								{
									item.getProduct().setNumFav(Integer.parseInt(dataSnapshot.getValue().toString()));
									if (adapter != null)
										adapter.notifyDataSetChanged();
								}
							}

							@Override
							public void onCancelled (DatabaseError databaseError)
							{

							}
						});

						// Follows the current user's like flag for this product, so a user must be
						// signed in while the rows are parsed.
						listen(databaseReference.child(String.valueOf(id)).child("likes").child(FirebaseAuth.getInstance().getCurrentUser().getUid()), new ValueEventListener()
						{
							@Override
							public void onDataChange (DataSnapshot dataSnapshot)
							{
								if (dataSnapshot != null)
								{
									if (dataSnapshot.getValue() != null)
									{
										item.getProduct().setFavourite((Boolean) dataSnapshot.getValue());
										if (adapter != null)
											adapter.notifyDataSetChanged();
									}
								}
							}

							@Override
							public void onCancelled (DatabaseError databaseError)
							{

							}
						});

					}
				}

				if (items.size() > 0)
				{
					// Sorts by title without regard to case, so "beta" comes after "Alpha".
					Collections.sort(items, new Comparator<RecyclerGeneralItem>()
					{
						@Override
						public int compare (RecyclerGeneralItem lhs, RecyclerGeneralItem rhs)
						{
							return lhs.getTitle().toLowerCase().compareTo(rhs.getTitle().toLowerCase());
						}
					});
				}

			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Attaches a like listener of the listed rows and keeps it, so the next processJson and
	 * onDestroy can remove it.
	 */
	private void listen (DatabaseReference likeReference, ValueEventListener likeListener)
	{
		// Each anonymous listener is a distinct key, so no entry overwrites another.
		likeListeners.put(likeListener, likeReference);
		likeReference.addValueEventListener(likeListener);
	}

	private void removeLikeListeners ()
	{
		for (Map.Entry<ValueEventListener, DatabaseReference> entry : likeListeners.entrySet())
		{
			entry.getValue().removeEventListener(entry.getKey());
		}
		// Clearing the map after detaching means a second call does nothing.
		likeListeners.clear();
	}

	/**
	 * Set at the end of populateViews. The change listener reads it to fill the UI once when no
	 * download is needed.
	 */
	private boolean loaded = false;

	/**
	 * Populate UI with product data
	 */
	private void populateViews ()
	{
		System.out.println("Populate");
		// Updates the gallery products list when first showing the gallery, or when there is a change
		processJson(pm.getProducts());
		// The adapter and the layout manager are detached and replaced with new ones over the same
		// items list.
		recyclerView.setAdapter(null);
		recyclerView.setLayoutManager(null);
		recyclerView.invalidate();
		adapter = new RecyclerViewProductsAdapter(this, items);
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		adapter.notifyDataSetChanged();
		recyclerView.invalidate();

		// Panels 1 to 3 show materials at index 0 to 2. A missing entry or an empty title hides
		// the panel. While materials is still null, the panels stay as they are.
		if (materials != null)
		{
			if (materials.size() > 0)
			{
				Material mat = materials.get(0);
				if (!TextUtils.isEmpty(mat.getTitle()))
				{
					m1Title.setText(mat.getTitle());
					// The value is a double, so 1500 shows as "1500.0g" above "saved".
					m1Tv.setText(mat.getValue() + "g\nsaved");
					m1Layout.setVisibility(View.VISIBLE);
					if (!TextUtils.isEmpty(mat.getIcon()))
					{
						// The icon is loaded without Picasso's memory and network caches.
						Picasso.with(getApplicationContext()).load(mat.getIcon()).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).into(m1Icon);
					}
				}
				else
				{
					m1Layout.setVisibility(View.GONE);
				}
			}
			else
			{
				m1Layout.setVisibility(View.GONE);
			}
			if (materials.size() > 1)
			{
				Material mat = materials.get(1);
				if (!TextUtils.isEmpty(mat.getTitle()))
				{
					m2Title.setText(mat.getTitle());
					m2Tv.setText(mat.getValue() + "g\nsaved");
					m2Layout.setVisibility(View.VISIBLE);
					if (!TextUtils.isEmpty(mat.getIcon()))
					{
						Picasso.with(getApplicationContext()).load(mat.getIcon()).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).into(m2Icon);
					}
				}
				else
				{
					m2Layout.setVisibility(View.GONE);
				}
			}
			else
			{
				m2Layout.setVisibility(View.GONE);
			}
			if (materials.size() > 2)
			{
				Material mat = materials.get(2);
				if (!TextUtils.isEmpty(mat.getTitle()))
				{
					m3Title.setText(mat.getTitle());
					m3Tv.setText(mat.getValue() + "g\nsaved");
					m3Layout.setVisibility(View.VISIBLE);
					if (!TextUtils.isEmpty(mat.getIcon()))
					{
						Picasso.with(getApplicationContext()).load(mat.getIcon()).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).into(m3Icon);
					}
				}
				else
				{
					m3Layout.setVisibility(View.GONE);
				}
			}
			else
			{
				m3Layout.setVisibility(View.GONE);
			}
		}

		// Always two decimals, for example 1234.5 is shown as "$1234.50" above "raised".
		DecimalFormat format = new DecimalFormat("0.00");
		donationTv.setText("$" + format.format(donationAmt) + "\nraised");

		loaded = true; // Finished populating UI with product data
	}

	/**
	 * Parses one material field and merges its amount into materials by title. An empty amount
	 * counts as 0.
	 */
	private void setMaterial (String materialString, String value)
	{
		double amount;

		if (TextUtils.isEmpty(value))
			amount = 0;
		else
			amount = Double.parseDouble(value);

		// Newlines become spaces and the text is split on runs of two or more spaces. For "Paper
		// x  icons/p.png" the title is "Paper", the second part is ignored and the third part is
		// added to the server base path to make the icon.
		String[] split = materialString.replaceAll("\n", " ").trim().split("\\s{2,}");

		String title = split[0].trim();

		String icon = "";

		if (split.length > 2)
			icon = "https://app-server.example/" + split[2].trim();

		Material mat = null;

		for (Material m : materials)
		{
			if (m.getTitle().equals(title))
			{
				mat = m;
				break;
			}
		}

		if (mat == null)
		{
			// The first product that names a title sets its icon. Later products only add to its
			// amount.
			materials.add(new Material(title, icon, amount));
		}
		else
		{
			mat.setValue(mat.getValue() + amount);
		}

	}

	/**
	 * Download JSON of the products list in the background, and stores it in the preference manager.
	 */
	protected class GetProducts extends AsyncTask<Void, Void, Void>
	{

		@Override
		protected void onPreExecute ()
		{
			super.onPreExecute();

		}

		@Override
		protected Void doInBackground (Void... arg0)
		{
			// On success the downloaded JSON replaces the cached copy. A null result is only
			// logged, and onPostExecute still repopulates from the existing cache.
			HttpHandler sh = new HttpHandler();

			String jsonStr = sh.makeServiceCall("https://app-server.example/api/v1/products");

			if (jsonStr != null)
			{
				if (pm != null) { pm.setProducts(jsonStr); }
			}
			else
			{
				Log.e("NO: ", "Couldn't get JSON from server");
			}

			return null;
		}

		@Override
		protected void onPostExecute (Void result)
		{
			super.onPostExecute(result);
			// Refresh UI with data just download in the background
			populateViews();
		}
	}
}
