/*
 * Records camera frames, and microphone audio when the camera enables it, into an MP4 file through
 * FFmpegFrameRecorder. startRecording stores the camera, provider and path, then creates and
 * starts the recorder and, with the mic on, an AudioEncoder whose thread feeds PCM to addSamples.
 * Frames arrive as Bitmaps or raw two-byte-per-pixel data and are scaled to mImageWidth by
 * mImageHeight into mYuvIplimage; writeFrame stamps each with the time since start and records it.
 * Code touching mRecorder locks this object, so frames, samples and stopRecording do not
 * interleave. stopRecording ends the audio thread first, then stops the recorder and clears the
 * camera references.
 */
package com.calretra.dvrwebcam.recorder;

import static org.bytedeco.opencv.global.opencv_core.IPL_DEPTH_8U;
import static org.bytedeco.opencv.global.opencv_imgproc.cvResize;

import android.graphics.Bitmap;
import android.util.Log;

import com.calretra.dvrwebcam.data.IpCam;
import com.calretra.dvrwebcam.ipcam.AbsProvider;
import com.calretra.dvrwebcam.util.Constants;
import com.calretra.dvrwebcam.util.PrefUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Date;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.OpenCVFrameConverter;
import org.bytedeco.opencv.opencv_core.IplImage;

public class CamFrameRecorder
{
    private final String LOG_TAG = "CamFrameRecorder";

    /**
     * Output size; frames of any other size are scaled to it with cvResize.
     */
    public int mImageWidth = Constants.mImageWidth;
    public int mImageHeight = Constants.mImageHeight;
    /**
     * Given to the recorder, while writeFrame sets timestamps from the clock.
     */
    public int mFrameRate = 8;
    public AbsProvider mIpCamProvider;
    public IpCam mIpCam;

    /**
     * Replaced by the path passed to startRecording.
     */
    public String mOutputPath = "/mnt/sdcard/stream.flv";

    /**
     * volatile because stopRecording reads it before taking the lock.
     */
    private volatile FFmpegFrameRecorder mRecorder;
    private IplImage mYuvIplimage;
    /**
     * Wall-clock milliseconds when the recorder started; writeFrame turns the elapsed time into
     * microseconds.
     */
    private long mStartTime = 0;

    public boolean mRecording = false;
    protected Date mRecordingStartedDt = null;
    private final int RECORD_LENGTH = 0;// 0 seconds
    private IplImage[] mBufImages;
    private long[] mBufTimestamps;
    private int mImagesIndex;
    /**
     * Wraps the current IplImage as a Frame for record.
     */
    private OpenCVFrameConverter.ToIplImage mConverter = new OpenCVFrameConverter.ToIplImage();
    private AudioEncoder mAudioEncoder = null;

    public CamFrameRecorder()
    {
    }

    /**
     * A new FFmpegFrameRecorder is made each time, while mYuvIplimage is created only when null
     * and kept across recordings; addFrame does nothing until it exists.
     */
    private void initRecorder()
    {
        Log.w(LOG_TAG, "init recorder");

        if (mYuvIplimage == null) {
            // Two 8-bit channels; each addFrame replaces it before writeFrame runs, so its own
            // contents are never recorded.
            mYuvIplimage = IplImage.create(mImageWidth, mImageHeight, IPL_DEPTH_8U, 2);
            Log.i(LOG_TAG, "create yuvIplimage");
        }

        Log.i(LOG_TAG, "ffmpeg_url: " + mOutputPath);
        // The last argument is the audio channel count: one with the microphone on, none without.
        mRecorder = new FFmpegFrameRecorder(mOutputPath, mImageWidth, mImageHeight, mIpCam.mEnableMic ? 1 : 0);
        mRecorder.setFormat("mp4");
        // H.264
        mRecorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
        // The recorder converts each incoming frame to YUV 4:2:0 before encoding.
        mRecorder.setPixelFormat(avutil.AV_PIX_FMT_YUV420P);
        mRecorder.setFrameRate(mFrameRate);
        // The bitrate chosen in Settings: the bits of one segment spread over its duration.
        mRecorder.setVideoBitrate(PrefUtil.getEndodingSizePerSeg(PrefUtil.getEncodingIdx()) * 8 / Constants.mSegmentDurationInSeconds);

        Log.i(LOG_TAG, "recorder initialize success");
    }

    /**
     * Returns false if the recorder or the microphone encoder fails to start, releasing the
     * recorder in that case.
     */
    public boolean startRecording(IpCam ipCam, AbsProvider ipCamProvider, String outputPath)
    {
        mIpCam = ipCam;
        mIpCamProvider = ipCamProvider;
        mOutputPath = outputPath;

        boolean ret = true;
        synchronized (this)
        {
            initRecorder();
            try
            {
                mRecorder.start();

                // Taken after start succeeds, so the first frame gets a timestamp near zero.
                mStartTime = System.currentTimeMillis();

                mRecording = true;
                mRecordingStartedDt = new Date();
                // The encoder is created after mRecording is set, because its thread calls
                // addSamples at once and addSamples drops samples while not recording.
                if (ipCam.mEnableMic)
                {
                    mAudioEncoder = new AudioEncoder();
                    mAudioEncoder.mCamFrameRecorder = this;
                    mAudioEncoder.initAudioEncoder(ipCam);
                }
            } catch (Exception e)
            {
                e.printStackTrace();
                mRecording = false;
                ret = false;
                // stopRecording skips a recorder that is not recording, so it is released here.
                try
                {
                    mRecorder.release();
                } catch (FrameRecorder.Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            return ret;
        }
    }

    public void stopRecording()
    {
        if (mRecorder != null && mRecording)
        {
            // The microphone thread is joined outside the lock that addSamples takes.
            if (mAudioEncoder != null)
            {
                // releaseEncoder blocks until the mic thread ends, so no addSamples call can reach
                // mRecorder after it is cleared below.
                mAudioEncoder.releaseEncoder();
                mAudioEncoder = null;
            }
            synchronized (this)
            {
                // Cleared first under the lock, so addSamples calls that take the lock later skip.
                mRecording = false;
                Log.v(LOG_TAG, "Finishing recording, calling stop and release on recorder");
                try
                {
                    mRecorder.stop();
                    mRecorder.release();
                } catch (FrameRecorder.Exception e)
                {
                    e.printStackTrace();
                }
                mRecorder = null;
                mIpCam = null;
                mIpCamProvider = null;
            }
        }
    }

    /**
     * Whole seconds, truncated: 2,999 ms gives 2; 0 when not recording.
     */
    public long getRecordTimeInSeconds()
    {
        if (mRecording)
        {
            return (System.currentTimeMillis() - mStartTime) / 1000;
        }
        else
        {
            return 0;
        }
    }

    public Date getRecordingStartedDt()
    {
        return mRecordingStartedDt;
    }

    public void addFrame(Bitmap bitmap)
    {
        if (mYuvIplimage != null && mRecording)
        {
            try
            {
                // Four 8-bit channels match the byte layout of an ARGB_8888 bitmap, which
                // copyPixelsToBuffer writes as-is; other configs are copied to ARGB_8888 first.
                if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                // A new native image per frame; it either becomes mYuvIplimage or is released
                // after the resize.
                IplImage src = IplImage.create(bitmap.getWidth(), bitmap.getHeight(), IPL_DEPTH_8U, 4);
                bitmap.copyPixelsToBuffer(src.getByteBuffer());
                if (bitmap.getWidth() != mImageWidth || bitmap.getHeight() != mImageHeight)
                {
                    mYuvIplimage.release();
                    // Four channels here, so mYuvIplimage's channel count follows the format of
                    // the last frame added.
                    mYuvIplimage = IplImage.create(mImageWidth, mImageHeight, IPL_DEPTH_8U, 4);
                    cvResize(src, mYuvIplimage);
                    src.release();
                }
                else
                {
                    mYuvIplimage.release();
                    // Ownership of src moves to mYuvIplimage, which the next frame releases.
                    mYuvIplimage = src;
                }
                writeFrame();
            } catch (Exception e)
            {
                Log.v(LOG_TAG, e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * yuvData must fit width * height * 2 bytes, e.g. 614,400 for 640x480; longer data makes put
     * throw and the frame is skipped.
     */
    public void addFrame(byte[] yuvData, int width, int height)
    {
        if (mYuvIplimage != null && mRecording)
        {
            try
            {
                IplImage src = IplImage.create(width, height, IPL_DEPTH_8U, 2);
                src.getByteBuffer().put(yuvData);
                if (width != mImageWidth || height != mImageHeight)
                {
                    IplImage dst = IplImage.create(mImageWidth, mImageHeight, IPL_DEPTH_8U, 2);
                    cvResize(src, dst);
                    src.release();
                    // The scaled copy takes src's place, so one release of the old image serves
                    // both paths.
                    src = dst;
                }

                mYuvIplimage.release();
                mYuvIplimage = src;
                writeFrame();
            } catch (Exception e)
            {
                // Log throws on a null message, and the overflow from put has none.
                Log.v(LOG_TAG, String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
        }
    }

    /**
     * 16-bit mono PCM from the microphone at AudioEncoder.SAMPLE_RATE.
     */
    public void addSamples(byte[] pcm, int length)
    {
        try
        {
            synchronized (this)
            {
                // The lock and this check keep samples out once stopRecording has cleared
                // mRecording.
                if (mRecording)
                {
                    // Two bytes per sample, so 3,584 bytes give 1,792 samples and an odd trailing
                    // byte is dropped.
                    short[] samples = new short[length / 2];
                    // Reads the bytes as 16-bit values in the device's native byte order.
                    ByteBuffer.wrap(pcm, 0, length).order(ByteOrder.nativeOrder()).asShortBuffer().get(samples);
                    mRecorder.recordSamples(AudioEncoder.SAMPLE_RATE, 1, ShortBuffer.wrap(samples));
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void writeFrame()
    {
        try
        {
            synchronized (this)
            {
                Log.v(LOG_TAG, "Writing Frame " + mIpCam.mName);
                // Microseconds since start, e.g. 1,500 ms gives 1,500,000; the recorder's
                // timestamp is only moved forward, never back.
                long t = 1000 * (System.currentTimeMillis() - mStartTime);
                if (t > mRecorder.getTimestamp())
                {
                    mRecorder.setTimestamp(t);
                }
                mRecorder.record(mConverter.convert(mYuvIplimage));
            }
        } catch (Exception e)
        {
        	Log.v(LOG_TAG, e.getMessage());
            e.printStackTrace();
        }
    }

}
