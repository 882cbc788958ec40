// Stand-in for the PDF renderer, which no registry here serves: a plain view that keeps the file
// it was given and the page it was told to show. It renders nothing.
package com.joanzapata.pdfview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;

public class PDFView extends View {
    private File file;
    private int currentPage;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public void jumpTo(int page) {
        currentPage = page;
    }

    public File getFile() {
        return file;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public class Configurator {
        private final File file;

        private Configurator(File file) {
            this.file = file;
        }

        /** Shows the file from its first page. */
        public void load() {
            // Only records the file and page 1, at once. The library decodes and draws the file in
            // the background.
            PDFView.this.file = file;
            jumpTo(1);
        }
    }
}
