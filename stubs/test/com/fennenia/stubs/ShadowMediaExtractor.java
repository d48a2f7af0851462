/*
 * Stand-in for the phone's MediaExtractor: a Robolectric shadow that reads real MP4 files with
 * jcodec's demuxer. Like the phone it gives H.264 samples in Annex B form and AAC samples raw,
 * with the codec's setup data in csd-0.
 */
package com.fennenia.stubs;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.jcodec.codecs.aac.ADTSParser;
import org.jcodec.common.Codec;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.TrackType;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaExtractor.class)
public class ShadowMediaExtractor
{
    private SeekableByteChannel channel;
    private List<? extends DemuxerTrack> tracks = new ArrayList<DemuxerTrack>();
    // The next sample of each track, for selected tracks only.
    private Packet[] next = new Packet[0];
    private int current = -1;

    @Implementation
    protected void setDataSource(String path) throws IOException
    {
        channel = NIOUtils.readableChannel(new File(path));
        try
        {
            tracks = MP4Demuxer.createMP4Demuxer(channel).getTracks();
        }
        catch ( RuntimeException e )
        {
            throw new IOException("Not an MP4 file: " + path, e);
        }
        next = new Packet[tracks.size()];
    }

    @Implementation
    protected int getTrackCount()
    {
        return tracks.size();
    }

    /**
     * The format carries no duration, and H.264 setup data comes as one csd-0 buffer, while the
     * phone also sets KEY_DURATION and splits SPS and PPS into csd-0 and csd-1.
     */
    @Implementation
    protected MediaFormat getTrackFormat(int index)
    {
        DemuxerTrackMeta meta = tracks.get(index).getMeta();
        MediaFormat format = new MediaFormat();
        Codec codec = meta.getCodec();
        if ( meta.getType() == TrackType.VIDEO )
        {
            format.setString(MediaFormat.KEY_MIME, codec == Codec.H264 ? "video/avc" : "video/" + codec);
            format.setInteger(MediaFormat.KEY_WIDTH, meta.getVideoCodecMeta().getSize().getWidth());
            format.setInteger(MediaFormat.KEY_HEIGHT, meta.getVideoCodecMeta().getSize().getHeight());
        }
        else if ( meta.getType() == TrackType.AUDIO )
        {
            format.setString(MediaFormat.KEY_MIME, codec == Codec.AAC ? "audio/mp4a-latm" : "audio/" + codec);
            format.setInteger(MediaFormat.KEY_SAMPLE_RATE, meta.getAudioCodecMeta().getSampleRate());
            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, meta.getAudioCodecMeta().getChannelCount());
        }
        if ( meta.getCodecPrivate() != null )
            format.setByteBuffer("csd-0", meta.getCodecPrivate());
        return format;
    }

    /**
     * Selecting a track that is already selected reads and drops its next sample here, while on
     * the phone it changes nothing.
     */
    @Implementation
    protected void selectTrack(int index) throws IOException
    {
        next[index] = nextSample(index);
        pickCurrent();
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset)
    {
        if ( current < 0 )
            return -1;
        ByteBuffer data = next[current].getData().duplicate();
        buffer.clear();
        buffer.position(offset);
        buffer.put(data);
        buffer.flip();
        buffer.position(offset);
        return buffer.remaining();
    }

    @Implementation
    protected long getSampleTime()
    {
        return current < 0 ? -1 : next[current].getPts() * 1000000L / next[current].getTimescale();
    }

    @Implementation
    protected int getSampleFlags()
    {
        return current < 0 ? -1 : next[current].isKeyFrame() ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    @Implementation
    protected boolean advance() throws IOException
    {
        if ( current < 0 )
            return false;
        next[current] = nextSample(current);
        pickCurrent();
        return current >= 0;
    }

    @Implementation
    protected void release()
    {
        NIOUtils.closeQuietly(channel);
    }

    private Packet nextSample(int index) throws IOException
    {
        Packet packet = tracks.get(index).nextFrame();
        // jcodec puts an ADTS header before each AAC frame; the phone gives the frame alone.
        if ( packet != null && tracks.get(index).getMeta().getCodec() == Codec.AAC )
            ADTSParser.read(packet.getData());
        return packet;
    }

    // Samples of the selected tracks come in time order.
    private void pickCurrent()
    {
        current = -1;
        for ( int i = 0; i < next.length; i++ )
            if ( next[i] != null && (current < 0 || next[i].getPtsD() < next[current].getPtsD()) )
                current = i;
    }
}
