package com.fennenia.chatterpix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;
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
        ShadowChatterPixExport.results.clear();
        for ( int i = 0; i < 11; i++ )
        {
            DDMRenderer.chatterPixBitmaps[i] = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            DDMRenderer.chatterPixBitmaps[i].eraseColor(0xff000000 | (i * 0x170b05));
        }
    }

    /** A mono 16 kHz WAV: one loud second, then one silent second. */
    static void writeWav(File file) throws IOException
    {
        int rate = 16000;
        ByteBuffer b = ByteBuffer.allocate(44 + rate * 4).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + rate * 4).put("WAVEfmt ".getBytes()).putInt(16);
        b.putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(rate * 4);
        for ( int i = 0; i < rate * 2; i++ )
            b.putShort(i < rate ? (short) (32000 * Math.sin(i * 0.2)) : 0);
        try ( FileOutputStream out = new FileOutputStream(file) )
        {
            out.write(b.array());
        }
    }

    static void awaitExportThread() throws InterruptedException
    {
        for ( Thread t : Thread.getAllStackTraces().keySet() )
            if ( t instanceof ChatterPixExport.ExportThread )
                t.join(60000);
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
        ChatterPixExport.exportChatterPix("photo.png", "rec.wav", "movie.mp4");
        assertEquals(1, ShadowChatterPixExport.awaitResult(60000));
        awaitExportThread();

        File movie = new File(folder, "movie.mp4");
        assertEquals(List.of("video/avc", "audio/mp4a-latm"), mimes(movie.getPath()));
        assertFalse(new File(folder, "exported_no_audio.mp4").exists());
        assertFalse(new File(filesDir, "rec.m4a").exists());
        assertEquals(List.of(1), ShadowChatterPixExport.results);
        try ( Cursor c = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null) )
        {
            assertEquals(1, c.getCount());
        }
    }
}
