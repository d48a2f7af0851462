/*
 * Lazily parses assets/config.plist into a map of its top-level keys on the first RootConfig call
 * and keeps the map in a static field for the rest of the process. getStringValue unwraps one
 * entry of that map when it is a plist string. The parse reaches the assets through
 * DDMActivity.sInstance, so RootConfig can only succeed after that activity's onCreate has run.
 */
package com.fennenia.framework;

import com.longevitysoft.android.xml.plist.PListXMLHandler;
import com.longevitysoft.android.xml.plist.PListXMLParser;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;

import java.io.InputStream;
import java.util.Map;

/**
 * The app's config, assets/config.plist, read once.
 */
public class ConfigHelper
{
    static Map<String, PListObject> sRootConfig;

    public static synchronized Map<String, PListObject> RootConfig()
    {
        // The field stays null when a parse fails, because the exception is thrown before the
        // assignment, so the next call tries again.
        if ( sRootConfig == null )
        {
            PListXMLParser parser = new PListXMLParser();
            PListXMLHandler handler = new PListXMLHandler();
            parser.setHandler(handler);
            try ( InputStream in = DDMActivity.sInstance.getAssets().open("config.plist") )
            {
                parser.parse(in);
                sRootConfig = ((Dict) handler.getPlist().getRootElement()).getConfigMap();
            }
            catch ( Exception e )
            {
                throw new IllegalStateException("config.plist can't be read", e);
            }
        }
        return sRootConfig;
    }

    public static String getStringValue(PListObject object)
    {
        if ( object instanceof com.longevitysoft.android.xml.plist.domain.String )
            return ((com.longevitysoft.android.xml.plist.domain.String) object).getValue();
        // A null entry and an entry of any other plist type both give null.
        return null;
    }
}
