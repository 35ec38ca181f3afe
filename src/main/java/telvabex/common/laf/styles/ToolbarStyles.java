/*
 * Holds the Synth styles for a toolbar and its parts. The toolbar loads its handle icon once at
 * construction and paints its background as a top-to-bottom header gradient; the content gets
 * one-pixel insets, toolbar separators get a 6-pixel thickness, and the drag window keeps the
 * parent defaults.
 */
package telvabex.common.laf.styles;

import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

import telvabex.common.laf.CatDVColors;
import telvabex.common.laf.GraphicsUtils;

public class ToolbarStyles {

	public static class ToolBarStyle extends DefaultStyle {
		public ToolBarStyle() {
			ImageIcon icon= GraphicsUtils.getImage("toolbar_handle");
			setProperty("ToolBar.handleIcon", icon);
		}

		public SynthPainter getPainter(SynthContext context) {
			return new SynthPainter() {
				public void paintToolBarBackground(SynthContext context,
						 Graphics g, int x, int y, int w, int h) {
					
					// Draws on the graphics it was handed rather than on a copy, unlike the tab
					// and table painters.
					Graphics2D g2 = (Graphics2D) g;
					
					// The gradient spans the full height using the table header colours; the fill
					// leaves the last column, x+w-1, unpainted.
					g2.setPaint(new GradientPaint(x, y, CatDVColors.getHeaderGradientTop(), x, y + h, CatDVColors.getHeaderGradientBottom()));
					g2.fillRect(x, y, w-1, h);
					
					g2.setPaint(null);
				}
			};
		}
	}

	public static class ToolBarContentStyle extends DefaultStyle {
		public ToolBarContentStyle() {
			super(new Insets(1, 1, 1, 1));
		}

	}

	public static class ToolBarSeparatorStyle extends DefaultStyle {

		public ToolBarSeparatorStyle() {
	        // Six pixels is wider than the plain separator's 2, giving toolbar groups more space
	        // between them.
	        setProperty("Separator.thickness", 6);
	    }
	}

	public static class ToolBarDragWindowStyle extends DefaultStyle {

		public ToolBarDragWindowStyle() {
		}
	}
}
