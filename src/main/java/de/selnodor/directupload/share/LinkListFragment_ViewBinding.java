/*
 * Connects an inflated layout to a LinkListFragment. The constructor looks up each view under the
 * source root, stores the result TextViews directly in the fragment's fields, and attaches
 * debounced click listeners that pass the clicked view to the fragment's handlers. The button
 * views are kept here only so that unbind can detach their listeners. The fragment keeps this
 * object as its Unbinder and calls unbind from onDestroyView, and unbind undoes all of this
 * exactly once.
 */
package de.selnodor.directupload.share;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.selnodor.directupload.R;

/**
 * Binds LinkListFragment's seven result views and fifteen buttons: one browse button, seven copy
 * buttons routed to onCopyClick and seven share buttons routed to shareClicked. Every view is
 * required, so a layout missing one of these ids fails at bind time, naming the field or method in
 * the message.
 */
public class LinkListFragment_ViewBinding implements Unbinder {
    /**
     * Cleared by unbind and used as the marker that the binding has already been released.
     */
    private LinkListFragment target;

    /**
     * These button references are read only in unbind, which needs them to remove the listeners.
     */
    private View browseButtonMain;
    private View copyButtonHotlink;
    private View copyButtonMain;
    private View copyButtonBbcodeOrg;
    private View copyButtonBbcodeThumb;
    private View copyButtonHtmlOrg;
    private View copyButtonHtmlThumb;
    private View copyButtonMarkdownOrg;
    private View shareButtonMain;
    private View shareButtonBbcodeOrg;
    private View shareButtonBbcodeThumb;
    private View shareButtonHtmlOrg;
    private View shareButtonHtmlThumb;
    private View shareButtonMarkdownOrg;
    private View shareButtonHotlink;

    /**
     * Lookups run in a fixed order. The first missing id, or a result view that is not a TextView,
     * throws before the later listeners are attached.
     */
    public LinkListFragment_ViewBinding(final LinkListFragment target, View source) {
        // Kept so unbind can reach the fragment later; the listeners below capture the parameter
        // directly.
        this.target = target;

        // findRequiredViewAsType also casts, so the layout must declare result_main as a TextView
        // or a subclass of it.
        target.mResultMain = Utils.findRequiredViewAsType(source, R.id.result_main, "field 'mResultMain'", TextView.class);
        target.mResultBbcodeOrg = Utils.findRequiredViewAsType(source, R.id.result_bbcode_org, "field 'mResultBbcodeOrg'", TextView.class);
        target.mResultBbcodeThumb = Utils.findRequiredViewAsType(source, R.id.result_bbcode_thumb, "field 'mResultBbcodeThumb'", TextView.class);
        target.mResultHtmlOrg = Utils.findRequiredViewAsType(source, R.id.result_html_org, "field 'mResultHtmlOrg'", TextView.class);
        target.mResultHtmlThumb = Utils.findRequiredViewAsType(source, R.id.result_html_thumb, "field 'mResultHtmlThumb'", TextView.class);
        target.mResultMarkdownOrg = Utils.findRequiredViewAsType(source, R.id.result_markdown_org, "field 'mResultMarkdownOrg'", TextView.class);
        target.mResultHotlink = Utils.findRequiredViewAsType(source, R.id.result_hotlink, "field 'mResultHotlink'", TextView.class);
        // One local is reused for every button lookup, and each result is copied into its own
        // field before the next lookup overwrites it.
        View view;
        // The browse button goes to onBrowseToClicked, the only handler that opens the first link
        // instead of reading a result view.
        view = Utils.findRequiredView(source, R.id.browse_button_main, "method 'onBrowseToClicked'");
        browseButtonMain = view;
        // ButterKnife's debouncing listener drops a tap that arrives before the re-enable posted
        // by an earlier debounced tap has run. This applies across all debounced buttons, so a
        // fast double tap runs only one handler.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                // Passes the tapped view so the handler can animate that button.
                target.onBrowseToClicked(p0);
            }
        });
        // Copy buttons call onCopyClick, which copies to the clipboard based on the button id.
        view = Utils.findRequiredView(source, R.id.copy_button_main, "method 'onCopyClick'");
        copyButtonMain = view;
        // Each button gets its own listener instance, but all seven copy listeners call the same
        // method.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                // onCopyClick switches on the id of p0 to pick the result view, so every copy
                // button shares this one handler.
                target.onCopyClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.copy_button_bbcode_org, "method 'onCopyClick'");
        copyButtonBbcodeOrg = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onCopyClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.copy_button_bbcode_thumb, "method 'onCopyClick'");
        copyButtonBbcodeThumb = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onCopyClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.copy_button_html_org, "method 'onCopyClick'");
        copyButtonHtmlOrg = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onCopyClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.copy_button_html_thumb, "method 'onCopyClick'");
        copyButtonHtmlThumb = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onCopyClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.copy_button_markdown_org, "method 'onCopyClick'");
        copyButtonMarkdownOrg = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onCopyClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.copy_button_hotlink, "method 'onCopyClick'");
        copyButtonHotlink = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onCopyClick(p0);
            }
        });
        // The share buttons follow the same pattern and are routed to shareClicked, whose id
        // switch picks the text to send.
        view = Utils.findRequiredView(source, R.id.share_button_main, "method 'shareClicked'");
        shareButtonMain = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.shareClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.share_button_bbcode_org, "method 'shareClicked'");
        shareButtonBbcodeOrg = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.shareClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.share_button_bbcode_thumb, "method 'shareClicked'");
        shareButtonBbcodeThumb = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.shareClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.share_button_html_org, "method 'shareClicked'");
        shareButtonHtmlOrg = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.shareClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.share_button_html_thumb, "method 'shareClicked'");
        shareButtonHtmlThumb = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.shareClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.share_button_markdown_org, "method 'shareClicked'");
        shareButtonMarkdownOrg = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.shareClicked(p0);
            }
        });
        // Last lookup; once it succeeds, every listener is in place.
        view = Utils.findRequiredView(source, R.id.share_button_hotlink, "method 'shareClicked'");
        shareButtonHotlink = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.shareClicked(p0);
            }
        });
    }

    /**
     * Reads target into a local and clears the field before anything else, so a second call throws
     * IllegalStateException instead of unbinding twice.
     */
    @Override
    public void unbind() {
        LinkListFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // After these assignments the fragment's result views are null, and updateResultViews and
        // the copy and share paths must not use them until a new bind.
        target.mResultMain = null;
        target.mResultBbcodeOrg = null;
        target.mResultBbcodeThumb = null;
        target.mResultHtmlOrg = null;
        target.mResultHtmlThumb = null;
        target.mResultMarkdownOrg = null;
        target.mResultHotlink = null;

        // Removing each listener drops the anonymous listener's reference to the fragment, so the
        // views no longer keep it reachable; nulling the field then releases the view.
        browseButtonMain.setOnClickListener(null);
        browseButtonMain = null;
        copyButtonMain.setOnClickListener(null);
        copyButtonMain = null;
        copyButtonBbcodeOrg.setOnClickListener(null);
        copyButtonBbcodeOrg = null;
        copyButtonBbcodeThumb.setOnClickListener(null);
        copyButtonBbcodeThumb = null;
        copyButtonHtmlOrg.setOnClickListener(null);
        copyButtonHtmlOrg = null;
        copyButtonHtmlThumb.setOnClickListener(null);
        copyButtonHtmlThumb = null;
        copyButtonMarkdownOrg.setOnClickListener(null);
        copyButtonMarkdownOrg = null;
        copyButtonHotlink.setOnClickListener(null);
        copyButtonHotlink = null;
        shareButtonMain.setOnClickListener(null);
        shareButtonMain = null;
        shareButtonBbcodeOrg.setOnClickListener(null);
        shareButtonBbcodeOrg = null;
        shareButtonBbcodeThumb.setOnClickListener(null);
        shareButtonBbcodeThumb = null;
        shareButtonHtmlOrg.setOnClickListener(null);
        shareButtonHtmlOrg = null;
        shareButtonHtmlThumb.setOnClickListener(null);
        shareButtonHtmlThumb = null;
        shareButtonMarkdownOrg.setOnClickListener(null);
        shareButtonMarkdownOrg = null;
        // Last button released; this object now holds no views and no target, and it cannot be
        // bound again.
        shareButtonHotlink.setOnClickListener(null);
        shareButtonHotlink = null;
    }
}
