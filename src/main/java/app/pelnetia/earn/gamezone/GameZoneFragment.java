package app.pelnetia.earn.gamezone;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.pelnetia.earn.R;
import app.pelnetia.earn.bonus.DashboardFragment;
import app.pelnetia.earn.inc.helper.TabsPagerAdapter;

import com.google.android.material.tabs.TabLayout;

public class GameZoneFragment extends Fragment {

    private TabLayout tabLayout;
    private String loginKey;
    private DashboardFragment dashboardFragment;
    private QuizFragment quizFragment;
    private GameListFragment gameListFragment;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            loginKey = getArguments().getString("loginKey");
        }

        dashboardFragment = DashboardFragment.newInstance(loginKey);
        quizFragment = QuizFragment.newInstance(loginKey);
        gameListFragment = GameListFragment.newInstance(loginKey);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_game_zone, container, false);

        ViewPager viewPager = view.findViewById(R.id.viewpager);
        tabLayout = view.findViewById(R.id.tablayout);
        tabLayout.setupWithViewPager(viewPager);

        TabsPagerAdapter adapter = new TabsPagerAdapter(getChildFragmentManager());
        adapter.addFragment(dashboardFragment, getString(R.string.title_gamezone_dashboard));
        adapter.addFragment(quizFragment, getString(R.string.title_gamezone_quiz));
        adapter.addFragment(gameListFragment, getString(R.string.title_gamezone_games));
        viewPager.setAdapter(adapter);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // MainActivity hands on the quiz screens' results (request 2) alone.
        quizFragment.onActivityResult(requestCode, resultCode, data);
    }

    public static GameZoneFragment newInstance(String loginKey) {
        GameZoneFragment fragment = new GameZoneFragment();
        Bundle args = new Bundle();
        args.putString("loginKey", loginKey);
        fragment.setArguments(args);
        return fragment;
    }

    public void selectTab(final int position) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                tabLayout.getTabAt(position).select();
            }
        }, 100);
    }

    public void onTutorialFinished() {
    }

    public interface GameZoneListener {
    }
}
