/*
 * Single activity that holds one fragment at a time in R.id.container. It starts on the history
 * list, or on the links of the records passed in when launched with the details extra, and its
 * menu offers settings and a donation purchase. The BillingProcessor created in onCreate answers
 * isDonationEnabled, which the menu asks each time it is prepared, and reports billing errors back
 * through this class. Back presses go to the shown fragment first.
 */
package de.selnodor.directupload;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.a.a.a.a.BillingProcessor;

import de.selnodor.common.util.UiHelper;
import de.selnodor.directupload.history.HistoryFragment;
import de.selnodor.directupload.motd.MotdChecker;
import de.selnodor.directupload.settings.SettingsFragment;
import de.selnodor.directupload.share.LinkListFragment;
import de.selnodor.directupload.util.Analytics;
import de.selnodor.directupload.util.Condition;
import de.selnodor.directupload.util.FragmentUtilsKt;

/**
 * Hosts the screens: the upload history, an upload's links (when started with
 * "EXTRA_KEY_SHOW_DETAILS"), the web view and the settings.
 */
public class MainActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {

    /**
     * Product id of the one in-app purchase; once it is bought, the donate item is hidden.
     */
    private static final String DONATION_PRODUCT_ID = "donation";

    private BillingProcessor billingProcessor;
    private Screen currentScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Created before the menu is first built, since onPrepareOptionsMenu reads the purchase
        // state from it.
        billingProcessor = new BillingProcessor(this, this);

        // Only on a fresh start: after a recreation the FragmentManager restores the shown
        // fragment itself, and replacing it here would swap in a new one and lose the user's
        // place.
        if (savedInstanceState == null) {
            Fragment fragment;
            if (getIntent().hasExtra("EXTRA_KEY_SHOW_DETAILS")) {
                fragment = new LinkListFragment();
                // All intent extras are passed on, so the fragment finds its records under the
                // same key that HistoryFragment uses.
                fragment.setArguments(getIntent().getExtras());
            } else {
                fragment = new HistoryFragment();
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
        // Runs on every creation, including after a rotation.
        new MotdChecker(this).checkMotd(this, findViewById(R.id.coordinator));
    }

    public boolean isDonationEnabled() {
        // True until the purchase is recorded, and asked again each time the menu is prepared.
        return !billingProcessor.isPurchased(DONATION_PRODUCT_ID);
    }

    public void setCurrentScreen(Screen screen) {
        currentScreen = screen;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared, for example after UiHelper.refreshActivity, so the
        // donate item disappears once the donation is bought.
        menu.findItem(R.id.action_donate).setVisible(isDonationEnabled());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                Analytics.logMenuItemClick(Analytics.MenuItem.SETTINGS);
                // Shows the settings in the same container under the tag "settings".
                FragmentUtilsKt.replaceFragmentTag(this, new SettingsFragment(), R.id.container, "settings");
                return true;
            case R.id.action_donate:
                Analytics.logMenuItemClick(Analytics.MenuItem.DONATE);
                billingProcessor.purchase(this, DONATION_PRODUCT_ID);
                return true;
            case android.R.id.home:
                // The up arrow acts exactly like the back key, including the fragment checks.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        Analytics.logError(errorCode);
        // The error code goes to analytics first; UiHelper then posts the dialog to the UI thread.
        UiHelper.showError(this, R.string.error_billing);
    }

    /**
     * The screen in the container handles back first, then may change the screen; else the back
     * stack or the activity ends.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof BaseFragment && ((BaseFragment) fragment).onBackPressed()) {
            return;
        }
        // Condition is checked apart from BaseFragment; a fragment that implements it and reports
        // ready also consumes the key.
        if (fragment instanceof Condition && ((Condition) fragment).isReady()) {
            return;
        }
        super.onBackPressed();
    }
}
