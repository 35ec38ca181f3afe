/*
 * Paints toggle buttons through the shared button drawing routine, tinting the button with a
 * selected colour while it is selected and leaving the border to the default Synth painter.
 */
package telvabex.common.laf.styles;

import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JToggleButton;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

import telvabex.common.laf.CatDVColors;
import telvabex.common.laf.GraphicsUtils;

public class ToggleButtonStyle extends DefaultStyle {
    
	public ToggleButtonStyle() {
		super(new Insets(2, 15, 4, 15));
	}
	
	public SynthPainter getPainter(SynthContext context) {
		return new SynthPainter() {
            @Override
			public void paintToggleButtonBackground(SynthContext context,
					 Graphics g, int x, int y, int w, int h) {

                JToggleButton b = (JToggleButton) context.getComponent();
				// A null tint makes an unselected toggle draw like a plain button; the cast means
				// this painter expects a JToggleButton and throws ClassCastException for any other
				// component.
				GraphicsUtils.drawButton(context, g, x, y, w, h, true,
						b.isSelected() ? CatDVColors.getToggleButtonSelectedTint() : null);
			}
			
            @Override
			public void paintToggleButtonBorder(SynthContext context,
					 Graphics g, int x, int y, int w, int h) {
				super.paintToggleButtonBorder(context, g, x, y, w, h);
			}
		};
	}
	
}
