package telvabex.catdv.server.model;

import java.awt.Color;

/**
 * The category of a marker (TimecodeEvent.category). The categories are the marker colours, known
 * by their names in any case ("Red", "red").
 */
public class MarkerCategory
{
	/**
	 * A marker colour.
	 */
	public enum Colour
	{
		WHITE(Color.WHITE), RED(Color.RED), ORANGE(Color.ORANGE), YELLOW(Color.YELLOW), GREEN(Color.GREEN),
		CYAN(Color.CYAN), BLUE(Color.BLUE), PURPLE(new Color(128, 0, 128));

		private final Color color;

		Colour(Color color) {
			this.color = color;
		}

		public Color getColor() {
			return color;
		}
	}

	public static final Colour WHITE = Colour.WHITE;

	private final Colour colour;

	private MarkerCategory(Colour colour) {
		this.colour = colour;
	}

	public Colour getColor() {
		return colour;
	}

	/**
	 * Null for a null name or one that is no colour.
	 */
	public static MarkerCategory forName(String name) {
		for (Colour colour : Colour.values())
			if (colour.name().equalsIgnoreCase(name))
				return new MarkerCategory(colour);
		return null;
	}
}
