/*
 * Event that wraps the File given to its constructor and hands it back through getFile.
 */
package com.velvibex.wristpresenter.api;

import java.io.File;

public class PresentationReadyEvent {

    File file;

    public File getFile() {
        return file;
    }

    public PresentationReadyEvent(File file) {
        this.file = file;
    }
}
