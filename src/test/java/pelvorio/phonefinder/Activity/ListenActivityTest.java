/*
 * Drives ListenActivity through the helpers in PhoneFinderTest: each test launches the screen,
 * taps its views, and lets hear() run DetectionService on a fed microphone so that its Clap
 * broadcast reaches the screen on the main looper. The tests check the permission flow, the intent
 * that starts the service, and what the alarm does to the ringer, volume, tone, vibration, torch
 * and notification. They also check how stopping, coming back and visiting settings change that
 * state. Alarm state lives in static fields of ListenActivity that resetApp clears before each
 * test, so a second launched screen still sees the first screen's player and camera.
 */
package pelvorio.phonefinder.Activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import pelvorio.phonefinder.R;
import pelvorio.phonefinder.Service.DetectionService;
import pelvorio.phonefinder.Service.Recorder;

public class ListenActivityTest extends PhoneFinderTest {

    /**
     * Checks, in this order, the visibility of the start button, the stop button and the listen
     * image, each given as a View constant such as GONE or VISIBLE.
     */
    private static void assertButtons(Activity listen, int start, int stop, int listenImage) {
        assertEquals(start, listen.findViewById(R.id.startListeningButton).getVisibility());
        assertEquals(stop, listen.findViewById(R.id.stopListeningButton).getVisibility());
        assertEquals(listenImage, listen.findViewById(R.id.listenImageView).getVisibility());
    }

    @Test
    public void startListeningAsksMissingPermissionsAndStartsDetection() throws Exception {
        ListenActivity listen = launch().get();
        // The volume is set before the tap so the test can see it saved as originalVolume when
        // listening starts.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        // No permission is granted yet and no rationale flag is set, so EasyPermissions asks
        // Android at once without a dialog, and this tap starts nothing.
        listen.findViewById(R.id.startListeningButton).performClick();

        ShadowActivity.PermissionsRequest request = shadowOf(listen).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        // Nothing listens until the microphone may be used; the next tap starts.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(listen.findViewById(R.id.startListeningButton).isEnabled());

        // startListening grants the permissions and taps again; the intent it returns is the one
        // the screen passed to startService.
        Intent started = startListening(listen);
        assertEquals(app.getString(R.string.listening), notificationText());
        // 4 is the volume set above, held in a static field so that a later stop or return can put
        // it back.
        assertEquals(4, ListenActivity.originalVolume);
        assertEquals(DetectionService.class.getName(), started.getComponent().getClassName());
        assertEquals("start", started.getStringExtra("action"));
        assertFalse(listen.findViewById(R.id.startListeningButton).isEnabled());
        assertButtons(listen, View.GONE, View.VISIBLE, View.VISIBLE);
    }

    @Test
    public void startListeningWithPermissionsAndNotificationsOffAsksAndPostsNothing() throws Exception {
        // Set before launch so the screen starts with notifications off.
        ListenActivity.showNotifications = false;
        ListenActivity listen = launch().get();
        assertEquals("start", startListening(listen).getStringExtra("action"));
        assertNull(shadowOf(listen).getLastRequestedPermission());
        assertNull(notificationText());
    }

    @Test
    public void rationaleIsShownBeforePermissionsAreAsked() throws Exception {
        // A rationale for any single permission makes EasyPermissions show its dialog instead of
        // asking; here only RECORD_AUDIO has one.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        ListenActivity listen = launch().get();
        listen.findViewById(R.id.startListeningButton).performClick();
        assertNull(shadowOf(listen).getLastRequestedPermission());

        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This app needs access to your storage so you can save photos.",
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        // The OK listener calls ActivityCompat.requestPermissions; idling the main looper lets the
        // click finish before the request is checked.
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(PERMISSIONS, shadowOf(listen).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void detectionSendsClapOnTheFirstLoudFrameOnly() throws Exception {
        ListenActivity listen = launch().get();
        Intent started = startListening(listen);

        // With QUIET samples the recorder never stops, so hear returns after five frames, or after
        // at most 250 sleeps of 20 ms, with the service still recording.
        ServiceController<DetectionService> quiet = hear(started, QUIET);
        Recorder quietRecorder = ReflectionHelpers.getField(quiet.get(), "recorder");
        assertTrue(quietRecorder.isRecording());
        assertFalse(listen.isFinishing());
        // destroy runs onDestroy, which stops the recorder and so ends the detection thread's
        // loop.
        quiet.destroy();
        assertFalse(quietRecorder.isRecording());

        // Each sample is 0x00C0, whose low byte is negative as a Java byte.
        ServiceController<DetectionService> loud = hear(started, LOUD);
        // The detection thread sends Clap and stops the recorder after the first loud frame; hear
        // then idles the main looper so the screen receives the broadcast and finishes.
        assertFalse(((Recorder) ReflectionHelpers.getField(loud.get(), "recorder")).isRecording());
        assertTrue(listen.isFinishing());
    }

    @Test
    public void clapRaisesOneAlarm() throws Exception {
        // The flash feature lets the alarm turn on the torch, and the silent ringer shows that the
        // alarm switches it back to normal.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        ListenActivity listen = launch().get();
        Intent started = startListening(listen);
        hear(started, LOUD);

        assertEquals(AudioManager.RINGER_MODE_NORMAL, audioManager.getRingerMode());
        assertEquals(15, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        MediaPlayer player = ListenActivity.mediaPlayer;
        assertEquals(DataSource.toDataSource(app, DEFAULT_TONE), shadowOf(player).getDataSource());
        assertTrue(player.isLooping());
        assertTrue(player.isPlaying());
        // Android's pattern format: wait 0 ms, vibrate 500 ms, pause 1000 ms; repeat index 0 loops
        // the whole pattern until it is cancelled.
        assertArrayEquals(new long[]{0, 500, 1000}, vibrator().getPattern());
        assertEquals(0, vibrator().getRepeat());
        Camera cam = ListenActivity.cam;
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, cam.getParameters().getFlashMode());
        assertTrue(shadowOf(cam).isPreviewing());
        assertEquals(app.getString(R.string.stopAlarm), notificationText());
        assertEquals("Clap Detected!", ((TextView) listen.findViewById(R.id.statusTextView)).getText().toString());
        assertTrue(listen.isFinishing());

        // A second clap while the alarm rings must keep the same player and camera, so no second
        // alarm starts.
        hear(started, LOUD);
        assertSame(player, ListenActivity.mediaPlayer);
        assertTrue(player.isPlaying());
        assertTrue(vibrator().isVibrating());
        assertSame(cam, ListenActivity.cam);

        // The local Stop broadcast ends the vibration once the main looper delivers it.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("Stop"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(vibrator().isVibrating());
    }

    @Test
    public void alarmAfterSettingsAndBackFollowsTheVolumeAndVibrates() throws Exception {
        ActivityController<ListenActivity> listen = launch();
        Intent started = startListening(listen.get());
        // The settings screen is opened from a stopped listen screen, as a user would reach it.
        ActivityController<SettingsActivity> settings = openSettings(listen);
        ((SeekBar) settings.get().findViewById(R.id.soundVolumeSeekBar)).setProgress(9);
        back(settings, listen);

        hear(started, LOUD);
        // The alarm plays at the 9 chosen in settings, not at a default.
        assertEquals(9, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(vibrator().isVibrating());
        assertTrue(listen.get().isFinishing());
    }

    @Test
    public void nextAlarmAfterComingBackRunsOnTheNewScreen() throws Exception {
        ActivityController<ListenActivity> first = launch();
        hear(startListening(first.get()), LOUD);
        // The first screen is destroyed after its alarm, so the next clap must reach the newly
        // launched screen.
        first.pause().stop().destroy();

        ListenActivity second = launch().get();
        hear(startListening(second), LOUD);
        assertTrue(vibrator().isVibrating());
        assertEquals("Clap Detected!", ((TextView) second.findViewById(R.id.statusTextView)).getText().toString());
        assertTrue(second.isFinishing());
        // No flash on this device: the alarm goes on without the torch.
        assertNull(ListenActivity.cam);
    }

    @Test
    public void stopButtonEndsListening() throws Exception {
        ListenActivity listen = launch().get();
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        startListening(listen);
        // 4 is saved when listening starts and 11 is set afterwards; the stop must restore 4, not
        // keep 11.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 11, 0);
        listen.findViewById(R.id.stopListeningButton).performClick();

        assertNull(notificationText());
        assertEquals(4, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(DetectionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // That text is what a return during a ringing alarm shows, as checked below, and a plain
        // stop must not show it.
        assertNotEquals("You Found Me!", ((TextView) listen.findViewById(R.id.statusTextView)).getText().toString());
        assertTrue(listen.findViewById(R.id.startListeningButton).isEnabled());
        assertButtons(listen, View.VISIBLE, View.GONE, View.INVISIBLE);
    }

    @Test
    public void comingBackWhileRingingStopsTheAlarm() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        ListenActivity ringing = launch().get();
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        hear(startListening(ringing), LOUD);
        // The player and camera are kept so the test can check that the return released them.
        MediaPlayer player = ListenActivity.mediaPlayer;
        Camera cam = ListenActivity.cam;

        // Launching the screen again while the alarm rings stops the alarm, restores the saved
        // volume 4 and stops the service.
        ListenActivity back = launch().get();
        assertNull(notificationText());
        assertEquals(4, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(DetectionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(vibrator().isVibrating());
        // END is the player's state after release.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(shadowOf(cam).isReleased());
        assertNull(ListenActivity.cam);
        assertEquals("You Found Me!", ((TextView) back.findViewById(R.id.statusTextView)).getText().toString());
        assertButtons(back, View.VISIBLE, View.GONE, View.INVISIBLE);
    }

    @Test
    public void infoShowsTheFaqUntilOk() throws Exception {
        ListenActivity listen = launch().get();
        listen.findViewById(R.id.imgInfo).performClick();

        AlertDialog faq = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(faq.isShowing());
        // alertTitle comes from appcompat because the dialog is the support AlertDialog.
        assertEquals("FAQ", ((TextView) faq.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(app.getString(R.string.infoText), ((TextView) faq.findViewById(android.R.id.message)).getText().toString());
        faq.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(faq.isShowing());
    }

    @Test
    public void bannerShowsOnlyOnlineAndBackWorksWithoutAds() throws Exception {
        assertEquals(View.VISIBLE, launch().get().findViewById(R.id.adView).getVisibility());

        // A null active network means offline, which hides the banner; back must still finish the
        // screen.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ListenActivity offline = launch().get();
        assertEquals(View.GONE, offline.findViewById(R.id.adView).getVisibility());
        offline.onBackPressed();
        assertTrue(offline.isFinishing());
    }
}
