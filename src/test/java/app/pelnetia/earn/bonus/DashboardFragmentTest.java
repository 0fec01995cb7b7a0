/*
 * Drives DashboardFragment in two ways: inside MainActivity's game zone, found by dashboardOf(),
 * and alone at a chosen place through showAt(). Offer lists are read through titles(), and
 * install() registers packages with the shadow package manager, which takes the matching offers
 * out of the lists. The tests cover the marquee and notice, the boxes shown for a missing sponsor
 * or phone, the lists of other places, the place surviving recreation, and where a row, its detail
 * and its buttons lead.
 */
package app.pelnetia.earn.bonus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import app.pelnetia.earn.Host;
import app.pelnetia.earn.MainActivity;
import app.pelnetia.earn.OfferActivity;
import app.pelnetia.earn.PhoneVerification;
import app.pelnetia.earn.R;
import app.pelnetia.earn.UpdateSponsor;
import app.pelnetia.earn.gamezone.GameZoneFragment;
import app.pelnetia.earn.gamezone.Player;
import app.pelnetia.earn.inc.LoginSession;
import app.pelnetia.earn.inc.layout.update_sponsor;
import app.pelnetia.earn.inc.layout.verify_phone;

@RunWith(RobolectricTestRunner.class)
public class DashboardFragmentTest {

    static void install(String packageName) {
        // A PackageInfo with its name and an ApplicationInfo is enough for the shadow package
        // manager to list the package as installed.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    static List<String> titles(View dashboard) {
        RecyclerView list = dashboard.findViewById(R.id.offerView);
        List<String> titles = new ArrayList<>();
        // Only attached rows are read, so titles() sees laid-out rows and returns an empty list
        // until the adapter's data is shown.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /** The game zone's first tab: the DashboardFragment at its default place. */
    static View dashboardOf(MainActivity activity) throws Exception {
        // A one-element array lets the await lambda return the view it finds.
        View[] dashboard = new View[1];
        Host.await(() -> {
            for (Fragment zone : activity.getSupportFragmentManager().getFragments()) {
                if (zone instanceof GameZoneFragment) {
                    // Only the game zone's direct children are searched, where the dashboard sits
                    // as the first tab.
                    for (Fragment child : zone.getChildFragmentManager().getFragments()) {
                        if (child instanceof DashboardFragment) {
                            dashboard[0] = child.getView();
                        }
                    }
                }
            }
            return dashboard[0] != null;
        });
        return dashboard[0];
    }

    static View showAt(String place, String offerId) throws Exception {
        // A bare AppCompatActivity hosts the fragment, so the dashboard is the only thing on the
        // screen.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DashboardFragment fragment = DashboardFragment.newInstance(new LoginSession(host).getPrivateKey());
        // Place and offer id are set before the fragment is added, so they are there when its view
        // is created.
        fragment.setPlace(place);
        fragment.setOfferId(offerId);
        // commitNow makes the view exist by the time it is returned.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment.getView();
    }

    @Test
    public void theGameZoneDashboardListsTheOffersNotYetInstalledWithTheMarqueeAndTheNotice() throws Exception {
        Player.signIn();
        // Installed before the screen opens, so the list is built without that package's offer and
        // two titles remain.
        install("example.news.reader");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View dashboard = dashboardOf(activity);
        TextView marquee = dashboard.findViewById(R.id.tournamentText);
        // The list and the marquee fill in separately, so the wait needs both.
        Host.await(() -> titles(dashboard).size() > 0 && marquee.length() > 0);

        assertEquals(List.of("Install Shopwise", "Daily survey"), titles(dashboard));
        assertTrue(marquee.getText().toString().startsWith("Live now: Weekly Cup · Daily Dash · Grand Prix"));
        TextView notice = dashboard.findViewById(R.id.notification).findViewById(R.id.text);
        Host.await(() -> notice.isShown());
        assertEquals("New: weekly tournaments with bigger prizes.", notice.getText().toString());
    }

    @Test
    public void withoutSponsorOrPhoneTheDashboardShowsBoxesThatOpenTheirScreens() throws Exception {
        Player.signIn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The boxes are siblings of the notification view, so its parent is the page that is
        // searched.
        ViewGroup page = (ViewGroup) dashboardOf(activity).findViewById(R.id.notification).getParent();
        int boxes = 0;
        for (int i = 0; i < page.getChildCount(); i++) {
            View box = page.getChildAt(i);
            // update_sponsor and verify_phone are the boxes' own view types; the page's other
            // children are skipped.
            if (box instanceof update_sponsor || box instanceof verify_phone) {
                assertTrue(box.findViewById(R.id.container).isShown());
                box.findViewById(R.id.actionBtn).performClick();
                Class<?> screen = box instanceof update_sponsor ? UpdateSponsor.class : PhoneVerification.class;
                // getNextStartedActivity removes what it returns, so each box's check sees only
                // its own start.
                assertEquals(screen.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
                boxes++;
            }
        }
        // Exactly two: one box for the missing sponsor and one for the missing phone.
        assertEquals(2, boxes);
    }

    @Test
    public void otherPlacesListTheirOwnOffersAndAnEmptyListShowsItsText() throws Exception {
        Player.signIn();
        View quizIntro = showAt("quizIntro", null);
        Host.await(() -> titles(quizIntro).size() > 0);
        assertEquals(List.of("Play Puzzle Pop"), titles(quizIntro));
        // Outside the game zone the marquee's container stays hidden.
        assertEquals(View.GONE, quizIntro.findViewById(R.id.tournamentTextContainer).getVisibility());

        // The tournament place also takes an offer id and lists an offer of its own.
        View tournament = showAt("tournament", "spring-sprint");
        Host.await(() -> titles(tournament).size() > 0);
        assertEquals(List.of("Open the app daily"), titles(tournament));

        // Installing the puzzle game takes the quiz intro's only offer out, so this third screen's
        // list is empty.
        install("example.game.puzzle");
        View empty = showAt("quizIntro", null);
        // The spinner hiding marks the end of loading; only then is the empty text checked.
        Host.await(() -> empty.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.taskCompletedText).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.offerView).getVisibility());
    }

    @Test
    public void aRecreatedScreenListsItsPlacesOffersAgain() throws Exception {
        Player.signIn();
        ActivityController<AppCompatActivity> screen = Robolectric.buildActivity(AppCompatActivity.class).setup();
        DashboardFragment fragment = DashboardFragment.newInstance(new LoginSession(screen.get()).getPrivateKey());
        fragment.setPlace("quizIntro");
        screen.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // As after a rotation: the screen saves its state, goes, and comes back from that state.
        Bundle saved = new Bundle();
        screen.pause().stop().saveInstanceState(saved).destroy();
        AppCompatActivity again = Robolectric.buildActivity(AppCompatActivity.class).setup(saved).get();
        // The restored fragment is a new instance made by the fragment manager, so its place must
        // come back from saved state, since setPlace is never called on it.
        View restored = again.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
        Host.await(() -> titles(restored).size() > 0);
        assertEquals(List.of("Play Puzzle Pop"), titles(restored));
    }

    @Test
    public void anOfferRowOpensItsDetailWhoseButtonsOpenTheOfferAndItsHelp() throws Exception {
        Player.signIn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View dashboard = dashboardOf(activity);
        Host.await(() -> titles(dashboard).size() > 0);
        RecyclerView list = dashboard.findViewById(R.id.offerView);
        // TalkBack's click on the list itself, outside its rows, opens nothing.
        list.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Unlike the list itself, a row opens the offer's detail; row 0 is the offer whose title
        // is checked below.
        list.getChildAt(0).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(OfferActivity.class.getName(), opened.getComponent().getClassName());

        // The detail is built from the very intent the row started, so its extras must carry the
        // offer.
        OfferActivity offer = Robolectric.buildActivity(OfferActivity.class, opened).setup().get();
        assertEquals("Install Shopwise", ((TextView) offer.findViewById(R.id.title)).getText().toString());
        offer.findViewById(R.id.btnAction).performClick();
        Intent install = shadowOf(offer).getNextStartedActivity();
        // The action button hands the offer's link to whatever handles a view intent.
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("https://rewards.example/go/shopwise", install.getDataString());

        // This offer has a help link, so the help row is shown and its button opens that link.
        assertEquals(View.VISIBLE, offer.findViewById(R.id.helpLayout).getVisibility());
        offer.findViewById(R.id.helpButton).performClick();
        assertEquals("https://rewards.example/help/shopwise", shadowOf(offer).getNextStartedActivity().getDataString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void anOfferRowReboundFromOneWithoutPayoutShowsThePayout() throws Exception {
        Player.signIn();
        View dashboard = dashboardOf(Robolectric.buildActivity(MainActivity.class).setup().get());
        Host.await(() -> titles(dashboard).contains("Daily survey"));
        RecyclerView list = dashboard.findViewById(R.id.offerView);
        // Raw adapter and holder types are used to bind outside the list, which is why the
        // unchecked warning is suppressed.
        RecyclerView.Adapter adapter = list.getAdapter();
        // One holder, made by hand with view type 0, is bound twice to act as a recycled row.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        // Positions come from the titles on screen, which follow the adapter's order.
        adapter.onBindViewHolder(holder, titles(dashboard).indexOf("Daily survey"));
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.payout).getVisibility());
        adapter.onBindViewHolder(holder, titles(dashboard).indexOf("Install Shopwise"));
        // A row bound after one without a payout must show its payout again, so binding has to set
        // the view back to VISIBLE and not only hide it.
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.payout).getVisibility());
    }
}
