/*
 * Stand-in for the plist library com.longevitysoft.android.xml.plist, which Maven Central does not
 * serve: only the members that this app calls. The parsing is handed on to dd-plist.
 */
package com.longevitysoft.android.xml.plist;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.longevitysoft.android.xml.plist.domain.PListObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses a plist and hands the document to its handler.
 */
public class PListXMLParser
{
    private PListXMLHandler handler;

    public void setHandler(PListXMLHandler handler)
    {
        this.handler = handler;
    }

    public void parse(InputStream in) throws Exception
    {
        // dd-plist also reads binary and ASCII plists, while the real parser reads XML only.
        handler.plist = new PList(convert(PropertyListParser.parse(in)));
    }

    private static PListObject convert(NSObject object)
    {
        if ( object instanceof NSDictionary )
        {
            Map<String, PListObject> map = new LinkedHashMap<String, PListObject>();
            for ( Map.Entry<String, NSObject> entry : ((NSDictionary) object).entrySet() )
                map.put(entry.getKey(), convert(entry.getValue()));
            return new Dict(map);
        }
        if ( object instanceof NSArray )
        {
            List<PListObject> items = new ArrayList<PListObject>();
            for ( NSObject item : ((NSArray) object).getArray() )
                items.add(convert(item));
            return new Array(items);
        }
        if ( object instanceof NSString )
            return new com.longevitysoft.android.xml.plist.domain.String(((NSString) object).getContent());
        // Numbers, booleans, dates and data all become a bare PListObject here, while the real
        // library gives each its own typed class.
        return new PListObject();
    }
}
