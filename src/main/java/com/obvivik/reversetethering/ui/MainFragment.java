/*
 * Holds a two-tab pager: page 0 shows instructions and page 1 shows status, with tab titles from
 * string resources. Page requests from the activity go into pendingPage and are also applied
 * directly if the pager exists. Each new view moves the pager to pendingPage after a 100 ms delay,
 * so a request made before the view existed still takes effect.
 */
package com.obvivik.reversetethering.ui;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvivik.reversetethering.free.R;

public class MainFragment extends Fragment {
    private ViewPager viewPager;
    private MainPagerAdapter adapter;
    private TabLayout tabLayout;
    /**
     * Page index to show when the view is next built: 0 for instructions, 1 for status.
     */
    private int pendingPage = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_main, null);

        viewPager = view.findViewById(R.id.pager);
        // The child fragment manager keeps the pages nested under this fragment rather than the
        // activity.
        adapter = new MainPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);

        tabLayout = view.findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Applied 100 ms after the view is returned, rather than directly, and read at that
        // moment, so a later request replaces an earlier one.
        viewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                viewPager.setCurrentItem(pendingPage);
            }
        }, 100);

        return view;
    }

    public void showStatusPage() {
        if (viewPager != null) {
            viewPager.setCurrentItem(1);
        }

        pendingPage = 1;
    }

    public void showInstructionsPage() {
        if (viewPager != null) {
            viewPager.setCurrentItem(0);
        }

        pendingPage = 0;
    }

    public class MainPagerAdapter extends FragmentPagerAdapter {

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            // Any position other than 0 gives the status page; with a count of 2, only position 1
            // reaches it.
            if (pos == 0) {
                return new InstructionsFragment();
            } else {
                return new StatusFragment();
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return MainFragment.this.getString(R.string.fragment_title_instructions);
            } else {
                return MainFragment.this.getString(R.string.fragment_title_status);
            }
        }
    }
}
