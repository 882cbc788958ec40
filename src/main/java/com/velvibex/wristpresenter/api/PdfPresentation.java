/*
 * A PDF stored on Drive, shown in PdfPresentationActivity once a local copy exists. prepare reuses
 * the local file when it is not older than Drive's modified date; otherwise it downloads the
 * thumbnail and the PDF on a background thread. Either way, PresentationReadyEvent is posted on
 * the bus with the file. loadSlide does nothing until prepare or the download has set file.
 */
package com.velvibex.wristpresenter.api;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import com.velvibex.wristpresenter.bus.BusProvider;
import com.velvibex.wristpresenter.ui.PdfPresentationActivity;
import com.velvibex.wristpresenter.utility.FileUtils;
import com.joanzapata.pdfview.PDFView;

import java.io.File;

public class PdfPresentation extends Presentation {

    private File file;
    private String fileName;
    private String downloadUrl;

    public PdfPresentation(com.google.api.services.drive.model.File file) {
        title = file.getTitle();
        modifiedDate = file.getModifiedDate();
        thumbnailLink = file.getThumbnailLink();
        fileName = file.getOriginalFilename();
        downloadUrl = file.getDownloadUrl();
    }

    @Override
    public void prepare() {
        file = FileUtils.getLocalPdfFile(fileName);
        if (file != null && !modified(file)) {
            BusProvider.getInstance().post(new PresentationReadyEvent(file));
        } else {
            new DownloadTask().executeParallel();
        }
    }

    private boolean modified(File file) {
        // Example: a Drive modified value of 2000 against a local lastModified of 1500 counts as
        // modified and triggers a download; equal values do not.
        return modifiedDate.getValue() > file.lastModified();
    }

    @Override
    public Integer getSlideCount() {
        return 0;
    }

    @Override
    public String getTitle() {
        return super.getTitle().replace(".pdf", "");
    }

    @Override
    public void loadSlide(View view, int slide) {
        if (file != null) {
            PDFView pdfView = (PDFView) view;
            pdfView.jumpTo(slide);
        }
    }

    public String getThumbnailUrl() {
        return thumbnailLink;
    }

    @Override
    public Intent getPresentationIntent(Activity context) {
        Intent intent = new Intent(context, PdfPresentationActivity.class);
        intent.putExtra("presentation", this);
        return intent;
    }

    private class DownloadTask extends AsyncTask<Void, Void, File> {

        public AsyncTask<Void, Void, File> executeParallel(Void... params) {
            return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }

        @Override
        protected File doInBackground(Void... params) {
            // The thumbnail is fetched first and its result ignored; it is saved as fileName +
            // ".jpg", the name LocalPdfPresentation derives from the PDF's path.
            FileUtils.downloadPdfFile(getThumbnailUrl(), fileName + ".jpg");
            return FileUtils.downloadPdfFile(downloadUrl, fileName);
        }

        @Override
        protected void onPostExecute(File result) {
            // onPostExecute runs on the main thread, so file is set and the event is posted there.
            file = result;
            BusProvider.getInstance().post(new PresentationReadyEvent(result));
        }
    }

}
