/*
 * Picks the radio button icon on every lookup from six images loaded once per style instance,
 * answering only the "RadioButton.icon" key and handing every other key to the parent style.
 */
package telvabex.common.laf.styles;

import javax.swing.ImageIcon;
import javax.swing.plaf.synth.SynthConstants;
import javax.swing.plaf.synth.SynthContext;

import telvabex.common.laf.GraphicsUtils;

public class RadioButtonStyle extends DefaultStyle {
    private ImageIcon radioOn = GraphicsUtils.getImage("radio_on");
    private ImageIcon radioOnFocussed = GraphicsUtils.getImage("radio_on_focus");
	private ImageIcon radioOnDisabled = GraphicsUtils.getImage("radio_on_disabled");
    private ImageIcon radioOff = GraphicsUtils.getImage("radio_off");
    private ImageIcon radioOffFocussed = GraphicsUtils.getImage("radio_off_focus");
	private ImageIcon radioOffDisabled = GraphicsUtils.getImage("radio_off_disabled");

    @Override
    public Object get(SynthContext context, Object key) {
	    if (key.equals("RadioButton.icon")) {
            // Disabled is tested first, so a disabled button never shows a focus image; selection
            // then chooses on or off, and focus ownership chooses the focused variant, e.g.
            // selected and focused gives radioOnFocussed.
            if (isState(context, SynthConstants.DISABLED)) {
                return isState(context, SynthConstants.SELECTED) ? radioOnDisabled
                        : radioOffDisabled;
            } else if (isState(context, SynthConstants.SELECTED)) {
	        	return context.getComponent().isFocusOwner() ? radioOnFocussed : radioOn;
	        } else {
	        	return context.getComponent().isFocusOwner() ? radioOffFocussed : radioOff;
	        }
		}
		return super.get(context, key);
    }
}
