/*
 * Inclusive bounds for the random age drawn onto each detected face.
 */
package com.galnetra.guessagecamera;

public class DataManager {
    public static final int minAge = 5;
    public static final int maxAge = 40;
    public final static String ContentURL = "content://com.galnetra.howoldcamera/";
}
