/*
 * Robolectric tests that drive ChatterPixExport end to end, as the engine does. Each test builds a
 * DDMActivity, writes a synthetic WAV recording, draws the 11 mouth bitmaps and starts an export.
 * It then waits on ShadowChatterPixExport for the reported result (1 for a movie, 0 for a failure)
 * and checks the app folder, the files folder and the MediaStore video table. setUp must run
 * before any export, since it points the export's static folder fields at this test's folders. The
 * merge test calls VideoEditor directly and runs the machine's ffmpeg.
 */
package com.fennenia.chatterpix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Environment;
import android.provider.MediaStore;

import com.fennenia.framework.DDMActivity;
import com.fennenia.framework.DDMRenderer;
import com.fennenia.stubs.ShadowChatterPixExport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntUnaryOperator;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Rational;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatterPixExportTest
{
    DDMActivity activity;
    File filesDir;
    File folder;

    @Before
    public void setUp()
    {
        activity = Robolectric.buildActivity(DDMActivity.class).setup().get();
        filesDir = activity.getFilesDir();
        folder = new File(activity.mExternalAppFolder);
        // The export keeps the folders of the first activity, as a phone's app process does; here
        // each test has its own folders.
        ChatterPixExport.filesDir = VideoEditor.filesDir = filesDir.getAbsolutePath();
        VideoEditor.externalDir = Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** The 11 mouth pictures, drawn as the engine draws them before each export. */
    public static void drawMouths()
    {
        for ( int i = 0; i < 11; i++ )
        {
            DDMRenderer.chatterPixBitmaps[i] = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            // Each mouth gets its own opaque color: i * 0x170b05 stays below 0x1000000 (i = 10
            // gives 0xe66e32), so the OR only adds full alpha.
            DDMRenderer.chatterPixBitmaps[i].eraseColor(0xff000000 | (i * 0x170b05));
        }
    }

    /** A mono 16 kHz WAV: one loud second, then one silent second. */
    static void writeWav(File file) throws IOException
    {
        // The first 16000 samples, one second at 16 kHz, are a sine of amplitude 32000, close to
        // full scale; the second second is silent.
        writeWav(file, i -> i < 16000 ? (int) (32000 * Math.sin(i * 0.2)) : 0);
    }

    /** A 2-second mono 16 kHz WAV with the given sample at each index. */
    public static void writeWav(File file, IntUnaryOperator sample) throws IOException
    {
        int rate = 16000;
        // The 44-byte header plus 2 s × 16000 samples × 2 bytes = 64000 data bytes, which is rate
        // * 4.
        ByteBuffer b = ByteBuffer.allocate(44 + rate * 4).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: the 36 remaining header bytes
        // plus the data.
        b.put("RIFF".getBytes()).putInt(36 + rate * 4).put("WAVEfmt ".getBytes()).putInt(16);
        // fmt fields in order: PCM format 1, 1 channel, 16000 Hz, byte rate 32000, block align 2,
        // 16 bits a sample.
        b.putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(rate * 4);
        for ( int i = 0; i < rate * 2; i++ )
            b.putShort((short) sample.applyAsInt(i));
        try ( FileOutputStream out = new FileOutputStream(file) )
        {
            out.write(b.array());
        }
    }

    /** Exports as the engine does; waits for the export thread and gives the one result told. */
    static int export(String audioName, String videoName) throws InterruptedException
    {
        // Cleared first so that the check below sees only what this export reported.
        ShadowChatterPixExport.results.clear();
        drawMouths();
        ChatterPixExport.exportChatterPix("photo.png", audioName, videoName);
        int result = ShadowChatterPixExport.awaitResult(60000);
        // awaitResult returns on the first report; joining every ExportThread still alive lets a
        // late second report land in results before the check that exactly one was told.
        for ( Thread t : Thread.getAllStackTraces().keySet() )
            if ( t instanceof ChatterPixExport.ExportThread )
                t.join(60000);
        assertEquals(List.of(result), ShadowChatterPixExport.results);
        return result;
    }

    static List<String> mimes(String path) throws IOException
    {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(path);
        List<String> mimes = new ArrayList<String>();
        for ( int i = 0; i < extractor.getTrackCount(); i++ )
            mimes.add(extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME));
        extractor.release();
        return mimes;
    }

    @Test
    public void exportMakesMovieWithSoundInAppFolderAndAlbum() throws Exception
    {
        writeWav(new File(filesDir, "rec.wav"));
        assertEquals(1, export("rec.wav", "movie.mp4"));

        File movie = new File(folder, "movie.mp4");
        assertEquals(List.of("video/avc", "audio/mp4a-latm"), mimes(movie.getPath()));
        // After a success the export leaves no exported_no_audio.mp4 in the app folder and no .m4a
        // of the recording in the files folder.
        assertFalse(new File(folder, "exported_no_audio.mp4").exists());
        assertFalse(new File(filesDir, "rec.m4a").exists());
        try ( Cursor c = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null) )
        {
            // Exactly one row in the video collection means the movie was also added to the album,
            // and only once.
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void emptyVideoNameGetsTimeStampedName() throws Exception
    {
        writeWav(new File(filesDir, "rec.wav"));
        assertEquals(1, export("rec.wav", ""));

        String[] names = folder.list();
        assertEquals(1, names.length);
        // An empty name still succeeds, and the movie is saved under ChatterPix_ followed by
        // digits.
        assertTrue(names[0], names[0].matches("ChatterPix_\\d+\\.mp4"));
    }

    @Test
    public void failedExportsReportFailureOnce() throws Exception
    {
        try ( FileOutputStream out = new FileOutputStream(new File(filesDir, "rec.wav")) )
        {
            out.write("not a recording".getBytes());
        }
        // A file that is not a WAV makes the export fail.
        assertEquals(0, export("rec.wav", "movie.mp4"));
        writeWav(new File(filesDir, "rec.wav"));
        // A valid recording also fails when the movie name points into a subfolder, clips, that
        // has not been created.
        assertEquals(0, export("rec.wav", "clips/movie.mp4"));
        // Neither failure may leave a file in the app folder or a row in the video collection.
        assertEquals(0, folder.list().length);
        try ( Cursor c = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null) )
        {
            assertEquals(0, c.getCount());
        }
    }

    /** A movie with one video track and no audio, made as the export makes it. */
    File writeVideoOnly(String name) throws IOException
    {
        File file = new File(filesDir, name);
        drawMouths();
        SeekableByteChannel ch = NIOUtils.writableChannel(file);
        // At 20 frames a second the 11 frames below make a 0.55 s movie.
        SequenceEncoderEx encoder = new SequenceEncoderEx(ch, Rational.R(20, 1));
        for ( int i = 0; i < 11; i++ )
            encoder.encodeNativeFrame(i, i == 10);
        encoder.finish();
        ch.close();
        return file;
    }

    @Test
    public void mergeResolvesRelativePathsAndNeedsBothTracks() throws Exception
    {
        // A bare name resolves against the files folder; an absolute path is returned unchanged.
        assertEquals(filesDir.getAbsolutePath() + "/a.m4a", VideoEditor.GetAbsolutePath("a.m4a"));
        assertEquals(folder.getAbsolutePath() + "/b.mp4", VideoEditor.GetAbsolutePath(folder.getAbsolutePath() + "/b.mp4"));

        writeVideoOnly("video.mp4");
        writeWav(new File(filesDir, "rec.wav"));
        // Uses the machine's ffmpeg on the PATH to turn the WAV into the m4a that Merge takes as
        // its first, audio, input.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-i", filesDir + "/rec.wav", filesDir + "/rec.m4a").start().waitFor());

        assertTrue(VideoEditor.Merge("rec.m4a", "video.mp4", "out.mp4"));
        assertEquals(List.of("video/avc", "audio/mp4a-latm"), mimes(filesDir + "/out.mp4"));
        // Merge returns false when its audio input has no audio track (here the video-only movie)
        // or does not exist.
        assertFalse(VideoEditor.Merge("video.mp4", "video.mp4", "bad.mp4"));
        assertFalse(VideoEditor.Merge("missing.m4a", "video.mp4", "bad.mp4"));
    }
}
