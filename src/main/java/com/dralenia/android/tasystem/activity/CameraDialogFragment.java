/*
 * Dialog that inflates a camera preview layout and exposes its PreviewView, so a caller can attach
 * a camera stream, and titles itself for code scanning.
 */
package com.dralenia.android.tasystem.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.camera.view.PreviewView;
import androidx.fragment.app.DialogFragment;

import com.dralenia.android.tasystem.R;

public class CameraDialogFragment extends DialogFragment {
    private PreviewView cameraPreviewView;

    public CameraDialogFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_dialog_camera, container, false);
        cameraPreviewView = view.findViewById(R.id.cameraPreviewView);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getDialog() is null when the fragment is shown embedded rather than as a dialog, so the
        // title is set only in dialog mode.
        if (getDialog() != null) {
            getDialog().setTitle(R.string.scan_code_dialog_title);
        }
    }

    /**
     * Returns null until onCreateView has run.
     */
    public PreviewView getCameraPreviewView() {
        return cameraPreviewView;
    }
}
