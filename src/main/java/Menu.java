/*
 * Lays out and draws a titled box centred on the 132 x 176 screen above a footer. It moves a
 * wrapping selection that scrolls a window of rows, and in the text style it builds items[0] by
 * multi-tap. layout must run after the items are set and before paint or rows.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// style 1: a check list; style 3: a one-line text entry (items[0]); any other: a plain list.
public final class Menu
{
	/**
	 * Static: each layout sets it, and paint of every menu reads it.
	 */
	public static int			footerHeight;

	public String[]				items;
	public boolean[]			checked;
	public String[]				keyLetters;
	public String				title;
	public int					style, itemCount, selected, firstVisible, width, height, originX, originY, mode;
	public int					backColor, textColor, selectColor, imageIndex, cursorImageIndex;
	public boolean				active = true;
	public Font					font;

	public int					lastKey = -1;
	public long					lastKeyTime;

	public Menu(int style, int count, String title, int backColor, Font font, int imageIndex, int textColor, int selectColor, int cursorImageIndex)
	{
		this.style = style;
		items = new String[count];
		checked = new boolean[count];
		itemCount = count;
		this.title = title;
		this.backColor = backColor;
		this.font = font;
		this.imageIndex = imageIndex;
		this.textColor = textColor;
		this.selectColor = selectColor;
		this.cursorImageIndex = cursorImageIndex;
	}

	// room left of an item: the cursor, and the box of a check list
	public final int indent()
	{
		// The check box is one font height wide, so only style 1 adds it.
		return ImageData.get(cursorImageIndex).width + 6 + (style == 1 ? font.getHeight() : 0);
	}

	public final void layout()
	{
		footerHeight = font.getHeight() + 2;
		width = font.stringWidth(title) + 8;
		for (int i = 0; i < itemCount; i++)
			width = Math.max(width, font.stringWidth(items[i]) + indent() + 4);
		// There is one row for the title plus one per item, and 8 px of padding: 6 items in a 10
		// px font give 78.
		height = (itemCount + 1) * font.getHeight() + 8;
	}

	public final int rows()
	{
		// For the 78 px example, (78 - 8) / 10 - 1 = 6 item rows; paint and handleKey both limit
		// the window by this.
		return (height - 8) / font.getHeight() - 1;
	}

	public final void paint(Graphics g)
	{
		int lh = font.getHeight();
		int x = originX + (132 - width >> 1);
		// The max keeps the box's top on screen when the box is taller than the room above the
		// footer.
		int y = originY + Math.max(0, 176 - footerHeight - height >> 1);
		g.setColor(backColor);
		g.fillRect(x, y, width, height);
		ImageData.get(imageIndex).draw(g, 0, x, y);
		g.setFont(font);
		g.setColor(textColor);
		g.drawString(title, x + (width >> 1), y + 4, Graphics.TOP | Graphics.HCENTER);
		ImageData cursor = ImageData.get(cursorImageIndex);
		for (int i = firstVisible; i < itemCount && i < firstVisible + rows(); i++) {
			int iy = y + 4 + (i - firstVisible + 1) * lh;
			int ix = x + cursor.width + 6;
			g.setColor(textColor);
			if (i == selected) {
				cursor.draw(g, 0, x + 4, iy + (lh - cursor.height >> 1));
				g.setColor(selectColor);
			}
			if (style == 1) {
				g.drawRect(ix, iy + 2, lh - 5, lh - 5);
				if (checked[i])
					g.fillRect(ix + 2, iy + 4, lh - 8, lh - 8);
				ix += lh;
			}
			// The text style shows a trailing underscore as its cursor.
			g.drawString(style == 3 ? new StringBuffer(items[i]).append('_').toString() : items[i], ix, iy, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void handleKey(int k)
	{
		if (style == 3) {
			String s = items[0];
			// -1003 erases the last letter and ends any multi-tap run.
			if (k == -1003) {
				if (s.length() > 0)
					items[0] = s.substring(0, s.length() - 1);
				lastKey = -1;
				return;
			}
			if (Game.numKey(k) < 0)
				return;
			// multi-tap: the same key again within a second gives the next letter of its group
			String letters = keyLetters[k - '0'];
			long now = System.currentTimeMillis();
			int n = 0;
			// Within a second the same key replaces the last letter with the next one of its
			// group, wrapping round. If key 2's group were "abc", a second tap turns a into b and
			// a fourth turns c back into a.
			if (k == lastKey && now - lastKeyTime < 1000L && s.length() > 0) {
				n = (letters.indexOf(s.charAt(s.length() - 1)) + 1) % letters.length();
				s = s.substring(0, s.length() - 1);
			}
			items[0] = new StringBuffer(s).append(letters.charAt(n)).toString();
			lastKey = k;
			lastKeyTime = now;
			return;
		}
		switch (Game.gameKey(k))
		{
			// Up and down wrap: up from item 0 of 6 selects item 5.
			case 1: selected = (selected + itemCount - 1) % itemCount; break;
			case 2: selected = (selected + 1) % itemCount; break;
			default: return;
		}
		// These keep the selection inside the window of rows(), scrolling by the least amount.
		if (selected < firstVisible)
			firstVisible = selected;
		if (selected >= firstVisible + rows())
			firstVisible = selected - rows() + 1;
	}

	public final void setText(String s)
	{
		items[0] = s;
		// Resetting lastKey makes the next key start a new letter.
		lastKey = -1;
	}
}
