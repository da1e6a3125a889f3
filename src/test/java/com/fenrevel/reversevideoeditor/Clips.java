/*
 * Test helpers that build media with JavaCV and raw FFmpeg calls, measure output files, and run
 * ServiceReverseVideoProcessing under Robolectric. make writes an MP4 whose frame brightness rises
 * linearly with frame index, together with a 440 Hz tone. subtitled remuxes a clip with an added
 * cue stream, and music writes a two-tone sound file. frequency, brightness and audioFrames read
 * results back from a file. start, waitFor, export and output run the service and find its single
 * file in CE_ReverseVideoEditor on external storage.
 */
package com.fenrevel.reversevideoeditor;

import android.content.Intent;
import android.os.Environment;

import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVIOContext;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacpp.PointerPointer;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_MOV_TEXT;
import static org.bytedeco.ffmpeg.global.avcodec.av_new_packet;
import static org.bytedeco.ffmpeg.global.avcodec.av_packet_alloc;
import static org.bytedeco.ffmpeg.global.avcodec.av_packet_free;
import static org.bytedeco.ffmpeg.global.avcodec.av_packet_rescale_ts;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_parameters_copy;
import static org.bytedeco.ffmpeg.global.avformat.*;
import static org.bytedeco.ffmpeg.global.avutil.AVMEDIA_TYPE_SUBTITLE;
import static org.bytedeco.ffmpeg.global.avutil.av_make_q;
import static org.robolectric.Shadows.shadowOf;

/** Test clips made with JavaCV: frame i's brightness tells its index, with a tone. */
final class Clips {
    /**
     * Shared by makers and measures; at these rates each video frame spans 44100 / 25 = 1764 audio
     * samples.
     */
    static final int FPS = 25;
    static final int RATE = 44100;

    static File file(String relativePath) {
        return new File(Environment.getExternalStorageDirectory(), relativePath);
    }

    /**
     * The recorder takes one audio channel, and seconds must give at least two frames because
     * frames - 1 is a divisor below.
     */
    static File make(File file, int width, int height, double seconds) throws Exception {
        file.getParentFile().mkdirs();
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, width, height, 1);
        recorder.setFormat("mp4");
        recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
        recorder.setVideoBitrate(4000000);
        recorder.setFrameRate(FPS);
        recorder.setSampleRate(RATE);
        recorder.start();
        // Truncated: 1 s gives 25 frames, 2 s gives 50 and 3 s gives 75.
        int frames = (int) (seconds * FPS);
        Frame frame = new Frame(width, height, Frame.DEPTH_UBYTE, 3);
        ByteBuffer pixels = (ByteBuffer) frame.image[0];
        // One frame's worth of samples (1764), so the sound and the picture last equally long.
        short[] tone = new short[RATE / FPS];
        for (int i = 0; i < frames; i++) {
            for (int p = 0; p < pixels.capacity(); p++) {
                // Every byte of the RGB frame gets the same value, so the frame is gray. With 25
                // frames, frame 0 is 20, frame 12 is 20 + 2400 / 24 = 120 and frame 24 is 220.
                // Values above 127 wrap as signed bytes, which brightness undoes with & 0xff.
                pixels.put(p, (byte) (20 + 200 * i / (frames - 1)));
            }
            recorder.record(frame);
            for (int s = 0; s < tone.length; s++) {
                // The sample index runs on across frames (i * 1764 + s), so the sine has no jump
                // at frame borders.
                tone[s] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (i * tone.length + s) / RATE));
            }
            recorder.recordSamples(RATE, 1, ShortBuffer.wrap(tone));
        }
        recorder.stop();
        recorder.release();
        return file;
    }

    /** A copy of the clip with a subtitle track: a cue every 100 ms, each a frame of no image. */
    static File subtitled(File clip, File file) {
        AVFormatContext in = new AVFormatContext(null);
        avformat_open_input(in, clip.getPath(), null, null);
        avformat_find_stream_info(in, (PointerPointer) null);
        AVFormatContext out = new AVFormatContext(null);
        avformat_alloc_output_context2(out, null, null, file.getPath());
        // Output streams are created in input order, so each copied stream keeps its input index.
        // The cue stream takes the next index, and the packet copy below relies on this. codec_tag
        // is zeroed so the MP4 muxer chooses its own tag.
        for (int i = 0; i < in.nb_streams(); i++) {
            AVStream copy = avformat_new_stream(out, null);
            avcodec_parameters_copy(copy.codecpar(), in.streams(i).codecpar());
            copy.codecpar().codec_tag(0);
        }
        AVStream cues = avformat_new_stream(out, null);
        cues.codecpar().codec_type(AVMEDIA_TYPE_SUBTITLE);
        cues.codecpar().codec_id(AV_CODEC_ID_MOV_TEXT);
        AVIOContext pb = new AVIOContext(null);
        avio_open(pb, file.getPath(), AVIO_FLAG_WRITE);
        out.pb(pb);
        avformat_write_header(out, (AVDictionary) null);
        AVPacket packet = av_packet_alloc();
        // Writes 20 cues, at 0, 100 … 1900 ms, each lasting 50 ms. Times are given in milliseconds
        // and rescaled to the cue stream's time base.
        for (int ms = 0; ms < 2000; ms += 100) {
            // Gives the reused packet a fresh five-byte payload on each round.
            av_new_packet(packet, 5);
            packet.data().put(new byte[]{0, 3, 'c', 'u', 'e'});
            packet.stream_index(cues.index());
            packet.pts(ms);
            packet.dts(ms);
            packet.duration(50);
            av_packet_rescale_ts(packet, av_make_q(1, 1000), cues.time_base());
            av_interleaved_write_frame(out, packet);
        }
        // Copies every input packet unchanged except for its timestamps, which are rescaled
        // between matching stream indexes.
        while (av_read_frame(in, packet) >= 0) {
            int stream = packet.stream_index();
            av_packet_rescale_ts(packet, in.streams(stream).time_base(), out.streams(stream).time_base());
            av_interleaved_write_frame(out, packet);
        }
        // The trailer must be written before pb is closed, or the container is left without its
        // index.
        av_write_trailer(out);
        av_packet_free(packet);
        avio_closep(out.pb());
        avformat_free_context(out);
        avformat_close_input(in);
        return file;
    }

    /** A music file: one second at 1000 Hz, then one at 3000 Hz. */
    static File music(File file) throws Exception {
        file.getParentFile().mkdirs();
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, 1);
        recorder.setFormat("mp4");
        recorder.setSampleRate(RATE);
        recorder.start();
        // Two seconds of samples: the first RATE samples use 1000 Hz and the rest use 3000 Hz.
        short[] samples = new short[RATE * 2];
        for (int s = 0; s < samples.length; s++) {
            samples[s] = (short) (8000 * Math.sin(2 * Math.PI * (s < RATE ? 1000 : 3000) * s / RATE));
        }
        recorder.recordSamples(RATE, 1, ShortBuffer.wrap(samples));
        recorder.stop();
        recorder.release();
        return file;
    }

    /** The sound's frequency in Hz, by counting zero crossings. */
    static int frequency(File file) throws Exception {
        long crossings = 0;
        long count = 0;
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file)) {
            // SHORT mode makes samples[0] a ShortBuffer, which the cast below needs.
            grabber.setSampleMode(FrameGrabber.SampleMode.SHORT);
            grabber.start();
            Frame frame;
            // Kept across frames, so a sign change at a frame border is still counted; zero counts
            // as positive.
            short last = 0;
            while ((frame = grabber.grabSamples()) != null) {
                ShortBuffer samples = (ShortBuffer) frame.samples[0];
                for (int s = 0; s < samples.limit(); s++, count++) {
                    short now = samples.get(s);
                    if ((last < 0) != (now < 0)) {
                        crossings++;
                    }
                    last = now;
                }
            }
        }
        // A sine crosses zero twice per cycle. For example, 1 s at 3000 Hz gives 6000 crossings
        // over 44100 samples, so 6000 × 44100 / 44100 / 2 = 3000. A file with no sound returns 0.
        return count == 0 ? 0 : (int) (crossings * RATE / count / 2);
    }

    /** The mean brightness of each video frame, in order. */
    static List<Integer> brightness(File file) throws Exception {
        List<Integer> means = new ArrayList<>();
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file)) {
            grabber.start();
            Frame frame;
            while ((frame = grabber.grabImage()) != null) {
                ByteBuffer pixels = (ByteBuffer) frame.image[0];
                long sum = 0;
                for (int p = 0; p < pixels.limit(); p++) {
                    // The mean is taken over every byte of plane 0, all channels together, read as
                    // unsigned.
                    sum += pixels.get(p) & 0xff;
                }
                means.add((int) (sum / pixels.limit()));
            }
        }
        return means;
    }

    /**
     * Counts the audio frames the grabber returns; it is 0 when the file has no sound.
     */
    static int audioFrames(File file) throws Exception {
        int count = 0;
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file)) {
            grabber.start();
            while (grabber.grabSamples() != null) {
                count++;
            }
        }
        return count;
    }

    /** Does the host's part of starting the service; its work runs on the service's own thread. */
    static ServiceReverseVideoProcessing start(Intent intent) {
        // Runs onCreate, then onStartCommand with flags 0 and start id 1.
        return Robolectric.buildService(ServiceReverseVideoProcessing.class, intent).create().startCommand(0, 1).get();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 1200 times at 100 ms, about 120 s, and returns quietly on timeout, so the
        // caller's next assertion reports the failure.
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }

    /** Starts the service and waits until its work is over. */
    static File export(Intent intent) throws InterruptedException {
        ServiceReverseVideoProcessing service = start(intent);
        // isStoppedBySelf turns true once the service calls stopSelf.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        return output();
    }

    /** The export's output: the only file in CE_ReverseVideoEditor. */
    static File output() {
        File[] files = file("CE_ReverseVideoEditor").listFiles();
        // Returns null when the folder holds no files or several, so a leftover file from an
        // earlier export makes this null.
        return files.length == 1 ? files[0] : null;
    }
}
