/*
 * Detects frontal faces in YUV420sp camera frames using an OpenCV cascade classifier, and keeps
 * the found rectangles so they can be read by index. init starts loading OpenCV asynchronously and
 * sets up the ColorConverter. When the loader reports success, onManagerConnected marks the
 * library ready and builds the classifier from a bundled resource. faceDetect(byte[], int) then
 * converts each frame to gray, runs detection and returns the face count. After that, getFaceROI
 * reads the stored results.
 */
package com.welrelio.camera.lib;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.objdetect.CascadeClassifier;
import org.opencv.objdetect.Objdetect;

public class FaceDetector extends BaseLoaderCallback {

	private static final String TAG = "com.welrelio.camera.lib.FaceDetection";
	
	/**
	 * This is the minimum face side as a fraction of frame height; a gray Mat with 480 rows gives
	 * round(480 * 0.2) = 96 pixels.
	 */
	private static final float FACE_SIZE = 0.2f;
	
	private static final int SUCCESS = 1;
	private static final int FAIL = 0;
	
	private Context mContext = null;
	private File mCascadeFile;
	private CascadeClassifier mJavaDetector;
	
	// classifier parameters
	private float mRelativeFaceSize = 0;
	/**
	 * This is set once from the first frame's row count and then kept. Zero means it is not yet
	 * set, and it stays zero while rounding gives zero.
	 */
	private int mAbsoluteFaceSize = 0;
	
	private int mPreviewWidth = 0;
	private int mPreviewHeight = 0;
	
	private ArrayList<FaceROI> mFaceROIArrays = null;
	
	private ColorConverter mColorConverter = null;
	private boolean mOpenCVInitialized = false;

	public FaceDetector(Context context) {
		super(context);
		mContext = context;
		
		// initialize Face detection size
		mRelativeFaceSize = FACE_SIZE;
	}
	
	public int init(int width, int height, int cameraDirection) {
			
		// initAsync only starts loading, so returning SUCCESS does not mean OpenCV is ready;
		// readiness arrives later through onManagerConnected.
		if (false == OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_2_4_5, mContext, this)) {
			Log.e(TAG, "Cannot connect to OpenCV Manager" );
			return FAIL;
		}

		mPreviewWidth = width;
		mPreviewHeight = height;
		
		mColorConverter = new ColorConverter();				
		mColorConverter.setEnvironment(mPreviewWidth, mPreviewHeight);
			
		return SUCCESS;
	}
	
	/**
	 * CascadeClassifier loads from a file path, so the raw resource is copied to a private app
	 * directory in 4096-byte chunks first. An empty classifier leaves mJavaDetector null but still
	 * returns true; only an IOException returns false.
	 */
	private boolean initFaceDetector() {
		
    	try {
            InputStream is = mContext.getResources().openRawResource(R.raw.lbpcascade_frontalface);
            File cascadeDir = mContext.getDir("cascade", Context.MODE_PRIVATE);
            mCascadeFile = new File(cascadeDir, "lbpcascade_frontalface.xml");
            FileOutputStream os = new FileOutputStream(mCascadeFile);

            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                os.write(buffer, 0, bytesRead);
            }
            
            is.close();
            os.close();

            mJavaDetector = new CascadeClassifier(mCascadeFile.getAbsolutePath());
            if (mJavaDetector.empty()) {
                Log.e(TAG, "Failed to load cascade classifier");
                mJavaDetector = null;
            } else
                Log.i(TAG, "Loaded cascade classifier from " + mCascadeFile.getAbsolutePath());
            
            cascadeDir.delete();
            
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "Failed to load cascade. Exception thrown: " + e);
            return false;
        }    	
        
        return true;
    }

	
	public int release() {
		if (null != mColorConverter)
			mColorConverter.release();
		return SUCCESS;
	}

	/**
	 * Returns true only when the classifier is loaded and finds at least one face; only then are
	 * the previous results replaced.
	 */
	public boolean faceDetect(Mat mat) {
		
		// used for Face Detection
		if (mAbsoluteFaceSize == 0) {
			int height = mat.rows();
			if (Math.round(height * mRelativeFaceSize) > 0) {
				mAbsoluteFaceSize = Math.round(height * mRelativeFaceSize);
			}
		}

		// the classifier is not loaded properly, stop detection
		if (null == mJavaDetector)
			return false;
		
		MatOfRect faces = new MatOfRect();
		
		 // Scale step 1.1, minNeighbors 2. The empty max Size sets no upper limit.
		 mJavaDetector.detectMultiScale(mat, faces, 1.1, 2, Objdetect.CASCADE_SCALE_IMAGE, new Size(mAbsoluteFaceSize, mAbsoluteFaceSize), new Size());
		 
		 // The rectangles are copied into a Java array, so the native MatOfRect can be released
		 // right away.
		 Rect[] cvFacesArray = faces.toArray();
		 faces.release();
		 
		 if (cvFacesArray.length == 0)
			 return false;
		 
		 // reset faceROI array list first
		 if (null == mFaceROIArrays)
			 mFaceROIArrays = new ArrayList<FaceROI>();
		 else
			 mFaceROIArrays.clear();
		 
		 // convert coordinates to FaceROI structure
		 for(int i = 0; i < cvFacesArray.length; ++i) {
			FaceROI faceROI = new FaceROI();
		 	 
			faceROI.Left = cvFacesArray[i].x;
			faceROI.Top = cvFacesArray[i].y;
			// Right and Bottom lie one past the last pixel: a rect at x 10 with width 50 gives
			// Left 10 and Right 60.
			faceROI.Right = cvFacesArray[i].x + cvFacesArray[i].width;
			faceROI.Bottom = cvFacesArray[i].y + cvFacesArray[i].height;
			 
			mFaceROIArrays.add(faceROI);
		 }
				 		
		return true;
	}
	
	/**
	 * Returns -1 before OpenCV is ready, -2 if conversion gives null, and otherwise the face
	 * count, which is 0 when nothing is found or no classifier is loaded.
	 */
	public int faceDetect(byte[] yuv420sp, int angle) {
		
		if (false == mOpenCVInitialized) {
			Log.e(TAG, "fail to initialize OpenCV library");
			return -1;
		}
		
		int facesNum = 0;
		boolean result = false; 
		
		// TODO rotate angle
		Mat grayImageMat = mColorConverter.convertYuvToGray(yuv420sp);
		
		if (null != grayImageMat)
			result = faceDetect(grayImageMat);
		else {
			Log.e(TAG, "fail to convert yuv420 image to gray image");
			return -2;
		}

		// A false result leaves earlier entries in the list, so the count is forced to zero rather
		// than read from the list.
		if (null != mFaceROIArrays && true == result)
			facesNum = mFaceROIArrays.size();
		else
			facesNum = 0;
		
		return facesNum;
	}
	
	/**
	 * index must be below the last nonzero count returned; the list is null until a face has been
	 * found once.
	 */
	public FaceROI getFaceROI(int index) {
		
		return mFaceROIArrays.get(index);
	}

	public boolean getLibraryState() {
		return mOpenCVInitialized;
	}
	
	/**
	 * The ready flag is set before the cascade loads, so if that load fails, frames still pass the
	 * -1 check and return 0. Any other status goes to the base class.
	 */
	@Override
	public void onManagerConnected(int status) {
		switch (status) {
		case LoaderCallbackInterface.SUCCESS:
		{
			Log.i(TAG, "OpenCV loaded successfully");
			
			mOpenCVInitialized = true;
			initFaceDetector();
		} break;
		default:
		{
			super.onManagerConnected(status);
		} break;
		}
	}
}
