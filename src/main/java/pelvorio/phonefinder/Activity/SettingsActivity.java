/*
 * Edits the alarm settings that ListenActivity reads when listening starts or a clap arrives. Each
 * checkbox, the volume seek bar and the ringtone picker write straight into ListenActivity's
 * static fields, and the controls are filled from those same fields when the screen is built.
 * Nothing here stores the values elsewhere, so they last as long as those static fields do.
 * Turning notifications on posts notification 0 at once, and turning them off clears it through
 * ListenActivity. An AdMob interstitial is loaded at creation, shown after the ringtone picker
 * opens, and reloaded whenever one closes.
 */
package pelvorio.phonefinder.Activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import pelvorio.phonefinder.R;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {

    TextView enableSoundVibrationTextView;
    TextView soundVolumeTextView;
    TextView soundSettingsTextView;
    TextView notificationSettingsTextView;
    CheckBox enableSoundCheckbox;
    CheckBox enableVibrationCheckbox;
    SeekBar soundVolumeSeekBar;
    Button chooseSoundFileButton;
    CheckBox showNotificationsCheckbox;
    CheckBox showflashlightCheckbox;
    private SharedPreferences mAudiopath;
    private Context context = this;
    private InterstitialAd mInterstitialAdMob;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        mInterstitialAdMob = buildAdmobFullAd();
        loadAdmobAd();
        bindview();
    }

    private void bindview() {
        enableSoundVibrationTextView = (TextView) findViewById(R.id.enableSoundVibrationTextView);
        soundSettingsTextView = (TextView) findViewById(R.id.soundSettingsTextView);
        soundVolumeTextView = (TextView) findViewById(R.id.soundVolumeTextView);
        notificationSettingsTextView = (TextView) findViewById(R.id.notificationSettingsTextView);
        enableSoundCheckbox = (CheckBox) findViewById(R.id.enableSoundCheckbox);
        enableSoundCheckbox.setOnClickListener(this);
        enableVibrationCheckbox = (CheckBox) findViewById(R.id.enableVibrationCheckbox);
        enableVibrationCheckbox.setOnClickListener(this);
        showNotificationsCheckbox = (CheckBox) findViewById(R.id.showNotificationsCheckbox);
        showNotificationsCheckbox.setOnClickListener(this);
        showflashlightCheckbox = (CheckBox) findViewById(R.id.showflashlightCheckbox);
        showflashlightCheckbox.setOnClickListener(this);
        soundVolumeSeekBar = (SeekBar) findViewById(R.id.soundVolumeSeekBar);
        // The listener is attached before setProgress runs below, so that call also passes its
        // value back into alarmVolume. A value above the bar's maximum comes back clamped to it.
        soundVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // progress is used directly as the STREAM_MUSIC volume index when the alarm fires;
                // for example, 7 sets the music stream to 7.
                ListenActivity.alarmVolume = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        chooseSoundFileButton = (Button) findViewById(R.id.chooseSoundFileButton);
        chooseSoundFileButton.setOnClickListener(this);

        // The checkboxes copy the current static values, so reopening the screen shows earlier
        // choices.
        if (ListenActivity.soundEnabled) {
            enableSoundCheckbox.setChecked(true);
        } else {
            enableSoundCheckbox.setChecked(false);
        }
        if (ListenActivity.vibrationEnabled) {
            enableVibrationCheckbox.setChecked(true);
        } else {
            enableVibrationCheckbox.setChecked(false);
        }
        // Shows the stored alarm volume, which the first ListenActivity sets to the stream maximum.
        soundVolumeSeekBar.setProgress(ListenActivity.alarmVolume);
        if (ListenActivity.showNotifications) {
            showNotificationsCheckbox.setChecked(true);
        } else {
            showNotificationsCheckbox.setChecked(false);
        }
        if (ListenActivity.flashlight) {
            showflashlightCheckbox.setChecked(true);
        } else {
            showflashlightCheckbox.setChecked(false);
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.enableSoundCheckbox:
                if (enableSoundCheckbox.isChecked()) {
                    ListenActivity.soundEnabled = true;
                } else {
                    ListenActivity.soundEnabled = false;
                }
                break;
            case R.id.enableVibrationCheckbox:
                if (enableVibrationCheckbox.isChecked()) {
                    ListenActivity.vibrationEnabled = true;
                } else {
                    ListenActivity.vibrationEnabled = false;
                }
                break;

            case R.id.chooseSoundFileButton:
                // The picker lists ringtones only and hides the silent entry. Its request code 0
                // is not checked when the result arrives.
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
                startActivityForResult(intent, 0);
                // The ad is shown right after the picker is launched.
                showAdmobInterstitial();
                break;
            case R.id.showflashlightCheckbox:
                if (showflashlightCheckbox.isChecked()) {
                    ListenActivity.flashlight = true;
                } else {
                    ListenActivity.flashlight = false;
                }
                break;
            case R.id.showNotificationsCheckbox:
                if (showNotificationsCheckbox.isChecked()) {
                    ListenActivity.showNotifications = true;

                    // REORDER_TO_FRONT brings an existing ListenActivity forward when the
                    // notification is tapped, instead of stacking a new one.
                    Intent notificationIntent = new Intent(this, ListenActivity.class);
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                            notificationIntent, 0);

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                    builder.setContentTitle("Clap! Phone Finder")
                            .setContentText("Not listening")
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentIntent(pendingIntent)
                            .setOngoing(true)
                            .setAutoCancel(true);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // Shares id 0 with ListenActivity's notifications, so it replaces whichever
                    // one is shown.
                    notificationManager.notify(0, builder.build());
                } else {
                    ListenActivity.showNotifications = false;
                    // Goes through ListenActivity's static manager, which is set once that screen
                    // has been created.
                    ListenActivity.clearNotification();
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // A cancelled picker leaves the current ringtone unchanged.
        if (resultCode == Activity.RESULT_OK) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // Keep the current ringtone when no URI was picked.
            if (uri != null) {
                ListenActivity.ringtoneUri = uri;
            }
        }
    }

    private InterstitialAd buildAdmobFullAd() {
        InterstitialAd admobInterstitialAd = new InterstitialAd(this);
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
                // Reloads after each close so a later pick can show another ad.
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
        // Shows nothing until the load has finished.
        if (mInterstitialAdMob != null && mInterstitialAdMob.isLoaded()) {
            mInterstitialAdMob.show();
        }
    }
}
