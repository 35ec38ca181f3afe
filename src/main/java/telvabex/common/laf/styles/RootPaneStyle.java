/*
 * Sets the background of the window that encloses a root pane to the application window colour, by
 * listening for the root pane's ancestor changes once its defaults are installed.
 */
package telvabex.common.laf.styles;

import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.synth.SynthContext;

import telvabex.common.laf.CatDVColors;

public class RootPaneStyle extends DefaultStyle {
	public RootPaneStyle() {
		super();
	}

	public void installDefaults(SynthContext context) {
		super.installDefaults(context);
		
		final JRootPane rootPane = (JRootPane) context.getComponent();
		
		// The listener fires when the pane's parent changes; the null check skips the case where
		// no window encloses the pane, so the colour is applied once it sits inside a window.
		rootPane.addPropertyChangeListener("ancestor", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				Window anc = SwingUtilities.getWindowAncestor(rootPane);
				if (anc != null) {
					// set the window to be filled
					anc.setBackground(CatDVColors.getWindowBackground());
				}
			}
		});
		
	}
}
