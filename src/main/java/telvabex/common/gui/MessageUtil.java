package telvabex.common.gui;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

/** Modal dialogs over JOptionPane. */
public class MessageUtil
{
	/**
	 * Asks for a value, as JOptionPane.showInputDialog: the text typed, or the choice among
	 * selectionValues when they are given; null when the user cancels.
	 */
	public static Object showInputDialog(Component parent, Object message, String title, int messageType, Icon icon,
			Object[] selectionValues, Object initialValue)
	{
		return JOptionPane.showInputDialog(parent, message, title, messageType, icon, selectionValues, initialValue);
	}

	/** Shows the content with OK and Cancel buttons; true when the user chooses OK. */
	public static boolean showSimpleDialog(Component parent, String title, JComponent content)
	{
		return JOptionPane.showConfirmDialog(parent, content, title, JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION;
	}
}
