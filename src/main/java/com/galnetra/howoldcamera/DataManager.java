/*
 * Bounds, both inclusive, of the random age printed above each detected face.
 */
package com.galnetra.howoldcamera;

public class DataManager {
    public static final int minAge = 12;
    public static final int maxAge = 75;
    public final static String ContentURL = "content://com.galnetra.howoldcamera/";
}
