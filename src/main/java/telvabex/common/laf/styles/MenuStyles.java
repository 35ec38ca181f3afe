/*
 * Groups the Synth styles for the menu bar, menus, popup menus, separators, menu items, checkbox
 * menu items and accelerators. The menu bar gets a header gradient with a shadow line along its
 * bottom. Menu and item painters fill inside a one pixel margin, and the popup menu draws its
 * border in that margin. The menu and checkbox item styles supply their icons from images created
 * on first request and cached.
 */
package telvabex.common.laf.styles;

import java.awt.Container;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.plaf.IconUIResource;
import javax.swing.plaf.synth.SynthConstants;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

import telvabex.common.laf.CatDVColors;
import telvabex.common.laf.GraphicsUtils;

public class MenuStyles
{
	public static class MenuBarStyle extends DefaultStyle
	{
		public MenuBarStyle()
		{
			super(new Insets(3, 3, 3, 3));
		}

		@Override
		public SynthPainter getPainter(SynthContext context)
		{
			return new SynthPainter()
			{
				@Override
				public void paintMenuBarBackground(SynthContext context, Graphics g, int x, int y, int w,
						int h)
				{
					// A copy of the graphics keeps the gradient paint from leaking into the
					// caller's graphics; it is disposed once drawing ends.
					Graphics2D g2 = (Graphics2D) g.create();
					g2.setPaint(new GradientPaint(x, y, CatDVColors.getHeaderGradientTop(), x, y
							+ h, CatDVColors.getHeaderGradientBottom()));
					g2.fillRect(x, y, w - 1, h);
					g2.setPaint(null);
					g2.setColor(CatDVColors.getControlShadow2());
					// Shadow line across the last pixel row, under the gradient.
					g2.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
					g2.dispose();
				}
			};
		}
	}

	public static class MenuStyle extends DefaultStyle
	{
		public MenuStyle()
		{
			super(new Insets(2, 6, 2, 6));
		}

		@Override
		public SynthPainter getPainter(SynthContext context)
		{
			return new SynthPainter()
			{
				@Override
				public void paintMenuBackground(SynthContext context, Graphics g, int x, int y, int w,
						int h)
				{
					Container parent = context.getComponent().getParent();
					// A menu whose parent is a popup is a submenu entry; any other menu is treated
					// as a top-level menu.
					if (parent != null && parent instanceof JPopupMenu)
					{
						if (DefaultStyle.isState(context, SynthConstants.SELECTED))
						{
							g.setColor(CatDVColors.getSelectedTextBackground());
						}
						else
						{
							g.setColor(CatDVColors.getPopupBackground());
						}
						// Inset by one pixel on every side, e.g. x 0 and w 100 fills columns 1 to
						// 98.
						g.fillRect(x + 1, y + 1, w - 2, h - 2);
					}
					else if (DefaultStyle.isState(context, SynthConstants.SELECTED))
					{
						g.setColor(CatDVColors.getPopupBackground());
						g.fillRect(x + 1, y + 1, w - 2, h - 2);
					}
				}
			};
		}

		/**
		 * Static, so every MenuStyle instance shares these icons; each is created on the first
		 * request for it.
		 */
		static IconUIResource arrowIcon = null;
		static IconUIResource disabledArrowIcon = null;

		@Override
		public Icon getIcon(SynthContext context, Object key)
		{
			Container parent = context.getComponent().getParent();
			// Only the submenu arrow of a menu inside a popup gets an icon; every other key, and
			// top-level menus, get null.
			if (key.equals("Menu.arrowIcon") && (parent instanceof JPopupMenu))
			{
				if (!isState(context, SynthConstants.DISABLED))
				{
					if (arrowIcon == null)
						arrowIcon = new IconUIResource(GraphicsUtils.getImage("submenu_arrow"));
					return arrowIcon;
				}
				else
				{
					if (disabledArrowIcon == null)
						disabledArrowIcon = new IconUIResource(GraphicsUtils
								.getImage("submenu_arrow_disabled"));
					return disabledArrowIcon;
				}
			}
			return null;
		}
	}

	public static class PopupMenuStyle extends DefaultStyle
	{
		public PopupMenuStyle()
		{
			super(new Insets(4, 4, 4, 4));
		}

		@Override
		public SynthPainter getPainter(SynthContext context)
		{
			return new SynthPainter()
			{
				@Override
				public void paintPopupMenuBackground(SynthContext context, Graphics g, int x, int y, int w,
						int h)
				{
					g.setColor(CatDVColors.getPopupBackground());
					// The fill leaves a one pixel ring that drawRect with w - 1 and h - 1 then
					// outlines exactly.
					g.fillRect(x + 1, y + 1, w - 2, h - 2);
					g.setColor(CatDVColors.getControlHighlite2());
					g.drawRect(x, y, w - 1, h - 1);
				}
			};
		}
	}

	public static class PopupMenuSeparatorStyle extends DefaultStyle
	{
		public PopupMenuSeparatorStyle()
		{
			// Two pixel thickness with the zero insets of the no-argument constructor; the painter
			// draws an inset line across the whole bounds.
			setProperty("Separator.thickness", 2);
		}

		@Override
		public SynthPainter getPainter(SynthContext context)
		{
			return new SynthPainter()
			{
				@Override
				public void paintSeparatorBackground(SynthContext context, Graphics g, int x, int y, int w,
						int h, int orientation)
				{
					GraphicsUtils.drawInsetLine(g, x, y, w, h);
				}
			};
		}
	}

	public static class MenuItemStyle extends DefaultStyle
	{
		public MenuItemStyle()
		{
			// The wide right inset leaves room after the item text.
			super(new Insets(2, 6, 2, 30));
		}

		@Override
		public SynthPainter getPainter(SynthContext context)
		{
			return new SynthPainter()
			{
				@Override
				public void paintMenuItemBackground(SynthContext context, Graphics g, int x, int y, int w,
						int h)
				{
					// The highlight follows mouse hover, not the selected state.
					if (DefaultStyle.isState(context, SynthConstants.MOUSE_OVER))
					{
						g.setColor(CatDVColors.getControlSelected());
					}
					else
					{
						g.setColor(CatDVColors.getPopupBackground());
					}
					g.fillRect(x + 1, y + 1, w - 2, h - 2);
				}

				// Empty override so menu items get no border.
				@Override
				public void paintMenuItemBorder(SynthContext context, Graphics g, int x, int y, int w,
						int h)
				{
				}
			};
		}
	}

	public static class CheckboxMenuStyle extends DefaultStyle
	{
		public CheckboxMenuStyle()
		{
			super(new Insets(2, 6, 2, 30));
		}

		@Override
		public SynthPainter getPainter(SynthContext context)
		{
			return new SynthPainter()
			{
				@Override
				public void paintCheckBoxMenuItemBackground(SynthContext context, Graphics g, int x, int y,
						int w, int h)
				{
					if (DefaultStyle.isState(context, SynthConstants.MOUSE_OVER))
					{
						g.setColor(CatDVColors.getControlSelected());
					}
					else
					{
						g.setColor(CatDVColors.getPopupBackground());
					}
					g.fillRect(x + 1, y + 1, w - 2, h - 2);
				}

				@Override
				public void paintMenuItemBorder(SynthContext context, Graphics g, int x, int y, int w,
						int h)
				{
				}
			};
		}

		/**
		 * Per-instance caches, unlike the static arrow icons of MenuStyle.
		 */
		private IconUIResource checkedIcon;
		private IconUIResource uncheckedIcon;

		@Override
		public Icon getIcon(SynthContext context, Object key)
		{
			if (key.equals("CheckBoxMenuItem.checkIcon"))
			{
				// The cast requires that this style is used only for JCheckBoxMenuItem components.
				JCheckBoxMenuItem c = (JCheckBoxMenuItem) context.getComponent();
				// The tick follows the item's own selection, not the Synth state bits.
				if (c.isSelected())
				{
					if (checkedIcon == null)
						checkedIcon = new IconUIResource(GraphicsUtils.getImage("tick"));
					return checkedIcon;
				}
				else
				{
					if (uncheckedIcon == null)
						uncheckedIcon = new IconUIResource(GraphicsUtils.getImage("no_tick"));
					return uncheckedIcon;
				}
			}
			return null;
		}
	}

	/**
	 * Adds nothing, so accelerators use every DefaultStyle default.
	 */
	public static class MenuItemAcceleratorStyle extends DefaultStyle
	{
	}
}
