/*
 * Shows one wallet ticket draw, passed in as JSON, and lets the user enter it. onCreate sets up
 * the toolbar, the views bound by ButterKnife, the notes list and an interstitial ad.
 * readTicketFromIntent then parses the "group" extra with Gson, and bindTicket fills the views and
 * restarts the countdown to the ticket's end time. Tapping redeemBtn calls participate, which
 * requests an ad, checks the deadline and the remaining tickets, then posts the ticket id with the
 * session key. On status 200 it increases the local sold count and binds again. The shouldShowAd
 * flag links participate to the ad listener.
 */
package app.pelnetia.earn;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.pelnetia.earn.inc.LoginSession;
import app.pelnetia.earn.inc.RequestManager;
import app.pelnetia.earn.inc.helper.TextListAdapter;
import app.pelnetia.earn.inc.model.Text;
import app.pelnetia.earn.inc.model.WalletTicketGroup;

import butterknife.ButterKnife;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WalletTicketActivity extends AppCompatActivity{

    /**
     * WalletTicketActivity_ViewBinding assigns these views when ButterKnife.bind runs in onCreate,
     * so they are null before that call.
     */
    TextView participationCost;
    ImageView thumbnail;
    TextView participationText;
    TextView hourCount;
    TextView minuteCount;
    TextView secondCount;
    TextView title;
    TextView redeemBtn;
    RecyclerView tos;
    /**
     * Stays null when the intent has no "group" extra, in which case bindTicket returns without
     * touching the views.
     */
    WalletTicketGroup ticket;
    /**
     * Shared with ticketAdapter as its backing list: bindTicket clears and refills it in place,
     * then notifies the adapter.
     */
    ArrayList<Text> textItems;
    /**
     * Kept so that each rebind can cancel the previous countdown before starting a new one.
     */
    CountDownTimer timer;
    TextListAdapter ticketAdapter;
    void readTicketFromIntent(){
        Intent intent = getIntent();
        if (intent.hasExtra("group")) {
            ticket = new Gson().fromJson(intent.getStringExtra("group"), WalletTicketGroup.class);
        }
    }

    private LoginSession loginSession;
    private InterstitialAd interstitialAd;
    /**
     * Set by participate and cleared when an ad opens. So onAdLoaded shows an ad only after a
     * participation tap, and only if no ad has opened since that tap.
     */
    private boolean shouldShowAd;
    void initAds() {
        loadAd();
        // The listener is attached right after the first load request. onAdClosed requests the
        // next ad so one can be ready for the next tap.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (shouldShowAd) {
                    interstitialAd.show();
                }
            }
            @Override
            public void onAdFailedToLoad(int errorCode) {}
            @Override
            public void onAdOpened() {
                shouldShowAd = false;
            }
            @Override
            public void onAdClosed() {
                loadAd();
            }
            @Override
            public void onAdLeftApplication() {
            }
        });
    }
    void loadAd() {
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }
    void startCountdown() {
        // End time is in seconds and the clock is in milliseconds; for example, an end time of 100
        // s and a clock of 40000 ms give 60000 ms left.
        long totalMilliseconds = (ticket.getEndTime()*1000L) - System.currentTimeMillis();
        if (timer != null) {
            // Without this cancel, a rebind after a successful entry would leave two timers
            // writing to the same three views.
            timer.cancel();
        }
        // Ticks every 1000 ms, and each tick rewrites the hour, minute and second views from the
        // remaining milliseconds.
        timer = new CountDownTimer(totalMilliseconds, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Example: millisUntilFinished = 3723000 gives 1 h, 2 min, 3 s. Hours do not wrap
                // at 24, so two days shows 48.
                int seconds = (int) (millisUntilFinished / 1000) % 60;
                int minutes = (int) ((millisUntilFinished / (1000*60)) % 60);
                int hours   = (int) (millisUntilFinished / (1000*60*60));
                hourCount.setText(String.valueOf(hours));
                minuteCount.setText(String.valueOf(minutes));
                secondCount.setText(String.valueOf(seconds));
            }
            @Override
            public void onFinish() {

            }
        };
        timer.start();
    }
    /**
     * Each call redraws the ticket: its notes anew and one countdown. participate calls this again
     * after a successful entry.
     */
    void bindTicket(){
        if (ticket == null) {
            return;
        }
        // The thumbnail is requested only when its URL is non-empty; otherwise the ImageView keeps
        // whatever the layout gives it.
        if (!TextUtils.isEmpty(ticket.getThumbnail())) {
            RequestManager.getInstance(this).getImageLoader().get(ticket.getThumbnail(),
                    new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
                            // Volley's ImageLoader may call this first with isImmediate true and a
                            // null bitmap, then again once the image has loaded.
                            thumbnail.setImageBitmap(imageContainer.getBitmap());
                        }
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                        }
                    });
        }
        // The cost is formatted with the device locale's grouping; for example, 1500 shows as
        // "1,500" in an English (US) locale.
        participationCost.setText(NumberFormat.getInstance(Locale.getDefault()).format(ticket.getParticipationCost()));
        // The count shown is the tickets left: for example, 100 total and 37 sold gives 63.
        participationText.setText(getResources().getString(R.string.prompt_n_tickets,ticket.getTotalTickets()-ticket.getTicketSold()));
        title.setText(ticket.getTitle());
        textItems.clear();
        textItems.add(new Text(getResources().getString(R.string.prompt_payment_sent_within_days)));
        // When there are as many winners as tickets, the button reads redeem and only the payment
        // note is listed. Otherwise it reads participate and five notes are listed.
        if (ticket.getTotalWinners() == ticket.getTotalTickets()) {
            redeemBtn.setText(getResources().getString(R.string.action_redeem));
        } else {
            textItems.add(new Text(getResources().getString(R.string.prompt_system_announce_winner_countdown_end)));
            redeemBtn.setText(getResources().getString(R.string.action_participate));
            textItems.add(new Text(getResources().getString(R.string.prompt_winner_picked_randomly_play_more_games)));
            textItems.add(new Text(getResources().getString(R.string.prompt_winning_result_announce_notification)));
            textItems.add(new Text(getResources().getString(R.string.prompt_check_your_tickets_for_winner)));
        }
        ticketAdapter.notifyDataSetChanged();
        startCountdown();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_ticket);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar has just installed the
        // toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // This must run before tos is used on the next line, because tos is assigned by the
        // binding.
        ButterKnife.bind(this);
        tos.setHasFixedSize(false);
        tos.setNestedScrollingEnabled(true);
        textItems = new ArrayList<>();
        ticketAdapter = new TextListAdapter(textItems);
        tos.setAdapter(ticketAdapter);
        loginSession = new LoginSession(this);
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // The interstitial must exist and have its ad unit id before initAds, because initAds
        // calls loadAd straight away.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_buy_wallet_ticket));
        initAds();
        // The ticket is read before bindTicket, which needs it.
        readTicketFromIntent();
        bindTicket();
    }
    void participate() {
        if (ticket.getId() == null) {
            return;
        }
        // The ad is requested before the deadline and sold-out checks, so a tap that then fails
        // those checks can still bring up an ad.
        shouldShowAd = true;
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else  if (!interstitialAd.isLoading()) {
            loadAd();
        }
        // The seconds-based end time is scaled to milliseconds before comparing it with the
        // current time.
        if (ticket.getEndTime() * 1000L < System.currentTimeMillis()) {
            Toast.makeText(this,"Time's up!",Toast.LENGTH_SHORT).show();
            return;
        }

        // The sold count comes from the intent plus any local increments after successful entries
        // here.
        if (ticket.getTicketSold() >= ticket.getTotalTickets()) {
            // Passing true disables the button; see setRedeemDisabled.
            setRedeemDisabled(true);
            redeemBtn.setBackgroundColor(getResources().getColor(R.color.colorMutedDark));
            Toast.makeText(this,getResources().getString(R.string.prompt_ticket_already_sold),Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setTitle("");
        builder.setMessage(getResources().getString(R.string.prompt_processing));
        AlertDialog alertDialog = builder.create();
        // The dialog cannot be dismissed until a response arrives. A network error cancels it
        // outright, with no message.
        alertDialog.setCancelable(false);
        alertDialog.show();
        String url = "https://api.example//ajax/walletTicket.php?__nonce=NONCE_PLACEHOLDER&action=participate&loginKey="+loginSession.getPrivateKey();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,response-> {
            // Any response makes the dialog dismissible again, including one whose JSON cannot be
            // parsed, which keeps the processing text.
            alertDialog.setCancelable(true);
            try {
                JSONObject jsonResponse = new JSONObject(response);
                int status = jsonResponse.getInt("status");
                if (status == 200) {
                    alertDialog.setMessage(jsonResponse.getString("msg"));
                    alertDialog.setTitle(getResources().getString(R.string.prompt_success));
                    // The sold count is increased locally, because no fresh ticket data is
                    // fetched. bindTicket then updates the remaining count and restarts the
                    // countdown.
                    ticket.setTicketSold(ticket.getTicketSold()+1);
                    bindTicket();
                } else {
                    alertDialog.setMessage(jsonResponse.getString("err"));
                    alertDialog.setTitle(getResources().getString(R.string.prompt_error));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error-> alertDialog.cancel()) {
            @Override
            protected Map<String, String> getParams() {
                // The parameters are built when Volley sends the request, taking the current
                // ticket's id as the only form field.
                Map<String, String> stringParams = new HashMap<>();
                stringParams.put("id",ticket.getId());
                return stringParams;
            }
        };
        RequestManager.getInstance(this).addToRequestQueue(stringRequest);
    }
    /**
     * true disables and unfocuses the button, false enables it.
     */
    void setRedeemDisabled(boolean disabled) {
        redeemBtn.setEnabled(!disabled);
        redeemBtn.setFocusable(!disabled);
    }
}
