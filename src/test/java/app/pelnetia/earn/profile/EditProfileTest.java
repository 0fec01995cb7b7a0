/*
 * Drives the EditProfile activity under Robolectric against the signed-in backend: another user's
 * profile, following and unfollowing, and the own profile's location and photo upload. The
 * location and geocoder shadows decide what the own profile reports. Camera and fine location are
 * granted before every test so the screen does not stop at a permission request. Each test signs
 * in, adds or edits accounts on the backend, opens the screen with open and waits for the server's
 * answer before checking views.
 */
package app.pelnetia.earn.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.like.LikeButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.time.LocalDate;
import java.time.Period;

import app.pelnetia.earn.EditProfile;
import app.pelnetia.earn.Host;
import app.pelnetia.earn.ImagePickerActivity;
import app.pelnetia.earn.MainActivity;
import app.pelnetia.earn.R;
import app.pelnetia.earn.inc.UserDataStore;
import app.pelnetia.earn.inc.helper.PillAdapter;
import backend.Accounts;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Device.LastLocation.class, Device.Places.class})
public class EditProfileTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
    }

    /** EditProfile as a leaderboard row or the profile form opens it; null for the own profile. */
    private EditProfile open(String username) {
        Intent intent = new Intent(app, EditProfile.class);
        if (username != null) {
            intent.putExtra("username", username);
        }
        // setup runs the create, start and resume steps, so the returned screen is resumed and
        // laid out.
        return Robolectric.buildActivity(EditProfile.class, intent).setup().get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static PillAdapter pills(Activity screen) {
        return (PillAdapter) ((RecyclerView) screen.findViewById(R.id.pills)).getAdapter();
    }

    private static int age(String dob) {
        // Whole years between the birthday and today, which is the number the age pill should
        // show; a birthday still ahead this year counts one year fewer.
        return Period.between(LocalDate.parse(dob), LocalDate.now()).getYears();
    }

    @Test
    public void anotherUsersProfileShowsTheServersDataAndFollowingChangesTheCounts() throws Exception {
        SignedIn viewer = SignedIn.as("Vivek Iyer");
        // The nanoTime suffix keeps the email unique, so repeated runs against the same backend do
        // not collide with an existing account.
        Accounts.Account other = viewer.backend.accounts.add("Sunita Menon", "sunita" + System.nanoTime() + "@mail.test", "secret1");
        other.dob = "2000-03-01";
        other.balance = 1250.5;
        JsonObject task = new JsonObject();
        task.addProperty("offerId", "o1");
        task.addProperty("title", "Install the shop app");
        task.addProperty("thumbnail", "https://app-server.example/media/avatars/ocean.png");
        task.addProperty("payout", "20");
        other.completedTasks.add(task);

        EditProfile screen = open(other.username);
        // The name is the first sign that the server's profile has arrived; the checks after it
        // read the same answer.
        Host.await(() -> text(screen, R.id.name).equals("Sunita Menon"));
        assertEquals("ID: " + other.username, text(screen, R.id.username));
        assertEquals("0", text(screen, R.id.followers));
        // The balance of 1250.5 is expected with a thousands separator and two decimals.
        assertTrue(text(screen, R.id.earning).contains("1,250.50"));
        // This account has no location set, and exactly one pill is shown, the age.
        assertEquals(1, pills(screen).getItemCount());
        assertEquals(String.valueOf(age(other.dob)), pills(screen).pills.get(0).getText());
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.taskCompletedList)).getAdapter().getItemCount());

        LikeButton like = screen.findViewById(R.id.likeBtn);
        assertFalse(like.isLiked());
        // The follower count changes on the tap itself with no wait, while the follow reaches the
        // viewer's account only later, hence the await.
        like.performClick();
        assertEquals("1", text(screen, R.id.followers));
        Host.await(() -> viewer.account.follows.contains(other.username));

        // A fresh screen reads the follow back from the server: both the count and the liked state
        // come from it, and the own profile counts one followed user.
        EditProfile again = open(other.username);
        Host.await(() -> text(again, R.id.followers).equals("1"));
        LikeButton likeAgain = again.findViewById(R.id.likeBtn);
        assertTrue(likeAgain.isLiked());
        EditProfile own = open(null);
        Host.await(() -> text(own, R.id.following).equals("1"));

        // Unliking on the second screen undoes both the shown count and the stored follow.
        likeAgain.performClick();
        assertEquals("0", text(again, R.id.followers));
        Host.await(() -> viewer.account.follows.isEmpty());

        // The premium tasks link opens the main screen with a goto extra that names the section.
        SignedIn.tap(screen.findViewById(R.id.viewAllPremiumTasks));
        Intent main = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("premiumTask", main.getStringExtra("goto"));
    }

    @Test
    public void aFollowTappedBeforeTheProfileArrivesIsSent() throws Exception {
        SignedIn viewer = SignedIn.as("Kavya Rao");
        Accounts.Account other = viewer.backend.accounts.add("Arun Pillai", "arun" + System.nanoTime() + "@mail.test", "secret1");
        // The server answers no call while the test holds it, so the profile has not arrived at the tap.
        synchronized (viewer.backend) {
            ((LikeButton) open(other.username).findViewById(R.id.likeBtn)).performClick();
        }
        // Once the lock is released, the server handles the queued calls, and the follow tapped
        // before the profile loaded must still be recorded.
        Host.await(() -> viewer.account.follows.contains(other.username));
    }

    @Test
    public void theOwnProfileSendsTheLocationAndUploadsAPickedPhotoThatIsServedBack() throws Exception {
        String dob = SignedIn.birthdayAcrossLeapYear().toString();
        SignedIn me = SignedIn.as("Lata Pillai", account -> account.dob = dob);
        EditProfile screen = open(null);
        // The shadow geocoder's locality, admin area and country code are joined with commas into
        // the account's location, and the country code is also stored locally.
        Host.await(() -> me.account.location.equals("Kochi, Kerala, IN"));
        assertEquals("IN", new UserDataStore(app).getCountry());

        SignedIn.tap(screen.findViewById(R.id.img_plus));
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        // The option at index 1 of the photo dialog starts the image picker for a result, and the
        // picker then makes a gallery pick.
        options.getListView().performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ImagePickerActivity.class.getName(), pick.intent.getComponent().getClassName());

        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, pick.intent).setup().get();
        Intent gallery = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // The gallery result goes to the picker, which finishes with its own result code and
        // intent; the test relays them to the profile screen as the framework would.
        shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertTrue(picker.isFinishing());
        shadowOf(screen).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        Host.await(() -> me.account.avatar.startsWith("https://app-server.example/media/uploads/"));
        Host.await(() -> me.account.avatar.equals(new UserDataStore(app).getAvatar()));
        // The host part of the avatar URL is swapped for the backend address from a system
        // property, so the uploaded file can be fetched and its first two bytes checked.
        try (InputStream served = new URL(me.account.avatar.replace("https://app-server.example", System.getProperty("backend.url"))).openStream()) {
            byte[] head = served.readNBytes(2);
            assertEquals((byte) 0xFF, head[0]);
            assertEquals((byte) 0xD8, head[1]);
        }

        EditProfile again = open(null);
        ImageView photo = again.findViewById(R.id.img_profile);
        // A reopened screen loads the served photo and decodes it into the image view.
        Host.await(() -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap() != null
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 100);
        // With a location set, the own profile shows two pills: location first, age second.
        Host.await(() -> pills(again).getItemCount() == 2);
        assertEquals("Kochi, Kerala, IN", pills(again).pills.get(0).getText());
        assertEquals(String.valueOf(age(dob)), pills(again).pills.get(1).getText());
    }
}
