package telvabex.util;

import javax.swing.SwingUtilities;

/**
 * Unlike SwingWorker, this is *not* a framework to handle multiple threads, but rather
 * a simple way to perform background processing tasks on a single thread with support for
 * cancellation and progress updates.
 */
public abstract class InlineWorker<T> {
	private Thread backgroudThread = null;
	/**
	 * doInBackground() should poll this flag to stop early; cancel() sets it from the calling
	 * thread.
	 */
	protected volatile boolean cancelled = false;

	protected InlineWorker() {
	}

	// Methods to override ----------------------------------------------------

	/**
	 * This method is called on a background thread to do your work,
	 * typically iterating over some data which is then stored as an object,
	 * which the user then retrieves by overriding the taskComplete() method. 
	 */
	protected abstract T doInBackground() throws Exception;

	/**
	 * This method is called on the event thread when the background task has finished,
	 * and may use the data stored by your doInBackground() method.
	 *  
	 * @param result a boolean indicating whether the background process failed (false) or completed successfully (true) 
	 * @param value the object created by your doInBackground() method
	 * @param error an optional Exception if the background task generated an abnormal error
	 */
	protected abstract void taskComplete(boolean result, T value, Exception error);

	/**
	 * Periodically call updateProgress() to pass a progress string through to the onUpdateProgress() method;
	 * this isn't called on the event thread so we post a message to the event thread to call onUpdateProgress().
	 */
	protected void updateProgress(final String message, final int percentage) {
		System.out.printf("%s (%d%%)\n", message, percentage);
		// onUpdateProgress() runs later on the event thread, in the order the updates were posted,
		// so the caller must not expect it to have run when this returns.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				onUpdateProgress(message, percentage);
			}
		});
	}

	/**
	 * Override this method to update the user's progress, typically on the event thread.
	 * By default this is a no-op so you can ignore it if you don't need to show progress. 
	 */
	protected void onUpdateProgress(String message, int percentage) {
	}

	// Call this method to execute in the background---------------------------------

	/**
	 * Call this method to execute the task in the background.
	 * Then handle the outcome in the taskComplete() method.
	 */
	public void execute() {
		// Each call starts a fresh thread and replaces the field, so cancel() only reaches the
		// thread from the most recent execute().
		backgroudThread = new Thread(new Runnable() {
			public void run() {
				try {
					final T result = doInBackground();
					// Posting the result after any earlier progress updates means taskComplete()
					// runs after them on the event thread.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							taskComplete(true, result, null);
						}
					});
				} catch (final Exception ex) {
					ex.printStackTrace();
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							taskComplete(false, null, ex);
						}
					});
				}
			}
		});
		backgroudThread.start();
	}

	/**
	 * Call this method to cancel the task in the background, if it's still running.
	 * This may or may not stop the task as quickly as you might like!
	 */
	public void cancel() {
		cancelled = true;
		if (backgroudThread == null)
			return;	// not started, or already cancelled
		// Interrupting only wakes blocking calls such as sleep or wait; a task that ignores
		// interrupts and the flag keeps running.
		backgroudThread.interrupt();
		try { 
			// Waits at most 250 ms; taskComplete() may still be called after cancel() returns.
			backgroudThread.join(250); 
		} catch (InterruptedException ie) { 
		}
		backgroudThread = null;
	}
}
