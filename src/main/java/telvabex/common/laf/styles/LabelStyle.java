/*
 * Label style whose state colours are the label foreground for every colour type except the two
 * background types, which get the window background.
 */
package telvabex.common.laf.styles;

import java.awt.Color;

import javax.swing.plaf.synth.ColorType;
import javax.swing.plaf.synth.SynthContext;

import telvabex.common.laf.CatDVColors;

public class LabelStyle extends DefaultStyle
{
	@Override
	protected Color getColorForState(SynthContext context, ColorType type)
	{
		if (type != ColorType.BACKGROUND && type != ColorType.TEXT_BACKGROUND)
			return CatDVColors.getLabelForeground();
		else
			return CatDVColors.getWindowBackground();
	}
}
