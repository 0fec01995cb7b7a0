/*
 * Shows two tabs for one login key: a wallet fragment of the same simple name from the fragments
 * package, and an invoice list. onCreate reads the key and builds both child fragments once.
 * onCreateView links a TabLayout to a ViewPager and registers both children with a
 * TabsPagerAdapter, using titles from string resources.
 */
package app.pelnetia.earn;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.pelnetia.earn.fragments.InvoiceListFragment;
import app.pelnetia.earn.inc.helper.TabsPagerAdapter;

import com.google.android.material.tabs.TabLayout;

public class WalletFragment extends Fragment {

    private String loginKey;
    private TabLayout tabLayout;
    /**
     * Fully qualified because it shares its simple name with this class.
     */
    private app.pelnetia.earn.fragments.WalletFragment ticketsFragment;
    private InvoiceListFragment invoicesFragment;

    /**
     * Puts the key into the arguments so onCreate can read it, including when the fragment is
     * recreated.
     */
    public static app.pelnetia.earn.WalletFragment newInstance(String loginKey) {
        app.pelnetia.earn.WalletFragment fragment = new app.pelnetia.earn.WalletFragment();
        Bundle args = new Bundle();
        args.putString("loginKey", loginKey);
        fragment.setArguments(args);
        return fragment;
    }

    public WalletFragment() {
        // Required empty public constructor
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            loginKey = getArguments().getString("loginKey");
        }

        // Built in onCreate rather than onCreateView, so the same child instances are reused when
        // the view is recreated.
        ticketsFragment = app.pelnetia.earn.fragments.WalletFragment.newInstance(loginKey);
        invoicesFragment = InvoiceListFragment.newInstance(loginKey,1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
            // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_wallet, container, false);

        tabLayout = view.findViewById(R.id.tablayout);
        ViewPager viewPager = view.findViewById(R.id.viewpager);
        // Uses the child fragment manager so both pages are nested under this fragment's
        // lifecycle.
        TabsPagerAdapter adapter= new TabsPagerAdapter(getChildFragmentManager());
        // The tabs follow the pager's adapter, which is set a few lines below.
        tabLayout.setupWithViewPager(viewPager);

        // Tab order follows the order of addFragment calls: tickets first, then invoices.
        adapter.addFragment(ticketsFragment, getString(R.string.title_wallet_tickets));
        adapter.addFragment(invoicesFragment, getString(R.string.title_invoice));

        viewPager.setAdapter(adapter);

        return view;
    }
}
