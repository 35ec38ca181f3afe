/*
 * Holds the Synth styles for a slider and its parts: the slider itself keeps the parent defaults,
 * the track fills with the scroll track colour inside an outset border, and the thumb is drawn as
 * a centred image instead of painted shapes.
 */
package telvabex.common.laf.styles;

import java.awt.Graphics;

import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

import telvabex.common.laf.CatDVColors;
import telvabex.common.laf.GraphicsUtils;

public class SliderStyles {

    public static class SliderStyle extends DefaultStyle {
        public SliderStyle() {
		    super();
		}
	}

	public static class SliderTrackStyle extends DefaultStyle {
		public SliderTrackStyle() {
			super();
		}

		public SynthPainter getPainter(SynthContext context) {
			return new SynthPainter() {
				public void paintSliderTrackBackground(SynthContext context,
						 Graphics g, int x, int y, int w, int h, int orientation) {
					// Reuses the scroll bar track colour so slider tracks and scroll tracks match.
					g.setColor(CatDVColors.getScrollTrackBackground());
					g.fillRect(x, y, w, h);
				}
				
				public void paintSliderTrackBorder(SynthContext context,
						 Graphics g, int x, int y, int w, int h) {
					GraphicsUtils.drawOutsetRect(g, x, y, w, h);
				}
			};
		}
	}
	
	public static class SliderThumbStyle extends DefaultStyle {
		public SliderThumbStyle() {
		}
		public SynthPainter getPainter(SynthContext context) {
			return new SynthPainter() {
				public void paintSliderThumbBackground(SynthContext context,
                        Graphics g, int x, int y, int w, int h, int orientation) {
					// The same "arrow_north" image is used whatever the orientation value, centred
					// in the bounds Synth gives the thumb.
					GraphicsUtils.drawCentredImage(g, "arrow_north", x, y, w, h);
				}
			};
		}
	}
}
