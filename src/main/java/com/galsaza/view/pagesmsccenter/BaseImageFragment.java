/*
 * Keeps cover and blur bitmaps in static fields shared by every instance of this class and its
 * subclasses. Each setter announces its change through the UpdateNotifier singleton so that
 * listeners can redraw.
 */
package com.galsaza.view.pagesmsccenter;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.galsaza.model.event.UpdateNotifier;

public class BaseImageFragment extends Fragment {

	protected static String packageName = "";
	public static Bitmap coverBitmap = null;
	public static Bitmap blurBitmap = null;
	public static BitmapDrawable coverDrawable = null;
	protected String defaultImageName = "unkown_image";
	protected boolean imageLoaded = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The static name is overwritten by whichever instance was created most recently.
		packageName = getClass().getName();
	}

	/**
	 * Stores the bitmap in blurBitmap and wraps it in a drawable, or clears the drawable for null.
	 * It then notifies with the bitmap as the only payload.
	 */
	protected void setCoverBitmap(Bitmap bm) {
		blurBitmap = bm;
		if (bm == null)
			coverDrawable = null;
		else
			coverDrawable = new BitmapDrawable(bm);
		UpdateNotifier.getInstance().notifyCoverBlurBgUpdate(new Object[]{bm});
	}

	protected void setBlurBitmap(Bitmap bm) {
		coverBitmap = bm;
		UpdateNotifier.getInstance().notifyCoverUpdate(null);
	}

}
