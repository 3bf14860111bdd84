package de.selnodor.directupload.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.support.v4.app.ShareCompat;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.selnodor.common.util.UiHelper;
import de.selnodor.directupload.R;

/**
 * <p>Implementation</p>
 *
 * The client checks if a url contains certain ending, to determine if a url
 * is allowed. If the url is not allowed, the user gets greeted with a dialog
 * where he can agree to visit an unknown URL
 */
public final class LinkWebViewClient extends WebViewClient {

    /**
     * Each entry matches itself or any subdomain: "cdn.directupload.net" passes, but
     * "notdirectupload.net" does not, because the dot is required.
     */
    private static final String[] ALLOWED_HOSTS = {
            "directupload.net",
    };

    private Activity activity;
    private PageListener listener;

    public LinkWebViewClient(Activity activity, PageListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Openes a ui dialog which asks to visit an unknown url
     * If the user chooses to open it, will reissue the loadUrl
     * @param view The webview instance to reissue the loadUrl to
     * @param url The url that should be openend
     */
    private void showWarningDialog(final WebView view, final String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true)
                .setTitle(R.string.dangerous_url_title)
                .setMessage(activity.getString(R.string.dangerous_url_message, Uri.parse(url).getHost()))
                .setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes loads the URL directly instead of sending it back through the host
                        // check.
                        view.loadUrl(url);
                    }
                })
                .setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Checks if the url is allowed, or if the user must be asked
     */
    private boolean isAllowedUrl(String sourceHost, String nextUrl) {
        Uri targetUrl = Uri.parse(nextUrl);
        // A URL without a host never matches, so the user is always asked.
        String targetHost = targetUrl.getHost();
        for(String allowedHost : ALLOWED_HOSTS) {
            // the host itself or one of its subdomains
            if(targetHost != null && (targetHost.equals(allowedHost) || targetHost.endsWith("." + allowedHost))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The listener must be non-null; it is called after the default handling.
        listener.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        listener.onPageStarted(view, url, favicon);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The method always returns true, so the WebView never navigates on its own; a null URL is
        // swallowed.
        if (url != null) {
            if (url.startsWith("http://") || url.startsWith("https://")) {

                if(isAllowedUrl(view.getUrl(), url)) {
                    view.loadUrl(url);
                } else {
                    showWarningDialog(view, url);
                }
            } else {
                // The recipient comes from the mailto link; any exception, such as no app to take
                // it, shows the no-mail-app message.
                if(url.startsWith("mailto:")) {
                    try {
                        MailTo mailTo = MailTo.parse(url);
                        ShareCompat.IntentBuilder shareIntent = ShareCompat.IntentBuilder.from(activity);
                        shareIntent.setType("message/rfc822");
                        shareIntent.addEmailTo(mailTo.getTo());
                        shareIntent.setSubject(activity.getString(R.string.app_name));
                        shareIntent.startChooser();
                    } catch(Exception e) {
                        UiHelper.showMessage(activity, R.string.error_no_mail_app);
                    }
                } else {
                    try {
                        // Any other scheme goes to whichever activity handles ACTION_VIEW; a
                        // failure to start one shows the unsupported-link message.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        UiHelper.showMessage(activity, R.string.error_link_type_not_supported);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Receives page start and finish events forwarded from this client.
     */
    public interface PageListener {
        void onPageStarted(WebView view, String url, Bitmap favicon);
        void onPageFinished(WebView view, String url);
    }

}
