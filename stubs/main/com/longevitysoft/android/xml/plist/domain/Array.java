/*
 * Stand-in for the plist library com.longevitysoft.android.xml.plist, which Maven Central does not
 * serve: only the members that this app calls. The parsing is handed on to dd-plist.
 */
package com.longevitysoft.android.xml.plist.domain;

import java.util.Iterator;
import java.util.List;

public class Array extends PListObject implements Iterable<PListObject>
{
    private final List<PListObject> items;

    public Array(List<PListObject> items)
    {
        this.items = items;
    }

    @Override
    public Iterator<PListObject> iterator()
    {
        return items.iterator();
    }
}
