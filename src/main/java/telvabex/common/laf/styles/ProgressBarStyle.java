/*
 * Supplies the Synth style for progress bars: fixed insets and size hints set once in the
 * constructor, plus a painter that fills the track with the field background, draws an inset
 * border and fills the progress part with the scroll thumb gradient colours. Synth calls the three
 * painter methods with bounds it computes, and the painter keeps no state of its own.
 */
package telvabex.common.laf.styles;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.SwingConstants;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

import telvabex.common.laf.CatDVColors;
import telvabex.common.laf.GraphicsUtils;

public class ProgressBarStyle extends DefaultStyle {

	public ProgressBarStyle() {
		super(new Insets(1, 1, 2, 2));
		setProperty("ProgressBar.progressPadding", 1);
        // Size hints are width by height, so the vertical hint is the transpose of the horizontal
        // one: 16 wide and 146 tall against 146 wide and 16 tall.
        setProperty("ProgressBar.vertictalSize", new Dimension(16, 146));
        setProperty("ProgressBar.horizontalSize", new Dimension(146, 16));
	}

	public SynthPainter getPainter(SynthContext context) {
		return new SynthPainter() {
			@Override
			public void paintProgressBarBackground(SynthContext context,
					 Graphics g, int x, int y, int w, int h) {
				g.setColor(CatDVColors.getFieldBackground());
				g.fillRect(x, y, w, h);
			}
			
			@Override
			public void paintProgressBarBorder(SynthContext context,
					 Graphics g, int x, int y, int w, int h) {
				GraphicsUtils.drawInsetRect(g, x, y, w, h);
			}
			
		   @Override
			public void paintProgressBarForeground(SynthContext context,
					 Graphics g, int x, int y, int w, int h, int orientation) {
				
				// a horizontal bar gets a top-to-bottom gradient and vice versa
				if (orientation == SwingConstants.HORIZONTAL) {
					
					// Orientation picks the gradient direction across the bar's thickness rather
					// than along its length, so the filled part keeps the same shading however far
					// it has grown.
					GraphicsUtils.drawVerticalGradient(g,
							CatDVColors.getScrollThumbGradientStart(),
							CatDVColors.getScrollThumbGradientEnd(),
							x, y, w, h);
				} else {
					
					GraphicsUtils.drawHorizGradient(g,
							CatDVColors.getScrollThumbGradientStart(),
							CatDVColors.getScrollThumbGradientEnd(),
							x, y, w, h);
				}
				
			}
		};
	}
}
