/*
 * A GL surface that hands drawing and touch to the native library. Its renderer calls ShowLib.init
 * when the surface is created, resize when its size changes and step on every frame. Touch events
 * send up to two pointer positions to ShowLib.touch.
 */
package com.zaltefen.SolAndroid.ShowMode;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ShowView extends GLSurfaceView {
    private static final String TAG = "SHOWMODE";
    private static final boolean DEBUG = true;

    /**
     * Buffers reused across events, and only the first pointerCount entries are valid.
     */
    int pX[] = new int[16];
    int pY[] = new int[16];
    private int pointerCount;
    private int historySize;

    public ShowView(Context context) {
        super(context);
        init();
    }

    public ShowView(Context context,AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    private void init() {
        // Asks for 8-bit RGB, no alpha, a 16-bit depth buffer, no stencil and OpenGL ES 2.0.
        // GLSurfaceView needs these set before setRenderer.
        setEGLConfigChooser(8, 8, 8, 0, 16, 0);
        setEGLContextClientVersion(2);
        setRenderer(new ShowView.Renderer());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {


        event.getHistorySize();
        this.pointerCount = event.getPointerCount();

        // Extra fingers are dropped: a three-finger touch sends only pointers 0 and 1.
        if (this.pointerCount > 2) {
            this.pointerCount = 2;
        }

        for (int i = 0; i < this.pointerCount; i++) {
            pX[i] = (int) event.getX(i);
            pY[i] = (int) event.getY(i);
        }
        ShowLib.touch(pX, pY, pointerCount);

        // Returning true takes every event, so later moves and releases keep coming to this view.
        return(true);


    }

    private static class Renderer implements GLSurfaceView.Renderer {
        public void onDrawFrame(GL10 gl) {
            ShowLib.step();
        }

        public void onSurfaceChanged(GL10 gl, int width, int height) {
            ShowLib.resize(width, height);
        }

        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                ShowLib.init();
        }
    }
}
