package com.fennenia.framework;

import android.graphics.Bitmap;

/**
 * The Java side of the engine's renderer.
 */
public class DDMRenderer
{
    // The 11 mouth pictures of the talking photo, one a volume level (0 closed .. 10 wide open).
    // The engine renders them before it calls the export.
    public static Bitmap[] chatterPixBitmaps = new Bitmap[11];
}
