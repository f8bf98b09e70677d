/*
 * Runs the clap-finder screen. The start button checks microphone permission, saves the music
 * volume, posts an ongoing notification and starts DetectionService. A local receiver then waits
 * for a "Clap" broadcast. When one arrives, it plays the chosen ringtone in a loop, vibrates and
 * lights the torch as the static flags allow, and then finishes the screen. The stop button, or
 * the next onResume after an alarm, undoes all of this and restores the saved volume. Alarm
 * resources and settings live in static fields, so a later instance of this screen and
 * SettingsActivity can read and release them.
 */
package pelvorio.phonefinder.Activity;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import pelvorio.phonefinder.R;
import pelvorio.phonefinder.Service.DetectionService;
import pelvorio.phonefinder.easypermissions.AfterPermissionGranted;
import pelvorio.phonefinder.easypermissions.EasyPermissions;

public class ListenActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The player, vibrator and camera are static so that the stop path of a new instance can still
     * stop and release what the finished instance started. The alarm handler calls finish(), so
     * that new instance is a different object.
     */
    public static MediaPlayer mediaPlayer;
    public static Vibrator vibrator;
    public static Camera cam;
    /**
     * The flashlight, soundEnabled, showNotifications and vibrationEnabled flags are read when
     * listening starts or an alarm fires. SettingsActivity writes them directly.
     */
    public static boolean flashlight = true;
    public static NotificationManager notificationManager;
    /**
     * Set when the alarm fires and cleared only at the end of the stop branch. While it is true,
     * further "Clap" broadcasts are ignored and onResume stops the alarm.
     */
    static boolean alarmTriggered = false;
    static boolean soundEnabled = true;
    static Uri ringtoneUri = null;
    /**
     * Volume index for STREAM_MUSIC while the alarm plays. The first instance replaces the 3 with
     * that stream's maximum.
     */
    static int alarmVolume = 3;
    static boolean listening = false;
    /**
     * Music volume captured when listening starts and written back when it stops.
     */
    static int originalVolume = 0;
    static boolean showNotifications = true;
    static boolean vibrationEnabled = true;
    static final int RC_PERMISSIONS = 100;
    Button imgInfo;
    Button imgSetting;
    Button startListeningButton;
    Button stopListeningButton;
    ImageView listenImageView;
    Context context = this;
    TextView statusTextView;
    LocalBroadcastManager broadcastManager;
    BroadcastReceiver broadcastReceiver;
    Camera.Parameters cameraParameters;
    private InterstitialAd interstitialAdFB;
    private com.google.android.gms.ads.InterstitialAd mInterstitialAdMob;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listen);
        mInterstitialAdMob = buildAdmobFullAd();
        loadAdmobAd();
        bindview();
    }

    private void bindview() {

        // notificationManager is still null only in the first screen of the process. Later ones
        // keep the tone and alarmVolume, which SettingsActivity may have changed.
        if (notificationManager == null) {
            ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(ListenActivity.this, RingtoneManager.TYPE_RINGTONE);

            AudioManager audioManager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
            alarmVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Assigned on every creation. The static clearNotification depends on it being non-null.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        imgInfo = (Button) findViewById(R.id.imgInfo);
        imgInfo.setOnClickListener(this);

        imgSetting = (Button) findViewById(R.id.imgSetting);
        imgSetting.setOnClickListener(this);

        startListeningButton = (Button) findViewById(R.id.startListeningButton);
        startListeningButton.setOnClickListener(this);
        stopListeningButton = (Button) findViewById(R.id.stopListeningButton);
        stopListeningButton.setOnClickListener(this);
        listenImageView = (ImageView) findViewById(R.id.listenImageView);
        statusTextView = (TextView) findViewById(R.id.statusTextView);

        // Handles both local actions. "Clap" raises the alarm once per cycle, while "Stop" only
        // cancels vibration.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("Clap") && !alarmTriggered) {
                    listening = false;
                    alarmTriggered = true;
                    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    // ACQUIRE_CAUSES_WAKEUP with a bright screen lock turns the display on so the
                    // alarm is seen. The lock is released at the end of this handler, after the
                    // notification is posted.
                    PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "TAG");
                    wakeLock.acquire();
                    if (soundEnabled) {
                        AudioManager audioManager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
                        // Forces normal ringer mode so a silenced phone still sounds, then raises
                        // the music stream to alarmVolume.
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, alarmVolume, 0);
                        if (ringtoneUri != null) {
                            mediaPlayer = MediaPlayer.create(context, ringtoneUri);
                        }
                        // MediaPlayer.create returns null when the URI cannot be played, so this
                        // check lets the alarm carry on with vibration and torch only.
                        if (mediaPlayer != null) {
                            mediaPlayer.setLooping(true);
                            mediaPlayer.start();
                        }
                    }

                    if (vibrationEnabled) {
                        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        // The pattern {0, 500, 1000} with repeat index 0 starts at once, vibrates
                        // 500 ms and pauses 1000 ms. It then repeats from the start until cancel()
                        // is called.
                        long[] pattern = {0, 500, 1000};

                        vibrator.vibrate(pattern, 0);
                    }
                    if (flashlight) {
                          if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                              try {
                                  // The torch only lights once the preview starts. A failure such
                                  // as the camera being busy is printed, and the alarm continues
                                  // without light.
                                  cam = Camera.open();
                                  cameraParameters = cam.getParameters();
                                  cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                  cam.setParameters(cameraParameters);
                                  cam.startPreview();
                              } catch (Exception e) {
                                  e.printStackTrace();
                              }

                          }
                      }

                    statusTextView.setText("Clap Detected!");
                    statusTextView.setTextColor(Color.RED);
                    statusTextView.setTextSize(40);
                    statusTextView.setVisibility(View.VISIBLE);
                    startListeningButton.setVisibility(View.GONE);
                    stopListeningButton.setVisibility(View.VISIBLE);
                    listenImageView.setVisibility(View.GONE);

                    // The PendingIntent to launch our activity if the user selects this notification.
                    Intent notificationIntent = new Intent(context, ListenActivity.class);
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                            notificationIntent, 0);

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                    builder.setContentTitle("Phone Finder By Clap")
                            .setContentText(getString(R.string.stopAlarm))
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentIntent(pendingIntent)
                            .setOngoing(true)
                            .setAutoCancel(true);
                    // Reuses id 0, which replaces the "listening" notification, so a single
                    // cancel(0) clears either one.
                    notificationManager.notify(0, builder.build());

                    wakeLock.release();
                    // The alarm keeps running after the screen closes, through the static fields.
                    // Tapping the notification opens a new instance whose onResume stops it.
                    finish();
                } else if (intent.getAction().equals("Stop")) {
                    // vibrator is still null until an alarm has vibrated, so the exception from
                    // cancel() is swallowed.
                    try {
                        vibrator.cancel();
                    } catch (Exception ignored) {
                    }
                }

            }

        };
        AdView mAdView = (AdView) findViewById(R.id.adView);
        // With no network the banner is hidden instead of requested.
        if (isOnline()) {
            mAdView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } else {
            mAdView.setVisibility(View.GONE);
        }
    }

    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, which counts as offline. A
        // network that is still connecting counts as online.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgInfo:
                showInfoDialog();
                showAdmobInterstitial();
                break;
            case R.id.imgSetting:
                startActivity(new Intent(this, SettingsActivity.class));
                showFBInterstitial();
                break;
            case R.id.startListeningButton:
                // Only asks for missing permissions. Without the microphone nothing starts; the
                // next tap after the answer does.
                permissionAlert();
                if (!EasyPermissions.hasPermissions(this, Manifest.permission.RECORD_AUDIO)) {
                    break;
                }
                // Disabled before anything else so a second tap cannot start the service twice.
                startListeningButton.setEnabled(false);
                ListenActivity.listening = true;
                AudioManager audioManager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
                originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                if (showNotifications) {

                    // The PendingIntent to launch our activity if the user selects this notification.
                    Intent notificationIntent = new Intent(context, ListenActivity.class);
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                            notificationIntent, 0);

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                    builder.setContentTitle("Phone Finder By Clap")
                            .setContentText(getString(R.string.listening))
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentIntent(pendingIntent)
                            .setOngoing(true)
                            .setAutoCancel(true);
                    // Posted only when notifications are on, but the stop branch cancels id 0
                    // either way.
                    notificationManager.notify(0, builder.build());
                }
                Intent intent = new Intent(this, DetectionService.class);
                Bundle bundle = new Bundle();
                bundle.putString("action", "start");
                intent.putExtras(bundle);
                // The service receives "start" under the "action" key. The listening itself
                // happens there, not in this screen.
                startService(intent);

                startListeningButton.setVisibility(View.GONE);
                stopListeningButton.setEnabled(true);

                listenImageView.setVisibility(View.VISIBLE);
                stopListeningButton.setVisibility(View.VISIBLE);

                showAdmobInterstitial();
                break;
            case R.id.stopListeningButton:
                // Stopping first restores the volume saved at start, removes notification 0 and
                // stops the service. Only then is the alarm state undone.
                stopListeningButton.setEnabled(false);
                notificationManager.cancel(0);
                audioManager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
                clearNotification();
                stopService(new Intent(this, DetectionService.class));

                if (alarmTriggered) {
                    statusTextView.setText("You Found Me!");
                    statusTextView.setTextColor(getResources().getColor(R.color.colorAccent));
                    statusTextView.setTextSize(40);
                }


                // Vibration and playback are touched only after an alarm, while the torch is
                // released whenever cam is set.
                if (vibrator != null && alarmTriggered) {
                    vibrator.cancel();
                }
                if (mediaPlayer != null && alarmTriggered) {
                    try {
                        mediaPlayer.stop();
                        mediaPlayer.release();
                    } catch (Exception e) {
                        Log.e("Exception", e.getMessage() + "_nbjkhvkjh");
                    }
                    // Cleared even when stop or release throws, so the next alarm creates a fresh
                    // player.
                    mediaPlayer = null;
                }
                 if (cam != null) {
                             cam.stopPreview();
                              cam.release();
                              cam = null;
                          }


                startListeningButton.setVisibility(View.VISIBLE);
                startListeningButton.setEnabled(true);
                listenImageView.setVisibility(View.INVISIBLE);
                stopListeningButton.setVisibility(View.GONE);

                // Reset last so that later claps trigger again and onResume no longer stops the
                // alarm.
                alarmTriggered = false;
                break;

        }
    }

    /**
     * Shows the FAQ text in a cancelable dialog whose OK button only dismisses it.
     */
    private void showInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.infoText);
        builder.setCancelable(true);

        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.setTitle("FAQ");


        alertDialog.show();
    }

    /**
     * Relies on the static manager, so a ListenActivity must have been created first.
     * SettingsActivity calls this to drop notification 0.
     */
    public static void clearNotification() {
        notificationManager.cancel(0);
    }

    @AfterPermissionGranted(RC_PERMISSIONS)
    public void permissionAlert() {
        // Asks for all three permissions together, while the start button checks only RECORD_AUDIO
        // before going on.
        String[] perms = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, "This app needs access to your storage so you can save photos.", RC_PERMISSIONS, perms);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new Facebook interstitial is built and loaded on every resume, replacing the previous
        // object.
        loadFBInterstitialAd();
        IntentFilter filter = new IntentFilter();
        filter.addAction("Clap");
        filter.addAction("Stop");
        // Registered once per screen, unregistered on destroy; it stays registered while paused,
        // so a clap reaches the screen in the background. Only local broadcasts from this app
        // reach the receiver.
        broadcastManager.unregisterReceiver(broadcastReceiver);
        broadcastManager.registerReceiver(broadcastReceiver, filter);
        // Returning after an alarm, for example from the notification, stops it at once through
        // the stop button's branch, which also shows "You Found Me!".
        if (alarmTriggered) {
            stopListeningButton.performClick();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        broadcastManager.unregisterReceiver(broadcastReceiver);
    }

    private com.google.android.gms.ads.InterstitialAd buildAdmobFullAd() {
        com.google.android.gms.ads.InterstitialAd admobInterstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
        admobInterstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
        admobInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdClosed() {
                // Loads the next ad as soon as one closes, so a later tap finds one ready.
                loadAdmobAd();
            }
        });
        return admobInterstitialAd;
    }

    private void loadAdmobAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAdMob.loadAd(adRequest);
    }

    private void showAdmobInterstitial() {
        // When no ad has finished loading nothing is shown, and the tap's own action still runs.
        if (mInterstitialAdMob != null && mInterstitialAdMob.isLoaded()) {
            mInterstitialAdMob.show();
        }
    }

    private void loadFBInterstitialAd() {
        interstitialAdFB = new InterstitialAd(this, getResources().getString(R.string.fb_interstitial));
        interstitialAdFB.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        interstitialAdFB.loadAd();
    }

    private void showFBInterstitial() {
        // Shows the ad only once the Facebook load has completed.
        if (interstitialAdFB != null && interstitialAdFB.isAdLoaded()) {
            interstitialAdFB.show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The screen has already started closing when the ad is shown.
        showFBInterstitial();
    }
}
