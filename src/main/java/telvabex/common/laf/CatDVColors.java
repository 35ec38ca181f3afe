/*
 * Static getters give the dark theme's colours for backgrounds, text, edges, focus, buttons, tabs,
 * scroll bars and tooltips. Each getter builds a fresh Color on every call. The three tints are
 * not drawn directly. They feed tintColor, which scales a base colour channel by channel to get
 * hover, pressed and toggled shades.
 */
package telvabex.common.laf;

import java.awt.Color;

/**
 * The colours of the look and feel: a dark grey scheme with blue selection and focus.
 */
public class CatDVColors
{
	// windows, labels and text

	public static Color getWindowBackground() { return new Color(0x444444); }

	public static Color getLabelForeground() { return new Color(0xdddddd); }

	public static Color getTextForeground() { return new Color(0xeeeeee); }

	public static Color getControlForeground() { return new Color(0xe6e6e6); }

	public static Color getDisabledControlForeground() { return new Color(0x8c8c8c); }

	public static Color getTitledBorderTextColor() { return new Color(0xcccccc); }

	public static Color getSelectedTextBackground() { return new Color(0x3d6fa8); }

	public static Color getControlSelected() { return new Color(0x4a80c0); }

	// fields, lists, tables and trees

	public static Color getFieldBackground() { return new Color(0x2a2a2a); }

	public static Color getFieldBackgroundDisabled() { return new Color(0x3a3a3a); }

	public static Color getListBackground() { return new Color(0x333333); }

	public static Color getTableBackground() { return new Color(0x333333); }

	public static Color getTreeBackground() { return new Color(0x333333); }

	public static Color getTableGridlines() { return new Color(0x404040); }

	public static Color getScrollPaneBackground() { return new Color(0x333333); }

	public static Color getPopupBackground() { return new Color(0x3a3a3a); }

	// 3D edges and focus

	public static Color getControlHighlite1() { return new Color(0x5c5c5c); }

	public static Color getControlHighlite2() { return new Color(0x686868); }

	public static Color getControlShadow1() { return new Color(0x262626); }

	public static Color getControlShadow2() { return new Color(0x1c1c1c); }

	public static Color getFocusBorder() { return new Color(0x6aa0e0); }

	public static Color getFocusBorderShadow() { return new Color(0x2c4a78); }

	// buttons, headers, tabs and scroll bars

	public static Color getHeaderGradientTop() { return new Color(0x5e5e5e); }

	public static Color getHeaderGradientBottom() { return new Color(0x464646); }

	public static Color getButtonFaceGradientTop() { return new Color(0x6c6c6c); }

	public static Color getButtonFaceGradientBottom() { return new Color(0x505050); }

	public static Color getButtonBevelGradientTop() { return new Color(0x808080); }

	public static Color getButtonBevelGradientBottom() { return new Color(0x3c3c3c); }

	public static Color getButtonInsetColor() { return new Color(0x1e1e1e); }

	/**
	 * Top and bottom of the button shadow run from fully transparent to black at alpha 90 of 255.
	 */
	public static Color getButtonShadowGradientTop() { return new Color(0, 0, 0, 0); }

	public static Color getButtonShadowGradientBottom() { return new Color(0, 0, 0, 90); }

	public static Color getButtonBackgroundDisabled() { return new Color(0x4a4a4a); }

	public static Color getButtonBorderDisabled() { return new Color(0x333333); }

	public static Color getTabBackground() { return new Color(0x4c4c4c); }

	public static Color getTabSelectedGradientTop() { return new Color(0x6c6c6c); }

	public static Color getScrollTrackBackground() { return new Color(0x383838); }

	public static Color getScrollThumbGradientStart() { return new Color(0x7a7a7a); }

	public static Color getScrollThumbGradientEnd() { return new Color(0x5a5a5a); }

	// tooltips

	public static Color getTooltipBackground() { return new Color(0x505050); }

	public static Color getTooltipBorder() { return new Color(0x202020); }

	public static Color getTooltipTextColor() { return new Color(0xf0f0f0); }

	// tints: each channel is scaled by the tint's channel times its alpha over 100, so a white tint
	// of alpha 100 changes nothing, more lightens and less darkens

	public static Color getButtonOverTint() { return new Color(255, 255, 255, 115); }

	/**
	 * With alpha 80 this tint darkens. A base of 0x80 becomes 128*255*80/25500 = 102 per channel.
	 */
	public static Color getButtonPressedTint() { return new Color(255, 255, 255, 80); }

	/**
	 * Scales the channels unevenly, so grey turns blue. 0x6c6c6c (108) becomes red
	 * 108*150*150/25500 = 95, green 120 and blue 162.
	 */
	public static Color getToggleButtonSelectedTint() { return new Color(150, 190, 255, 150); }

	/** The colour tinted as GraphicsUtils.getTintedImage tints an image. */
	public static Color tintColor(Color base, Color tint)
	{
		// The tint's alpha acts as a percentage scale here, not as transparency, and 25500 is 255
		// times 100. A tint of (255,255,255,100) therefore returns the base unchanged.
		int scale = tint.getAlpha();
		// Worked case with the hover tint (255,255,255,115) on 0x808080: 128*255*115 = 3753600,
		// divided by 25500 gives 147. Math.min caps channels that overflow at 255. The largest
		// product, 255*255*255, stays within int. The base's alpha is kept.
		return new Color(Math.min(base.getRed() * tint.getRed() * scale / 25500, 255),
				Math.min(base.getGreen() * tint.getGreen() * scale / 25500, 255),
				Math.min(base.getBlue() * tint.getBlue() * scale / 25500, 255), base.getAlpha());
	}

	/** The colour as the mouse over it shows it. */
	public static Color tintColor(Color base)
	{
		// With alpha 115 the hover tint lightens every channel by about 15%, for example 128 to
		// 147.
		return tintColor(base, getButtonOverTint());
	}
}
