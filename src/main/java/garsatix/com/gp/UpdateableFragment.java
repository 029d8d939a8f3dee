/*
 * Contract for fragments updated from a single string parameter.
 */
package garsatix.com.gp;

public interface UpdateableFragment {
    public void updateFragment(String param);
}
