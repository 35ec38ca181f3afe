package telvabex.util;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 *  Ersatz for javax.swing.ProgressMonitor.
 */
public abstract class Task {
	public interface BusyListener {
		public void setBusy(boolean busy);
	}

	private JLabel label;
	private JProgressBar taskProgressBar;
	private JLabel subtaskMessageLabel;
	private JProgressBar subtaskProgressBar;
	private String title;
	private String busyMessage;
	private boolean hasTaskProgressBar;
	private boolean hasSubtaskProgressBar;

	public Task(String title, String busyMessage, boolean hasTaskProgressBar, boolean hasSubtaskProgressBar) {
		this.title = title;
		this.busyMessage = busyMessage;
		this.hasTaskProgressBar = hasTaskProgressBar;
		this.hasSubtaskProgressBar = hasSubtaskProgressBar;
	}

	public Task(String title, String busyMessage, boolean hasTaskProgressBar) {
		this(title, busyMessage, hasTaskProgressBar, false);
	}

	public Task(String title, String busyMessage) {
		this(title, busyMessage, false, false);
	}

	/**
	 * Shows a modal busy dialog while perform() runs on a new thread. Only that thread's finally
	 * block disposes the dialog. After that, the result or error text is shown.
	 */
	public void performInThread(final Frame parent) {
		final JDialog busyDlg = new JDialog(parent, title, true);
		final BusyListener busyListener = parent instanceof BusyListener ? (BusyListener) parent : null;

		SaneLayout.VBox content = new SaneLayout.VBox(16, 8);
		busyDlg.setContentPane(content);

		label = new JLabel(busyMessage);
		label.setPreferredSize(new Dimension(350, 14));
		content.add(label);

		if (hasTaskProgressBar) {
			taskProgressBar = new JProgressBar(0, 100);
			taskProgressBar.setPreferredSize(new Dimension(350, 24));
			content.add(taskProgressBar);
		}

		if (hasSubtaskProgressBar) {
			subtaskMessageLabel = new JLabel("");
			subtaskMessageLabel.setPreferredSize(new Dimension(350, 14));
			content.add(subtaskMessageLabel);
			subtaskProgressBar = new JProgressBar(0, 100);
			subtaskProgressBar.setPreferredSize(new Dimension(350, 24));
			content.add(subtaskProgressBar);
		}

		busyDlg.pack();
		if (busyListener != null)
			busyListener.setBusy(true);
		parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		// A one-element array lets the anonymous thread hand its result back to this method.
		final String[] result = new String[1];
		new Thread() {
			public void run() {
				try {
					// This wait runs before perform(), so every task lasts at least 750 ms.
					Thread.sleep(750);

					System.out.println("Perform " + (busyMessage != null ? busyMessage : title));
					result[0] = perform();
					System.out.println("Finished");
				} catch (Throwable ex) {
					ex.printStackTrace();
					// A null or very short message is replaced by ex.toString(), which adds the
					// exception class name.
					String msg = ex.getMessage();
					if (msg == null || msg.length() < 5) // Probably just an internal error
						msg = ex.toString();
					// Requiring p > 0 means a newline at index 0 leaves the whole message.
					int p = msg.indexOf('\n');
					if (p > 0) // only first line please
						msg = msg.substring(0, p);
					result[0] = "An error occurred: " + msg;
				} finally {
					busyDlg.dispose();
					// setBusy(false) runs on the worker thread, not on the event thread.
					if (busyListener != null)
						busyListener.setBusy(false);
				}
			}
		}.start();

		Util.showDialog(parent, busyDlg);
		parent.setCursor(Cursor.getDefaultCursor());
		showMessage(parent, result[0]);
	}

	/**
	 *  Shows a message after this task is finished.
	 *
	 *  @param parent parent frame (may be null)
	 *  @param message the message to be shown (may be null)
	 */
	protected void showMessage(Frame parent, String message) {
		if (message != null)
			JOptionPane.showMessageDialog(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 *  Updates the progress bar.
	 *
	 *  @param percent Percentage of task process [0..100].
	 *  @param message Text message to be shown.
	 */
	protected void updateProgress(final int percent, final String message) {
		// Called from the worker thread, so Swing changes go through invokeLater. Needs
		// hasTaskProgressBar true, because taskProgressBar is created only then.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				taskProgressBar.setValue(percent);
				if (message != null && message.length() > 0)
					label.setText(message);
				// Each new task step clears the subtask bar and its text.
				if (hasSubtaskProgressBar) {
					subtaskProgressBar.setValue(0);
					subtaskMessageLabel.setText("");
				}
			}
		});
	}

	/**
	 *  Updates the progress bars (task and subtask).
	 *
	 *  @param taskPercent Percentage of task process [0..100].
	 *  @param taskMessage Text message to be shown.
	 *  @param subtaskPercent Percentage of subtask process [0..100].
	 *  @param subtaskMessage Text message for subtask to be shown.
	 *
	 *  Requires the constructor which specifies whether there is a subtask progress bar.
	 */
	protected void updateProgress(final int taskPercent, final String taskMessage, final int subtaskPercent, final String subtaskMessage) {
		// Needs both progress bars enabled in the constructor.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				taskProgressBar.setValue(taskPercent);
				if (taskMessage != null && taskMessage.length() > 0)
					label.setText(taskMessage);
				subtaskProgressBar.setValue(subtaskPercent);
				subtaskMessageLabel.setText(subtaskMessage != null ? subtaskMessage : "");
			}
		});
	}

	/**
	 *  This is performed by the background thread.
	 *
	 *  1. May not call any Swing functions!
	 *  2. May throw an exception.
	 *  3. May use the event dispatcher thread, if you know what you're doing.
	 *  4. May not create another dialog in this thread.
	 *
	 *  @return message which will be displayed after this call has finished,
	 *          or null for no message.
	 */
	public abstract String perform() throws Exception;
}
