/*
 * Provides Swing containers and layout managers that place children in one row or one column, in
 * component order. Each child gets its preferred width in a row, or its preferred height in a
 * column, and is stretched across the container in the other direction. HBox and VBox just install
 * the matching manager. The shared base class stores the outer margin and the gap between
 * children, and reports the preferred size as the minimum size.
 */
package telvabex.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.JComponent;

/**
 * Simple horizontal and vertical layouts that lay children out in a single
 * row or column at their preferred size.
 */
public class SaneLayout
{
	public static class HBox extends JComponent
	{
		private static final long serialVersionUID = 1L;
		
		/**
		 * alignment must be ALIGN_LEFT or ALIGN_RIGHT.
		 */
		public HBox(int margin, int padding, int alignment)
		{
			super.setLayout(new SaneHorizontalLayoutManager(margin, padding, alignment));
		}
	}
	
	public static class VBox extends JComponent
	{
		private static final long serialVersionUID = 1L;
		
		public VBox(int margin, int padding)
		{
			super.setLayout(new SaneVerticalLayoutManager(margin, padding));
		}
	}
	
	public static final int ALIGN_LEFT = 1;
	public static final int ALIGN_RIGHT = 3;

	
	public static abstract class SaneLayoutManager implements LayoutManager
	{
		protected int margin, padding;

		public SaneLayoutManager(int margin, int padding)
		{
			this.margin = margin;
			this.padding = padding;
		}

		public void addLayoutComponent(String name, Component comp) { }
		public void removeLayoutComponent(Component comp) { }

		public Dimension minimumLayoutSize(Container parent)
		{
			return preferredLayoutSize(parent);
		}
	}
	
	public static class SaneHorizontalLayoutManager extends SaneLayoutManager
	{
		protected int alignment;
		
		public SaneHorizontalLayoutManager(int margin, int padding, int alignment)
		{
			super(margin, padding);
			this.alignment = alignment;
		}
		
		public Dimension preferredLayoutSize(Container parent)
		{
			int height = 0, width = 0;
			
			for (Component child : parent.getComponents())
			{
				width += child.getPreferredSize().width + padding;
				height = Math.max(height, child.getPreferredSize().height);
			}
			
			// Every child added its width plus padding, so this swaps the last gap for the second
			// margin: widths 40 and 60 with margin 10 and padding 5 give 110 + 10 + 5 = 125, which
			// equals 10 + 40 + 5 + 60 + 10.
			width += margin + (margin - padding);
			height += 2 * margin;
			
			return new Dimension(width, height);
		}
		
		public void layoutContainer(Container parent)
		{
			// Any alignment value other than ALIGN_LEFT is laid out right-aligned.
			if (alignment == ALIGN_LEFT)
			{
				int x = margin;
				
				for (Component child : parent.getComponents())
				{
					int width = child.getPreferredSize().width;
					child.setBounds(x, margin, width, parent.getHeight() - 2 * margin);
					
					x += width + padding;
				}
			}
			else
			{
				// right aligned: children are placed from the right edge leftwards
				int x = parent.getWidth() - margin + padding;
				
				// x starts one padding past the right margin, so the first subtraction puts the
				// first child flush against that margin; later children go to its left, so
				// component order reads right to left.
				for (Component child : parent.getComponents())
				{
					int width = child.getPreferredSize().width;
					x -= width + padding;
					child.setBounds(x, margin, width, parent.getHeight() - 2 * margin);
				}
			}
		}
	}
	
	public static class SaneVerticalLayoutManager extends SaneLayoutManager 
	{
		public SaneVerticalLayoutManager(int margin, int padding)
		{
			super(margin, padding);
		}
		
		public Dimension preferredLayoutSize(Container parent)
		{
			int height = 0, width = 0;
			
			for (Component child : parent.getComponents())
			{
				height += child.getPreferredSize().height + padding;
				width = Math.max(width, child.getPreferredSize().width);
			}
			
			height += margin + (margin - padding);
			width += 2 * margin;
			
			return new Dimension(width, height);
		}
		
		public void layoutContainer(Container parent)
		{
			// y counts from zero and margin is added at placement, so the first child sits at
			// margin.
			int y = 0;
			
			for (Component child : parent.getComponents())
			{
				int height = child.getPreferredSize().height;
				child.setBounds(margin, y + margin, parent.getWidth() - 2 * margin, height);
				
				y += height + padding;
			}
		}
	}
}
