/*
 * Shows the look and feel on a sample of Swing components. main installs it, then builds and shows
 * a window on the event dispatch thread. createWindow assembles a menu bar, a toolbar, a tree on
 * the left of a split pane, and tabs on the right. One tab holds a row of controls and the other
 * holds a table. The window is sized but left hidden for the caller to show.
 */
package telvabex.common.laf;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import telvabex.util.SearchLightField;
import telvabex.util.SmallButton;

/**
 * Example of the look and feel: installs it and opens a window holding the components its styles
 * cover.
 */
public class LookAndFeelExample
{
	public static void main(String[] args) throws Exception
	{
		// This runs before invokeLater queues the window, so the window is built only after
		// installation.
		CatDVLookAndFeel.install();
		// Builds and shows the window on the event dispatch thread, as Swing requires.
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				JFrame frame = createWindow();
				// Closing the window exits the JVM.
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.setVisible(true);
			}
		});
	}

	/** The example window, sized but not shown. */
	public static JFrame createWindow()
	{
		JFrame frame = new JFrame("Look and feel example");
		JMenuBar menuBar = new JMenuBar();
		JMenu menu = new JMenu("File");
		menu.add("Open...");
		menu.add(new JCheckBoxMenuItem("Show details", true));
		menu.addSeparator();
		JMenu recent = new JMenu("Open Recent");
		recent.add("clips.cdv");
		menu.add(recent);
		menuBar.add(menu);
		menuBar.add(new JMenu("Edit"));
		frame.setJMenuBar(menuBar);

		JToolBar toolBar = new JToolBar();
		toolBar.add(new JButton("Import", GraphicsUtils.getImage("filesystem/directory")));
		toolBar.add(new JButton("Refresh"));
		toolBar.addSeparator();
		toolBar.add(new JToggleButton("Preview"));

		JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEADING, 8, 8));
		controls.add(new JButton("Button"));
		controls.add(new SmallButton("Small"));
		JButton disabled = new JButton("Disabled");
		disabled.setEnabled(false);
		controls.add(disabled);
		controls.add(new JToggleButton("Toggle", true));
		controls.add(new JCheckBox("Check box", true));
		ButtonGroup group = new ButtonGroup();
		// Both radios share one ButtonGroup, so selecting one clears the other. PAL starts
		// selected because name.equals("PAL") is true only for it.
		for (String name : new String[] { "PAL", "NTSC" })
		{
			JRadioButton radio = new JRadioButton(name, name.equals("PAL"));
			group.add(radio);
			controls.add(radio);
		}
		controls.add(new JComboBox<String>(new String[] { "Clips", "Sequences", "Stills" }));
		JComboBox<String> editable = new JComboBox<String>(new String[] { "25", "2997", "3000" });
		// Being editable lets the user type a value that is not in the list.
		editable.setEditable(true);
		controls.add(editable);
		controls.add(new JTextField("Text field", 12));
		controls.add(SearchLightField.createSearchField(10));
		controls.add(new JSlider(0, 100, 40));
		JProgressBar progress = new JProgressBar(0, 100);
		progress.setValue(60);
		// With no string set, the bar paints its percentage, here 60%.
		progress.setStringPainted(true);
		controls.add(progress);

		// Each inner array is one row of three cells, matching the three column names.
		JTable table = new JTable(new Object[][] { { "Beach", "00:00:10:00", "Good" },
				{ "Harbour", "00:01:02:12", "" }, { "Interview", "00:12:30:00", "Good" } },
				new Object[] { "Name", "Duration", "Rating" });
		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("Controls", controls);
		tabs.addTab("Table", new JScrollPane(table));
		// The no-argument JTree shows Swing's built-in sample model.
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(new JTree()), tabs);
		// Places the divider 160 pixels from the left edge.
		split.setDividerLocation(160);

		frame.getContentPane().add(toolBar, BorderLayout.NORTH);
		frame.getContentPane().add(split, BorderLayout.CENTER);
		// Sets a fixed size instead of calling pack. main makes the window visible.
		frame.setSize(760, 420);
		return frame;
	}
}
