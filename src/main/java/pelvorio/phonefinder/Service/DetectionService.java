package pelvorio.phonefinder.Service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Started by ListenActivity with the extra action "start". It records on a thread of its own and
 * sends the local broadcast "Clap" at the first frame that Recorder does not report as quiet.
 */
public class DetectionService extends Service {

    Recorder recorder;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "start".equals(intent.getStringExtra("action"))) {
            final Recorder detectionRecorder = new Recorder();
            recorder = detectionRecorder;
            detectionRecorder.startRecording();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Ends when the recorder stops, here after a clap or in onDestroy.
                    while (detectionRecorder.isRecording()) {
                        if (detectionRecorder.getFrameBytes() != null) {
                            LocalBroadcastManager.getInstance(DetectionService.this).sendBroadcast(new Intent("Clap"));
                            detectionRecorder.stopRecording();
                        }
                    }
                }
            }).start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (recorder != null) {
            recorder.stopRecording();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
