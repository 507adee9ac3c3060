/*
 * Holds one renderer state code behind a synchronized setter and getter, so threads that share an
 * instance read and write it under the instance's lock. The S_ constants run from not prepared
 * through preparing, ready, play and pause to finalizing. setRendererState accepts any int, and
 * this class enforces no order of transitions.
 */
package com.velnenor.musicslideshow;

public class RendererState {

    private static final String TAG = "[Music-Slideshow] RendererState";

    /**
     * Every new instance starts in S_NOT_PREPARED until a caller sets another state.
     */
    private int mState = S_NOT_PREPARED;

    public static final int S_NOT_PREPARED = 0;
    public static final int S_PREPARING = 1;
    public static final int S_PREPARED = 2;
    public static final int S_RENDERER_READYING = 3;
    public static final int S_RENDERER_READY = 4;
    public static final int S_PLAY = 5;
    public static final int S_PAUSE = 6;
    public static final int S_FINALIZING = 7;

    public synchronized void setRendererState(int state) {
        mState = state;
    }

    public synchronized int getRendererState() {
        return mState;
    }

    /**
     * Maps a state code to its constant's name for logging. An unknown code, such as 9, yields an
     * empty string rather than an error.
     */
    private String getStateString(int state) {
        String result = "";
        switch (state) {
        case S_NOT_PREPARED:
            result = "S_NOT_PREPARED"; 
            break;
        case S_PREPARING: 
            result = "S_PREPARING";
            break;
        case S_PREPARED: 
            result = "S_PREPARED";
            break;
        case S_RENDERER_READYING: 
            result = "S_RENDERER_READYING";
            break;
        case S_RENDERER_READY: 
            result = "S_RENDERER_READY";
            break;
        case S_PLAY: 
            result = "S_PLAY";
            break;
        case S_PAUSE: 
            result = "S_PAUSE";
            break;
        case S_FINALIZING: 
            result = "S_FINALIZING";
            break;
        default:
            result = "";
            break;
        }
        return result;
    }
}
