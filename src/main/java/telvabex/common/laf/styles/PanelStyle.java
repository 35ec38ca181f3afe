package telvabex.common.laf.styles;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolTip;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

import telvabex.common.laf.CatDVColors;

public class PanelStyle extends DefaultStyle {
    public PanelStyle() {
		super(new Insets(0, 0, 0, 0));
	}

	public void installDefaults(SynthContext context) {
		super.installDefaults(context);
		
		// occasionally, an outsetted border is painted on the combo popup
		// this causes a noticeable artifact, so let's perform arcane
		// techniques to obviate its existence
		final JPanel panel = (JPanel) context.getComponent();
		// The listener stays for the panel's lifetime and only ever clears the border; nothing
		// restores it after a popup child is added.
		panel.addContainerListener(new ContainerListener() {
			public void componentRemoved(ContainerEvent evt) {
				// no-op
			}
			public void componentAdded(ContainerEvent evt) {
				Component c = evt.getChild();
				// && binds before ||, so any JPopupMenu child clears the border whatever its name;
				// a null child matches neither test.
				String cName = (c !=null) ? c.getName() : null;
				
				// this is the standard popup, or any other popup menu
				if (cName != null && cName.equals("ComboPopup.popup") || (c instanceof JPopupMenu)) {
					// remove all borders from the panel. Should be safe.
					panel.setBorder(null);
				}
			}
		});
	}

	/**
	 * Pass-through override; the result is whatever DefaultStyle returns.
	 */
	public Insets getInsets(SynthContext context, Insets insets) {
	    return super.getInsets(context, insets);
	}
	
	public SynthPainter getPainter(SynthContext context) {
		return new SynthPainter() {
			public void paintPanelBackground(SynthContext context, Graphics g, int x, int y, int w, int h) {				
				JPanel p = (JPanel) context.getComponent();
				// Only the first child decides the look; an empty panel gets the normal background
				// and border.
				Component c = (p.getComponentCount() > 0) ? p.getComponent(0) : null;
				
				// see if the first element is a tooltip. If so, draw something different
				if (c != null && c instanceof JToolTip) {
					// A panel hosting a tooltip is filled with the tooltip background instead of
					// the default.
					g.setColor(CatDVColors.getTooltipBackground());
					g.fillRect(x, y, w, h);
				} else {
                    super.paintPanelBackground(context, g, x, y, w, h);
				}
			}
			
			public void paintPanelBorder(SynthContext context, Graphics g, int x, int y, int w, int h) {
				JPanel p = (JPanel) context.getComponent();
				Component c = (p.getComponentCount() > 0) ? p.getComponent(0) : null;
				
				// see if the first element is a tooltip. If so, draw something different
				if (c != null && c instanceof JToolTip) {
					g.setColor(CatDVColors.getTooltipBorder());
					// w-1 and h-1 keep the one-pixel outline inside the area, since drawRect
					// covers width+1 by height+1 pixels.
					g.drawRect(x, y, w-1, h-1);
				} else {
                    super.paintPanelBorder(context, g, x, y, w, h);
				}
			}
		};
	}
}
