package com.brinolio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.backup.SharedPreferencesBackupHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TPBackupTest
{
    @Test
    public void theManifestsBackupAgentCoversThePreferenceFileTheAppWrites()
    {
        TPApp app = TPApp.getInstance();
        assertEquals(TPBackup.class.getName(), app.getApplicationInfo().backupAgentName);
        TPBackup agent = Robolectric.setupBackupAgent(TPBackup.class);
        // The key-value backup itself runs in the device's backup service; the agent names what it
        // hands on: one preferences helper under "PREFS" for the app's preference file.
        Map<String, Object> helpers = ReflectionHelpers.getField(agent.getDispatcher(), "mHelpers");
        SharedPreferencesBackupHelper helper = (SharedPreferencesBackupHelper) helpers.get("PREFS");
        String[] groups = ReflectionHelpers.getField(helper, "mPrefGroups");
        assertArrayEquals(new String[]{"com.brinolio.prefs"}, groups);

        app.getPrefs().edit().putBoolean("backup_with_images", true).commit();
        assertTrue(agent.getSharedPrefsFile(groups[0]).exists());
    }
}
