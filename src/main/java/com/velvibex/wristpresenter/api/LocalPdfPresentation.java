/*
 * A PDF already in the app's PDF download directory, shown through PdfPresentationActivity.
 * loadAll makes one instance per file whose name ends in "pdf". The thumbnail is read from the
 * same path plus ".jpg", matching the fileName + ".jpg" name PdfPresentation uses when downloading
 * thumbnails. prepare posts the ready event at once, since nothing needs downloading.
 */
package com.velvibex.wristpresenter.api;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.velvibex.wristpresenter.bus.BusProvider;
import com.velvibex.wristpresenter.ui.PdfPresentationActivity;
import com.velvibex.wristpresenter.utility.FileUtils;
import com.google.api.client.util.DateTime;
import com.joanzapata.pdfview.PDFView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class LocalPdfPresentation extends Presentation {
    private File file;

    public LocalPdfPresentation(File file) {
        this.file = file;
        modifiedDate = new DateTime(file.lastModified());
    }

    public String getTitle() {
        // Every ".pdf" occurrence is removed, so "a.pdf.pdf" becomes "a".
        return file.getName().replace(".pdf", "");
    }

    @Override
    public Integer getSlideCount() {
        // PDF sources report 0 slides here.
        return 0;
    }

    @Override
    public void loadSlide(View view, int slide) {
        if (file != null) {
            PDFView pdfView = (PDFView) view;
            pdfView.jumpTo(slide);
        }
    }

    @Override
    public String getThumbnailUrl() {
        return file.getAbsolutePath() + ".jpg";
    }

    @Override
    public void prepare() {
        BusProvider.getInstance().post(new PresentationReadyEvent(file));
    }

    @Override
    public Intent getPresentationIntent(Activity context) {
        Intent intent = new Intent(context, PdfPresentationActivity.class);
        intent.putExtra("presentation", this);
        return intent;
    }

    public static ArrayList<Presentable> loadAll() {
        ArrayList<Presentable> files = new ArrayList<Presentable>();
        for (File file : getFiles()) {
            files.add(new LocalPdfPresentation(file));
        }
        return files;
    }

    private static File[] getFiles() {
        File directory = FileUtils.getPdfDownloadDirectory();
        File[] files = directory.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // The test has no dot, so a file named "reportpdf" is also included.
                return name.endsWith("pdf");
            }
        });
        // listFiles returns null when the directory is missing or unreadable; an empty array keeps
        // loadAll working in that case.
        return files == null ? new File[0] : files;
    }
}
