/*
 * Shows a log file in a window, chosen from one or more files, and keeps the view current by
 * appending newly written lines every two seconds. The constructor builds the controls and calls
 * selectFile, which resets the reader state and calls refresh. refresh reopens the file whenever
 * the filter text or the UTF8 box changes, then appends only the lines that are ready and that
 * match the filter. The shared StringBuilder buffer holds exactly what the text area shows, so
 * find and findNext search it directly. saveLogFile zips the chosen files on a worker thread while
 * a modal dialog blocks the window.
 */
package telvabex.util;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import telvabex.common.gui.MessageUtil;

public class LogViewer extends JFrame {
	private File[] files;
	private JComboBox fileCombo;
	private JTextArea textArea;
	private JCheckBox tailChk;
	private JCheckBox utf8Chk;
	private JLabel statusField;
	private JTextField filterField;
	private JButton saveBtn;

	private File currentFile;
	private BufferedReader reader;
	private StringBuilder buffer;
	private String lastFilter;
	private Timer timer;
	private long fileLength;
	private boolean firstTime = true;

	/**
	 * Only the last MAXBUFFER units of a larger file are read, which keeps the buffer and text
	 * area bounded for long logs.
	 */
	private static final long MAXBUFFER = 2 * 1024 * 1024; // maximum log buffer size 2MB
	/**
	 * Static, so a UTF8 choice made in one viewer becomes the default for the next one; it starts
	 * as true only on Windows.
	 */
	private static boolean lastUTF8 = Platform.isWindows();

	/**
	 * Main method to test LogViewer from the command line.
	 */
	public static void main(String[] args) {
		// Each command-line argument is a path, and the first one is shown initially.
		File[] files = new File[args.length];
		for (int i = 0; i < args.length; i++) {
			files[i] = new File(args[i]);
		}
		LogViewer viewer = new LogViewer(files);
		viewer.setDefaultCloseOperation(EXIT_ON_CLOSE);
		viewer.pack();
		viewer.show();
	}

	/**
	 * Create new log viewer to view specified list of files.
	 * If there is more than one file the user can select one using a combo box.
	 */
	public LogViewer(File[] files) {

		// Captured before sorting because Arrays.sort reorders the caller's array in place.
		File initialFile = files[0];
		// Newest first: diff is b minus a, so a file modified at 2000 sorts before one modified at
		// 1000. The sign is taken rather than casting the long to int, so large gaps cannot
		// overflow.
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				long diff = b.lastModified() - a.lastModified();
				return diff < 0 ? -1 : diff == 0 ? 0 : +1;
			}
		});
		this.buffer = new StringBuilder();
		this.files = files;
		textArea = new JTextArea(32, 80);
		textArea.setEditable(false);
		textArea.setLineWrap(true);
		textArea.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		tailChk = new JCheckBox("Refresh automatically");
		tailChk.setSelected(true);
		utf8Chk = new JCheckBox("UTF8");
		utf8Chk.setSelected(lastUTF8);
		utf8Chk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				refresh();
			}
		});
		saveBtn = new JButton(files.length == 1 ? "Save Log File..." : "Save Log Files...");
		saveBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				saveLogFile();
			}
		});
		// The label is sized to a wide sample text and that size is pinned, so the toolbar layout
		// does not shift as the real status text changes length.
		String dummy = " File size: 999999KB   Last modified: " + Timestamp.now().toString();
		statusField = new JLabel(dummy);
		statusField.setPreferredSize(statusField.getPreferredSize());
		statusField.setText(null);
		if (files.length > 1) {
			// The combo is built from the already sorted array, so its selected index maps
			// straight back into files.
			fileCombo = new JComboBox(files);
			fileCombo.setMaximumRowCount(20);
			fileCombo.setSelectedItem(initialFile);
			fileCombo.setRenderer(new DefaultListCellRenderer() {
				public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
					String tooltip = null;
					if (value instanceof File) {
						// The dropdown shows only the file name, while the tooltip carries the
						// full path, size and age.
						tooltip = format((File) value, true);
						value = ((File) value).getName();
					}
					fileCombo.setToolTipText(tooltip);
					setToolTipText(tooltip);
					return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				}
			});
			fileCombo.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					int index = fileCombo.getSelectedIndex();
					if (index >= 0 && index < files.length) {
						selectFile(files[index]);
					}
				}
			});
		} else {
			statusField.setToolTipText(initialFile.getPath());
		}
		filterField = SearchLightField.createSearchField(10);
		filterField.setToolTipText("Filter messages");
		// Each edit restarts the refresh timer as a debounce: typing waits one second of quiet
		// before re-filtering. Clearing the field waits only 100 ms. Afterwards the timer goes
		// back to its 2000 ms repeat interval.
		filterField.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				timer.setInitialDelay(1000);
				timer.restart();
			}
			public void removeUpdate(DocumentEvent e) {
				String text = filterField.getText();
				if (text.length() == 0) {
					timer.setInitialDelay(100);
				} else {
					timer.setInitialDelay(1000);
				}
				timer.restart();
			}
			public void changedUpdate(DocumentEvent e) {
				timer.setInitialDelay(1000);
				timer.restart();
			}
		});
		filterField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				refresh();
			}
		});
		JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 6, 0));
		if (fileCombo != null) {
			topPanel.add(fileCombo);
		}
		topPanel.add(statusField);
		topPanel.add(tailChk);
		topPanel.add(utf8Chk);
		topPanel.add(saveBtn);
		topPanel.add(filterField);
		getContentPane().add("North", topPanel);
		getContentPane().add("Center", new JScrollPane(textArea));
		
		// Runs before the timer exists; refresh never touches the timer, and the filter listener
		// only fires once the user types.
		selectFile(initialFile);

		timer = new Timer(2000, new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				refresh();
			}
		});
		timer.start();

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent ev) {
				dispose();
			}
		});
		// Cmd on macOS and Ctrl elsewhere open the find prompt; G repeats the last search.
		KeyStroke cmdF = KeyStroke.getKeyStroke(KeyEvent.VK_F, Platform.isMacOS() ? InputEvent.META_MASK : InputEvent.CTRL_MASK);
		getRootPane().registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				find();
			}
		}, cmdF, JComponent.WHEN_IN_FOCUSED_WINDOW);
		KeyStroke cmdG = KeyStroke.getKeyStroke(KeyEvent.VK_G, Platform.isMacOS() ? InputEvent.META_MASK : InputEvent.CTRL_MASK);
		getRootPane().registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				findNext();
			}
		}, cmdG, JComponent.WHEN_IN_FOCUSED_WINDOW);
		// Close-window shortcut, bound only to the Meta modifier.
		KeyStroke cmdW = KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.META_MASK);
		getRootPane().registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		}, cmdW, JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	/**
	 * Select a new file to be viewed.
	 * Normally called from the combo box item listener.
	 */
	private void selectFile(File file) {
		try {
			// Closing the old reader and setting firstTime forces refresh to reopen the new file
			// even after an earlier read error left reader null.
			if (reader != null) {
				reader.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
		reader = null;
		firstTime = true;
		currentFile = file;
		setTitle(file.getName());
		refresh();
	}

	public void dispose() {
		try {
			// The timer is stopped first so no further refresh runs after the buffer is released
			// below.
			timer.stop();
			super.dispose();
			if (reader != null) {
				reader.close();
			}
			reader = null;
			buffer = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private String findText;
	private void find() {
		
		// A cancelled prompt returns null and keeps the previous search text.
		String text = (String) MessageUtil.showInputDialog(this, "Enter text to find:", "Find", JOptionPane.QUESTION_MESSAGE, null, null, findText);
		if (text == null) {
			return;
		}
		findText = text;
		findNext();
	}
	
	private void findNext() {
		
		// With no previous search text, findNext falls back to prompting.
		if (findText == null) {
			find();
			return;
		}
		try {
			int pos = textArea.getSelectionStart();
			// The search starts one past the current selection so a repeat moves on. If nothing is
			// found it wraps to the start. Example: with matches at 10 and 50 and the selection at
			// 50, the search from 51 fails, the wrapped search returns 10, and that match is
			// selected.
			int next = indexOfIgnoreCase(buffer, findText, pos + 1);
			if (next < 0) {
				next = indexOfIgnoreCase(buffer, findText, 0); 
			}
			// A beep signals either no match or only one match, which is found again at the same
			// place.
			if (next < 0 || next == pos) {
				getToolkit().beep();
			}
			if (next >= 0) {
				textArea.requestFocus();
				textArea.select(next, next + findText.length());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns the first index at or after pos where text matches, comparing upper-cased chars; -1
	 * if none. For example, "bc" in "abcABC" from 2: index 2 'C' misses, index 3 'A' misses, and
	 * index 4 'B' then 'C' match, so 4 is returned. Empty text returns pos when it lies within 0
	 * to buffer length.
	 */
	public static int indexOfIgnoreCase(StringBuilder buffer, String text, int pos) {
		
		if (text.length() == 0) {
			return (pos >= 0 && pos <= buffer.length()) ? pos : -1;
		}
		// max is the last start index that leaves room for the whole text, so charAt(pos + i)
		// stays in range.
		int max = buffer.length() - text.length();
		char ch = Character.toUpperCase(text.charAt(0));
		
		while (pos <= max) {
			char c = Character.toUpperCase(buffer.charAt(pos));
			if (c == ch) {
				boolean same = true;
				for (int i = 1; same && i < text.length(); i++) {
					char ch2 = Character.toUpperCase(text.charAt(i));
					char c2 = Character.toUpperCase(buffer.charAt(pos + i));
					same = (c2 == ch2);
				}
				if (same) {
					return pos;
				}
			}
			pos++;
		}
		return -1;
	}

	/**
	 * Format a file's name, size, and last modification time.
	 */
	private static String format(File file, boolean fullpath) {

		String name = fullpath ? file.getPath() : file.getName();
		long sz = file.length();
		long mtime = file.lastModified();
		name += " (" + (sz / 1024) + " KB";
		// Age is in whole minutes. Negative ages, and ages over a year, are reported as a bad
		// mtime. Under 3 minutes no age is shown, under 120 minutes the age is given in minutes,
		// and under 48 hours it is given in hours. Otherwise it is given in days; for example,
		// 3000 minutes is 50 hours, which shows as 2 days ago.
		long age = (System.currentTimeMillis() - mtime) / 60000L;
		if (age < 0 || age > 365 * 24 * 60) {
			name += "; bad mtime)";
		} else if (age < 3) {
			name += ")";
		} else if (age < 120) {
			name += "; " + age + " minutes ago)";
		} else if (age / 60 < 48) {
			name += "; " + (age / 60) + " hours ago)";
		} else {
			name += "; " + (age / 60 / 24) + " days ago)";
		}
		return name;
	}

	/**
	 * Save the selected log files as a zip file.
	 */
	private void saveLogFile() {

		try {
			ArrayList<File> filesToAdd = new ArrayList<File>();
			if (files.length > 1) {
				JCheckBox[] checkboxes = new JCheckBox[files.length];
				JPanel panel = new JPanel();
				GridBagHelper gbh = new GridBagHelper(panel);
				gbh.constraints.insets = new Insets(2, 2, 2, 2);
				// Files modified within the last 30 minutes are preselected for the archive.
				long cutoff = System.currentTimeMillis() - 1000 * 60 * 30;
				for (int i = 0; i < files. length; i++) {
					String name = format(files[i], false);
					checkboxes[i] = new JCheckBox(name);
					checkboxes[i].setSelected(files[i].lastModified() > cutoff);
					gbh.addRow(checkboxes[i]);
				}
				String msg = "<html><p style='margin-top: 6px'>Selected files will be compressed into a ZIP archive.</p>" +
					"<p style='margin-top: 6px'>When reporting errors please provide a clear description of the problem,<br>" +
					"and in your email include either the name of the file you were working on<br>" +
					"or the time of the error so we know which part of the log to look at!</p></html>";
				gbh.addRow(new JLabel(msg));
				// A false result means the dialog was cancelled, so nothing is saved.
				if (!MessageUtil.showSimpleDialog(this, "Save log files", panel)) {
					return;
				}
				for (int i = 0; i < checkboxes.length; i++) {
					if (checkboxes[i].isSelected()) {
						filesToAdd.add(files[i]);
					}
				}
			} else {
				filesToAdd.add(files[0]);
			}
			if (filesToAdd.size() == 0) {
				return;
			}
			// The default archive name is built from the newest file's name up to its first dot.
			// Known prefixes become short tags, then come the first word of the reg.user property
			// (or at most 12 chars of it, lowercased), then a compact timestamp.
			String name = files[0].getName();
			if (name.indexOf('.') > 0) {
				name = name.substring(0, name.indexOf('.'));
			}
			if (name.startsWith("CatDV Worker Log")) {
				name = "worker";
			}
			if (name.startsWith("CatDV Worker Helper")) {
				name = "helper";
			}
			if (name.startsWith("CatDV Error Log")) {
				name = "catdv";
			}
			String user = System.getProperty("reg.user");
			if (user == null || user.length() == 0) {
				user = "unknown";
			} else if (user.indexOf(' ') > 0) {
				user = user.substring(0, user.indexOf(' '));
			} else if (user.length() > 12) {
				user = user.substring(0, 12);
			}
			user = user.toLowerCase();
			String time = Timestamp.now().toYMDHMSString();
			// Keeps chars 0 to 7 and 9 to 12 of the timestamp string, dropping the char at index
			// 8.
			time = time.substring(0, 8) + time.substring(9, 13);
			final String defaultFile = name + "-" + user + "-" + time;

			String defaultDir = System.getProperty("user.home") + File.separator + "Desktop";
			if (!new File(defaultDir).isDirectory()) {
				defaultDir = System.getProperty("user.home");
			}
			File f = showSaveFileDialog(new File(defaultDir, defaultFile + ".zip"), "Compress and save log file(s)");
			if (f == null) {
				return;
			}
			// A name typed without any extension gets .zip appended.
			if (f.getName().indexOf('.') < 0) {
				f = new File(f.getParent(), f.getName() + ".zip");
			}
			byte[] buff = new byte[16384];
			ZipOutputStream zipStream = new ZipOutputStream(new FileOutputStream(f));
			final JDialog busyDlg = new JDialog(this, "Compressing log files", true);
			final JLabel label = new JLabel("Saving to " + f.getName());
			label.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
			busyDlg.setContentPane(label);
			// A one-element array lets the worker thread hand its exception back to this thread,
			// where it is rethrown into the common error handler below.
			final Exception[] error = new Exception[1];
			new Thread() {
				public void run() {
					try {
						for (int i = 0; i < filesToAdd.size(); i++) {
							FileInputStream is = new FileInputStream(filesToAdd.get(i));
							String name = filesToAdd.get(i).getName();
							if (filesToAdd.size() == 1) {
								// A single archived log is renamed to match the archive name, so
								// the entry name says where it came from.
								name = defaultFile + ".log";
							} else if (name.lastIndexOf('.') < 0) {
								name += ".log";
							}
							ZipEntry entry = new ZipEntry(name);
							entry.setMethod(ZipEntry.DEFLATED);
							zipStream.putNextEntry(entry);
							while (true) {
								int len = is.read(buff);
								if (len < 0) {
									break;
								}
								zipStream.write(buff, 0, len);
							}
							is.close();
							zipStream.closeEntry();
						}
						zipStream.close();
					} catch (Exception ex) {
						error[0] = ex;
					} finally {
						// Disposing in finally releases the modal busy dialog whether or not
						// compression failed; Util.showDialog blocks until then.
						busyDlg.dispose();
					}
				}
			}.start();
			Util.showDialog(this, busyDlg);
			if (error[0] != null) {
				throw error[0];
			}
			JOptionPane.showMessageDialog(this, "Successfully compressed log file(s) to " + f.getName() +
					"\nPlease email this file to support@logs.example when reporting a problem",
				"Save Log File", JOptionPane.INFORMATION_MESSAGE);
		} catch (Exception ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(this, "Failed to compress log file(s):\n" + ex, "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Display a file save dialog.
	 */
	private File showSaveFileDialog(File defaultFile, String title) {

		// On macOS the native AWT save dialog is used; a null directory or file means it was
		// cancelled.
		if (Platform.isMacOS()) {
			FileDialog dlg = new FileDialog(this, title, FileDialog.SAVE);
			dlg.setDirectory(defaultFile.getParent());
			dlg.setFile(defaultFile.getName());
			dlg.pack();
			dlg.show();
			if (dlg.getDirectory() == null || dlg.getFile() == null) {
				return null;
			}
			String filename = dlg.getFile();
			return new File(dlg.getDirectory(), filename);
		} else {
			JFileChooser chooser = new JFileChooser();
			chooser.setDialogType(JFileChooser.SAVE_DIALOG);
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			chooser.setDialogTitle(title);
			chooser.setSelectedFile(defaultFile);
			if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
				return null;
			}
			return chooser.getSelectedFile();
		}
	}

	/**
	 * Refresh the file's contents and update the display.
	 * Tries to be as lightweight as possible when refreshing, appends any new
	 * records from the log file to end of buffer.
	 */
	private void refresh() {

		try {
			// After an IOException reader is null and firstTime is false, so refreshing stops
			// until selectFile resets it.
			if (reader == null && !firstTime) {
				return;
			}
			boolean anyChange = false;
			String filter = filterField.getText();
			// The file is reopened and the buffer rebuilt on the first call, when the filter
			// changes, or when the UTF8 box changes. lastFilter is stored in lower case and
			// compared ignoring case, so changing only the case of the filter does not reopen the
			// file.
			if (reader == null || !filter.equalsIgnoreCase(lastFilter) || utf8Chk.isSelected() != lastUTF8) {
				if (!currentFile.exists()) {
					statusField.setText("File not found");
					textArea.setText(currentFile + " - file not found!");
					return;
				}
				String encoding;
				if (utf8Chk.isSelected()) {
					encoding = "UTF-8";
				} else {
					encoding = System.getProperty("file.encoding");
					// When the platform default is a UTF-8 variant, the unchecked box needs a
					// different charset. sun.jnu.encoding is tried next, then MacRoman on macOS or
					// ISO-8859-1 elsewhere.
					if (encoding == null || (encoding.toUpperCase().startsWith("UTF") && encoding.endsWith("8"))) {
						encoding = System.getProperty("sun.jnu.encoding");
					}
					if (encoding == null || (encoding.toUpperCase().startsWith("UTF") && encoding.endsWith("8"))) {
						encoding = Platform.isMacOS() ? "MacRoman" : "ISO-8859-1";
					}
				}
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(currentFile), encoding));
				fileLength = currentFile.length();
				buffer.setLength(0);
				if (fileLength > MAXBUFFER) {
					reader.skip(fileLength - MAXBUFFER);
					buffer.append("(Skipping " + (fileLength - MAXBUFFER) + " bytes)\n...\n");
				}
				firstTime = false;
				lastFilter = filterField.getText().toLowerCase();
				lastUTF8 = utf8Chk.isSelected();
				anyChange = true;
			}
			// With auto-refresh off, only a reopen gets past here, so timer ticks leave the text
			// alone.
			if (!anyChange && !tailChk.isSelected()) {
				return;
			}
			Timestamp.setFormat(19);
			long fileSize = currentFile.length() / 1024;
			String msg = " File size: " + fileSize + "KB" +
				"   Last modified: " +  new Timestamp(currentFile.lastModified()).toString();
			statusField.setText(msg);
			// ready() stops the loop at the end of currently available data, so a growing file is
			// tailed without blocking; the next tick continues from the same reader position.
			while (reader.ready()) {
				String line = reader.readLine();
				if (line == null) {
					break;
				}
				if (lastFilter.length() == 0 || line.toLowerCase().indexOf(lastFilter) >= 0) {
					anyChange = true;
					buffer.append(line).append("\n");
				}
			}
			// setText is skipped when nothing was appended, which keeps the user's selection and
			// scroll position between ticks.
			if (!anyChange) {
				return;
			}
			textArea.setText(buffer.toString());
		} catch (IOException ex) {
			// A null reader makes later ticks return early; the error text is shown after the
			// current contents.
			reader = null;
			buffer.append(ex);
			textArea.setText(buffer.toString());
		} catch (Throwable oom) {
			//  assume out of memory, display diagnostic info, clear down and restart
			int size = buffer == null ? -1 : buffer.length();
			// Releasing the buffer before System.gc gives the collector a chance to free it before
			// the diagnostic string is built.
			buffer = null;
			System.gc();
			oom.printStackTrace();
			buffer = new StringBuilder();
			buffer.append(oom);
			buffer.append("\n(Buffer size=" + size + " filelength=" + fileLength +
				" avail=" + Runtime.getRuntime().freeMemory() + " total=" + Runtime.getRuntime().totalMemory() + ")\n");
			textArea.setText(buffer.toString());
		}
	}
}
