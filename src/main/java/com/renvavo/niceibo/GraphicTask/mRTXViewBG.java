package com.renvavo.niceibo.GraphicTask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cherotv.app.R;

import java.io.File;

public class mRTXViewBG  extends ImageView {


	public Context mContext;

	public mRTXViewBG(Context context) {
		super(context);
		mContext = context;
		init(context);
	}

	public mRTXViewBG(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init(context);
	}

	public mRTXViewBG(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mContext = context;
		init(context);
	}

	private void init(Context context) {
		loadImage();
	}

	public void loadImage() {
		try {


			  // Get cache directory path
			File cacheDir = mContext.getCacheDir();

			  // Create file objects for the two images
			File oldFile = new File(cacheDir, "old_image1.jpg");
			File imageFile = new File(cacheDir, "image1.jpg");

			  // Check if old_image1.jpg exists and load it
			if (oldFile.exists()) {
				Bitmap myBitmap = BitmapFactory.decodeFile(String.valueOf(oldFile));
				if (myBitmap == null) throw new IllegalStateException("old_image1.jpg ilegible");
				setImageBitmap(myBitmap);
			} // Check if image1.jpg exists and load it
			else if (imageFile.exists()) {
				Bitmap myBitmap = BitmapFactory.decodeFile(String.valueOf(imageFile));
				if (myBitmap == null) throw new IllegalStateException("image1.jpg ilegible");
				setImageBitmap(myBitmap);
			} else {
				// Load default image if neither exists
				setImageResource(R.drawable.aaaaaaaaaa_rtx_login);
			}
		} catch (Exception e) {
			// Loading failed, load default image
			setImageResource(R.drawable.aaaaaaaaaa_rtx_login);
		}
	}

}
