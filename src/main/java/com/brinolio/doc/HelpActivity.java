/*
 * Shows one help page in a full-screen WebView. The page comes from a phone list or a tablet list,
 * chosen by the screen_size integer resource. onCreate sets up the action bar and the WebView,
 * then loads the page whose index arrives in the "help_menu_idx" intent extra. The options menu
 * opens HelpTopicDialogFragment, which passes the tapped item's index back to showHelpPage. Each
 * URL list holds three entries, one per dialog item, so the same index picks a page on either kind
 * of device.
 */
package com.brinolio.doc;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.brinolio.R;

@SuppressWarnings("initialization")
public final class HelpActivity extends AppCompatActivity {

    /**
     * Indexed 0 to 2 by showHelpPage whenever screen_size is anything other than 3.
     */
    private static final String[] PHONE_HELP_URLS = {
            "http://docs.example/de/app-help/16-mobile-phone-help/english/23-phone-help-main-screen",
            "http://docs.example/de/app-help/16-mobile-phone-help/english/26-phone-help-options-dialog",
            "http://docs.example/de/app-help/16-mobile-phone-help/english/27-phone-help-watch-database"
    };

    private static final String[] TABLET_HELP_URLS = {
            "http://www.docs.example/de/app-help/tablet-help/tablet-english/20-tablet-main",
            "http://www.docs.example/de/app-help/tablet-help/tablet-english/22-table-options",
            "http://www.docs.example/de/app-help/tablet-help/tablet-english/21-tablet-watch"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features have to be requested before any content is set, so this comes before
        // super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {

            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            final Drawable icon = getResources().getDrawable(R.mipmap.ic_launcher);
            actionBar.setIcon(icon);
            actionBar.setHomeButtonEnabled(true);
        }
        webView = new WebView(this);
        setContentView(webView);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // links inside the help pages are not followed
                return true;
            }
        });

        // A missing extra gives 0, the first page; showHelpPage also maps out-of-range values to
        // 0.
        showHelpPage(getIntent().getIntExtra("help_menu_idx", 0));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.opts_help, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The method returns true for every item, so the event counts as handled even for ids
        // other than select_topic.
        if (item.getItemId() == R.id.select_topic) {
            new HelpTopicDialogFragment()
                    .show(getSupportFragmentManager(), "select_topic");
        }
        return true;
    }

    void showHelpPage(int idx) {
        String[] urls;
        // A screen_size value of 3 selects the tablet pages; any other value falls back to the
        // phone pages.
        switch (getResources().getInteger(R.integer.screen_size)) {
            case 3:
                urls = TABLET_HELP_URLS;
                break;

            default:
                urls = PHONE_HELP_URLS;
                break;
        }
        // Example: an index of 5 or -1 loads page 0 instead of throwing
        // ArrayIndexOutOfBoundsException.
        if (idx < 0 || idx >= urls.length) {
            idx = 0;
        }
        webView.loadUrl(urls[idx]);
    }

    private WebView webView;

    /**
     * Lists three topics; tapping one calls showHelpPage on the hosting HelpActivity with the item
     * position 0, 1 or 2, which indexes the same URL array.
     */
    public static final class HelpTopicDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final String[] items = {"MAIN", "MENU", "WATCH"};
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.help_topic)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // getActivity is null once the fragment is detached, and the tap is
                            // then ignored.
                            final HelpActivity activity = (HelpActivity) getActivity();
                            if (activity != null) {
                                activity.showHelpPage(which);
                            }
                        }
                    })
                    .create();
        }
    }
}
