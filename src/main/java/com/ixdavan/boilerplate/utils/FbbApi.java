/*
 * Sends JSON-configured POST requests, multipart uploads and file downloads to a fixed backend,
 * each running as a background task that reports back through a listener interface. An
 * ApiEndpoints constant turns into a full URL through its toString. The form-post and multipart
 * tasks read a JSON envelope and dispatch its "result" field by the listener's sub-interface.
 * Download tasks stream bytes to a file path and report percentage progress. The two request tasks
 * and DownloadFileAsyncTask override getPreferredExecutor and cancelAsyncTask, and keep the live
 * connection, call or stream in a field so cancelAsyncTask can reach it.
 */
package com.ixdavan.boilerplate.utils;

import android.os.AsyncTask;

import com.ixdavan.boilerplate.base.FbbApplication;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.concurrent.Executor;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FbbApi {
    /**
     * Sends messages to FbbUtils.log under the fixed tag "FbbApi", so every log line from the
     * request and download tasks can be filtered together.
     */
    public static void log(String data) {
        FbbUtils.log("FbbApi", data);
    }

    /**
     * These roots are static but not final, and the derived roots below are concatenated once at
     * class initialisation, so reassigning WEB_ROOT later does not change WEB_API_ROOT or
     * WEB_API_ROOT_PLAIN_MEME.
     */
    public static String WEB_ROOT = "https://www.meme-backend.example";
    public static String WEB_API_ROOT = WEB_ROOT + "/apiV1";
    public static String ERP_TRIMMED_ROOT = "http://www.meme-backend.example";
    public static String WEB_API_ROOT_PLAIN_MEME = WEB_ROOT + "/apiMpmbV1";

    /**
     * Each constant names one backend action; the request tasks call toString on it to build the
     * URL they connect to, and the same string appears in their log lines.
     */
    public enum ApiEndpoints {
        REGISTER_DEVICE,
        UPDATE_CURRENT_APP_VERSION_IN_ERP,
        REPORT_APP_CRASH,
        GET_LATEST_PROMO_DETAILS,
        GET_LATEST_APP_VERSION_DETAILS,
        UPDATE_LAST_SEEN_OF_DEVICE,
        TOGGLE_VERIFIED_STATUS_OF_TRENDING_WORK,
        ADD_EXPORTED_IMAGE_AS_TRENDING,
        REMOVE_EXPORTED_IMAGE_FROM_TRENDING,
        GET_TRENDING_WORKS,
        GET_FACEBOOK_PAGE_POSTS,
        GET_FACEBOOK_PAGE_POSTS_GIF,
        GET_ALL_BACKGROUND_FRAMES_DATA,
        GET_ALL_CLIP_ARTS_DATA,
        GET_ALL_CUSTOM_FONTS_DATA,
        GET_ALL_TAGGED_IMAGE_TAGS,
        GET_TAGGED_IMAGES,
        TOGGLE_FAVORITE_STATUS_OF_TRENDING_WORK,
        GET_ALL_TEMPLATES_DATA,
        UPLOAD_TEMPLATE,
        GET_ERP_UPDATES,
        GET_LATEST_ERP_UPDATE,
        GET_LATEST_ERP_UPDATE_FOR_DAILY_NOTIFICATION,
        GET_WATERMARKS,
        GET_ALL_QUOTES_DATA,
        GET_ALL_PATTERNS_DATA,
        INSERT_WATERMARK_REMOVAL_HISTORY,
        UPDATE_FACEBOOK_LOGIN_INFORMATION,
        TRACK_ERP_UPDATE_ACTION_STATUS,
        INSERT_USER_SUBMITTED_TAGGED_IMAGE,
        SUBMIT_FEEDBACK;

        @Override
        public String toString() {
            // Every constant has a case below, so path stays null only if a constant is added
            // without one, and the URL construction in doInBackground would then fail and come
            // back as an error JSON.
            String path = null;
            switch (this) {
                case REGISTER_DEVICE:
                    path = FbbApi.WEB_API_ROOT + "/registerDevice";
                    break;
                case UPDATE_CURRENT_APP_VERSION_IN_ERP:
                    path = FbbApi.WEB_API_ROOT + "/updateCurrentAppVersionInErp";
                    break;
                case REPORT_APP_CRASH:
                    path = FbbApi.WEB_API_ROOT + "/reportAppCrash";
                    break;
                case GET_LATEST_PROMO_DETAILS:
                    path = FbbApi.WEB_API_ROOT + "/getLatestPromoDetails";
                    break;
                case UPDATE_LAST_SEEN_OF_DEVICE:
                    path = FbbApi.WEB_API_ROOT + "/updateLastSeenOfDevice";
                    break;
                case INSERT_WATERMARK_REMOVAL_HISTORY:
                    path = FbbApi.WEB_API_ROOT + "/insertWatermarkRemovalHistory";
                    break;
                case GET_LATEST_APP_VERSION_DETAILS:
                    path = FbbApi.WEB_API_ROOT + "/getLatestAppVersionDetails";
                    break;
                case ADD_EXPORTED_IMAGE_AS_TRENDING:
                    path = FbbApi.WEB_API_ROOT + "/addExportedImageAsTrending";
                    break;
                case REMOVE_EXPORTED_IMAGE_FROM_TRENDING:
                    path = FbbApi.WEB_API_ROOT + "/removeExportedImageFromTrending";
                    break;
                case GET_TRENDING_WORKS:
                    path = FbbApi.WEB_API_ROOT + "/getTrendingWorks";
                    break;
                case GET_ALL_BACKGROUND_FRAMES_DATA:
                    path = FbbApi.WEB_API_ROOT + "/getAllBackgroundFramesData";
                    break;
                case GET_ALL_CLIP_ARTS_DATA:
                    path = FbbApi.WEB_API_ROOT + "/getAllClipArtsData";
                    break;
                case GET_ALL_TEMPLATES_DATA:
                    path = FbbApi.WEB_API_ROOT + "/getAllTemplatesData";
                    break;
                case GET_ALL_TAGGED_IMAGE_TAGS:
                    path = FbbApi.WEB_API_ROOT + "/getAllTaggedImageTags";
                    break;
                case GET_TAGGED_IMAGES:
                    path = FbbApi.WEB_API_ROOT + "/getTaggedImages";
                    break;
                case GET_ERP_UPDATES:
                    path = FbbApi.WEB_API_ROOT + "/getErpUpdates";
                    break;
                case GET_LATEST_ERP_UPDATE:
                    path = FbbApi.WEB_API_ROOT + "/getLatestErpUpdate";
                    break;
                case GET_LATEST_ERP_UPDATE_FOR_DAILY_NOTIFICATION:
                    path = FbbApi.WEB_API_ROOT + "/getLatestErpUpdateForDailyNotification";
                    break;
                case GET_WATERMARKS:
                    path = FbbApi.WEB_API_ROOT + "/getWatermarks";
                    break;
                case GET_ALL_QUOTES_DATA:
                    path = FbbApi.WEB_API_ROOT + "/getAllQuotesData";
                    break;
                case GET_ALL_PATTERNS_DATA:
                    path = FbbApi.WEB_API_ROOT + "/getAllPatternsData";
                    break;
                case GET_ALL_CUSTOM_FONTS_DATA:
                    path = FbbApi.WEB_API_ROOT + "/getAllCustomFontsData";
                    break;
                case TOGGLE_FAVORITE_STATUS_OF_TRENDING_WORK:
                    path = FbbApi.WEB_API_ROOT + "/toggleFavoriteStatusOfTrendingWork";
                    break;
                case TOGGLE_VERIFIED_STATUS_OF_TRENDING_WORK:
                    path = FbbApi.WEB_API_ROOT + "/toggleVerifiedStatusOfTrendingWork";
                    break;
                case UPLOAD_TEMPLATE:
                    path = FbbApi.WEB_API_ROOT + "/uploadTemplate";
                    break;
                case GET_FACEBOOK_PAGE_POSTS:
                    path = FbbApi.WEB_API_ROOT + "/getFacebookPagePosts";
                    break;
                case GET_FACEBOOK_PAGE_POSTS_GIF:
                    path = FbbApi.WEB_API_ROOT + "/getFacebookPagePosts_Gif";
                    break;
                case SUBMIT_FEEDBACK:
                    path = FbbApi.WEB_API_ROOT + "/submitFeedback";
                    break;
                case TRACK_ERP_UPDATE_ACTION_STATUS:
                    path = FbbApi.WEB_API_ROOT + "/trackErpUpdateActionStatus";
                    break;
                case UPDATE_FACEBOOK_LOGIN_INFORMATION:
                    path = FbbApi.WEB_API_ROOT + "/updateFacebookLoginInformation";
                    break;
                case INSERT_USER_SUBMITTED_TAGGED_IMAGE:
                    // This is the only endpoint built on WEB_API_ROOT_PLAIN_MEME; all the others
                    // sit under WEB_API_ROOT.
                    path = FbbApi.WEB_API_ROOT_PLAIN_MEME + "/insertUserSubmittedTaggedImage";
                    break;
            }
            return path;
        }
    }

    /**
     * Contract for a form-post request: the task asks for the endpoint and payload in the
     * background, then reports exactly one of done or error, followed by onApiRequestAlways,
     * unless the task was cancelled forcefully.
     */
    public interface SimpleApiRequestBaseListener {
        public ApiEndpoints getApiRequestEndPoint();

        /**
         * May return null, in which case the request is sent with an empty JSON object and none of
         * the underscore-prefixed metadata keys are added.
         */
        public JSONObject getApiRequestPayloadConfig() throws JSONException;

        public void onApiRequestError(String errorMessage);

        /**
         * Receives the raw response text, including the synthetic error JSON built by
         * doInBackground, after the done or error callback has run.
         */
        public void onApiRequestAlways(String resultJson);
    }

    /**
     * Implementing this sub-interface makes onPostExecute read "result" as a JSONObject; a missing
     * "result" is passed on as null.
     */
    public interface SimpleApiRequestExpectingObjectListener extends SimpleApiRequestBaseListener {
        public void onApiRequestDone(JSONObject result);
    }

    /**
     * Implementing this sub-interface makes onPostExecute read "result" as a JSONArray; if
     * "result" holds an object instead, the type mismatch is reported through onApiRequestError.
     */
    public interface SimpleApiRequestExpectingArrayListener extends SimpleApiRequestBaseListener {
        public void onApiRequestDone(JSONArray result);
    }

    /**
     * Multipart counterpart of SimpleApiRequestBaseListener: the caller supplies a ready OkHttp
     * RequestBody instead of a JSON config, and no metadata keys are added to it.
     */
    public interface SimpleMultipartApiRequestBaseListener {
        public ApiEndpoints getApiRequestEndPoint();

        public RequestBody getApiRequestPayloadBody();

        public void onApiRequestError(String errorMessage);

        public void onApiRequestProgress(int percentageProgress);

        public void onApiRequestAlways(String resultJson);
    }

    public interface SimpleMultipartApiRequestExpectingObjectListener extends SimpleMultipartApiRequestBaseListener {
        public void onApiRequestDone(JSONObject result);
    }

    public interface SimpleMultipartApiRequestExpectingArrayListener extends SimpleMultipartApiRequestBaseListener {
        public void onApiRequestDone(JSONArray result);
    }

    /**
     * Creates and starts the task, then returns it so the caller can later stop it through
     * cancelAsyncTask.
     */
    public static ExecuteApiRequestAsyncTask executeApiRequest(SimpleApiRequestBaseListener apiRequestListener) {
        ExecuteApiRequestAsyncTask executeApiRequestAsyncTask = new ExecuteApiRequestAsyncTask(apiRequestListener);
        executeApiRequestAsyncTask.executeOnPreferredExecutor();
        return executeApiRequestAsyncTask;
    }

    /**
     * Same pattern as executeApiRequest, but for an OkHttp multipart body.
     */
    public static ExecuteMultipartApiRequestAsyncTask executeMultipartApiRequest(SimpleMultipartApiRequestBaseListener apiRequestListener) {
        ExecuteMultipartApiRequestAsyncTask executeMultipartApiRequestAsyncTask = new ExecuteMultipartApiRequestAsyncTask(apiRequestListener);
        executeMultipartApiRequestAsyncTask.executeOnPreferredExecutor();
        return executeMultipartApiRequestAsyncTask;
    }

    /**
     * Posts the listener's config as URL-encoded form data over HttpURLConnection and parses the
     * JSON envelope the server returns; doInBackground always returns a JSON string, so failures
     * reach onPostExecute as data rather than as exceptions.
     */
    public static class ExecuteApiRequestAsyncTask extends AsyncTaskV2<String, String, String> {
        JSONObject config = null;
        SimpleApiRequestBaseListener listener = null;
        HttpURLConnection httpURLConnection = null;
        /**
         * Set only by cancelAsyncTask; the base task's cancelled flag is not touched, so this flag
         * alone is what makes onPostExecute skip every listener callback.
         */
        boolean isCancelledForcefully = false;

        public ExecuteApiRequestAsyncTask(SimpleApiRequestBaseListener apiRequestListener) {
            super();
            listener = apiRequestListener;
            isCancelledForcefully = false;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(String resultJson) {
            log("onPostExecute  (" + isCancelledForcefully + ") " + listener.getApiRequestEndPoint() + " ,, \n" + resultJson);
            // When the task was stopped through cancelAsyncTask, no callback runs at all,
            // including onApiRequestAlways.
            if (!isCancelledForcefully) {
                try {
                    JSONObject jsonObject = new JSONObject(resultJson);
                    // The envelope counts as successful only if it has a "success" key; the error
                    // JSON built in doInBackground carries "error" instead, so it falls through to
                    // the else branch.
                    if (jsonObject.has("success")) {
                        // A listener that implements neither sub-interface receives no done
                        // callback here, only onApiRequestAlways.
                        if (listener instanceof SimpleApiRequestExpectingObjectListener) {
                            JSONObject result = null;
                            if (jsonObject.has("result")) {
                                result = jsonObject.getJSONObject("result");
                            }
                            ((SimpleApiRequestExpectingObjectListener) listener).onApiRequestDone(result);
                        } else if (listener instanceof SimpleApiRequestExpectingArrayListener) {
                            JSONArray result = null;
                            if (jsonObject.has("result")) {
                                result = jsonObject.getJSONArray("result");
                            }
                            ((SimpleApiRequestExpectingArrayListener) listener).onApiRequestDone(result);
                        }
                    } else {
                        // Falls back to a generic message when the server sent no "errorMessage",
                        // so the listener always gets a non-empty string.
                        listener.onApiRequestError(jsonObject.optString("errorMessage", "Failed to execute Api Request"));
                    }
                } catch (Exception e) {
                    // Catches malformed response text and a "result" of the wrong JSON type,
                    // turning either into a readable error for the listener.
                    listener.onApiRequestError(ExceptionManager.getFriendlyErrorMessageFromException(e));
                    e.printStackTrace();
                }
                // Runs after either the done or the error path, so listeners can put shared
                // cleanup here.
                listener.onApiRequestAlways(resultJson);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String response = "";
            int responseCode = -1;

            try {
                // The endpoint's toString supplies the full URL.
                URL requestURL = new URL(listener.getApiRequestEndPoint().toString());
                httpURLConnection = (HttpURLConnection) requestURL.openConnection();
                // Both timeouts are 30 seconds (30 * 1000 ms), so a stalled server produces an
                // exception that the outer catch turns into error JSON.
                httpURLConnection.setReadTimeout(30 * 1000);
                httpURLConnection.setConnectTimeout(30 * 1000);
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);

                // The request body is written before the response code is read, because reading
                // the response ends the writable phase of the connection.
                OutputStream os = httpURLConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));

                try {
                    // A JSONException thrown by the listener is only printed, and config keeps its
                    // previous value, which is null on a new task.
                    config = listener.getApiRequestPayloadConfig();
                    if (config != null) {
                        try {
                            // Every non-null config is tagged with the app id, version code and
                            // variant flags, and exactly one of "_isMtm" or "_isMtie" is set; any
                            // failure while adding these is swallowed so the request still goes
                            // out.
                            config.put("_appId", "com.ixdavan.malayalam_troll_greetings_maker_edit_movie_images_font_seasonal_photo_comments");
                            config.put("_appVersionCode", 1918);
                            if (FbbApplication.isRrmVersion()) {
                                config.put("_isRrm", "1");
                            }
                            if (FbbApplication.isMtmOld()) {
                                config.put("_isMtm", "1");
                            } else {
                                config.put("_isMtie", "1");
                            }

                            // The device id is added only for a registered user, and the admin
                            // flags only when true, so the server cannot tell a missing key from
                            // false.
                            UserRegistrationManager userRegistrationManager = UserRegistrationManager.getInstance(FbbApplication.getSharedApplicationContext());
                            if (userRegistrationManager != null) {
                                if (userRegistrationManager.isUserRegistered()) {
                                    config.put("_deviceUniqueId", userRegistrationManager.getDeviceUniqueId());
                                }
                                if (userRegistrationManager.isTrendingAdmin()) {
                                    config.put("_isTrendingAdmin", true);
                                }
                                if (userRegistrationManager.isTemplateAdmin()) {
                                    config.put("_isTemplateAdmin", true);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The payload is wrapped as {"config": ...}; with a null config the server
                // receives an empty object.
                JSONObject data = new JSONObject();
                if (config != null) {
                    data.put("config", config);
                }

                // Sends a single form field named "source" holding the URL-encoded JSON; for
                // example {"config":{"a":1}} is sent as
                // source=%7B%22config%22%3A%7B%22a%22%3A1%7D%7D.
                writer.write(URLEncoder.encode("source", "UTF-8") + "=" + URLEncoder.encode(data.toString(), "UTF-8"));
                writer.flush();
                writer.close();
                os.close();

                // Only HTTP 200 is treated as a readable reply; any other status produces a
                // synthetic error envelope.
                responseCode = httpURLConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                    String line;
                    // readLine drops line breaks, so a multi-line JSON reply is joined into one
                    // line, which still parses as JSON.
                    while ((line = br.readLine()) != null) {
                        response += line;
                    }
                } else {
                    // Builds an error envelope from the status; for example a 500 gives {"error":
                    // true, "errorMessage": "Error code : 500"}, and JSONObject.quote escapes the
                    // text.
                    response = "{ \"error\": true, \"errorMessage\" : " + JSONObject.quote("Error code : " + responseCode) + " }";
                }
            } catch (Exception exp) {
                log("Error in ExecuteApiRequest (" + listener.getApiRequestEndPoint() + " - " + responseCode + ") " + exp.toString());
                exp.printStackTrace();
                // Any failure, from a malformed URL to a timeout or a dropped connection, becomes
                // an error envelope with a friendly message instead of reaching the listener as an
                // exception.
                response = "{ \"error\": true, \"errorMessage\" : " + JSONObject.quote(ExceptionManager.getFriendlyErrorMessageFromException(exp)) + " }";
            }
            return response;
        }

        @Override
        public void cancelAsyncTask(boolean mayInterruptIfRunning) {
            // Does nothing before the connection is opened or after the task has finished;
            // otherwise it marks the task so onPostExecute stays silent.
            if (httpURLConnection != null && getStatus() != AsyncTask.Status.FINISHED) {
                isCancelledForcefully = true;
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            log("============= Closing connection for " + listener.getApiRequestEndPoint() + " =============");
                            httpURLConnection.disconnect();
                        } catch (Exception e) {
                        }
                        log("============= Done cancelAsyncTask for api " + listener.getApiRequestEndPoint() + " =============");

                    }
                };
                // disconnect is run on a new thread so the caller's thread never performs the
                // network close itself; doInBackground then ends through its catch and its result
                // is ignored because of the flag.
                new Thread(runnable).start();
            }
        }

        @Override
        protected Executor getPreferredExecutor() {
            return EXECUTORS.PARALLEL;
        }
    }

    /**
     * Sends a caller-built OkHttp RequestBody as a POST and parses the same success/result
     * envelope as ExecuteApiRequestAsyncTask; doInBackground returns either the server body or a
     * synthetic error JSON.
     */
    public static class ExecuteMultipartApiRequestAsyncTask extends AsyncTaskV2<String, String, String> {
        SimpleMultipartApiRequestBaseListener listener = null;
        /**
         * Each task builds its own OkHttpClient rather than sharing one.
         */
        OkHttpClient client = new OkHttpClient();
        /**
         * Holds the in-flight call so cancelAsyncTask can cancel it; cleared once the call returns
         * or fails.
         */
        Call currentHttpCall = null;

        public ExecuteMultipartApiRequestAsyncTask(SimpleMultipartApiRequestBaseListener apiRequestListener) {
            super();
            listener = apiRequestListener;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(String resultJson) {
            // Guarded by the task's own cancelled flag, not by a separate flag as in
            // ExecuteApiRequestAsyncTask.
            if (!isCancelled()) {
                try {
                    JSONObject jsonObject = new JSONObject(resultJson);
                    if (jsonObject.has("success")) {
                        if (listener instanceof SimpleMultipartApiRequestExpectingObjectListener) {
                            JSONObject result = null;
                            if (jsonObject.has("result")) {
                                result = jsonObject.getJSONObject("result");
                            }
                            ((SimpleMultipartApiRequestExpectingObjectListener) listener).onApiRequestDone(result);
                        } else if (listener instanceof SimpleMultipartApiRequestExpectingArrayListener) {
                            JSONArray result = null;
                            if (jsonObject.has("result")) {
                                result = jsonObject.getJSONArray("result");
                            }
                            ((SimpleMultipartApiRequestExpectingArrayListener) listener).onApiRequestDone(result);
                        }
                    } else {
                        // Unlike the form-post task there is no fallback text: a missing
                        // "errorMessage" throws, and the catch below reports the friendly
                        // exception message instead.
                        listener.onApiRequestError(jsonObject.getString("errorMessage"));
                    }
                } catch (Exception e) {
                    listener.onApiRequestError(ExceptionManager.getFriendlyErrorMessageFromException(e));
                    e.printStackTrace();
                }
                listener.onApiRequestAlways(resultJson);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String responseBody = null;
            int responseCode = -1;

            try {
                String requestUrl = listener.getApiRequestEndPoint().toString();

                // The body comes straight from the listener; unlike the form post, no app or
                // device metadata is added to it.
                Request request = new Request.Builder()
                        .url(requestUrl)
                        .post(listener.getApiRequestPayloadBody())
                        .build();

                // The call is stored before execute blocks, so a cancel from another thread can
                // abort it while it runs.
                currentHttpCall = client.newCall(request);
                Response response = currentHttpCall.execute();

                // isSuccessful covers every 2xx status; for any other status the body is not read,
                // and the response is closed to release the connection.
                if (!response.isSuccessful()) {
                    log("Error in ExecuteMultipartApiRequest (" + listener.getApiRequestEndPoint() + " - " + responseCode + ") " + response);
                    // The message embeds the Response's toString, which includes the status code
                    // and URL.
                    responseBody = "{ \"error\": true, \"errorMessage\" : " + JSONObject.quote("Unexpected code " + response) + " }";
                    response.close();
                } else {
                    responseBody = response.body().string();
                }

                // Cleared so a later cancelAsyncTask sees no active call.
                currentHttpCall = null;

            } catch (Exception exp) {
                responseBody = "{ \"error\": true, \"errorMessage\" : " + JSONObject.quote(ExceptionManager.getFriendlyErrorMessageFromException(exp)) + " }";
                currentHttpCall = null;
            }

            return responseBody;
        }

        @Override
        public void cancelAsyncTask(boolean mayInterruptIfRunning) {
            // Does nothing when no call is in flight or the task has finished; otherwise
            // Call.cancel makes the blocking execute throw, which the catch in doInBackground
            // turns into error JSON.
            if (currentHttpCall != null && getStatus() != AsyncTask.Status.FINISHED) {
                currentHttpCall.cancel();
            }
        }

        @Override
        protected Executor getPreferredExecutor() {
            return EXECUTORS.PARALLEL;
        }
    }

    /* DOWNLOAD FILES */
    public static DownloadFileAsyncTask downloadFileFromNetwork(DownloadFileListener listener) {
        // Starts the download immediately and returns the task so the caller can cancel it.
        DownloadFileAsyncTask downloadFileAsyncTask = new DownloadFileAsyncTask(listener);
        downloadFileAsyncTask.executeOnPreferredExecutor();
        return downloadFileAsyncTask;
    }

    /**
     * Blocking version of DownloadFileAsyncTask for callers already off the main thread; it
     * returns {"success" : true} or an error JSON with the exception text, and reports no
     * progress.
     */
    public static String downloadFileFromNetworkSync(String downloadFileUrl, String filePathToSave) {
        String response = "{\"success\" : true}";
        try {
            int count = 0;
            URL url = new URL(downloadFileUrl);
            URLConnection conection = url.openConnection();
            try {
                // The device id is sent both as a Basic Authorization value and as
                // X-Device-Unique-Id, and only for registered users; the remaining headers are
                // sent either way.
                UserRegistrationManager userRegistrationManager = UserRegistrationManager.getInstance(FbbApplication.getSharedApplicationContext());
                if (userRegistrationManager != null && userRegistrationManager.isUserRegistered()) {
                    conection.addRequestProperty("Authorization", "Basic " + userRegistrationManager.getDeviceUniqueId());
                    conection.addRequestProperty("X-Device-Unique-Id", userRegistrationManager.getDeviceUniqueId());
                }
                conection.addRequestProperty("X-App-Id", "com.ixdavan.malayalam_troll_greetings_maker_edit_movie_images_font_seasonal_photo_comments");
                conection.addRequestProperty("X-App-Version-Code", String.valueOf(1918));
                if (FbbApplication.isRrmVersion()) {
                    conection.addRequestProperty("X-Is-Rrm", "1");
                }
                if (FbbApplication.isMtmOld()) {
                    conection.addRequestProperty("X-Is-Mtm", "1");
                } else {
                    conection.addRequestProperty("X-Is-Mtie", "1");
                }

            } catch (Exception e) {
                // A failure while adding headers is only logged, and the download proceeds with
                // whatever headers were already set.
                log("Error adding headers to fbb api download sync : " + e);
            }


            // The headers must be set before connect, since request properties can no longer be
            // changed once the connection is open.
            conection.connect();
            int lenghtOfFile = conection.getContentLength();
            // download the file
            InputStream input = new BufferedInputStream(conection.getInputStream());
            // FileOutputStream creates the file or replaces an existing one at that path.
            OutputStream output = new FileOutputStream(filePathToSave);

            byte data[] = new byte[4096];
            long total = 0;
            int prevProgress = 0;
            // Reads in 4096-byte chunks until end of stream and writes each chunk as it arrives,
            // so the whole file is never held in memory.
            while ((count = input.read(data)) != -1) {
                total += count;

                int currentProgress = (int) ((total * 100) / lenghtOfFile);
                if (prevProgress != currentProgress) {
                    prevProgress = currentProgress;
                }
                // writing data to file
                output.write(data, 0, count);
            }

            // flushing output
            output.flush();

            // closing streams
            output.close();
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
            log(" Exp in download file " + e.getMessage());
            e.printStackTrace();
            // Any failure, including a bad URL or an unwritable path, is returned as error JSON
            // rather than thrown.
            response = " {\"error\" : true, \"errorMessage\" : " + JSONObject.quote(e.toString()) + " } ";
        }
        return response;
    }

    /**
     * Callbacks for DownloadFileAsyncTask: URL, fallback length and target path are read on the
     * worker thread, and progress and outcome are delivered from onProgressUpdate and
     * onPostExecute.
     */
    public interface DownloadFileListener {
        public String getDownloadUrl();

        /**
         * Used only when the server does not report a content length (getContentLength returns
         * -1), so that percentages can still be computed.
         */
        public int getFileLengthInBytes();

        public String getFilePathToSave();

        public void onBeforeStart();

        public void onDownloadFailed(String errorMessage);

        public void onDownloadSuccessful();

        public void onDownloadProgress(int progress);

        public void onDownloadAlways(String resultJson);
    }

    /**
     * Streams a URL to a file on a background thread and publishes whole-percent progress; the
     * result string is {"success" : true} or an error JSON, and onPostExecute tells them apart by
     * the presence of "errorMessage".
     */
    public static class DownloadFileAsyncTask extends AsyncTaskV2<String, Integer, String> {
        final DownloadFileListener listener;
        /**
         * Kept as a field so cancelAsyncTask can close the stream from another thread and unblock
         * a pending read.
         */
        InputStream input;

        public DownloadFileAsyncTask(DownloadFileListener listener) {
            super();
            this.listener = listener;
            log("DownloadFileAsyncTask for : " + listener.getDownloadUrl());
        }

        @Override
        protected void onPreExecute() {
            log("DownloadFileAsyncTask onPreExecute : " + listener.getDownloadUrl());
            // Lets the listener prepare, for example resetting a progress bar, before any network
            // work starts.
            listener.onBeforeStart();
        }

        @Override
        protected String doInBackground(String... f_url) {
            String response = "{\"success\" : true}";
            try {
                int count = 0;
                log("Opening connection : " + listener.getDownloadUrl());
                URL url = new URL(listener.getDownloadUrl());
                URLConnection connection = url.openConnection();
                log("connection opened : " + listener.getDownloadUrl());

                try {
                    UserRegistrationManager userRegistrationManager = UserRegistrationManager.getInstance(FbbApplication.getSharedApplicationContext());
                    if (userRegistrationManager != null && userRegistrationManager.isUserRegistered()) {
                        connection.addRequestProperty("Authorization", "Basic " + userRegistrationManager.getDeviceUniqueId());
                        connection.addRequestProperty("X-Device-Unique-Id", userRegistrationManager.getDeviceUniqueId());
                    }
                    connection.addRequestProperty("X-App-Id", "com.ixdavan.malayalam_troll_greetings_maker_edit_movie_images_font_seasonal_photo_comments");
                    connection.addRequestProperty("X-App-Version-Code", String.valueOf(1918));
                    if (FbbApplication.isRrmVersion()) {
                        connection.addRequestProperty("X-Is-Rrm", "1");
                    }
                    if (FbbApplication.isMtmOld()) {
                        connection.addRequestProperty("X-Is-Mtm", "1");
                    } else {
                        connection.addRequestProperty("X-Is-Mtie", "1");
                    }
                } catch (Exception e) {
                    log("Error adding headers to fbb api download async : " + e);
                }

                log("Going to connect to : " + url);
                connection.connect();
                log("connected to : " + url);

                // this will be useful so that you can show a tipical 0-100% progress bar
                int lenghtOfFile = connection.getContentLength();
                // Falls back to the listener's expected size when the server gives no length.
                if (lenghtOfFile < 0) {
                    lenghtOfFile = listener.getFileLengthInBytes();
                }
                log("fileLength to download : " + lenghtOfFile);

                // download the file
                String filepath = listener.getFilePathToSave();
                // Assigned to the field before reading starts, so a cancel issued during the
                // transfer can close it.
                input = new BufferedInputStream(connection.getInputStream());
                log("stream opened for : " + url);
                OutputStream output = new FileOutputStream(filepath);

                byte data[] = new byte[4096];
                long total = 0;
                int prevProgress = 0;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....


                    int currentProgress = (int) ((total * 100) / lenghtOfFile);
                    // Progress is published only when the whole percentage changes; with a
                    // 10,000-byte file the 4096-byte reads give 40, 81, then 100, so at most 101
                    // updates are sent however many chunks arrive. total is a long, so total * 100
                    // does not overflow an int once more than about 21 MB have arrived.
                    if (prevProgress != currentProgress) {
                        prevProgress = currentProgress;
                        publishProgress(currentProgress);
                    }
                    // writing data to file
                    output.write(data, 0, count);
                }
                log("all bytes received from : " + url);

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();
                // Nulled so a late cancelAsyncTask does not try to close a stream that is already
                // closed.
                input = null;
            } catch (Exception e) {
                e.printStackTrace();
                log(" Exp in download file " + e.getMessage());
                e.printStackTrace();
                response = " {\"error\" : true, \"errorMessage\" : " + JSONObject.quote(e.toString()) + " } ";
            }
            return response;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // setting progress percentage
            listener.onDownloadProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String resultJson) {
            // A task cancelled through cancel(true) skips every callback, including
            // onDownloadAlways.
            if (!isCancelled()) {
                try {
                    JSONObject jsonObject = new JSONObject(resultJson);
                    // Failure is recognised by the "errorMessage" key alone; the success JSON
                    // never has it.
                    if (jsonObject.has("errorMessage")) {
                        listener.onDownloadFailed(jsonObject.getString("errorMessage"));
                    } else {
                        listener.onDownloadSuccessful();
                    }
                    // Sits inside the try, so if the result text fails to parse, neither this nor
                    // the outcome callbacks run.
                    listener.onDownloadAlways(resultJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected Executor getPreferredExecutor() {
            return EXECUTORS.SIMULTANEOUS;
        }

        @Override
        public void cancelAsyncTask(boolean mayInterruptIfRunning) {
            // Does nothing once the task has finished.
            if (getStatus() != AsyncTask.Status.FINISHED) {

                // cancel(true) sets the cancelled flag that onPostExecute checks and requests an
                // interrupt of the worker thread.
                cancel(true);

                // A thread blocked in input.read may not react to the interrupt, so closing the
                // stream forces the read to fail and the download loop to exit.
                if (input != null) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                input.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    // The close runs on a new thread so the caller does not block on network
                    // stream teardown.
                    new Thread(runnable).start();
                }
            }
        }
    }
}
