import javax.microedition.lcdui.Graphics;

// The hero. x, y is its centre in pixels; it moves by GameScreen.gameTime, so nothing moves
// while the game is paused.
public final class Player2
{
	public int			x, y;
	public TileMap		map;
	public int			maxSpeed, jumpSpeed, jumpDelay;		// px/s walking, px/s jumping, ms a jump lasts
	public Position		walkRight, walkUp;
	public int[][]		frames;								// right, left, up, down

	public boolean		follow, alive, walking;
	public int			dx, dy, faceX = 1, faceY, jumpX, jumpY, rest;
	public long			clock, jumpUntil, dieAt;

	public Player2(boolean follow)
	{
		this.follow = follow;
	}

	public final void reset()
	{
		dx = dy = 0;
		jumpUntil = 0;
		alive = true;
	}

	public final void prepare()
	{
		x = map.startCol * Tile.SIZE + (Tile.SIZE >> 1);
		y = map.startRow * Tile.SIZE + (Tile.SIZE >> 1);
		clock = GameScreen.gameTime;
	}

	// A press sets the walking direction and the facing; the release of that direction's key stops it.
	public final void move(int mx, int my, boolean pressed)
	{
		if (pressed) {
			dx = faceX = mx;
			dy = faceY = my;
		} else if (mx == dx && my == dy)
			dx = dy = 0;
	}

	public final void action(boolean far)
	{
		if (jumpUntil > GameScreen.gameTime)
			return;
		jumpUntil = GameScreen.gameTime + (far ? jumpDelay : jumpDelay >> 1);
		jumpX = faceX;
		jumpY = faceY;
	}

	// Whether an 8 x 8 box round px, py stays out of SOLID cells.
	public final boolean free(int px, int py)
	{
		for (int r = Tile.toCell(py - 4); r <= Tile.toCell(py + 3); r++)
			for (int c = Tile.toCell(px - 4); c <= Tile.toCell(px + 3); c++)
				if ((Tile.flags[map.cells[r * map.cols + c]] & Tile.SOLID) != 0)
					return false;
		return true;
	}

	public final void update()
	{
		long t = GameScreen.gameTime;
		long dt = t - clock;
		clock = t;
		if (!alive) {
			if (t >= dieAt)
				GameScreen.state = 3;
			return;
		}
		boolean jumping = t < jumpUntil;
		int mx = jumping ? jumpX : dx;
		int my = jumping ? jumpY : dy;
		walking = mx != 0 || my != 0;
		// a pixel at a time; rest keeps what is left of a pixel, in 1/1000 px
		rest = walking ? rest + (int)((jumping ? jumpSpeed : maxSpeed) * dt) : 0;
		for (; rest >= 1000; rest -= 1000) {
			if (free(x + mx, y))
				x += mx;
			if (free(x, y + my))
				y += my;
		}
		if (follow) {
			GameScreen.scrollXBase = Math.max(0, Math.min(x - (GameScreen.viewWidth >> 1), map.drawWidth - GameScreen.viewWidth));
			GameScreen.scrollYBase = Math.max(0, Math.min(y - (GameScreen.viewHeight >> 1), map.drawHeight - GameScreen.viewHeight));
		}
		if (jumping)
			return;
		int cell = Tile.toCell(y) * map.cols + Tile.toCell(x);
		int type = map.cells[cell];
		if ((Tile.flags[type] & Tile.ITEM) != 0) {
			map.cells[cell] = 0;
			map.items--;
			if (Effect.count == Effect.list.length)
				Effect.count = 0;
			Effect.list[Effect.count++] = new Effect(type, Tile.toCell(x) * Tile.SIZE, Tile.toCell(y) * Tile.SIZE);
			GameScreen.playMusic(4);
		} else if ((Tile.flags[type] & Tile.HAZARD) != 0) {
			alive = false;
			dieAt = t + 1000L;
			GameScreen.playMusic(2);
		} else if ((Tile.flags[type] & Tile.EXIT) != 0 && map.items == 0) {
			GameScreen.playMusic(3);
			GameScreen.state = 6;
		}
	}

	public final void paint(Graphics g, boolean mapView)
	{
		if (mapView) {
			g.setColor(0xffffff);
			g.fillRect(Tile.toCell(x) * map.tileWidth, Tile.toCell(y) * map.tileHeight, map.tileWidth, map.tileHeight);
			return;
		}
		int dir = faceX > 0 ? 0 : faceX < 0 ? 1 : faceY < 0 ? 2 : 3;
		Position p = dir < 2 ? walkRight : walkUp;
		int[] list = frames[dir];
		p.image.draw(g, list[walking ? (int)(GameScreen.gameTime / 150L % list.length) : 0], x + p.x, y + p.y);
	}
}
