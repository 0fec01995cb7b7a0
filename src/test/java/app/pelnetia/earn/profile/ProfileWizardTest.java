/*
 * Walks the sign-up wizard through UpdateGender, UploadAvatar and UpdateDateOfBirth to
 * InviteFriends, checking that each choice reaches the server and UserDataStore. next waits for
 * the intent a step starts and builds the next activity from it, so the steps run in the order the
 * app launches them. Native graphics mode lets avatar images decode to bitmaps whose widths are
 * checked. Other tests cover a camera photo upload, a date picked under an Arabic locale, and each
 * step refusing to go on without its choice.
 */
package app.pelnetia.earn.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.time.Period;
import java.util.Locale;

import app.pelnetia.earn.Host;
import app.pelnetia.earn.ImagePickerActivity;
import app.pelnetia.earn.R;
import app.pelnetia.earn.inc.UserDataStore;
import app.pelnetia.earn.inc.helper.PillAdapter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileWizardTest {
    /**
     * The URL of the avatar at grid position 2, which the first test expects the account and the
     * store to hold after it is picked.
     */
    private static final String OCEAN = "https://app-server.example/media/avatars/ocean.png";
    private final Application app = RuntimeEnvironment.getApplication();

    /** The screen the activity started, built from its intent. */
    private static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        // A one-element array lets the lambda keep the found intent, because a lambda can only
        // capture effectively final locals.
        Intent[] started = new Intent[1];
        Host.await(() -> (started[0] = SignedIn.started(from, type)) != null);
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    /**
     * True only when the view holds a decoded bitmap of the given width; any other drawable, or
     * none, gives false.
     */
    private static boolean showsBitmap(ImageView view, int width) {
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == width;
    }

    private static View tile(UploadAvatar screen, int position) {
        RecyclerView grid = screen.findViewById(R.id.list);
        // The settle lets the grid lay out, since a view holder exists for a position only after
        // layout.
        SignedIn.settle();
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void pickDate(Activity screen, LocalDate date) {
        screen.findViewById(R.id.dob).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // LocalDate months run from 1 to 12 and DatePicker months from 0 to 11, hence the minus
        // one.
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignedIn.settle();
    }

    private static String agePill(Activity screen) {
        PillAdapter pills = (PillAdapter) ((RecyclerView) screen.findViewById(R.id.list)).getAdapter();
        // The date of birth step shows exactly one pill, the age.
        assertEquals(1, pills.getItemCount());
        return pills.pills.get(0).getText();
    }

    @Test
    public void genderThenAPresetAvatarThenTheDateOfBirthLeadToInviteFriends() throws Exception {
        SignedIn me = SignedIn.as("Neha Joshi");
        UserDataStore stored = new UserDataStore(app);

        UpdateGender gender = Robolectric.buildActivity(UpdateGender.class).setup().get();
        gender.findViewById(R.id.female).performClick();
        gender.findViewById(R.id.continueBtn).performClick();
        UploadAvatar avatar = next(gender, UploadAvatar.class);
        assertEquals("Female", me.account.gender);
        assertEquals("Female", stored.getGender());

        RecyclerView grid = avatar.findViewById(R.id.list);
        // The grid holds eight entries once the server's list arrives.
        Host.await(() -> grid.getAdapter().getItemCount() == 8);
        View ocean = tile(avatar, 2);
        // The tile's thumbnail must be loaded before the tap, so the selected avatar preview can
        // show the same image at the same width.
        Host.await(() -> showsBitmap(ocean.findViewById(R.id.thumbnail), 96));
        ocean.performClick();
        Host.await(() -> showsBitmap(avatar.findViewById(R.id.avatar), 96));
        // Continue saves the chosen avatar; the account and the store are checked once the next
        // step has started.
        avatar.findViewById(R.id.continueBtn).performClick();
        UpdateDateOfBirth dob = next(avatar, UpdateDateOfBirth.class);
        assertEquals(OCEAN, me.account.avatar);
        assertEquals(OCEAN, stored.getAvatar());

        assertEquals("Neha Joshi", ((TextView) dob.findViewById(R.id.name)).getText().toString());
        LocalDate birth = SignedIn.birthdayAcrossLeapYear();
        pickDate(dob, birth);
        // The age pill shows whole years from the picked birthday to today.
        assertEquals(String.valueOf(Period.between(birth, LocalDate.now()).getYears()), agePill(dob));
        SignedIn.tap(dob.findViewById(R.id.continueBtn));
        // The congratulation panel appears once the server accepts the date, and only then are the
        // account and the store checked.
        Host.await(() -> dob.findViewById(R.id.congrat_container).getVisibility() == View.VISIBLE);
        assertEquals(birth.toString(), me.account.dob);
        assertEquals(birth.toString(), stored.getDob());

        SignedIn.tap(dob.findViewById(R.id.start));
        next(dob, InviteFriends.class);
        // Starting the invite step also finishes the date of birth screen.
        assertTrue(dob.isFinishing());
    }

    @Test
    public void aDateOfBirthPickedInArabicIsSentInPlainDigits() throws Exception {
        SignedIn me = SignedIn.as("Omar Haddad");
        Locale before = Locale.getDefault();
        // The date is picked under an Arabic default locale, and the account must still get it in
        // ASCII digits with a two-digit month and day. The old locale is restored in finally so
        // later tests are not affected.
        Locale.setDefault(new Locale("ar"));
        try {
            UpdateDateOfBirth dob = Robolectric.buildActivity(UpdateDateOfBirth.class).setup().get();
            pickDate(dob, LocalDate.of(1990, 3, 5));
            SignedIn.tap(dob.findViewById(R.id.continueBtn));
            Host.await(() -> dob.findViewById(R.id.congrat_container).getVisibility() == View.VISIBLE);
            assertEquals("1990-03-05", me.account.dob);
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void aPhotoFromTheCameraIsUploadedAndBecomesTheAvatar() throws Exception {
        // Camera permission is granted so the camera option does not stop at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        SignedIn me = SignedIn.as("Tara Bose");
        UploadAvatar avatar = Robolectric.buildActivity(UploadAvatar.class).setup().get();
        Host.await(() -> ((RecyclerView) avatar.findViewById(R.id.list)).getAdapter().getItemCount() == 8);

        // Tile 0 opens the photo source dialog, where item 0 is the camera.
        tile(avatar, 0).performClick();
        SignedIn.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult pick = shadowOf(avatar).getNextStartedActivityForResult();
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, pick.intent).setup().get();
        Intent camera = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(0x33, 0x99, 0x66));
        // The picker reads the photo from this cache file after the capture, so the test writes a
        // JPEG there before it delivers an OK result with no data intent.
        try (FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(), "image_picker/camera.jpg"))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(picker).receiveResult(camera, Activity.RESULT_OK, null);
        // The picker's result is relayed to the avatar screen, which uploads the photo.
        shadowOf(avatar).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        UserDataStore stored = new UserDataStore(app);
        Host.await(() -> stored.getAvatar().startsWith("https://app-server.example/media/uploads/"));
        // The uploaded photo is added to the grid, which then holds nine entries.
        Host.await(() -> ((RecyclerView) avatar.findViewById(R.id.list)).getAdapter().getItemCount() == 9);
        String uploaded = stored.getAvatar();
        SignedIn.settle();
        // Continue sends the uploaded URL as the avatar; the account is checked once the next step
        // has started.
        avatar.findViewById(R.id.continueBtn).performClick();
        next(avatar, UpdateDateOfBirth.class);
        assertEquals(uploaded, me.account.avatar);
    }

    @Test
    public void eachStepRefusesToGoOnWithoutItsChoice() throws Exception {
        SignedIn me = SignedIn.as("Uma Roy");
        UpdateGender gender = Robolectric.buildActivity(UpdateGender.class).setup().get();
        gender.findViewById(R.id.continueBtn).performClick();
        SignedIn.settle();
        // Without a choice, each step shows its own error string as a toast.
        assertEquals(app.getString(R.string.error_select_gender), ShadowToast.getTextOfLatestToast());

        UploadAvatar avatar = Robolectric.buildActivity(UploadAvatar.class).setup().get();
        avatar.findViewById(R.id.continueBtn).performClick();
        SignedIn.settle();
        assertEquals(app.getString(R.string.error_select_avatar), ShadowToast.getTextOfLatestToast());

        UpdateDateOfBirth dob = Robolectric.buildActivity(UpdateDateOfBirth.class).setup().get();
        SignedIn.tap(dob.findViewById(R.id.continueBtn));
        assertEquals(app.getString(R.string.error_select_dob), ShadowToast.getTextOfLatestToast());
        // A date a year ahead brings the server's refusal message as a toast.
        pickDate(dob, LocalDate.now().plusYears(1));
        SignedIn.tap(dob.findViewById(R.id.continueBtn));
        Host.await(() -> "Enter a valid date of birth.".equals(ShadowToast.getTextOfLatestToast()));
        // Nothing was saved: gender, avatar and birth date stay empty on the account, and the
        // congratulation panel stays hidden.
        assertTrue(me.account.gender.isEmpty() && me.account.avatar.isEmpty() && me.account.dob.isEmpty());
        assertEquals(View.GONE, dob.findViewById(R.id.congrat_container).getVisibility());
    }
}
