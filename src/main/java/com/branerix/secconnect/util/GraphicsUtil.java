/*
 * Builds drawables from image assets, and keeps a weak reference to one Activity that callers set
 * and read back, so holding it never stops that Activity from being collected.
 */
package com.branerix.secconnect.util;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class GraphicsUtil {
	
	private static WeakReference<Activity> currentActivity = null;
	
	public static BitmapDrawable createBitmapDrawable(AssetManager asset, String imgName, int width, int height) {
		
		InputStream stream = null;
		Bitmap image = null;
		try {
			stream = asset.open(imgName);
			image = BitmapFactory.decodeStream(stream);
			
			// Scales only when both sizes are positive. Any failure is logged, and the drawable
			// wraps whatever bitmap was reached, possibly null.
			if (width > 0 && height > 0) {
				image = Bitmap.createScaledBitmap(image, width, height, false);        					
			}
			
		} catch (Exception e) {
			LsconnectLog.e("GraphicsUtil", e);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					LsconnectLog.e("GraphicsUtil", e);
				}
			}
		}
		
		
	    return new BitmapDrawable(image);
	}
	
	public static void setBackingActivity(Activity act) {
		
		currentActivity = new WeakReference<Activity>(act);
	}
	
	public static Activity getBackingActivity() {
		
		// Null before setBackingActivity runs or after the activity is collected.
		if (currentActivity != null) {
			return currentActivity.get();
		}
		
		return null;
		
	}

}
