/*
 * Shows a web-based presentation in a WebView and moves one slide forward per tap. onCreate
 * prepares the presentation, loads slide 1 at once, and starts a background count of the slides.
 * Taps are honoured only once that count is known, and only up to the last slide. Orientation is
 * locked for the activity's lifetime.
 */
package com.velvibex.wristpresenter.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.velvibex.wristpresenter.R;
import com.velvibex.wristpresenter.api.Presentable;
import com.velvibex.wristpresenter.utility.ScreenOrientation;

/**
 * Shows the presentation of the "presentation" extra in a WebView, one slide at a time; a tap
 * shows the next slide.
 */
public class PresentationActivity extends Activity {
    private Presentable presentation;
    private WebView webView;
    /**
     * Slides are numbered from 1, matching the number given to loadSlide.
     */
    private int slide = 1;
    /**
     * Stays 0, so taps are ignored, until the slides have been counted.
     */
    private int slideCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_presentation);
        webView = (WebView) findViewById(R.id.web_view);
        presentation = (Presentable) getIntent().getSerializableExtra("presentation");

        findViewById(R.id.tap_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With slideCount 3, taps move from 1 to 2 to 3, and further taps do nothing. A
                // count of -1, which a deck reports when its export is unavailable, blocks every
                // tap.
                if (slide < slideCount) {
                    presentation.loadSlide(webView, ++slide);
                }
            }
        });
        // The slide position is not saved, so a rotation that recreated the activity would go back
        // to slide 1. Locking prevents that.
        ScreenOrientation.lock(this);

        // Prepare runs before the first slide is loaded, so the presentation can make its content
        // ready first.
        presentation.prepare();
        presentation.loadSlide(webView, slide);
        // The thread pool keeps the count from waiting behind other AsyncTasks on the serial
        // executor.
        new SlideCountTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onDestroy() {
        ScreenOrientation.unlock(this);
        super.onDestroy();
    }

    /**
     * Counts the slides off the main thread, since a Google deck downloads its export to count.
     */
    private class SlideCountTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            // Can return -1 when the count cannot be made. The tap guard then ignores every tap.
            return presentation.getSlideCount();
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the main thread, the same thread as the tap listener that reads it, so no
            // extra synchronisation is needed.
            slideCount = result;
        }
    }
}
