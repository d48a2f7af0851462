/*
 * Static helpers for exported movies: copying a finished MP4 into the shared video collection
 * through MediaStore, opening a file to every user, and reading a video's rotation. Failures in
 * the album copy are logged rather than thrown. Failures in the metadata read become 0, so callers
 * see no error from either.
 */
package com.fennenia.framework;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * File and media helpers shared by the app.
 */
public class DDMCommon
{
    /**
     * Adds the movie at path to the device's video collection.
     */
    public static void InsertVideoToAlbum(String path, String title, String description)
    {
        File file = new File(path);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.TITLE, title);
        values.put(MediaStore.Video.Media.DESCRIPTION, description);
        values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        // RELATIVE_PATH puts the entry under Movies/ChatterPix in shared storage; MediaStore has
        // this column from Android 10 (API 29) on.
        values.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/ChatterPix");
        ContentResolver resolver = DDMActivity.sInstance.getContentResolver();
        try
        {
            // The row is created before the bytes are copied, so a copy that fails part way is
            // only logged and the inserted row is not removed here.
            Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            try ( OutputStream out = resolver.openOutputStream(uri) )
            {
                Files.copy(file.toPath(), out);
            }
        }
        catch ( Exception e )
        {
            Log.e("DDMCommon", "Can't add " + path + " to the album", e);
        }
    }

    public static void SetFullAccess(String path)
    {
        File file = new File(path);
        // Passing false for ownerOnly opens read and write to all users, not only the owner; the
        // boolean results of both calls are ignored.
        file.setReadable(true, false);
        file.setWritable(true, false);
    }

    /**
     * The rotation of the video at path in degrees, 0 when it is unknown.
     */
    public static int GetVideoDegree(String path)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(path);
            String degree = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            // A missing rotation tag counts as 0; a non-numeric tag makes parseInt throw, and the
            // catch also turns that into 0.
            return degree == null ? 0 : Integer.parseInt(degree);
        }
        catch ( Exception e )
        {
            return 0;
        }
        finally
        {
            // release is wrapped so that a failure to free the retriever cannot replace the value
            // already being returned.
            try
            {
                retriever.release();
            }
            catch ( Exception ignored )
            {
            }
        }
    }
}
