/*
 * Button style whose insets and background depend on the kind of button. Tab buttons are those
 * with a "TabButton.selected" client property: a selected tab gets a gradient fill and an
 * unselected one a standard button drawing. Other buttons outside a toolbar get a standard button
 * drawing. Toolbar buttons are painted only while the mouse is over them.
 */
package telvabex.common.laf.styles;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.plaf.synth.SynthConstants;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

import telvabex.common.laf.CatDVColors;
import telvabex.common.laf.GraphicsUtils;
import telvabex.util.SmallButton;

public class ButtonStyle extends DefaultStyle
{

	public ButtonStyle()
	{
		super(new Insets(2, 15, 4, 15));
		setProperty("Button.margin", new Insets(2, 2, 2, 2));
		setProperty("Button.iconTextGap", 2);
	}

	@Override
	public Insets getInsets(SynthContext context, Insets insets)
	{
		JComponent comp = context.getComponent();
		// SmallButton is tested first, so a SmallButton that also carries the tab property still
		// gets the small insets.
		if (comp instanceof SmallButton)
			return new Insets(3, 4, 5, 7);
		else if (comp.getClientProperty("TabButton.selected") != null)
			return new Insets(0, 8, 0, 8);
		else
			return super.getInsets(context, insets);
	}

	public SynthPainter getPainter(SynthContext context)
	{
		return new SynthPainter()
		{
			@Override
			public void paintButtonBackground(SynthContext context, Graphics g, int x, int y, int w, int h)
			{
				if (context.getComponent().getClientProperty("TabButton.selected") != null)
				{
					// The property is cast to Boolean, so any value stored under this key must be
					// a Boolean.
					boolean selected = (Boolean) context.getComponent().getClientProperty("TabButton.selected");
					if (selected)
					{
						Graphics2D g2 = (Graphics2D) g.create();
						Color gradientTop = CatDVColors.getTabSelectedGradientTop();
						Color gradientBottom = CatDVColors.getTabBackground();
						g2.setPaint(new GradientPaint(x, y, gradientTop, x, y + h, gradientBottom));
						// The fill stops two pixels short of the right edge.
						g2.fillRect(x, y, w - 2, h);
						g2.dispose();
					}
					else
					{
						// Passing a height five pixels larger than the area makes the unselected
						// tab's drawing extend below its visible bounds.
						GraphicsUtils.drawButton(context, g, x, y, w, h + 5, false);
					}
				}
				else if (!(context.getComponent().getParent() instanceof JToolBar))
				{
					GraphicsUtils.drawButton(context, g, x, y, w, h, true);
				}
				else
				{
					// Toolbar buttons paint no background unless hovered, so they show the toolbar
					// behind them.
					if ((context.getComponentState() & SynthConstants.MOUSE_OVER) != 0)
					{
						Graphics2D g2 = (Graphics2D) g.create();
						g2.setPaint(new GradientPaint(x, y,
								CatDVColors.tintColor(CatDVColors.getHeaderGradientTop()), x, y + h,
								CatDVColors.tintColor(CatDVColors.getHeaderGradientBottom())));
						g2.fillRect(x, y, w - 1, h);
						g2.dispose();
					}
				}
			}
		};
	}
}
