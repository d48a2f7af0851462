package com.fennenia;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennenia.chatterpix.ChatterPixExport;
import com.fennenia.chatterpix.ChatterPixExportTest;
import com.fennenia.framework.DDMActivity;
import com.fennenia.stubs.ShadowChatterPixExport;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric and does the game engine's part: opens the "Our Apps" scene,
 * then exports one talking-photo movie. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        DDMActivity activity = Robolectric.buildActivity(DDMActivity.class).setup().get();

        activity.enterCrossPromoScene();
        System.out.println("Our Apps scene shows:");
        printTitles(activity.getWindow().getDecorView());
        activity.exitCrossPromoScene();

        // The engine's recording: 2 seconds of a voice-like tone that swells and fades, 16 kHz mono.
        ChatterPixExportTest.writeWav(new File(activity.getFilesDir(), "recording.wav"),
                i -> (int) (32000 * Math.abs(Math.sin(i * Math.PI / 16000 * 2)) * Math.sin(i * 0.15)));
        ChatterPixExportTest.drawMouths();

        ChatterPixExport.exportChatterPix("photo.png", "recording.wav", "talking_photo.mp4");
        int result = ShadowChatterPixExport.awaitResult(120000);
        File movie = new File(activity.mExternalAppFolder, "talking_photo.mp4");
        System.out.println("exported(" + result + "): " + movie + " (" + movie.length() + " bytes)");
        // Robolectric deletes the app's folders at the end of the run: keep a copy of the movie.
        File copy = new File("target", movie.getName());
        Files.copy(movie.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        System.out.println("copied to " + copy.getAbsolutePath());
    }

    static void printTitles(View view)
    {
        // Titles are the texts that the promo sets a (bold) typeface on.
        if ( view instanceof TextView && ((TextView) view).getTypeface() != null )
            System.out.println("  " + ((TextView) view).getText());
        if ( view instanceof ViewGroup )
            for ( int i = 0; i < ((ViewGroup) view).getChildCount(); i++ )
                printTitles(((ViewGroup) view).getChildAt(i));
    }
}
