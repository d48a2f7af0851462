/*
 * Stand-in for the plist library com.longevitysoft.android.xml.plist, which Maven Central does not
 * serve: only the members that this app calls. The parsing is handed on to dd-plist.
 */
package com.longevitysoft.android.xml.plist.domain;

/**
 * A parsed plist document.
 */
public class PList
{
    private final PListObject rootElement;

    public PList(PListObject rootElement)
    {
        this.rootElement = rootElement;
    }

    public PListObject getRootElement()
    {
        return rootElement;
    }
}
