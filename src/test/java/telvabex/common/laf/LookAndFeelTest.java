/*
 * Installs the custom look and feel on the Swing event thread, paints every tab of the example
 * window into an off-screen image, and checks the divider style, the text field fill colour and
 * the search field border. Any exception inside the event-thread task is stored and rethrown on
 * the test thread so JUnit reports it.
 */
package telvabex.common.laf;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.synth.Region;
import javax.swing.plaf.synth.SynthLookAndFeel;

import org.junit.jupiter.api.Test;

import telvabex.common.laf.styles.SplitterPaneStyle;
import telvabex.util.SearchLightField;

/** The look and feel installs and paints the example window (needs a display, e.g. Xvfb). */
class LookAndFeelTest
{
	@Test
	void installsAndPaintsTheExampleWindow() throws Exception
	{
		// A one-element array lets the lambda hand an exception back, since lambdas capture only
		// effectively final locals.
		Exception[] error = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				CatDVLookAndFeel.install();
				assertTrue(UIManager.getLookAndFeel() instanceof CatDVLookAndFeel);
				JFrame frame = LookAndFeelExample.createWindow();
				frame.setVisible(true);
				BufferedImage image = new BufferedImage(frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_RGB);
				// The casts expect the split pane to be the content pane's second child, with the
				// tabs on its right side.
				JSplitPane split = (JSplitPane) frame.getContentPane().getComponent(1);
				JTabbedPane tabs = (JTabbedPane) split.getRightComponent();
				for (int i = 0; i < tabs.getTabCount(); i++)
				{
					tabs.setSelectedIndex(i);
					// Validating after each selection lays out the newly shown tab before it is
					// painted.
					frame.validate();
					frame.getRootPane().paint(image.getGraphics());
				}
				assertTrue(SynthLookAndFeel.getStyle(split, Region.SPLIT_PANE_DIVIDER) instanceof SplitterPaneStyle);
				frame.dispose();

				// text fields are filled with the field colour; a search field keeps its own border
				JTextField field = new JTextField("text", 8);
				field.setSize(field.getPreferredSize());
				field.paint(image.getGraphics());
				// The pixel is taken 6 pixels in from the right edge at half height, where the
				// fill rather than the text is expected.
				assertEquals(CatDVColors.getFieldBackground().getRGB(), image.getRGB(field.getWidth() - 6, field.getHeight() / 2));
				assertTrue(SearchLightField.createSearchField(8).getBorder() instanceof SearchBorder);
			}
			catch (Exception e)
			{
				error[0] = e;
			}
		});
		if (error[0] != null)
			throw error[0];
	}
}
