/*
 * Border for a search text field: it reserves side space for a magnifier icon and a clear icon,
 * paints both, and outlines the field with a focus or inset rectangle. It casts the component to
 * JTextComponent.
 */
package telvabex.common.laf;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.border.Border;
import javax.swing.text.JTextComponent;

public class SearchBorder implements Border
{
	/**
	 * Loaded once when the class initialises, so a missing resource makes class initialisation
	 * fail.
	 */
	private static ImageIcon magnifyIcon = GraphicsUtils.getImage("magnify");
	private static ImageIcon closeIcon = GraphicsUtils.getImage("ecks");
	
	private int top = 3;
	private int left = 0;
	private int bottom = 3;
	private int right = 0;
	
	public SearchBorder() {
		left = 18;
		right = 16;
	}
	
	public Insets getBorderInsets(Component comp) {
		return new Insets(top, left, bottom, right);
	}

	public boolean isBorderOpaque() {
		return false;
	}

	public void paintBorder(Component comp, Graphics g, int x, int y, int w, int h) {
		JTextComponent component = (JTextComponent)comp;
		
		// (h-15)/2 centres a 15-pixel-high icon; with h=25 it is drawn at y+5.
		magnifyIcon.paintIcon(comp, g, x+2, y + (h-15) / 2);
		
		// The clear icon shows only when the field has text.
		if (component.getText().length() > 0) {
			closeIcon.paintIcon(comp, g, x+w-16, y + (h-15) / 2);
		}
		
		if (component.isEditable() && component.isFocusOwner() && component.isEnabled())
			GraphicsUtils.drawInsetFocusRect(g, x, y, w, h);
		else
			GraphicsUtils.drawInsetRect(g, x, y, w, h);
	}
}
