package telvabex.common.laf;

import java.awt.Color;

/**
 * An image divided into nine regions which 
 * may be tiled to draw a scalable image.
 */
public class TiledImage
{
	/**
	 * The resource name passed to GraphicsUtils.getImage.
	 */
	public String name;
	/**
	 * Corner sizes are in pixels. They are used unscaled in both the source image and the drawn
	 * area.
	 */
	public int cornerWidth;
	public int cornerHeight;
	/**
	 * A null value means the image is drawn untinted.
	 */
	public Color tintColor;
	
	/**
	 * Create a new TiledImage.
	 */
	public TiledImage(String name, int cornerWidth, int cornerHeight) {
		this.name = name;
		this.cornerWidth = cornerWidth;
		this.cornerHeight = cornerHeight;
	}
	
	/**
	 * Create a new TiledImage tinted with a specified colour.
	 */
	public TiledImage(String name, int cornerWidth, int cornerHeight, Color tintColor) {
		this.name = name;
		this.cornerWidth = cornerWidth;
		this.cornerHeight = cornerHeight;
		this.tintColor = tintColor;
	}
}
