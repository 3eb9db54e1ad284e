// Stand-in for the circular range slider library SchedulerFragment uses (not served by the
// registries here): only the members the app calls, written from those callers.
package com.bozapro.circularsliderrange;

public enum ThumbEvent { THUMB_PRESSED, THUMB_RELEASED }
