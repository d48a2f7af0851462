/*
 * Stand-in for the plist library com.longevitysoft.android.xml.plist, which Maven Central does not
 * serve: only the members that this app calls. The parsing is handed on to dd-plist.
 */
package com.longevitysoft.android.xml.plist;

import com.longevitysoft.android.xml.plist.domain.PList;

/**
 * Receives the document that PListXMLParser parses.
 */
public class PListXMLHandler
{
    PList plist;

    public PList getPlist()
    {
        return plist;
    }
}
