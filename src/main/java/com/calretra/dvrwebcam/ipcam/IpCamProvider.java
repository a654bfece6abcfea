/*
 * Fetches frames from a network camera over HTTP and turns them into scaled bitmaps for live
 * display, recording and a connection test. initFrameRequest starts a ProviderTask on the thread
 * pool, and its result is one of three things: a single JPEG body, an MJPEG stream that a
 * dedicated thread reads frame by frame, or an error. JPEG bytes from either path go into the
 * shared mImageQueueInfoQueue, capped at two entries. ImageProcessingThread drains that queue,
 * downsamples each frame, passes it to the recorder and motion detection, and posts it to the UI.
 * The mStarted and mIsTesting flags gate every loop and every follow-up request, and failures
 * while running schedule a new request after five seconds.
 */
package com.calretra.dvrwebcam.ipcam;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.calretra.CalretraLib.utils.LogQueueItem;
import com.calretra.dvrwebcam.MainActivity;
import com.calretra.dvrwebcam.adapter.CamDisplayInfo;
import com.calretra.dvrwebcam.data.IpCam;
import com.calretra.dvrwebcam.util.Constants;
import com.calretra.dvrwebcam.util.PrefUtil;

import java.io.ByteArrayInputStream;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class IpCamProvider extends AbsProvider {

    /**
     * Replaced with a new thread on each successful startProvider or startTesting call; the thread
     * stops on its own once both flags are false.
     */
    protected ImageProcessingThread mImageProcessingThread = null;
    /**
     * Volatile because the processing thread, the MJPEG reader thread and the UI thread all read
     * it.
     */
    private volatile boolean mIsTesting = false;

    public IpCamProvider(IpCam ipCam, MainActivity mainActivity)
    {
        super(ipCam, mainActivity);

        TAG = "IpCamProvider";
    }

    @Override
    public boolean startProvider() {

        super.startProvider();

        // The guard keeps a repeated start from spawning a second processing thread and a second
        // request chain.
        if(!mStarted) {
            mStarted = true;

            mImageProcessingThread = new ImageProcessingThread();
            mImageProcessingThread.start();

            // Begins the request chain: in JPEG mode each successful response triggers the next
            // request, while in MJPEG mode one request feeds frames until the stream fails.
            initFrameRequest();
        }

        return true;
    }

    @Override
    public void stopProvider() {

        super.stopProvider();

        // Clearing the flag only signals the loops, which exit at their next check; no thread is
        // interrupted, so a blocking read in progress finishes first.
        if(mStarted)
        {
            mStarted = false;
        }
    }

    /**
     * Runs the same fetch and decode pipeline for the add-camera dialog, but results go to
     * updateIpCamTestResult instead of the camera tile, and requests use eight-second timeouts.
     */
    public boolean startTesting() {

        if(!mIsTesting) {

            mIsTesting = true;

            mImageProcessingThread = new ImageProcessingThread();
            mImageProcessingThread.start();

            initFrameRequest();
        }

        return true;
    }

    public void stopTesting() {

        if(mIsTesting)
        {
            mIsTesting = false;
        }
    }

    private class ImageProcessingThread extends Thread
    {
        @Override
        public void run() {
            super.run();

            // Both flags are checked, so one processing thread serves normal running and testing
            // alike.
            while(mStarted || mIsTesting) {
                final ImageQueueInfo imageQueueInfo = mImageQueueInfoQueue.pollFirst();
                if (imageQueueInfo != null) {

                    try {
                        // Decodes at a power-of-two reduction close to the configured display size
                        // rather than at the camera's full resolution.
                        final Bitmap bitmap = decodeStream(new ByteArrayInputStream(imageQueueInfo.mBytes), Constants.mImageWidth, Constants.mImageHeight);

                        // Motion detection runs only on frames that are also being recorded.
                        if(mCamFrameRecorder != null && mCamFrameRecorder.mRecording) {
                            mCamFrameRecorder.addFrame(bitmap);

                            if(PrefUtil.getEnableMotion())
                                doMotionDetection(bitmap);
                        }

                        // The bitmap is handed to the UI thread because the display info and
                        // fragments are updated there.
                        mMainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Rechecked on the UI thread because the provider may have stopped
                                // after the frame was decoded.
                                if(mStarted) {
                                    CamDisplayInfo camDisplayInfo = mMainActivity.mIpCamBinder.getDisplayInfoForIpCam(mIpCam);

                                    if (camDisplayInfo != null) {
                                        camDisplayInfo.mBitmap = bitmap;
                                        mMainActivity.mAllIpCamFragment.requestUpdate();
                                    }
                                }

                                // In test mode every decoded frame reports success, which proves
                                // the response was a decodable image.
                                if(mIsTesting) {
                                    if (mMainActivity.mAddIpCamDialogFragment != null) {
                                        mMainActivity.mAddIpCamDialogFragment.updateIpCamTestResult(true);
                                    }
                                }
                            }
                        });

                    } catch (Exception ex) {
                        // A frame that fails to decode is logged to the camera's log queue and
                        // dropped, and the loop moves on to the next frame.
                        if (mIpCam != null) {
                            mIpCam.mLogQueue.enqueue("IpCamProvider ImageProcessingThread ex: " + ex.getMessage(), LogQueueItem.LogQueueItemType.LOGQUEUE_ERROR);
                        }
                    }
                } else {
                    // Sleeping for 100 ms while the queue is empty keeps the loop from spinning on
                    // an idle CPU.
                    try {
                        Thread.sleep(100);
                    } catch (Exception ex) {}
                }
            }
        }
    };

    /**
     * Two-pass decode: the first pass reads only the image bounds, then the largest power-of-two
     * sample size is chosen that keeps both dimensions at or above the required size. For example,
     * 1280x960 with a 320x240 target goes 1 → 2 (640x480 fits) → 4 (320x240 fits), then stops
     * because 160x120 is too small, so inSampleSize is 4.
     */
    private Bitmap decodeStream(ByteArrayInputStream stream, int requiredWidth, int requiredHeight)
    {
        int selectedImageSize = 1;

        BitmapFactory.Options imageOptions = new BitmapFactory.Options();
        imageOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(stream, null, imageOptions);
        int width = imageOptions.outWidth;
        int height = imageOptions.outHeight;

        while(width / selectedImageSize / 2 >= requiredWidth && height / selectedImageSize / 2 >= requiredHeight) {
            selectedImageSize *= 2;
        }

        // Rewinds the byte stream to its start so the second pass can read the whole image again
        // after the bounds-only pass.
        stream.reset();
        BitmapFactory.Options imageOptions2 = new BitmapFactory.Options();
        // RGB_565 uses two bytes per pixel and has no alpha channel, which halves memory compared
        // with ARGB_8888.
        imageOptions2.inPreferredConfig = Bitmap.Config.RGB_565;
        imageOptions2.inSampleSize = selectedImageSize;
        return BitmapFactory.decodeStream(stream, null, imageOptions2);
    }

    /**
     * mResult tells which of the other fields holds data: mErrorMessage for Error, mJpegBytes for
     * JpegBytes and mMjpgStream for Mjpeg.
     */
    public static class ProviderTaskResult {
        public static enum Result {
            Error,
            JpegBytes,
            Mjpeg
        }

        public Result mResult;
        public String mErrorMessage;
        public byte[] mJpegBytes;
        public MjpegInputStream mMjpgStream;
    }

    /**
     * Performs one HTTP GET on a pool thread, sorts the response by content type, and on the UI
     * thread either queues the frame, starts MJPEG reading or handles the error.
     */
    public class ProviderTask extends AsyncTask<String, Void, ProviderTaskResult> {

        // Shut down once its result is handled; an MJPEG stream's reader does it when the stream ends.
        private DefaultHttpClient httpClient;

        @Override
        protected ProviderTaskResult doInBackground(String... uri) {
            // Test mode sets eight-second connect and read timeouts so a wrong address fails in
            // bounded time; normal mode keeps the client defaults.
            if(mIsTesting) {
                HttpParams my_httpParams = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(my_httpParams, 8000);

                HttpConnectionParams.setSoTimeout(my_httpParams, 8000);

                httpClient = new DefaultHttpClient(my_httpParams);
            }else {
                httpClient = new DefaultHttpClient();
            }

            // Credentials are attached only when both the user ID and the password are non-empty,
            // and they apply to any host and port the request reaches.
            if(mIpCam.mUserID!=null && mIpCam.mUserID.length()>0 && mIpCam.mPassword!=null && mIpCam.mPassword.length()>0) {
                CredentialsProvider credProvider = new BasicCredentialsProvider();
                credProvider.setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), new UsernamePasswordCredentials(mIpCam.mUserID, mIpCam.mPassword));
                httpClient.setCredentialsProvider(credProvider);
            }

            Log.d(TAG, "1. Sending http request");
            try {
                // URI.create throws on a malformed URL, and the generic catch below turns that
                // into the "Unable to connect" error.
                HttpResponse httpResponse = httpClient.execute(new HttpGet(URI.create(mIpCam.mUrl)));
                final int statusCode = httpResponse.getStatusLine().getStatusCode();
                Log.d(TAG, "2. Request finished, status = " + statusCode);

                // A 401 is reported as an error right away, without inspecting headers or the
                // body.
                if (statusCode == 401) {
                    Log.d(TAG, "Response 401");

                    return new ProviderTaskResult() {{
                        mResult = Result.Error;
                        mErrorMessage = "Response code 401.";
                    }};
                }

                // Every response header is logged for diagnosing camera compatibility.
                Header[] myResponseHeaderArray = httpResponse.getAllHeaders();
                for (Header currentHeader : myResponseHeaderArray) {
                    String myResponseKey = currentHeader.getName();
                    String myResponseValue = currentHeader.getValue();
                    Log.d(TAG, "Response header Key : " + myResponseKey + " ,Value : " + myResponseValue);
                }

                Header contentTypeHeader = httpResponse.getFirstHeader("Content-Type");
                final String contentType = contentTypeHeader.getValue();

                // startsWith lets parameters after the media type, such as a charset or a
                // multipart boundary, still match.
                if (contentType.startsWith("image/jpeg")) {
                    //If response is a single Jpeg image - just send it to the listener directly
                    return handleJpegResult(httpResponse);

                } else if (contentType.startsWith("multipart/x-mixed-replace")) {
                    //If response is a MJPEG stream - create a MjpegInputStream object and return it to the listener
                    //listener will parse the stream to individual frames
                    return handleMjpgResult(httpResponse);

                }else
                {
                    return new ProviderTaskResult() {{
                        mResult = Result.Error;
                        mErrorMessage = "Camera returns invalid response: Content-Type = " + contentType;
                    }};
                }

            } catch (ClientProtocolException e) {
                e.printStackTrace();
                if(mIpCam!=null) {
                    mIpCam.mLogQueue.enqueue("IpCamProvider ProviderTask ClientProtocolException: " + e.getMessage(), LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
                }

                return new ProviderTaskResult() {{
                    mResult = Result.Error;
                    mErrorMessage = "Unable to connect to the camera.";
                }};
            } catch (Exception e) {
                e.printStackTrace();
                if(mIpCam!=null) {
                    mIpCam.mLogQueue.enqueue("IpCamProvider ProviderTask Exception: " + e.getMessage(), LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
                }

                return new ProviderTaskResult() {{
                    mResult = Result.Error;
                    mErrorMessage = "Unable to connect to the camera.";
                }};
            }
        }

        /**
         * Reads the whole response body into memory as one JPEG frame.
         */
        protected ProviderTaskResult handleJpegResult(HttpResponse httpResponse)
        {
            try
            {
                HttpEntity entity = httpResponse.getEntity();
                entity.getContentLength();

                final byte[] frameData = EntityUtils.toByteArray(entity);

                if (frameData != null) {
                    return new ProviderTaskResult() {{
                        mResult = Result.JpegBytes;
                        mJpegBytes = frameData;
                    }};
                } else {
                    return new ProviderTaskResult() {{
                        mResult = Result.Error;
                        mErrorMessage = "Unable to decode obtain JPEG response.";
                    }};
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                if(mIpCam!=null) {
                    mIpCam.mLogQueue.enqueue("IpCamProvider handleJpegResult exception: " + e.getMessage(), LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
                }

                return new ProviderTaskResult() {{
                    mResult = Result.Error;
                    mErrorMessage = "Unable to parse JPEG response.";
                }};
            }
        }

        /**
         * Wraps the open response content without reading it, so the connection must stay open for
         * the reader thread; onPostExecute therefore skips the shutdown for this result.
         */
        protected ProviderTaskResult handleMjpgResult(final HttpResponse httpResponse)
        {
            try {
                return new ProviderTaskResult() {
                    {
                        mResult = Result.Mjpeg;
                        mMjpgStream = new MjpegInputStream(httpResponse.getEntity().getContent());
                    }
                };
            }
            catch (Exception e) {
                e.printStackTrace();
                if(mIpCam!=null) {
                    mIpCam.mLogQueue.enqueue("IpCamProvider handleMjpgResult exception: " + e.getMessage(), LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
                }

                return new ProviderTaskResult() {{
                    mResult = Result.Error;
                    mErrorMessage = "Unable to parse MJPG response.";
                }};
            }
        }

        @Override
        protected void onPostExecute(ProviderTaskResult providerTaskResult) {
            // Runs on the UI thread once doInBackground has returned.
            CamDisplayInfo camDisplayInfo = mMainActivity.mIpCamBinder.getDisplayInfoForIpCam(mIpCam);

            if(providerTaskResult != null) {

                // The connection is released here for single-JPEG and error results; for MJPEG the
                // reader thread releases it when it finishes.
                if (providerTaskResult.mResult != ProviderTaskResult.Result.Mjpeg) {
                    httpClient.getConnectionManager().shutdown();
                }

                // While running, an error shows the default image and retries after five seconds;
                // in test mode it reports failure once and does not retry.
                if (providerTaskResult.mResult == ProviderTaskResult.Result.Error) {
                    if(mStarted) {
                        if (camDisplayInfo != null) {
                            camDisplayInfo.setToDefaultImage(mMainActivity);
                            mMainActivity.mAllIpCamFragment.requestUpdate();
                        }

                        retryAfterDelay();
                    }
                    else if(mIsTesting)
                    {
                        if(mMainActivity.mAddIpCamDialogFragment != null)
                        {
                            mMainActivity.mAddIpCamDialogFragment.updateIpCamTestResult(false);
                        }
                    }

                } else if (providerTaskResult.mResult == ProviderTaskResult.Result.JpegBytes) {
                    // Polling loop for single-image cameras: each response queues its frame and
                    // immediately sends the next request, so the frame rate is set by the
                    // round-trip time.
                    if(mStarted) {
                        addJpegBytesToProcessingQueue(providerTaskResult.mJpegBytes);
                        // send next request
                        initFrameRequest();
                    }
                    else if(mIsTesting)
                    {
                        if(mMainActivity.mAddIpCamDialogFragment != null)
                        {
                            mMainActivity.mAddIpCamDialogFragment.updateIpCamTestResult(true);
                        }
                    }

                } else if (providerTaskResult.mResult == ProviderTaskResult.Result.Mjpeg) {
                    // start a thread that reads frames from the stream while the provider runs
                    startMjpegDownloadThread(providerTaskResult.mMjpgStream);
                }
            }
        }

        /**
         * Reads frames in a blocking loop on its own thread; any exception from
         * readMjpegFrameBytes ends the loop.
         */
        private void startMjpegDownloadThread(final MjpegInputStream mjpgInputStream)
        {
            new Thread() {
                @Override
                public void run() {
                    while (mStarted || mIsTesting) {
                        try {
                            byte[] frameData = mjpgInputStream.readMjpegFrameBytes();
                            addJpegBytesToProcessingQueue(frameData);
                        }
                        catch (Exception e) {
                            e.getStackTrace();
                            if(mIpCam!=null) {
                                mIpCam.mLogQueue.enqueue("IpCamProvider readMjpegFrame exception: " + e.getMessage(), LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
                            }
                            break;
                        }
                    }

                    // Closes the stream's connection without reading the rest of it.
                    httpClient.getConnectionManager().shutdown();

                    // A retry is scheduled only if the provider is still running or testing, so a
                    // deliberate stop ends the stream for good.
                    if (mStarted || mIsTesting) {
                        mMainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                retryAfterDelay();
                            }
                        });
                    }
                }
            }.start();
        }

        /**
         * The two-entry cap drops new frames when decoding falls behind, which bounds memory use
         * and display lag; width and height are left at zero.
         */
        private void addJpegBytesToProcessingQueue(final byte[] frameData)
        {
            if(mImageQueueInfoQueue.size() < 2) {
                ImageQueueInfo imageQueueInfo = new ImageQueueInfo() {
                    {
                        mBytes = frameData;
                        mWidth = 0;
                        mHeight = 0;
                    }
                };
                mImageQueueInfoQueue.add(imageQueueInfo);
            }
        }
    }

    /**
     * THREAD_POOL_EXECUTOR lets tasks from several camera providers run in parallel instead of
     * queuing on AsyncTask's default serial executor; the flag check makes a stopped provider stop
     * issuing requests.
     */
    private void initFrameRequest() {

        if(mStarted || mIsTesting) {

            ProviderTask providerTask = new ProviderTask();
            providerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mIpCam.mUrl);
        }
    }

    /**
     * Waits five seconds on a background thread, then posts initFrameRequest to the UI thread,
     * where AsyncTask execution must start. Because initFrameRequest rechecks the flags, a stop
     * during the wait cancels the retry.
     */
    private void retryAfterDelay()
    {
        new Thread() {
            @Override
            public void run() {

                try
                {
                    Thread.sleep(5000);
                }
                catch (InterruptedException ex)
                {
                }

                mMainActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        initFrameRequest();
                    }
                });
            }
        }.start();
    }
}
