/*
 * Contract shared by every presentation source: display data for lists, slide count, loading a
 * slide into a view, preparation before showing, and the intent that opens it.
 */
package com.velvibex.wristpresenter.api;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

public interface Presentable {

    public String getTitle();

    public String getDate();

    public String getThumbnailUrl();

    public Integer getSlideCount();

    public void loadSlide(View view, int slide);

    public void prepare();

    public Intent getPresentationIntent(Activity context);

}
