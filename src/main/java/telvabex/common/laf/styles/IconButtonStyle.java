package telvabex.common.laf.styles;

import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.plaf.synth.SynthConstants;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

import telvabex.common.laf.GraphicsUtils;

/**
 * Style of any button that shows an icon, such as a tool bar button: small insets, and a button
 * face only while the mouse is over it, while pressed or while selected.
 */
public class IconButtonStyle extends DefaultStyle
{
	public IconButtonStyle()
	{
		super(new Insets(3, 4, 3, 4));
		setProperty("Button.iconTextGap", 4);
	}

	public SynthPainter getPainter(SynthContext context)
	{
		return new SynthPainter()
		{
			@Override
			public void paintButtonBackground(SynthContext context, Graphics g, int x, int y, int w, int h)
			{
				paintFace(context, g, x, y, w, h);
			}

			@Override
			public void paintToggleButtonBackground(SynthContext context, Graphics g, int x, int y, int w, int h)
			{
				paintFace(context, g, x, y, w, h);
			}
		};
	}

	private static void paintFace(SynthContext context, Graphics g, int x, int y, int w, int h)
	{
		if (isState(context, SynthConstants.MOUSE_OVER | SynthConstants.PRESSED | SynthConstants.SELECTED))
			GraphicsUtils.drawButton(context, g, x, y, w, h, false);
	}
}
