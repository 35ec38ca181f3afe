/*
 * Static painting helpers for a Synth look and feel: gradient fills, nine-region scalable images,
 * bevelled inset and outset outlines, and a layered button face. Images are PNG classpath
 * resources that can be tinted per pixel and then handed to the nine-region drawing; every
 * drawRegionImage overload ends in the one taking an Image and its size. The drawButton overloads
 * work out focus and tint from the SynthContext state, then paint shadow, border, bevel and face
 * in that order on a copy of the Graphics. The other helpers set colour or paint directly on the
 * caller's Graphics.
 */
package telvabex.common.laf;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.plaf.synth.SynthConstants;
import javax.swing.plaf.synth.SynthContext;

import telvabex.common.laf.styles.DefaultStyle;

public class GraphicsUtils extends DefaultStyle {
	/**
	 * Draw a vertical gradient at the specified coordinates.
	 */
	public static void drawVerticalGradient(Graphics g, Color start,	Color end, int x, int y, int w, int h) {
		Graphics2D g2 = (Graphics2D)g;
		// The gradient runs from (x, y) to (x, y+h), so colour changes only down the rows: for
		// h=20 the top row gets start and row y+20 gets end.
		g2.setPaint(new GradientPaint(x, y, start, x, y+h, end));
		g2.fillRect(x, y, w, h);
		g2.setPaint(null);
	}
	
	/**
	 * Draw a horizontal gradient at the specified coordinates.
	 */
	public static void drawHorizGradient(Graphics g, Color start, Color end, int x, int y, int w, int h) {
		Graphics2D g2 = (Graphics2D)g;
		// Same as the vertical case, but the gradient axis runs from x to x+w, so colour changes
		// only across the columns.
		g2.setPaint(new GradientPaint(x, y, start, x+w, y, end));
		g2.fillRect(x, y, w, h);
		g2.setPaint(null);
	}
	
	/**
	 * Draw a tiled image.
	 */
	public static void drawRegionImage(Graphics g, TiledImage skinImage, int x, int y, int w, int h) {
		ImageIcon img;
		
		// With a tint colour the PNG is reloaded and recoloured pixel by pixel on every call;
		// without one the plain image is used.
		if (skinImage.tintColor != null)
			img = getTintedImage(skinImage.name, skinImage.tintColor);
		else
			img = getImage(skinImage.name);
		
		drawRegionImage(g,
						img.getImage(), img.getIconWidth(), img.getIconHeight(),
						skinImage.cornerWidth, skinImage.cornerHeight,
						x, y, w, h);
	}
	
	/**
	 * Draw a tiled image.
	 */
	public static void drawRegionImage(Graphics g,
									   String image,
									   int cornerWidth, int cornerHeight,
									   int x, int y, int w, int h) {
		
		ImageIcon img = getImage(image);
		
		drawRegionImage(g,
						img.getImage(), img.getIconWidth(), img.getIconHeight(),
						cornerWidth, cornerHeight,
						x, y, w, h);
	}
	
	/**
	 * Draw a tiled image.
	 */
	public static void drawRegionImage(Graphics g,
									   Image img, int imgWidth, int imgHeight,
									   int cornerWidth, int cornerHeight,
									   int x, int y, int w, int h) {

		// Nine-region drawing: corners are copied at their source size, the top and bottom edges
		// stretch horizontally, the side edges stretch vertically, and the centre stretches both
		// ways. For a 20x20 image with 5-pixel corners drawn at 100x40, source columns 5..15 of
		// the top edge fill destination x+5..x+95. Needs w at least 2*cornerWidth and h at least
		// 2*cornerHeight.
		g.drawImage(img, x, y, x+cornerWidth, y+cornerHeight, 0, 0, cornerWidth, cornerHeight, null);
		g.drawImage(img, x+cornerWidth, y, x+w-cornerWidth, y+cornerHeight, cornerWidth, 0, imgWidth-cornerWidth, cornerHeight, null);
		g.drawImage(img, x+w-cornerWidth, y, x+w, y+cornerHeight, imgWidth-cornerWidth, 0, imgWidth, cornerHeight, null);
		
		// Middle row: the source rows between the top and bottom corners are stretched to fill
		// h-2*cornerHeight.
		g.drawImage(img, x, y+cornerHeight, x+cornerWidth, y+h-cornerHeight, 0, cornerHeight, cornerWidth, imgHeight-cornerHeight, null);
		g.drawImage(img, x+cornerWidth, y+cornerHeight, x+w-cornerWidth, y+h-cornerHeight, cornerWidth, cornerHeight, imgWidth-cornerWidth, imgHeight-cornerHeight, null);
		g.drawImage(img, x+w-cornerWidth, y+cornerHeight, x+w, y+h-cornerHeight, imgWidth-cornerWidth, cornerHeight, imgWidth, imgHeight-cornerHeight, null);

		// Bottom row, taken from the last cornerHeight rows of the source image.
		g.drawImage(img, x, y+h-cornerHeight, x+cornerWidth, y+h, 0, imgHeight-cornerHeight, cornerWidth, imgHeight, null);
		g.drawImage(img, x+cornerWidth, y+h-cornerHeight, x+w-cornerWidth, y+h, cornerWidth, imgHeight-cornerHeight, imgWidth-cornerWidth, imgHeight, null);
		g.drawImage(img, x+w-cornerWidth, y+h-cornerHeight, x+w, y+h, imgWidth-cornerWidth, imgHeight-cornerHeight, imgWidth, imgHeight, null);
		
	}
	
	/**
	 * Draw an image centred in the specified area.
	 */
	public static void drawCentredImage(Graphics g, String image, int x, int y, int w, int h) {
		ImageIcon img = getImage(image);
		
		// Integer halving of the spare space: w=30 with a 15-pixel icon gives left = x+7. An icon
		// larger than the area gets a negative offset and overhangs both sides.
		int left = x + (w - img.getIconWidth()) / 2;
		int top = y + (h - img.getIconHeight()) / 2;
		
		g.drawImage(img.getImage(), left, top, null);
	}
	
	/**
	 * Draw an inset rectangle at the specified coordinates.
	 */
	public static void drawInsetRect(Graphics g, int x, int y, int w, int h) {
		// Shadow on the top and left with highlight on the bottom and right gives a sunken look;
		// drawOutsetRect swaps the two colours. The -1 offsets keep every line inside the w by h
		// box.
		g.setColor(CatDVColors.getControlShadow1());
		g.drawLine(x, y, x+w-1, y);
		g.drawLine(x, y, x, y+h-1);
		
		g.setColor(CatDVColors.getControlHighlite1());
		g.drawLine(x+w-1, y, x+w-1, y+h-1);
		g.drawLine(x, y+h-1, x+w-1, y+h-1);
	}
	
	/**
	 * Draw a horizontal or vertical inset line at the specified coordinates.
	 */
	public static void drawInsetLine(Graphics g, int x, int y, int w, int h) {
		// Orientation is chosen by comparing the sizes, and equal sizes take the vertical branch.
		// For w=100, h=2 the shadow goes on row y and the highlight on row y+1.
		if (w > h) {
			// horizontal line
			g.setColor(CatDVColors.getControlShadow1());
			g.drawLine(x, y, x+w-1, y);
			
			g.setColor(CatDVColors.getControlHighlite1());
			g.drawLine(x, y+h-1, x+w-1, y+h-1);
		}
		else {
			// vertical line
			g.setColor(CatDVColors.getControlShadow1());
			g.drawLine(x, y, x, y+h-1);
			
			g.setColor(CatDVColors.getControlHighlite1());
			g.drawLine(x+w-1, y, x+w-1, y+h-1);
		}
	}

	/**
	 * Draw an inset focus rectangle at the specified coordinates.
	 */
	public static void drawInsetFocusRect(Graphics g, int x, int y, int w, int h) {
		g.setColor(CatDVColors.getFocusBorderShadow());
		// drawRect with w-1, h-1 outlines exactly w by h pixels; the second ring, at x+1 with w-3,
		// sits one pixel inside it.
		g.drawRect(x, y, w-1, h-1);
		
		g.setColor(CatDVColors.getFocusBorder());
		g.drawRect(x+1, y+1, w-3, h-3);
	}
	
	/**
	 * Draw an outset rectangle at the specified coordinates.
	 */
	public static void drawOutsetRect(Graphics g, int x, int y, int w, int h) {
		g.setColor(CatDVColors.getControlHighlite1());
		g.drawLine(x, y, x+w-1, y);
		g.drawLine(x, y, x, y+h-1);
		
		g.setColor(CatDVColors.getControlShadow1());
		g.drawLine(x+w-1, y, x+w-1, y+h-1);
		g.drawLine(x, y+h-1, x+w-1, y+h-1);
	}
	
	/**
	 * Return the named image.
	 * @throws RuntimeException if image not found
	 */
	public static ImageIcon getImage(String name) {
		// The leading slash makes the path absolute from the classpath root. A new ImageIcon is
		// built on every call with no caching, and a missing resource throws with the full path in
		// the message.
		String imagePath = "/laf_images/" + name + ".png";
		URL imageURL = GraphicsUtils.class.getResource(imagePath);
		
		if (imageURL == null)
			throw new RuntimeException("Can't find image resource '" + imagePath + "'");
		
		return new ImageIcon(imageURL);
	}
	
	/**
	 * Return an image tinted with the specified colour.
	 */
	public static ImageIcon getTintedImage(String name, Color tintColor) {
		ImageIcon img = getImage(name);
		
		int w = img.getIconWidth();
		int h = img.getIconHeight();
		
		// Copying into an ARGB buffer makes each pixel readable and writable as a packed int,
		// whatever format the PNG had.
		BufferedImage imgBuffer = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = (Graphics2D)imgBuffer.getGraphics();
		g.drawImage(img.getImage(), 0, 0, null);
		g.dispose();
		
		for (int x=0; x<w; ++x) {
			for (int y=0; y<h; ++y) {
				int ARGB = imgBuffer.getRGB(x, y);
				
				int A = (ARGB >> 24) & 0xff;
				int R = (ARGB >> 16) & 0xff;
				int G = (ARGB >>  8) & 0xff;
				int B = (ARGB >>  0) & 0xff;
				
				// Each channel is scaled by tint channel/255 times tint alpha/100, since 25500 is
				// 255*100. Pure red tint at alpha 100 leaves R=100 at 100; at alpha 255 it gives
				// 255 after clamping, so alpha above 100 brightens. The product stays below 255³
				// and fits in an int. Source alpha is kept unchanged.
				R = Math.min(R * tintColor.getRed() * tintColor.getAlpha() / 25500, 255);
				G = Math.min(G * tintColor.getGreen() * tintColor.getAlpha() / 25500, 255);
				B = Math.min(B * tintColor.getBlue() * tintColor.getAlpha() / 25500, 255);
				
				ARGB = ( A << 24 ) | ( R << 16 ) | ( G << 8 ) | B;
				
				imgBuffer.setRGB(x, y, ARGB);
			}
		}
		
		return new ImageIcon(imgBuffer);
	}
	
	/**
	 * Draw a button according to the current state of the synth context.
	 */
	public static void drawButton(SynthContext context, Graphics g, int x, int y, int w, int h, boolean drawShadow) {
		drawButton(context, g, x, y, w, h, drawShadow, null);
	}
	
	/**
	 * Draw a button according to the current state of the synth context.
	 */
	public static void drawButton(SynthContext context, Graphics g, int x, int y, int w, int h, boolean drawShadow, Color tintColor) {
		// A default button counts as focused unless it is pressed, and any button with keyboard
		// focus counts as focused.
		boolean focussed = (isState(context, SynthConstants.DEFAULT) && !isState(context, SynthConstants.PRESSED)) || isState(context, SynthConstants.FOCUSED);
		
		drawButton(context, g, x, y, w, h, drawShadow, focussed, tintColor);
	}
	
	/**
	 * Forcibly draw a button according to the current state of the synth context
	 * and with forced focussed state. 
	 */
	public static void drawButton(SynthContext context, Graphics g, int x, int y, int w, int h, boolean drawShadow, boolean focussed, Color tintColor) {
		// The paint changes go to a copy that is disposed at the end, so they never reach the
		// caller's Graphics.
		Graphics2D g2 = (Graphics2D)g.create();
		
		boolean disabled = isState(context, SynthConstants.DISABLED);
		boolean tinted;
		// An explicit tint always applies. Otherwise tint applies only on mouse-over or press, and
		// the pressed tint wins when both states are set.
		if (tintColor != null) {
			tinted = true;
		}
		else {
			tinted = isState(context, SynthConstants.MOUSE_OVER) || isState(context, SynthConstants.PRESSED);
			if (isState(context, SynthConstants.PRESSED))
				tintColor = CatDVColors.getButtonPressedTint();
			else
				tintColor = CatDVColors.getButtonOverTint();
		}
		
		Color faceGradientTop = tinted ? CatDVColors.tintColor(CatDVColors.getButtonFaceGradientTop(), tintColor) : CatDVColors.getButtonFaceGradientTop();
		Color faceGradientBottom = tinted ? CatDVColors.tintColor(CatDVColors.getButtonFaceGradientBottom(), tintColor) : CatDVColors.getButtonFaceGradientBottom();
		Color bevelGradientTop = tinted ? CatDVColors.tintColor(CatDVColors.getButtonBevelGradientTop(), tintColor) : CatDVColors.getButtonBevelGradientTop();
		Color bevelGradientBottom = tinted ? CatDVColors.tintColor(CatDVColors.getButtonBevelGradientBottom(), tintColor) : CatDVColors.getButtonBevelGradientBottom();
		// Priority is focused, then disabled, then normal. The disabled block below replaces this
		// value anyway, so a disabled button never shows the focus colour.
		Color insetColor = focussed ? CatDVColors.getFocusBorder() : (disabled ? faceGradientBottom : CatDVColors.getButtonInsetColor());
		
		// Disabled buttons use fixed colours and skip the face fill, so the bevel gradient covers
		// the whole interior.
		if (disabled) {
			faceGradientTop = CatDVColors.getButtonBackgroundDisabled();
			faceGradientBottom = CatDVColors.getHeaderGradientBottom();
			bevelGradientTop = new Color(0x3e3e3e);
			bevelGradientBottom = new Color(0x2c2c2c);
			insetColor = CatDVColors.getButtonBorderDisabled();
		}
		
		// The shadow fills the full w by h box. Because the border only reaches w-2 and h-2, the
		// shadow shows as a one-pixel strip on the right and bottom.
		if (drawShadow && !disabled) {
			Color shadowGradientTop = CatDVColors.getButtonShadowGradientTop();
			Color shadowGradientBottom = CatDVColors.getButtonShadowGradientBottom();
			
			g2.setPaint(new GradientPaint(x, y, shadowGradientTop, x, y+h, shadowGradientBottom));
			g2.fillRect(x, y, w, h);
		}
		
		g2.setColor(insetColor);
		g2.drawRect(x, y, w-2, h-2);
		
		// Every layer's gradient spans y to y+h, so the layers line up vertically. For w=20 the
		// border covers columns 0..18, the bevel 1..17 and the face 2..16, which leaves a
		// one-pixel bevel ring.
		g2.setPaint(new GradientPaint(x, y, bevelGradientTop, x, y+h, bevelGradientBottom));
		g2.fillRect(x+1, y+1, w-3, h-3);
		
		if (!disabled) {
			g2.setPaint(new GradientPaint(x, y, faceGradientTop, x, y+h, faceGradientBottom));
			g2.fillRect(x+2, y+2, w-5, h-5);
		}
		
		g2.dispose();
	}
}
