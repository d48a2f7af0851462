/*
 * Builds a stereo 8 kHz WAV in memory, with a LIST chunk between fmt and data, and checks
 * WavVisualize's duration and volume levels against it.
 */
package com.fennenia.framework;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;

public class WavVisualizeTest
{
    @Test
    public void levelsFollowLoudnessAndDurationComesFromDataChunk() throws Exception
    {
        // Stereo 8 kHz: 0.5 s at full scale, then 0.5 s of silence; a LIST chunk before the data.
        int rate = 8000, frames = 8000;
        // 12 RIFF header + 24 fmt + 12 LIST + 8 data header + 8000 frames × 2 channels × 2 bytes.
        ByteBuffer b = ByteBuffer.allocate(12 + 24 + 12 + 8 + frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(b.capacity() - 8).put("WAVEfmt ".getBytes()).putInt(16);
        b.putShort((short) 1).putShort((short) 2).putInt(rate).putInt(rate * 4).putShort((short) 4).putShort((short) 16);
        b.put("LIST".getBytes()).putInt(4).put("INFO".getBytes());
        b.put("data".getBytes()).putInt(frames * 4);
        for ( int i = 0; i < frames * 2; i++ )
            b.putShort(i < frames ? (short) (i % 2 == 0 ? 32767 : -32768) : 0);
        File wav = File.createTempFile("voice", ".wav");
        Files.write(wav.toPath(), b.array());

        WavVisualize visualize = new WavVisualize(wav.getPath());
        // 16000 shorts / 2 channels = 8000 frames at 8000 Hz, which is 1 s; the LIST chunk has to
        // be skipped for this to come out right.
        assertEquals(1000000, visualize.durationTimeUs);
        assertEquals(10, visualize.GetVolume(0));
        // 450000 us starts at frame 3600, sample 7200; the 50 ms span adds 800 samples up to 8000,
        // which is still all loud.
        assertEquals(10, visualize.GetVolume(450000));
        assertEquals(0, visualize.GetVolume(500000));
        // 2 s gives start 32000, past the 16000 samples, so the loop never runs and the level is
        // 0.
        assertEquals(0, visualize.GetVolume(2000000));
        wav.delete();
    }
}
