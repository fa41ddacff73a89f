/*
 * Feeds fragments to a view pager in the order they were added through addPage, which also records
 * a title string resource for each page in a parallel list at the same index. getPageTitle returns
 * an empty string for every tab, whatever titles were recorded.
 */
package unnamed;

import android.arch.lifecycle.Lifecycle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class FragmentTabAdapter extends FragmentPagerAdapter {
    private final List<Fragment> pages = new ArrayList<>();
    private final List<Integer> pageTitles = new ArrayList<>();

    public FragmentTabAdapter(FragmentManager fragmentManager, Lifecycle lifecycle) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int i) {
        return pages.get(i);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    public void addPage(Fragment page, int resString) {
        pages.add(page);
        pageTitles.add(resString);
    }

    @Override
    public CharSequence getPageTitle(int i) {
        return "";
    }

    public void clear() {
    }
}
