/*
 * Turns a still image and a recorded WAV into a talking-picture MP4. exportChatterPix stores the
 * paths in static fields and starts ExportThread, whose generate starts the audio conversion and
 * then, on the same thread, encodes a silent video whose frames follow the WAV volume. The
 * encoder, the converter callbacks and the load-failure callback all call checkMerge. It acts
 * once, when the silent video exists and the audio has either converted or failed, and then
 * merges, deletes temporary files and reports through onExported. Every piece of state is static
 * and shared by the thread and the callbacks, so each call to exportChatterPix resets it.
 */
package com.fennenia.chatterpix;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import cafe.adriel.androidaudioconverter.AndroidAudioConverter;
import cafe.adriel.androidaudioconverter.callback.IConvertCallback;
import cafe.adriel.androidaudioconverter.callback.ILoadCallback;
import cafe.adriel.androidaudioconverter.model.AudioFormat;

import com.fennenia.framework.DDMActivity;
import com.fennenia.framework.DDMCommon;
import com.fennenia.framework.WavVisualize;

import java.io.File;

import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Rational;

public class ChatterPixExport
{
    static boolean audioLibLoaded = false;
    static String imagePath;
    static String videoPath;
    static String audioPath;
    static String convertedAudioPath;
    static String exportedNoAudioPath;
    static boolean audioFailed = false;
    static WavVisualize wavVisualize;
    /**
     * Frames per second of the exported video; the static block lowers it to 15 below API 24.
     */
    static int fps = 20;
    static String filesDir;
    static final String externalPath;

    static
    {
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            fps = 15;

        // This reads DDMActivity.sInstance, so the class must first be used after that instance is
        // set, or initialisation throws.
        filesDir = DDMActivity.sInstance.getFilesDir().getAbsolutePath();
        externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static void exportChatterPix(String imagePath_, String audioPath_, String videoPath_)
    {
        Log.d(imagePath_, audioPath_);
        imagePath = imagePath_;
        videoPath = videoPath_;
        audioPath = audioPath_;
        convertedAudioPath = null;
        exportedNoAudioPath = null;
        audioFailed = false;
        // A missing name gets a unique one such as "ChatterPix_<current millis>.mp4", resolved
        // later under mExternalAppFolder.
        if ( videoPath == null || videoPath.length() == 0 )
        {
            videoPath = "ChatterPix_"+ System.currentTimeMillis() +".mp4";
        }
        new ExportThread().start();
    }
    static void onFinished()
    {
        if ( wavVisualize != null )
        {
            wavVisualize.Release();
            wavVisualize = null;
        }
        // The two temporary paths are not cleared here because checkMerge has already cleared them
        // on the merge path, and they were never set on the encoding-failure path.
        audioPath = imagePath = videoPath = null;
    }

    static void generate()  // In exporting thread
    {
        // Loading is retried on each export until it succeeds once. A load failure runs checkMerge
        // while exportedNoAudioPath may still be null, so it does nothing then; the checkMerge at
        // the end of generate finishes the export as failed.
        if ( !audioLibLoaded )
        {
            AndroidAudioConverter.load(DDMActivity.sInstance, new ILoadCallback()
            {
                @Override
                public void onSuccess()
                {
                    audioLibLoaded = true;
                    convertAudio();
                }

                @Override
                public void onFailure(Exception error)
                {
                    Log.e("exportChatterPix", "FFMPeg not supported");
                    audioFailed = true;
                    checkMerge();
                }

            });
        }
        else
        {
            convertAudio();
        }

        // This is the same relative audioPath under filesDir that convertAudio converts.
        wavVisualize = new WavVisualize(filesDir+"/" +audioPath );
        // This gives seconds, with one microsecond added. For example, 2,999,999 µs becomes 3.0 s,
        // and at 20 fps frameCount is (int)(3.0*20+1) = 61, sampling volumes at 0, 50,000 …
        // 3,000,000 µs.
        float duration = (wavVisualize.durationTimeUs+1)/1000000.0f;
        FileChannelWrapper ch = null;
        String p = DDMActivity.sInstance.mExternalAppFolder+"/exported_no_audio.mp4";
        try
        {
            ch = NIOUtils.writableFileChannel(p);

            SequenceEncoderEx encoder = new SequenceEncoderEx(ch, Rational.R(fps, 1));
            int frameCount = (int)((duration*fps)+1);
            for( int i = 0; i < frameCount; i++)
            {
                // Encode the picture matching the audio volume at this frame's time
                encoder.encodeNativeFrame( wavVisualize.GetVolume(i*1000000/fps), i == (frameCount-1) );
            }
            encoder.finish();
        }
        catch (Exception e )
        {
            e.printStackTrace();
            onExported(0);
            return;
        }
        finally
        {
            NIOUtils.closeQuietly(ch);
        }

        // This is set only after finish and close, so checkMerge never merges a partly written
        // file.
        exportedNoAudioPath = p;

        checkMerge();
    }

    /**
     * This can be reached both from this thread and from the conversion callback, one at a time.
     * Once the video is done and the audio is converted or has failed, it merges (or fails), then
     * clears the paths so a later call does nothing.
     */
    static synchronized void checkMerge()
    {
        if ( (convertedAudioPath != null || audioFailed) && exportedNoAudioPath != null )
        {
            String outputPath = DDMActivity.sInstance.mExternalAppFolder+"/" +videoPath;
            // Short-circuiting skips VideoEditor.Merge when audio failed, so an export without
            // audio reports 0 and publishes nothing.
            boolean merged = !audioFailed && VideoEditor.Merge(convertedAudioPath, exportedNoAudioPath, outputPath );
            if ( merged )
            {
                DDMCommon.InsertVideoToAlbum(outputPath, "ChatterPix", "ChatterPix");
                DDMCommon.SetFullAccess(outputPath);
            }

            new File(exportedNoAudioPath).delete();
            if ( convertedAudioPath != null )
                new File(convertedAudioPath).delete();

            // Clearing both paths makes the condition above false for any later caller, so the
            // export is reported once.
            convertedAudioPath = null;
            exportedNoAudioPath = null;
            onExported(merged ? 1 : 0);
        }
    }

    static void convertAudio()
    {
        // Without audio there is nothing to merge, so checkMerge fails the export.
        if ( audioPath == null )
        {
            audioFailed = true;
            return;
        }

        // Conversion starts asynchronously; generate keeps encoding while it runs, and whichever
        // of the two finishes last triggers the merge.
        File f = new File(filesDir+"/" + audioPath);
        IConvertCallback callback = new IConvertCallback()
        {
            @Override
            public void onSuccess(File convertedFile) {
                // Merge resolves paths through VideoEditor.GetAbsolutePath, which keeps this
                // absolute path only if it lies under filesDir or external storage.
                convertedAudioPath = convertedFile.getAbsolutePath();
                checkMerge();
            }
            @Override
            public void onFailure(Exception error) {
                error.printStackTrace();
                audioFailed = true;
                checkMerge();
            }
        };
        AndroidAudioConverter.with(DDMActivity.sInstance)
                .setFile(f)
                .setFormat(AudioFormat.M4A)
                .setCallback(callback)
                .convert();
    }

    /**
     * The static fields are reset before the native side is told, so a new export started from
     * exported sees cleared state.
     */
    static void onExported(final int success )
    {
        onFinished();
        exported(success);
    }
    /**
     * Receives 1 when the merge succeeded and 0 on any failure.
     */
    public static native void exported( int success );
    static public class ExportThread extends Thread
    {
        @Override
        public void run()
        {
            generate();
        }
    }

}
