/*
 * Styles tooltips with the application tooltip colours: getColorForState answers background,
 * foreground and text foreground from the shared palette, the painter fills the background and
 * draws no border, and isOpaque always reports true so Synth treats the tip as opaque.
 */
package telvabex.common.laf.styles;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.plaf.synth.ColorType;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

import telvabex.common.laf.CatDVColors;

public class TooltipStyle extends DefaultStyle {

    public TooltipStyle() {
		super(new Insets(2, 2, 2, 2));
	}

	protected Color getColorForState(SynthContext context, ColorType type) {
		// Colour types other than background, foreground and text foreground fall through to the
		// parent.
		if (type == ColorType.BACKGROUND) {
			return CatDVColors.getTooltipBackground();
		} else if (type == ColorType.FOREGROUND || type == ColorType.TEXT_FOREGROUND) {
			return CatDVColors.getTooltipTextColor();
		}
		return super.getColorForState(context, type);
	}

	public SynthPainter getPainter(SynthContext context) {
		return new SynthPainter() {
			public void paintToolTipBackground(SynthContext context,
					 Graphics g, int x, int y, int w, int h) {
				Graphics2D g2 = (Graphics2D) g.create();
				g2.setColor(CatDVColors.getTooltipBackground());
				// The fill stops one pixel short on the right and bottom.
				g2.fillRect(x, y, w-1, h-1);
				g2.dispose();
			}
			
			public void paintToolTipBorder(SynthContext context,
					 Graphics g, int x, int y, int w, int h) {
				// no border is painted
			}
		};
	}

    public boolean isOpaque(SynthContext ctx) {
        return true;
    }
	
}
