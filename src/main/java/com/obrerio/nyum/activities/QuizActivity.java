/*
 * Lists the quizzes a user can take, built from the "quiz" node of Firebase Realtime Database.
 * onResume attaches a ValueEventListener. On each data change it parses every child's jsonMessage
 * into a Quiz with multiple-choice and drag-and-drop questions plus the current user's attempts
 * and completion, keeps only unexpired quizzes, and stores them as JSON through PreferenceManager.
 * setUp reads that stored JSON back, builds one list item per quiz, and populateViews attaches a
 * new adapter. A tap checks login, connectivity, attempt count and expiry, in that order, before
 * starting QuizPlay, and onPause detaches the listener so onResume attaches it again.
 */
package com.obrerio.nyum.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obrerio.nyum.R;
import com.obrerio.nyum.adapters.RecyclerViewGeneralAdapter;
import com.obrerio.nyum.adapters.RecyclerViewListAdapter;
import com.obrerio.nyum.common.ImageManager;
import com.obrerio.nyum.common.LoginUtils;
import com.obrerio.nyum.common.PreferenceManager;
import com.obrerio.nyum.common.Utils;
import com.obrerio.nyum.models.Option;
import com.obrerio.nyum.models.Question;
import com.obrerio.nyum.models.Quiz;
import com.obrerio.nyum.models.RecyclerGeneralItem;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuizActivity extends AppCompatActivity implements RecyclerViewGeneralAdapter.RecyclerAdapterClickItemListener {

    /**
     * Position i here matches the item built with index i in setUp, and handleItemClick relies on
     * that to find the tapped quiz.
     */
    private ArrayList<Quiz> quizzes;
    private ArrayList<RecyclerGeneralItem> items;

    private RecyclerView recyclerView;
    private RecyclerViewListAdapter adapter;

    private ImageView drawer, back, bg;

    private PreferenceManager pm;
    private LoginUtils loginUtils;
    private RelativeLayout loader;

    /**
     * The reference and the listener are set in onResume and cleared in onPause, so null in both
     * means nothing is attached.
     */
    private DatabaseReference reference;
    private ValueEventListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz);

        if (getActionBar() != null ) {
            getActionBar().hide();
        } else if(getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        pm = new PreferenceManager(this);

        initViews();

        // Without a connection the list is built from the JSON cached by the last successful load,
        // after a toast.
        if(!Utils.hasInternetConnection(this)){
            Toast.makeText(getApplicationContext(), "Please try again when there is internet connection", Toast.LENGTH_SHORT).show();
            setUp();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Detaching stops updates while the screen is paused; clearing both fields makes onResume
        // build and attach them afresh.
        reference.removeEventListener(listener);
        listener = null; reference = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.refreshDrawer(QuizActivity.this, 0);

        if (pm == null) {
            pm = new PreferenceManager(this);
        }

        // The listener is created only when none exists, which after onPause is always the case.
        if (listener == null) {
            listener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Returning here leaves both the previous list and the cache unchanged when
                    // the node is empty.
                    if (dataSnapshot.getValue() == null || dataSnapshot.getChildren() == null ) {
                        return;
                    }
                    // The letters SGT are matched as literal text between the date and the time,
                    // and parsing uses the device's default time zone.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'SGT'HH:mm:ss");
                    String quizId;
                    String questionId;
                    ArrayList<Question> questions;
                    // The list is replaced on each change, so quizzes removed from the database
                    // disappear from it.
                    quizzes = new ArrayList<>();
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        // Any failure inside one child, such as a missing key, a bad number or an
                        // unparseable date, skips only that quiz, because it is added last; the
                        // other quizzes still load.
                        try {
                            quizId = snapshot.getKey();
                            JSONObject jsonObject = new JSONObject(snapshot.child("jsonMessage").getValue().toString());
                            String title = jsonObject.getString("title");
                            long quizExpiryDate = df.parse(jsonObject.getString("expiryDate")).getTime();
                            // The time limit is stored as a string and parsed to an int, and a
                            // non-numeric value throws, which skips the quiz.
                            int timeLimit = Integer.parseInt(jsonObject.getString("timeLimit"));

                            // Quizzes whose expiry has already passed are neither listed nor
                            // cached.
                            if (new Date().getTime() < quizExpiryDate) {

                                questions = new ArrayList<>();

                                // The instanceof check keeps getJSONArray from throwing when the
                                // key holds some other type.
                                if (jsonObject.has("mcqs") && jsonObject.get("mcqs") instanceof JSONArray) {
                                    JSONArray arr = jsonObject.getJSONArray("mcqs");
                                    if (arr != null) {
                                        for (int m = 0; m < arr.length(); m++) {
                                            JSONObject questionObject = arr.getJSONObject(m);
                                            questionId = questionObject.getString("nid");
                                            String questionBody = questionObject.getString("questionBody");
                                            String answerA = questionObject.getString("A");
                                            String answerB = questionObject.getString("B");
                                            String answerC = questionObject.getString("C");
                                            String answerD = questionObject.getString("D");
                                            String answer = questionObject.getString("answer");

                                            String uri = null;

                                            if (questionObject.has("imageuri")) {
                                                uri = questionObject.getString("imageuri");
                                            }
                                            // A relative image path gets the asset host prefix,
                                            // while null or empty stays as it is so the question
                                            // has no image.
                                            if (!TextUtils.isEmpty(uri))
                                                uri = "https://assets.example/" + uri;

                                            // type 0: multiple choice
                                            Question question = new Question(0, questionId, questionBody, answerA, answerB, answerC, answerD, answer, uri);
                                            questions.add(question);
                                        }
                                    }
                                }

                                // Drag-and-drop questions are appended after all multiple-choice
                                // ones, so that is their order in the questions list.
                                if (jsonObject.has("dragndrops") &&
                                        jsonObject.get("dragndrops") instanceof JSONArray) {
                                    JSONArray arr = jsonObject.getJSONArray("dragndrops");
                                    //finding drag n drops
                                    if (arr != null) {
                                        for (int m = 0; m < arr.length(); m++) {
                                            JSONObject questionObject = arr.getJSONObject(m);
                                            questionId = questionObject.getString("nid");
                                            String questionBody = questionObject.getString("question");
                                            // Options are keyed by their trimmed nid so that
                                            // images can be matched by trimmed optionID, and a
                                            // duplicate nid replaces the earlier option.
                                            HashMap<String, Option> optionHashMap = new HashMap<>();
                                            JSONArray optionArray = questionObject.getJSONArray("options");
                                            for (int q = 0; q < optionArray.length(); q++) {
                                                JSONObject o = optionArray.getJSONObject(q);
                                                String oKey = o.getString("nid").trim();
                                                String label = o.getString("label");
                                                optionHashMap.put(oKey, new Option(oKey, label));
                                            }

                                            // Each image is attached to the option whose id
                                            // matches; for example, an image with optionID " 7"
                                            // trims to "7" and joins option "7"'s image list.
                                            JSONArray imageArray = questionObject.getJSONArray("images");
                                            for (int q = 0; q < imageArray.length(); q++) {
                                                JSONObject o = imageArray.getJSONObject(q);
                                                String uri = o.getString("uri");
                                                if (!TextUtils.isEmpty(uri))
                                                    uri = "https://assets.example/" + uri;
                                                String optionID = o.getString("optionID").trim();
                                                Option option = optionHashMap.get(optionID);
                                                option.getImages().add(uri);
                                            }

                                            // The order of the options follows HashMap iteration,
                                            // not the order in the JSON.
                                            ArrayList<Option> optionArrayList = new ArrayList<>();
                                            for (String key : optionHashMap.keySet()) {
                                                optionArrayList.add(optionHashMap.get(key));
                                            }
                                            // type 1: drag and drop
                                            Question question = new Question(1, questionId, questionBody, optionArrayList);
                                            questions.add(question);
                                        }
                                    }
                                }


                                int attempts = 0;
                                boolean completed = false;

                                // Per-user progress is read from players under the signed-in
                                // user's uid.
                                DataSnapshot players = snapshot.child("players").child(FirebaseAuth.getInstance().getCurrentUser().getUid());

                                // Attempts default to 0 when absent and are parsed from the
                                // value's string form, so a stored number 2 becomes "2" and then
                                // 2.
                                if (players.child("attempts") != null &&
                                        players.child("attempts").getValue() != null
                                        ) {
                                    attempts = Integer.valueOf(players.child("attempts").getValue().toString());
                                }

                                if (players.child("completed") != null &&
                                        players.child("completed").getValue() != null) {
                                    // Completed defaults to false when absent and is otherwise
                                    // cast straight to Boolean.
                                    completed = (Boolean) players.child("completed").getValue();
                                }

                                Quiz quiz = new Quiz(quizId, title, quizExpiryDate, timeLimit, attempts, completed, questions);
                                quizzes.add(quiz);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The whole list is serialized to the cache and then read back by setUp, so
                    // the screen always shows the cached form.
                    pm.setQuiz(new Gson().toJson(quizzes));
                    setUp();
                }

                // Database errors are not handled here; the list keeps whatever it last showed.
                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };
            if (reference != null) {

                reference.addValueEventListener(listener);
            }
        }

        if (reference == null) {
            reference = FirebaseDatabase.getInstance().getReference().child("quiz");
            reference.addValueEventListener(listener);
        }

        // initViews leaves items empty, so the first resume builds the list from the cache right
        // away, before any database data arrives.
        if (items == null || items.isEmpty()) {
            setUp();
        }
    }

    private void initViews() {
        // This local PreferenceManager is separate from the pm field set in onCreate.
        PreferenceManager pm = new PreferenceManager(this);

        boolean anonymous = pm.isLoggedInAnonymously();

        drawer = (ImageView) findViewById(R.id.btnDrawer);
        back = (ImageView) findViewById(R.id.btnBack);
        bg = (ImageView) findViewById(R.id.bg);

        TextView tvToolbarTitle = (TextView)findViewById(R.id.title);
        tvToolbarTitle.setText("QUIZZES");

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        bg.setImageBitmap(ImageManager.decodeSampledBitmapFromResource(getResources(),
                R.drawable.bg_for_individual_teams, metrics.widthPixels, metrics.heightPixels, 1.0f));

        if (anonymous) {
            drawer.setImageResource(R.drawable.drawer_offline);
        } else {
            drawer.setImageResource(R.drawable.drawer_online);
        }

        Utils.initDrawer(QuizActivity.this, drawer);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QuizActivity.this.onBackPressed();
            }
        });

        // On a successful login the drawer is refreshed and the callback's message is shown as a
        // toast.
        loginUtils = new LoginUtils(QuizActivity.this, FirebaseAuth.getInstance(), new LoginUtils.LoginCallBack() {
            @Override
            public void onLoginSuccess(String message) {
                Utils.refreshDrawer(QuizActivity.this, 0);
                Toast.makeText(QuizActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });

        loader = (RelativeLayout) findViewById(R.id.loader);

        // The loader view is handed to LoginUtils so it can show it while a login runs.
        if (loginUtils != null) {
            loginUtils.setLoader(loader);
        }

        // Starting with an empty list makes onResume's empty check call setUp.
        items = new ArrayList<>();

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

    }


    /**
     * When nothing is cached this does nothing. Otherwise it replaces quizzes with the
     * deserialized copy and builds one item per quiz; for example, three cached quizzes give items
     * with indexes 0, 1 and 2.
     */
    private void setUp() {
        if (pm.getQuiz() != null) {
            Gson gson = new Gson();
            quizzes = gson.fromJson(pm.getQuiz(), new TypeToken<ArrayList<Quiz>>() {
            }.getType());

            items = new ArrayList<>();

            if (quizzes != null && quizzes.size() > 0) {
                for (int i = 0; i < quizzes.size(); i++) {
                    RecyclerGeneralItem item = new RecyclerGeneralItem(i, quizzes.get(i).getTitle());
                    items.add(item);
                }
            }

            populateViews();
        }
    }

    /**
     * A new adapter is created for each rebuild, and its filter is then run with an empty query.
     */
    private void populateViews() {
        adapter = new RecyclerViewListAdapter(QuizActivity.this, items);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        adapter.getFilter().filter("");
    }


    /**
     * Checks run in order: an anonymous user gets the login dialog, then no connection, then
     * completed or used-up attempts, then expiry. Only when all of these pass does QuizPlay start.
     */
    @Override
    public void handleItemClick(RecyclerGeneralItem item, int index) {
        if (pm.isLoggedInAnonymously()) {
            loginUtils.showLoginDialog(R.drawable.bg_popup_pledge_loginreq);
        } else {

            if (!Utils.hasInternetConnection(QuizActivity.this)) {
                Toast.makeText(getApplicationContext(), "Please try again when there is internet connection", Toast.LENGTH_SHORT).show();

            } else {
                // The item's own index is used, not the list position, so the right quiz is found
                // even in a filtered list.
                Quiz quiz = quizzes.get(item.getIndex());

                // Three attempts block the quiz; for example, attempts 2 still lets it start and
                // attempts 3 does not.
                if (quiz.isCompleted() || quiz.getAttempts() >=3 ) {
                    Toast.makeText(getApplicationContext(), "You have already completed this quiz", Toast.LENGTH_SHORT).show();
                } else {

                    // Expiry is checked again at tap time because the list may have been built
                    // before the quiz expired.
                    if (new Date().getTime() > quiz.getExpiration()) {
                        Toast.makeText(getApplicationContext(), "Quiz Expired", Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent(getApplicationContext(), QuizPlay.class);
                        // The quiz travels to QuizPlay as the string from its toString.
                        intent.putExtra("quiz", quiz.toString());
                        intent.putExtra("title", item.getTitle());
                        startActivity(intent);
                    }
                }
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Twitter login request code
        if (requestCode == 140) {
            // The Twitter client gets the result when it exists, and the return keeps the result
            // from also reaching the callback manager.
            if (loginUtils.getTwitterAuthClient() != null) {
                loginUtils.getTwitterAuthClient().onActivityResult(requestCode, resultCode, data);
            }
            return;
        }

        // Any other result is offered to LoginUtils' callback manager when one exists.
        if (loginUtils.getmCallbackManager() != null && loginUtils.getmCallbackManager().onActivityResult(requestCode, resultCode, data))
            return;
    }
}
