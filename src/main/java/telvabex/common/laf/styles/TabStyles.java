/*
 * Defines the Synth styles for a tabbed pane's parts, each painter drawing on a copy of the
 * graphics so its clip and paint don't carry back to Synth. Selected tabs get a highlight outline
 * and a gradient ending in the tab background colour, which the content area also fills with, so
 * the tab merges with the content below; unselected tabs reuse the button drawing, clipped short.
 * The tab area draws only a bottom line, and the content area draws a highlight on the left and
 * shadows on the right and bottom.
 */
package telvabex.common.laf.styles;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.plaf.synth.SynthConstants;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

import telvabex.common.laf.CatDVColors;
import telvabex.common.laf.GraphicsUtils;

public class TabStyles {

	public static class TabStyle extends DefaultStyle {
		public TabStyle() {
			super(new Insets(3, 8, 5, 8));
		}
		
		public SynthPainter getPainter(SynthContext context) {
			return new SynthPainter() {

				public void paintTabbedPaneTabBackground(SynthContext context,
						 Graphics g, int x, int y, int w, int h, int idx) {
					Graphics2D g2 = (Graphics2D) g.create();
					if (isState(context, SynthConstants.SELECTED)) {
						
						// draw a new rect around for the selected tab
						g2.setColor(CatDVColors.getControlHighlite2());
						// The outline starts one pixel in on the left and is h tall, so it covers
						// x+1 to x+w-3 and reaches row y+h, one row below the tab bounds.
						g2.drawRect(x+1, y, w-4, h);
						// fill with a gradient
						Color start = CatDVColors.getTabSelectedGradientTop();
						Color end = CatDVColors.getTabBackground();
						g2.setPaint(new GradientPaint(x, y, start, x, y + h, end));
						// The fill sits one pixel inside the outline on the left and top, covering
						// x+2 to x+w-4 and y+1 to y+h-1.
						g2.fillRect(x+2, y+1, w-5, h-1);
					} else {
						g2.clipRect(x, y, w, h-1);
						// The button is drawn 5 pixels taller than the tab and clipped one row
						// short, so its bottom edge falls outside the clip: a tab of height 20
						// shows rows 0 to 18 of a 25-high button.
						GraphicsUtils.drawButton(context, g2, x, y, w, h+5, false);
					}
					g2.dispose();
				}
			};
		}
	}
	
	public static class TabAreaStyle extends DefaultStyle {
		public TabAreaStyle() {
			super(new Insets(1, 6, 0, 1));
		}
		public SynthPainter getPainter(SynthContext context) {
			return new SynthPainter() {

				public void paintTabbedPaneTabAreaBackground(
						 SynthContext context, Graphics g, int x, int y,
						int w, int h) {
					Graphics2D g2 = (Graphics2D) g.create();
					g2.setColor(CatDVColors.getControlHighlite2());
					// Only the bottom row of the tab area is painted, as a single highlight line
					// at y+h-1; everything above stays unpainted.
					g2.drawLine(x, y+h-1, x+w-1, y+h-1);
					g2.dispose();
				}
			};
		}
	}
	
	public static class TabPaneStyle extends DefaultStyle {
		public TabPaneStyle() {
			super(new Insets(0, 0, 0, 0));
			// Turns off Synth's shift of the selected tab's label.
			setProperty("TabbedPane.nudgeSelectedLabel", false);
		}
	}
	
	public static class TabContenStyle extends DefaultStyle {
		public TabContenStyle() {
			super(new Insets(8, 10, 8, 10));
		}
		
		public SynthPainter getPainter(SynthContext context) {
			return new SynthPainter() {
				public void paintTabbedPaneContentBackground(
						 SynthContext context, Graphics g, int x, int y,
						int w, int h) {
					Graphics2D g2 = (Graphics2D) g.create();
					g2.setColor(CatDVColors.getControlHighlite2());
					
					// Left edge is highlight while the right and bottom edges below are shadow.
					g2.drawLine(x, y, x, y+h-1);
					
					g2.setColor(CatDVColors.getControlShadow2());
					g2.drawLine(x+w-1, y, x+w-1, y+h-1);
					g2.drawLine(x, y+h-1, x+w-1, y+h-1);
					g2.setColor(CatDVColors.getTabBackground());
					// The fill covers x+1 to x+w-3 and stops above the bottom row, so the left
					// highlight and both shadow lines stay visible and column x+w-2 is left
					// unpainted.
					g2.fillRect(x+1, y, w-3, h-1);
					g2.dispose();
				}
			};
		}
	}
}
