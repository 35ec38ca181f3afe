package telvabex.common.laf.styles;

import java.awt.Graphics;

import javax.swing.JSplitPane;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

import telvabex.common.laf.CatDVColors;
import telvabex.common.laf.GraphicsUtils;

/**
 * Style of a split pane's divider: a raised bar shaded across its width.
 */
public class SplitterPaneStyle extends DefaultStyle
{
	public SynthPainter getPainter(SynthContext context)
	{
		return new SynthPainter()
		{
			@Override
			public void paintSplitPaneDividerBackground(SynthContext context, Graphics g, int x, int y, int w, int h,
					int orientation)
			{
				// a side-by-side split has an upright divider, shaded left to right
				if (orientation == JSplitPane.HORIZONTAL_SPLIT)
					GraphicsUtils.drawHorizGradient(g, CatDVColors.getHeaderGradientTop(),
							CatDVColors.getHeaderGradientBottom(), x, y, w, h);
				else
					GraphicsUtils.drawVerticalGradient(g, CatDVColors.getHeaderGradientTop(),
							CatDVColors.getHeaderGradientBottom(), x, y, w, h);
				GraphicsUtils.drawOutsetRect(g, x, y, w, h);
			}
		};
	}
}
