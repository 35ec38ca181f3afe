/*
 * Two Synth styles for trees. TreeStyle sets the Tree.rowHeight property to 19 on macOS and 18
 * elsewhere. TreeCellStyle reports cells as opaque and gives selected cells the CatDVColors
 * selected-text background. Every other state and colour type goes to DefaultStyle.
 */
package telvabex.common.laf.styles;

import java.awt.Color;

import javax.swing.plaf.synth.ColorType;
import javax.swing.plaf.synth.SynthConstants;
import javax.swing.plaf.synth.SynthContext;

import telvabex.common.laf.CatDVColors;
import telvabex.util.Platform;

public class TreeStyles {
	
	public static class TreeStyle extends DefaultStyle {
		public TreeStyle() {
    		// Row height (for calculating tree layout)
    		setProperty("Tree.rowHeight", Platform.isMacOS() ? 19 : 18);
    	}
	}
	
	public static class TreeCellStyle extends DefaultStyle {
		@Override
		public boolean isOpaque(SynthContext context) {
			// Returns true for every state, so the cell background, including the selection colour
			// below, is filled rather than left to the tree behind.
			return true;
		}
		
		@Override
		protected Color getColorForState(SynthContext context, ColorType type) {
			// Selected rows use the selected text background colour
			if (type == ColorType.BACKGROUND && isState(context, SynthConstants.SELECTED)) {
				return CatDVColors.getSelectedTextBackground();
			}
			return super.getColorForState(context, type);
		}
	}
}
