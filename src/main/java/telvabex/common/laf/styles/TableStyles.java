/*
 * Gathers the Synth styles for tables: table-wide properties set in TableStyle's constructor, a
 * selected text background override, per-key overrides for the table named
 * "FileChooserDialog.table", and painters that draw header cells as vertical gradients with a
 * highlight and shadow pair on the right and a gridline along the bottom. get checks the component
 * name on every lookup, so the file chooser table shares the constructor's defaults except that it
 * shows no grid and, on macOS, uses 18-pixel rows instead of 16.
 */
package telvabex.common.laf.styles;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.plaf.DimensionUIResource;
import javax.swing.plaf.synth.ColorType;
import javax.swing.plaf.synth.SynthConstants;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthGraphicsUtils;
import javax.swing.plaf.synth.SynthPainter;

import telvabex.common.laf.CatDVColors;
import telvabex.util.Platform;
import telvabex.util.Util;

public class TableStyles {

    public static class TableStyle extends DefaultStyle {
		public TableStyle() {
		    super();
			// Renderers take the UI border but not the table's own colours.
			setProperty("Table.rendererUseUIBorder", true);
			setProperty("Table.rendererUseTableColors", false);
            setProperty("Table.gridColor", CatDVColors.getTableGridlines());
			setProperty("Table.showGrid", true);
			// Row height depends on the platform: 16 pixels on macOS, 20 elsewhere.
			setProperty("Table.rowHeight", Platform.isMacOS() ? 16 : 20);
			setProperty("Table.intercellSpacing", new DimensionUIResource(1, 1));
		}
		
		/**
		 * TODO: we may need to special-case rendering behaviour
		 */
		protected Color getColorForState(SynthContext context, ColorType type) {
			// Only the text background of selected cells is replaced; every other colour type and
			// state falls through to the parent.
			if (type == ColorType.TEXT_BACKGROUND && isState(context, SynthConstants.SELECTED)) {
				return CatDVColors.getSelectedTextBackground();
			}
			return super.getColorForState(context, type);
		}
	
		public Object get(SynthContext context, Object key) {
			// The name test comes before the key tests, so these overrides reach only the one
			// named table; every other table gets the constructor's values through the parent.
			if (Util.equals(context.getComponent().getName(), "FileChooserDialog.table")) {
				
				if (Platform.isMacOS() && key.equals("Table.rowHeight")) {
					return 18;
				}
				
				if (key.equals("Table.showGrid")) {
					return Boolean.FALSE;
				}
			}
			
			return super.get(context, key);
		}
	}
	
	public static class TableHeaderStyle extends DefaultStyle {
		public TableHeaderStyle() {
		    super();
		}
	}
	
	public static class TableHeaderCellStyle extends DefaultStyle {
		public TableHeaderCellStyle() {
			super(new Insets(4, 4, 4, 4));
		}

		public SynthPainter getPainter(SynthContext context) {
			return new SynthPainter() {
				public void paintLabelBackground(SynthContext context,
						 Graphics g, int x, int y, int w, int h) {
					Graphics2D g2 = (Graphics2D) g.create();

					boolean isPressed = isState(context, SynthConstants.PRESSED);
					// Pressing swaps the gradient ends, so a pressed header runs from the bottom
					// colour at its top to the top colour at its bottom.
					if (isPressed) {
						g2.setPaint(new GradientPaint(x, y,
                                CatDVColors.getHeaderGradientBottom(),
                                x, y + h, CatDVColors.getHeaderGradientTop()));
					} else {
						g2.setPaint(new GradientPaint(x, y,
								CatDVColors.getHeaderGradientTop(), x, y + h,
                                CatDVColors.getHeaderGradientBottom()));
					}
					
					// The fill stops one pixel short on the right, leaving column x+w-1 for the
					// highlight line that the border painter draws.
					g2.fillRect(x, y, w - 1, h);
					g2.dispose();
				}
				
				public void paintLabelBorder(SynthContext context, Graphics g, int x, int y,
						int w, int h) {
					// TODO: this code requires that the highlight be on the left.. need to ensure it works when
					// flipped to the right
	                g.setColor(CatDVColors.getControlHighlite1());
	                // The two rightmost columns form a highlight and shadow pair that separates
	                // one header cell from the next.
	                g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
	                g.setColor(CatDVColors.getControlShadow1());
	                g.drawLine(x + w - 2, y, x + w - 2, y + h - 1);
	                
	                g.setColor(CatDVColors.getTableGridlines());
	                // The bottom row uses the table gridline colour so the header joins the grid
	                // drawn beneath it.
	                g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
	                }
			};
		}
	}
	
	public static class TableCellStyle extends DefaultStyle {
		public TableCellStyle() {
			super(new Insets(24, 14, 14, 14));
		}
		
		public SynthGraphicsUtils getGraphicsUtils(SynthContext context) {
			return super.getGraphicsUtils(context);
		}
	}
}
