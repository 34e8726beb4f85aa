/*
 * Four public, unchecked integer edges of a rectangular region.
 */
package com.welrelio.camera.lib;

public class EyeROI {
	public int Left;
	public int Right;
	public int Top;
	public int Bottom;
}
