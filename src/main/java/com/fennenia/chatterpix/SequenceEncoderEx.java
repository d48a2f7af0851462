/*
 * Writes an H.264 stream through a jcodec Sink from a fixed set of pre-rendered bitmaps, one per
 * volume level. The first time a level is used, its bitmap is converted to the sink's colour space
 * and cached in toEncodes, and the bitmap is recycled; later frames reuse the cached picture. Each
 * call to encodeNativeFrame advances the timeline by one frame, but a run of equal levels writes
 * only every other frame. finish must follow the last frame; it returns the pictures, recycles the
 * leftover bitmaps and finalises the container.
 */
package com.fennenia.chatterpix;

import android.graphics.Bitmap;

import com.fennenia.framework.DDMRenderer;

import java.io.IOException;

import org.jcodec.api.transcode.PixelStore;
import org.jcodec.api.transcode.PixelStoreImpl;
import org.jcodec.api.transcode.Sink;
import org.jcodec.api.transcode.SinkImpl;
import org.jcodec.api.transcode.VideoFrameWithPacket;
import org.jcodec.common.Codec;
import org.jcodec.common.Format;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;
import org.jcodec.scale.BitmapUtil;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;

public class SequenceEncoderEx {

    private Sink sink;

    /**
     * frameNo counts only packets actually written; timestamp counts every call, in units of
     * 1/fpsNum seconds.
     */
    private int frameNo, fpsNum, fpsDen, timestamp;

    private Transform transform;
    Bitmap[] bitmaps;
    /**
     * Eleven slots, so volume levels passed to encodeNativeFrame must lie from 0 to 10.
     */
    PixelStore.LoanerPicture[] toEncodes = new PixelStore.LoanerPicture[11];
    int previousVolume=-1;
    private ColorSpace sinkColor;
    private PixelStore pixelStore;

    public SequenceEncoderEx(SeekableByteChannel ch, Rational fps) throws IOException
    {
        this.frameNo = 0;
        this.timestamp = 0;
        this.fpsNum = fps.getNum();
        this.fpsDen = fps.getDen();

        // The sink takes the frames on a uniform timeline and muxes them into the stream.
        sink = SinkImpl.createWithStream(ch, Format.MOV, Codec.H264, null);

        sink.init();

        if (sink.getInputColor() != null)
            transform = ColorUtil.getTransform(ColorSpace.RGB, sink.getInputColor());

        sinkColor = sink.getInputColor();
        pixelStore = new PixelStoreImpl();
        // This shares DDMRenderer's array rather than copying it, so nulling entries here also
        // empties them for the renderer.
        bitmaps = DDMRenderer.chatterPixBitmaps;
    }
    // Encode the picture for the given volume level as the next frame
    public void encodeNativeFrame(int chatterVolumeLevel, boolean last) throws IOException
    {
        PixelStore.LoanerPicture toEncode = toEncodes[chatterVolumeLevel];
        if ( toEncode == null )
        {
            Picture rgb = BitmapUtil.fromBitmap(bitmaps[chatterVolumeLevel]);
            toEncode = pixelStore.getPicture(rgb.getWidth(), rgb.getHeight(), sinkColor);
            transform.transform(rgb, toEncode.getPicture());
            toEncodes[chatterVolumeLevel] = toEncode;
            bitmaps[chatterVolumeLevel].recycle();
            bitmaps[chatterVolumeLevel] = null;
        }

        // A frame is written when the level changes, for the first ten written packets, and for
        // the last frame. For example, levels 3,3,3,3 after frame 10 write, skip, write, skip,
        // because a skip resets previousVolume to -1.
        if ( chatterVolumeLevel != previousVolume || frameNo < 10 || last )
        {
            // Compose a packet
            Packet packet = Packet.createPacket(null, timestamp, fpsNum, fpsDen, frameNo, Packet.FrameType.KEY, null);

            // Output video frame with attached data (not yet muxed)
            sink.outputVideoFrame(new VideoFrameWithPacket(packet, toEncode));
            previousVolume = chatterVolumeLevel;
            frameNo++;
        }
        else
        {
            // Repeated volume level: skip this frame once, so the next one is written again
            previousVolume = -1;
        }
        // Update timestamp
        timestamp += fpsDen;
    }

    public void finish() throws IOException
    {
        // The cached pictures are returned only here, so they must stay unchanged until the sink
        // has consumed every frame.
        for (int i = 0; i < toEncodes.length; i++)
        {
            if (toEncodes[i] != null)
            {
                pixelStore.putBack(toEncodes[i]);
                toEncodes[i] = null;
            }
        }
        for (int i = 0; i < bitmaps.length; i++)
        {
            if (bitmaps[i] != null)
            {
                bitmaps[i].recycle();
                bitmaps[i] = null;
            }
        }
        bitmaps = null;

        // Once done with frames just call finish to finalize the muxing
        sink.finish();
    }

}
