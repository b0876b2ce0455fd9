/*
 * Supplies the event tabs' pages to a ViewPager. The page count and titles come from a title list
 * the caller passes in. The fragment at each position depends on whether the shared UserSession is
 * authenticated: when signed out, My events drops out and every page shifts one place left.
 */
package app.events.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

import app.service.UserSession;

import java.util.List;

public class EventPagerAdapter extends FragmentStatePagerAdapter {

	private List<String> titles;

	private UserSession appSession;

	public EventPagerAdapter(FragmentManager fragmentManager, List<String> tabTitles) {
		super(fragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		titles = tabTitles;
		appSession = UserSession.getInstance();
	}

	public void setTitles(List<String> tabTitles) {
		titles = tabTitles;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return titles.size();
	}

	@Override
	public Fragment getItem(int position) {
		switch (position) {
			case 0 :
				// Return My events tab when authenticated
				if (appSession.isAuthenticated()) {
					return MyEventsFragment.newInstance();
				}
				else {
					// Not authenticated - shift tab interpretation
					return EventListFragment.newInstance();
				}
			case 1 :
				// Return Campus events list after the My Events tab
				if (appSession.isAuthenticated()) {
					return EventListFragment.newInstance();
				}
				else {
					return NearbyEventsFragment.newInstance();
				}
			case 2 : return NearbyEventsFragment.newInstance();
			default : return null;
		}
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles.get(position);
	}

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes the notifyDataSetChanged in setTitles destroy and
        // recreate all pages, so pages picked under the old auth state are not kept.
        return PagerAdapter.POSITION_NONE;
    }
}
