/*
 * Stand-in for AndroidAudioConverter (cafe.adriel.androidaudioconverter), which Maven Central does
 * not serve: only the members that this app calls. Like the library, it converts with an ffmpeg
 * binary, here the machine's own ffmpeg.
 */
package cafe.adriel.androidaudioconverter.callback;

public interface ILoadCallback
{
    void onSuccess();

    void onFailure(Exception error);
}
