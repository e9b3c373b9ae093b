/*
 * Holds fixed age bounds and a content URI string as shared static constants.
 */
package com.galnetra.trollfacecamera;

public class DataManager {
    final static public int minAge = 5;
    final static public int maxAge = 40;

    final static public String ContentURL = "content://com.galnetra.howoldcamera/";
}
