import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class TileMap
{
	public int			cols, rows, backColor, startCol, startRow, items;
	public byte[]		data, cells;
	public int			drawWidth, drawHeight, pixelWidth, pixelHeight;
	public int			tileWidth = 4, tileHeight = 4;
	public int			firstCol, firstColX, firstRow, firstRowY;

	// lev.pak entry: short cols, short rows, int back colour, short start col, short start row,
	// then cols * rows bytes of tile types, row by row.
	public final void load(int level, boolean fromPack)
	throws Exception
	{
		if (fromPack) {
			DataInputStream dis = Game.openEntry("lev.pak", level);
			cols = dis.readShort();
			rows = dis.readShort();
			backColor = dis.readInt();
			startCol = dis.readShort();
			startRow = dis.readShort();
			data = new byte[cols * rows];
			dis.readFully(data);
			dis.close();
			drawWidth = cols * Tile.SIZE;
			drawHeight = rows * Tile.SIZE;
			pixelWidth = cols * tileWidth;
			pixelHeight = rows * tileHeight;
		}
		// A retry lays the cells afresh, so the picked items come back.
		cells = new byte[data.length];
		System.arraycopy(data, 0, cells, 0, data.length);
		items = 0;
		for (int i = 0; i < cells.length; i++)
			if ((Tile.flags[cells[i]] & Tile.ITEM) != 0)
				items++;
		Effect.count = 0;
	}

	// Centres the map view on a cell, kept within the map.
	public final void centerOn(int col, int row)
	{
		GameScreen.scrollX = Math.max(0, Math.min(col * tileWidth + (tileWidth - GameScreen.viewW >> 1), pixelWidth - GameScreen.viewW));
		GameScreen.scrollY = Math.max(0, Math.min(row * tileHeight + (tileHeight - GameScreen.viewH >> 1), pixelHeight - GameScreen.viewH));
		firstCol = GameScreen.scrollX / tileWidth;
		firstColX = firstCol * tileWidth;
		firstRow = GameScreen.scrollY / tileHeight;
		firstRowY = firstRow * tileHeight;
	}

	// The map view draws each cell as a rectangle in its type's colour; the play view draws the
	// tiles in view whose FRONT flag equals front.
	public final void paint(Graphics g, boolean mapView, boolean front)
	{
		int w = mapView ? tileWidth : Tile.SIZE;
		int h = mapView ? tileHeight : Tile.SIZE;
		int col = mapView ? firstCol : GameScreen.scrollXBase / w;
		int row = mapView ? firstRow : GameScreen.scrollYBase / h;
		int lastCol = Math.min(cols, col + (mapView ? GameScreen.viewW : GameScreen.viewWidth) / w + 2);
		int lastRow = Math.min(rows, row + (mapView ? GameScreen.viewH : GameScreen.viewHeight) / h + 2);
		for (int r = row; r < lastRow; r++)
			for (int c = col; c < lastCol; c++) {
				int t = cells[r * cols + c];
				if (t == 0 || !mapView && ((Tile.flags[t] & Tile.FRONT) != 0) != front)
					continue;
				if (mapView) {
					g.setColor(Tile.colors[t]);
					g.fillRect(c * w, r * h, w, h);
				} else
					Tile.image.draw(g, t, c * w, r * h);
			}
	}
}
