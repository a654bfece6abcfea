/*
 * initAudioEncoder configures an AAC encoder and an AudioRecord sized to the minimum buffer. It
 * then starts a thread that loops while mStarted, reading PCM chunks and passing each to
 * mCamFrameRecorder.addSamples and then to the encoder's input. mCamFrameRecorder must be set
 * before initAudioEncoder, because the thread uses it at once. releaseEncoder clears mStarted and
 * joins the thread before it stops and releases the recorder and codec, so no read or queue runs
 * against released objects. A second initAudioEncoder call while mEncoder exists only replaces
 * mIpCam.
 */
package com.calretra.dvrwebcam.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Log;

import com.calretra.CalretraLib.utils.LogQueueItem;
import com.calretra.dvrwebcam.data.IpCam;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Records mono 44.1 kHz 16-bit PCM from the microphone on a background thread, hands it to the
 * CamFrameRecorder, which writes the sound track, and queues it into an AAC-LC encoder. This class
 * never dequeues encoded output.
 */
public class AudioEncoder
{
	private final String LOG_TAG = "AudioEncoder";

	public static final String MIME_TYPE = "audio/mp4a-latm";
	public static final int SAMPLE_RATE = 44100;
	public static final int CHANNELS = AudioFormat.CHANNEL_IN_MONO;
	/**
	 * Two bytes per mono sample, so 44,100 samples per second fill 88,200 bytes.
	 */
	public static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;//encoded per 16 bit
	public static final int AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;

	public int mEncBitRate = 64000;
	public MediaCodec mEncoder = null;
	public MediaCodec.BufferInfo mBufferInfo;
	public ByteBuffer[] mInputBuffers;
	public ByteBuffer[] mOutputBuffers;
	private IpCam mIpCam;
	public CamFrameRecorder mCamFrameRecorder = null;
	private AudioRecord mAudioRecorder = null;
	/**
	 * volatile so the recorder thread sees the false written by releaseEncoder and leaves its
	 * loop.
	 */
	private volatile boolean mStarted = false;
	private AudioRecorderThread mAudioRecorderThread = null;
	/**
	 * Size in bytes of each read, and of the thread's reusable chunk.
	 */
	private int mBufferLength = 0;
	/**
	 * Microseconds from System.nanoTime; each chunk's presentation time is measured from it.
	 */
	private long mStartTime = 0;

	public void initAudioEncoder(IpCam ipCam) throws IOException
	{
		Log.w(LOG_TAG, "init initAudioEncoder");

		mIpCam = ipCam;
		if (mEncoder == null)
		{
			mBufferInfo = new MediaCodec.BufferInfo();
			mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);

			// One channel, matching CHANNEL_IN_MONO.
			MediaFormat mediaFormat = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, 1);

			mediaFormat.setInteger(
					MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);

			mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mEncBitRate);
			mEncoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

			mEncoder.start();

			// Indexed by the index dequeueInputBuffer returns.
			mInputBuffers = mEncoder.getInputBuffers();
			mOutputBuffers = mEncoder.getOutputBuffers();
			mIpCam.mLogQueue.enqueue("initAudioEncoder format: " + mediaFormat, LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);

			int bufferSizeInBytes = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNELS, AUDIO_FORMAT);
			mBufferLength = bufferSizeInBytes;
			mAudioRecorder = new AudioRecord(
					AUDIO_SOURCE,
					SAMPLE_RATE,
					CHANNELS,
					AUDIO_FORMAT,
					mBufferLength);
			// Taken just before recording starts, so the first timestamps are near zero.
			mStartTime = System.nanoTime() / 1000L;
			mAudioRecorder.startRecording();
			// Set before the thread starts so its loop runs from the first pass.
			mStarted = true;
			mAudioRecorderThread = new AudioRecorderThread();
			mAudioRecorderThread.start();
		}
		Log.i(LOG_TAG, "initAudioEncoder initialize success");
	}

	/**
	 * If initAudioEncoder never ran, mStarted is false and both objects are null, so nothing
	 * happens.
	 */
	public void releaseEncoder()
	{
		if (mStarted)
		{
			mStarted = false;
			try 
			{
				// Waits for the current read to return and its chunk to be handed on, so nothing
				// touches the recorder or codec after this.
				mAudioRecorderThread.join();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (mAudioRecorder != null){
			mAudioRecorder.stop();
			mAudioRecorder.release();
			mAudioRecorder = null;
		}
		if (mEncoder != null)
		{
			mEncoder.stop();
			mEncoder.release();
			mEncoder = null;
		}
	}

	private class AudioRecorderThread extends Thread
	{
		@Override
		public void run() 
		{
			super.run();
			this.setName("AudioRecorderThread");
			byte[] sData = new byte[mBufferLength];
			while (mStarted)
			{
				// presentation time in microseconds since recording started
				long audioPresentationTime = ((System.nanoTime() / 1000L) - mStartTime); 
				// Blocks until audio is available; zero or a negative error code skips the chunk.
				int n = mAudioRecorder.read(sData, 0, mBufferLength);

				if (n > 0)
				{
					// Both calls copy out of sData before the next read overwrites it.
					mCamFrameRecorder.addSamples(sData, n);
					writeAudioBytes(sData, n, audioPresentationTime);
				}

			}
		}

	}

	private void writeAudioBytes(byte[] audioBuffer, int bufferReadResult, long audioPresentationTime)
	{
		try
		{
			synchronized (this)
			{
				// Waits up to 10,000 µs (10 ms) for a free input buffer; when none frees, the
				// chunk is dropped.
				int inputBufferIndex = mEncoder.dequeueInputBuffer(10000);
				if (inputBufferIndex >= 0)
				{
					ByteBuffer inputBuffer = mInputBuffers[inputBufferIndex];
					inputBuffer.clear();
					int limit = inputBuffer.limit();


					int bufferSize = bufferReadResult;

					// A chunk larger than the buffer is cut to fit, e.g. 8,192 bytes read into a
					// 4,096-byte buffer queues 4,096 and loses the rest.
					if (bufferSize > limit)
					{
						mIpCam.mLogQueue.enqueue("AudioEncoder writeAudioBytes() buffer overflown, audio truncated", LogQueueItem.LogQueueItemType.LOGQUEUE_ERROR);
						bufferSize =  limit;
					}
					inputBuffer.put(audioBuffer, 0, bufferSize);

					// Flags 0 mark ordinary data, not end of stream.
					mEncoder.queueInputBuffer(inputBufferIndex, 0, bufferSize, audioPresentationTime, 0);

				}
			}
		}
		catch (Exception e)
		{
			mIpCam.mLogQueue.enqueue("AudioEncoder writeAudioBytes() ex: " + e, LogQueueItem.LogQueueItemType.LOGQUEUE_ERROR);

			e.printStackTrace();
		}
	}
}
