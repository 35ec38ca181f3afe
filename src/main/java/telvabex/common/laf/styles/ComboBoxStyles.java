/*
 * Groups the Synth styles for the parts of a combo box: the box, its popup, list, scroll pane and
 * cell renderer. ComboBoxStyle hooks listeners onto each combo box it is installed on. It paints a
 * non-editable box as a button and an editable one as an inset text field, showing focus only
 * while the popup is closed. The other styles mainly fix insets, borders, opacity or the
 * background colour.
 */
package telvabex.common.laf.styles;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.synth.ColorType;
import javax.swing.plaf.synth.SynthConstants;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

import telvabex.common.laf.CatDVColors;
import telvabex.common.laf.GraphicsUtils;

public class ComboBoxStyles
{
	@SuppressWarnings("serial")
	public static class ComboBoxStyle extends DefaultStyle
	{
		private ImageIcon separator;

		public ComboBoxStyle()
		{
			super(new Insets(4, 4, 4, 4));
			setProperty("ComboBox.popupInsets", new Insets(-3, 0, 0, 0));
			setProperty("ComboBox.rendererUseListColors", true);
			setProperty("ComboBox.buttonWhenNotEditable", true);
			setProperty("ComboBox.pressedWhenPopupVisible", true);
			setProperty("ComboBox.forceOpaque", true);
		}

		@Override
		public void installDefaults(SynthContext context)
		{
			// The inherited defaults are installed before the listeners are attached.
			super.installDefaults(context);

			final JComboBox c = (JComboBox) context.getComponent();
			// Repainting when the popup opens lets the background painter drop the focus ring,
			// because focus is drawn only while the popup is not visible.
			c.addPopupMenuListener(new PopupMenuListener()
			{
				public void popupMenuCanceled(PopupMenuEvent e)
				{
				}

				public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
				{
				}

				public void popupMenuWillBecomeVisible(PopupMenuEvent e)
				{
					((JComponent) e.getSource()).repaint();
				}
			});

			c.addPropertyChangeListener("editable", new PropertyChangeListener()
			{
				public void propertyChange(PropertyChangeEvent evt)
				{
					// Only a change to editable replaces the border, with a one pixel empty
					// border; the editable paint path draws its own inset rectangle inside it.
					boolean editable = (Boolean) evt.getNewValue();
					if (editable)
					{
						JComboBox c = (JComboBox) evt.getSource();
						c.setBorder(new EmptyBorder(1, 1, 1, 1));
					}
				}
			});
		}

		public SynthPainter getPainter(SynthContext context)
		{
			return new SynthPainter()
			{
				@Override
				public void paintComboBoxBackground(SynthContext context, Graphics g, int x, int y, int w,
						int h)
				{
					JComboBox c = (JComboBox) context.getComponent();
					if (!c.isEditable())
					{
						// Focus is shown only when the box has focus and its popup is closed, e.g.
						// focused with an open popup draws an unfocused button.
						boolean focussed = isState(context, SynthConstants.FOCUSED)
								&& !c.isPopupVisible();
						GraphicsUtils.drawButton(context, g, x, y, w, h, true, focussed, null);
					}
					else
					{
						// An editable box is filled with the field background, or the disabled
						// field background when the box is disabled.
						Color bg = c.isEnabled() ? CatDVColors.getFieldBackground() : CatDVColors
								.getFieldBackgroundDisabled();
						g.setColor(bg);
						g.fillRect(x, y, w, h);
						if (isState(context, SynthConstants.FOCUSED) && !c.isPopupVisible())
							GraphicsUtils.drawInsetFocusRect(g, x, y, w, h);
						else
							GraphicsUtils.drawInsetRect(g, x, y, w, h);
					}
				}
			};
		}
	}

	@SuppressWarnings("serial")
	public static class ComboBoxPopupStyle extends DefaultStyle
	{
		@Override
		public void installDefaults(SynthContext context)
		{
			super.installDefaults(context);
			JComponent component = context.getComponent();
			Border border = component.getBorder();
			// Only a LineBorder is swapped for one in the highlight colour; any other border is
			// left in place.
			if (border instanceof LineBorder)
				component.setBorder(new LineBorder(CatDVColors.getControlHighlite2()));
		}
	}

	@SuppressWarnings("serial")
	public static class ComboBoxListStyle extends DefaultStyle
	{
		public ComboBoxListStyle()
		{
			super(new Insets(0, 2, 0, 2));
		}

		@Override
		public void installDefaults(SynthContext context)
		{
			super.installDefaults(context);
		}

		@Override
		protected Color getColorForState(SynthContext context, ColorType type)
		{
			// Every background colour this hook supplies is the popup background, whatever the
			// component state.
			if (type == ColorType.BACKGROUND)
				return CatDVColors.getPopupBackground();
			else
				return super.getColorForState(context, type);
		}
	}

	@SuppressWarnings("serial")
	public static class ComboBoxScrollPaneStyle extends DefaultStyle
	{
		public ComboBoxScrollPaneStyle()
		{
			super(new Insets(0, 0, 0, 0));
		}
	}

	@SuppressWarnings("serial")
	public static class ComboBoxListCellRendererStyle extends DefaultStyle
	{
		public ComboBoxListCellRendererStyle()
		{
			super(new Insets(0, 4, 1, 4));
			// The renderer is told not to take list colours, the reverse of the setting on the
			// combo box style.
			setProperty("ComboBox.rendererUseListColors", false);
		}

		@Override
		public boolean isOpaque(SynthContext context)
		{
			// Always opaque, overriding the transparent default of DefaultStyle, so the renderer
			// fills its own cell.
			return true;
		}
	}
}
