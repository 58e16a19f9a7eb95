/*
 * Holds one level's tile grid and scrolls it under a fixed screen. loadLevel reads the packed
 * grid, cup, tee, zones and scroll limits from a stream, and loadBackground loads the image that
 * serves both as backdrop and, below its first screenHeight rows, as the tile sheet.
 * scrollHorizontal, dragTo and updateScroll move scrollX and scrollY, each ending in
 * updateTileCursor so render knows the first visible tile. loadBackground must run before render,
 * which divides by the tilesPerRow it sets; findZone looks up the rectangles loadLevel read.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scroll offsets are fixed point, at most 0, and are added to map coordinates to give screen ones.
 * Arrays are indexed [y][x]: tileRows counts the first index and tileCols the second.
 */
public final class TileMap {
    public Image   background;
    /**
     * Per-cell 3-bit flags, values 0 to 7; 7 marks the cup.
     */
    public byte[][] flags;
    public int     pixelHeight;
    public int     pixelWidth;
    public int     scrollX;
    public int     scrollY;
    /**
     * Per-cell tile index, 0 to 31; render skips 0.
     */
    public byte[][] tiles;
    public byte    tileRows;
    public byte    tileCols;
    /**
     * Each row holds four bounds, x1, y1, x2, y2 as findZone compares them, then two more 6-bit
     * values; every entry is 0 to 63.
     */
    public int[][]  zones;
    public int     zoneCount;
    /**
     * Most negative scroll dragTo and scrollHorizontal allow; set by loadLevel.
     */
    private int    minScrollY;
    private int    minScrollX;
    public int     cupX;
    public int     cupY;
    public int     spawnY;
    public int     spawnX;
    /**
     * Scroll added per updateScroll call; reset to 0 by loadLevel.
     */
    public int     scrollDx;
    public int     scrollDy;
    /**
     * Fixed-point margins: dragTo keeps the cursor at least 20 pixels from the sides and 48 from
     * top and bottom.
     */
    private final int  topLimit;
    private final int  rightLimit;
    private final int  bottomLimit;
    private final int  leftLimit;
    /**
     * Row and column of the first tile render draws, derived from the scroll offsets.
     */
    private byte        tileRow;
    private byte        tileCol;
    private final byte  viewRows;
    private final byte  viewCols;
    /**
     * Tile columns in the sheet, shared by all instances and set by the last loadBackground.
     */
    private static byte tilesPerRow;
    
    public TileMap(final int viewWidth, final int viewHeight) {
        // Two extra tiles cover part-visible tiles at both edges; a 176-pixel view gives 13
        // columns.
        this.viewRows = (byte)(viewHeight / 16 + 2);
        this.viewCols = (byte)(viewWidth / 16 + 2);
        this.leftLimit = Golf.toFixed(20);
        this.rightLimit = Golf.toFixed(viewWidth - 20);
        this.topLimit = Golf.toFixed(48);
        this.bottomLimit = Golf.toFixed(viewHeight - 48);
    }
    
    /**
     * Returns false until the target is reached, so the same startScrollX is passed on each call;
     * e.g. on a 176-pixel screen with the ball at x 150, scrolling left aims 130 pixels back and,
     * starting from startScrollX, arrives on the thirteenth call.
     */
    public final boolean scrollHorizontal(final int startScrollX, final int ballScreenX, final boolean scrollLeft) {
        boolean scrollLimitReached = false;
        if (scrollLeft) {
            int scrollEndX;
            // The target works out to startScrollX - (ballScreenX - 20) pixels, not past
            // minScrollX. Each call moves 10 pixels and returns true once it arrives.
            if ((scrollEndX = startScrollX - (Golf.toFixed(GolfCanvas.screenWidth - 40) - Golf.toFixed(GolfCanvas.screenWidth - 20 - ballScreenX))) < this.minScrollX) {
                scrollEndX = this.minScrollX;
            }
            this.scrollX -= Golf.toFixed(10);
            if (this.scrollX <= scrollEndX) {
                this.scrollX = scrollEndX;
                scrollLimitReached = true;
            }
        }
        else {
            int scrollEndX;
            // The target is startScrollX + (screenWidth - 20 - ballScreenX) pixels, not above 0.
            if ((scrollEndX = startScrollX + (Golf.toFixed(GolfCanvas.screenWidth - 40) - Golf.toFixed(ballScreenX - 20))) > 0) {
                scrollEndX = 0;
            }
            this.scrollX += Golf.toFixed(10);
            if (this.scrollX >= scrollEndX) {
                this.scrollX = scrollEndX;
                scrollLimitReached = true;
            }
        }
        this.updateTileCursor();
        return scrollLimitReached;
    }
    
    public final void dragTo(final int cursorX, final int cursorY, final int angle, final boolean followDrag) {
        if (followDrag) {
            int targetX = 0;
            // The angle is in fixed-point degrees; aiming right (90 or less) places the cursor 20
            // pixels from the left edge, aiming left 20 pixels from the right edge.
            if (angle <= Golf.toFixed(90)) {
                targetX = Golf.toFixed(20);
            }
            else {
                targetX = Golf.toFixed(GolfCanvas.screenWidth - 20);
            }
            // This sets scrollX to targetX - cursorX, putting the cursor exactly at targetX, then
            // clamps to the map range; a cursor at 300 aiming right gives -280 pixels.
            this.scrollX -= this.scrollX + cursorX - targetX;
            if (this.scrollX < this.minScrollX) {
                this.scrollX = this.minScrollX;
            }
            else if (this.scrollX > 0) {
                this.scrollX = 0;
            }
        }
        else if (this.scrollX + cursorX > this.rightLimit) {
            this.scrollX -= this.scrollX + cursorX - this.rightLimit;
            if (this.scrollX < this.minScrollX) {
                this.scrollX = this.minScrollX;
            }
        }
        else if (this.scrollX + cursorX < this.leftLimit) {
            this.scrollX += this.leftLimit - (cursorX + this.scrollX);
            if (this.scrollX > 0) {
                this.scrollX = 0;
            }
        }
        // Vertical following applies in both modes.
        if (this.scrollY + cursorY > this.bottomLimit) {
            this.scrollY -= this.scrollY + cursorY - this.bottomLimit;
            if (this.scrollY < this.minScrollY) {
                this.scrollY = this.minScrollY;
            }
        }
        else if (this.scrollY + cursorY < this.topLimit) {
            this.scrollY += this.topLimit - (cursorY + this.scrollY);
            if (this.scrollY > 0) {
                this.scrollY = 0;
            }
        }
        this.updateTileCursor();
    }
    
    public final void render(final Graphics g) {
        int sheetX = 0;
        int sheetY = 0;
        // The clip left by earlier drawing is reset to a fixed 176 by 204 area before the backdrop
        // is drawn.
        g.setClip(0, 0, 176, 204);
        g.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
        final int scrollPixelX = Golf.fixedToInt(this.scrollX);
        final int scrollPixelY = Golf.fixedToInt(this.scrollY);
        // The window is viewRows by viewCols tiles from the cursor, cut at the map edge.
        final int maxRow = (this.tileRow + this.viewRows > this.tileRows) ? this.tileRows : (this.tileRow + this.viewRows);
        final int maxCol = (this.tileCol + this.viewCols > this.tileCols) ? this.tileCols : (this.tileCol + this.viewCols);
        final int sheetTop = GolfCanvas.screenHeight;
        // drawX starts between -15 and 0: scrollX of -40 pixels gives tileCol 2 and drawX 32 - 40
        // = -8.
        int drawX = (this.tileCol << 4) + scrollPixelX;
        final int rowStart = (this.tileRow << 4) + scrollPixelY;
        for (int i = this.tileCol; i < maxCol; ++i) {
            int drawY = rowStart;
            for (int j = this.tileRow; j < maxRow; ++j) {
                final byte tile = this.tiles[j][i];
                if (tile != 0) {
                    // Tile t sits at column t % tilesPerRow and row t / tilesPerRow of the sheet;
                    // with 11 per row, tile 13 is at 32, 16, so the image is drawn at drawX - 32,
                    // drawY - 16 - screenHeight and the 16-pixel clip shows only that tile.
                    sheetX = tile % TileMap.tilesPerRow << 4;
                    sheetY = tile / TileMap.tilesPerRow << 4;
                    g.setClip(drawX, drawY, 16, 16);
                    g.drawImage(this.background, drawX - sheetX, drawY - sheetY - sheetTop, Graphics.TOP | Graphics.LEFT);
                }
                drawY += 16;
            }
            drawX += 16;
        }
    }
    
    /**
     * Takes y before x. Returns the first zone whose inclusive bounds hold the point, or -1, so
     * earlier zones win where they overlap.
     */
    public final int findZone(final int y, final int x) {
        for (int i = 0; i < this.zoneCount; ++i) {
            if (x >= this.zones[i][0] && x <= this.zones[i][2] && y >= this.zones[i][1] && y <= this.zones[i][3]) {
                return i;
            }
        }
        return -1;
    }
    
    public final void loadBackground(final int index) {
        // The old image is dropped and collected first so two backgrounds are not held at once.
        this.background = null;
        System.gc();
        try {
            // Index 3 loads "/bg3.png".
            this.background = Image.createImage(new StringBuffer().append("/bg").append(index).append(".png").toString());
        }
        catch (Exception ex) {}
        TileMap.tilesPerRow = (byte)(this.background.getWidth() / 16);
    }
    
    public final void loadLevel(final DataInputStream dis) throws Exception {
        this.tiles = null;
        this.flags = null;
        System.gc();
        // The leading short is read and discarded.
        dis.readShort();
        // Sizes are signed bytes, so at most 127 rows and 127 columns.
        this.tileRows = dis.readByte();
        this.tileCols = dis.readByte();
        this.tiles = new byte[this.tileRows][this.tileCols];
        this.flags = new byte[this.tileRows][this.tileCols];
        int i = 0;
        int j = 0;
        while (i < this.tileRows) {
            for (j = 0; j < this.tileCols; ++j) {
                // Each cell byte packs the tile in its top five bits and the flag in the low
                // three; 0x3F gives tile 7, flag 7.
                int tile = dis.readByte() & 0xFF;
                this.tiles[i][j] = (byte)(tile >> 3);
                this.flags[i][j] = (byte)(tile & 0x7);
                // Flag 7 marks the cup (cell centre in x, cell top in y); the last such
                // cell wins.
                if (this.flags[i][j] == 7) {
                    this.cupX = Golf.toFixed(j * 16 + 8);
                    this.cupY = Golf.toFixed(i * 16);
                }
            }
            ++i;
        }
        // The tee row comes first. The spawn point is 4 pixels above the cell's bottom edge and
        // centred across it.
        this.spawnY = Golf.toFixed((dis.readByte() + 1) * 16 - 4);
        // Column 3 gives x 56 and row 5 gives y 92, both in pixels before conversion.
        this.spawnX = Golf.toFixed(dis.readByte() * 16 + 8);
        // With no zones the previous array is kept, but findZone loops only zoneCount times and
        // never reads it.
        this.zoneCount = dis.readByte();
        if (this.zoneCount > 0) {
            this.zones = new int[this.zoneCount][6];
            for (i = 0, j = 0; i < this.zoneCount; ++i) {
                // Four 6-bit bounds come from bits 18-23, 12-17, 6-11 and 0-5 of the int, then two
                // 6-bit values from the short.
                final int zoneBounds = dis.readInt();
                this.zones[i][0] = (zoneBounds >> 18 & 0x3F);
                this.zones[i][1] = (zoneBounds >> 12 & 0x3F);
                this.zones[i][2] = (zoneBounds >> 6 & 0x3F);
                this.zones[i][3] = (zoneBounds & 0x3F);
                final int zoneData = dis.readShort();
                this.zones[i][4] = (zoneData >> 6 & 0x3F);
                this.zones[i][5] = (zoneData & 0x3F);
            }
        }
        this.pixelWidth = this.tileCols * 16;
        this.pixelHeight = this.tileRows * 16;
        // These limits stop 10 pixels short of the far edge: a 320-pixel map on a 176-pixel screen
        // gives -134, while updateScroll allows -144. A map at most 10 pixels wider than the
        // screen gets 0 and cannot scroll that way.
        this.minScrollX = Math.min(0, Golf.toFixed(GolfCanvas.screenWidth - this.pixelWidth + 10));
        this.minScrollY = Math.min(0, Golf.toFixed(GolfCanvas.screenHeight - this.pixelHeight + 10));
        this.scrollDy = 0;
        this.scrollDx = 0;
        // Each level starts at the top-left with no scroll velocity.
        this.scrollY = 0;
        this.scrollX = 0;
    }
    
    public final void updateScroll() {
        // A map smaller than the screen stays at 0.
        this.scrollX += this.scrollDx;
        if (this.scrollX > 0) {
            this.scrollX = 0;
        }
        else if (this.scrollX < Golf.toFixed(GolfCanvas.screenWidth - this.pixelWidth)) {
            this.scrollX = Math.min(0, Golf.toFixed(GolfCanvas.screenWidth - this.pixelWidth));
        }
        this.scrollY += this.scrollDy;
        if (this.scrollY > 0) {
            this.scrollY = 0;
        }
        else if (this.scrollY < Golf.toFixed(GolfCanvas.screenHeight - this.pixelHeight)) {
            this.scrollY = Math.min(0, Golf.toFixed(GolfCanvas.screenHeight - this.pixelHeight));
        }
        this.updateTileCursor();
    }
    
    private void updateTileCursor() {
        // fixedToInt rounds, the division truncates towards zero, and abs turns the result into a
        // tile index, e.g. scrollX of -40 pixels gives 2.
        this.tileCol = (byte)Math.abs(Golf.fixedToInt(this.scrollX) / 16);
        this.tileRow = (byte)Math.abs(Golf.fixedToInt(this.scrollY) / 16);
    }
}
