/*
 * Shows VideoAcademyFragment in a WalletHost for a signed-in account and follows it from the
 * loading shimmer to its three rows. A row's tap then either starts the player's intent, where the
 * package manager can resolve it, or shows a dialog and starts nothing. Robolectric gives each
 * test a fresh application, so the resolve info added in the first test never reaches the second.
 */
package app.pelnetia.earn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.pelnetia.earn.fragments.WalletHost;

import com.google.android.youtube.player.YouTubeStandalonePlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.Accounts;

/** The video academy against video.php: the shimmer while loading, the list, and a video's tap. */
@RunWith(RobolectricTestRunner.class)
public class VideoAcademyFragmentTest {

    @Test
    public void videosLoadUnderTheShimmerAndATapGoesToTheYouTubePlayer() throws Exception {
        Accounts.Account account = WalletHost.signIn();
        VideoAcademyFragment fragment = VideoAcademyFragment.newInstance(account.key);
        WalletHost host = WalletHost.show(fragment);
        View shimmer = fragment.getView().findViewById(R.id.parentShimmerLayout);
        RecyclerView list = fragment.getView().findViewById(R.id.list);
        // Read straight after showing, before the list's answer has arrived, so the shimmer must
        // still be up.
        assertEquals(View.VISIBLE, shimmer.getVisibility());

        // Rows are read by child index, so the wait needs at least two rows laid out, not only
        // three items in the adapter.
        Host.await(() -> list.getAdapter().getItemCount() == 3 && list.getChildCount() > 1);
        assertEquals(View.GONE, shimmer.getVisibility());
        assertNotNull(Host.find(list.getChildAt(1), "How withdrawals work"));

        // Where the YouTube app answers the player's intent, the video goes to it.
        Intent player = YouTubeStandalonePlayer.createVideoIntent(host, "", "vid-withdraw", 0, true, false);
        ResolveInfo youtube = new ResolveInfo();
        youtube.activityInfo = new ActivityInfo();
        youtube.activityInfo.packageName = "com.google.android.youtube";
        youtube.activityInfo.name = "StandalonePlayerActivity";
        // Registering this package as the handler of exactly the player's intent makes it
        // resolvable, as on a device with the YouTube app.
        shadowOf(host.getPackageManager()).addResolveInfoForIntent(player, youtube);
        list.getChildAt(1).performClick();
        Intent started = shadowOf(host).getNextStartedActivity();
        // The started intent carries the id the resolvable intent was built with, so the tapped
        // second row is the one for that video.
        assertEquals("vid-withdraw", started.getStringExtra("video_id"));
    }

    @Test
    public void withoutTheYouTubeAppATapShowsTheServiceMissingDialog() throws Exception {
        Accounts.Account account = WalletHost.signIn();
        VideoAcademyFragment fragment = VideoAcademyFragment.newInstance(account.key);
        WalletHost host = WalletHost.show(fragment);
        RecyclerView list = fragment.getView().findViewById(R.id.list);
        Host.await(() -> list.getAdapter().getItemCount() == 3 && list.getChildCount() > 1);

        // Here the player's intent resolves to nothing, so the tap must stop at the dialog.
        list.getChildAt(0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(host).getNextStartedActivity());
    }
}
