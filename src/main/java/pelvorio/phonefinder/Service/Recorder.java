/*
 * Captures mono 16-bit PCM audio from the microphone at 44100 Hz and hands out fixed 2048-byte
 * frames, but only when they are loud enough. The caller starts recording first and then pulls
 * frames with getFrameBytes. stopRecording releases the AudioRecord, so this object can't record
 * again afterwards.
 */
package pelvorio.phonefinder.Service;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class Recorder {

    private int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    private int frameByteSize = 2048;
    private int sampleRate = 44100;

    /**
     * A single buffer is reused for every read, so each returned frame is overwritten by the next
     * call.
     */
    byte[] frameBuffer = new byte[frameByteSize];

    private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

    private AudioRecord audioRecord =
            new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    sampleRate,
                    channelConfiguration,
                    audioEncoding, AudioRecord.getMinBufferSize(
                    sampleRate,
                    channelConfiguration,
                    audioEncoding));

    public AudioRecord getAudioRecord() {
        return audioRecord;
    }

    public byte[] getFrameBytes() {
        audioRecord.read(frameBuffer, 0, frameByteSize);
        int sum = 0;

        for (int i = 0; i < frameByteSize; i += 2) {
            // Little-endian 16-bit sample: low byte, masked so it is not sign-extended, plus high
            // byte shifted left 8.
            sum += Math.abs((short) ((frameBuffer[i] & 0xff) | (frameBuffer[i + 1] << 8)));
        }

        // The integer divisions amount to sum / 4096, which is a quarter of the mean sample
        // amplitude over the frame's 1024 samples. For example, if every sample has amplitude 120,
        // then 122880 / 2048 = 60 and 60 / 2 = 30, which is just loud enough.
        float loudness = (((sum / frameByteSize) / 2));

        // Quiet frames come back as null, so callers must check for null before using the result.
        if (loudness < 30)
            return null;
        else return frameBuffer;

    }

    public boolean isRecording() {
        return audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
    }

    public void startRecording() {
        try {
            audioRecord.startRecording();
        } catch (Exception e) {

        }
    }

    public void stopRecording() {
        try {
            audioRecord.stop();
            audioRecord.release();
        } catch (Exception e) {

        }
    }

}
