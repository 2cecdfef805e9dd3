/*
 * Two static strings that hold the audio output and preview URIs.
 */
package com.milero.audiobadle.Utils;

public class Constant {

    public static String audioOutputUri;
    public static String audioPreviewUri;
}
