/*
 * Checkbox style that picks the check icon from six preloaded images, one for each combination of
 * selected or not with disabled, focused or plain. Disabled wins over focus. The painter fills the
 * background only when the application set its own colour on the checkbox.
 */
package telvabex.common.laf.styles;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.synth.SynthConstants;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

import telvabex.common.laf.GraphicsUtils;

public class CheckboxStyle extends DefaultStyle
{

	/**
	 * Each style instance loads all six images once, when it is created, and the same icons are
	 * returned for every lookup.
	 */
	private ImageIcon checkboxOn = GraphicsUtils.getImage("checkbox_on");
	private ImageIcon checkboxOnFocussed = GraphicsUtils.getImage("checkbox_on_focus");
	private ImageIcon checkboxOnDisabled = GraphicsUtils.getImage("checkbox_on_disabled");
	private ImageIcon checkboxOff = GraphicsUtils.getImage("checkbox_off");
	private ImageIcon checkboxOffFocussed = GraphicsUtils.getImage("checkbox_off_focus");
	private ImageIcon checkboxOffDisabled = GraphicsUtils.getImage("checkbox_off_disabled");

	@Override
	public Object get(SynthContext context, Object key)
	{
		if (key.equals("CheckBox.icon"))
		{
			// Disabled is tested before focus, so a selected, disabled and focused checkbox gets
			// checkboxOnDisabled.
			if (isState(context, SynthConstants.DISABLED))
			{
				return (isState(context, SynthConstants.SELECTED)) ? checkboxOnDisabled
						: checkboxOffDisabled;
			}
			if (isState(context, SynthConstants.SELECTED))
			{
				// Focus is read from the component itself, not from the Synth state bits.
				return (context.getComponent().isFocusOwner()) ? checkboxOnFocussed : checkboxOn;
			}
			return (context.getComponent().isFocusOwner()) ? checkboxOffFocussed : checkboxOff;
		}
		// Any other key goes through the property, UIManager and Synth lookup chain in
		// DefaultStyle.
		return super.get(context, key);
	}

	@Override
	public SynthPainter getPainter(SynthContext context)
	{
		return new SynthPainter()
		{
			@Override
			public void paintCheckBoxBackground(SynthContext context, Graphics g, int x, int y, int w,
					int h)
			{
				JCheckBox checkBox = (JCheckBox) context.getComponent();
				Color background = checkBox.getBackground();
				// A ColorUIResource marks a look-and-feel default colour, which leaves the
				// background transparent; only a colour set explicitly by code is filled.
				if (background != null && !(background instanceof ColorUIResource))
				{
					g.setColor(background);
					g.fillRect(x, y, w, h);
				}
			}
		};
	}
}
