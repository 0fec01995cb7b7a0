/*
 * Robolectric shadows and a content provider give the profile screens fixed answers for the last
 * known location, the address found for it and the phone's contacts. The tests register the two
 * shadows through @Config and install the provider under the contacts authority, filling its
 * static rows before a screen queries them. The geocoder hands back the coordinates it receives,
 * so the address always carries the point the location client reported.
 */
package app.pelnetia.earn.profile;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.provider.ContactsContract;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The phone's own services the profile screens use, as a device with them would answer. */
final class Device {

    /** Google Play services' last known location: a point in Kochi. */
    @Implements(FusedLocationProviderClient.class)
    public static class LastLocation {
        /**
         * Tasks.forResult returns a task that is already complete, so listeners the screen
         * attaches get the location without waiting on any other work.
         */
        @Implementation
        public Task<Location> getLastLocation() {
            Location location = new Location("fused");
            location.setLatitude(9.9312);
            location.setLongitude(76.2673);
            return Tasks.forResult(location);
        }
    }

    /** The platform geocoder: the address of that point. */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * Returning true lets code that checks whether a geocoder exists go on to ask for an
         * address.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * The max argument is ignored: the list always holds exactly one address, and it carries
         * the latitude and longitude it was asked about.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "MG Road, Kochi, Kerala 682016");
            address.setLocality("Kochi");
            address.setAdminArea("Kerala");
            address.setCountryCode("IN");
            address.setPostalCode("682016");
            address.setFeatureName("MG Road");
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            return Collections.singletonList(address);
        }
    }

    /** The contacts provider, holding the given {name, number} rows. */
    public static class Contacts extends ContentProvider {
        /**
         * Static so tests can fill it without holding the provider instance; it outlives each
         * test, so the test setup clears it. Each entry is {display name, number}.
         */
        static final List<String[]> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Selection, arguments and sort order are ignored: every row is returned in list order,
         * with columns in the caller's projection order. The projection must be non-null because
         * the row width comes from it. Example: with projection {_ID, NUMBER}, the entry at index
         * 2 becomes {3, its number}, and any other requested column is null.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < rows.size(); i++) {
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    switch (projection[c]) {
                        case ContactsContract.CommonDataKinds.Phone._ID: row[c] = i + 1; break;
                        case ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME: row[c] = rows.get(i)[0]; break;
                        case ContactsContract.CommonDataKinds.Phone.NUMBER: row[c] = rows.get(i)[1]; break;
                        default: row[c] = null;
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
