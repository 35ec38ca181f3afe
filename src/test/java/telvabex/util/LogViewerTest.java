/*
 * Drives the LogViewer window through its real components: it opens two logs, rereads them as
 * UTF-8, finds with Ctrl-F and Ctrl-G, filters lines, and zips a log through the save dialogs.
 * Swing work runs on the event thread through onEDT. Waits for dialogs run on the test thread
 * through waitForDialog, because an action that opens a modal dialog blocks the event thread until
 * the dialog closes. find walks the component tree depth first and returns the first match.
 */
package telvabex.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The log viewer, driven through its window as a user would (needs a display, e.g. Xvfb). */
class LogViewerTest
{
	@TempDir
	File dir;

	@Test
	void viewsFiltersFindsAndSavesLogs() throws Exception
	{
		File newest = new File(dir, "server.log"), older = new File(dir, "server.log.1");
		Files.write(older.toPath(), "old line\n".getBytes(StandardCharsets.UTF_8));
		// Backdating the older file by an hour gives the two files different ages; the zip is then
		// expected to hold only server.log.
		older.setLastModified(System.currentTimeMillis() - 3600000);
		String log = "10:00 INFO started Grüße\n10:01 ERROR disk full\n10:02 INFO disk checked\n";
		Files.write(newest.toPath(), log.getBytes(StandardCharsets.UTF_8));

		SwingUtilities.invokeAndWait(() -> LogViewer.main(new String[] { newest.getPath(), older.getPath() }));
		LogViewer viewer = null;
		// main returns no handle to its window, so the showing LogViewer frame is picked from all
		// frames.
		for (Frame frame : Frame.getFrames())
			if (frame instanceof LogViewer && frame.isShowing())
				viewer = (LogViewer) frame;
		assertNotNull(viewer);
		LogViewer window = viewer;
		// Closing then only disposes the window, whatever close operation the viewer set.
		window.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		try
		{
			JTextArea text = find(window, JTextArea.class, null);
			assertEquals("server.log", window.getTitle());
			assertEquals(newest, find(window, JComboBox.class, null).getItemAt(0));
			// The first read decodes one character per byte, so each two-byte UTF-8 letter in
			// Grüße shows as two characters.
			assertTrue(text.getText().startsWith("10:00 INFO started Gr\u00c3\u00bc\u00c3\u009fe\n"), text.getText());

			// UTF8 rereads the file as UTF-8
			onEDT(() -> find(window, AbstractButton.class, "UTF8").doClick());
			assertEquals(log, text.getText());

			// Ctrl-F asks for the text and selects it, Ctrl-G finds the next one
			SwingUtilities.invokeLater(() -> key(window, KeyEvent.VK_F).actionPerformed(null));
			JDialog findDialog = waitForDialog("Find");
			onEDT(() -> {
				find(findDialog, JTextField.class, null).setText("DISK");
				find(findDialog, AbstractButton.class, "OK").doClick();
			});
			// An empty task waits for the events queued by OK, such as the selection change,
			// before the assertion reads them.
			onEDT(() -> {});
			// The search ignores case: "DISK" selects the first "disk", on the second line.
			assertEquals(log.indexOf("disk"), text.getSelectionStart());
			onEDT(() -> key(window, KeyEvent.VK_G).actionPerformed(null));
			assertEquals(log.lastIndexOf("disk"), text.getSelectionStart());

			// the filter keeps the lines that hold its text, in any case
			onEDT(() -> {
				JTextField filter = find(window, JTextField.class, null);
				filter.setText("error");
				filter.postActionEvent();
			});
			assertEquals("10:01 ERROR disk full\n", text.getText());

			// Save zips the chosen file (the one changed in the last 30 minutes) under the name typed
			SwingUtilities.invokeLater(() -> find(window, AbstractButton.class, "Save Log Files...").doClick());
			JDialog choose = waitForDialog("Save log files");
			onEDT(() -> find(choose, AbstractButton.class, "OK").doClick());
			JDialog save = waitForDialog("Compress and save log file(s)");
			onEDT(() -> {
				JFileChooser chooser = find(save, JFileChooser.class, null);
				chooser.setSelectedFile(new File(dir, "logs"));
				chooser.approveSelection();
			});
			JDialog done = waitForDialog("Save Log File");
			onEDT(() -> find(done, AbstractButton.class, "OK").doClick());
			try (ZipFile zip = new ZipFile(new File(dir, "logs.zip")))
			{
				List<? extends ZipEntry> entries = zip.stream().toList();
				assertEquals(1, entries.size());
				assertTrue(entries.get(0).getName().matches("server-unknown-\\d{12}\\.log"), entries.get(0).getName());
				assertEquals(log, new String(zip.getInputStream(entries.get(0)).readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		finally
		{
			// Disposal runs on the event thread even when an assertion fails, so the window does
			// not outlive the test.
			onEDT(window::dispose);
		}
	}

	private static java.awt.event.ActionListener key(JFrame window, int key)
	{
		// Returns the action bound in the root pane to Ctrl plus the key, so shortcuts fire
		// without synthetic key events.
		return window.getRootPane().getActionForKeyStroke(KeyStroke.getKeyStroke(key, InputEvent.CTRL_DOWN_MASK));
	}

	private interface Step
	{
		void run() throws Exception;
	}

	/**
	 * Rethrows checked exceptions from the step on the calling thread. An AssertionError is not an
	 * Exception, so invokeAndWait wraps it in an InvocationTargetException instead.
	 */
	private static void onEDT(Step step) throws Exception
	{
		Exception[] error = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				step.run();
			}
			catch (Exception e)
			{
				error[0] = e;
			}
		});
		if (error[0] != null)
			throw error[0];
	}

	private static JDialog waitForDialog(String title) throws InterruptedException
	{
		// Polls every 100 ms, up to 100 times (about 10 seconds), for a showing dialog with
		// exactly this title. The sleep sits in the loop update, so the first check has no delay.
		for (int i = 0; i < 100; i++, Thread.sleep(100))
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
					return (JDialog) w;
		throw new AssertionError("no dialog " + title);
	}

	/** The first component of the type (and text, when given) in the container. */
	private static <T extends Component> T find(Container container, Class<T> type, String text)
	{
		for (Component c : container.getComponents())
		{
			// Pass text only for button types, since a type match with text given is cast to
			// AbstractButton.
			if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText())))
				return type.cast(c);
			if (c instanceof Container)
			{
				T found = find((Container) c, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
