/*
 * Stand-in for the plist library com.longevitysoft.android.xml.plist, which Maven Central does not
 * serve: only the members that this app calls. The parsing is handed on to dd-plist.
 */
package com.longevitysoft.android.xml.plist.domain;

import java.util.Map;

public class Dict extends PListObject
{
    private final Map<java.lang.String, PListObject> configMap;

    public Dict(Map<java.lang.String, PListObject> configMap)
    {
        this.configMap = configMap;
    }

    public Map<java.lang.String, PListObject> getConfigMap()
    {
        return configMap;
    }
}
