/*
 * Turns a YUV420sp camera frame into an 8-bit single-channel gray OpenCV Mat, using the width and
 * height given to setEnvironment, which must be called before convertYuvToGray. Each conversion
 * frees and reallocates the two Mats this object owns, so a returned Mat holds valid data only
 * until the next conversion or release.
 */
package com.welrelio.camera.lib;

import android.util.Log;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class ColorConverter {

	private static final String TAG = "com.welrelio.camera.lib.ColorConverter";
	
	private int mImageWidth = 0;
	private int mImageHeight = 0;
	
	private Mat mYUVMat = null;
	private Mat mGrayMat = null;
	
	public ColorConverter() {
	}
	
	public void setEnvironment(int width, int height) {
		mImageWidth = width;
		mImageHeight = height;
	}

	public Mat convertYuvToGray(byte[] yuv420sp) {
		
		// YUV420sp holds a full-size Y plane followed by a half-size interleaved UV plane
		int matHeight = mImageHeight + (int)(mImageHeight * 0.5);
		
		// Freeing the previous frame's native buffer first stops repeated calls from leaking
		// memory.
		if (null != mYUVMat)
			mYUVMat.release();
		
		mYUVMat = new Mat(matHeight, mImageWidth, CvType.CV_8UC1);
		mYUVMat.put(0, 0, yuv420sp);
		
		if (null != mGrayMat)
			mGrayMat.release();
		
		// cvtColor resizes this destination to the Y plane's size, mImageHeight rows by
		// mImageWidth columns.
		mGrayMat = new Mat(matHeight, mImageWidth, CvType.CV_8UC1);
		Imgproc.cvtColor(mYUVMat, mGrayMat, Imgproc.COLOR_YUV420sp2GRAY, 0);
		
		Log.d(TAG, "image converted successfully");
		
		return mGrayMat;
	}
	
	/**
	 * The fields keep the released Mats, so a later conversion releases them again before
	 * reallocating.
	 */
	public void release() {
		if (null != mYUVMat)
			mYUVMat.release();
		
		if (null != mGrayMat)
			mGrayMat.release();
	}
}
