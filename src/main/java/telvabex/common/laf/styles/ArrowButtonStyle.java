/*
 * Supplies the Synth style for arrow buttons: fixed insets, a 14 by 14 scroll bar button size, and
 * a painter that centres an arrow image chosen by the direction. An arrow inside a combo box gets
 * the combo arrow image instead, picked by whether the combo box is enabled. A scroll bar with
 * nothing to scroll gets no arrow at all.
 */
package telvabex.common.laf.styles;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JScrollBar;
import javax.swing.SwingConstants;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

import telvabex.common.laf.GraphicsUtils;

public class ArrowButtonStyle extends DefaultStyle
{

	public ArrowButtonStyle()
	{
		super(new Insets(2, 2, 2, 32));
		setProperty("ScrollBar.buttonSize", new Dimension(14, 14));
	}

	public SynthPainter getPainter(SynthContext context)
	{
		return new SynthPainter()
		{
			public void paintArrowButtonForeground(SynthContext context, Graphics g, int x, int y, int w,
					int h, int direction)
			{
				Component parent = context.getComponent().getParent();
				if (parent instanceof JComboBox)
				{
					// Special case for the combo box
					if (parent.isEnabled())
						GraphicsUtils.drawCentredImage(g, "combo_arrow", x, y, w, h);
					else
						GraphicsUtils.drawCentredImage(g, "combo_arrow_disabled", x, y, w, h);
					// Returning here keeps the direction switch below from also drawing a compass
					// arrow over the combo arrow.
					return;
				}
				if (parent instanceof JScrollBar)
				{
					JScrollBar sb = (JScrollBar) parent;
					// Scrollable range minus the visible part, e.g. maximum 100, minimum 0,
					// visible 100 gives 0, so the arrow is left blank.
					int amount = sb.getMaximum() - sb.getMinimum() - sb.getVisibleAmount();
					boolean nothingToScroll = amount <= 0;
					if (nothingToScroll)
						return;
				}

				// A direction other than the four compass constants draws nothing.
				switch (direction)
				{
					case SwingConstants.NORTH:
						GraphicsUtils.drawCentredImage(g, "arrow_north", x, y, w, h);
						break;
					case SwingConstants.SOUTH:
						GraphicsUtils.drawCentredImage(g, "arrow_south", x, y, w, h);
						break;
					case SwingConstants.EAST:
						GraphicsUtils.drawCentredImage(g, "arrow_east", x, y, w, h);
						break;
					case SwingConstants.WEST:
						GraphicsUtils.drawCentredImage(g, "arrow_west", x, y, w, h);
						break;
				}
			}
		};
	}
}
