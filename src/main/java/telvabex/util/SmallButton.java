/*
 * Builds a compact button. It zeroes the margin and squares the button if it is narrower than
 * tall; otherwise it restores a trimmed copy of the default margin. On Mac OS it also enforces a
 * 26-pixel minimum height, keeps the button at least square and uses an 11-point font.
 */
package telvabex.util;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JButton;

public class SmallButton extends JButton
{
	public SmallButton(String text)
	{
		super(text);
		putClientProperty("JButton.buttonType","icon");

		Insets insets = getMargin();
		setMargin(new Insets(0,0,0,0));

		Dimension d = getPreferredSize();
		
		if (d.width < d.height)
		{
			d.width = d.height;
			setPreferredSize(d);
		}
		else
		{
			// Labels over 8 characters keep up to 2 pixels of margin top and bottom, shorter ones
			// none; sides keep up to 5.
			int v = text.length() > 8 ? 2 : 0, h = 5;
			
			if (insets.top > v) insets.top = v;
			if (insets.bottom > v) insets.bottom = v;
			if (insets.left > h) insets.left = h;
			if (insets.right > h) insets.right = h;
			
			setMargin(insets);
		}
		
		d = getPreferredSize();
		
		if (Platform.isMacOS())
		{
			if (d.height < 26) d.height = 26;
			if (d.width < d.height ) d.width = d.height;
			setPreferredSize(d);
			setFont(getFont().deriveFont(11f));
		}
	}
}
