/*
 * Hosts the team area as three tabs that share one loginKey: the referral level view, then two
 * ReferralListFragment lists created with "team" and "sponsor". It reuses the fragment_profile
 * layout for its viewpager and tablayout. The child fragments are built once in onCreate and put
 * into a new pager adapter each time the view is created, and selectTab switches tabs after a
 * delay.
 */
package app.pelnetia.earn;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.pelnetia.earn.referral.ReferralListFragment;
import app.pelnetia.earn.inc.helper.TabsPagerAdapter;

import com.google.android.material.tabs.TabLayout;

public class TeamTabsFragment extends Fragment {

    private int selectedTab;
    private TabLayout tabLayout;
    private String loginKey;
    private ReferralListFragment teamFragment, sponsorFragment;
    private ReferralFragment referralFragment;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            loginKey = getArguments().getString("loginKey");
        }

        // Both lists get the same loginKey and the same third argument, and differ only by the
        // second.
        teamFragment = ReferralListFragment.newInstance(loginKey, "team", 1);
        sponsorFragment = ReferralListFragment.newInstance(loginKey, "sponsor", 1);
        // The same instances survive view recreation because they are created here and not in
        // onCreateView.
        referralFragment = ReferralFragment.newInstance(loginKey);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile, container, false);

        ViewPager viewPager = v.findViewById(R.id.viewpager);
        tabLayout = v.findViewById(R.id.tablayout);
        tabLayout.setupWithViewPager(viewPager);

        TabsPagerAdapter adapter = new TabsPagerAdapter(getChildFragmentManager());
        // Tab indices follow the order of adding: 0 my team, 1 direct team, 2 sponsors.
        adapter.addFragment(referralFragment, getString(R.string.title_my_team));
        adapter.addFragment(teamFragment, getString(R.string.heading_direct_team));
        adapter.addFragment(sponsorFragment, getString(R.string.heading_sponsors));
        viewPager.setAdapter(adapter);

        return v;
    }

    public static TeamTabsFragment newInstance(String loginKey) {
        TeamTabsFragment fragment = new TeamTabsFragment();
        Bundle args = new Bundle();
        args.putString("loginKey", loginKey);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Selects the tab at value 100 ms later on the calling thread's looper; onCreateView must have
     * set tabLayout by then, and getTabAt returns null for an index outside 0 to 2.
     */
    public void selectTab(int value) {
        selectedTab = value;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                tabLayout.getTabAt(selectedTab).select();
            }
        }, 100);
    }


}
