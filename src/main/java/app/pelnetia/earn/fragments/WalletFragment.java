/*
 * Shows the user's wallet: a looping carousel of scaled cards, a total balance, withdrawal notes
 * and a withdraw form. onCreateView binds the views and calls fetchBalance. Its GET response fills
 * the balance, rebuilds the shared cards list through parseCards and decides what the withdraw
 * button does. The first parse after creation also starts a two-step tap-target tutorial, unless
 * WelcomePrefs records it as seen. requestWithdraw checks the form and posts it; on success it
 * refreshes the balance and opens a rating dialog. The hosting context must implement
 * WalletListener, or onAttach throws.
 */
package app.pelnetia.earn.fragments;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.pelnetia.earn.R;
import app.pelnetia.earn.inc.RequestManager;
import app.pelnetia.earn.inc.UserDataStore;
import app.pelnetia.earn.inc.WelcomePrefs;
import app.pelnetia.earn.inc.model.WalletCard;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.snackbar.Snackbar;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.yarolegovich.discretescrollview.InfiniteScrollAdapter;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalletFragment extends Fragment {
    /**
     * The Bundle key used by both newInstance and onCreate, so loginKey is restored whenever the
     * fragment is re-created from its arguments.
     */
    private static final String ARG_LOGIN_KEY = "loginKey";
    private DiscreteScrollView cardPager;
    private WalletAdapter cardAdapter;
    /**
     * The list behind cardAdapter. parseCards changes it in place rather than replacing it, so the
     * adapter built in onCreate always sees the current cards.
     */
    private ArrayList<WalletCard> cards;
    /**
     * Set in onAttach and cleared in onDetach. onCreate runs after onAttach, so the value handed
     * to WalletAdapter there is non-null.
     */
    private WalletListener listener;
    /**
     * Appended to both request URLs. It stays null if the fragment was built without arguments.
     */
    private String loginKey;
    private UserDataStore userInfo;
    private EditText paytmInput;
    private TextView balanceView;
    private EditText amountInput;
    private TextView dateView;
    private TextView notesView;
    /**
     * Stays false from onCreate until showTutorial runs, so only the first successful parse can
     * start the tutorial.
     */
    private boolean cardsShown;
    private WelcomePrefs prefs;
    /**
     * This code gives the button a click listener only after a status-200 balance response, so it
     * does nothing before the first successful fetch.
     */
    private MaterialCardView withdrawButton;

    public WalletFragment() {
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast is checked first, so a host that does not implement WalletListener fails at
        // once instead of later, when the listener is used.
        if (context instanceof WalletListener) {
            listener = (WalletListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            loginKey = getArguments().getString(ARG_LOGIN_KEY);
        }
        cardsShown = false;
        prefs = new WelcomePrefs(getContext());

        cards = new ArrayList<>();
        // Created before any view exists, so the same list and adapter outlive view re-creation;
        // onCreateView only wraps them.
        cardAdapter = new WalletAdapter(cards, listener);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_pager_wallet, container, false);
        userInfo = new UserDataStore(getContext());

        paytmInput = view.findViewById(R.id.paytm);
        // Prefills the phone field with the value kept in UserDataStore, so a returning user does
        // not retype it.
        paytmInput.setText(userInfo.getPaytm());
        balanceView = view.findViewById(R.id.totalBalance);
        amountInput = view.findViewById(R.id.amount);
        dateView = view.findViewById(R.id.date);
        withdrawButton = view.findViewById(R.id.withdrawBtn);
        notesView = view.findViewById(R.id.withdrawNotes);
        cardPager = view.findViewById(R.id.cardView);
        cardPager.setOverScrollEnabled(true);
        // The wrapper makes the carousel loop. parseCards notifies the inner cardAdapter, not this
        // wrapper.
        InfiniteScrollAdapter infiniteAdapter = InfiniteScrollAdapter.wrap(cardAdapter);
        cardPager.setAdapter(infiniteAdapter);
        cardPager.setSlideOnFling(true);
        // Cards away from the centre shrink down to 80% of their size, which makes the centred
        // card stand out.
        cardPager.setItemTransformer(new com.yarolegovich.discretescrollview.transform.ScaleTransformer.Builder()
                .setMinScale(0.8f)
                .build());


        // Both calls come after every findViewById: the asynchronous balance response writes into
        // balanceView, notesView and withdrawButton.
        setDate();
        fetchBalance();

        return view;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public static WalletFragment newInstance(String loginKey) {
        WalletFragment fragment = new WalletFragment();
        Bundle args = new Bundle();
        args.putString(ARG_LOGIN_KEY, loginKey);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Responses with a status other than 200 are ignored, and so are network errors, so the last
     * shown values stay. The steps run in order and a missing key ends them. For example, a
     * response without withdrawNotes still shows the balance and cards, but the button keeps its
     * earlier listener.
     */
    private void fetchBalance() {
        String url = "" + loginKey;

        StringRequest request = new StringRequest(
                Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            int statusCode = json.getInt("status");
                            if (statusCode == 200) {
                                balanceView.setText(json.getString("total"));
                                // Parsing the cards here, before the notes and the button, means a
                                // card refresh happens even when later keys are absent.
                                parseCards(json.getJSONArray("card"));

                                notesView.setText(json.getString("withdrawNotes"));

                                final String redeemActionText = json.getString("redeemActionText");
                                final boolean redeemBtnAllowed = json.getBoolean("redeemBtnAllowed");

                                // The listener is replaced on every successful refresh, so the
                                // latest response decides what the button does. When redeeming is
                                // not allowed, a tap only shows the server's redeemActionText.
                                if (!redeemBtnAllowed) {
                                    withdrawButton.setOnClickListener((final View view) -> {
                                        showSnackbar(redeemActionText);
                                    });
                                } else {
                                    withdrawButton.setOnClickListener((final View view) -> {
                                        requestWithdraw();
                                    });
                                }
                            }

                        } catch (JSONException ex) {
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }
        );


        RequestManager.getInstance(getContext()).addToRequestQueue(request);
    }


    /**
     * Returns quietly once the fragment is detached. The snackbar is anchored to balanceView, so
     * that view must already be inflated.
     */
    void showSnackbar(String message) {
        if (getContext() == null) {
            return;
        }
        Snackbar snackbar = Snackbar.make(balanceView, message, Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(ContextCompat
                .getColor(getContext(), R.color.colorSecondary));
        snackbar.show();
    }

    public void showTutorial() {
        // This is set before the prefs check, so later parses skip this method even when the
        // tutorial was seen in an earlier session.
        cardsShown = true;
        if (prefs.isWalletOpened()) {
            return;
        }

        ArrayList<TapTarget> sequence = new ArrayList<>();
        // Builds two targets in order: first the card carousel, then the balance view.
        for (int i = 0; i < 2; i++) {
            TapTarget target = null;
            switch (i) {
                case 0:
                    target = TapTarget.forView(cardPager, "", "").outerCircleColor(R.color.colorAccent).drawShadow(true).cancelable(false).targetCircleColor(R.color.colorWhite).textColor((R.color.colorWhite));
                    break;
                case 1:
                    target = TapTarget.forView(balanceView, "", "").outerCircleColor(R.color.colorAccent).drawShadow(true).cancelable(false).targetCircleColor(R.color.colorWhite).textColor((R.color.colorWhite));
                    break;
            }
            sequence.add(target);


        }


        try {
            // TapTargetSequence needs the host activity. Any exception while building or starting
            // it is printed and not rethrown, so the wallet still works without a tutorial.
            TapTargetSequence tapSequence = new TapTargetSequence(getActivity());
            tapSequence.targets(sequence);
            tapSequence.listener(new TapTargetSequence.Listener() {
                @Override
                public void onSequenceFinish() {
                    // Finishing and cancelling both mark the tutorial as seen, so it never comes
                    // back once either callback has fired.
                    prefs.setWalletOpened(true);
                }

                @Override
                public void onSequenceCanceled(TapTarget tapTarget) {
                    prefs.setWalletOpened(true);
                }

                @Override
                public void onSequenceStep(TapTarget tapTarget, boolean longClick) {
                }
            });
            // Together these make a tap on the outer circle count as a cancel, and a cancel moves
            // on to the next target rather than ending the sequence.
            tapSequence.continueOnCancel(true);
            tapSequence.considerOuterCircleCanceled(true);
            tapSequence.start();

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Needs both a context and an activity; if either is missing, no dialog is shown. The amount
     * must be a whole-number string because Long.valueOf parses it: "150" is shown as currency,
     * while "150.5" would throw.
     */
    void showRedeemSuccess(String amount) {
        if (getContext() == null) {
            return;
        }
        if (getActivity() == null) {
            return;
        }

        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_redeem_success);
        TextView amountText = dialog.findViewById(R.id.amount);
        amountText.setText(NumberFormat.getCurrencyInstance(new Locale("", "")).format(Long.valueOf(amount)));

        RatingBar ratingBar = dialog.findViewById(R.id.ratingBar);
        // The rating is rounded before it is compared. A rating of 3.5 rounds to 4 and opens the
        // store listing; 3.4 rounds to 3 and opens a feedback message.
        ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) -> {
            if (Math.round(rating) > 3) {
                final String appPackageName = getContext().getPackageName(); // getPackageName() from Context or Activity object
                try {
                    // Tries the store app's market scheme first. If no app handles it, the web
                    // listing opens instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                Toast.makeText(getContext(), getContext().getResources().getString(R.string.prompt_please_rate_us_on_store), Toast.LENGTH_SHORT).show();
                // The dialog can be dismissed only after the user has rated, which releases the
                // lock set further down.
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
            } else {
                String uri = "" +
                        android.net.Uri.encode("There's Problem in " + getContext().getResources().getString(R.string.app_name)) +
                        "&body=" + android.net.Uri.encode("Why are you not happy with " + getContext().getResources().getString(R.string.app_name) + "?\n\n");

                // ACTION_SENDTO carries an encoded subject and body. If no app can handle it,
                // nothing opens, but the dialog is still unlocked.
                Intent send = new Intent(Intent.ACTION_SENDTO);
                send.setData(Uri.parse(uri));
                try {
                    startActivity(send);
                } catch (android.content.ActivityNotFoundException anfe) {

                }
                dialog.setCanceledOnTouchOutside(true);
                dialog.setCancelable(true);
            }

        });


        // Until the user rates, neither Back nor a touch outside closes the dialog.
        dialog.setCancelable(false);
        // The transparent window background lets the layout's own shape show. The window spans the
        // full width and is as tall as its content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();

    }

    void requestWithdraw() {
        // The processing snackbar appears before the checks, so it is shown even when a check then
        // stops the request.
        showSnackbar(getContext().getString(R.string.prompt_processing));
        String url = "" + loginKey;

        String amount = amountInput.getText().toString();
        String paytm = paytmInput.getText().toString();
        // The checks run in this order, and the first failure marks its field and returns. For
        // example, a phone value of "98765" passes the empty check but fails the length check.
        // Only a minimum length of 10 is enforced.
        if (TextUtils.isEmpty(paytm)) {
            paytmInput.setError(getString(R.string.error_field_required));
            paytmInput.requestFocus();
            return;
        }
        if (paytm.length() < 10) {
            paytmInput.setError(getString(R.string.error_invalid_phone));
            paytmInput.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(amount)) {
            amountInput.setError(getContext().getResources().getString(R.string.error_invalid_amount));
            amountInput.requestFocus();
            return;
        }

        // Sent as the POST form body through getParams below. The login key travels in the URL
        // instead.
        final HashMap<String, String> params = new HashMap<>();
        params.put("paytm", paytm);
        params.put("amount", amount);


        StringRequest request = new StringRequest(
                Request.Method.POST,
                url,
                response -> {
                    try {
                        JSONObject res = new JSONObject(response);
                        int statusCode = res.getInt("status");
                        // On success this shows the server message, reloads the balance and cards,
                        // and opens the dialog. The amount is the text captured when the request
                        // was sent.
                        if (statusCode == 200) {
                            showSnackbar(res.getString("msg"));
                            fetchBalance();
                            showRedeemSuccess(amount);
                        } else {
                            showSnackbar(res.getString("err"));

                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();

                    }
                },
                error -> showSnackbar(balanceView.getResources().getString(R.string.error_server))
        ) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };


        RequestManager.getInstance(getContext()).addToRequestQueue(request);
    }

    /**
     * Shows the device's current time, formatted once when the view is created; it is not updated
     * afterwards.
     */
    void setDate() {
        Date now = Calendar.getInstance().getTime();
        SimpleDateFormat formatter = new SimpleDateFormat("", Locale.getDefault());
        String formatted = formatter.format(now);
        dateView.setText(formatted);
    }

    /**
     * Every card needs a button array and the keys backgroundColor, balance, subtitle and title.
     * Every button needs action, backgroundColor, color, text and type. A missing key throws, and
     * the exception is only printed.
     */
    private void parseCards(JSONArray arr) {

        try {

            // A refresh replaces the cards instead of appending to them
            cards.clear();

            for (int i = 0; i < arr.length(); i++) {
                WalletCard card = new WalletCard();
                ArrayList<WalletCard.Button> buttons = new ArrayList<>();
                JSONObject cardJson = arr.getJSONObject(i);
                JSONArray buttonsJson = cardJson.getJSONArray("button");
                for (int j = 0; j < buttonsJson.length(); j++) {
                    JSONObject btn = buttonsJson.getJSONObject(j);

                    WalletCard.Button button = new WalletCard.Button();
                    button.setAction(btn.getString("action"));
                    button.setBackgroundColor(btn.getString("backgroundColor"));
                    button.setColor(btn.getString("color"));
                    button.setText(btn.getString("text"));
                    button.setType(btn.getString("type"));
                    buttons.add(button);
                }
                card.setButtons(buttons);
                card.setBackgroundColor(cardJson.getString("backgroundColor"));
                card.setBalance(cardJson.getString("balance"));
                card.setSubtitle(cardJson.getString("subtitle"));
                card.setTitle(cardJson.getString("title"));

                cards.add(card);
            }


            // The inner adapter is notified because it owns the list; the infinite wrapper passes
            // the change on to the pager.
            cardAdapter.notifyDataSetChanged();
            // Move the pager to the last card after three seconds
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    cardPager.smoothScrollToPosition(cards.size() - 1);
                }
            }, 3000);

            // Only the first successful parse starts the tutorial; showTutorial sets cardsShown,
            // which stops any later call.
            if (!cardsShown) {
                showTutorial();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The host activity must implement this interface. This class only passes the listener on to
     * WalletAdapter.
     */
    public interface WalletListener {
        void onRedeemRequested(String loginKey);
    }


}
