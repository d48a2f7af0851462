/*
 * Stand-in for the plist library com.longevitysoft.android.xml.plist, which Maven Central does not
 * serve: only the members that this app calls. The parsing is handed on to dd-plist.
 */
package com.longevitysoft.android.xml.plist.domain;

public class String extends PListObject
{
    private final java.lang.String value;

    public String(java.lang.String value)
    {
        this.value = value;
    }

    public java.lang.String getValue()
    {
        return value;
    }
}
