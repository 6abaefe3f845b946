package com.brinolio;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.brinolio.doc.HelpScreenActivity;

import guide.QuickStartFragment;

/**
 * Activity to edit watch data.
 * Receives watch identifier and type in the intent. If the quickstart intent bundle is available, the user was being shown a quickstart guide
 * when coming to this activity, so the activity takes care to show this to the user as well.
 *
 * If upgrading to premium is desired, the activity sets a request result on exit.
 */
public class WatchEditActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Read from the intent extra and exposed through isUpgradeShown.
     */
    private boolean upgradeShown = false;
    /**
     * Result code 2 is set only when a quick start guide was actually open here.
     */
    private void closeQuickStart() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        QuickStartFragment qs = (QuickStartFragment)fragmentManager.findFragmentByTag("com.brinolio.doc.QuickStartFragment");
        if (qs != null) {
            qs.close();
            setResult(2);
        }
    }
    @Override
    public void onBackPressed() {
        // The guide is closed before super, so its result is set before the activity finishes; a
        // result set after finishing is not delivered.
        closeQuickStart();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.get_pro_upgrade) {
            // Result 1 marks that an upgrade was requested. It is set before finish so it reaches
            // the caller.
            setResult(1);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_edit);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Intent intent = getIntent();
        // Type 0 loads the watch with the given id; type 1 starts a new watch; any other value
        // does neither. Defaults to 0.
        int type = intent.getIntExtra("com.brinolio.watcheditactivity.c", 0);
        upgradeShown = intent.getBooleanExtra("com.brinolio.watcheditactivity.a", false);
        // -1 when the caller passes no id.
        long watchId = intent.getLongExtra("com.brinolio.watcheditactivity.b", -1);
        // The upgrade is offered only while the watch data can't be edited.
        findViewById(R.id.get_pro_upgrade).setVisibility(upgradeShown ? View.GONE : View.VISIBLE);

        // Behaviour for support action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(type == 0 ? R.string.edit_data : R.string.new_watch));
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        WatchEditActivityFragment wef = (WatchEditActivityFragment)fragmentManager.findFragmentById(R.id.watch_edit_fragment);
        // Loads or initialises only on first creation; a recreated activity does not reload the
        // watch.
        if (savedInstanceState == null && wef != null) {
            if (type == 0) {
                wef.loadWatch(watchId);
            } else if (type == 1) {
                wef.initNewWatch();
            }
        }
        // When the quick start bundle is available, display the quick start fragment
        Bundle qs = intent.getBundleExtra("com.brinolio.watcheditactivity.d");
        // The tag check keeps a fragment that already exists after recreation from being added a
        // second time.
        if (qs != null && fragmentManager.findFragmentByTag("com.brinolio.doc.QuickStartFragment") == null) {
            QuickStartFragment fragment = QuickStartFragment.newInstance(qs.getInt("com.brinolio.doc.QuickStartFragment.topic"), qs.getInt("com.brinolio.doc.QuickStartFragment.step"));
            fragmentManager.beginTransaction().replace(R.id.quick_start_frame, fragment, "com.brinolio.doc.QuickStartFragment").commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.brinolio, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Up closes the guide first, then returns to the list with the result set here.
            case android.R.id.home:
                closeQuickStart();
                finish();
                return true;
            case R.id.help:
                startActivity(new Intent(this, HelpScreenActivity.class).putExtra("com.brinolio.doc.help_screen_topic", 2));
                // Consumed here, so the default handling does not run.
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("osis", true);
    }

    public boolean isUpgradeShown() {
        return upgradeShown;
    }
}
