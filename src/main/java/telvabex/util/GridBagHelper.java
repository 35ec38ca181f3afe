package telvabex.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

/**
 * Lays components out in rows of a GridBagLayout. Set fields of constraints (insets, say) before
 * adding the rows they apply to.
 */
public class GridBagHelper
{
	public GridBagConstraints constraints = new GridBagConstraints();
	private Container container;

	public GridBagHelper(Container container)
	{
		this.container = container;
		container.setLayout(new GridBagLayout());
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1;
	}

	/** Adds the component on a row of its own, below the rows before it. */
	public void addRow(Component component)
	{
		container.add(component, constraints);
		constraints.gridy++;
	}
}
