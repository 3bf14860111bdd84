/*
 * Base for fragments shown in MainActivity. It gives them shortcuts to the activity's support
 * ActionBar and loading indicator, plus the back-key hooks that MainActivity calls.
 */
package de.selnodor.directupload;

import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Base of the screens shown in MainActivity's container.
 */
public class BaseFragment extends Fragment {

    private ActionBar actionBar() {
        // Needs an attached AppCompatActivity that has a support action bar; before attach, or
        // without an action bar, the cast or the following call throws.
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    public void setActionBarTitle(String title) {
        actionBar().setTitle(title);
    }

    /**
     * The int overloads take string resource ids; a plain null matches only the String overloads,
     * which clear the text.
     */
    public void setActionBarTitle(int titleId) {
        actionBar().setTitle(titleId);
    }

    public void setActionBarSubtitle(String subtitle) {
        actionBar().setSubtitle(subtitle);
    }

    public void setActionBarSubtitle(int subtitleId) {
        actionBar().setSubtitle(subtitleId);
    }

    public void setDisplayHomeAsUpEnabled(boolean enabled) {
        actionBar().setDisplayHomeAsUpEnabled(enabled);
    }

    /**
     * Shows or hides the activity's page-loading indicator.
     */
    public void setPageLoading(boolean loading) {
        // The activity's layout must contain a view with id page_loading; GONE also frees the
        // space it takes, unlike INVISIBLE.
        getActivity().findViewById(R.id.page_loading).setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * @return true when the fragment handled the back key itself
     */
    public boolean onBackPressed() {
        // The default lets MainActivity go on to its other checks; subclasses override it to
        // consume the key.
        return false;
    }

    /**
     * @return true when the fragment handled the back key by changing the screen
     */
    public boolean isReady() {
        return false;
    }

    public View findCachedViewById(int id) {
        // Looks the view up on every call; the result is null before onCreateView has run and
        // after the view is destroyed.
        return getView() == null ? null : getView().findViewById(id);
    }

    public void clearFindViewByIdCache() {
    }
}
