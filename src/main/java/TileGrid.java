/*
 * Draws a level map as a grid of tiles from one tile sheet, and pushes sprites out of solid tiles.
 * The data starts with a 4-byte header holding big-endian row and column counts, followed by one
 * byte per cell in row-major order; the constructor rejects data whose length does not match. A
 * cell value n above zero uses tile frame n-1, and zero or a negative byte leaves the cell empty.
 */
import javax.microedition.lcdui.Graphics;

public final class TileGrid extends Sprite
{
	private final byte[] gridData;
	private final int columns, rows;

	public TileGrid(Object[] tileSheet, byte[] gData)
	{
		super(tileSheet);

		if (gData == null)
			throw new IllegalArgumentException();

		rows =
			(ResourceManager.unsignedByte(gData[0]) << 8) +
				ResourceManager.unsignedByte(gData[1]);
		columns =
			(ResourceManager.unsignedByte(gData[2]) << 8) +
				ResourceManager.unsignedByte(gData[3]);

		// A grid of 10 rows by 200 columns must be exactly 2004 bytes.
		if (rows*columns + 4 != gData.length)
			throw new RuntimeException(
				new StringBuffer().
					append("wrong size of gridData:\n\tsize=").
					append(gData.length).
					append("\n\texpected size=").append(rows*columns + 4).
					toString());

		gridData = gData;
	}

	/**
	 * The inherited sprite size is that of one tile, so the grid width is the tile width times the
	 * column count.
	 */
	public final int getWidth()
	{
		return super.getWidth() * columns;
	}

	public final int getHeight()
	{
		return super.getHeight() * rows;
	}

	public final void drawAt(Graphics g, int posX, int posY)
	{
		final GameCanvas canvas = GameCanvas.getInstance();
		final int tileHeight = super.getHeight();
		final int tileWidth = super.getWidth();

		// Whole tiles left of or above the clip are skipped, and drawing stops at the canvas edge.
		int col = posX < canvas.clipX ? ((canvas.clipX - posX) / tileWidth) : 0;
		int row = posY < canvas.clipY ? ((canvas.clipY - posY) / tileHeight) : 0;

		for (int yy = posY + row*tileHeight; yy < canvas.height && row < rows;
			yy += tileHeight, ++row)

			for (int column = col, xx = posX + column*tileWidth; xx < canvas.width &&
				column < columns; xx += tileWidth, ++column)
			{
				int tile = gridData[4 + row*columns + column];

				if (tile <= 0)
					continue;

				--tile;

				final int[] tileOffset = getFrameOffset(tile);
				g.drawImage(getImage(tile),
					xx + tileOffset[0], yy + tileOffset[1], 0);
			}
	}

	/**
	 * Works in fixed point. For each solid tile whose box overlaps the sprite's box, it measures
	 * four push distances, rules out any that would cross the given bounds, and takes the
	 * smallest; ties go to up, then down, right and left. Shifts add up across tiles and are
	 * applied at the end, zeroing velocity on each axis that moved. It returns true on any
	 * overlap, even when every direction was ruled out.
	 */
	public final boolean pushApart(Sprite sprite, int maxLeft, int maxUp,
		int maxRight, int maxDown)
	{
		boolean collided = false;
		int dx = 0, dy = 0;
		final int[] rect = sprite.getBox(sprite.getFrame());
		int left =
			GameCanvas.toFixed(rect[0]) + sprite.x;
		int top =
			GameCanvas.toFixed(rect[1]) + sprite.y;
		int right =
			left + GameCanvas.toFixed(rect[2]);
		int bot =
			top + GameCanvas.toFixed(rect[3]);
		final int th = GameCanvas.toFixed(super.getHeight());
		final int tw = GameCanvas.toFixed(super.getWidth());
		// Index of the first tile column and row the box touches; negative coordinates start at 0.
		final int firstCol = left > 0 ? (left / tw) : 0;
		final int firstRow = top > 0 ? (top / th) : 0;

		for (int col = firstCol, xx = firstCol*tw; xx < right &&
			col < columns; xx += tw, ++col)

			for (int row = firstRow, yy = firstRow*th; yy < bot &&
				row < rows; yy += th, ++row)
			{
				int tile = gridData[4 + row*columns + col];

				if (tile <= 0)
					continue;

				--tile;

				final int[] tileRect = getBox(tile);

				// A tile whose collision box has no area never blocks.
				if (tileRect[2] <= 0 || tileRect[3] <= 0)
					continue;

				final int xMin = GameCanvas.toFixed(tileRect[0]) + xx;
				final int yMin = GameCanvas.toFixed(tileRect[1]) + yy;
				final int xMax = xMin + GameCanvas.toFixed(tileRect[2]);
				final int yMax = yMin + GameCanvas.toFixed(tileRect[3]);

				// check for intersection of collision rectangles:
				if (Sprite.overlaps(left, top, right, bot,
					xMin, yMin, xMax, yMax))
				{
					int up, down, lef, rig;

					collided = true;
					// If the sprite's bottom is 2 pixels (512) into a tile's top while the sides
					// overlap by 5 pixels, up is smallest and the sprite rises 2 pixels.
					up = bot > yMin ? (bot - yMin) : (yMin - bot);

					if (top - up < maxUp)
						up = Integer.MAX_VALUE;

					down = top > yMax ? (top - yMax) : (yMax - top);

					if (bot + down > maxDown)
						down = Integer.MAX_VALUE;

					lef = right > xMin ? (right - xMin) : (xMin - right);

					if (left - lef < maxLeft)
						lef = Integer.MAX_VALUE;

					rig = left > xMax ? (left - xMax) : (xMax - left);

					if (right + rig > maxRight)
						rig = Integer.MAX_VALUE;

					if (up < down && up < lef && up < rig)
					{
						top -= up;
						bot -= up;
						dy -= up;
					}
					else if (down < lef && down < rig)
					{
						top += down;
						bot += down;
						dy += down;
					}
					else if (rig < lef)
					{
						left += rig;
						right += rig;
						dx += rig;
					}
					else if (lef < Integer.MAX_VALUE)
					{
						left -= lef;
						right -= lef;
						dx -= lef;
					}
				}
			}

		if (dx != 0)
		{
			sprite.x += dx;
			sprite.velX = 0;
		}

		if (dy != 0)
		{
			sprite.y += dy;
			sprite.velY = 0;
		}

		return collided;
	}

	public final int getType()
	{
		return 1;
	}
}
