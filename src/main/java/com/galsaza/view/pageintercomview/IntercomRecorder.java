/*
 * Singleton that records microphone PCM on an AsyncTask and hands each chunk to the fragment set
 * by setFragment, which must be an AlexaVoiceFragment, for volume display and sending. The
 * recording flag alone keeps the loop running, so callers set it true before start and false to
 * end a take; stop and release only cancel and drop the task. Mode 1 records at 16000 Hz, any
 * other mode at 8000 Hz.
 */
package com.galsaza.view.pageintercomview;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.galsaza.view.pagesmsccontent.amazon.AlexaVoiceFragment;

public class IntercomRecorder {
    private static IntercomRecorder instance = null;

    private RecordTask task = null;

    /**
     * Volatile because it is written from the caller's thread and polled by the background
     * recording loop.
     */
    private volatile boolean recording = false;
    private Fragment audioFragment = null;
    private int mode = 0;

    private IntercomRecorder() {
    }

    public  void setMode(int mode) {
        this.mode = mode;
    }

    public static IntercomRecorder getInstance() {
        if (instance == null) {
            instance = new IntercomRecorder();
        }
        return instance;
    }

    public void setFragment(Fragment audioFragment) {
        this.audioFragment = audioFragment;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    /**
     * Runs a task only when none is held; a task that finishes by itself stays referenced, so stop
     * or release must be called before the next start can record again.
     */
    public void start() {
        if (task == null) {
            task = new RecordTask();
            task.execute();
        }
    }

    public void stop() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }

    public void release() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }

    class RecordTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            return recordAudio(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            finish(result);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            reportProgress(progress);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void finish(Void result) {
            super.onPostExecute(result);
        }

        /**
         * The buffer is the minimum size AudioRecord reports for 16-bit mono at the chosen rate,
         * and each read fills at most that many bytes.
         */
        protected Void recordAudio(Void... params) {
            int sampleRate = 8000;
            AudioRecord audioRecord = null;
            try {
                if (mode == 1){
                    sampleRate = 16000;
                }
                int bufferSize = AudioRecord.getMinBufferSize(sampleRate,AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,sampleRate,AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,bufferSize);
                byte[] data = new byte[bufferSize];
                // Chunk sequence number, starting at 1 and passed to the fragment and to
                // publishProgress with every read.
                int i = 1;
                Log.i("AMAZON_ALEXA", "startRecording: " + System.currentTimeMillis());
                audioRecord.startRecording();
                Log.i("AMAZON_ALEXA", "after startRecording: " + System.currentTimeMillis());

                // len may be a negative AudioRecord error code, and it reaches the fragment
                // unchanged.
                while (recording) {
                    int len = audioRecord.read(data, 0, data.length);
                    ((AlexaVoiceFragment) audioFragment).updateVolumeFromAudio(data, len, i);
                    ((AlexaVoiceFragment) audioFragment).sendAudioChunk(data, len, i);
                    publishProgress(new Integer(i));
                    i++;
                }
                audioRecord.stop();
                Log.i("AMAZON_ALEXA", "stopRecording: " + System.currentTimeMillis());
            } catch (Exception e) {
                // Any failure, setup included, tells the fragment the upload failed; the finally
                // block then releases the recorder.
                e.printStackTrace();
                Log.i("AMAZON_ALEXA", "Exception: " + e.getLocalizedMessage());
                ((AlexaVoiceFragment) audioFragment).postUploadFailure();
            } finally {
                if (audioRecord != null) {
                    audioRecord.release();
                }
            }
            return null;
        }

        protected void reportProgress(Integer... progress) {
            super.onProgressUpdate(progress);
        }
    }

}
