/*
 * Exports a reversed copy of the slice of a video between the "min" and "max" extras
 * (milliseconds), optionally followed by audio from the source video or from a separate audio
 * file. onHandleIntent probes the frame spacing near the slice end to size a time window, prepares
 * the recorder, and starts an ImageGrabber thread. That thread walks the slice backward one window
 * at a time, decoding each window forward and queuing rotated frames as a batch in IPLBuffer, then
 * ends with an end-marker batch. The worker thread records each batch last frame first, skipping
 * timestamps already written (prevfrmTime, shared by both threads), and publishes progress through
 * AppFlags. Audio is appended only after all video frames, then resources are released and a
 * completion notification is posted.
 */
package com.fenrevel.reversevideoeditor;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.fenrevel.reversevideoeditor.mycreations.ActivityMyCreations;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FFmpegLogCallback;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.OpenCVFrameConverter;
import org.bytedeco.opencv.global.opencv_imgproc;
import org.bytedeco.opencv.opencv_core.IplImage;

import static org.bytedeco.opencv.global.opencv_core.cvFlip;
import static org.bytedeco.opencv.global.opencv_core.cvTranspose;

public class ServiceReverseVideoProcessing extends IntentService {
    /**
     * When true, audio frames from the input video itself are appended after the reversed video.
     */
    private boolean isOriginalAudio;
    int imageWidth;
    /**
     * Position in the separate audio file, in milliseconds, where appended music starts; earlier
     * audio frames are read and dropped.
     */
    int imageHeight, musicPosition = 0;
    public FFmpegFrameRecorder recorder;
    /**
     * Microseconds between the slice start and the last recorded frame. It shrinks toward zero as
     * recording moves backward and drives the progress value.
     */
    public static long processingFrame;
    private boolean noAudioFlag;
    /**
     * Slice length in microseconds, the divisor of the progress computation.
     */
    static long totalVideoTime;
    static long totalTime;
    public static ServiceReverseVideoProcessing serviceInstance;
    /**
     * Slice bounds converted to microseconds.
     */
    long min;
    long max;
    File dir;
    /**
     * Slice bounds in milliseconds, from the "min" and "max" extras.
     */
    long startCut, endCut;
    Handler handler;
    /**
     * Video timestamps seen by the probe in onHandleIntent; cleared once difFrame is known.
     */
    List<Long> frmTime;
    /**
     * Source timestamps already written to the recorder. It is synchronized because the grabber
     * thread reads it while the worker thread adds and trims entries.
     */
    List<Long> prevfrmTime;
    PowerManager.WakeLock wakeLock;
    long lstframetime;

    int countSkipFrame;

    /**
     * Gap in microseconds between the last two frames found by the probe; it sets the window
     * length and the step between frame order values.
     */
    long difFrame;
    Thread grabberThread;

    String inputVideoFile;
    String outputVideoFile;

    static int percentDone;

    String inputAudioFile;
    IPLBuffer iplBuffer;
    public FFmpegFrameGrabber soundGrabber;
    public FFmpegFrameGrabber imageGrabber;

    /**
     * Keeps the grabber loop running. It is cleared by the grabber itself when its window reaches
     * the slice start, or by the worker thread on cancel.
     */
    volatile boolean grabFlag;
    /**
     * Cleared when the end-marker batch arrives, which ends the recording loop.
     */
    boolean recordFlag;

    /**
     * Rotation in degrees; the "orientation" extra is replaced by the file's rotation metadata
     * whenever that parses.
     */
    int orientation;

    // initialize boolean values
    {
        grabFlag = true;
        recordFlag = true;
    }

    // initialize objects
    public ServiceReverseVideoProcessing() {
        // The name passed to IntentService names the worker thread that runs onHandleIntent.
        super("ServiceVideoCreater");
        oldH = 0;
        oldW = 0;
        newH = 0;
        newW = 0;
        handler = new Handler();
        frmTime = new ArrayList<>();
        prevfrmTime = Collections.synchronizedList(new ArrayList<Long>());
        lstframetime = 0;
        processingFrame = 0;
        totalVideoTime = 0;
        totalTime = 0;
        difFrame = 0;
        countSkipFrame = 0;
        grabberThread = null;
        // Lets the static serviceClose reach the running service.
        serviceInstance = this;
        percentDone = 0;
    }

    /**
     * Moves the service to the foreground with notification id 4531 before the intent is queued;
     * the same id is cancelled when the export ends.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        //check version for notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            Intent notificationIntent = new Intent(this, ActivityProgressShow.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            Notification notification = new Notification.Builder(this)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Reverse Video")
                    .setContentText("Exporting Video...").getNotification();
            startForeground(4531, notification);
        }
        // IntentService queues the intent here, so onHandleIntent runs on its worker thread after
        // this returns.
        return super.onStartCommand(intent, flags, startId);
    }


    @SuppressLint("WakelockTimeout")
    @Override
    protected void onHandleIntent(Intent intent) {

        //initialize power control
        PowerManager mgr = (PowerManager) getSystemService(POWER_SERVICE);
        // SCREEN_DIM_WAKE_LOCK keeps the CPU and a dimmed screen on. It is taken without a timeout
        // and is freed in releaseResource.
        wakeLock = mgr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "app:ReverseVideo");
        if (!wakeLock.isHeld())
            wakeLock.acquire();


        // get input parameters

        orientation = intent.getIntExtra("orientation", 0);
        inputAudioFile = intent.getStringExtra("audioUri");
        inputVideoFile = intent.getStringExtra("videoUri");
        isOriginalAudio = intent.getBooleanExtra("isOriginal", false);
        musicPosition = intent.getIntExtra("musicPosition", 0);
        startCut = intent.getLongExtra("min", 0);
        endCut = intent.getLongExtra("max", 0);
        noAudioFlag = intent.getBooleanExtra("noAudioFlag", true);


        // Height of the last probed frame; it selects the window multiplier below.
        int prevH = 0;
        long maxLength = 0;
        OpenCVFrameConverter.ToIplImage grabberConverter = new OpenCVFrameConverter.ToIplImage();
        AppFlags.strVidPath = inputVideoFile;

        //initialize time cut value.
        long timeCut = 500;
        // minTime begins 500 ms before endCut, in microseconds, so the probe loop condition holds
        // on entry.
        long minTime = endCut - timeCut;
        minTime *= 1000;
        final long windowLength;

        //get video reverse frame length /time
        FFmpegFrameGrabber frameGetter = new FFmpegFrameGrabber(inputVideoFile);
        try {

            frameGetter.start();
            long timeSkip = 200;
            frameGetter.setTimestamp((endCut - timeSkip) * 1000);
            int imageFetchTries = 0;
            while (minTime < endCut * 1000) {

                IplImage image;
                image = grabberConverter.convert(frameGetter.grab());
                minTime = frameGetter.getTimestamp();

                if (image != null) {
                    maxLength = frameGetter.getTimestamp();
                    frmTime.add(maxLength);

                    prevH = image.height();
                    oldH = image.height();
                    oldW = image.width();
                    minTime = maxLength;
                    imageFetchTries = 0;
                } else {
                    imageFetchTries++;
                    if (imageFetchTries > 15) {
                        break;
                    }
                }
            }
            // Each pass overwrites difFrame, so only the last pair counts; at 30 fps the gap is
            // about 33,333 µs.
            for (int i = 0; i < frmTime.size() - 1; i++) {
                difFrame = frmTime.get(i + 1) - frmTime.get(i);
            }

            lstframetime = maxLength;
            frmTime.clear();
            // The window spans 6 frame gaps for frames 720 or more high and 10 otherwise, so
            // 33,333 µs gives 199,998 or 333,330 µs. With fewer than two probed frames difFrame is
            // 0 and a 200,000 µs window is used. If the probe throws, frameBackCounter keeps its
            // 500,000 default.
            if (prevH >= 720) {
                windowLength = difFrame * 6;
            } else {
                windowLength = difFrame * 10;
            }
            if (windowLength <= 0) {
                frameBackCounter = 200000;
            } else {
                frameBackCounter = windowLength;
            }

            try {
                frameGetter.stop();
                frameGetter.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
            System.gc();

        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
            try {
                frameGetter.release();
            } catch (FrameGrabber.Exception e1) {
                e1.printStackTrace();
            }
        }
        System.gc();

        // The target size starts as the source size. When the shorter side is at least 720 it
        // becomes 540 and the longer side is scaled to keep the aspect ratio: 1080x1920 becomes
        // 540x960. Square frames are not scaled.
        newH = oldH;
        newW = oldW;


        if (oldH > oldW && oldW >= 720) {
            newW = 540;
            newH = (oldH * 540) / oldW;
        } else if (oldW > oldH && oldH >= 720) {
            newH = 540;
            newW = (oldW * 540) / oldH;
        }


        // initialize audio grabber.

        if (inputAudioFile != null) {
            // The sound grabber must be started before prepareRecorder, which reads its channel
            // count.
            prepareSoundGrabber();
        }


        //initialize recoder for creating video.
        prepareRecorder();

        //calculate video total time for progress update value.
        if (!AppFlags.isVideoDeleteConversionProgress) {
            min = startCut;
            max = endCut;

            min *= 1000;
            max *= 1000;
            totalTime = max - min;
        }
        totalVideoTime = totalTime;


        // A missing or non-numeric rotation makes parseShort throw, leaving orientation unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(inputVideoFile);
                String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                retriever.release();
                orientation = Short.parseShort(rotation);
            } catch (Exception e2) {
            }
        }
        // initialize  buffer
        iplBuffer = new IPLBuffer();

        //Start  image processing thread.
        Runnable imgGrabber = new ImageGrabber(iplBuffer);
        // The grabber thread fills iplBuffer while this thread drains it; put blocks once four
        // batches are pending.
        grabberThread = new Thread(imgGrabber);
        grabberThread.start();

        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
        }

        int notAvailableFrame = 0;

        // Runs until the end marker clears recordFlag or a cancel is flagged; each pass handles
        // one batch.
        while (recordFlag && !AppFlags.isVideoDeleteConversionProgress) {
            try {
                Thread.sleep(60);
            } catch (InterruptedException e) {
            }

            try {

                //get buffer object.
                IplImageWithInfo images = iplBuffer.get();

                //an end marker without frames stops the recording.
                if ((images.iplImages.size() == 1 && images.timeStampFrame.get(0) == 0) && (images.iplImages.get(0) == null && images.order.get(0) == 0)) {
                    recordFlag = false;
                    continue;
                }

                //Get all frame  exist in image list.
                int idx = images.iplImages.size() - 1;
                int skipped = 0;
                while (idx >= 0 && !AppFlags.isVideoDeleteConversionProgress) {

                    if (images.iplImages.get(idx) != null) {
                        notAvailableFrame = 0;

                        // Consecutive windows overlap, so frames already written are released
                        // without recording.
                        if (prevfrmTime.contains(images.timeStampFrame.get(idx))) {
                            images.iplImages.get(idx).release();
                            skipped++;
                            if (skipped % 10 == 0) {
                                System.gc();
                            }
                        } else {
                            // On the very first frame, prevFramePos is set 100 µs past that
                            // frame's timestamp so the test below accepts it.
                            if (prevFrameSetFlag) {
                                prevFramePos = images.timeStampFrame.get(idx) + 100;
                                prevFrameSetFlag = false;
                            }

                            // Only frames strictly earlier than the last recorded one are written,
                            // which keeps output time moving backward; other frames are freed.
                            if (prevFramePos > images.timeStampFrame.get(idx)) {

                                recorder.record(grabberConverter.convert(images.iplImages.get(idx)));
                                prevfrmTime.add(images.timeStampFrame.get(idx));
                                images.iplImages.get(idx).release();
                                // With startCut 2000 ms and a frame at 5,000,000 µs,
                                // processingFrame becomes 3,000,000.
                                processingFrame = images.timeStampFrame.get(idx) - (startCut * 1000);

                                prevFramePos = images.timeStampFrame.get(idx);
                                try {
                                    // Caps the list at 6000 entries by dropping the 200 oldest.
                                    // Those are the latest source times, which later windows,
                                    // moving backward, do not reach again.
                                    if (prevfrmTime.size() >= 6000) {
                                        for (int i = 0; i < 200; i++) {
                                            prevfrmTime.remove(0);
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            } else {
                                images.iplImages.get(idx).release();
                            }
                        }

                    } else {
                        // Null entries are placeholders from the grabber. After five in a row,
                        // counted across batches, the rest of this batch is skipped.
                        notAvailableFrame++;
                        if (notAvailableFrame > 4) {
                            break;
                        }
                    }
                    idx--;
                }
                double progress = (((double) processingFrame * 100) / (double) totalVideoTime);
                try {
                    // "%.1f" follows the default locale and may write a comma; parseDouble then
                    // throws and the value is truncated instead.
                    progress = Double.parseDouble(String.format("%.1f", progress));
                } catch (Exception e) {
                    progress = (int) progress;
                }
                // Completion percentage. For example, totalVideoTime 8,000,000 and processingFrame
                // 2,000,000 give progress 25.0 and percentDone 75.
                percentDone = (int) (100 - progress);
                // percentDone is often a multiple of 10 across consecutive batches, so the
                // collection can run several times at one value.
                if (percentDone % 10 == 0) {
                    System.gc();

                }
                AppFlags.progressVal = percentDone;
            } catch (InterruptedException e) {
                e.printStackTrace();
                System.gc();
            } catch (FrameRecorder.Exception e) {
                e.printStackTrace();
                System.gc();
            } finally {
                if (percentDone % 10 == 0) {
                    System.gc();
                }
            }

        }
        System.gc();
        try {
            // Appends audio from the source video forward, not reversed, for as long as the
            // recorded video lasts.
            if (isOriginalAudio && !AppFlags.isVideoDeleteConversionProgress) {

                FFmpegFrameGrabber mp4Grab = new FFmpegFrameGrabber(inputVideoFile);
                try {
                    mp4Grab.start();
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                }
                try {
                    // The "startTime" extra, in milliseconds, sets where the source audio begins;
                    // 0 leaves the grabber at the file start.
                    long t = intent.getLongExtra("startTime", 0);
                    t = t * 1000;
                    if (t > 0) {
                        mp4Grab.setTimestamp(t);
                    }
                } catch (FrameGrabber.Exception e2) {

                }
                // Stops when the grabber has advanced by the recorder's length: starting at
                // 2,000,000 µs with 4,000,000 µs recorded, it reads until 6,000,000 µs.
                long mRecTime = recorder.getTimestamp() + mp4Grab.getTimestamp();
                long mGrabberLength = mp4Grab.getLengthInTime();

                while ((mp4Grab.getTimestamp() <= mRecTime) && (mp4Grab.getTimestamp() < mGrabberLength) && !(AppFlags.isVideoDeleteConversionProgress)) {
                    try {
                        // Video frames are skipped. A null frame at the end of the file throws on
                        // field access, and any exception ends the loop.
                        Frame grabFrame = mp4Grab.grabFrame();
                        if (grabFrame.image == null) {
                            recorder.record(grabFrame);
                        }
                    } catch (Exception e) {
                        break;
                    }
                }
                try {
                    mp4Grab.stop();
                    mp4Grab.release();
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
        }

        if (inputAudioFile != null && !AppFlags.isVideoDeleteConversionProgress) {
            try {
                // Reads frames until the music timestamp passes musicPosition milliseconds; more
                // than 10 consecutive null frames stop the skip.
                if (musicPosition > 0) {
                    int skipped = 0;
                    long t = 0;
                    while (musicPosition * 1000 > t) {
                        Frame skip = soundGrabber.grabFrame();
                        t = soundGrabber.getTimestamp();
                        if (skip != null) {
                            skipped = 0;
                        } else {
                            if (++skipped > 10) break;
                        }
                    }
                }
                long lengthInTime = soundGrabber.getLengthInTime();
                // As with the source audio, music is appended for the recorded video length,
                // counted from where the skip left the grabber.
                long musicEndTime = recorder.getTimestamp() + soundGrabber.getTimestamp();
                int failed = 0;
                // Recorder or grabber errors release resources and stop. Other exceptions, such as
                // a null frame at end of file, are tolerated twice before the third ends the loop.
                while (soundGrabber.getTimestamp() <= musicEndTime && soundGrabber.getTimestamp() < lengthInTime && !(AppFlags.isVideoDeleteConversionProgress)) {
                    try {
                        Frame audioSamples = soundGrabber.grabFrame();
                        if (audioSamples.image == null) {
                            recorder.record(audioSamples);
                        }
                    } catch (FrameRecorder.Exception e) {
                        e.printStackTrace();
                        releaseResource();
                        break;
                    } catch (FrameGrabber.Exception e) {
                        e.printStackTrace();
                        releaseResource();
                        break;
                    } catch (Exception e) {
                        if (++failed > 2) break;
                    }
                }
            } catch (FrameGrabber.Exception e2) {
            }
        }
        if (AppFlags.isVideoDeleteConversionProgress) {
            // On cancel, batches still queued hold native images that must be freed here. The
            // grabber thread ends after at most one more batch and its end marker, freed too.
            grabFlag = false;
            iplBuffer.releaseQueue();
            try {
                grabberThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            iplBuffer.releaseQueue();
        }
        // Stopping the recorder here finalizes the output file before the notification reports the
        // result.
        releaseResource();

        AppFlags.isVideoConversionProgress = false;

        //show creation complete notification
        String contentText;
        // Uses the same channel id as the foreground notification channel.
        final String NOTIFICATION_CHANNEL_ID = "my_channel_01";
        CharSequence name = getString(R.string.app_name);
        if (AppFlags.isVideoDeleteConversionProgress) {
            contentText = "Exporting video Cancel";
        } else {
            contentText = "Export Successful";
        }
        // Create a notification.
        NotificationCompat.Builder builder
                = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Reverse Video")
                .setContentText(contentText);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The id of the channel.

        int importance = NotificationManager.IMPORTANCE_HIGH;
        // Configure the notification channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            mNotificationManager.createNotificationChannel(mChannel);
        }
        // A progress of 0 with determinate mode removes any progress bar from the notification.
        builder.setContentText(contentText)
                .setProgress(0, 0, false);
        builder.setAutoCancel(true);

        // Tapping the result opens ActivityMyCreations, with a back stack built from the parent
        // chain declared for ActivityMainLauncher.
        Intent resultIntent = new Intent(this, ActivityMyCreations.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(ActivityMainLauncher.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        builder.setContentIntent(resultPendingIntent);
        // The foreground notification is cancelled first. The final one has its own id, so it
        // stays when the service ends and takes its foreground notification with it.
        mNotificationManager.cancel(4531);
        mNotificationManager.notify(4532, builder.build());

        releaseResource();
        // Registers the output with the media scanner; its callback clears both conversion flags,
        // including the cancel flag.
        scanMediaCard();

        AppFlags.isVideoConversionProgress = false;
        processingFrame = 0;
    }


    // Buffer of image batches shared between the grabber thread and the recorder
    private class IPLBuffer {
        // Number of batches the buffer can hold
        private static final int BUFFER_SIZE = 4;

        // Queue for accessing frames safely from multiple threads
        private ArrayBlockingQueue<IplImageWithInfo> queue;

        public IPLBuffer() {
            queue = new ArrayBlockingQueue<>(BUFFER_SIZE);
        }

        // Add a frame to the buffer
        public void put(IplImageWithInfo frame) throws InterruptedException {
            // Blocks while the queue is full.
            queue.put(frame);
        }

        // Get a frame from the buffer
        public IplImageWithInfo get() throws InterruptedException {
            // Blocks while the queue is empty.
            return queue.take();
        }

        /**
         * Takes only as many batches as are present when called, so take does not wait on an empty
         * queue. It frees every non-null image in each batch taken.
         */
        public void releaseQueue() {
            for (int i = 0, n = queue.size(); i < n; i++) {
                try {
                    IplImageWithInfo mm = queue.take();
                    for (int j = 0; j < mm.iplImages.size(); j++) {
                        if (mm.iplImages.get(j) != null) {
                            mm.iplImages.get(j).release();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Runnable responsible for continuously reading frames from video
    private class ImageGrabber implements Runnable {
        IPLBuffer iplBuffer;

        public ImageGrabber(IPLBuffer iplBuffer) {
            super();

            this.iplBuffer = iplBuffer;
        }

        @Override
        public void run() {
            // Window bounds are in microseconds. The previous pair detects a window repeated
            // unchanged.
            long previousStartTime = 0, previousEndTime = 0, endTime, startTime = 0;

            OpenCVFrameConverter.ToIplImage grabberConverter = new OpenCVFrameConverter.ToIplImage();

            // Initialise the image grabber

            prepareImageGrabber();

            // Order value given to the frames of a batch
            long frameOrder = startCut * 1000;
            previousStartTime = endCut * 1000;
            previousEndTime = endCut * 1000;
            endTime = endCut * 1000;

            long previousFrameTime = 0;


            int sameAsPrevTimesCounter = 0;
            int sameAsPrevFramesCounter = 0;
            int missingFrameCounter = 0;
            boolean didLastForwardJumpSucceededGettingFrames = true;

            IplImage resizedImage = null;

            // While there are still frames to process
            while (grabFlag) {
                System.gc();

                // The following lists will serve as a buffer
                // Storage for the images of this batch
                List<IplImage> thisSecNFs = new ArrayList<>();

                // This buffer will contain the frames' ordering
                List<Long> thisSecOrder = new ArrayList<Long>();

                //This buffer will contain the frames time
                List<Long> thisSecTimeStampBuffer = new ArrayList<Long>();


                // The following variables will help us keep track of the batches of frames
                if ((endTime - frameBackCounter) > (startCut * 1000)) {
                    // If more than five consecutive frames in the last window were already
                    // recorded, or the last window found no frame to continue from, this window
                    // reaches an extra 200,000 µs further back.
                    if (sameAsPrevFramesCounter > 5 || !didLastForwardJumpSucceededGettingFrames) {
                        startTime = endTime - frameBackCounter - 200000;
                    } else {
                        startTime = endTime - frameBackCounter;
                    }
                } else {

                    // The final window is clamped to the slice start, and clearing grabFlag makes
                    // this the last pass.
                    startTime = (startCut * 1000);
                    grabFlag = false;
                }


                // Check including both endpoints rather than excluding one,
                // because we compare this with the previous batch and we don't
                // want to get into an infinite loop of stalmate batches
                // We are working the video in opposite directions
                if (startTime == previousStartTime && endTime == previousEndTime) {
                    sameAsPrevTimesCounter += 1;
                    // On a repeated window, its start moves back 100,000 µs times the repeat
                    // count: 100,000, then 200,000, and so on. A start that would fall before the
                    // slice start reverts to the previous start. The count restarts after five.
                    startTime = startTime - (100000 * sameAsPrevTimesCounter);

                    if (startTime >= (startCut * 1000)) {
                        System.gc();
                    } else {
                        startTime = previousStartTime;
                    }
                    if (sameAsPrevTimesCounter >= 5) {
                        sameAsPrevTimesCounter = 0;
                    }
                }

                boolean isPastFrameAvailable = false;
                int incCounter = 0;

                try {
                    imageGrabber.setTimestamp(startTime);
                    long newLastFrameTime = startTime;
                    long nextEndTime = endTime;
                    sameAsPrevFramesCounter = 0;
                    // Each window counts its own frames without an image.
                    missingFrameCounter = 0;
                    // Decodes forward from the seek point until the grabber reaches the window
                    // end. Audio frames leave newLastFrameTime unchanged.
                    while (newLastFrameTime < endTime) {
                        incCounter++;
                        Frame frame;
                        try {
                            frame = imageGrabber.grab();
                        } catch (FrameGrabber.Exception e) {
                            // A failed grab is retried once; a second failure leaves the window
                            // via the outer catch.
                            frame = imageGrabber.grab();
                        }

                        if (frame != null) {
                            IplImage currimage = null;
                            // Frames with audio channels are ignored.
                            if (frame.audioChannels < 1) {
                                currimage = grabberConverter.convert(frame);
                                if (currimage != null) {
                                    if (oldH != newH || oldW != newW) {


                                        resizedImage = IplImage.create(newW, newH, currimage.depth(), currimage.nChannels());
                                        opencv_imgproc.cvResize(currimage, resizedImage);
                                        currimage = resizedImage;
                                    }
                                }

                                newLastFrameTime = imageGrabber.getTimestamp();
                                // The first video frame decoded at or after the second grab, with
                                // a nonzero timestamp, becomes the next window's end, so
                                // consecutive windows overlap. If none is found, the next window
                                // repeats this one and the repeat handling above applies.
                                if (!isPastFrameAvailable && incCounter >= 2) {
                                    if (newLastFrameTime != 0) {
                                        nextEndTime = newLastFrameTime;
                                        isPastFrameAvailable = true;
                                    }
                                }
                                didLastForwardJumpSucceededGettingFrames = isPastFrameAvailable;

                                if (currimage != null) {
                                    // Counts consecutive frames already recorded; more than five
                                    // widens the next window.
                                    if (prevfrmTime.contains(newLastFrameTime)) {
                                        sameAsPrevFramesCounter += 1;
                                    } else {
                                        sameAsPrevFramesCounter = 0;
                                    }
                                } else {
                                    // A video frame that converts to no image is queued as a null
                                    // placeholder; ten in a row abandon the window.
                                    missingFrameCounter++;
                                    thisSecNFs.add(null);
                                    thisSecOrder.add(frameOrder);
                                    thisSecTimeStampBuffer.add(newLastFrameTime);
                                    if (missingFrameCounter >= 10) {
                                        break;
                                    }
                                    continue;
                                }

                                missingFrameCounter = 0;

                                IplImage m;
                                try {
                                    // The buffer swaps width and height to receive the transpose.
                                    m = IplImage.create(currimage.height(), currimage.width(), currimage.depth(), currimage.nChannels());
                                } catch (Exception e) {
                                    m = null;
                                }

                                if (m == null) {
                                    System.gc();
                                    m = IplImage.create(currimage.height(), currimage.width(), currimage.depth(), currimage.nChannels());
                                }

                                // Transpose then flip around the y axis rotates 90° clockwise, and
                                // around the x axis rotates 270°. Any value other than 0, 180 or
                                // 270 takes the 90° path.
                                cvTranspose(currimage, m);
                                if (orientation == 270) {
                                    cvFlip(m, m, 0);
                                } else {
                                    cvFlip(m, m, 1);
                                }
                                // For 0 and 180 a second transpose restores the original width and
                                // height. For 0 the two transposes and flips cancel out; for 180
                                // the result is a half turn.
                                if (orientation == 0 || orientation == 180) {
                                    IplImage ml = IplImage.create(m.height(), m.width(), m.depth(), m.nChannels());
                                    cvTranspose(m, ml);
                                    if (orientation == 180) {
                                        cvFlip(ml, ml, 1);
                                    } else {
                                        cvFlip(ml, ml, 0);
                                    }


                                    frameOrder = previousFrameTime + difFrame;
                                    thisSecNFs.add(ml);
                                    thisSecOrder.add(frameOrder);
                                    thisSecTimeStampBuffer.add(newLastFrameTime);

                                    // The intermediate image is freed because ml holds its own
                                    // copy.
                                    m.release();
                                    try {
                                        // The resized image was copied by the transpose, so it is
                                        // freed here.
                                        if (resizedImage != null) {
                                            resizedImage.release();
                                        }
                                    } catch (Exception e) {
                                    }

                                } else {
                                    frameOrder = previousFrameTime + difFrame;
                                    thisSecNFs.add(m);
                                    thisSecOrder.add(frameOrder);
                                    thisSecTimeStampBuffer.add(newLastFrameTime);

                                    try {
                                        if (resizedImage != null) {
                                            resizedImage.release();
                                        }
                                    } catch (Exception e) {
                                    }

                                }
                                // Advances the order counter from this frame; placeholders for
                                // frames without an image reuse the current value.
                                previousFrameTime = frameOrder;
                            }
                        } else {
                            // grab() gives null only past the end of the file. No placeholder is
                            // queued for it, since the recorder drops a batch ending in nulls.
                            missingFrameCounter++;
                            if (missingFrameCounter >= 10) {
                                break;
                            } else {
                                continue;
                            }
                        }
                    }

                    // Reverses the order list to match the last-to-first recording walk.
                    Collections.reverse(thisSecOrder);
                    try {
                        iplBuffer.put(new IplImageWithInfo(thisSecNFs, thisSecOrder, thisSecTimeStampBuffer));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Remembers this window for repeat detection and moves the end back to the
                    // continuation frame found above.
                    previousStartTime = startTime;
                    previousEndTime = endTime;
                    endTime = nextEndTime;

                } catch (FrameGrabber.Exception e) {
                    // A seek or grab failure ends the loop; the end marker is still queued.
                    e.printStackTrace();
                    break;
                }
                System.gc();

            }
            // The end marker is a batch of one null image with order 0 and timestamp 0, which the
            // recording loop recognises.
            List<IplImage> thisSecNFs = new ArrayList<>();
            List<Long> thisSecOrder = new ArrayList<Long>();
            List<Long> thisSecTimeStampBuffer = new ArrayList<Long>();
            thisSecNFs.add(null);
            thisSecOrder.add(0L);
            thisSecTimeStampBuffer.add(0L);
            try {
                iplBuffer.put(new IplImageWithInfo(thisSecNFs, thisSecOrder, thisSecTimeStampBuffer));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                // The grabber is stopped only after the marker is queued, so this thread owns
                // imageGrabber for its whole life.
                imageGrabber.stop();
                imageGrabber.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
            System.gc();
        }


    }

    // Class containing frames as well as their ordering
    private class IplImageWithInfo {
        List<IplImage> iplImages;
        List<Long> order;
        List<Long> timeStampFrame;

        public IplImageWithInfo(List<IplImage> iplImages, List<Long> order, List<Long> timeStampFrame) {
            this.iplImages = iplImages;
            this.order = order;
            this.timeStampFrame = timeStampFrame;
        }
    }

    //re-Initialize video recorder
    private void prepareRecorder() {

        // Output goes to a folder on external storage, named by the current time in milliseconds.
        String FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_ReverseVideoEditor";
        dir = new File(FILE_PATH);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        long fileTime = System.currentTimeMillis();
        outputVideoFile = dir.getAbsolutePath() + "/" + "MyVideo_" + fileTime + ".mp4";
        AppFlags.strname = outputVideoFile;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(inputVideoFile);
                String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                retriever.release();
                orientation = Short.parseShort(rotation);
            } catch (Exception e2) {
            }
        }


        FFmpegFrameGrabber frameGetter = null;
        try {
            OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();
            frameGetter = new FFmpegFrameGrabber(inputVideoFile);
            frameGetter.start();
            IplImage image;
            // Grabs until the first frame that converts to an image. End of file throws, which
            // flags a cancel.
            do {
                Frame aFrame = frameGetter.grab();
                if (aFrame == null) {
                    throw new FrameGrabber.Exception("No video frame in " + inputVideoFile);
                }
                image = converter.convert(aFrame);
            } while (image == null);

            if (image != null) {
                // This frame is resized only to learn the output size the grabber thread will
                // produce.
                if (oldH != newH || oldW != newW) {
                    IplImage m = IplImage.create(newW, newH, image.depth(), image.nChannels());
                    opencv_imgproc.cvResize(image, m);
                    image = m;
                }
            }
            imageWidth = image.width();
            imageHeight = image.height();

            // For 0 and 180 the queued frames keep the source orientation. Other rotations swap
            // width and height, so the recorder swaps them too.
            if (orientation == 0 || orientation == 180) {
                // The channel count comes from the audio source that will be appended: the video
                // itself when there is no separate audio file.
                if (inputAudioFile == null) {
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight, frameGetter.getAudioChannels());
                } else {
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight, soundGrabber.getAudioChannels());
                }
            } else {
                if (inputAudioFile == null) {
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth, frameGetter.getAudioChannels());
                } else {
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth, soundGrabber.getAudioChannels());
                }
            }

            FFmpegLogCallback.set();
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            recorder.setFormat("mp4");
            recorder.setVideoBitrate(3000000);
            // The frame rate comes from AppFlags.frameValue, truncated to whole frames per second;
            // releaseResource later sets it back to 29.
            int frameRate = (int) AppFlags.frameValue;
            recorder.setFrameRate(frameRate);
            recorder.start();

        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
            // Nothing can be written: the export ends as a cancelled one, not as a success.
            AppFlags.isVideoDeleteConversionProgress = true;
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
            AppFlags.isVideoDeleteConversionProgress = true;
        } finally {
            try {
                // The probe grabber is closed whether or not the recorder started.
                frameGetter.stop();
                frameGetter.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Source timestamp of the last recorded frame; each later frame must be earlier.
     */
    long prevFramePos = 0;
    /**
     * True until the first frame of the recording loop initialises prevFramePos.
     */
    boolean prevFrameSetFlag = true;
    /**
     * Window length in microseconds, set from difFrame by the probe; 500,000 applies only if the
     * probe throws.
     */
    long frameBackCounter = 500000;
    /**
     * Source frame size and output frame size; they differ only when downscaling applies.
     */
    int oldH = 0, oldW = 0, newH = 0, newW = 0;


    // re-Initialize image grabber
    private void prepareImageGrabber() {
        try {
            // A start failure is only printed; the grabber thread's first seek then throws and
            // ends that thread with its end marker.
            imageGrabber = new FFmpegFrameGrabber(inputVideoFile);
            imageGrabber.start();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }
    }

    //release video resources
    private void releaseResource() {
        // Frees the wake lock, closes the music grabber, and stops the recorder, which finalizes
        // the MP4 file.
        try {

            if (wakeLock.isHeld()) {
                wakeLock.release();
            }

            if (inputAudioFile != null) {
                soundGrabber.stop();
                soundGrabber.release();
            }
            System.gc();

            try {
                if (recorder != null) {
                    recorder.stop();
                    recorder.release();
                }
            } catch (FrameRecorder.Exception e) {
            }

        } catch (FrameGrabber.Exception e) {
        }
        AppFlags.isVideoConversionProgress = false;
        // Resets the frame rate that prepareRecorder reads for the next export.
        AppFlags.frameValue = 29;
    }

    //refresh media card after video creating.
    private void scanMediaCard() {
        try {

            // The listener runs after the scan and clears the in-progress and cancel flags.
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{outputVideoFile}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String s, Uri uri) {
                    AppFlags.isVideoConversionProgress = false;
                    AppFlags.isVideoDeleteConversionProgress = false;
                }
            });
        } catch (Exception e) {
        }
    }

    //re-initialize audio grabber
    private void prepareSoundGrabber() {
        try {
            soundGrabber = new FFmpegFrameGrabber(inputAudioFile);
            soundGrabber.start();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires that a service instance has been constructed, since it goes through the static
     * serviceInstance.
     */
    public static void serviceClose() {
        serviceInstance.stopSelf();
    }

    //notification view
    @RequiresApi(Build.VERSION_CODES.O)
    private void startMyOwnForeground() {
        String NOTIFICATION_CHANNEL_ID = "my_channel_01";
        String channelName = "My Background Service";
        // IMPORTANCE_NONE with minimum priority keeps the ongoing export notification as
        // unobtrusive as the platform allows.
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);
        Intent notificationIntent = new Intent(this, ActivityProgressShow.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        Notification.Builder mcBuilder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .setContentText("Exporting Video...")
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Reverse Video")
                .setPriority(Notification.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE);

        Notification notification = mcBuilder.build();
        // Uses id 4531, the same id that onHandleIntent cancels before posting its result.
        startForeground(4531, notification);
    }
}
