/*
 * Lists memory games that have not yet expired and opens one for play. The game list lives as a
 * JSON string cached by PreferenceManager. While online, a database listener on the memoryGames
 * data node decides whether GetGame should download a new copy. processJson parses the cache into
 * games, and setUp turns those into list rows. Offline, or when no download is needed, the cached
 * copy is shown. Listeners for the database and for maintenance mode are attached in onResume and
 * removed in onPause. A row click opens MemoryGamePlay for logged-in users who have a connection.
 */
package com.obrerio.nyum.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obrerio.nyum.R;
import com.obrerio.nyum.adapters.RecyclerViewGeneralAdapter;
import com.obrerio.nyum.adapters.RecyclerViewListAdapter;
import com.obrerio.nyum.common.HttpHandler;
import com.obrerio.nyum.common.ImageManager;
import com.obrerio.nyum.common.LoginUtils;
import com.obrerio.nyum.common.PreferenceManager;
import com.obrerio.nyum.common.Utils;
import com.obrerio.nyum.models.GameInfo;
import com.obrerio.nyum.models.Memory;
import com.obrerio.nyum.models.RecyclerGeneralItem;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemoryActivity extends AppCompatActivity implements RecyclerViewGeneralAdapter.RecyclerAdapterClickItemListener {

    private ImageView drawer, back, bg;

    // RecyclerView
    private RecyclerView recyclerView;
    /**
     * One row per running game. A row's index is its position in games, which handleItemClick uses
     * to look the game up.
     */
    private ArrayList<RecyclerGeneralItem> items;
    private RecyclerViewListAdapter adapter;

    // Preference Manager
    private PreferenceManager pm;
    /**
     * Set once processJson has parsed a non-empty cached list. Until then, a database update that
     * needs no download still fills the list from the cache.
     */
    private boolean loaded = false;
    /**
     * Games from the last parse whose expiry is still ahead.
     */
    private ArrayList<Memory> games;

    /**
     * The watched database node and its listener exist only between onResume and onPause. Both are
     * set to null together, so the next resume attaches them anew.
     */
    private DatabaseReference reference;
    private ValueEventListener listener;

    private RelativeLayout loader;
    private LoginUtils loginUtils;

    /**
     * Last maintenance state this activity saw, kept separate from Main's flag of the same name.
     */
    public static boolean isMaintenanceMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_memory);
        if (getActionBar() != null) {
            getActionBar().hide();
        } else if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        initViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (pm != null) pm.unregisterMaintenanceModeListener();

        // The listener is detached before the fields are nulled, so the database stops calling
        // back while the activity is paused.
        if (reference != null && listener != null) reference.removeEventListener(listener);
        listener = null;
        reference = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.refreshDrawer(MemoryActivity.this, 0);

        // Paired with the unregister in onPause. A change into maintenance only records the state
        // here.
        pm = new PreferenceManager(MemoryActivity.this);
        pm.getMaintenanceMode(new PreferenceManager.MaintenanceModeListener() {
            @Override
            public void onChange(boolean maintenanceMode) {
                if (maintenanceMode)
                    Toast.makeText(getApplicationContext(), "Server under maintenance", Toast.LENGTH_SHORT).show();
                if (isMaintenanceMode != maintenanceMode) {
                    isMaintenanceMode = maintenanceMode;
                    // The attached listener is detached and cleared; the next onResume attaches a
                    // fresh one.
                    if (!maintenanceMode) {
                        if (reference != null && listener != null) reference.removeEventListener(listener);
                        listener = null;
                        reference = null;
                    }
                }
            }
        });

        // When offline, the cached JSON is shown if any was saved, and no database listener is
        // attached.
        if (!Utils.hasInternetConnection(MemoryActivity.this)) {
            Toast.makeText(getApplicationContext(), "Please try again when there is internet connection", Toast.LENGTH_SHORT).show();
            if (!TextUtils.isEmpty(pm.getMemory())) processJson();
        } else {
            // Watch the memory game data node for changes
            if (listener == null) {
                listener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Null snapshots are ignored. If pm judges that the node's new value calls
                        // for a fresh download and the server is not in maintenance, GetGame
                        // fetches the list. Otherwise the cache is parsed, but only if nothing has
                        // loaded yet.
                        if (dataSnapshot.getValue() != null) {
                            if (!isMaintenanceMode && pm.shouldUpdateMemoryGame(dataSnapshot.getValue().toString())) {
                                new GetGame().execute();
                            } else if (!loaded) {
                                processJson();
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                };
                if (reference != null) reference.addValueEventListener(listener);
            }
            // After onPause both fields are null, so the listener built above is attached here to
            // the memoryGames data node under form_changes.
            if (reference == null) {
                reference = FirebaseDatabase.getInstance().getReference().child("form_changes").child("memoryGames").child("data");
                reference.addValueEventListener(listener);
            }
        }
        // Shows the cached list at once whenever the list is still empty, whether online or not. A
        // missing or unparsable cache is caught in processJson and leaves the list empty.
        if (items.isEmpty()) processJson();
    }

    private void initViews() {
        boolean anonymous = new PreferenceManager(MemoryActivity.this).isLoggedInAnonymously();

        drawer = (ImageView) findViewById(R.id.btnDrawer);
        back = (ImageView) findViewById(R.id.btnBack);
        bg = (ImageView) findViewById(R.id.bg);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText("MEMORY GAME");

        // The background image is decoded to about the screen's pixel size.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        bg.setImageBitmap(ImageManager.decodeSampledBitmapFromResource(getResources(), R.drawable.bg_for_individual_teams, metrics.widthPixels, metrics.heightPixels, 1.0F));

        // The drawer icon shows whether the saved login is anonymous.
        if (anonymous) {
            drawer.setImageResource(R.drawable.drawer_offline);
        } else {
            drawer.setImageResource(R.drawable.drawer_online);
        }
        Utils.initDrawer(MemoryActivity.this, drawer);

        // This class does not override onBackPressed, so the arrow behaves like the system back
        // key.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        // A login success refreshes the drawer icon and shows the provider id in a toast.
        // initViews runs from onCreate, so loginUtils is ready before onResume or any row click.
        loginUtils = new LoginUtils(MemoryActivity.this, mAuth, new LoginUtils.LoginCallBack() {
            @Override
            public void onLoginSuccess(String providerId) {
                Utils.refreshDrawer(MemoryActivity.this, 0);
                Toast.makeText(MemoryActivity.this, providerId, Toast.LENGTH_SHORT).show();
            }
        });

        loader = (RelativeLayout) findViewById(R.id.loader);
        if (loginUtils != null) loginUtils.setLoader(loader);

        // RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(MemoryActivity.this));
        // setUp clears and refills this same list object, then notifies the adapter built on it.
        items = new ArrayList<>();
        adapter = new RecyclerViewListAdapter(MemoryActivity.this, items);
        recyclerView.setAdapter(adapter);
    }

    private void processJson() {
        // Reads the cached JSON array. Any exception, such as a missing key or a bad date,
        // abandons the parse before setUp, so the rows on screen stay as they were.
        String json = pm.getMemory();
        try {
            JSONArray jsonArray = new JSONArray(json);
            // An empty array changes nothing and leaves loaded false.
            if (jsonArray.length() > 0) {
                games = new ArrayList<>();
                // The pattern has no time zone, so expiry dates are parsed in the device's default
                // zone and compared as epoch milliseconds; games already past expiry are skipped.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                for (int a = 0; a < jsonArray.length(); a++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(a);
                    String nid = jsonObject.getString("nid");
                    nid = nid.trim();
                    String title = jsonObject.getString("title");
                    title = title.trim();
                    String schools = jsonObject.getString("field_schools");
                    schools = schools.trim();
                    String expiryString = jsonObject.getString("field_expiry_date");
                    expiryString = expiryString.trim();
                    long expiry = format.parse(expiryString).getTime();
                    if (new Date().getTime() < expiry) {
                        ArrayList<GameInfo> scl = new ArrayList<>();
                        // field_schools holds comma-separated entries. Newlines become spaces, and
                        // runs of two or more whitespace characters split an entry into fields;
                        // the first field is the school name.
                        for (String sc : schools.split(",")) {
                            String[] school = sc.replaceAll("\n", " ").trim().split("\\s{2,}");
                            String name = school[0].trim();
                            String logo = "https://games.example/no_img.jpg";

                            // With fewer than three fields, or a third without the markup, the
                            // placeholder logo is kept.
                            if (school.length > 2 && school[2].contains("img src=") && school[2].indexOf("width", school[2].indexOf("img src=")) > 0) {
                                // Example: a third field of <img src="logos/a.png" width="40">
                                // yields the text between the 8 characters of img src= and the
                                // word width, which is "logos/a.png" followed by a space. The
                                // quotes are stripped, the result is trimmed, and the base address
                                // is prepended.
                                logo = school[2].trim();
                                if (!TextUtils.isEmpty(logo)) {
                                    // Pull the image path out of the embedded <img src="..." width=...> markup
                                    logo = logo.substring(logo.indexOf("img src=") + 8, logo.indexOf("width", logo.indexOf("img src=")));
                                    logo = logo.replaceAll("\"", "").trim();
                                    if (!TextUtils.isEmpty(logo)) logo = "https://games.example/" + logo;
                                }
                            }
                            // Every entry yields a school, with the placeholder logo when no image
                            // path was found.
                            scl.add(new GameInfo(name, logo));
                        }
                        // Expiry is stored in milliseconds, so handleItemClick can check it again
                        // at click time.
                        games.add(new Memory(nid, title, expiry, scl));
                    }
                }
                // loaded is set only after the rows have been rebuilt.
                setUp();
                loaded = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setUp() {
        // A refresh that leaves no running games empties the list too.
        if (games != null) {
            // Index a matches the game's position in games, which is the link handleItemClick
            // relies on.
            items.clear();
            for (int a = 0; a < games.size(); a++) {
                RecyclerGeneralItem item = new RecyclerGeneralItem(a, games.get(a).getTitle());
                items.add(item);
            }
            adapter.notifyDataSetChanged();
            adapter.getFilter().filter("");
        }
    }

    @Override
    public void handleItemClick(RecyclerGeneralItem item, int index) {
        // The checks run in order: an anonymous login gets the login dialog, then a missing
        // connection gets a toast, and only after both does the game open.
        if (pm.isLoggedInAnonymously()) {
            loginUtils.showLoginDialog(R.drawable.bg_popup_pledge_loginreq);
        } else if (!Utils.hasInternetConnection(MemoryActivity.this)) {
            Toast.makeText(getApplicationContext(), "Please try again when there is internet connection", Toast.LENGTH_SHORT).show();
        } else {
            Memory game = games.get(item.getIndex());
            // Expiry is checked again because a game may have expired since the list was built.
            if (new Date().getTime() > game.getExpiry()) {
                Toast.makeText(getApplicationContext(), "Game Expired", Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(getApplicationContext(), MemoryGamePlay.class);
                // The whole game is sent as Gson JSON, with the title as a separate extra.
                intent.putExtra("game", new Gson().toJson(game));
                intent.putExtra("title", game.getTitle());
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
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
     * Downloads the game list off the main thread, then parses it back on the main thread.
     */
    private class GetGame extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            HttpHandler sh = new HttpHandler();
            String jsonStr = sh.makeServiceCall("https://games.example/api/v1/games");
            // Only a non-empty response replaces the cache, so a failed download keeps the older
            // JSON.
            if (!TextUtils.isEmpty(jsonStr)) {
                if (pm != null) pm.setMemory(jsonStr);
            } else {
                Log.e("NO: ", "Couldn't get JSON from server");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs after every download attempt, so a failed download just parses the previous
            // cache again.
            processJson();
        }
    }
}
