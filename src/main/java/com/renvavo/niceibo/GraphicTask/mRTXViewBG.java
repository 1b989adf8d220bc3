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
	private ImageView mImageView;

	public mRTXViewBG(Context context) {
		super(context);
		mContext = context;
		mImageView = this;
		init(context);
	}

	public mRTXViewBG(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mImageView = this;
		init(context);
	}

	public mRTXViewBG(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mContext = context;
		mImageView = this;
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
			File DFile = new File(cacheDir, "image1.jpg");

			  // Check if old_image1.jpg exists and load it
			if (oldFile.exists()) {
				Bitmap myBitmap = BitmapFactory.decodeFile(String.valueOf(oldFile));
				if (myBitmap == null) throw new IllegalStateException("old_image1.jpg ilegible");
				mImageView.setImageBitmap(myBitmap);
			} // Check if image1.jpg exists and load it
			else if (DFile.exists()) {
				Bitmap myBitmap = BitmapFactory.decodeFile(String.valueOf(DFile));
				if (myBitmap == null) throw new IllegalStateException("image1.jpg ilegible");
				mImageView.setImageBitmap(myBitmap);
			} else {
				// Load default image if neither exists
				mImageView.setImageResource(R.drawable.aaaaaaaaaa_rtx_login);
			}
		} catch (Exception e) {
			// Loading failed, load default image
			mImageView.setImageResource(R.drawable.aaaaaaaaaa_rtx_login);
		}
	}

}
