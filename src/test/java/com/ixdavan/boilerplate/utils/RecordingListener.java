/*
 * One recording class acts as the listener for each FbbApi call type in the tests and the example.
 * It returns the endpoint, config and body it was built with, and turns each callback into a
 * string such as "done {...}", "error ..." or "progress 100" appended to calls. Subclasses add the
 * result type, object or array, or the download parameters. Robolectric's main looper has to be
 * idled before callbacks land, so tests call idleUntil or finish before reading calls.
 */
package com.ixdavan.boilerplate.utils;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

/* Listeners of FbbApi that write down each callback they get, for the tests and the example */
abstract class RecordingListener {
    /**
     * Entries appear in the order the callbacks arrive; the list is wrapped as synchronized, so
     * each add and get takes its lock.
     */
    final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    final FbbApi.ApiEndpoints endpoint;
    final JSONObject config;
    final RequestBody body;

    RecordingListener(FbbApi.ApiEndpoints endpoint, JSONObject config, RequestBody body) {
        this.endpoint = endpoint;
        this.config = config;
        this.body = body;
    }

    public FbbApi.ApiEndpoints getApiRequestEndPoint() {
        return endpoint;
    }

    public JSONObject getApiRequestPayloadConfig() {
        return config;
    }

    public RequestBody getApiRequestPayloadBody() {
        return body;
    }

    public void onApiRequestError(String errorMessage) {
        calls.add("error " + errorMessage);
    }

    public void onApiRequestProgress(int percentageProgress) {
        calls.add("progress " + percentageProgress);
    }

    public void onApiRequestAlways(String resultJson) {
        calls.add("always " + resultJson);
    }

    /* Runs the main looper, where the callbacks arrive, until the condition holds or five seconds pass */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of idling plus a 10 ms sleep, about five seconds. The extra idle after
        // the loop still runs callbacks posted just as the condition turned true. A timeout throws
        // nothing; the caller's assertions fail instead.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * AsyncTask sets FINISHED only on the main looper, after onPostExecute or onCancelled, so the
     * task cannot count as finished unless the looper is idled.
     */
    static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        idleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    static class ForObject extends RecordingListener implements FbbApi.SimpleApiRequestExpectingObjectListener, FbbApi.SimpleMultipartApiRequestExpectingObjectListener {
        ForObject(FbbApi.ApiEndpoints endpoint, JSONObject config, RequestBody body) {
            super(endpoint, config, body);
        }

        @Override
        public void onApiRequestDone(JSONObject result) {
            calls.add("done " + result);
        }
    }

    static class ForArray extends RecordingListener implements FbbApi.SimpleApiRequestExpectingArrayListener, FbbApi.SimpleMultipartApiRequestExpectingArrayListener {
        ForArray(FbbApi.ApiEndpoints endpoint, JSONObject config, RequestBody body) {
            super(endpoint, config, body);
        }

        @Override
        public void onApiRequestDone(JSONArray result) {
            calls.add("done " + result);
        }
    }

    static class ForDownload extends RecordingListener implements FbbApi.DownloadFileListener {
        final String downloadUrl;
        final String filePathToSave;

        ForDownload(String downloadUrl, String filePathToSave) {
            // A download has no endpoint, config or body, so all three are null.
            super(null, null, null);
            this.downloadUrl = downloadUrl;
            this.filePathToSave = filePathToSave;
        }

        @Override
        public String getDownloadUrl() {
            return downloadUrl;
        }

        @Override
        public int getFileLengthInBytes() {
            return 0;
        }

        @Override
        public String getFilePathToSave() {
            return filePathToSave;
        }

        @Override
        public void onBeforeStart() {
            calls.add("before");
        }

        @Override
        public void onDownloadFailed(String errorMessage) {
            calls.add("failed " + errorMessage);
        }

        @Override
        public void onDownloadSuccessful() {
            calls.add("successful");
        }

        /**
         * Download progress and the final result go through the base methods, so downloads record
         * "progress N" and "always ..." entries in the same form as requests.
         */
        @Override
        public void onDownloadProgress(int progress) {
            onApiRequestProgress(progress);
        }

        @Override
        public void onDownloadAlways(String resultJson) {
            onApiRequestAlways(resultJson);
        }
    }
}
