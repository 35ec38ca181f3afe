/*
 * Thin static wrappers around JOptionPane for message, error, yes/no, OK/cancel and option
 * dialogs. reportError also prints the stack trace and picks readable text from the throwable.
 * Each call blocks until the user closes the dialog.
 */
package telvabex.util;

import java.awt.Component;

import javax.swing.JOptionPane;

public class MessageBox {
	public static void showMessage(Component parent, String title, String msg) {
		JOptionPane.showMessageDialog(parent, msg, title, JOptionPane.INFORMATION_MESSAGE);
	}
	public static void showError(Component parent, String title, String msg) {
		JOptionPane.showMessageDialog(parent, msg, title, JOptionPane.ERROR_MESSAGE);
	}
	/** Return true if user answers yes. */
	public static boolean askYesNo(Component parent, String title, String msg) {
		int res = JOptionPane.showConfirmDialog(parent, msg, title, JOptionPane.YES_NO_OPTION);
		return res == JOptionPane.YES_OPTION;
	}
	/** Return true if user answers OK. */
	public static boolean askOKCancel(Component parent, String title, String msg) {
		int res = JOptionPane.showConfirmDialog(parent, msg, title, JOptionPane.OK_CANCEL_OPTION);
		// OK_OPTION and YES_OPTION share the value 0 in JOptionPane, so this is true only when OK
		// is chosen.
		return res == JOptionPane.YES_OPTION;
	}
	/** Show option dialog. */
	public static int showOptionDialog(Component parent, String title, String msg, String[] options,
			int defaultIndex) {
		// Returns the chosen option's index, or CLOSED_OPTION (-1) if the dialog is closed. A
		// negative defaultIndex sets no initial choice.
		int res = JOptionPane.showOptionDialog(parent, msg, title, JOptionPane.DEFAULT_OPTION, 
				JOptionPane.QUESTION_MESSAGE, null, options, defaultIndex < 0 ? null : options[defaultIndex]);
		return res;
	}
	public static void reportError(Component parent, String title, Throwable ex) {
		ex.printStackTrace();
		String msg = ex.getMessage();
		// A missing or very short message (under 5 chars) is replaced by toString, which adds the
		// exception class name.
		if (msg == null || msg.length() < 5) {
			msg = ex.toString();
		}
		JOptionPane.showMessageDialog(parent, msg, title, JOptionPane.ERROR_MESSAGE);
	}
}
