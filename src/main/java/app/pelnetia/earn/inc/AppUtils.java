/*
 * Static helpers shared by the app's screens: simple input checks, HTML and time formatting, color
 * and pixel math, clipboard and share intents, a list of installed non-system apps, and a push
 * token upload. The methods keep no shared state and can be called in any order. registerPushToken
 * is the only asynchronous path. It reads the advertising ID off the main thread, then builds a
 * form of device fields on the main thread and queues a POST whose reply is ignored.
 */
package app.pelnetia.earn.inc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import app.pelnetia.earn.R;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Helper functions used across the app.
 */
public class AppUtils {
  public static int[] getThemeColors(Context context) {

    // The order is fixed: white at index 0, then the light primary color, then the two gradient
    // colors from resources.
    return new int[]{
        Color.WHITE,
        context.getResources().getColor(R.color.colorPrimaryLight),
        context.getResources().getColor(R.color.GradientPrimary),
        context.getResources().getColor(R.color.GradientPrimaryDark)
    };

  }

  public static boolean isEmail(String email) {
    // Only checks for an '@' anywhere, so "a@" passes, and a null argument throws.
    return email.contains("@");
  }

  public static boolean isLongEnough(String text) {
    // True for five or more characters, so "abcd" fails and "abcde" passes; a null argument
    // throws.
    return text.length() > 4;
  }

  public static CharSequence formatHtml(String html) {
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      CharSequence charSequence = Html.fromHtml(html);
      // Keeps the first n characters, where n is the trimmed length, which drops trailing
      // whitespace such as newlines after block tags; for example "Hi\n\n" has length 4, trims to
      // 2, and yields "Hi".
      return charSequence.subSequence(0, charSequence.toString().trim().length());
    } else {
      return Html.fromHtml(html);
    }
  }

  @SuppressWarnings("deprecation")
  public static void copyToClipboard(Context context, String text) {
    int sdk = android.os.Build.VERSION.SDK_INT;
    // Before Honeycomb only the old text clipboard exists; newer devices get a ClipData labelled
    // "Copied Text".
    if (sdk < android.os.Build.VERSION_CODES.HONEYCOMB) {
      android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context
              .getSystemService(Context.CLIPBOARD_SERVICE);
      clipboard.setText(text);
    } else {
      android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
              .getSystemService(Context.CLIPBOARD_SERVICE);
      android.content.ClipData clip = android.content.ClipData
              .newPlainText("Copied Text", text);
      clipboard.setPrimaryClip(clip);
    }
  }

  public static Boolean isActivityFinishing(Context context){
    try {
      // A Context that is not an Activity fails this cast, and the catch reports false instead of
      // throwing.
      Activity activity = (Activity) context;
      return activity.isFinishing();
    } catch (Exception e) {
      return false;
    }
  }

  public static float dpToPx(float valueInDp, Context context) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    // Scales by screen density; on a density-2.0 screen, 8dp becomes 16px.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
  }

  public static int randomColor() {
    Random mRandom = new Random();
    // Each channel is drawn from 0 to 255 inclusive, and Color.rgb makes the result fully opaque.
    int R = mRandom.nextInt(256);
    int G = mRandom.nextInt(256);
    int B = mRandom.nextInt(256);
    return Color.rgb(R,G,B);
  }

  public static ArrayList<String> getNonSystemPackages(Context context) {
    PackageManager packageManager = context.getPackageManager();
    List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);
    ArrayList<String> packages = new ArrayList<>();

    for (int i = 0; i < packageInfoList.size(); i++) {
      PackageInfo packageInfo = packageInfoList.get(i);

      // Apps carrying the system flag, including updated system apps, are left out; names keep
      // PackageManager's order.
      if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
        packages.add(packageInfo.packageName);
      }
    }
    return packages;
  }

  public static int getContrastColor(int color){
    // Weighted brightness with integer division: pure red gives 76245/1000 = 76, so white is
    // returned, while yellow gives (76245 + 149685)/1000 = 225, so black is returned.
    double y = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
    return y >= 128 ? Color.BLACK : Color.WHITE;
  }

  public static void shareInviteLink(String inviteLink,Context context){
    Intent sharingIntent = new Intent();
    sharingIntent.setAction(Intent.ACTION_SEND);
    // The invite code shown is the link's last path segment, so a link ending in /ABC12 shows the
    // code ABC12.
    sharingIntent.putExtra(Intent.EXTRA_TEXT,"PointsPal - An App which will help you get Money for Free. Use my Invite code *"+ Uri.parse(inviteLink).getLastPathSegment() +"*.\n After Unlocking the app, you will get 1000 Points in your wallet. \n\n Download Link: "+inviteLink);
    // NEW_TASK lets startActivity work from a non-Activity context; the chooser needs the same
    // flag because it is the intent actually started.
    sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    sharingIntent.setType("text/plain");
    Intent shareIntent = Intent.createChooser(sharingIntent,
            context.getApplicationContext().getResources().getText(R.string.send_to));
    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(shareIntent);
  }

  public static String formatTimeAgo(long time) {
    // time is in epoch seconds, so the clock is divided by 1000 here and time is multiplied by
    // 1000 when building a Date.
    long timeDifferent = (System.currentTimeMillis() / 1000) - time;
    long seconds = TimeUnit.SECONDS.toSeconds(timeDifferent);
    long hours = TimeUnit.SECONDS.toHours(timeDifferent);
    long days = TimeUnit.SECONDS.toDays(timeDifferent);
    SimpleDateFormat formatter;
    // Values are truncated, which gives these bands: up to 60 seconds, and any future time, shows
    // "Now"; under 25 hours shows the clock time; 25 to under 48 hours shows "Yesterday"; anything
    // older shows the date. For example, 30 hours ago gives hours 30 and days 1, so "Yesterday".
    if (seconds <= 60) {
      return "Now";
    }else if (hours <= 24) {
      formatter = new SimpleDateFormat("hh:mm", Locale.getDefault());
      // Times are formatted in a fixed GMT+5:30 zone, not the device's zone.
      formatter.setTimeZone(TimeZone.getTimeZone("GMT+5:30"));
      return formatter.format(new Date(time * 1000L));
    }else if(days > 0 && days < 2){
      return "Yesterday";
    }else {
      formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
      formatter.setTimeZone(TimeZone.getTimeZone("GMT+5:30"));
      return formatter.format(new Date(time * 1000L));
    }
  }

  // Reads the advertising ID in the background, then registers the push token and device details with the server.
  public static void registerPushToken(Context context, String token) {
    // The advertising ID lookup blocks, so it runs in doInBackground; onPostExecute then gets its
    // result on the main thread.
    new AsyncTask<Void, Void, String>() {
      @Override
      protected String doInBackground(Void... params) {
        AdvertisingIdClient.Info adInfo = null;
        try {
          // Any failure is only logged and leaves adInfo null.
          adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (GooglePlayServicesNotAvailableException e) {
          e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
          e.printStackTrace();
        } catch (Exception e) {
          e.printStackTrace();
        }
        String id = "";
        // When the lookup failed, adInfo is null; the exception is caught and gaid stays empty.
        try {
          id = adInfo.getId();
        } catch (Exception e) {
          e.printStackTrace();
        }
        return id;
      }

      @Override
      protected void onPostExecute(final String gaid) {
        try {
          final LoginSession loginSession = new LoginSession(context);
          Map<String, String> request = new HashMap<>();
          final String model = Build.MODEL;
          final String brand = Build.BRAND;
          final String manufacturer = Build.MANUFACTURER;
          request.put("token", token);
          request.put("deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
          request.put("gaid", gaid);
          request.put("deviceModel", model);
          request.put("serviceName", "phone");
          request.put("manufacturer", manufacturer);
          request.put("brand", brand);
          request.put("appVersion", context.getResources().getString(R.string.version));
          request.put("appName", context.getResources().getString(R.string.app_name));
          // The stored session's login key goes in the query string; the device fields travel in
          // the form body.
          String url = "https://points-service.example/ajax/notification.php?__nonce=YOUR_NONCE&action=tokenRegister&loginKey=" + loginSession.getPrivateKey();
          // Both listeners are empty, so success and failure are ignored and nothing retries.
          StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
          }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }}){
            @Override
            public Map<String, String> getHeaders() {
              Map<String, String> params = new HashMap<String, String>();
              params.put("Content-Type", "application/x-www-form-urlencoded");
              return params;
            }
            @Override
            protected Map<String, String> getParams() {
              // Volley encodes this map as the url-encoded POST body, matching the Content-Type
              // header above.
              return  request;
            }
          };
          RequestManager.getInstance(context).addToRequestQueue(stringRequest);
        } catch (Exception e) {
          e.printStackTrace();
        }


      }
    }.execute();
  }


}
