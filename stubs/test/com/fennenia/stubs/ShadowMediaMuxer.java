/*
 * Stand-in for the phone's MediaMuxer: a Robolectric shadow that writes a real MP4 file with
 * jcodec's muxer. Like the phone it takes H.264 samples in Annex B form and raw AAC samples, with
 * the codec's setup data in csd-0 (and csd-1). A rotation hint is not written.
 */
package com.fennenia.stubs;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jcodec.codecs.aac.AACUtils;
import org.jcodec.codecs.aac.ADTSParser;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.Brand;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaMuxer.class)
public class ShadowMediaMuxer
{
    private SeekableByteChannel channel;
    private MP4Muxer muxer;
    private final List<Track> tracks = new ArrayList<Track>();

    private static class Track
    {
        MuxerTrack out;
        boolean audio;
        ByteBuffer csd0;
        ByteBuffer csd1;
        int sampleRate;
        long lastDuration;
        // A sample waits until the next one gives its duration.
        Packet pending;
    }

    @Implementation
    protected void __constructor__(String path, int format) throws IOException
    {
        channel = NIOUtils.writableChannel(new File(path));
        muxer = MP4Muxer.createMP4Muxer(channel, Brand.MP4);
    }

    @Implementation
    protected int addTrack(MediaFormat format)
    {
        Track track = new Track();
        track.csd0 = format.getByteBuffer("csd-0");
        track.csd1 = format.getByteBuffer("csd-1");
        String mime = format.getString(MediaFormat.KEY_MIME);
        if ( "video/avc".equals(mime) )
        {
            Size size = new Size(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
            track.out = muxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(size, ColorSpace.YUV420));
        }
        else if ( "audio/mp4a-latm".equals(mime) && track.csd0 != null )
        {
            AACUtils.AACMetadata aac = AACUtils.parseAudioInfo(track.csd0.duplicate());
            track.audio = true;
            track.sampleRate = aac.getFormat().getSampleRate();
            track.out = muxer.addCompressedAudioTrack(Codec.AAC, aac.getFormat());
        }
        else
        {
            throw new IllegalArgumentException("Unsupported track: " + format);
        }
        tracks.add(track);
        return tracks.size() - 1;
    }

    @Implementation
    protected void setOrientationHint(int degrees)
    {
    }

    @Implementation
    protected void start()
    {
    }

    @Implementation
    protected void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) throws IOException
    {
        Track track = tracks.get(trackIndex);
        ByteBuffer sample = byteBuf.duplicate();
        sample.limit(bufferInfo.offset + bufferInfo.size).position(bufferInfo.offset);
        boolean key = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
        List<ByteBuffer> parts = new ArrayList<ByteBuffer>();
        long timescale = 1000000L;
        if ( track.audio )
        {
            // jcodec's AAC track takes each frame with an ADTS header, made from csd-0.
            ADTSParser.Header header = AACUtils.streamInfoToADTS(track.csd0, true, 1, sample.remaining());
            parts.add(ADTSParser.write(header, ByteBuffer.allocate(7)));
            timescale = track.sampleRate;
        }
        else if ( key )
        {
            // jcodec's H.264 track takes SPS and PPS from the samples.
            for ( ByteBuffer csd : Arrays.asList(track.csd0, track.csd1) )
                if ( csd != null )
                    parts.add(csd.duplicate());
        }
        parts.add(sample);
        long pts = bufferInfo.presentationTimeUs * timescale / 1000000L;
        Packet packet = Packet.createPacket(NIOUtils.combineBuffers(parts), pts, (int) timescale, 0, 0, key ? Packet.FrameType.KEY : Packet.FrameType.INTER, null);
        flush(track, pts);
        track.pending = packet;
    }

    @Implementation
    protected void stop() throws IOException
    {
        for ( Track track : tracks )
            flush(track, -1);
        muxer.finish();
        NIOUtils.closeQuietly(channel);
    }

    @Implementation
    protected void release()
    {
        NIOUtils.closeQuietly(channel);
    }

    // Writes the waiting sample, lasting until nextPts; the last one lasts as long as the one before.
    private void flush(Track track, long nextPts) throws IOException
    {
        Packet packet = track.pending;
        if ( packet == null )
            return;
        if ( nextPts >= 0 )
            track.lastDuration = nextPts - packet.getPts();
        packet.setDuration(track.lastDuration);
        track.out.addFrame(packet);
    }
}
