/*
 * Stand-in for showmode-lib, the show mode renderer and audio player behind ShowMode.ShowLib,
 * which can't be had here. It draws and plays nothing: it keeps the state the app hands it
 * (surface size, frames stepped, last touches, audio set-up, playing) and prints one line when
 * the audio player is set up and when play or pause changes.
 */
#include <jni.h>
#include <stdio.h>

#define FN(name) JNICALL Java_com_zaltefen_SolAndroid_ShowMode_ShowLib_##name

static int width, height, playing, loops, mutations;
static long frames;
static int touch_x[2], touch_y[2], touches;

JNIEXPORT void FN(init)(JNIEnv *env, jclass cls) { frames = 0; }

JNIEXPORT void FN(resize)(JNIEnv *env, jclass cls, jint w, jint h) { width = w; height = h; }

JNIEXPORT void FN(step)(JNIEnv *env, jclass cls) { frames++; }

JNIEXPORT void FN(touch)(JNIEnv *env, jclass cls, jintArray x, jintArray y, jint count)
{
    touches = count < 2 ? count : 2;
    (*env)->GetIntArrayRegion(env, x, 0, touches, touch_x);
    (*env)->GetIntArrayRegion(env, y, 0, touches, touch_y);
}

JNIEXPORT void FN(AudioPlayer)(JNIEnv *env, jclass cls, jint rate, jint buffer, jstring path,
                               jintArray offsets, jintArray lengths, jint count)
{
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    loops = count;
    fprintf(stderr, "showmode-lib: audio player set up, %d loops from %s at %d Hz, %d frames a buffer\n",
           count, p, rate, buffer);
    fflush(stderr);
    (*env)->ReleaseStringUTFChars(env, path, p);
}

JNIEXPORT void FN(onPlayPause)(JNIEnv *env, jclass cls, jboolean run)
{
    if (playing != run) {
        playing = run;
        fprintf(stderr, "showmode-lib: %s\n", run ? "playing" : "paused");
        fflush(stderr);
    }
}

JNIEXPORT void FN(mutateAudio)(JNIEnv *env, jclass cls) { mutations++; }
