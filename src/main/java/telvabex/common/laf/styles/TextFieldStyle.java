package telvabex.common.laf.styles;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JTextArea;
import javax.swing.plaf.synth.ColorType;
import javax.swing.plaf.synth.SynthConstants;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

import telvabex.common.laf.CatDVColors;
import telvabex.common.laf.CatDVLookAndFeel;
import telvabex.common.laf.GraphicsUtils;

/**
 * Style of text fields, text areas, password fields and editor panes: field colour behind light
 * text, an inset frame round single-line fields (a focus frame while focused), and the key
 * bindings of the look and feel that was in place before this one.
 */
public class TextFieldStyle extends DefaultStyle
{
	public TextFieldStyle()
	{
		super(new Insets(3, 4, 3, 4));
	}

	@Override
	protected Color getColorForState(SynthContext context, ColorType type)
	{
		if (type == ColorType.BACKGROUND)
			return context.getComponent().isEnabled() ? CatDVColors.getFieldBackground()
					: CatDVColors.getFieldBackgroundDisabled();
		else if (type == ColorType.TEXT_FOREGROUND || type == ColorType.FOREGROUND)
			return isState(context, SynthConstants.DISABLED) ? CatDVColors.getDisabledControlForeground()
					: CatDVColors.getTextForeground();
		return super.getColorForState(context, type);
	}

	@Override
	public boolean isOpaque(SynthContext context)
	{
		return true;
	}

	@Override
	public Object get(SynthContext context, Object key)
	{
		// the earlier look and feel's key bindings (Cmd-C and the like on a Mac) in place of Synth's
		if (key.toString().endsWith(".focusInputMap"))
		{
			JComponent c = context.getComponent();
			return c instanceof JTextArea || c instanceof JEditorPane ? CatDVLookAndFeel.getMultiLineInputMap()
					: CatDVLookAndFeel.getTextFieldInputMap();
		}
		return super.get(context, key);
	}

	public SynthPainter getPainter(SynthContext context)
	{
		// only the border painter is given: a border set on the component, such as SearchBorder,
		// replaces it
		return new SynthPainter()
		{
			@Override
			public void paintTextFieldBorder(SynthContext context, Graphics g, int x, int y, int w, int h)
			{
				paintFrame(context, g, x, y, w, h);
			}

			@Override
			public void paintPasswordFieldBorder(SynthContext context, Graphics g, int x, int y, int w, int h)
			{
				paintFrame(context, g, x, y, w, h);
			}

			@Override
			public void paintFormattedTextFieldBorder(SynthContext context, Graphics g, int x, int y, int w, int h)
			{
				paintFrame(context, g, x, y, w, h);
			}
		};
	}

	private static void paintFrame(SynthContext context, Graphics g, int x, int y, int w, int h)
	{
		if (isState(context, SynthConstants.FOCUSED))
			GraphicsUtils.drawInsetFocusRect(g, x, y, w, h);
		else
			GraphicsUtils.drawInsetRect(g, x, y, w, h);
	}
}
