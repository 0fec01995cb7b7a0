/*
 * Hosts the profile area as three swipeable tabs, each a child fragment given the same loginKey.
 * The children are created once in onCreate and placed into a new TabsPagerAdapter each time the
 * view is built, in the order profile, Paytm, bank. selectTab lets a caller switch to a tab by
 * index after a short delay.
 */
package app.pelnetia.earn;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.pelnetia.earn.inc.helper.TabsPagerAdapter;
import app.pelnetia.earn.profile.BankDetailsFragment;
import app.pelnetia.earn.profile.PaytmDetailsFragment;
import app.pelnetia.earn.profile.ProfileEditFragment;

import com.google.android.material.tabs.TabLayout;

public class ProfileTabsFragment extends Fragment {

    /**
     * Index kept for the delayed selection made by selectTab.
     */
    private int selectedTab;
    private TabLayout tabLayout;
    private String loginKey;
    private ProfileEditFragment profileFragment;
    private PaytmDetailsFragment paytmFragment;
    private BankDetailsFragment bankFragment;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            loginKey = getArguments().getString("loginKey");
        }

        // Built here rather than in onCreateView so the same instances are reused when the view is
        // recreated; loginKey is null when no arguments were given.
        paytmFragment = PaytmDetailsFragment.newInstance(loginKey);
        profileFragment = ProfileEditFragment.newInstance(loginKey);
        bankFragment = BankDetailsFragment.newInstance(loginKey);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile, container, false);

        ViewPager viewPager = v.findViewById(R.id.viewpager);
        tabLayout = v.findViewById(R.id.tablayout);
        // Linked before the adapter is set; the TabLayout fills in its tabs when the ViewPager
        // receives the adapter.
        tabLayout.setupWithViewPager(viewPager);

        TabsPagerAdapter adapter = new TabsPagerAdapter(getChildFragmentManager());
        // The order of adding fixes the tab indices: 0 profile, 1 Paytm, 2 bank.
        adapter.addFragment(profileFragment, getString(R.string.prompt_profile_heading));
        adapter.addFragment(paytmFragment, getString(R.string.title_paytm));
        adapter.addFragment(bankFragment, getString(R.string.title_bank));
        viewPager.setAdapter(adapter);

        return v;
    }

    public static ProfileTabsFragment newInstance(String loginKey) {
        ProfileTabsFragment fragment = new ProfileTabsFragment();
        Bundle args = new Bundle();
        args.putString("loginKey", loginKey);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs the selection 100 ms later on the calling thread's looper, by which time onCreateView
     * must have assigned tabLayout. value must be 0, 1 or 2, because getTabAt returns null for any
     * other index.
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
