package telvabex.common.laf;

import java.awt.Graphics;

import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthGraphicsUtils;

/**
 * Replacement graphics utils class that suppresses line drawing of
 * Synth styled components
 */
public class CustomGraphicsUtils extends SynthGraphicsUtils {

	public CustomGraphicsUtils() {
		super();
	}
	
	/**
	 * Draws nothing
	 */
	public void drawLine(
		SynthContext context, 
		Object paintKey, 
		Graphics g, 
		int x1,
		int y1, 
		int x2, 
		int y2
	) {
		// Every line paint request is ignored, whatever the context, paint key or coordinates.
		return;
	}

}
