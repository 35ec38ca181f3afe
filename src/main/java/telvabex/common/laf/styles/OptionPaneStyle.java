package telvabex.common.laf.styles;

import java.awt.Insets;

import javax.swing.SwingConstants;

import telvabex.util.Platform;

public class OptionPaneStyle extends DefaultStyle {
	public OptionPaneStyle() {
		super(new Insets(8, 16, 8, 16));
		
		// certain OSes require 'OK, Cancel' button ordering
		// we need to swap this on these OSes to make it 'Cancel, OK'
		if (Platform.isMacOS()) {
			setProperty("OptionPane.isYesLast", Boolean.TRUE);
		}
		
		if (!Platform.isWindowsXP()) {
            setProperty("OptionPane.buttonOrientation", SwingConstants.RIGHT);
		}
	}
}
