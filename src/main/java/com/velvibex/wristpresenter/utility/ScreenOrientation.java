/*
 * Locks an activity to whichever of the four orientations the screen currently shows, and releases
 * that lock. The choice combines the display rotation, which is the offset from the device's
 * natural orientation, with the screen's current shape.
 */
package com.velvibex.wristpresenter.utility;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.view.Display;
import android.view.Surface;

public class ScreenOrientation {

	/**
	 * Lock orientation for the activity to match the device's current
	 * orientation.
	 * @param activity Activity to lock.
	 */
	public static void lock(Activity activity) {
	    Display display = activity.getWindowManager().getDefaultDisplay();
	    // current rotation of the display
	    final int rotation = display.getRotation();

	    // find out if we're tall or wide
	    Point size = new Point();
	    display.getSize(size);
	    // Rotation alone cannot tell portrait from landscape, because some devices are naturally
	    // wide, so the screen's width and height decide the shape.
	    if (rotation == Surface.ROTATION_0 
	    		|| rotation == Surface.ROTATION_180) {
	        // A wide screen at rotation 0 means a naturally wide device, so it gets landscape; at
	        // 180 it gets reverse landscape.
	        if (size.x > size.y) {
	            // rotate one way or another based on which way it is
	            // turned for reverse-landscape detection
	            if (rotation == Surface.ROTATION_0) {
	                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	            }
	            else {
	                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
	            }
	        }
	        // tall: portrait or reverse-portrait
	        else {
	            if (rotation == Surface.ROTATION_0) {
	                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	            }
	            else {
	                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
	            }
	        }
	    }

	    // rotated by 90 or 270 degrees
	    else {
	        // For example, a naturally tall phone turned to 90 degrees reports a wide size and
	        // gets landscape; turned to 270 degrees, it gets reverse landscape.
	        if (size.x > size.y) {
	            if (rotation == Surface.ROTATION_90) {
	                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	            }
	            else {
	                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
	            }
	        }
	        else {
	            // A tall screen at 90 degrees means a naturally wide device, which maps to reverse
	            // portrait; at 270 degrees it maps to portrait.
	            if (rotation == Surface.ROTATION_90) {
	                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
	            }
	            else {
	                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	            }
	        }
	    }
	}

	/**
	 * Release the orientation lock of the activity.
	 * @param activity Activity to unlock.
	 */
	public static void unlock(Activity activity) {
		// Unspecified hands the orientation choice back to the system.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
	
}
