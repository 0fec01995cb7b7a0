/*
 * Signs in an account, opens ReferActivity and taps the referral code, which shows the username.
 * The code lands on the clipboard, a "Copied:" toast names it, and a share chooser starts around
 * an ACTION_SEND intent.
 */
package app.pelnetia.earn.referral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.pelnetia.earn.R;
import app.pelnetia.earn.ReferActivity;
import app.pelnetia.earn.profile.SignedIn;
import backend.Accounts;

@RunWith(RobolectricTestRunner.class)
public class ReferTest {

    @Test
    public void tappingTheCodeCopiesItAndSharesTheReferralLink() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Accounts.Account account = SignedIn.as("Ravi Kumar").account;

        ReferActivity activity = Robolectric.buildActivity(ReferActivity.class).setup().get();
        TextView code = activity.findViewById(R.id.referralCode);
        assertEquals(account.username, code.getText().toString());

        code.performClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(account.username, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied: " + account.username, ShadowToast.getTextOfLatestToast());
        // The chooser is the next activity started after the tap, and the send intent inside it is
        // in EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The share text carries the code between asterisks and ends with the account's referral
        // link, built from its username.
        assertTrue(text, text.endsWith("https://rewards.example/refer/" + account.username));
        assertTrue(text, text.contains("*" + account.username + "*"));
    }
}
