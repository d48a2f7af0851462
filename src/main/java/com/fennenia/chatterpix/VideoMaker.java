/*
 * Renders bitmaps into an H.264 encoder's input surface through an EGL context and writes the
 * encoded frames into an MP4 file. StartRecording creates and configures the encoder and the
 * muxer, then initEgl binds a window surface to the encoder's input Surface and starts the
 * encoder, after which a TextureRenderer is created to draw into it. Each AddFrame first drains
 * pending encoder output into the muxer, then draws the bitmap, stamps a presentation time and
 * swaps buffers to submit the frame. Finish signals end of stream, drains until the encoder
 * reports it, and releases encoder, EGL objects and muxer, while Clear releases without draining.
 * The muxer track is added and started only once the encoder reports its output format.
 */
package com.fennenia.chatterpix;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * Encodes bitmaps drawn through an EGL surface into an H.264 video written by a MediaMuxer.
 */
public class VideoMaker {
    private static final String TAG = "VideoMaker";
    private static final boolean VERBOSE = false;           // lots of logging for debug

    static final String MIME = "video/avc"; // H.264 Advanced Video Coding


    // parameters for the encoder
    public static final int kFPS = 25; // Frame per second

    /**
     * Bits per second as a quarter of the pixels per second, computed in int from left to right;
     * for 640x640 at 25 fps that is 640*25*640/4 = 2,560,000.
     */
    public static int calcBitRate(int width, int height) {
        return width * kFPS * height / 4;
    }

    /**
     * Returns s if the device's AVC encoder supports an s-by-s frame, otherwise a fallback: 768
     * when s is 1536 and 768 is supported, then 640 when s is not 640 and 640 is supported. It
     * returns 0 when no candidate fits or any step throws; for example, s = 1536 on an encoder
     * that rejects 1536 but accepts 768 gives 768.
     */
    public static int GetSuggestedResolutionFor(int s) {
        try {
            MediaCodec encoder = MediaCodec.createEncoderByType(MIME);

            MediaCodecInfo codecInfo = encoder.getCodecInfo();
            // The encoder instance is needed only to reach its codec info, so it is released
            // before the capability queries.
            encoder.release();

            MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(MIME);
            MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();

            if ( videoCapabilities.isSizeSupported(s, s) ) {
                return s;
            }

            if ( s == 1536 && videoCapabilities.isSizeSupported(768, 768) ) {
                return 768;
            }

            if ( s != 640 && videoCapabilities.isSizeSupported(640, 640) ) {
                return 640;
            }

        } catch ( Exception e ) {
        }
        return 0;
    }

    // encoder / muxer state
    MediaCodec encoder;

    MediaMuxer muxer;
    String videoFile;

    TextureRenderer renderer;

    int videoSide;

    // Surface to do input from MediaCodec
    Surface surface = null;
    /**
     * The EGL handles start at the NO_* sentinels so that releaseEgl can tell whether initEgl got
     * as far as obtaining a display.
     */
    EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    EGLContext eglContext = EGL14.EGL_NO_CONTEXT;


    /**
     * Reused by every dequeueOutputBuffer call: the codec fills in size, offset and flags, and
     * drainEncoder overwrites the time before muxing.
     */
    MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    /**
     * Stays -1 until the encoder reports its output format and the muxer track is added; it also
     * selects the drain timeout and decides whether the muxer gets stopped.
     */
    int trackIndex = -1;

    /**
     * Reads the last EGL error code, not a GL one, and turns any failure into a RuntimeException
     * that names the step.
     */
    void checkGLError(String op) {
        int error = EGL14.eglGetError();
        if ( error != EGL14.EGL_SUCCESS ) {
            throw new RuntimeException("checkGLError " + op + " " + error);
        }
    }

    MediaFormat createVideoFormat(int videoSide) {
        MediaFormat format = MediaFormat.createVideoFormat(MIME, videoSide, videoSide);

        // Set some properties.  Failing to specify some of these can cause the MediaCodec
        // configure() call to throw an unhelpful exception.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // At the minimum fallback side of 640 this asks for 2,560,000 bits per second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, calcBitRate(videoSide, videoSide));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, kFPS);
        // The interval is given in seconds, so a key frame is requested every 15 seconds of video.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 15);
        return format;
    }

    /**
     * Must run after encoder.configure and before encoder.start, since createInputSurface is only
     * allowed in that window. It leaves the context current on the calling thread, so drawing in
     * AddFrame has to happen on that same thread.
     */
    void initEgl() {

        surface = encoder.createInputSurface();

        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        checkGLError("eglGetDisplay");

        int[] version = new int[2];
        EGL14.eglInitialize(eglDisplay, version, 0, version, 1);
        checkGLError("eglInitialize");

        // RECORDABLE_ANDROID asks for a config whose buffers the video encoder can consume, with
        // 8-bit RGBA and OpenGL ES 2 rendering.
        int[] configAttribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] nconfig = new int[1];
        // Only one matching config is requested, and configs[0] is used for both the context and
        // the window surface.
        EGL14.eglChooseConfig(eglDisplay, configAttribs, 0, configs, 0,
                configs.length, nconfig, 0);
        int[] contextAttribs = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        };

        checkGLError("eglChooseConfig");
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0],
                        EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        checkGLError("eglCreateContext");


        int[] surfaceAttribs = {
                EGL14.EGL_NONE
        };
        // The window surface wraps the encoder's input Surface, so each eglSwapBuffers hands one
        // frame to the encoder.
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], surface, surfaceAttribs, 0);
        checkGLError("eglCreateWindowSurface");

        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        checkGLError("eglMakeCurrent");

        // start the encoder
        encoder.start();
    }


    /**
     * Failures while creating the encoder or the muxer are rethrown as RuntimeException; the
     * renderer is created only after initEgl has made the EGL context current.
     */
    public void StartRecording(String videoFile, int videoSide) {
        this.videoFile = videoFile;
        this.videoSide = videoSide;

        try {
            encoder = MediaCodec.createEncoderByType(MIME);
            MediaFormat format = createVideoFormat(videoSide);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The MP4 file is opened here, but the muxer is not started until drainEncoder
            // receives the output format.
            muxer = new MediaMuxer(videoFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch ( Exception e ) {
            throw new RuntimeException("StartRecording", e);
        }

        initEgl();

        renderer = new TextureRenderer(videoSide);

        checkGLError("start");
    }

    // extract encoder=>muxer flushing
    public void drainEncoder(boolean endOfStream) {
        // Timeouts are in microseconds: 10 ms while no track exists yet, 100 ms once one does, and
        // 5 ms after each buffer written within this call.
        final int TIMEOUT_USEC = 10000;

        // first time?
        long timeoutUs = ( trackIndex == -1 ) ? TIMEOUT_USEC : TIMEOUT_USEC * 10;

        if ( endOfStream ) {
            // After this signal the encoder emits its remaining frames and finally a buffer
            // flagged END_OF_STREAM, which the loop waits for.
            encoder.signalEndOfInputStream();
        }

        while ( true ) {
            int outputBufferIndex = encoder.dequeueOutputBuffer(mBufferInfo, timeoutUs);

            if ( outputBufferIndex >= 0 && (mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 ) {
                // the config data reached the muxer with the output format; it is no frame
                encoder.releaseOutputBuffer(outputBufferIndex, false);
            } else if ( outputBufferIndex >= 0 ) {
                // frames are timed by their drain order, held back to the handled frame
                presentationTimeUs = (drainIndex == 0) ? 0 : (Math.max(handlingIndex - 3, drainIndex) * 1000000L) / kFPS;
                // Worked example: with handlingIndex 10 and drainIndex 4, the time is max(7, 4) *
                // 1000000 / 25 = 280000 us. The first frame drained after a release always gets 0.
                // drainIndex counts the frames written since the last release.
                drainIndex++;

                ByteBuffer outputBuffer = encoder.getOutputBuffer(outputBufferIndex);

                // The buffer's own timestamp is replaced by the computed one before muxing.
                mBufferInfo.presentationTimeUs = presentationTimeUs;
                muxer.writeSampleData(trackIndex, outputBuffer, mBufferInfo);

                encoder.releaseOutputBuffer(outputBufferIndex, false);

                if ( (mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 ) {
                    break;      // out of while
                }
                timeoutUs = TIMEOUT_USEC / 2;
            } else if ( outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER ) {
                // no output available yet
                if ( !endOfStream ) {
                    // Without end of stream the drain returns as soon as nothing is ready, so
                    // AddFrame waits at most one timeout here.
                    break;      // out of while
                }
                // otherwise keep spinning to await EOS
            } else if ( outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED ) {
                // Only one output format per recording is accepted, because the muxer can take
                // tracks only before it is started.
                if ( trackIndex != -1 ) {
                    throw new RuntimeException("format changed twice");
                }

                MediaFormat newFormat = encoder.getOutputFormat();
                Log.d(TAG, "encoder output format changed: " + newFormat);

                // now that we have the Magic Goodies, start the muxer
                trackIndex = muxer.addTrack(newFormat);
                muxer.start();
            } else {
                Log.w(TAG,
                        "unexpected result from encoder.dequeueOutputBuffer: " + outputBufferIndex);
            }
        }
    }

    /**
     * Destroys the surface and context only when a display was obtained, then releases the
     * encoder's input Surface and resets every handle to its sentinel, so a repeated call does
     * nothing.
     */
    void releaseEgl() {

        if ( eglDisplay != EGL14.EGL_NO_DISPLAY ) {
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
        }

        if ( surface != null ) {
            surface.release();
            surface = null;
        }

        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
    }

    /**
     * Stops and releases the encoder, then the EGL objects, then the muxer, and resets the
     * per-recording counters. Each part is skipped when it is already null, so this can run after
     * a partial StartRecording or twice in a row.
     */
    void releaseEncoder() {
        if ( encoder != null ) {
            encoder.stop();
            encoder.release();
            encoder = null;
        }
        releaseEgl();

        if ( muxer != null ) {
            // A muxer that never got the output format was never started.
            if ( trackIndex != -1 ) muxer.stop();
            muxer.release();
            muxer = null;
        }
        // Back to -1 so the next recording waits for a fresh output format and uses the first-time
        // timeout; its frames are timed from zero again.
        trackIndex = -1;
        drainIndex = 0;
        presentationTimeUs = 0;
    }

    /**
     * Time in microseconds of the next frame to present; drainEncoder sets it and AddFrame reads
     * it.
     */
    long presentationTimeUs = 0;

    /**
     * Latest frame index passed to AddFrame; it limits how far drained timestamps can lag behind,
     * to three frames.
     */
    int handlingIndex = 0;
    int drainIndex = 0;

    /**
     * Drains before drawing so that encoder output does not pile up. The time handed to EGL is the
     * value from the last drained frame, converted from microseconds to nanoseconds (times 1000).
     * StartRecording must have run first, on this thread.
     */
    public void AddFrame(Bitmap bitmap, int handlingIndex) {
        this.handlingIndex = handlingIndex;

        drainEncoder(false);

        renderer.drawBitmap(bitmap);

        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, presentationTimeUs * 1000);

        EGL14.eglSwapBuffers(eglDisplay, eglSurface);
    }

    /**
     * Blocks until the encoder emits its end-of-stream buffer, then releases everything; the MP4
     * is finalized by muxer.stop inside releaseEncoder.
     */
    public void Finish() {
        drainEncoder(true);
        Clear();
    }

    /**
     * Releases without draining, so any frames still inside the encoder are dropped.
     */
    public void Clear() {
        releaseEncoder();
    }


}
