package app.pelnetia.earn.inc.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.pelnetia.earn.inc.LoginSession;
import app.pelnetia.earn.inc.RequestManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stores at most one activity row per local calendar day and uploads that row when it is stored.
 */
public class ActivityLogDatabase extends SQLiteOpenHelper {
    private Context context;
    public ActivityLogDatabase(Context context) {
        super(context, "hellocashActiveZone", null, 1);
        this.context = context;
    }

    public void logActivity(String activity){
        // Uses the device's time zone, so "today" follows the device clock, and ASCII digits
        // whatever the locale, so the day matches countForDay's check and the server reads it.
        String currentDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // Once any row exists for today, later calls store and upload nothing, whatever their
        // activity.
        if(countForDay(currentDate) > 0){
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("day",currentDate);
        cv.put("activity",activity);
        SQLiteDatabase db = this.getWritableDatabase();
        db.insert("activity",null,cv);
        uploadActivity(activity,currentDate);
    }
    public long countForDay(String dateInString){
        SQLiteDatabase db = this.getReadableDatabase();
        // The argument must be in yyyy-MM-dd form to match the strftime result of the stored day.
        return DatabaseUtils.queryNumEntries(db,"activity","strftime('%Y-%m-%d', day)=?",new String[] {dateInString});
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        // create table
        db.execSQL("CREATE TABLE activity(activityId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, day VARCHAR, activity VARCHAR);");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change discards every logged day and recreates the table.
        String[] tables = {"activity"};
        for (String table : tables) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);

    }

    /**
     * Sends the activity and date as POST form fields. A failed upload deletes that day's row, so
     * the next logActivity stores and uploads it again; any reply (a day already counted, say)
     * keeps it.
     */
    public void uploadActivity(String activity,String date) {
        HashMap<String,String> parameters= new HashMap<>();
        parameters.put("activity",activity);
        parameters.put("dateTime",date);

        String url="https://api.example/ajax/activeZone.php?action=add&__nonce=YOUR_NONCE&loginKey="+ new LoginSession(context).getPrivateKey();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(final String response) {
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                getWritableDatabase().delete("activity", "day=?", new String[]{date});
            }
        })
        {

            @Override
            protected Map<String, String> getParams() {

                //Adding parameters to request
                return parameters;
            }

        };

        RequestManager.getInstance(context).addToRequestQueue(strReq);
    }
    /**
     * Row count for today's local date; only 0 or 1 when rows arrive only through logActivity.
     */
    public long countToday(){
        String currentDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        return countForDay(currentDate);
    }
}
