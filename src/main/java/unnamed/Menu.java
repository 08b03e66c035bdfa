package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A row of items (the children of its first child), setOffset pixels apart, with the selected
 * one centred. The screen's navigation keys move the selection.
 */
public final class Menu extends Scene
{
	private int offset;
	private int selected;

	public void setOffset(int px)
	{
		offset = px;
	}

	public int getSelected()
	{
		return selected;
	}

	/** Selects item index, wrapping round. */
	public void select(int index)
	{
		int count = childAt(0).children.size();
		// Double modulo keeps the index in 0..count-1 for negative input too: count 4 and index -1
		// give 3.
		selected = (index % count + count) % count;
	}

	protected void paintChildren(Graphics g, int left, int top)
	{
		Scene row = childAt(0);
		for (int i = 0; i < row.children.size(); i++)
		{
			Scene item = row.childAt(i);
			// Item x is recomputed on each paint: the selected item centred, the others offset by
			// their distance from it.
			item.x = (width - item.width) / 2 + (i - selected) * offset;
			item.paint(g, left + row.x, top + row.y);
		}
	}
}
