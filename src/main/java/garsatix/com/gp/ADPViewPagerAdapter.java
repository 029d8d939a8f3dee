/*
 * Feeds a ViewPager from fragments registered by position in a SparseArray, tracks the fragment
 * the pager last made primary, and finds ADPWebViewFragment pages by name. getCount is the number
 * of registered entries, so positions should run from 0 to n-1 with no gaps. updateFragment
 * triggers notifyDataSetChanged, which makes the pager call getItemPosition for each page, so
 * UpdateableFragment pages can refresh themselves with their name.
 */
package garsatix.com.gp;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class ADPViewPagerAdapter extends FragmentPagerAdapter {
    private SparseArray<Fragment> fragments = new SparseArray<>();
    private final FragmentManager fragmentManager;

    public ADPViewPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
        this.fragmentManager = fragmentManager;
        fragments.clear();
    }

    public void addFragment(int position, Fragment frag) {
        fragments.put(position, frag);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    public void updateFragment() {
        notifyDataSetChanged();
    }
    @Override
    public int getItemPosition(Object object) {
        // The cast to ADPWebViewFragment to read name requires every UpdateableFragment here to be
        // an ADPWebViewFragment.
        if(object instanceof UpdateableFragment) {
            ((UpdateableFragment) object).updateFragment(((ADPWebViewFragment) object).name);
        }
        // The default is POSITION_UNCHANGED, so pages refresh in place instead of being recreated.
        return super.getItemPosition(object);
    }

    private Fragment currentFragment;
    @Override public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (getCurrentFragment() != object) {
            currentFragment = ((Fragment)object);
        }
        super.setPrimaryItem(container, position, object);
    }
    /**
     * Get the current fragment
     */
    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    /**
     * Matches name case-insensitively and returns the first matching position, or -1 when no web
     * view fragment matches.
     */
    public int getIndexOfFragment(String nameOfFragment) {
        for(int i =0; i < fragments.size();i++){
            if(getItem(i) instanceof ADPWebViewFragment){
                if(((ADPWebViewFragment) getItem(i)).name.equalsIgnoreCase(nameOfFragment)){
                    return i;
                }
            }

        }
        return -1;
    }
}
