/*
 * Presents a Google Drive presentation file. A slide is shown by loading the file's embed link in
 * a WebView, with the current access token and a slide fragment appended. The slide count comes
 * from downloading the file's PPTX export and counting the slide entries in the archive. The count
 * is cached in slideCount after the first success. The built-in tutorial is made from string
 * resources through the same constructor.
 */
package com.velvibex.wristpresenter.api;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import com.velvibex.wristpresenter.R;
import com.velvibex.wristpresenter.WristPresenterApp;
import com.velvibex.wristpresenter.utility.FileUtils;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class GooglePresentation extends Presentation {
    String baseUrl;
    String pptxUrl;
    /**
     * -1 means the count is not known yet or the last attempt failed; getSlideCount tries again
     * while it is -1.
     */
    int slideCount = -1;

    static final String MIME_PPTX = "application/vnd.openxmlformats-officedocument.presentationml.presentation";

    public GooglePresentation(File file) {
        this.title = file.getTitle();
        this.modifiedDate = file.getModifiedDate();
        this.thumbnailLink = file.getThumbnailLink();
        this.baseUrl = file.getEmbedLink();
        // This export link is what getSlideCount downloads to count slides.
        this.pptxUrl = file.getExportLinks().get(MIME_PPTX);
    }

    @Override
    public String getThumbnailUrl() {
        String url;
        try {
            // If building the authenticated URL throws, the raw thumbnail link is used instead.
            url = getAuthenticatedUrl(thumbnailLink);
        } catch (Exception e) {
            url = thumbnailLink;
        }
        return url;
    }

    @Override
    public void loadSlide(View view, int slide) {
        WebView webView = (WebView) view;
        webView.loadUrl(getSlideUrl(slide));
    }

    public String getSlideUrl(int slide) {
        // Example: with embed link E, token T and slide 3, the result is
        // "E?access_token=T#slide=3".
        return String.format(
                "%s?access_token=%s#slide=%s",
                baseUrl,
                WristPresenterApp.getAccessToken(),
                slide
        );
    }

    @Override
    public Integer getSlideCount() {
        if (slideCount == -1) {
            // Calls FileUtils.downloadPowerpointFile on the calling thread and blocks until it
            // returns.
            String url = getAuthenticatedUrl(pptxUrl);
            String fileName = FileUtils.downloadPowerpointFile(url);
            if (fileName == null) {
                // A failed download returns -1 without caching it, so the next call retries.
                return -1;
            }
            slideCount = countSlides(fileName);
        }
        return slideCount;
    }

    // Counts the slide XML entries inside the downloaded .pptx archive
    private int countSlides(String fileName) {
        ZipFile zipFile = null;
        int slideCount = 0;

        try {
            zipFile = new ZipFile(fileName);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();
                // "ppt/slides/slide1.xml" counts. "ppt/slides/_rels/slide1.xml.rels" does not,
                // because it lacks the ".xml" ending. Layout entries under "ppt/slideLayouts/" do
                // not match the prefix.
                if (entryName.startsWith("ppt/slides/slide") && entryName.endsWith(".xml")) {
                    slideCount++;
                }
            }
        } catch (IOException ioe) {
            // An archive that cannot be read gives -1, which getSlideCount does not cache.
            System.out.println("Error opening zip file: " + ioe);
            slideCount = -1;
        } finally {
            try {
                if (zipFile != null) {
                    zipFile.close();
                }
            } catch (IOException ioe) {
                System.out.println("Error closing zip file: " + ioe);
            }
        }
        return slideCount;
    }

    public static GooglePresentation getTutorialPresentation(Context context) {
        // No thumbnail link is set, so the tutorial's thumbnailLink stays null.
        File file = new File();
        file.setTitle(context.getString(R.string.welcome_tutorial));
        file.setModifiedDate(new DateTime(new Date()));
        file.setEmbedLink(context.getString(R.string.tutorial_url));
        HashMap<String, String> links = new HashMap<String, String>();
        links.put(MIME_PPTX, context.getString(R.string.tutorial_pptx_url));
        file.setExportLinks(links);
        return new GooglePresentation(file);
    }
}
