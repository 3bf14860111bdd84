package de.selnodor.directupload;

import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Base of the screens shown in MainActivity's container.
 */
public class BaseFragment extends Fragment {

    public void setActionBarTitle(String title) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
    }

    public void setActionBarTitle(int titleId) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(titleId);
    }

    public void setActionBarSubtitle(String subtitle) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(subtitle);
    }

    public void setActionBarSubtitle(int subtitleId) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(subtitleId);
    }

    public void setDisplayHomeAsUpEnabled(boolean enabled) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
    }

    /**
     * Shows or hides the activity's page-loading indicator.
     */
    public void setPageLoading(boolean loading) {
        getActivity().findViewById(R.id.page_loading).setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * @return true when the fragment handled the back key itself
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * @return true when the fragment handled the back key by changing the screen
     */
    public boolean isReady() {
        return false;
    }

    public View findCachedViewById(int id) {
        return getView() == null ? null : getView().findViewById(id);
    }

    public void clearFindViewByIdCache() {
    }
}
