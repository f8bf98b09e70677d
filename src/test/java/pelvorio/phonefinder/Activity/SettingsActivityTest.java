/*
 * Tests SettingsActivity as reached from ListenActivity through openSettings and left through
 * back, using the static fields of ListenActivity as the shared settings. One test checks that the
 * screen shows those fields; the others change checkboxes, the volume bar or the tone picker and
 * then check the next alarm or notification the listen screen produces. Every test starts from the
 * values resetApp sets: sound, vibration, flashlight and notifications on, no tone or media
 * player.
 */
package pelvorio.phonefinder.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.widget.CheckBox;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.util.DataSource;

import pelvorio.phonefinder.R;

public class SettingsActivityTest extends PhoneFinderTest {

    /**
     * Reads a checkbox by view id on the given settings screen.
     */
    private boolean checked(Activity settings, int id) {
        return ((CheckBox) settings.findViewById(id)).isChecked();
    }

    @Test
    public void launcherOpensSettingsShowingTheCurrentSettings() throws Exception {
        ActivityController<ListenActivity> listen = launch();
        assertTrue(listen.get().findViewById(R.id.startListeningButton).hasOnClickListeners());
        // Changed before opening settings so the checkboxes and bar must show these values, not
        // the resetApp defaults.
        ListenActivity.soundEnabled = false;
        ListenActivity.flashlight = false;
        ListenActivity.alarmVolume = 6;
        ActivityController<SettingsActivity> settings = openSettings(listen);

        SettingsActivity screen = settings.get();
        assertFalse(checked(screen, R.id.enableSoundCheckbox));
        assertTrue(checked(screen, R.id.enableVibrationCheckbox));
        assertFalse(checked(screen, R.id.showflashlightCheckbox));
        assertTrue(checked(screen, R.id.showNotificationsCheckbox));
        assertEquals(6, ((SeekBar) screen.findViewById(R.id.soundVolumeSeekBar)).getProgress());
        assertTrue(screen.findViewById(R.id.chooseSoundFileButton).hasOnClickListeners());
        back(settings, listen);
        // back called onBackPressed on the settings screen, so it is finishing.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void alarmOptionsTurnedOffLeaveTheirPartOff() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        ActivityController<ListenActivity> listen = launch();
        Intent started = startListening(listen.get());
        ActivityController<SettingsActivity> settings = openSettings(listen);
        // Each checkbox starts checked after resetApp, so one click turns sound, vibration and
        // flashlight off.
        for (int id : new int[]{R.id.enableSoundCheckbox, R.id.enableVibrationCheckbox, R.id.showflashlightCheckbox}) {
            settings.get().findViewById(id).performClick();
        }
        back(settings, listen);

        hear(started, LOUD);
        // With sound off the alarm leaves the music stream at 0 and creates no player, yet it
        // still posts the stop text and finishes the screen.
        assertEquals(0, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertNull(ListenActivity.mediaPlayer);
        assertFalse(vibrator().isVibrating());
        assertNull(ListenActivity.cam);
        assertEquals(app.getString(R.string.stopAlarm), notificationText());
        assertTrue(listen.get().isFinishing());
    }

    @Test
    public void notificationsOptionPostsNotListeningAndClears() throws Exception {
        ActivityController<ListenActivity> listen = launch();
        startListening(listen.get());
        ActivityController<SettingsActivity> settings = openSettings(listen);
        CheckBox notifications = (CheckBox) settings.get().findViewById(R.id.showNotificationsCheckbox);
        // Listening already posted a notification; the first click clears it, the second posts Not
        // listening, and the third clears it again.
        notifications.performClick();
        assertNull(notificationText());
        notifications.performClick();
        assertEquals("Not listening", notificationText());
        notifications.performClick();
        assertNull(notificationText());
        back(settings, listen);

        // With the option left off, stopping and starting again posts nothing.
        listen.get().findViewById(R.id.stopListeningButton).performClick();
        startListening(listen.get());
        assertNull(notificationText());
    }

    @Test
    public void pickedToneAndVolumeRingTheNextAlarmOnARecreatedScreen() throws Exception {
        ActivityController<ListenActivity> listen = launch();
        Intent started = startListening(listen.get());
        ActivityController<SettingsActivity> settings = openSettings(listen);
        settings.get().findViewById(R.id.chooseSoundFileButton).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(settings.get()).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        // The picker is asked to leave out the silent choice.
        assertFalse(picker.intent.getBooleanExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true));

        // A cancelled result changes nothing; an OK with no picked URI falls back to the system
        // ringtone that resetApp sets, DEFAULT_TONE.
        shadowOf(settings.get()).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        shadowOf(settings.get()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
        assertEquals(DEFAULT_TONE, ListenActivity.ringtoneUri);
        shadowOf(settings.get()).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, PICKED_TONE));
        ((SeekBar) settings.get().findViewById(R.id.soundVolumeSeekBar)).setProgress(9);
        back(settings, listen);
        // recreate builds a new listen screen; the picked tone and volume survive because they are
        // held in static fields.
        listen.recreate();

        hear(started, LOUD);
        assertEquals(DataSource.toDataSource(app, PICKED_TONE), shadowOf(ListenActivity.mediaPlayer).getDataSource());
        assertEquals(9, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
