/*
 * Checks TeamTabsFragment's three tabs against a new five-account sponsor tree built on the
 * backend before each test. The fragment is added to a bare AppCompatActivity with a login key.
 * Its child fragments are a ReferralFragment for the level groups and two ReferralListFragments,
 * told apart by their "type" argument, "team" or "sponsor". Helpers find these children, wait for
 * their lists to be filled from the server and read their totals and rows.
 */
package app.pelnetia.earn.referral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.pelnetia.earn.Host;
import app.pelnetia.earn.R;
import app.pelnetia.earn.ReferralFragment;
import app.pelnetia.earn.SupportActivity;
import app.pelnetia.earn.TeamTabsFragment;
import app.pelnetia.earn.inc.helper.ReferralListAdapter;
import backend.Accounts;
import backend.Backend;

/** The team screen's three tabs against the sponsor tree: root > a, b; a > c; c > d. */
@RunWith(RobolectricTestRunner.class)
public class TeamTest {
    /**
     * The counter is static, so it grows across the tests in one run. It puts a distinct number
     * into each tree's e-mail addresses and phone numbers, keeping them apart from accounts that
     * earlier tests made.
     */
    private static int tree;
    private Backend backend;
    private Accounts.Account root, a, b, c, d;
    private AppCompatActivity activity;
    private TeamTabsFragment tabs;

    @Before
    public void setUp() throws Exception {
        backend = Host.start();
        tree++;
        root = member("Root", null);
        a = member("Anil", root);
        b = member("Bela", root);
        c = member("Chen", a);
        d = member("Dara", c);
    }

    private Accounts.Account member(String name, Accounts.Account sponsor) {
        Accounts.Account account = backend.accounts.add(name, name.toLowerCase() + ".team" + tree + "@mail.test", "secret1");
        // The number is 98765 followed by five digits of tree * 10 + name length: tree 1 and a
        // four-letter name give 9876500014.
        account.phone = "98765" + String.format("%05d", tree * 10 + name.length());
        // An empty sponsor marks the top of the chain, and every other member names its sponsor by
        // username.
        account.sponsor = sponsor == null ? "" : sponsor.username;
        return account;
    }

    private void open(Accounts.Account user) {
        // newKey signs the user in on the backend, and the key goes to the fragment.
        open(backend.accounts.newKey(user));
    }

    /**
     * The key is taken as given, so a test can pass one the backend never issued.
     */
    private void open(String loginKey) {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        tabs = TeamTabsFragment.newInstance(loginKey);
        // commitNow attaches the fragment at once, and the idle runs the main-looper work its
        // start posted.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tabs).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void selectTab(int tab) {
        tabs.selectTab(tab);
        // 150 ms of clock lets the tab change's posted work run before a page is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }

    private Fragment child(Class<?> type, String listType) {
        for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
            // A null listType takes the first fragment of the class. Otherwise the fragment's
            // "type" argument must match.
            if (type.isInstance(f) && (listType == null || listType.equals(f.getArguments().getString("type")))) {
                return f;
            }
        }
        return null;
    }

    /** The list of a direct-team or sponsor tab once its answer has been shown. */
    private RecyclerView list(String listType) throws InterruptedException {
        // Waits until the page exists, has its view and has an adapter on its list. With a refused
        // key the adapter stays null, so this helper suits only accepted keys.
        Host.await(() -> {
            Fragment f = child(ReferralListFragment.class, listType);
            return f != null && f.getView() != null && ((RecyclerView) f.getView().findViewById(R.id.list)).getAdapter() != null;
        });
        return child(ReferralListFragment.class, listType).getView().findViewById(R.id.list);
    }

    private String total(String listType) {
        return ((TextView) child(ReferralListFragment.class, listType).getView().findViewById(R.id.total)).getText().toString();
    }

    private String row(RecyclerView list, int position) {
        // The position must already be laid out, or findViewHolderForAdapterPosition returns null.
        // The row text is the name view's text, a space, then the username view's text, which
        // shows the username after an @.
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) item.findViewById(R.id.name)).getText() + " " + ((TextView) item.findViewById(R.id.username)).getText();
    }

    @Test
    public void myTeamGroupsTheMembersByDepth() throws Exception {
        open(root);
        View page = child(ReferralFragment.class, null).getView();
        ExpandableListView levels = page.findViewById(R.id.lvExp);
        Host.await(() -> levels.getExpandableListAdapter() != null);

        ExpandableListAdapter adapter = levels.getExpandableListAdapter();
        assertEquals(View.VISIBLE, levels.getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.progressBar).getVisibility());
        assertEquals(3, adapter.getGroupCount());
        StringBuilder shown = new StringBuilder();
        for (int g = 0; g < 3; g++) {
            ReferralListAdapter.ReferralGroup group = (ReferralListAdapter.ReferralGroup) adapter.getGroup(g);
            shown.append(group.title).append(" (").append(group.count).append("):");
            for (int m = 0; m < adapter.getChildrenCount(g); m++) {
                shown.append(' ').append(((ReferralListAdapter.ReferralChild) adapter.getChild(g, m)).label);
            }
            shown.append("; ");
        }
        // Root's tree has three levels: a and b at level 1, c below a at level 2, and d below c at
        // level 3. Each group carries its member count.
        assertEquals("Level 1 (2): Anil Bela; Level 2 (1): Chen; Level 3 (1): Dara; ", shown.toString());

        // The view for group 1, row 0 is Chen's, and its value view holds the username.
        View member = adapter.getChildView(1, 0, true, null, levels);
        assertEquals(c.username, ((TextView) member.findViewById(R.id.value)).getText().toString());
    }

    @Test
    public void directTeamListsTheFirstLevelAndItsButtonsChatAndDial() throws Exception {
        open(root);
        // Tab 1 is the direct team: only root's own referrals, a and b, in that order.
        selectTab(1);
        RecyclerView list = list("team");

        assertEquals("2", total("team"));
        assertEquals("Anil @" + a.username, row(list, 0));
        assertEquals("Bela @" + b.username, row(list, 1));

        View item = list.findViewHolderForAdapterPosition(1).itemView;
        // The chat button opens SupportActivity in chatWithMember mode for that member's username.
        item.findViewById(R.id.whatsapp).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(SupportActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("chatWithMember", chat.getStringExtra("type"));
        assertEquals(b.username, chat.getStringExtra("username"));

        item.findViewById(R.id.phone).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent's data is the stored phone as it stands, with nothing added.
        assertEquals(b.phone, dial.getData().toString());
        // Where nothing can dial, the tap starts nothing and the list stays.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        item.findViewById(R.id.phone).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void sponsorsRunUpTheChainNearestFirst() throws Exception {
        open(d);
        // From d, the sponsor tab lists c, a and root: the nearest sponsor first, up to the
        // account with no sponsor.
        selectTab(2);
        RecyclerView list = list("sponsor");

        assertEquals("3", total("sponsor"));
        assertEquals("Chen @" + c.username, row(list, 0));
        assertEquals("Anil @" + a.username, row(list, 1));
        assertEquals("Root @" + root.username, row(list, 2));
    }

    @Test
    public void aSponsorPageShownAgainFetchesItsListAgain() throws Exception {
        open(c);
        selectTab(2);
        list("sponsor");
        Fragment sponsors = child(ReferralListFragment.class, "sponsor");
        // Moving to tab 0 drops the sponsor page's view while the fragment object is kept.
        selectTab(0);
        assertNull(sponsors.getView());

        // Cutting a off from root on the backend shortens c's chain to a alone. A total of 1 after
        // returning proves the list was fetched again rather than kept.
        a.sponsor = "";
        selectTab(2);
        View page = sponsors.getView();
        assertNotNull(page);
        list("sponsor");
        assertEquals("1", total("sponsor"));
        assertEquals(View.GONE, page.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void aRefusedKeyShowsNoTeam() throws Exception {
        // This key was never given out by the backend. Both pages stop their progress bars, the
        // level list stays hidden, the direct list gets no adapter and its total stays empty.
        open("stale-key");
        View page = child(ReferralFragment.class, null).getView();
        Fragment direct = child(ReferralListFragment.class, "team");
        Host.await(() -> page.findViewById(R.id.progressBar).getVisibility() == View.GONE
                && direct.getView().findViewById(R.id.progressBar).getVisibility() == View.GONE);

        assertEquals(View.GONE, page.findViewById(R.id.lvExp).getVisibility());
        assertNull(((RecyclerView) direct.getView().findViewById(R.id.list)).getAdapter());
        assertEquals("", total("team"));
    }
}
