/*
 * Builds a text field for search input. If the custom look and feel is installed, the field gets a
 * search border, and a click in its right inset clears the text. If Platform.isMac10_5() holds, it
 * requests the "search" field variant instead. Otherwise it returns a plain field.
 */
package telvabex.util;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTextField;

import telvabex.common.laf.CatDVLookAndFeel;
import telvabex.common.laf.SearchBorder;

public class SearchLightField extends JTextField
{
	public static JTextField createSearchField(int len)
	{
		if (CatDVLookAndFeel.isInstalled())
		{
			final JTextField field = new JTextField(len);

			field.setBorder(new SearchBorder());
			// clicking in the right inset (the clear icon) clears the text
			field.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent ev) 
				{
					if (ev.getX() > (field.getWidth() - field.getInsets().right))
					{
						field.setText(null);
					}
				}
			});
				
			return field;
		}
		
		if (Platform.isMac10_5())
		{
			return new JTextField(len)
			{
				public void updateUI()
				{
					super.updateUI();
					// Clearing the property first makes the second call a real change, so the
					// variant is set again after each UI reset.
					putClientProperty("JTextField.variant", null);
					putClientProperty("JTextField.variant", "search");
				}
			};
		}
		
		return new JTextField(len);
	}
}
