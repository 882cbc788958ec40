/*
 * A manual run of the whole app, made a test so that it gets the Robolectric setup of
 * StandInTestCase. It copies a sample folder into the served folder and clears the account. Then
 * it answers the chooser with ACCOUNT, waits for the list and prints every row. Last, it clicks
 * the first row, builds whichever screen that intent names, and prints what the screen shows. It
 * asserts nothing: the output is for reading.
 */
package com.velvibex.wristpresenter;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.joanzapata.pdfview.PDFView;
import com.velvibex.wristpresenter.api.Presentable;
import com.velvibex.wristpresenter.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Starts the app under Robolectric, outside the default test run (README): the stand-in serves a
 * copy of the folder given as -Dfolder (stubs/sample unless given), the launcher chooses the device
 * account and lists the presentations, and the first one is opened.
 */
public class StartApp extends StandInTestCase {

    @Test
    public void start() throws Exception {
        // A relative path is resolved against the working directory of the test run.
        Path folder = new File(System.getProperty("folder", "stubs/sample")).toPath();
        // Files.walk visits a directory before its contents, and the folder itself first,
        // relativized to an empty path that resolves to the drive root. Files.copy copies a
        // directory as an empty directory, so every parent exists before its files are copied in.
        try (Stream<Path> paths = Files.walk(folder)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // Without COPY_ATTRIBUTES the copies need not keep the sample's modification
                // times, and the row order follows the copies' times.
                Files.copy(path, drive.getRoot().toPath().resolve(folder.relativize(path).toString()),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The base class selected the account. Clearing it lets the launcher's chooser run as it
        // does on first start.
        WristPresenterSettings.setSelectedAccount(null);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        System.out.println("Account chooser: " + chooser + ", choosing " + ACCOUNT);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        final ListView list = (ListView) activity.findViewById(R.id.presentations);
        // Waits only for the first row, so rows that load later may be missing from the printout.
        waitFor(() -> list.getCount() > 0);
        for (int i = 0; i < list.getCount(); i++) {
            Presentable presentation = (Presentable) list.getItemAtPosition(i);
            System.out.println("Row " + (i + 1) + ": " + presentation.getTitle() + " | " + presentation.getDate()
                    + " | " + presentation.getThumbnailUrl());
        }

        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The screen class is taken from the started intent, so the same code opens a slide screen
        // or a PDF screen.
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        WebView webView = (WebView) screen.findViewById(R.id.web_view);
        PDFView pdfView = (PDFView) screen.findViewById(R.id.pdf_view);
        // Only one of the two views is in a given layout. Without a WebView, the PDF view's file
        // and page are shown. Otherwise the last URL loaded is shown, or, failing that, the markup
        // given to loadDataWithBaseURL.
        String shown = webView == null ? pdfView.getFile() + " at page " + pdfView.getCurrentPage()
                : shadowOf(webView).getLastLoadedUrl() != null ? shadowOf(webView).getLastLoadedUrl()
                : shadowOf(webView).getLastLoadDataWithBaseURL().data;
        System.out.println(screen.getClass().getSimpleName() + " shows " + shown);
    }
}
