/*
 * Loads showmode-lib on first use and declares its native calls for drawing, touch and audio;
 * ShowView drives the drawing and touch calls.
 */
package com.zaltefen.SolAndroid.ShowMode;

public class ShowLib {
    static {
        System.loadLibrary("showmode-lib");
    }

    public static native void init();
    public static native void resize(int width, int height);
    public static native void step();
    public static native void touch(int[] x, int[] y, int count);
    public static native void AudioPlayer(int sampleRate, int bufferSize, String apkPath,int[] offsets,int[] lengths,int count);
    public static native void onPlayPause(boolean run);
    public static native void mutateAudio();
}
