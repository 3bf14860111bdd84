/*
 * Shows one upload result in seven link formats, each with its own copy and share buttons, plus a
 * browse button that opens the first link in an in-app web view. onCreate takes the result from
 * saved state or from the fragment arguments. onCreateView binds the views with ButterKnife and
 * fills them, and onSaveInstanceState writes the result back under the same key. The copy and
 * share handlers read the text the views already show rather than formatting it again. As a
 * Condition, isReady replaces this fragment with HistoryFragment when the back stack is empty.
 */
package de.selnodor.directupload.share;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import de.selnodor.common.util.UiHelper;
import de.selnodor.directupload.BaseFragment;
import de.selnodor.directupload.MainActivity;
import de.selnodor.directupload.R;
import de.selnodor.directupload.model.UploadRecordList;
import de.selnodor.directupload.history.HistoryFragment;
import de.selnodor.directupload.util.AnimationHelper;
import de.selnodor.directupload.util.Condition;

public class LinkListFragment extends BaseFragment implements Condition {

    /**
     * Set in onCreateView and released in onDestroyView; the bound TextViews are usable only
     * between those two calls.
     */
    private Unbinder unbinder;

    @BindView(R.id.result_main)
    TextView mResultMain;

    @BindView(R.id.result_bbcode_org)
    TextView mResultBbcodeOrg;

    @BindView(R.id.result_bbcode_thumb)
    TextView mResultBbcodeThumb;

    @BindView(R.id.result_html_org)
    TextView mResultHtmlOrg;

    @BindView(R.id.result_html_thumb)
    TextView mResultHtmlThumb;

    @BindView(R.id.result_markdown_org)
    TextView mResultMarkdownOrg;

    @BindView(R.id.result_hotlink)
    TextView mResultHotlink;

    /**
     * Stays null when neither the saved state nor the arguments carry a result, and every click
     * handler then returns early.
     */
    private UploadRecordList result;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_link_list, container, false);
        unbinder = ButterKnife.bind(this, view);

        // An empty list shows an error and hides the whole view. A null result falls through to
        // updateResultViews, which leaves the views as the layout defined them.
        if (result != null && result.getItems().isEmpty()) {
            UiHelper.showError(getActivity(), R.string.error_unknown);
            view.setVisibility(View.GONE);
        } else {
            updateResultViews();
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setMenuVisibility(true);

        // Saved state wins over the arguments, so a recreated fragment keeps what it last saved.
        // The mResultImg key must match the one used in onSaveInstanceState.
        if (savedInstanceState != null && savedInstanceState.containsKey("mResultImg")) {
            result = (UploadRecordList) savedInstanceState.getSerializable("mResultImg");
        } else if (getArguments() != null && getArguments().containsKey("EXTRA_KEY_SHOW_DETAILS")) {
            result = (UploadRecordList) getArguments().getSerializable("EXTRA_KEY_SHOW_DETAILS");
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Casts the host to MainActivity, so this fragment may only be attached to that activity.
        // The donate item is shown only when that activity enables donations.
        menu.findItem(R.id.action_donate).setVisible(((MainActivity) getActivity()).isDonationEnabled());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.fragment_link_list, menu);
    }

    /**
     * The main, HTML, markdown and hotlink views join their links with a newline, while both
     * BBCode views join them with a space.
     */
    protected void updateResultViews() {

        if (result != null && result.getItems().size() > 0) {
            mResultMain.setText(ShareFormatter.joinDefaultLinks(result.getItems(), "\n"));
            mResultBbcodeThumb.setText(ShareFormatter.joinBbcodeThumbLinks(result.getItems(), " "));
            mResultHtmlThumb.setText(ShareFormatter.joinHtmlThumbLinks(result.getItems(), "\n"));
            mResultBbcodeOrg.setText(ShareFormatter.joinBbcodeOriginalLinks(result.getItems(), " "));
            mResultHtmlOrg.setText(ShareFormatter.joinHtmlOriginalLinks(result.getItems(), "\n"));
            mResultMarkdownOrg.setText(ShareFormatter.joinMarkdownLinks(result.getItems(), "\n"));
            mResultHotlink.setText(ShareFormatter.joinHotlinks(result.getItems(), "\n"));
        }
    }

    protected void shareText(String text) {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        // The shared body is the send_to_prefix format string with the chosen text filled in, not
        // the raw text alone.
        i.putExtra(Intent.EXTRA_TEXT, getString(R.string.send_to_prefix, text));
        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.send_to_subject));
        i.setType("text/plain");
        // Always goes through the system chooser, so the user picks the target app each time.
        startActivity(Intent.createChooser(i, getResources().getText(R.string.send_to_title)));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Skipped when there is no result, so a later restore falls back to the arguments in
        // onCreate.
        if (result != null)
            outState.putSerializable("mResultImg", result);
    }

    /**
     * Replaces the clipboard with plain text and confirms with a Snackbar anchored to the
     * fragment's root view, which therefore must still exist.
     */
    protected void copyToClipboard(String text) {
        ((ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE)).setText(text);
        Snackbar.make(getView(), R.string.toast_copy_to_clipboard, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Returns true only after swapping in HistoryFragment, which happens when nothing is on the
     * back stack. After openInWebView adds its entry the count is at least one, so this returns
     * false and leaves navigation to the back stack.
     */
    @Override
    public boolean isReady() {
        final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        // If the back stack is empty, show the HistoryFragment instead
        if (fragmentManager.getBackStackEntryCount() == 0) {

            fragmentManager.beginTransaction()
                    .replace(R.id.container, new HistoryFragment())
                    .commit();

            return true;
        }
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls the bound view fields, so nothing may touch them until onCreateView binds a new
        // view.
        unbinder.unbind();
    }

    /**
     * The bounce animation runs even when there is no result. The URL comes from the first item
     * only, whatever the size of the list.
     */
    @OnClick
    void onBrowseToClicked(View btnView) {
        AnimationHelper.animate(btnView, R.anim.fab_bounce, 0);

        if (result == null) {
            return;
        }

        final String url = result.getItems().get(0).getMainUrl();
        showOpenUrlWarning(url);
    }

    private void showOpenUrlWarning(final String url) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The dialog cannot be cancelled, so the user has to answer yes or no, and only yes opens
        // the link.
        builder.setCancelable(false)
                .setMessage(getString(R.string.open_url_warning_msg))
                .setTitle(getString(R.string.open_url_warning_title))
                .setPositiveButton(getString(R.string.alert_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        openInWebView(url);
                    }
                })
                .setNegativeButton(getString(R.string.alert_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    private void openInWebView(String url) {
        WebViewFragment webViewFragment = WebViewFragment.factory.newInstance(url, getString(R.string.title_view_link), true);

        // Added to the back stack under webview, so pressing back returns to this fragment with
        // its result.
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.container, webViewFragment)
                .addToBackStack("webview")
                .commit();

    }

    /**
     * Maps each copy button id to its result view and copies that view's current text; an unknown
     * id returns without copying.
     */
    @OnClick
    void onCopyClick(final View btnView) {
        AnimationHelper.animate(btnView, R.anim.fab_bounce, 0);

        if (result == null) {
            return;
        }

        final TextView resultView;
        switch (btnView.getId()) {
            case R.id.copy_button_main:
                resultView = mResultMain;
                break;
            case R.id.copy_button_bbcode_org:
                resultView = mResultBbcodeOrg;
                break;
            case R.id.copy_button_bbcode_thumb:
                resultView = mResultBbcodeThumb;
                break;
            case R.id.copy_button_html_org:
                resultView = mResultHtmlOrg;
                break;
            case R.id.copy_button_html_thumb:
                resultView = mResultHtmlThumb;
                break;
            case R.id.copy_button_markdown_org:
                resultView = mResultMarkdownOrg;
                break;
            case R.id.copy_button_hotlink:
                resultView = mResultHotlink;
                break;
            default:
                return;
        }

        copyToClipboard(resultView.getText().toString());
    }

    @OnClick
    void shareClicked(View view) {
        AnimationHelper.animate(view, R.anim.fab_bounce, 0);

        if (result == null) {
            return;
        }

        final TextView resultView;
        // Same mapping as onCopyClick, but for the share button ids. The text goes to a chooser
        // instead of the clipboard.
        switch (view.getId()) {
            case R.id.share_button_main:
                resultView = mResultMain;
                break;
            case R.id.share_button_bbcode_org:
                resultView = mResultBbcodeOrg;
                break;
            case R.id.share_button_bbcode_thumb:
                resultView = mResultBbcodeThumb;
                break;
            case R.id.share_button_html_org:
                resultView = mResultHtmlOrg;
                break;
            case R.id.share_button_html_thumb:
                resultView = mResultHtmlThumb;
                break;
            case R.id.share_button_markdown_org:
                resultView = mResultMarkdownOrg;
                break;
            case R.id.share_button_hotlink:
                resultView = mResultHotlink;
                break;
            default:
                return;
        }

        shareText(resultView.getText().toString());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Invalidating the options menu makes onPrepareOptionsMenu run again, so the donate item
        // follows the activity's current setting.
        setActionBarTitle(R.string.title_general);
        setActionBarSubtitle(R.string.title_result);
        setDisplayHomeAsUpEnabled(true);
        getActivity().invalidateOptionsMenu();
        UiHelper.refreshActivity(getActivity());
    }
}
