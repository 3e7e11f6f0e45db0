/*
 * Callbacks a file cell uses to hand its file work to the hosting screen. They cover asking for a
 * file from a numbered source, reporting a chosen or alternate path, and asking to view, delete or
 * clear the cell's file.
 */
package com.draribex.qmbform;

import com.draribex.qmbform.view.BaseFileFormView;

/** The screen that gets, shows and removes the files of the file cells. */
public interface FormFragmentListener {

    void onAltFileSelected(BaseFileFormView cell, String path);

    /** source: 0 camera, 1 gallery, 2 drawing, 3 attachment, 4 photo to draw on, 5 drawing over the photo. */
    void onFileRequested(BaseFileFormView cell, int source);

    void onFileDeleted(BaseFileFormView cell);

    void onFileSelected(BaseFileFormView cell, String path);

    void onFileViewRequested(BaseFileFormView cell);

    void onFileCleared(BaseFileFormView cell);
}
