/*
 * Downloads files over HTTP into folders under external storage: one folder per image
 * presentation, a pdf folder, and a general folder for pptx files. Each folder getter creates its
 * folder. The presentation and pdf getters also write a .nomedia marker, which tells Android media
 * scanners to skip the folder. The general folder is emptied every time it is fetched.
 * downloadFile returns null on any failure, and callers turn that into a skipped slide or a null
 * result.
 */
package com.velvibex.wristpresenter.utility;

import android.os.Environment;

import com.velvibex.wristpresenter.WristPresenterApp;
import com.velvibex.wristpresenter.api.ImagePresentation;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Helper for common file tasks.
 */
public class FileUtils {
	
	// Base download path
	private static String BASE_PATH = "/Download/WristPresenter";
	
	/**
	 * Download the file at the URL into the given destination file.
	 * @param url The URL of the file to download.
	 * @param destination the destination file.
	 * @return The absolute path of the destination file, or null on failure.
	 */
	private static String downloadFile(String url, File destination) {
		// This value stays null if any step throws, and callers use null as their failure signal.
		String filePath = null;
		try {
			// Requests are built by the Drive service's request factory rather than by a plain
			// connection.
			HttpRequestFactory requestFactory = WristPresenterApp.getDriveService().getRequestFactory();
			HttpRequest request = requestFactory.buildGetRequest(new GenericUrl(url));
			HttpResponse resp = request.execute();
			// The try-with-resources closes both streams before the path is recorded below.
			try (InputStream inputStream = resp.getContent();
					FileOutputStream fos = new FileOutputStream(destination)) {
				byte[] buffer = new byte[1024];
				int bufferLength = 0;
				// Copies the body in 1 KB chunks until read reports the end of the stream.
				while((bufferLength = inputStream.read(buffer)) > 0) {
					fos.write(buffer, 0, bufferLength);
				}
			} catch (IOException e) {
				// Only part of the file was written: it is no copy.
				destination.delete();
				// Rethrowing makes the outer catch skip recording the path, so null is returned.
				throw e;
			}
			filePath = destination.getAbsolutePath();
		} catch (Exception e) {
			// Every failure, including a failed request, is only logged here.
			e.printStackTrace();
		}
		return filePath;
	}
	
	/**
	 * Download the images of an image presentation to the local filesystem
	 * and return their file paths.  Cleans the destination directory before copying.
	 * 
	 * @param presentation The presentation to download.
	 * @return A list of file paths.
	 */
	public static List<String> downloadImagePresentation(ImagePresentation presentation) {
		List<String> filePaths = new ArrayList<String>();
		// The getter creates the folder and writes .nomedia, but the clean step below deletes that
		// marker again, so it is rewritten afterwards.
		File presentationDirectory = getPresentationDownloadDirectory(presentation.getId());
		cleanDirectory(presentationDirectory);
		writeNoMediaFile(presentationDirectory);
		// Slides are numbered from 1. For example, a slide count of 3 fetches slide URLs 1 to 3
		// into slide1.png, slide2.png and slide3.png.
		for(int i = 1; i <= presentation.getSlideCount(); i++) {
			File destination = new File(presentationDirectory, String.format("slide%s.png", i));
			String downloadFile = downloadFile(presentation.getSlideUrl(i), destination);
			// A failed slide is skipped, so the list can be shorter than the slide count, and list
			// positions then stop matching slide numbers.
			if (downloadFile != null) {
				// The prefix turns the absolute path into a file URI string.
				filePaths.add("file://" + downloadFile);
			}
		}
		return filePaths;
	}
	
	/**
	 * Retrieve a list of files corresponding to a given presentation
	 * (or null if the directory is nonexistent).
	 * 
	 * @param docId The id of the presentation.
	 */
	public static File[] getPresentationFiles(String docId) {
		// The getter creates the folder, so an unknown id normally gives an empty array rather
		// than null. The .nomedia marker is filtered out, so only slide files come back, in no
		// guaranteed order.
		return getPresentationDownloadDirectory(docId).listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return !filename.equals(".nomedia");
			}
		});
	}
	
	/**
	 * Get the local directory where images of the given image presentation should be stored.
	 */
	private static File getPresentationDownloadDirectory(String docId) {
		// The path is the external storage root, then /Download/WristPresenter/, then the id. For
		// example, id abc gives <root>/Download/WristPresenter/abc.
		File file = new File(String.format("%s%s/%s", Environment.getExternalStorageDirectory(), BASE_PATH, docId));
		file.mkdirs();
		writeNoMediaFile(file);
		return file;
	}
	
	/**
	 * Get the pdf file if it exists, otherwise null.
	 * @param pdfName the name of the pdf file.
	 * @return The pdf file or null if it does not exist.
	 */
	public static File getLocalPdfFile(String pdfName) {
		File pdfFile = new File(getPdfDownloadDirectory(), pdfName);
		// Only existence is checked, so a partial or stale file with this name still counts.
		if (!pdfFile.exists()) {
			pdfFile = null;
		}
		return pdfFile;
	}
	
	/**
	 * Download the pdf to the pdf download directory.  Overwrites existing pdf.
	 * @param url of pdf
	 * @param pdfName the name to give the pdf file.
	 * @return The destination pdf file, or null on failure.
	 */
	public static File downloadPdfFile(String url, String pdfName) {
		File destination = new File(getPdfDownloadDirectory(), pdfName);
		// Returns the File itself rather than the path string, or null when the download failed.
		return downloadFile(url, destination) == null ? null : destination;
	}
	
	/**
	 * Get the local directory where pdf files should be stored.
	 */
	public static File getPdfDownloadDirectory() {
		File file = new File(String.format("%s%s/%s", Environment.getExternalStorageDirectory(), BASE_PATH, "pdf"));
		file.mkdirs();
		writeNoMediaFile(file);
		return file;
	}
	
	/**
	 * Download the pptx file to the general download directory.
	 * @return The path of the downloaded file, or null on failure.
	 */
	public static String downloadPowerpointFile(String url) {
		// A random UUID with its dashes stripped gives a 32-character hex name, so downloads never
		// collide.
		String uuid = UUID.randomUUID().toString().replace("-", "");
		String filename = uuid + ".pptx";
		// Fetching the folder empties it first, so any earlier pptx download there is removed
		// before this one starts.
		File destination = new File(getDownloadDirectory(), filename);
		return downloadFile(url, destination);
	}
	
	/**
	 * Get the local directory where general files should be stored.
	 * Will be created if it does not exist, and is emptied.
	 * @return The directory.
	 */
	private static File getDownloadDirectory() {
		File file = new File(Environment.getExternalStorageDirectory() 
				+ BASE_PATH);
		file.mkdirs();
		// Clearing is not recursive. The pdf and presentation subfolders hold a .nomedia file, so
		// File.delete leaves them in place, and only loose files and empty subfolders go.
		cleanDirectory(file);
		return file;
	}
	
	private static void cleanDirectory(File file) {
		// list returns null when the path is not a directory or cannot be read.
		String[] children = file.list();
		if (children == null) {
			return;
		}
		for (int i = 0; i < children.length; i++) {
		    // Failed deletions are ignored.
		    new File(file, children[i]).delete();
		}
	}
	
	private static void writeNoMediaFile(File file) {
		File noMedia = new File(file, ".nomedia");
		try {
			// Passing false overwrites any existing marker. Only the file's presence matters, so a
			// single zero byte is written.
			FileOutputStream fos = new FileOutputStream(noMedia, false);
			fos.write(0);
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
