/*
 * Shows a pledge screen with a live total read from the database's pledgeCount node, a link to the
 * pledge history screen, and a button that opens a dialog for writing a new pledge. onCreateView
 * wires the click handlers in initViews, then setUp subscribes to the counter, and onDestroyView
 * drops that subscription. Submitting the dialog raises the shared counter on the server and
 * stores the text under the current user's id, keyed by the submit time. While the dialog is open,
 * a layout listener on the screen's scroll view hides the dialog's header and lifts its background
 * whenever the soft keyboard covers much of the screen.
 */
package com.obrerio.nyum.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrerio.nyum.R;
import com.obrerio.nyum.activities.Main;
import com.obrerio.nyum.activities.PledgeHistory;
import com.obrerio.nyum.common.PreferenceManager;
import com.obrerio.nyum.common.Utils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

public class PledgeFragment extends Fragment {
    /**
     * Root scroll view of the fragment. The dialog's keyboard listener is attached to its view
     * tree observer, so it must already be assigned when showPledgeDialog runs.
     */
    private ScrollView main;
    private RelativeLayout history, pledge;
    private ImageView create;

    /**
     * Read only to check for an anonymous login before a pledge may be written.
     */
    private PreferenceManager pm;
    private TextView pledgeCounter;
    /**
     * Kept so onDestroyView can detach this same listener. It stays null when setUp returned early
     * because there was no connection.
     */
    private ValueEventListener counterListener;

    public PledgeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_pledge, container, false);

        // initViews must run first, because setUp writes into pledgeCounter, which initViews
        // assigns.
        initViews(view);
        setUp();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The counter listener belongs to this view; a recreated view adds its own.
        if (counterListener != null) FirebaseDatabase.getInstance().getReference().child("pledgeCount").removeEventListener(counterListener);
    }

    private void initViews(View view) {
        pm = new PreferenceManager(getActivity());

        main = (ScrollView) view.findViewById(R.id.main);
        history = (RelativeLayout) view.findViewById(R.id.history);
        pledge = (RelativeLayout) view.findViewById(R.id.pledgeCard);
        create = (ImageView) view.findViewById(R.id.create);

        pledgeCounter = (TextView) view.findViewById(R.id.counter);

        history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), PledgeHistory.class));
            }
        });

        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The connection is checked on each tap, before the login check inside
                // showPledgeDialog.
                if (!Utils.hasInternetConnection(getActivity())) {
                    Toast.makeText(getActivity(), "Please try again when there is internet connection", Toast.LENGTH_SHORT).show();

                } else {
                    showPledgeDialog();
                }
            }
        });

    }

    private void setUp() {
        // With no connection no listener is added, so the counter keeps its layout text until the
        // view is built again while online.
        if (!Utils.hasInternetConnection(getActivity())) {
            return;
        }

        // Fires once with the current value and again on every change to pledgeCount, for as long
        // as it stays registered.
        counterListener = FirebaseDatabase.getInstance().getReference().child("pledgeCount").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    // The stored value is shown through its toString. If the node is missing,
                    // getValue is null and the exception is caught below, so the text simply stays
                    // as it was.
                    pledgeCounter.setText(dataSnapshot.getValue().toString());

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    private void showPledgeDialog() {
        // Anonymous users cannot pledge. The host is cast to Main, so this fragment must sit in
        // that activity; the login prompt gets the pledge-specific background.
        if (pm.isLoggedInAnonymously()) {
            ((Main)getActivity()).callLoginDialog(R.drawable.bg_popup_pledge_loginreq);
            return;
        }

        final Dialog cust_dialog = new Dialog(getActivity());
        // With no title and a transparent window background, only the dialog_pledge layout is
        // visible, without the default dialog frame.
        cust_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        cust_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        cust_dialog.setContentView(R.layout.dialog_pledge);
        final EditText pledgeText = (EditText) cust_dialog.findViewById(R.id.pledgeText);
        TextView view = (TextView) cust_dialog.findViewById(R.id.submit);
        final TextView title = (TextView) cust_dialog.findViewById(R.id.title);
        final TextView quote = (TextView) cust_dialog.findViewById(R.id.quote);
        final ImageView top = (ImageView) cust_dialog.findViewById(R.id.topImage);
        final ImageView bg = (ImageView) cust_dialog.findViewById(R.id.bg);
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View theview) {
                String pledge = pledgeText.getText().toString().trim();
                // The text is trimmed first, so input made only of spaces counts as empty.
                if (TextUtils.isEmpty(pledge)) {
                    Toast.makeText(getActivity(), "Please enter your pledge.", Toast.LENGTH_SHORT).show();

                } else if (pledge.split(" ").length > 100) {
                    Toast.makeText(getActivity(), "Maximum number of words exceeded.", Toast.LENGTH_SHORT).show();

                } else {
                    // One timestamp is taken so that the record's key and its pledgeCreationDate
                    // hold the same value.
                    long when = System.currentTimeMillis();
                    // The count is raised where it is stored, so pledges that others make at the
                    // same time are kept.
                    FirebaseDatabase.getInstance().getReference().child("pledgeCount").setValue(ServerValue.increment(1));
                    // The pledge goes under pledges/<uid>/<millis>, which needs a signed-in
                    // Firebase user. The date and the text are written as two separate setValue
                    // calls.
                    FirebaseDatabase.getInstance().getReference().child("pledges").child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child(String.valueOf(when)).child("pledgeCreationDate").setValue(when);
                    FirebaseDatabase.getInstance().getReference().child("pledges").child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child(String.valueOf(when)).child("pledgeText").setValue(pledge);
                    // setValue runs asynchronously, so this toast and the dismiss happen without
                    // waiting for the writes to finish.
                    Toast.makeText(getActivity(), "Successfully added pledge!", Toast.LENGTH_SHORT).show();

                    cust_dialog.dismiss();
                }
            }
        });

        // Detects the soft keyboard by how much of the root view's height lies below the visible
        // window frame.
        final ViewTreeObserver.OnGlobalLayoutListener keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                main.getWindowVisibleDisplayFrame(r);
                int screenHeight = main.getRootView().getHeight();

                // Example: a root height of 1920 and a visible bottom of 1100 give 820, which is
                // above 1920 * 0.15 = 288, so the keyboard branch runs. A gap of 100 stays below
                // the limit.
                int keyboardHeight = screenHeight - r.bottom;
                // Fresh WRAP_CONTENT params replace bg's whole layout params on each pass, so only
                // topMargin differs between the two branches.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                if (keyboardHeight > screenHeight * 0.15) {
                    // An 80dp negative top margin, converted to pixels for this screen's density,
                    // pulls the background up into the space freed above it.
                    lp.topMargin = (int) (0 - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getActivity().getResources().getDisplayMetrics()));
                    // GONE takes the top image out of the layout, while INVISIBLE keeps the space
                    // for the title and quote.
                    top.setVisibility(View.GONE);
                    title.setVisibility(View.INVISIBLE);
                    quote.setVisibility(View.INVISIBLE);

                } else {
                    lp.topMargin = 0;
                    top.setVisibility(View.VISIBLE);
                    title.setVisibility(View.VISIBLE);
                    quote.setVisibility(View.VISIBLE);
                }

                bg.setLayoutParams(lp);
            }
        };
        main.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
        // The listener serves only this dialog, so it goes when the dialog does.
        cust_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                main.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
            }
        });

        cust_dialog.show();
    }
}
