/*
 * Finds or creates the app's top-level Drive folder, whose name comes from a string resource, and
 * turns each non-empty subfolder into an ImagePresentation. fetchFolder or create must run before
 * getPresentations, which returns an empty list while no folder is known. Every Drive call is a
 * blocking execute() on the calling thread.
 */
package com.velvibex.wristpresenter.api;

import android.content.Context;

import com.velvibex.wristpresenter.R;
import com.velvibex.wristpresenter.WristPresenterApp;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ImagePresentationsFolder {
    private File folder;
    private String folderName;

    static final String MIME_FOLDER = "application/vnd.google-apps.folder";

    public ImagePresentationsFolder(Context context) {
        folderName = context.getString(R.string.wrist_presenter_folder_name);
    }

    public void fetchFolder() throws IOException {
        // A found folder is kept. If none is found, folder stays null and the next call queries
        // again; when several match, the first item is used.
        if (folder == null) {
            FileList fileList = WristPresenterApp.getDriveService().files().list()
                    .setQ(String.format("mimeType = '%s' and title = '%s' and trashed = false", MIME_FOLDER, folderName))
                    .execute();

            if (!fileList.getItems().isEmpty()) {
                folder = fileList.getItems().get(0);
            }
        }
    }

    public boolean enabled() {
        return folder != null;
    }

    public void create() throws IOException {
        folder = new File();
        folder.setTitle(folderName);
        folder.setMimeType(MIME_FOLDER);
        // The local File is replaced by the server's response, which carries the id needed for
        // later queries.
        folder = WristPresenterApp.getDriveService().files().insert(folder).execute();
    }

    public List<Presentable> getPresentations() throws IOException {
        ArrayList<Presentable> presentations = new ArrayList<Presentable>();
        if (enabled()) {
            FileList subFolders = WristPresenterApp.getDriveService().files().list()
                    .setQ(String.format("mimeType = '%s' and '%s' in parents and trashed = false", MIME_FOLDER, folder.getId()))
                    .execute();
            for (File dir : subFolders.getItems()) {
                FileList imageFiles = getChildImageList(dir);
                // The child query lists every non-trashed child, not only images, so a subfolder
                // with any child becomes a presentation.
                if (!imageFiles.getItems().isEmpty()) {
                    presentations.add(new ImagePresentation(dir, imageFiles));
                }
            }
        }
        return presentations;
    }

    private FileList getChildImageList(File dir) throws IOException {
        return WristPresenterApp.getDriveService().files().list()
                .setQ(String.format("'%s' in parents and trashed = false", dir.getId()))
                .execute();
    }
}
