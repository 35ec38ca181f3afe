/*
 * Groups the Synth styles for the parts of a scroll bar and for the scroll pane as static nested
 * classes. The bar paints a flat track colour inside an outset border, the thumb fills itself with
 * a gradient one pixel in from its edges across its thickness, and the pane paints its own
 * background inside an inset border. All four use one-pixel insets, which leave room for those
 * one-pixel borders.
 */
package telvabex.common.laf.styles;

import java.awt.Adjustable;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

import telvabex.common.laf.CatDVColors;
import telvabex.common.laf.GraphicsUtils;

public class ScrollbarStyles {

	public static class ScrollBarStyle extends DefaultStyle {

		public ScrollBarStyle() {
			super(new Insets(1, 1, 1, 1));
			setProperty("ScrollBar.squareButtons", false);
			// The thumb height and the 14 by 14 minimum thumb size agree, so a thumb is never
			// drawn thinner or shorter than 14 pixels.
			setProperty("ScrollBar.thumbHeight", 14);
            setProperty("ScrollBar.minimumThumbSize", new Dimension(14, 14));
		}

		public SynthPainter getPainter(SynthContext context) {
            return new SynthPainter() {
				public void paintScrollBarBackground(SynthContext context,
						 Graphics g, int x, int y, int w, int h) {
					g.setColor(CatDVColors.getScrollTrackBackground());
					g.fillRect(x, y, w, h);
				}
				
				public void paintScrollBarBorder(SynthContext context,
						 Graphics g, int x, int y, int w, int h) {
					GraphicsUtils.drawOutsetRect(g, x, y, w, h);
				}
			};
		}
	}

	public static class ScrollBarTrackStyle extends DefaultStyle {
		public ScrollBarTrackStyle() {
		    super(new Insets(1, 1, 1, 1));
		}
	}
	
	public static class ScrollBarThumbStyle extends DefaultStyle {
		public ScrollBarThumbStyle() {
			super(new Insets(1, 1, 1, 1));
		}
		
		public SynthPainter getPainter(SynthContext context) {
			return new SynthPainter() {
				
				public void paintScrollBarThumbBackground(SynthContext context,
                        Graphics g, int x, int y, int w, int h, int orientation) {
				    // Skips an empty thumb; with h of 0 the horizontal branch would otherwise pass
				    // a gradient height of -2.
				    if (w > 0 && h > 0) {
						// a horizontal thumb gets a top-to-bottom gradient and vice versa
						if (orientation == Adjustable.HORIZONTAL) {
						    // Shrinks the gradient by one pixel on each side across the thickness:
						    // a 14-high horizontal thumb at y 0 is filled from y 1 with height 12,
						    // leaving a one-pixel strip of track above and below.
						    GraphicsUtils.drawVerticalGradient(g,
						            CatDVColors.getScrollThumbGradientStart(),
						            CatDVColors.getScrollThumbGradientEnd(),
						            x, y + 1, w, h - 2);
						} else {
						    // Same rule turned sideways: a 14-wide vertical thumb at x 0 is filled
						    // from x 1 with width 12.
						    GraphicsUtils.drawHorizGradient(g,
						            CatDVColors.getScrollThumbGradientStart(),
						            CatDVColors.getScrollThumbGradientEnd(),
						            x + 1, y, w - 2, h);
						}
					}
				}
			};
		}
	}

	public static class ScrollPaneStyle extends DefaultStyle {
        public ScrollPaneStyle() {
		    super(new Insets(1, 1, 1, 1));
		}

	    public SynthPainter getPainter(SynthContext context) {
            return new SynthPainter() {
				public void paintScrollPaneBackground(SynthContext context,
						 Graphics g, int x, int y, int w, int h) {
					g.setColor(CatDVColors.getScrollPaneBackground());
					g.fillRect(x, y, w, h);
				}
				
				public void paintScrollPaneBorder(SynthContext context,
						 Graphics g, int x, int y, int w, int h) {
					// The pane's border is inset while the bar's border is outset, so the bar
					// reads as raised inside a sunken pane.
					GraphicsUtils.drawInsetRect(g, x, y, w, h);
				}
			};
		}
	}
}
