package com.fennenia.framework;

import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The loudness of a recorded 16-bit PCM WAV over time, as a level 0..10.
 */
public class WavVisualize
{
    // The span that one level covers: one frame at 20 fps.
    static final long kSpanUs = 50000;

    public long durationTimeUs;
    short[] samples = new short[0];
    int channels = 1;
    int sampleRate = 44100;

    public WavVisualize(String wavPath)
    {
        try
        {
            ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(Paths.get(wavPath))).order(ByteOrder.LITTLE_ENDIAN);
            b.position(12); // "RIFF", size, "WAVE"
            while ( b.remaining() >= 8 )
            {
                byte[] id = new byte[4];
                b.get(id);
                int size = Math.min(b.getInt(), b.remaining());
                String chunk = new String(id, StandardCharsets.US_ASCII);
                if ( chunk.equals("fmt ") )
                {
                    channels = b.getShort(b.position() + 2);
                    sampleRate = b.getInt(b.position() + 4);
                }
                else if ( chunk.equals("data") )
                {
                    samples = new short[size / 2];
                    b.slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
                }
                b.position(Math.min(b.limit(), b.position() + size + (size & 1)));
            }
        }
        catch ( IOException | RuntimeException e )
        {
            Log.e("WavVisualize", "Can't read " + wavPath, e);
        }
        durationTimeUs = samples.length / channels * 1000000L / sampleRate;
    }

    /**
     * The peak of the samples from timeUs on, over one span: 0 for silence, 10 for full scale,
     * 0 past the end.
     */
    public int GetVolume(long timeUs)
    {
        int start = (int) (timeUs * sampleRate / 1000000L) * channels;
        int end = (int) Math.min(samples.length, start + kSpanUs * sampleRate / 1000000L * channels);
        int peak = 0;
        for ( int i = start; i < end; i++ )
            peak = Math.max(peak, Math.abs(samples[i]));
        return Math.min(10, (peak * 10 + 16383) / 32767);
    }

    public void Release()
    {
        samples = new short[0];
    }
}
