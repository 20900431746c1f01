/*
 * A tile-map level that parses a byte stream into a tile table and a map, renders the visible
 * cells into a 128x128 offscreen buffer, and keeps the 64-slot object list that sprites add
 * themselves to and remove themselves from. scroll clamps the view, redraws the buffer, stores the
 * offsets through scrollX and scrollY, and rebuilds sightedGuards, which Guard and Searchlight
 * read for sight and hit tests. load must run before scroll or tileIdAt, since both index tileMap.
 */
package QuaviDex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*////////////////////////////////////////////////////////////////////////// 
//  LEVEL2  ////////////////////////////////////////////////////////////// 
//////////////////////////////////////////////////////////////////////////*/
class Level2 extends SpriteNode
{
    /**
     * A null slot is free.
     */
    SpriteNode[] objects;

    /**
     * Rebuilt by scroll from visible objects whose zOrder has bit 0 set.
     */
    Character[] sightedGuards;
    Image buffer;
    Image background;
    Image tileset;
    short[] tileIds;
    int tileWidth;
    int tileHeight;
    int tileCount;
    short[] tileMap;
    int mapWidth;
    int mapHeight;
    int shake;

    Level2()
    {
        this.objects = new SpriteNode[64];
        this.sightedGuards = new Character[5];
        this.tileWidth = 0;
        this.tileHeight = 0;
        this.tileCount = 0;
        this.tileset = null;
        this.tileIds = null;
        this.mapWidth = 0;
        this.mapHeight = 0;
        this.shake = 0;
    }

    boolean load(byte[] data)
    {
        int i = 0;
        this.buffer = Image.createImage(128, 128);
        // Layout: 12, tile width, tile height, a 16-bit little-endian tile count, 14, that many
        // shorts, 15 or 16, 16-bit width and height, then the cells; count bytes 0x2C 0x01 give 44
        // + 256 = 300.
        if (data[i] != 12)
        { return false; } /* level header */
        this.tileWidth = data[++i] & 255;
        this.tileHeight = data[++i] & 255;
        this.tileCount = (data[++i] & 255) + (data[++i] & 255) * 256;
        if (data[++i] != 14)
        { return false; } /* tile table */
        this.tileIds = new short[this.tileCount];
        SpriteNode.readShorts(this.tileIds, data, this.tileCount, ++i);
        // readShorts leaves i where it was, so the index skips the table's two bytes per entry
        // here.
        i += this.tileCount * 2;
        if (data[i] != 15 && data[i] != 16)
        { return false; } /* map header */
        this.mapWidth = (data[++i] & 255) + (data[++i] & 255) * 256;
        this.mapHeight = (data[++i] & 255) + (data[++i] & 255) * 256;
        this.tileMap = new short[this.mapWidth * this.mapHeight];
        ++i;
        // The map header, five bytes back, gives the format: 16 one byte a cell, 15 two.
        if (data[i - 5] != 15)
        {
            for (int j = 0, cnt = this.mapWidth * this.mapHeight; j < cnt; ++j)
            {
                this.tileMap[j] = (short) (data[i++] & 255);
                // In the one-byte format, 255 marks an empty cell, stored as -1.
                if (this.tileMap[j] == 255)
                { this.tileMap[j] = -1; }
            }
        }
        else
        {
            SpriteNode.readShorts(this.tileMap, data, this.mapWidth * this.mapHeight, i);
        }
        data = null;
        System.gc();
        return true;
    }

    void draw(Graphics g)
    {
        // The 128-wide buffer sits 4 pixels left under a 120-wide clip, so 4 columns on each side
        // stay hidden; shake shifts it up and scroll resets it to 0.
        g.setClip(0, 0, 120, 128);
        g.drawImage(this.buffer, -4, -this.shake, 0);
    }

    void scroll(int left, int top)
    {
        this.shake = 0;
        if (left > 0)
        {
            left = 0;
        }
        // Shift binds looser than minus, so the range is -((mapWidth * tileWidth - 128) << 8) to
        // 0; 40 tiles of 8 pixels allow -49152 to 0.
        if (left < -(this.mapWidth * this.tileWidth - 128 << 8))
        {
            left = -(this.mapWidth * this.tileWidth - 128 << 8);
        }
        if (top > 0)
        {
            top = 0;
        }
        if (top < -(this.mapHeight * this.tileHeight - 128 << 8))
        {
            top = -(this.mapHeight * this.tileHeight - 128 << 8);
        }
        // Top-left cell column and row, assuming 8-pixel tiles: left -49152 gives cx 24.
        int cx = -(left >> 11);
        int cy = -(top >> 11);
        if (this.background != null)
        {
            Graphics g = this.buffer.getGraphics();
            g.setClip(0, 0, 128, 160);
            for (int j = 0; j < 127; j += this.background.getWidth())
            {
                g.drawImage(this.background, j, 0, 0);
            }
            g = null;
        }
        /* Draw tile map */
        for (int i = 0; i < 16; ++i)
        {
            for (int j = 0; j < 16; ++j)
            {
                if (this.tileMap[cx + j + (cy + i) * this.mapWidth] == -1)
                { continue; }
                // Each cell lands at its pixel position modulo 128, so the buffer wraps like a
                // ring; a 16x16 block of cells is redrawn every call.
                this.drawTile(this.tileMap[cx + j + (cy + i) * this.mapWidth], cx + j << 3 & 127, cy + i << 3 & 127);
            }
        }
        this.scrollX(left);
        this.scrollY(top);
        // Clearing first drops stale entries from the previous scroll; at most five Characters
        // fit.
        for (int j = 0; j < 5; ++j)
        {
            GameCanvas.instance.level.sightedGuards[j] = null;
        }
        int guardCount = 0;
        for (int j = 0; j < 64; ++j)
        {
            if (GameCanvas.instance.level.objects[j] == null || !GameCanvas.instance.level.objects[j].isVisible() || (GameCanvas.instance.level.objects[j].zOrder & 1) == 0)
            { continue; }
            this.sightedGuards[guardCount++] = (Character) this.objects[j];
        }
    }

    void drawTile(int tileId, int dx, int dy)
    {
        Graphics g = this.buffer.getGraphics();
        g.setClip(dx, dy, this.tileWidth, this.tileHeight);
        // The tileset holds 32 tiles per row: id 70 is column 6, row 2, and the clip keeps only
        // that tile.
        g.drawImage(this.tileset, dx - this.tileWidth * (tileId % 32), dy - this.tileHeight * (tileId / 32), 0);
    }

    void scrollX(int left)
    {
        if (left > 0)
        {
            left = 0;
        }
        if (left < -(this.mapWidth * this.tileWidth - 128 << 8))
        {
            left = -(this.mapWidth * this.tileWidth - 128 << 8);
        }
        // dx is the pixel change; only the final posX = left has effect, and Guard.patrol reads
        // that offset.
        int dx = left - this.posX >> 8;
        /* the scrolled-in columns are only counted here, nothing is drawn */
        if (dx < 0)
        {
            int x = -(this.posX >> 8) + 128;
            for (; dx < 0; ++dx, ++x)
            {
            }
        }
        else
        {
            if (dx > 0)
            {
                int x = -(this.posX >> 8) - 1;
                for (; dx > 0; --dx, --x)
                {
                }
            }
        }
        this.posX = left;
    }

    void scrollY(int top)
    {
        if (top > 0)
        {
            top = 0;
        }
        if (top < -(this.mapHeight * this.tileHeight - 128 << 8))
        {
            top = -(this.mapHeight * this.tileHeight - 128 << 8);
        }
        // Mirrors scrollX for rows; posY ends as the clamped top.
        int dy = top - this.posY >> 8;
        /* the scrolled-in rows are only counted here, nothing is drawn */
        if (dy < 0)
        {
            int y = -(this.posY >> 8) + 128;
            for (; dy < 0; ++dy, ++y)
            {
            }
        }
        else
        {
            if (dy > 0)
            {
                int y = -(this.posY >> 8) - 1;
                for (; dy > 0; --dy, --y)
                {
                }
            }
        }
        this.posY = top;
    }

    int tileIdAt(int tx, int ty)
    {
        // Cells outside the map read as -1, empty cells as 0, and the rest map through tileIds.
        if (tx < 0 || tx >= this.mapWidth || ty < 0 || ty >= this.mapHeight)
        { return -1; }
        if (this.tileMap[tx + ty * this.mapWidth] < 0)
        { return 0; }
        return this.tileIds[this.tileMap[tx + ty * this.mapWidth]];
    }

    int tileAtPixel(int x, int y)
    {
        // Converts pixels to cells, assuming 8-pixel cells.
        return this.tileIdAt(x >> 3, y >> 3);
    }

    boolean addObject(SpriteNode object, boolean reverse)
    {
        // Searchlight fills from the end and Trigger from the start; false means all 64 slots are
        // taken.
        if (reverse)
        {
            for (int i = 63; i >= 0; --i)
            {
                if (this.objects[i] == null)
                {
                    this.objects[i] = object;
                    return true;
                }
            }
        }
        else
        {
            for (int i = 0; i < 64; ++i)
            {
                if (this.objects[i] == null)
                {
                    this.objects[i] = object;
                    return true;
                }
            }
        }
        return false;
    }

    void removeObject(SpriteNode object)
    {
        // Every slot holding the object is cleared, duplicates included; an absent object changes
        // nothing.
        for (int i = 0; i < 64; ++i)
        {
            if (this.objects[i] == object)
            {
                this.objects[i] = null;
            }
        }
        System.gc();
    }

    public void onEnter(){
        // Every object and every sighted guard gets onEnter, and each slot is emptied afterwards.
        for (int iObj = 0; iObj < 64; iObj++) {
            if (this.objects[iObj] == null)
                continue;

            objects[iObj].onEnter();
            objects[iObj] = null;
        }

        for (int iSightedGuard = 0; iSightedGuard < 5; iSightedGuard++) {
            if (this.sightedGuards[iSightedGuard] == null)
                continue;

            sightedGuards[iSightedGuard].onEnter();
            sightedGuards[iSightedGuard] = null;
        }
        System.gc();
    }
}
