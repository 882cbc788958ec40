/*
 * Lists the user's presentations and opens the tapped one. On first launch it asks for a Google
 * account, saves it through an event, and only then loads. Loading runs in an AsyncTask that
 * fetches a token and then gathers four sources: the tutorial, downloaded PDFs, Drive decks and
 * PDFs, and the image folder. It sorts them and fills the adapter. If the user must grant access,
 * the task posts an event. That event starts the authorization screen, and its result triggers a
 * fresh load. All the steps meet on the main thread through the shared bus.
 */
package com.velvibex.wristpresenter.ui;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.model.File;
import com.squareup.otto.Subscribe;
import com.velvibex.wristpresenter.R;
import com.velvibex.wristpresenter.WristPresenterApp;
import com.velvibex.wristpresenter.WristPresenterSettings;
import com.velvibex.wristpresenter.api.GooglePresentation;
import com.velvibex.wristpresenter.api.ImagePresentationsFolder;
import com.velvibex.wristpresenter.api.LocalPdfPresentation;
import com.velvibex.wristpresenter.api.PdfPresentation;
import com.velvibex.wristpresenter.api.Presentable;
import com.velvibex.wristpresenter.api.PresentableComparator;
import com.velvibex.wristpresenter.bus.AccountSelectedEvent;
import com.velvibex.wristpresenter.bus.BusProvider;
import com.velvibex.wristpresenter.bus.RequestAuthorizationEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The launcher: picks the Google account, then lists the presentations, newest first; a tap on
 * one opens it.
 */
public class MainActivity extends Activity {
    /**
     * Request codes that onActivityResult uses to tell the account chooser's result from the
     * authorization screen's.
     */
    private static final int REQUEST_ACCOUNT = 1;
    private static final int REQUEST_AUTHORIZATION = 2;
    /**
     * Drive MIME types put into the file query; each one yields its own Presentable type.
     */
    private static final String MIME_SLIDES = "application/vnd.google-apps.presentation";
    private static final String MIME_PDF = "application/pdf";

    private ArrayAdapter<Presentable> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        adapter = new PresentableAdapter();
        ListView listView = (ListView) findViewById(R.id.presentations);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each Presentable builds its own launch intent, so a deck, a PDF and an image
                // folder can each open their own screen.
                startActivity(adapter.getItem(position).getPresentationIntent(MainActivity.this));
            }
        });
        // Registration comes before the account check, because the chooser's result is posted as
        // an event that this activity must receive.
        BusProvider.getInstance().register(this);

        if (WristPresenterSettings.getSelectedAccount() == null) {
            // Restricting the account type to "com.google" limits the chooser to Google accounts.
            Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
                    null, null, null, null);
            startActivityForResult(intent, REQUEST_ACCOUNT);
        } else {
            loadPresentations();
        }
    }

    @Override
    protected void onDestroy() {
        BusProvider.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled chooser or a refused authorization returns here with nothing loaded. With no
        // account saved, the chooser appears again on the next launch.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_ACCOUNT) {
            // Otto delivers the event to onAccountSelected on this same thread during the post, so
            // the account is saved before loading starts.
            BusProvider.getInstance().post(new AccountSelectedEvent(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)));
        } else if (requestCode == REQUEST_AUTHORIZATION) {
            // Access has now been granted, so loading restarts from the beginning, token included.
            loadPresentations();
        }
    }

    @Subscribe
    public void onAccountSelected(AccountSelectedEvent event) {
        WristPresenterSettings.setSelectedAccount(event.getAccount());
        loadPresentations();
    }

    @Subscribe
    public void onRequestAuthorization(RequestAuthorizationEvent event) {
        startActivityForResult(event.getIntent(), REQUEST_AUTHORIZATION);
    }

    private void loadPresentations() {
        // The thread pool lets this run beside other AsyncTasks, such as thumbnail or download
        // work, instead of waiting behind them on the serial executor.
        new LoadPresentationsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Signs in and gathers every presentation off the main thread. A sign-in that the user must
     * allow first is handed back to the main thread as a RequestAuthorizationEvent.
     */
    private class LoadPresentationsTask extends AsyncTask<Void, Void, List<Presentable>> {
        /**
         * Set on the worker thread and read in onPostExecute. AsyncTask makes that write visible
         * to the main thread. A non-null value means the user must grant access.
         */
        private Intent authorizationIntent;

        @Override
        protected List<Presentable> doInBackground(Void... params) {
            try {
                // The token is fetched first. If the user must still grant access, the exception
                // stops loading before any Drive call is made. The stored token is what later
                // slide and thumbnail URLs append.
                WristPresenterApp.setAccessToken(WristPresenterApp.getCredential().getToken());
                List<Presentable> presentations = new ArrayList<Presentable>();
                // The tutorial is added first, but the sort below decides its final place.
                presentations.add(GooglePresentation.getTutorialPresentation(MainActivity.this));
                presentations.addAll(LocalPdfPresentation.loadAll());
                for (File file : listDriveFiles(MIME_SLIDES)) {
                    presentations.add(new GooglePresentation(file));
                }
                for (File file : listDriveFiles(MIME_PDF)) {
                    presentations.add(new PdfPresentation(file));
                }
                ImagePresentationsFolder folder = new ImagePresentationsFolder(MainActivity.this);
                // The folder is looked up before it is checked. If it is absent it is created, so
                // users get a place to put image presentations.
                folder.fetchFolder();
                if (!folder.enabled()) {
                    folder.create();
                }
                presentations.addAll(folder.getPresentations());
                // The sort runs last so that items from all four sources are ordered together.
                Collections.sort(presentations, new PresentableComparator<Presentable>());
                return presentations;
            } catch (UserRecoverableAuthIOException e) {
                authorizationIntent = e.getIntent();
            } catch (UserRecoverableAuthException e) {
                authorizationIntent = e.getIntent();
            } catch (Exception e) {
                Log.e("MainActivity", "Could not load the presentations", e);
            }
            // Any failure returns null. onPostExecute then leaves the list as it was rather than
            // clearing it.
            return null;
        }

        private List<File> listDriveFiles(String mimeType) throws IOException {
            // For PDFs the query reads mimeType = 'application/pdf' and trashed = false, which
            // leaves out files in the bin.
            return WristPresenterApp.getDriveService().files().list()
                    .setQ(String.format("mimeType = '%s' and trashed = false", mimeType))
                    .execute().getItems();
        }

        @Override
        protected void onPostExecute(List<Presentable> presentations) {
            // A pending authorization takes priority. The bus hands it to onRequestAuthorization,
            // which opens the screen and loads again on success.
            if (authorizationIntent != null) {
                BusProvider.getInstance().post(new RequestAuthorizationEvent(authorizationIntent));
            } else if (presentations != null) {
                // The list is cleared first, so loading again replaces the rows instead of adding
                // duplicates.
                adapter.clear();
                adapter.addAll(presentations);
            }
        }
    }

    /**
     * A row shows a presentation's title, date and thumbnail: a web address through the image
     * loader, a local path read from its file.
     */
    private class PresentableAdapter extends ArrayAdapter<Presentable> {

        public PresentableAdapter() {
            // The base adapter needs a TextView id for toString. getView then overwrites that text
            // with the title.
            super(MainActivity.this, R.layout.presentation_row, R.id.title);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            Presentable presentation = getItem(position);
            ((TextView) row.findViewById(R.id.title)).setText(presentation.getTitle());
            ((TextView) row.findViewById(R.id.date)).setText(presentation.getDate());
            ImageView thumbnail = (ImageView) row.findViewById(R.id.thumbnail);
            // A recycled row can still show another presentation's thumbnail. Clearing it stops
            // that image from showing while the new one loads, or when there is none.
            thumbnail.setImageDrawable(null);
            String url = presentation.getThumbnailUrl();
            if (TextUtils.isEmpty(url)) {
                return row;
            }
            // Matches both http and https URLs. Anything else is treated as a local file path.
            if (url.startsWith("http")) {
                // Zeros mean no placeholder and no error image. The view stays empty until the
                // bitmap arrives.
                WristPresenterApp.getImageLoader().get(url, ImageLoader.getImageListener(thumbnail, 0, 0));
            } else {
                // A local thumbnail is decoded right away on the main thread while the row is
                // built.
                thumbnail.setImageBitmap(BitmapFactory.decodeFile(url));
            }
            return row;
        }
    }
}
