package pelvorio.phonefinder.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicInteger;

import pelvorio.phonefinder.R;
import pelvorio.phonefinder.Service.DetectionService;
import pelvorio.phonefinder.Service.Recorder;

/**
 * Drives the app as a user does: launches it through the package manager, taps its views and lets
 * DetectionService hear the microphone that Robolectric feeds.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneFinderTest {

    static final Uri DEFAULT_TONE = Uri.parse("content://media/internal/audio/media/1");
    static final Uri PICKED_TONE = Uri.parse("content://media/internal/audio/media/2");
    /** 0x00C0: its low byte has the sign bit set. A frame of these is loud. */
    static final int LOUD = 0xC0;
    static final int QUIET = 0x10;
    /** What ListenActivity asks for before it listens. */
    static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    final Application app = RuntimeEnvironment.getApplication();
    final AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

    @Before
    public void resetApp() {
        // Robolectric keeps the app's and the support library's static fields between tests.
        ListenActivity.alarmTriggered = false;
        ListenActivity.soundEnabled = true;
        ListenActivity.vibrationEnabled = true;
        ListenActivity.flashlight = true;
        ListenActivity.showNotifications = true;
        ListenActivity.mediaPlayer = null;
        ListenActivity.vibrator = null;
        ListenActivity.cam = null;
        ListenActivity.ringtoneUri = null;
        ListenActivity.notificationManager = null;
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, DEFAULT_TONE.toString());
        for (Uri tone : new Uri[]{DEFAULT_TONE, PICKED_TONE}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    /** Starts the launcher activity that the manifest names, as Android does. */
    @SuppressWarnings("unchecked")
    ActivityController<ListenActivity> launch() throws ClassNotFoundException {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<ListenActivity> launcher = (Class<ListenActivity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    void grantPermissions() {
        shadowOf(app).grantPermissions(PERMISSIONS);
    }

    /** Taps start with the permissions granted and returns the intent that started the service. */
    Intent startListening(Activity listen) {
        grantPermissions();
        listen.findViewById(R.id.startListeningButton).performClick();
        return shadowOf(app).getNextStartedService();
    }

    /**
     * Starts DetectionService from the screen's intent with a microphone whose samples all equal
     * sample, waits until it stops recording or has read several frames, then delivers what it sent.
     */
    ServiceController<DetectionService> hear(Intent started, final int sample) throws InterruptedException {
        final AtomicInteger frames = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                for (int i = offsetInBytes; i < offsetInBytes + sizeInBytes; i += 2) {
                    audioData[i] = (byte) sample;
                    audioData[i + 1] = (byte) (sample >> 8);
                }
                frames.incrementAndGet();
                return sizeInBytes;
            }
        });
        ServiceController<DetectionService> service =
                Robolectric.buildService(DetectionService.class, started).create().startCommand(0, 1);
        Recorder recorder = ReflectionHelpers.getField(service.get(), "recorder");
        for (int i = 0; i < 250 && recorder.isRecording() && frames.get() < 5; i++) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** Taps imgSetting, stops ListenActivity as Android does and starts SettingsActivity. */
    ActivityController<SettingsActivity> openSettings(ActivityController<ListenActivity> listen) {
        listen.get().findViewById(R.id.imgSetting).performClick();
        listen.pause().stop();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, started).setup();
    }

    void back(ActivityController<SettingsActivity> settings, ActivityController<ListenActivity> listen) {
        settings.get().onBackPressed();
        settings.pause().stop().destroy();
        listen.restart().start().resume();
    }

    ShadowVibrator vibrator() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
    }

    CharSequence notificationText() {
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }
}
