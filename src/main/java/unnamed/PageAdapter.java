package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public abstract class PageAdapter extends FragmentPagerAdapter {

    public PageAdapter(FragmentManager manager) {
        super(manager);
    }

    public abstract BaseFragment getPage(int i);

    @Override
    public Fragment getItem(int i) {
        return getPage(i);
    }
}
