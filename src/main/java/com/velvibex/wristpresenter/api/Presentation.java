/*
 * Base for a serializable presentation that holds a title, a modification time and a thumbnail
 * link, and turns that time into a readable label. The constructor builds two formatters: a UTC
 * ISO parser using the app's locale, and a display formatter using the default locale. getDate
 * passes the time's string form through formatDate, which falls back to the raw string when
 * parsing fails. Subclasses supply the thumbnail URL, slide count and slide loading, and can add
 * the app's access token to URLs. The object itself travels inside the intent that opens
 * PresentationActivity.
 */
package com.velvibex.wristpresenter.api;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.velvibex.wristpresenter.WristPresenterApp;
import com.velvibex.wristpresenter.ui.PresentationActivity;
import com.google.api.client.util.DateTime;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public abstract class Presentation implements Serializable, Presentable {

	protected String title;
	protected DateTime modifiedDate;
	protected String thumbnailLink;

	private SimpleDateFormat isoFormat;
	private SimpleDateFormat friendlyFormat;

	public Presentation() {

		// This reads the app singleton, so the app instance must exist when a Presentation is
		// constructed. The quoted 'Z' is matched as literal text, not as a zone, which is why the
		// next line sets UTC.
		isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                WristPresenterApp.getInstance().getResources().getConfiguration().locale);
		isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		friendlyFormat = new SimpleDateFormat("MMM dd, yyyy h:mm a");
	}

	@Override
	public String getTitle() {
		return title;
	}

    @Override
    public void prepare() {
        // nothing to prepare
    }

	@Override
	public String getDate() {
		// The DateTime string must match the ISO pattern, milliseconds and trailing Z included, or
		// formatDate returns it unchanged.
		return formatDate(modifiedDate.toString());
	}

	protected String formatDate(String date) {
		try {
			// Parse original date string
			Date parsedDate = isoFormat.parse(date);
			// Format date into a more friendly string
			date = friendlyFormat.format(parsedDate);
		} catch (ParseException e) {
			// Simply log exception and return unformatted date
			e.printStackTrace();
		}
		return date;
	}

	protected String getAuthenticatedUrl(String baseUrl) {
		// The token is appended after '&', so baseUrl should already carry a query string: "u?x=1"
		// becomes "u?x=1&access_token=<token>".
		return String.format("%s&access_token=%s", baseUrl, WristPresenterApp.getAccessToken());
	}

	@Override
	public Intent getPresentationIntent(Activity context) {
		Intent intent = new Intent(context, PresentationActivity.class);
		intent.putExtra("presentation", this); // intent requires serializable presentation object
		return intent;
	}

	@Override
	public abstract String getThumbnailUrl();

	@Override
	public abstract Integer getSlideCount();

    @Override
    public abstract void loadSlide(View view, int slide);
}
