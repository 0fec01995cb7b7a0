/*
 * Shows one tournament passed as a serializable "tournament" extra and lets the user join it.
 * onCreate finds every view and creates LoginSession before binding, because bindTournament fills
 * those views, hosts a task fragment for the tournament's offer and builds the cost breakup list.
 * A join tap either explains why joining is not allowed or posts a participate request. A
 * status-200 reply marks the tournament as joined, stores the server message as its participate
 * text and runs bindTournament again, so binding must be repeatable.
 */
package app.pelnetia.earn;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.Explode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.pelnetia.earn.bonus.DashboardFragment;
import app.pelnetia.earn.gamezone.TournamentImageSlider;
import app.pelnetia.earn.inc.LoginSession;
import app.pelnetia.earn.inc.RequestManager;
import app.pelnetia.earn.inc.model.Tournament;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;

import com.google.android.material.card.MaterialCardView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TournamentActivity extends AppCompatActivity {
    /**
     * Model behind the screen. It is replaced from the intent in onCreate and updated in place
     * after a successful join.
     */
    Tournament tournament;
    ImageView thumbnailView;
    TextView descriptionView,startDateView,endDateView,rulesView,participateTextView,costView,actionBtnTextView,maxWinnerCountView,helpTextView,helpBtnTextView;
    MaterialCardView helpBtn,actionBtn;
    RecyclerView costBreakupList;
    ProgressBar actionBtnProgressBar;
    LinearLayout helpContainer;
    LoginSession loginSession;
    TournamentImageSlider imageSlider;

 /**
  * Load tournament data from intent extras and update UI.
  */
 void loadTournamentFromIntent(){
     // The extra must hold a Tournament; bindTournament reads it straight away.
     tournament = (Tournament)getIntent().getSerializableExtra("tournament");
     bindTournament();
 }

 /**
  * Populate UI with tournament data including image, description, dates, and other details.
  */
 void bindTournament(){
     setTitle(tournament.getTitle());
     // Loads the thumbnail through the shared Volley image loader; a failed load leaves the image
     // view as it was.
     RequestManager.getInstance(this).getImageLoader().get(tournament.getThumbnail(), new ImageLoader.ImageListener() {
      @Override
      public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
       thumbnailView.setImageBitmap(response.getBitmap());
      }

      @Override
      public void onErrorResponse(VolleyError error) {

      }
     });

     descriptionView.setText(app.pelnetia.earn.inc.AppUtils.formatHtml(tournament.getDescription()));

     // Each bind replaces the task fragment, so a rebind after joining creates a fresh one.
     showTaskFragment(tournament.getOfferId());

     SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM, yyyy hh:mm", Locale.getDefault());

     // Start and end are in seconds, so multiplying by 1000 gives milliseconds; for example, 90
     // seconds becomes 90000 ms. The long literal keeps the product in long arithmetic.
     startDateView.setText(simpleDateFormat.format(new Date(tournament.getStartDate()*1000L)));
     endDateView.setText(simpleDateFormat.format(new Date(tournament.getEndDate()*1000L)));

     rulesView.setText(app.pelnetia.earn.inc.AppUtils.formatHtml(tournament.getRule()));

     helpBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
       startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(tournament.getHelpUrl())));
      }
     });

     costView.setText(tournament.getCost());
     // When joining is not allowed, a tap shows a dismissible dialog with the participate text
     // instead of sending a request.
     actionBtn.setOnClickListener(view -> {
      if(!tournament.isAllowedToParticipate()){
       AlertDialog.Builder alert = new AlertDialog.Builder(TournamentActivity.this );
       alert.setMessage(tournament.getParticipateText());
       alert.setCancelable(true);
       alert.setPositiveButton("Ok", (dialog, whichButton) -> {
        dialog.cancel();
       });
       alert.create().show();
      }else{
       participate();
      }
     });
     participateTextView.setText(tournament.getParticipateText());
     LinearLayoutManager layoutManager = new LinearLayoutManager(this);
     layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
     DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this.getApplicationContext(),
             layoutManager.getOrientation());

     // bindTournament can run more than once, so the divider is added only the first time;
     // otherwise each rebind would stack another divider.
     if (costBreakupList.getItemDecorationCount() == 0)
      costBreakupList.addItemDecoration(dividerItemDecoration);

     costBreakupList.setLayoutManager(layoutManager);

     costBreakupList.setAdapter(new CostBreakupAdapter(tournament.getCostBreakup()));

     // Only the not-allowed state recolours the button as muted, so a successful join turns it
     // muted on the rebind.
     if(!tournament.isAllowedToParticipate()){
      actionBtn.setCardBackgroundColor(getResources().getColor(R.color.colorMuted));
     }
     actionBtnTextView.setText(tournament.getActionBtnText());

     if(tournament.isShowHelp()){
      helpTextView.setText(tournament.getHelpText());
      helpBtnTextView.setText(tournament.getHelpBtnText());
      helpContainer.setVisibility(View.VISIBLE);
      // Help shows only when enabled. With no help URL the text stays but the button is hidden.
      if(TextUtils.isEmpty(tournament.getHelpUrl())){
       helpBtn.setVisibility(View.GONE);
      }
     }else{
      helpContainer.setVisibility(View.GONE);
     }

     // Show the image slider only when there are images
     if (tournament.getGallery().length > 0) {
      imageSlider.setImages(tournament.getTitle(),tournament.getGallery(), new TournamentImageSlider.ImageClickListener() {
       @Override
       public void onImageClick(TournamentImageSlider.ImageItem item) {
       }
      });
     } else {
      // No images available, hide the slider
      imageSlider.setVisibility(View.GONE);
     }

     maxWinnerCountView.setText(tournament.getMaxWinner());
 }

 /**
  * Display the task fragment for the tournament.
  */
 void showTaskFragment(String offerId){
     FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

     // The dashboard fragment gets the private key, the tournament place and this offer id before
     // it is committed into the task container.
     DashboardFragment taskFragment = DashboardFragment.newInstance(loginSession.getPrivateKey());
     taskFragment.setPlace("tournament");
     taskFragment.setOfferId(offerId);

     transaction.replace(R.id.tournamentTask, taskFragment);
     transaction.commit();
 }

 @Override
 protected void onCreate(Bundle savedInstanceState) {

     // Content transitions must be requested before super.onCreate and setContentView.
     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // enable content transitions
      getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

      // set enter and exit transitions
      getWindow().setEnterTransition(new Explode());
      getWindow().setExitTransition(new Explode());
     }

  super.onCreate(savedInstanceState);
  setContentView(R.layout.activity_tournament);
  Toolbar toolbar = findViewById(R.id.toolbar);
  setSupportActionBar(toolbar);


     ActionBar actionBar =  getSupportActionBar();
     actionBar.setDisplayHomeAsUpEnabled(true);

    loginSession = new LoginSession(this);
  costView = findViewById(R.id.cost);
  costBreakupList = findViewById(R.id.costBreakup);
  actionBtn = findViewById(R.id.actionBtn);
  helpBtn = findViewById(R.id.helpBtn);

  thumbnailView = findViewById(R.id.thumbnail);
  descriptionView = findViewById(R.id.description);
  startDateView = findViewById(R.id.startDate);
  endDateView = findViewById(R.id.endDate);
  rulesView = findViewById(R.id.rules);
  participateTextView = findViewById(R.id.participateText);
  actionBtnProgressBar = findViewById(R.id.actionBtnProgressBar);
  actionBtnTextView = findViewById(R.id.actionBtnText);
  maxWinnerCountView = findViewById(R.id.maxWinnerCount);
  helpContainer = findViewById(R.id.helpContainer);
  helpBtnTextView= findViewById(R.id.helpBtnText);
  helpTextView= findViewById(R.id.helpText);
  imageSlider= findViewById(R.id.imageSlider);
  // Starts with the button idle: text visible, spinner hidden, clickable.
  setParticipateLoading(false);
  // Placeholder model, replaced right away by the one from the intent.
  tournament = new Tournament();

  // Runs last because binding needs every view found above and loginSession.
  loadTournamentFromIntent();

 }

 /**
  * Make API request to join this tournament.
  */
 void participate(){
     // Loading blocks repeat taps. It is cleared as soon as a response body arrives, before that
     // body is parsed, or when the request fails.
     setParticipateLoading(true);
     final Map<String, String> params = new HashMap<>();
     // The tournament id goes in the form body through getParams, while the login key goes in the
     // URL query.
     params.put("tournamentId", tournament.getTournamentId());
     String url = "https://rewards.example/ajax/tournament.php?action=participate&__nonce=YOUR_NONCE&loginKey="+loginSession.getPrivateKey();
     StringRequest stringRequest = new StringRequest(Request.Method.POST, url
             , new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
       setParticipateLoading(false);
       try{
        JSONObject jsonObject = new JSONObject(response);
        // Only status 200 changes anything: the tournament is marked not allowed, its participate
        // text becomes the server's msg, and the screen rebinds, so the button now opens the
        // dialog. Other statuses leave the screen unchanged.
        int status = jsonObject.getInt("status");
        if(status==200){
         tournament.setAllowedToParticipate(false);
         tournament.setParticipateText(jsonObject.getString("msg"));
         bindTournament();
        }
       }catch (JSONException err){
        setParticipateLoading(false);
        err.printStackTrace();
       }

      }
     },
             new Response.ErrorListener() {

              @Override
              public void onErrorResponse(VolleyError error) {
               // Any network or HTTP failure just restores the button and logs the error.
               setParticipateLoading(false);
               // errors without a server response carry no response data
               if(error.networkResponse!=null)
                error.networkResponse.data.toString();
               error.printStackTrace();
              }
             }) {

      /**
       * Form parameters sent with the request.
       * */
      @Override
      protected Map<String, String> getParams() {
       // Returns the map built above, sent as form-encoded POST fields.
       params.toString();
       return params;
      }

     };
     RequestManager.getInstance(this).addToRequestQueue(stringRequest);
    }

 /**
  * Toggle loading state for participate button.
  * @param state Whether to show loading state
  */
    void setParticipateLoading(boolean state){
        // While loading, the spinner replaces the button text and the button stops accepting taps;
        // false restores both.
        if(state){
            actionBtnProgressBar.setVisibility(View.VISIBLE);
            actionBtnTextView.setVisibility(View.GONE);
            actionBtn.setClickable(false);
        }else{
            actionBtn.setClickable(true);
            actionBtnTextView.setVisibility(View.VISIBLE);
            actionBtnProgressBar.setVisibility(View.GONE);
        }
    }
 /**
  * Lists the tournament's cost breakup, one row per array element, each showing a label, an amount
  * and help text.
  */
 public class CostBreakupAdapter extends RecyclerView.Adapter<CostBreakupAdapter.CostBreakupViewHolder> {

  private Tournament.CostBreakup[] costBreakups;

  public CostBreakupAdapter(Tournament.CostBreakup[] costBreakups) {
   this.costBreakups = costBreakups;
  }

  @Override
  public void onBindViewHolder(CostBreakupViewHolder holder, int position) {
   // The holder keeps its row's item so bind can read it; a recycled holder is simply rebound with
   // its new item.
   holder.breakup = costBreakups[position];
   holder.bind();
  }

  @Override
  public CostBreakupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

   LayoutInflater inflater = LayoutInflater.from(parent.getContext());
   // Inflated with attachToRoot false because the RecyclerView attaches rows itself.
   View view = inflater.inflate(R.layout.cost_breakup_item, parent, false);

   return new CostBreakupViewHolder(view);
  }

  @Override
  public int getItemCount() {
   return costBreakups.length;
  }

  public class CostBreakupViewHolder extends RecyclerView.ViewHolder {

   private Tournament.CostBreakup breakup;
   private TextView labelView;
   private TextView amountView;

   private TextView helpTextView;

   public CostBreakupViewHolder(View itemView) {
    super(itemView);
    this.labelView = itemView.findViewById(R.id.label);
    this.amountView = itemView.findViewById(R.id.amount);
    this.helpTextView = itemView.findViewById(R.id.helpText);
   }

   public void bind(){
    this.labelView.setText(breakup.getLabel());
    this.amountView.setText(breakup.getAmount());
    this.helpTextView.setText(breakup.getHelpText());
   }


  }


 }
}
