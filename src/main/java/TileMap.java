import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
	boolean dirty;
	Image buffer;
	private Graphics bufferGraphics;

	int bufferColumns, bufferRows;
	int viewWidth, viewHeight;

	byte[] cells;
	int columns, rows;
	int originColumn, originRow;

	Image tileset;
	int tileWidth, tileHeight;

	byte[] tileStates;
	private byte[][] animFrames = new byte[32][];
	private byte[] animIndex = new byte[32];

	public final void setSize(int width, int height)
	{
		dirty = true;

		this.viewWidth  = width;
		this.viewHeight = height;

		// Tiles needed to cover the view, rounded up, plus one spare. For example, width 100 with
		// 16-pixel tiles gives 6, then 7, then 8 columns, so the buffer is 128 pixels wide.
		int col = width / tileWidth,
		    row = height / tileHeight;

		if (width % tileWidth != 0)  col ++;
		if (height % tileHeight != 0)  row ++;

		// one extra col/row in the buffer
		col ++;
		row ++;

		bufferColumns = col;
		bufferRows = row;

		buffer = Image.createImage(bufferColumns * tileWidth, bufferRows * tileHeight);
		bufferGraphics = buffer.getGraphics();
	}
	
	// x/y = pixel screen offset
	// screenX/Y = col/row screen offset
	// mx/my = tile based map offset
	// mw/mh = tile size of map region
	void drawTiles(int x, int y, int mx, int my, int mw, int mh)
	{
		if (mw == 0 || mh == 0)  return;
		
		// tile pixel scroll offset converted to column & row offset
		int screenX = x / tileWidth;
		int screenY = y / tileHeight;
		
		// ensure valid map offset
		if (mx < 0)  mx = 0;
		if (my < 0)  my = 0;
		// Clamping can leave mw or mh at zero or below, and then the loops simply draw nothing.
		if (mx + mw > columns )  mw = columns  - mx;
		if (my + mh > rows)  mh = rows - my;

		int mapIndex = mx + my * columns;
		int col, row;
		int tmd, col_pos, row_pos; // tile map data
		int animID;
		// Tiles per tileset row. With 8 per row, tile 13 is read from column 5, row 1 of the
		// tileset.
		int offset = tileset.getWidth() / tileWidth;

		row = screenY;
		for (int i = 0; i < mh; i ++)
		{
			col = screenX;
			tmd = mapIndex;

			for (int j = 0; j < mw; j ++)
			{
				// Columns and rows wrap modulo the buffer size, so the buffer is reused as a ring
				// while the map scrolls.
				col_pos = (col % bufferColumns) * tileWidth;
				row_pos = (row % bufferRows) * tileHeight;
				
				// The mask makes the byte unsigned, so tile ids run 0..255. Remap value 0 means no
				// animation, and n > 0 selects animation slot n-1.
				int tile = (int)cells[tmd] & 0xFF;

				// apply tile remap for tile animation
				if ((animID = tileStates[tile]) > 0)
					tile = (int)animFrames[animID - 1][animIndex[animID - 1]] & 0xFF;

				int tx = (tile % offset) * tileWidth,
					ty = (tile / offset) * tileHeight;

				// The clip limits drawing to one cell, and the whole tileset is drawn offset so
				// only the wanted tile shows.
				bufferGraphics.setClip(col_pos, row_pos, tileWidth, tileHeight);
				bufferGraphics.drawImage(tileset, col_pos - tx, row_pos - ty, Graphics.LEFT | Graphics.TOP);
			
				tmd ++;
				col ++;
			}

			row ++;
			mapIndex += columns;
		}
	}
}
