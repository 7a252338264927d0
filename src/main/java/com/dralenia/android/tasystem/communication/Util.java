/*
 * Defines one shared string constant, TAG, and nothing else.
 */
package com.dralenia.android.tasystem.communication;

public class Util {
    final  static public String TAG = "TimeAttendance";
}
