/*
 * A presentation built from a Drive folder of image files, one slide per image, sorted by title.
 * At construction it looks up a local record keyed by the folder's Drive id. When that record's
 * stored date and slide count match the remote listing, slides are served from it. Otherwise
 * prepare() downloads every image in the background and replaces the record. Until a usable local
 * copy exists, each slide is fetched from Drive on demand, base64-encoded and shown in a WebView
 * as an inline image.
 */
package com.velvibex.wristpresenter.api;

import android.os.AsyncTask;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import com.velvibex.wristpresenter.WristPresenterApp;
import com.velvibex.wristpresenter.data.PresentationDao;
import com.velvibex.wristpresenter.utility.FileUtils;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ImagePresentation extends Presentation {
    /**
     * Drive folder id; it is the key used to find, delete and insert the local record.
     */
    String id;
    ArrayList<ImagePresentationSlide> slides = new ArrayList<ImagePresentationSlide>();
    com.velvibex.wristpresenter.data.Presentation localPresentation;
    /**
     * Holds the newest image modification time as text and is compared with the record's date in
     * modified(). It stays null when the folder has no files.
     */
    String maxDateTimeText;

    public ImagePresentation(File folder, FileList files) {
        id = folder.getId();
        title = folder.getTitle();
        modifiedDate = folder.getModifiedDate();
        loadLocalPresentation();
        buildRemoteSlidesList(files);
    }

    private void loadLocalPresentation() {
        PresentationDao dao = WristPresenterApp.getDaoSession().getPresentationDao();
        // unique() gives null when no row matches. The delete-before-insert in
        // DownloadPresentationTask keeps at most one row per Drive id.
        localPresentation = dao.queryBuilder()
                .where(PresentationDao.Properties.GoogleDriveId.eq(id))
                .unique();
    }

    private void buildRemoteSlidesList(FileList files) {
        DateTime maxDateTime = null;
        for (File file : files.getItems()) {
            slides.add(new ImagePresentationSlide(file));
            // Example: files modified at values 100, 250 and 180 leave maxDateTime at 250.
            if (maxDateTime == null || maxDateTime.getValue() < file.getModifiedDate().getValue()) {
                maxDateTime = file.getModifiedDate();
            }
        }
        if (maxDateTime != null) {
            maxDateTimeText = formatDate(maxDateTime.toString());
        }
        // Titles are compared as strings, so "slide10" sorts before "slide2"; slide numbers are
        // 1-based positions in this order.
        Collections.sort(slides, new Comparator<ImagePresentationSlide>() {
            @Override
            public int compare(ImagePresentationSlide lhs, ImagePresentationSlide rhs) {
                return lhs.getTitle().compareTo(rhs.getTitle());
            }
        });
    }

    public String getId() {
        return id;
    }

    @Override
    public String getThumbnailUrl() {
        // Order of preference: the local record's thumbnail, then the first slide's thumbnail,
        // then an empty string.
        if (localPresentation != null) {
            thumbnailLink = localPresentation.getThumbnailUrl();
        } else if (!slides.isEmpty()) {
            thumbnailLink = slides.get(0).getThumbnailLink();
        } else {
            thumbnailLink = "";
        }
        return thumbnailLink;
    }

    @Override
    public Integer getSlideCount() {
        // While a record exists its stored count is returned, even if the folder now holds a
        // different number of images.
        if (localPresentation == null) {
            return slides.size();
        } else {
            return localPresentation.getSlideCount().intValue();
        }
    }

    @Override
    public void loadSlide(View view, int slide) {
        WebView webView = (WebView) view;
        // The local copy is used only when it accepts the slide number; otherwise the image is
        // fetched from Drive.
        if (localPresentation != null && localPresentation.isValidSlideNumber(slide)) {
            localPresentation.loadSlide(webView, slide);
        } else {
            new ImageDownloadTask(webView, getSlideUrl(slide)).executeParallel();
        }
    }

    public String getSlideUrl(int slide) {
        // Slide numbers are 1-based: slide 1 reads slides.get(0), and 0 or a number above the
        // slide count throws IndexOutOfBoundsException.
        return getAuthenticatedUrl(slides.get(slide - 1).getUrl());
    }

    @Override
    public void prepare() {
        if (modified() || localPresentation == null) {
            // The stale local copy is dropped, so the download and the new record take the
            // folder's slide count.
            localPresentation = null;
            new DownloadPresentationTask().executeParallel();
        } else {
            // A record that matches the folder prepares itself without any download.
            localPresentation.prepare();
        }
    }

    private boolean modified() {
        // Example: a record saying 5 slides for a folder now holding 6 images counts as modified,
        // as does any difference in the newest-date text.
        return localPresentation == null
                || !localPresentation.getDate().equals(maxDateTimeText)
                || slides.size() != localPresentation.getSlideCount().intValue();
    }

    private class ImageDownloadTask extends AsyncTask<Void, Void, String> {

        WebView webView;
        String url;

        public ImageDownloadTask(WebView webView, String url) {
            this.webView = webView;
            this.url = url;
        }

        public AsyncTask<Void, Void, String> executeParallel(Void... params) {
            // THREAD_POOL_EXECUTOR lets several image downloads run at once instead of queuing on
            // AsyncTask's serial default executor.
            return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }

        @Override
        protected String doInBackground(Void... params) {
            byte[] bytes = getImageBytes(url);
            return bytes == null ? null : Base64.encodeToString(bytes, Base64.DEFAULT);
        }

        @Override
        protected void onPostExecute(String result) {
            // An image that could not be fetched leaves the page as it was.
            if (result == null) {
                return;
            }
            final String html = String.format(
                    "<body style=\"background-color:black\"><img src=\"data:image/jpeg;base64,%s\" /></body>",
                    result);
            // The image URL serves as both base URL and history URL; encoding is passed as null.
            webView.loadDataWithBaseURL(url, html, "text/html", null, url);
        }

        private byte[] getImageBytes(String urlString) {
            byte[] bytes = null;
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(urlString);
                urlConnection = (HttpURLConnection)url.openConnection();
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                int c;

                // Reads one byte at a time through the buffer. Any IOException leaves bytes null,
                // and onPostExecute then does nothing.
                while((c = in.read()) != -1) {
                    byteArrayOutputStream.write(c);
                }
                byteArrayOutputStream.flush();
                bytes = byteArrayOutputStream.toByteArray();

                in.close();
                byteArrayOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return bytes;
        }
    }

    private class DownloadPresentationTask extends AsyncTask<Void, Void, List<String>> {

        public AsyncTask<Void, Void, List<String>> executeParallel(Void... params) {
            return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }

        @Override
        protected List<String> doInBackground(Void... params) {
            // Hands the whole outer presentation to FileUtils, which returns the saved file paths.
            return FileUtils.downloadImagePresentation(ImagePresentation.this);
        }

        @Override
        protected void onPostExecute(List<String> filePaths) {
            // Slides that failed to download are no local copy: nothing is recorded, the slides load
            // from Drive, and the next prepare() downloads again.
            if (filePaths.size() != getSlideCount()) {
                return;
            }
            PresentationDao dao = WristPresenterApp.getDaoSession()
                    .getPresentationDao();

            // Existing rows for this folder are deleted before the insert, so the table never
            // holds two records for one Drive id.
            dao.queryBuilder()
                    .where(PresentationDao.Properties.GoogleDriveId.eq(ImagePresentation.this.getId()))
                    .buildDelete()
                    .executeDeleteWithoutDetachingEntities();

            localPresentation = new com.velvibex.wristpresenter.data.Presentation(
                    null,
                    WristPresenterApp.getCredential().getSelectedAccountName(),
                    ImagePresentation.this.getId(),
                    ImagePresentation.this.getTitle(),
                    maxDateTimeText,
                    getSlideCount()
            );
            dao.insert(localPresentation);
            // Hands over to the new record's prepare, the same step prepare() takes when the
            // record is already current.
            localPresentation.prepare();
        }
    }
}
