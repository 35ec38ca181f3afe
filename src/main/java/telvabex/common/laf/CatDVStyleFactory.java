/*
 * Maps each Swing component and Synth region to the style object that paints it; install() in
 * CatDVLookAndFeel registers it. getStyle checks three things in order. First it checks the
 * component's name, which separates renderers and combo-box parts that share generic regions. Next
 * it checks whether the component is a button carrying an icon, and last the region itself. Each
 * call builds a new style object, and any region not listed falls back to DefaultStyle.
 */
package telvabex.common.laf;

import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.plaf.synth.Region;
import javax.swing.plaf.synth.SynthStyle;
import javax.swing.plaf.synth.SynthStyleFactory;

import telvabex.common.laf.styles.ArrowButtonStyle;
import telvabex.common.laf.styles.ButtonStyle;
import telvabex.common.laf.styles.CheckboxStyle;
import telvabex.common.laf.styles.ComboBoxStyles;
import telvabex.common.laf.styles.DefaultStyle;
import telvabex.common.laf.styles.IconButtonStyle;
import telvabex.common.laf.styles.LabelStyle;
import telvabex.common.laf.styles.MenuStyles;
import telvabex.common.laf.styles.OptionPaneStyle;
import telvabex.common.laf.styles.PanelStyle;
import telvabex.common.laf.styles.ProgressBarStyle;
import telvabex.common.laf.styles.RadioButtonStyle;
import telvabex.common.laf.styles.RootPaneStyle;
import telvabex.common.laf.styles.ScrollbarStyles;
import telvabex.common.laf.styles.SeparatorStyle;
import telvabex.common.laf.styles.SliderStyles;
import telvabex.common.laf.styles.SplitterPaneStyle;
import telvabex.common.laf.styles.TabStyles;
import telvabex.common.laf.styles.TableStyles;
import telvabex.common.laf.styles.TextFieldStyle;
import telvabex.common.laf.styles.ToggleButtonStyle;
import telvabex.common.laf.styles.ToolbarStyles;
import telvabex.common.laf.styles.TooltipStyle;
import telvabex.common.laf.styles.TreeStyles;

public class CatDVStyleFactory extends SynthStyleFactory {

	public SynthStyle getStyle(JComponent c, Region id) {

		// Get name as never null
		String componentName = c.getName();
		// A null name becomes "", so the equals checks below need no null test, and unnamed
		// components fall through to the icon and region checks.
		componentName = componentName != null ? componentName : "";
		
		// The JComponets name can be used to further clarify which region should be used
		if (componentName != null) {
			// Name checks come first because these renderers and parts use generic regions such as
			// LABEL or LIST; a label named "Table.cellRenderer" gets TableCellStyle instead of
			// LabelStyle.
			if (componentName.equals("TableHeader.renderer")) {
				return new TableStyles.TableHeaderCellStyle();
				
			} else if (componentName.equals("Table.cellRenderer")) {
				return new TableStyles.TableCellStyle();
				
			} else if (componentName.equals("ComboBox.list")) {
				return new ComboBoxStyles.ComboBoxListStyle();
				
			} else if (componentName.equals("ComboBox.listRenderer")) {
				return new ComboBoxStyles.ComboBoxListCellRendererStyle();
				
			} else if (componentName.equals("ComboBox.scrollPane")) {
				return new ComboBoxStyles.ComboBoxScrollPaneStyle();
				
			} else if (componentName.equals("ComboPopup.popup")) {
				return new ComboBoxStyles.ComboBoxPopupStyle();
				
			} else if (componentName.equals("Tree.cellRenderer")) {
				return new TreeStyles.TreeCellStyle();
				
			}
		}
		
		// Special case for a button with an icon
		if (c instanceof AbstractButton && ((AbstractButton)c).getIcon() != null) {
			// Matches any AbstractButton subclass with an icon and is checked before the region,
			// so a JCheckBox or JMenuItem given an icon gets IconButtonStyle rather than
			// CheckboxStyle or MenuItemStyle. Only the name checks above take precedence.
			return new IconButtonStyle();
		}
		
		if (id == Region.FILE_CHOOSER) {
			// The file chooser region alone gets a default style with 10-pixel insets on all four
			// sides.
			return new DefaultStyle(new Insets(10, 10, 10, 10));
			
		} else if (id == Region.ARROW_BUTTON) {
			return new ArrowButtonStyle();		// Combo box or spinner up-down arrows
			
		} else if (id == Region.BUTTON) {
			return new ButtonStyle();
			
		} else if (id == Region.CHECK_BOX) {
			return new CheckboxStyle();
			
		} else if (id == Region.COMBO_BOX) {
			return new ComboBoxStyles.ComboBoxStyle();
			
		} else if (id == Region.LABEL && "Tree.cellRenderer".equals( c.getName() )) {
			// Override for the default tree cell renderer
			return new TreeStyles.TreeCellStyle();
			
		} else if (id == Region.LABEL) {
			return new LabelStyle();
			
		} else if (id == Region.LIST) {
			// The combo popup list is recognised by its class name
			if (c.getClass().getName().equals("javax.swing.plaf.basic.BasicComboPopup$1")) {
				return new ComboBoxStyles.ComboBoxListStyle();
			}
			
			return new DefaultStyle();
			
		} else if (id == Region.MENU) {
			return new MenuStyles.MenuStyle();
		
		} else if (id == Region.MENU_BAR) {
			return new MenuStyles.MenuBarStyle();
			
		} else if (id == Region.MENU_ITEM) {
			return new MenuStyles.MenuItemStyle();
			
		} else if (id == Region.MENU_ITEM_ACCELERATOR) {
			return new MenuStyles.MenuItemAcceleratorStyle();
		
		} else if (id == Region.CHECK_BOX_MENU_ITEM) {
			return new MenuStyles.CheckboxMenuStyle();
			
		} else if (id == Region.OPTION_PANE) {
			return new OptionPaneStyle();
			
		} else if (id == Region.PANEL) {
			return new PanelStyle();
			
		} else if (id == Region.POPUP_MENU) {
			return new MenuStyles.PopupMenuStyle();
			
		} else if (id == Region.POPUP_MENU_SEPARATOR) {
			return new MenuStyles.PopupMenuSeparatorStyle();
			
		} else if (id == Region.PROGRESS_BAR) {
			return new ProgressBarStyle();
			
		} else if (id == Region.RADIO_BUTTON) {
			return new RadioButtonStyle();
			
		} else if (id == Region.ROOT_PANE) {
			return new RootPaneStyle();
			
		} else if (id == Region.SEPARATOR) {
			return new SeparatorStyle();
			
		} else if (id == Region.SCROLL_BAR) {
			return new ScrollbarStyles.ScrollBarStyle();
			
		} else if (id == Region.SCROLL_BAR_THUMB) {
			return new ScrollbarStyles.ScrollBarThumbStyle();
			
		} else if (id == Region.SCROLL_BAR_TRACK) {
			return new ScrollbarStyles.ScrollBarTrackStyle();
			
		} else if (id == Region.SCROLL_PANE) {
			return new ScrollbarStyles.ScrollPaneStyle();
			
		} else if (id == Region.SLIDER) {
			return new SliderStyles.SliderStyle();
			
		} else if (id == Region.SLIDER_THUMB) {
			return new SliderStyles.SliderThumbStyle();
			
		} else if (id == Region.SLIDER_TRACK) {
			return new SliderStyles.SliderTrackStyle();
			
		} else if (id == Region.SPLIT_PANE_DIVIDER) {
			return new SplitterPaneStyle();
			
		} else if (id == Region.TEXT_FIELD || id == Region.TEXT_AREA || 
				   id == Region.PASSWORD_FIELD || id == Region.EDITOR_PANE) {
			// Text fields, text areas, password fields, editor panes and, in the next branch,
			// formatted text fields all share TextFieldStyle.
			return new TextFieldStyle();
			
		} else if (id == Region.FORMATTED_TEXT_FIELD) {     
			return new TextFieldStyle();
			
		} else if (id == Region.TABBED_PANE) {
			// Tabbed panes, like scroll bars, sliders, menus, tables, tool bars and trees, use a
			// nested style class for each of their sub-regions.
			return new TabStyles.TabPaneStyle();
			
		} else if (id == Region.TABBED_PANE_CONTENT) {
			return new TabStyles.TabContenStyle();
			
		} else if (id == Region.TABBED_PANE_TAB) {
			return new TabStyles.TabStyle();
			
		} else if (id == Region.TABBED_PANE_TAB_AREA) {
			return new TabStyles.TabAreaStyle();
			
		} else if (id == Region.TABLE) {
			return new TableStyles.TableStyle();
			
		} else if (id == Region.TABLE_HEADER) {
			return new TableStyles.TableHeaderStyle();
			
		} else if (id == Region.TOGGLE_BUTTON) {
			return new ToggleButtonStyle();
			
		} else if (id == Region.TOOL_BAR) {
			return new ToolbarStyles.ToolBarStyle();
			
		} else if (id == Region.TOOL_BAR_CONTENT) {
			return new ToolbarStyles.ToolBarContentStyle();
			
		} else if (id == Region.TOOL_BAR_DRAG_WINDOW) {
			return new ToolbarStyles.ToolBarDragWindowStyle();
			
		} else if (id == Region.TOOL_BAR_SEPARATOR) {
			return new ToolbarStyles.ToolBarSeparatorStyle();
			
		} else if (id == Region.TOOL_TIP) {
			return new TooltipStyle();
			
		} else if (id == Region.TREE) {
			return new TreeStyles.TreeStyle();
			
		} else if (id == Region.TREE_CELL) {
			return new TreeStyles.TreeCellStyle();
		}
		
		// Reached for any region not tested above, for example Region.SPINNER or Region.VIEWPORT.
		return new DefaultStyle();
	}
}
