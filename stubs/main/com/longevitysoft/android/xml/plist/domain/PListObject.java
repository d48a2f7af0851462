/*
 * Stand-in for the plist library com.longevitysoft.android.xml.plist, which Maven Central does not
 * serve: only the members that this app calls. The parsing is handed on to dd-plist.
 */
package com.longevitysoft.android.xml.plist.domain;

/**
 * One value of a plist. Values of types that the app does not read are plain PListObjects.
 */
public class PListObject
{
}
