/*
 * Callback receiving status text, a progress count against a total, and an image.
 */
package telvabex.util;

import java.awt.Image;

public interface ProgressListener {
	public boolean setProgress(String status,int progress,int total);
	public void setProgressImage(Image image);
}
