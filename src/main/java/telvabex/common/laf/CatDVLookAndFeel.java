/*
 * Installs a Synth-based look and feel for the application and keeps state captured from the look
 * and feel that was active before it. install() copies the previous defaults and their text input
 * maps once. It then builds a native file chooser and its FileView while the old look and feel is
 * still in force. Only after that does it mark the class installed, set a new instance as the look
 * and feel and register the style factory that picks per-component styles. getDefaults() layers
 * icons, colors, borders and tree, table and menu settings on the Synth defaults, and the static
 * helpers return themed values once install() has run and plain AWT values before.
 */
package telvabex.common.laf;

import java.awt.Color;
import java.awt.Font;
import java.lang.reflect.Field;

import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.KeyStroke;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileView;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.DimensionUIResource;
import javax.swing.plaf.FileChooserUI;
import javax.swing.plaf.InsetsUIResource;
import javax.swing.plaf.synth.SynthLookAndFeel;

import telvabex.common.laf.styles.DefaultStyle;
import telvabex.util.Platform;

/**
 * The L&F class for CatDV.
 */
public class CatDVLookAndFeel extends SynthLookAndFeel {

	static final public boolean DEBUG = false;
	
	private static final long serialVersionUID = 1L;

	/**
	 * Set by install() and never cleared here; it gates setHeavyweightPopup and picks between
	 * themed and fallback values in the helpers at the end of the class.
	 */
	private static boolean isInstalled = false;
	
	/**
	 * Per-instance cache filled on the first getDefaults() call, so the overrides are built once
	 * per look-and-feel instance.
	 */
	private UIDefaults uiDefaults = null;
	
	/**
	 * Defaults of the look and feel active before the first install(); also the guard that makes
	 * the capture and the Mac key remapping run only once.
	 */
	private static UIDefaults systemDefaults;
	
	/**
	 * Read from the previous look and feel's defaults so callers can reuse its text field key
	 * bindings through the getter.
	 */
	private static InputMap textFieldInputMap;

	private static InputMap multilineTextInputMap;
	
	/**
	 * Both are set together by getNativeFileView(); the chooser is the instance whose UI produced
	 * the cached FileView.
	 */
	private static JFileChooser nativeFileChooser;
	private static FileView fileView;
	
	public static void install() throws Exception {
		// A second install() skips this block, so the copy keeps the earlier defaults rather than
		// ones from this class.
		if (systemDefaults == null) {
			systemDefaults = UIManager.getLookAndFeelDefaults();
			textFieldInputMap = (InputMap)systemDefaults.get("TextField.focusInputMap");
			multilineTextInputMap = (InputMap)systemDefaults.get("TextArea.focusInputMap");
			
			// Set up the FileView while the previous L&F is still active
			getNativeFileView();
			
			if (Platform.isMacOS()) {
				
				// Map the Aqua line up/down and page up/down actions in JTextArea to the standard ones
				KeyStroke[] keys = multilineTextInputMap.keys();
				// Edits the captured map in place: a key bound to "aqua-page-down" is rebound to
				// "page-down", and keys bound to any other action are left alone.
				for (int i=0; i < keys.length; i++) {
					Object action = multilineTextInputMap.get(keys[i]);
					Object replace = null;
					
					if (action.equals("aqua-move-up")) {
						replace = "caret-up";
					} else if (action.equals("aqua-move-down")) {
						replace = "caret-down";
					} else if (action.equals("aqua-page-up")) {
						replace = "page-up";
					} else if (action.equals("aqua-page-down")) {
						replace = "page-down";
					}

					if (replace != null) {
						multilineTextInputMap.put(keys[i], replace);
					}
				}
			}
		}
		
		// Set before the instance is created and installed so that createEtchedBorder(), called
		// from getDefaults() during setLookAndFeel, already returns the themed border.
		isInstalled = true;
		CatDVLookAndFeel lookAndFeel = new CatDVLookAndFeel();
		UIManager.setLookAndFeel(lookAndFeel);
		// Registered after setLookAndFeel, so component UIs created from here on take their styles
		// from CatDVStyleFactory.getStyle.
		SynthLookAndFeel.setStyleFactory(new CatDVStyleFactory());
	}
	
	public static void setHeavyweightPopup(JComboBox combo) {
		// Does nothing before install(), leaving the combo's popup setting untouched.
		if (!isInstalled) return;
		
		try {
			// Also set the PopupFactory's private force-heavyweight client property
			combo.setLightWeightPopupEnabled(false);
			Class cls = Class.forName("javax.swing.PopupFactory");
			Field field = cls.getDeclaredField("forceHeavyWeightPopupKey");
			field.setAccessible(true);
            // The field is static, hence get(null); its value is the client-property key that
            // PopupFactory reads. Any reflection failure is printed, not thrown.
            combo.putClientProperty(field.get(null), Boolean.TRUE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static boolean isInstalled() {
		return isInstalled;
	}
	
	public static InputMap getTextFieldInputMap() {
		return textFieldInputMap;
	}

	public static InputMap getMultiLineInputMap() {
		return multilineTextInputMap;
	}
	
	public static FileView getNativeFileView() {
		// Built once; later calls return the cached view whatever the platform or current look and
		// feel.
		if (fileView == null) {
			
			nativeFileChooser = new JFileChooser();
			FileChooserUI ui = nativeFileChooser.getUI();
			
			if (Platform.isWindows()) {
				// On Windows use the system L&F for the file chooser
				try {
					// Switches the global look and feel so the second chooser gets the system UI;
					// when called from install(), install() replaces it afterwards. If the switch
					// throws, the first chooser and its UI are kept.
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		
					nativeFileChooser = new JFileChooser();
					ui = nativeFileChooser.getUI();
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Fallback when no UI was assigned, building a fresh chooser under whatever look and
			// feel is current.
			if (ui == null) {
				// If it's not set up at all use the default
				nativeFileChooser = new JFileChooser();
				ui = nativeFileChooser.getUI();
			}
			
			fileView = ui.getFileView(nativeFileChooser);
		}
		
		return fileView;
	}
	
	public static JFileChooser getNativeFileChooser() {
		// Both fields are set together, so this call also fills the FileView cache.
		if (nativeFileChooser == null) {
			getNativeFileView();
		}
		
		return nativeFileChooser;
	}
	
	public UIDefaults getDefaults() {
		if (uiDefaults == null) {
			// The puts below go on top of the Synth defaults; a later put for the same key wins.
			uiDefaults = super.getDefaults();
			
			uiDefaults.put("TableHeader.cellBorder", new BorderUIResource(
				new EmptyBorder(3, 3, 3, 3)
			));
			
			// Set up icons
			uiDefaults.put("FileView.directoryIcon", GraphicsUtils.getImage("filesystem/directory"));
			uiDefaults.put("FileView.fileIcon", GraphicsUtils.getImage("filesystem/file"));
			uiDefaults.put("FileView.computerIcon", GraphicsUtils.getImage("filesystem/computer"));
			uiDefaults.put("FileView.hardDriveIcon", GraphicsUtils.getImage("filesystem/hardDrive"));
			uiDefaults.put("FileView.floppyDriveIcon", GraphicsUtils.getImage("filesystem/floppy"));
			uiDefaults.put("FileChooser.homeFolderIcon", GraphicsUtils.getImage("filesystem/home"));
			uiDefaults.put("FileChooser.newFolderIcon", GraphicsUtils.getImage("filesystem/directory_new"));
			uiDefaults.put("FileChooser.upFolderIcon", GraphicsUtils.getImage("filesystem/directory_up"));
			uiDefaults.put("FileChooser.listViewIcon", GraphicsUtils.getImage("filesystem/view_list"));
			uiDefaults.put("FileChooser.detailsViewIcon", GraphicsUtils.getImage("filesystem/view_icons"));

			uiDefaults.put("Menu.menuPopupOffsetX", new Integer(-2));
			uiDefaults.put("Menu.menuPopupOffsetY", new Integer(-2));
			uiDefaults.put("Menu.checkIcon", GraphicsUtils.getImage("tick"));
			
			// Keeps the scroll bar thumb length between 16 and 2000 pixels.
			uiDefaults.put("ScrollBar.minimumThumbSize", new DimensionUIResource(16, 16));
			uiDefaults.put("ScrollBar.maximumThumbSize", new DimensionUIResource(2000, 2000));
			
			// Smaller tree indents
			uiDefaults.put("Tree.leftChildIndent", new Integer(10) );
			uiDefaults.put("Tree.rightChildIndent", new Integer(10) );
			uiDefaults.put("Tree.drawHorizontalLines", false );
			uiDefaults.put("Tree.drawVerticalLines", false );
			// Lose the default padding
			uiDefaults.put("Tree.padding", new InsetsUIResource(0, 0, 0, 0));

			// Tree icons
			uiDefaults.put("Tree.expandedIcon", GraphicsUtils.getImage("tree_expanded"));
		    uiDefaults.put("Tree.collapsedIcon", GraphicsUtils.getImage("tree_collapsed"));			

		    // Don't fill behind unselected tree cells
		    uiDefaults.put("Tree.rendererFillBackground", false);
		    
			// Titled border appearance
			uiDefaults.put("TitledBorder.titlePosition", new Integer(TitledBorder.TOP));
			// Depends on isInstalled: themed colors once install() has started, a plain etched
			// border otherwise.
			uiDefaults.put("TitledBorder.border", new BorderUIResource(createEtchedBorder())); 
			uiDefaults.put("TitledBorder.titleColor", CatDVColors.getTitledBorderTextColor());
			uiDefaults.put("TitledBorder.font", DefaultStyle.getDefaultFont(Font.BOLD));
			
			System.out.println("getTitledBorderTextColor = " + CatDVColors.getTitledBorderTextColor().toString());
			
			// Force table cells not to get a border when the table looses focus
			uiDefaults.put("Table.cellNoFocusBorder", true);
			uiDefaults.put("Table.selectionBackground", CatDVColors.getSelectedTextBackground());
			uiDefaults.put("Table.selectionForeground", CatDVColors.getTextForeground());

			// Do some L&F overrides for the Mac
			if (Platform.isMacOS()) {
				
				// Mac only: the menu bar and scroll pane UI class names point at Aqua delegates,
				// so those two components are not drawn through Synth.
				uiDefaults.put("MenuBarUI", "com.apple.laf.AquaMenuBarUI");
				
				uiDefaults.put("OptionPane.yesButtonMnemonic", "0");
				uiDefaults.put("OptionPane.noButtonMnemonic", "0");
				
				uiDefaults.put("FileChooser.cancelButtonMnemonic", "0");
				uiDefaults.put("FileChooser.openButtonMnemonic", "0");
				uiDefaults.put("FileChooser.saveButtonMnemonic", "0");

				// Use the Aqua scroll pane UI
				uiDefaults.put("ScrollPaneUI", "com.apple.laf.AquaScrollPaneUI");
				
				uiDefaults.put("ScrollPane.border", 
					BorderFactory.createEtchedBorder(
						CatDVColors.getControlHighlite1(), 
						CatDVColors.getControlShadow1()
					)
				);

				
			}
			
			// Outside the Mac block, so tree selection colors match the table selection colors on
			// every platform.
			uiDefaults.put("Tree.selectionBackground", CatDVColors.getSelectedTextBackground());
			uiDefaults.put("Tree.selectionForeground", CatDVColors.getTextForeground());
			
		}
		return uiDefaults;
	}
	
	/**
	 * Returns a standard etched border using colors from the L&F or a gray etched border if the
	 * Catdv L&F isn't loaded.
	 */
	public static Border createEtchedBorder() {
		// Before install() none of the CatDVColors values are used.
		if (isInstalled) {
			return new EtchedBorder(
				EtchedBorder.LOWERED, 
				CatDVColors.getControlHighlite2(), 
				CatDVColors.getControlShadow2()
			); 
		} else {
			return BorderFactory.createEtchedBorder();
		}
	}

	/**
	 * Returns the color components should use when displaying
	 * "greyed out" text.
	 */
	public static Color getGreyedOutTextColor() {
		if (isInstalled) {
			return CatDVColors.getDisabledControlForeground();
		} else {
			return Color.lightGray;
		}
	}
	
	/**
	 * Returns the color that components should normally use
	 * to render text.
	 */
	public static Color getNormalTextColor() {
		if (isInstalled) {
			return CatDVColors.getTextForeground();
		} else {
			return Color.black;
		}
	}

}
