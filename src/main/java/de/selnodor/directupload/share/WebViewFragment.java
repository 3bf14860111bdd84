/*
 * Shows a URL in a WebView inside the app, with the action-bar title and the visibility of the
 * share menu taken from fragment arguments. Factory.newInstance packs the URL, title and share
 * flag into the argument bundle under the static keys, and the lazy fields read them back on first
 * use, so arguments must be set before onCreate, onViewCreated or onResume run. Page start and
 * finish callbacks from LinkWebViewClient switch the loading indicator, and onBackPressed steps
 * back through the WebView history before giving up the press. Views are looked up through an id
 * cache that is emptied when the view is destroyed.
 */
package de.selnodor.directupload.share;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import de.selnodor.common.util.UiHelper;
import de.selnodor.directupload.BaseFragment;
import de.selnodor.directupload.R;
import de.selnodor.directupload.util.Condition;
import de.selnodor.directupload.util.LinkWebViewClient;

import java.util.HashMap;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

public final class WebViewFragment extends BaseFragment implements Condition, LinkWebViewClient.PageListener {

    public static final Factory factory = new Factory();
    public static final class Factory {

        /**
         * The constructor is private, so fragments are built through the shared factory field.
         */
        private Factory() {
        }

        /**
         * @param urlToLoad URL to be displayed in WebView when fragment is initialized.
         */
        public WebViewFragment newInstance(String urlToLoad, String title, boolean enableShare) {

            WebViewFragment fragment = new WebViewFragment();
            // Values go into the argument Bundle rather than fields so they survive the system
            // recreating the fragment.
            Bundle args = new Bundle();

            args.putString(urlArgKey, urlToLoad);
            args.putString(titleArgKey, title);
            args.putBoolean(shareArgKey, enableShare);

            fragment.setArguments(args);

            return fragment;
        }
    }

    /**
     * Maps view ids to looked-up views; it is created on first lookup and cleared in onDestroyView
     * so views from a destroyed hierarchy are not handed out again.
     */
    private HashMap viewCache;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_webview,
                container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // Reading the share flag here forces the arguments to be evaluated early; with no flag
        // stored the menu stays hidden.
        setMenuVisibility(isShareEnabled());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        WebView webView = (WebView) findCachedViewById(R.id.web_view);
        // The client reports page start and finish back to this fragment through PageListener.
        webView.setWebViewClient(new LinkWebViewClient(getActivity(), this));

        WebSettings webSettings = webView.getSettings();
        // JavaScript and DOM storage are turned on so the loaded page can run its scripts and use
        // web storage.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // getUrl throws IllegalArgumentException when the URL argument is missing, so a fragment
        // created without it fails here.
        webView.loadUrl(getUrl());
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Skips the indicator update once the activity is gone or finishing.
        if (isActivityActive()) {
            setPageLoading(false);
        }
    }

    private boolean isActivityActive() {
        return (getActivity() != null && !getActivity().isFinishing());
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (isActivityActive()) {
            setPageLoading(true);
        }
    }

    @Override
    public void clearFindViewByIdCache() {
        if (viewCache != null)
            viewCache.clear();
    }

    @Override
    public boolean onBackPressed() {
        WebView webView = (WebView) findCachedViewById(R.id.web_view);
        // Returns true when the press was spent going back one page; otherwise any load in
        // progress is stopped and false reports the press as not consumed.
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        else {
            webView.stopLoading();
            return false;
        }
    }

    private final String getUrl() {
        return urlArg.getValue();
    }

    private final String getTitle() {
        return titleArg.getValue();
    }

    private final boolean isShareEnabled() {
        return shareArg.getValue();
    }

    @Override
    public View findCachedViewById(int id) {
        if (viewCache == null)
            viewCache = new HashMap();
        View view = (View) viewCache.get(id);
        if (view == null) {
            View root = getView();
            // Before the view exists, or after it is destroyed, null is returned without caching.
            // A null result from findViewById is stored, but a stored null counts as a miss, so
            // the lookup repeats next time.
            if (root == null)
                return null;
            view = root.findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the cache here means a newly created view gets fresh lookups rather than stale
        // references.
        clearFindViewByIdCache();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Title and up navigation are set on every resume, so coming back from another screen
        // restores them; the subtitle is cleared.
        setActionBarTitle(this.getTitle());
        setActionBarSubtitle(null);
        setDisplayHomeAsUpEnabled(true);
        UiHelper.refreshActivity(this.getActivity());
    }

    @Override
    public void onPause() {
        // Turns the loading indicator off when the fragment leaves the foreground so it does not
        // stay on while paused.
        if (isActivityActive()) {
            setPageLoading(false);
        }
        super.onPause();
    }

    static {
        // The key fields below have no initializers, so the values assigned here stand.
        urlArgKey = "ARGS_URL_TO_LOAD";
        titleArgKey = "ARGS_ACTION_BAR_TITLE";
        shareArgKey = "ARGS_ENABLE_SHARE";
    }

    private static String urlArgKey;
    private static String titleArgKey;
    private static String shareArgKey;
    /**
     * Evaluated once on first access; a missing bundle or missing URL throws
     * IllegalArgumentException naming the key.
     */
    private final Lazy<String> urlArg = LazyKt.lazy(new Function0<String>() {
        @Override
        public String invoke() {
            Bundle args = getArguments();
            if (args != null) {
                String obj = args.getString(getUrlArgKey());
                if (obj != null) {
                    return obj;
                }
            }
            throw new IllegalArgumentException(getUrlArgKey() + " must not be null");
        }
    });
    /**
     * Same rule as the URL: the title is required and its absence throws on first access.
     */
    private final Lazy<String> titleArg = LazyKt.lazy(new Function0<String>() {
        @Override
        public String invoke() {
            Bundle args = getArguments();
            if (args != null) {
                String obj = args.getString(getTitleArgKey());
                if (obj != null) {
                    return obj;
                }
            }
            throw new IllegalArgumentException(getTitleArgKey() + " must not be null");
        }

    });
    /**
     * A missing bundle or key gives false, so sharing is off unless the factory enabled it.
     */
    private final Lazy<Boolean> shareArg = LazyKt.lazy(new Function0<Boolean>() {
        @Override
        public Boolean invoke() {
            Bundle args = getArguments();
            return args != null && args.getBoolean(getShareArgKey());
        }
    });

    public static final String getUrlArgKey() {
        return urlArgKey;
    }

    public static final String getTitleArgKey() {
        return titleArgKey;
    }

    public static final String getShareArgKey() {
        return shareArgKey;
    }
}
