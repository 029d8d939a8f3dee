/*
 * Base for named tab fragments that must refresh and react to being shown or hidden.
 */
package garsatix.com.gp;

import androidx.fragment.app.Fragment;

public abstract class TabFragment extends Fragment {
    public abstract void refresh();
    public abstract void willBeDisplayed();
    public abstract void willBeHidden();
    public String name;

    public TabFragment(String name) {
        this.name = name;
    }
}
