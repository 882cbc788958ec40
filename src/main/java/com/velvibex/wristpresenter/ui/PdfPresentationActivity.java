/*
 * Shows a PDF presentation and moves one page forward per tap. It reads the Presentable from the
 * intent, registers on the bus and asks the presentation to prepare. The file arrives later as a
 * PresentationReadyEvent, which loads the PDF view. Orientation stays locked while the activity
 * lives, and it is unlocked, with the bus registration dropped, in onDestroy.
 */
package com.velvibex.wristpresenter.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.joanzapata.pdfview.PDFView;
import com.squareup.otto.Subscribe;
import com.velvibex.wristpresenter.R;
import com.velvibex.wristpresenter.api.Presentable;
import com.velvibex.wristpresenter.api.PresentationReadyEvent;
import com.velvibex.wristpresenter.bus.BusProvider;
import com.velvibex.wristpresenter.utility.ScreenOrientation;

/**
 * Shows the PDF of the "presentation" extra page by page, once PresentationReadyEvent hands over
 * its file; a tap shows the next page.
 */
public class PdfPresentationActivity extends Activity {
    private Presentable presentation;
    private PDFView pdfView;
    /**
     * Pages are counted from 1, and the first page is what the viewer shows on load.
     */
    private int slide = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_presentation);
        pdfView = (PDFView) findViewById(R.id.pdf_view);
        presentation = (Presentable) getIntent().getSerializableExtra("presentation");

        findViewById(R.id.tap_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page is advanced before loading, so the first tap shows page 2. No upper
                // bound is checked here.
                presentation.loadSlide(pdfView, ++slide);
            }
        });
        // The slide number is not saved, so a rotation that recreated the activity would start
        // again at page 1. Locking prevents that.
        ScreenOrientation.lock(this);

        // Registering before prepare means a ready event posted during prepare still reaches this
        // activity.
        BusProvider.getInstance().register(this);
        presentation.prepare();
    }

    @Subscribe
    public void onPresentationReady(PresentationReadyEvent event) {
        pdfView.fromFile(event.getFile()).load();
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops the bus from delivering to a destroyed activity. It pairs with the
        // register call in onCreate.
        BusProvider.getInstance().unregister(this);
        ScreenOrientation.unlock(this);
        super.onDestroy();
    }
}
