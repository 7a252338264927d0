/*
 * Hooks the main activity's creation so the new instance is passed to c_2.b.a.
 */
package com.dralenia.android.tasystem;

import android.os.Bundle;

import h1.c_2;

import io.flutter.embedding.android.d_2;

public final class MainActivity extends d_2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after super.onCreate, so the inherited setup has already run.
        c_2.b.a(this);
    }


}
