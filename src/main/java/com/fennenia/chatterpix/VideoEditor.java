/*
 * Copies the video track of one file and the audio track of another into a new MP4 with
 * MediaExtractor and MediaMuxer, without re-encoding. Merge resolves relative paths against the
 * app's files directory before MergeAbsolute does the work. MergeAbsolute returns false below API
 * 18, when a source or the output cannot be opened, or when a source lacks the needed track.
 * Otherwise it writes every video sample, then every audio sample, stops the muxer and opens up
 * access to the output.
 */
package com.fennenia.chatterpix;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.fennenia.framework.DDMActivity;
import com.fennenia.framework.DDMCommon;

import java.io.File;
import java.nio.ByteBuffer;

public class VideoEditor
{
    private static final String TAG = "VideoEditor";
    private static final boolean VERBOSE = true;    // lots of logging

    /**
     * Each sample is read whole into one buffer of this size, so this bounds the size of any
     * single sample.
     */
    private static final int MAX_SAMPLE_SIZE = 256 * 1024;

    static String filesDir;
    static String externalDir;

    static
    {
        filesDir = DDMActivity.sInstance.getFilesDir().getAbsolutePath();
        externalDir = Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static String GetAbsolutePath( String inputPath )
    {
        // Example: "clip.mp4" becomes "/clip.mp4", then filesDir + "/clip.mp4". A path starting
        // with filesDir or the external storage root is kept as is; any other absolute path is
        // also prefixed with filesDir.
        if ( !inputPath.startsWith(File.separator)) inputPath = "/"+inputPath;
        if ( !inputPath.startsWith(filesDir) && !inputPath.startsWith(externalDir) )
        {
            inputPath = filesDir + inputPath;
        }
        return inputPath;
    }

    public static boolean Merge(String audioFile, String movieFile, String outputFile)
    {
        return MergeAbsolute(GetAbsolutePath(audioFile), GetAbsolutePath(movieFile), GetAbsolutePath(outputFile) );
    }

    public static boolean MergeAbsolute(String audioFile, String movieFile, String outputFile)
    {
        // MediaMuxer exists only from API 18 onwards.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 )
            return false;

        MediaExtractor video = new MediaExtractor();
        MediaExtractor audio = new MediaExtractor();
        MediaMuxer muxer ;
        try
        {
            audio.setDataSource(audioFile);
            video.setDataSource(movieFile);
            muxer = new MediaMuxer(outputFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        }
        catch (Exception e)
        {
            // The muxer was either never created or is the failing step, so only the extractors
            // need releasing.
            e.printStackTrace();
            video.release();
            audio.release();
            return false;
        }

        int videoTrackIndex = -1;
        int count = video.getTrackCount();

        for (int i = 0; i < count; i++)
        {
            MediaFormat format = video.getTrackFormat(i);
            Log.d(TAG,format.toString());
            String mime = format.getString(MediaFormat.KEY_MIME);
            // Every track whose MIME type contains "video" is added and selected; with several,
            // videoTrackIndex keeps the last one.
            if ( mime != null && mime.toLowerCase().contains("video") )
            {
                videoTrackIndex = muxer.addTrack(format);
                video.selectTrack(i);
            }
        }

        int audioTrackIndex = -1;
        count = audio.getTrackCount();
        for (int i = 0; i < count; i++)
        {
            MediaFormat format = audio.getTrackFormat(i);
            Log.d(TAG,format.toString());
            String mime = format.getString(MediaFormat.KEY_MIME);
            if ( mime != null && mime.toLowerCase().contains("audio") )
            {
                audioTrackIndex = muxer.addTrack(format);
                audio.selectTrack(i);
            }
        }

        // Both tracks must exist before the muxer is started; otherwise everything is released and
        // the merge fails.
        if ( videoTrackIndex == -1 || audioTrackIndex == -1 )
        {
            muxer.release();
            video.release();
            audio.release();
            return false;
        }

        // The same buffer and BufferInfo are reused for both tracks because each sample is written
        // before the next one is read.
        ByteBuffer inputBuffer = ByteBuffer.allocate(MAX_SAMPLE_SIZE);
        boolean sawEOS = false;

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        // The orientation hint must be set before start.
        muxer.setOrientationHint(DDMCommon.GetVideoDegree(movieFile));
        muxer.start();


        while (!sawEOS)
        {
            bufferInfo.offset = 0;
            bufferInfo.size = video.readSampleData(inputBuffer, 0);

            if (bufferInfo.size < 0)
            {
                if (VERBOSE) Log.d(TAG, "saw input EOS.");
                sawEOS = true;
                bufferInfo.size = 0;
            } else
            {
                // Copying the extractor's time and flags keeps the source timing and the key-frame
                // markers in the output.
                bufferInfo.presentationTimeUs = video.getSampleTime();
                bufferInfo.flags = video.getSampleFlags();
                muxer.writeSampleData(videoTrackIndex, inputBuffer, bufferInfo);
                if (!sawEOS) video.advance();
            }
        }

        sawEOS = false;

        // Audio is written only after the whole video track, with its own source timestamps.
        while (!sawEOS)
        {
            bufferInfo.offset = 0;
            bufferInfo.size = audio.readSampleData(inputBuffer, 0);

            if (bufferInfo.size < 0)
            {
                if (VERBOSE) Log.d(TAG, "saw input EOS.");
                sawEOS = true;
                bufferInfo.size = 0;
            } else
            {
                bufferInfo.presentationTimeUs = audio.getSampleTime();
                bufferInfo.flags = audio.getSampleFlags();
                muxer.writeSampleData(audioTrackIndex, inputBuffer, bufferInfo);
                if (!sawEOS) audio.advance();
            }
        }
        muxer.stop();
        muxer.release();
        video.release();
        audio.release();
        // This runs only on success, after release has closed the output file.
        DDMCommon.SetFullAccess(outputFile);
        return true;
    }
}
