/*
 * Paints separators as an inset line through the shared graphics helper, with the thickness
 * property set to 2 pixels.
 */
package telvabex.common.laf.styles;

import java.awt.Graphics;

import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

import telvabex.common.laf.GraphicsUtils;

/**
 * Separator style, drawn as an inset line.
 */
public class SeparatorStyle extends DefaultStyle {
    public SeparatorStyle() {
		setProperty("Separator.thickness", 2);
	}
	
	public SynthPainter getPainter(SynthContext context) {
		return new SynthPainter() {
			public void paintSeparatorBackground(SynthContext context,
					Graphics g, int x, int y, int w, int h, int orientation) {
                // Orientation is not consulted, so the same call covers horizontal and vertical
                // separators and any difference is left to how the helper uses w and h.
                GraphicsUtils.drawInsetLine(g, x, y, w, h);
			}
		};
	}
}
