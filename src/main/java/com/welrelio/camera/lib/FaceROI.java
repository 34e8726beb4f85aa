/*
 * Four public integer edges; faceDetect sets Right and Bottom one past the face.
 */
package com.welrelio.camera.lib;

public class FaceROI {
	public int Left;
	public int Right;
	public int Top;
	public int Bottom;
}
