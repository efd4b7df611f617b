package com.ixdavan.boilerplate.utils;

import static com.ixdavan.boilerplate.utils.RecordingListener.finish;

import android.os.AsyncTask;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/* The app's calls to FbbApi, run by the Android host against the backend named by -Dbackend (see README) */
@RunWith(RobolectricTestRunner.class)
public class FbbApiExample {
    /**
     * Waits on the main looper until the task has finished, so every callback is recorded before
     * the list is printed.
     */
    private static void show(String title, RecordingListener listener, AsyncTask<?, ?, ?> task) throws InterruptedException {
        finish(task);
        System.out.println(title + ":");
        for (String call : listener.calls) {
            System.out.println("    " + call);
        }
    }

    @Test
    public void run() throws Exception {
        String backend = System.getProperty("backend", "http://localhost:8080");
        // Both API roots are static fields, so they must point at the backend before the first
        // request is built.
        FbbApi.WEB_API_ROOT = backend + "/apiV1";
        FbbApi.WEB_API_ROOT_PLAIN_MEME = backend + "/apiMpmbV1";

        RecordingListener.ForObject object = new RecordingListener.ForObject(FbbApi.ApiEndpoints.GET_LATEST_PROMO_DETAILS, new JSONObject().put("language", "ml"), null);
        show("Object request", object, FbbApi.executeApiRequest(object));
        RecordingListener.ForArray array = new RecordingListener.ForArray(FbbApi.ApiEndpoints.GET_TRENDING_WORKS, new JSONObject().put("page", 1), null);
        show("Array request", array, FbbApi.executeApiRequest(array));
        RecordingListener.ForObject noConfig = new RecordingListener.ForObject(FbbApi.ApiEndpoints.SUBMIT_FEEDBACK, null, null);
        show("Request without a config", noConfig, FbbApi.executeApiRequest(noConfig));

        // The image part is 20000 zero bytes sent as image/png, so no real file is needed.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("tags", "monsoon,rain")
                .addFormDataPart("image", "example-meme.png", RequestBody.create(MediaType.parse("image/png"), new byte[20000]))
                .build();
        RecordingListener.ForObject upload = new RecordingListener.ForObject(FbbApi.ApiEndpoints.INSERT_USER_SUBMITTED_TAGGED_IMAGE, null, body);
        show("Multipart upload", upload, FbbApi.executeMultipartApiRequest(upload));

        // Both downloads write to this temporary file, and its length is printed after each one.
        File downloaded = File.createTempFile("downloaded", ".png");
        RecordingListener.ForDownload download = new RecordingListener.ForDownload(backend + "/files/example-meme.png", downloaded.getPath());
        show("Background download", download, FbbApi.downloadFileFromNetwork(download));
        System.out.println("    " + downloaded.length() + " bytes in " + downloaded);
        System.out.println("Synchronous download:\n    " + FbbApi.downloadFileFromNetworkSync(backend + "/files/example-meme.png", downloaded.getPath()));
        System.out.println("    " + downloaded.length() + " bytes in " + downloaded);
    }
}
