/*
 * Stand-in for AndroidAudioConverter (cafe.adriel.androidaudioconverter), which Maven Central does
 * not serve: only the members that this app calls. Like the library, it converts with an ffmpeg
 * binary, here the machine's own ffmpeg.
 */
package cafe.adriel.androidaudioconverter;

import android.content.Context;

import cafe.adriel.androidaudioconverter.callback.IConvertCallback;
import cafe.adriel.androidaudioconverter.callback.ILoadCallback;
import cafe.adriel.androidaudioconverter.model.AudioFormat;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class AndroidAudioConverter
{
    private static boolean loaded;

    private File audioFile;
    private AudioFormat format;
    private IConvertCallback callback;

    /**
     * Checks that ffmpeg runs.
     */
    public static void load(Context context, ILoadCallback callback)
    {
        try
        {
            run("ffmpeg", "-version");
            loaded = true;
            callback.onSuccess();
        }
        catch ( Exception e )
        {
            loaded = false;
            callback.onFailure(e);
        }
    }

    public static AndroidAudioConverter with(Context context)
    {
        // The context is ignored here; the library keeps it to reach its ffmpeg binary.
        return new AndroidAudioConverter();
    }

    public AndroidAudioConverter setFile(File audioFile)
    {
        this.audioFile = audioFile;
        return this;
    }

    public AndroidAudioConverter setFormat(AudioFormat format)
    {
        this.format = format;
        return this;
    }

    public AndroidAudioConverter setCallback(IConvertCallback callback)
    {
        this.callback = callback;
        return this;
    }

    /**
     * Writes the file beside its input, with the format's extension, and reports it or the failure.
     */
    public void convert()
    {
        // ffmpeg runs on the calling thread here, and the callback fires before convert returns;
        // the library runs ffmpeg in the background and calls back later.
        try
        {
            if ( !loaded )
                throw new IllegalStateException("ffmpeg is not loaded");
            if ( !audioFile.canRead() )
                throw new IOException("Can't read " + audioFile);
            String name = audioFile.getName();
            int dot = name.lastIndexOf('.');
            File converted = new File(audioFile.getParentFile(), (dot < 0 ? name : name.substring(0, dot)) + "." + format.name().toLowerCase(Locale.US));
            run("ffmpeg", "-y", "-i", audioFile.getPath(), converted.getPath());
            callback.onSuccess(converted);
        }
        catch ( Exception e )
        {
            callback.onFailure(e);
        }
    }

    private static void run(String... command) throws IOException, InterruptedException
    {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if ( process.waitFor() != 0 )
            throw new IOException(String.join(" ", command) + " failed: " + output);
    }
}
