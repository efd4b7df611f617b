/*
 * Tests FbbApi under Robolectric against a MockWebServer. Each test points the two API roots at
 * the server, then queues or dispatches canned responses. It runs a request, upload or download
 * task and waits for it with RecordingListener.finish. It then checks what reached the server and
 * the sequence of callbacks recorded on the listener. Requests are checked by decoding the form
 * body's "source" field down to its "config" object. Downloads are checked by the headers sent and
 * the length of the file written.
 */
package com.ixdavan.boilerplate.utils;

import static com.ixdavan.boilerplate.utils.RecordingListener.finish;
import static com.ixdavan.boilerplate.utils.RecordingListener.idleUntil;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.AsyncTask;

import com.ixdavan.boilerplate.base.FbbApplication;

import java.io.File;
import java.net.ConnectException;
import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FbbApiTest {
    @Rule
    public final MockWebServer server = new MockWebServer();
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private File file;

    @Before
    public void pointApiAtServer() throws Exception {
        // server.url builds absolute URLs on this test's server port; the roots are static, so
        // every test has to set them again.
        FbbApi.WEB_API_ROOT = server.url("/apiV1").toString();
        FbbApi.WEB_API_ROOT_PLAIN_MEME = server.url("/apiMpmbV1").toString();
        file = folder.newFile("download.bin");
        // With fail-fast, a request that arrives when no response is queued gets a 404 instead of
        // blocking; the missing-file tests depend on that 404.
        QueueDispatcher missingWhenEmpty = new QueueDispatcher();
        missingWhenEmpty.setFailFast(true);
        server.setDispatcher(missingWhenEmpty);
    }

    /**
     * Writes the registration straight into the preferences that UserRegistrationManager reads: id
     * "device-42" and both admin flags true. commit stores the values synchronously, so they are
     * present before the task reads them.
     */
    private void registerDevice() {
        RuntimeEnvironment.getApplication().getSharedPreferences(UserRegistrationManager.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(UserRegistrationManager.KEY_DEVICE_UNIQUE_ID, "device-42")
                .putBoolean(UserRegistrationManager.KEY_IS_TRENDING_ADMIN, true)
                .putBoolean(UserRegistrationManager.KEY_IS_TEMPLATE_ADMIN, true)
                .commit();
    }

    /**
     * takeRequest blocks until the next request arrives. The body must start with the single field
     * "source=" followed by URL-encoded JSON, and the method returns that JSON's "config" object.
     */
    private JSONObject sentConfig(String expectedPath) throws Exception {
        RecordedRequest request = server.takeRequest();
        assertEquals(expectedPath, request.getPath());
        String body = request.getBody().readUtf8();
        assertTrue(body, body.startsWith("source="));
        return new JSONObject(URLDecoder.decode(body.substring("source=".length()), "UTF-8")).getJSONObject("config");
    }

    private RequestBody multipartBody() {
        return new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("tags", "monsoon")
                .addFormDataPart("image", "meme.png", RequestBody.create(MediaType.parse("image/png"), "PNGDATA"))
                .build();
    }

    /**
     * A body of the given number of zero bytes; the download tests check only the length written.
     */
    private MockResponse fileResponse(int size) {
        return new MockResponse().setBody(new Buffer().write(new byte[size]));
    }

    /**
     * Replaces the queue with a dispatcher that serves the file only when Authorization is "Basic
     * device-42", the id registerDevice stores, and 401 otherwise. Every request gets an answer,
     * so repeated requests are served too.
     */
    private void serveFileToRegisteredDevice(int size) {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return "Basic device-42".equals(request.getHeader("Authorization")) ? fileResponse(size) : new MockResponse().setResponseCode(401);
            }
        });
    }

    @Test
    public void objectRequestSendsConfigOfRegisteredDeviceAndDeliversResult() throws Exception {
        // Robolectric must have created FbbApplication and run its onCreate, which stores the
        // context this method returns.
        assertTrue(FbbApplication.getSharedApplicationContext() instanceof FbbApplication);
        registerDevice();
        String answer = "{\"success\":true,\"result\":{\"promo\":\"onam\"}}";
        server.enqueue(new MockResponse().setBody(answer));
        RecordingListener.ForObject listener = new RecordingListener.ForObject(FbbApi.ApiEndpoints.GET_LATEST_PROMO_DETAILS, new JSONObject().put("language", "ml"), null);

        finish(FbbApi.executeApiRequest(listener));

        JSONObject config = sentConfig("/apiV1/getLatestPromoDetails");
        assertEquals("ml", config.getString("language"));
        // Besides the caller's "language", the config carries the version code 1918 and "_isMtie"
        // as "1" without the RRM or old-MTM keys, matching FbbApplication, where both checks
        // return false. It also carries the three registration values.
        assertEquals(1918, config.getInt("_appVersionCode"));
        assertEquals("1", config.getString("_isMtie"));
        assertFalse(config.has("_isRrm") || config.has("_isMtm"));
        assertEquals("device-42", config.getString("_deviceUniqueId"));
        assertTrue(config.getBoolean("_isTrendingAdmin") && config.getBoolean("_isTemplateAdmin"));
        // Exactly two callbacks in order: done with the "result" object, then always with the
        // whole raw response text.
        assertEquals(asList("done {\"promo\":\"onam\"}", "always " + answer), listener.calls);
    }

    @Test
    public void arrayRequestOfUnregisteredDeviceDeliversArray() throws Exception {
        // registerDevice is not called here, so the config must lack all three registration keys.
        server.enqueue(new MockResponse().setBody("{\"success\":true,\"result\":[{\"id\":7}]}"));
        RecordingListener.ForArray listener = new RecordingListener.ForArray(FbbApi.ApiEndpoints.INSERT_USER_SUBMITTED_TAGGED_IMAGE, new JSONObject().put("page", 2), null);

        finish(FbbApi.executeApiRequest(listener));

        // This endpoint goes under the WEB_API_ROOT_PLAIN_MEME root rather than /apiV1.
        JSONObject config = sentConfig("/apiMpmbV1/insertUserSubmittedTaggedImage");
        assertEquals(2, config.getInt("page"));
        assertFalse(config.has("_deviceUniqueId") || config.has("_isTrendingAdmin") || config.has("_isTemplateAdmin"));
        assertEquals("done [{\"id\":7}]", listener.calls.get(0));
    }

    @Test
    public void apiRequestErrorsReachOnApiRequestError() throws Exception {
        // Three failures in turn: an error body, whose "errorMessage" is passed on as is; an HTTP
        // 500, reported as "Error code : 500"; and a refused connection.
        server.enqueue(new MockResponse().setBody("{\"error\":true,\"errorMessage\":\"No such page\"}"));
        server.enqueue(new MockResponse().setResponseCode(500));
        String[] expected = {"error No such page", "error Error code : 500", "error " + ExceptionManager.getFriendlyErrorMessageFromException(new ConnectException())};
        for (String error : expected) {
            // The request count reaches 2 after the second round, so the third request goes to a
            // stopped server and must produce ExceptionManager's ConnectException text.
            if (server.getRequestCount() == 2) {
                server.shutdown();
            }
            RecordingListener.ForObject listener = new RecordingListener.ForObject(FbbApi.ApiEndpoints.GET_TRENDING_WORKS, new JSONObject(), null);
            finish(FbbApi.executeApiRequest(listener));
            assertEquals(error, listener.calls.get(0));
            // Each error is followed by exactly one more callback and nothing else.
            assertEquals(2, listener.calls.size());
        }
    }

    @Test
    public void multipartRequestPostsBodyToObjectAndArrayListeners() throws Exception {
        // Responses are taken in queue order, and each task is finished before the next starts, so
        // the object listener gets the object and the array listener gets the array.
        server.enqueue(new MockResponse().setBody("{\"success\":true,\"result\":{\"image\":7}}"));
        server.enqueue(new MockResponse().setBody("{\"success\":true,\"result\":[\"monsoon\"]}"));
        RecordingListener.ForObject objectListener = new RecordingListener.ForObject(FbbApi.ApiEndpoints.UPLOAD_TEMPLATE, null, multipartBody());
        RecordingListener.ForArray arrayListener = new RecordingListener.ForArray(FbbApi.ApiEndpoints.UPLOAD_TEMPLATE, null, multipartBody());

        finish(FbbApi.executeMultipartApiRequest(objectListener));
        finish(FbbApi.executeMultipartApiRequest(arrayListener));

        // Only the first upload is inspected: it must be multipart and contain the tags value, the
        // file name and the file bytes.
        RecordedRequest request = server.takeRequest();
        assertEquals("/apiV1/uploadTemplate", request.getPath());
        assertTrue(request.getHeader("Content-Type").startsWith("multipart/form-data"));
        String body = request.getBody().readUtf8();
        assertTrue(body, body.contains("monsoon") && body.contains("filename=\"meme.png\"") && body.contains("PNGDATA"));
        assertEquals("done {\"image\":7}", objectListener.calls.get(0));
        assertEquals("done [\"monsoon\"]", arrayListener.calls.get(0));
    }

    @Test
    public void multipartErrorsReachOnApiRequestError() throws Exception {
        // Multipart errors: an error body gives its errorMessage unchanged, but an HTTP 503 gives
        // text starting "Unexpected code Response{" with code=503, unlike the plain-request
        // wording.
        server.enqueue(new MockResponse().setBody("{\"error\":true,\"errorMessage\":\"Too large\"}"));
        server.enqueue(new MockResponse().setResponseCode(503));
        RecordingListener.ForObject refused = new RecordingListener.ForObject(FbbApi.ApiEndpoints.UPLOAD_TEMPLATE, null, multipartBody());
        RecordingListener.ForObject failed = new RecordingListener.ForObject(FbbApi.ApiEndpoints.UPLOAD_TEMPLATE, null, multipartBody());

        finish(FbbApi.executeMultipartApiRequest(refused));
        finish(FbbApi.executeMultipartApiRequest(failed));

        assertEquals("error Too large", refused.calls.get(0));
        assertTrue(failed.calls.get(0), failed.calls.get(0).startsWith("error Unexpected code Response{") && failed.calls.get(0).contains("code=503"));
        assertEquals(2, failed.calls.size());
    }

    @Test
    public void downloadInBackgroundWritesFileWithDeviceHeaders() throws Exception {
        registerDevice();
        serveFileToRegisteredDevice(10000);
        RecordingListener.ForDownload listener = new RecordingListener.ForDownload(server.url("/files/meme.png").toString(), file.getPath());

        finish(FbbApi.downloadFileFromNetwork(listener));

        RecordedRequest request = server.takeRequest();
        // The stored id reaches the server both as Basic Authorization and as X-Device-Unique-Id,
        // along with the version code and Mtie headers.
        assertEquals("Basic device-42", request.getHeader("Authorization"));
        assertEquals("device-42", request.getHeader("X-Device-Unique-Id"));
        assertEquals("1918", request.getHeader("X-App-Version-Code"));
        assertEquals("1", request.getHeader("X-Is-Mtie"));
        assertEquals(10000, file.length());
        // The callback order: "before" first, at least one "progress 100", then "successful" and
        // the always JSON last, all from a single request.
        assertEquals("before", listener.calls.get(0));
        assertTrue(listener.calls.contains("progress 100"));
        assertEquals(asList("successful", "always {\"success\" : true}"), listener.calls.subList(listener.calls.size() - 2, listener.calls.size()));
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void downloadOfMissingFileFails() throws Exception {
        // No response is queued, so the server answers 404. The download must record "before", a
        // "failed" starting with FileNotFoundException, and an "always" entry.
        RecordingListener.ForDownload listener = new RecordingListener.ForDownload(server.url("/files/none.png").toString(), file.getPath());

        finish(FbbApi.downloadFileFromNetwork(listener));

        assertEquals(3, listener.calls.size());
        assertTrue(listener.calls.get(1), listener.calls.get(1).startsWith("failed java.io.FileNotFoundException"));
        assertTrue(listener.calls.get(2).startsWith("always "));
    }

    @Test
    public void synchronousDownloadWritesFileOrReturnsError() throws Exception {
        // The synchronous call returns JSON text: an error object for the 404 here, and {"success"
        // : true} after a served download. Each call makes one request, so two in all.
        JSONObject error = new JSONObject(FbbApi.downloadFileFromNetworkSync(server.url("/files/b.png").toString(), file.getPath()));
        assertTrue(error.getBoolean("error"));
        assertTrue(error.getString("errorMessage").startsWith("java.io.FileNotFoundException"));

        registerDevice();
        serveFileToRegisteredDevice(5000);
        assertEquals("{\"success\" : true}", FbbApi.downloadFileFromNetworkSync(server.url("/files/a.png").toString(), file.getPath()));
        assertEquals(5000, file.length());
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void cancelStopsRequestUploadAndDownload() throws Exception {
        // The headers are held back one second, and takeRequest waits until the request has
        // reached the server, so the cancel hits a call in flight. A cancelled plain request
        // records no callback at all.
        server.enqueue(new MockResponse().setBody("{\"success\":true}").setHeadersDelay(1, TimeUnit.SECONDS));
        RecordingListener.ForObject request = new RecordingListener.ForObject(FbbApi.ApiEndpoints.GET_WATERMARKS, new JSONObject(), null);
        FbbApi.ExecuteApiRequestAsyncTask requestTask = FbbApi.executeApiRequest(request);
        server.takeRequest();
        requestTask.cancelAsyncTask(true);
        finish(requestTask);
        assertEquals(AsyncTask.Status.FINISHED, requestTask.getStatus());
        assertTrue(request.calls.toString(), request.calls.isEmpty());

        // The upload is delayed two seconds; once it is cancelled, its first recorded callback
        // must be an error.
        server.enqueue(new MockResponse().setBody("{\"success\":true}").setHeadersDelay(2, TimeUnit.SECONDS));
        RecordingListener.ForObject upload = new RecordingListener.ForObject(FbbApi.ApiEndpoints.UPLOAD_TEMPLATE, null, multipartBody());
        FbbApi.ExecuteMultipartApiRequestAsyncTask uploadTask = FbbApi.executeMultipartApiRequest(upload);
        server.takeRequest();
        uploadTask.cancelAsyncTask(true);
        finish(uploadTask);
        assertTrue(upload.calls.toString(), upload.calls.get(0).startsWith("error "));

        // 100000 bytes throttled to 1000 per 2 seconds would take about 200 seconds. More than one
        // callback ("before" plus a progress) shows the stream is being read. The cancel must
        // return within 500 ms, and the last entry must still be a progress, so neither success
        // nor failure is reported.
        server.enqueue(fileResponse(100000).throttleBody(1000, 2, TimeUnit.SECONDS));
        RecordingListener.ForDownload download = new RecordingListener.ForDownload(server.url("/files/big.png").toString(), file.getPath());
        FbbApi.DownloadFileAsyncTask downloadTask = FbbApi.downloadFileFromNetwork(download);
        server.takeRequest();
        idleUntil(() -> download.calls.size() > 1);
        long cancelStart = System.nanoTime();
        downloadTask.cancelAsyncTask(true);
        assertTrue("cancel waited on the stream", System.nanoTime() - cancelStart < TimeUnit.MILLISECONDS.toNanos(500));
        finish(downloadTask);
        assertEquals(AsyncTask.Status.FINISHED, downloadTask.getStatus());
        assertTrue(download.calls.toString(), download.calls.get(download.calls.size() - 1).startsWith("progress "));
    }
}
