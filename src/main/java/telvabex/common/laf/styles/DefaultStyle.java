/*
 * Base Synth style that the other styles extend. It holds fixed insets and a per-instance property
 * map, and chooses fonts and colours from the component and the shared palette. By default
 * components are transparent and the painter draws nothing. Property lookups check the style's own
 * map first, then UIManager, then SynthStyle. Subclasses fill the map in their constructors and
 * override the painter, insets and colour hooks.
 */
package telvabex.common.laf.styles;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.synth.ColorType;
import javax.swing.plaf.synth.SynthConstants;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;
import javax.swing.plaf.synth.SynthStyle;
import javax.swing.text.JTextComponent;

import telvabex.common.laf.CatDVColors;
import telvabex.util.Platform;
import telvabex.util.SmallButton;

/**
 * Base class for the component styles.
 */
@SuppressWarnings("serial")
public class DefaultStyle extends SynthStyle
{
	/**
	 * The same Insets object is returned from every getInsets call.
	 */
	private Insets _insets;
	/**
	 * Hashtable accepts no null keys or values, which is why setProperty drops null values.
	 */
	private Map<Object, Object> _properties = new Hashtable<Object, Object>();

	public DefaultStyle()
	{
		_insets = new Insets(0, 0, 0, 0);
	}

	public DefaultStyle(Insets insets)
	{
		_insets = insets;
	}

	@Override
	protected Font getFontForState(SynthContext context)
	{
		JComponent component = context.getComponent();
		// A font set on the component always wins; platform defaults apply only when it is null.
		Font font = component.getFont();
		if (font != null)
			return font;
		else if (Platform.isMacOS())
		{
			if (component instanceof SmallButton)
				return getDefaultFont(Font.PLAIN, 11);
			else if (component instanceof JTextComponent || component instanceof JLabel
					|| (component instanceof JButton)
					&& component.getClientProperty("TabButton.selected") == null)
				return getDefaultFont(Font.PLAIN, 13);
			else
				return getDefaultFont(Font.PLAIN);
		}
		else
		{
			// Outside macOS, buttons and all other components both end up at 12 point.
			if (component instanceof JButton)
				return getDefaultFont(Font.PLAIN, 12);
			return getDefaultFont(Font.PLAIN);
		}
	}

	public static Font getDefaultFont(int style)
	{
		// Both branches give 12, so the size is the same on every platform.
		return getDefaultFont(style, Platform.isMacOS() ? 12 : 12);
	}

	public static Font getDefaultFont(int style, int size)
	{
		return new Font("Dialog", Font.PLAIN, size);
	}

	public Insets getInsets(SynthContext context, Insets insets)
	{
		// The passed-in insets argument is not filled in or used.
		return _insets;
	}

	@Override
	public Color getColor(SynthContext context, ColorType type)
	{
		// Disabled components go straight to the palette. Enabled ones use SynthStyle.getColor,
		// which takes a non-UIResource colour set on the component and otherwise calls
		// getColorForState.
		if (isState(context, SynthConstants.DISABLED))
		{
			return getColorForState(context, type);
		}
		else
		{
			return super.getColor(context, type);
		}
	}

	protected Color getColorForState(SynthContext context, ColorType type)
	{
		if (type == ColorType.BACKGROUND)
		{
			if (context.getComponent() instanceof JTable)
				return CatDVColors.getTableBackground();
			else if (context.getComponent() instanceof JTree)
				return CatDVColors.getTreeBackground();
			else if (context.getComponent() instanceof JList)
				return CatDVColors.getListBackground();
			else
				return new ColorUIResource(CatDVColors.getWindowBackground());
		}
		else if (type == ColorType.TEXT_BACKGROUND)
			return CatDVColors.getSelectedTextBackground();
		else if (type == ColorType.FOREGROUND || type == ColorType.TEXT_FOREGROUND)
		{
			// Reached both from the disabled branch of getColor and from SynthStyle.getColor, so
			// the state is tested again here.
			if (isState(context, SynthConstants.DISABLED))
				return CatDVColors.getDisabledControlForeground();
			else
				return CatDVColors.getControlForeground();
		}
		else
		{
			// FOCUS and any other colour type fall back to the window background.
			return CatDVColors.getWindowBackground();
		}
	}

	@Override
	public boolean isOpaque(SynthContext context)
	{
		// All styles are transparent unless a subclass overrides this, as
		// ComboBoxListCellRendererStyle does.
		return false;
	}

	protected static boolean isState(SynthContext context, int state)
	{
		// Bit test on the state mask, e.g. a state of ENABLED|FOCUSED matches FOCUSED but not
		// SELECTED.
		return (context.getComponentState() & state) != 0;
	}

	private static Set<Object> reportedMissing = new HashSet<Object>();

	@Override
	public Object get(SynthContext context, Object key)
	{
		// Constructor properties take precedence, e.g. the "Button.iconTextGap" of 2 set by
		// ButtonStyle beats any UIManager value.
		Object value = _properties.get(key);
		if (value != null)
			return value;
		value = UIManager.get(key);
		if (value != null)
			return value;
		else
			value = super.get(context, key);
		return value;
	}

	protected void setProperty(Object key, Object value)
	{
		if (value != null)
			_properties.put(key, value);
	}

	@Override
	public SynthPainter getPainter(SynthContext context)
	{
		// SynthPainter's methods draw nothing by default, so styles without their own painter
		// paint no decoration.
		return new SynthPainter()
		{
		};
	}

	public static String dumpState(SynthContext context)
	{
		String state = "";
		state += (isState(context, SynthConstants.DEFAULT)) ? "|DEFAULT" : "";
		state += (isState(context, SynthConstants.DISABLED)) ? "|DISABLED" : "";
		state += (isState(context, SynthConstants.ENABLED)) ? "|ENABLED" : "";
		state += (isState(context, SynthConstants.FOCUSED)) ? "|FOCUSED" : "";
		state += (isState(context, SynthConstants.MOUSE_OVER)) ? "|MOUSE_OVER" : "";
		state += (isState(context, SynthConstants.PRESSED)) ? "|PRESSED" : "";
		state += (isState(context, SynthConstants.SELECTED)) ? "|SELECTED" : "";
		// Removes only the leading separator, e.g. "|ENABLED|FOCUSED" becomes "ENABLED|FOCUSED";
		// with no matching state the result is empty.
		return state.replaceFirst("\\|", "");
	}

	/**
	 * Gives a readable name for a colour type; any type not listed maps to "<unknown>".
	 */
	public static String dumpColorType(ColorType type)
	{
		if (type == ColorType.BACKGROUND)
			return "BACKGROUND";
		else if (type == ColorType.FOCUS)
			return "FOCUS";
		else if (type == ColorType.FOREGROUND)
			return "FOREGROUND";
		else if (type == ColorType.TEXT_BACKGROUND)
			return "TEXT_BACKGROUND";
		else if (type == ColorType.TEXT_FOREGROUND)
			return "TEXT_FOREGROUND";
		else
			return "<unknown>";
	}
}
