package QuaviDex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds a frame table and an image per sprite id, kept in a static pool indexed by id - firstId.
 */
class SpriteCache
{

    byte frameData[];

    byte rects[];

    short rowHeaders[];

    Image image;

    boolean flipped;

    int frameLength;

    int frameCount;

    static SpriteCache instances[];

    static int count;

    static int firstId;

    SpriteCache()
    {
        image = null;
        flipped = false;
        frameData = null;
    }

    SpriteCache(boolean flipped)
    {
        image = null;
        this.flipped = false;
        this.flipped = flipped;
    }

    /**
     * The record starts with a little-endian 16-bit frame count and four bytes per frame, followed
     * by the row and rect tables. Returns false only if "/<frameId>.png" fails to load.
     */
    boolean loadFrame(int frameId)
    {
        int fptr = 0;
        int optr = GameCanvas.entryOffsets[frameId];
        short xOffset = 0;
        byte buffer[] = GameCanvas.dataBuffer;
        short frames = (short)((buffer[optr] & 0xff) + (buffer[optr + 1] & 0xff) * 256);
        optr += 2;
        frameData = new byte[frames * 6];
        for(short i = 0; i < frames * 6; i += 6)
        {
            frameData[i] = (byte)(buffer[optr++] & 0xff);
            frameData[i + 1] = (byte)(buffer[optr++] & 0xff);
            frameData[i + 2] = buffer[optr++];
            frameData[i + 3] = buffer[optr++];
            // Stores each frame's x position in the strip as big-endian 16 bits: widths 10 and 12
            // give positions 0 and 10.
            frameData[i + 4] = (byte)(((char)xOffset & 0xff00) >> 8);
            frameData[i + 5] = (byte)((char)xOffset & 0xff);
            xOffset += frameData[i];
        }

        short rows = (short)(buffer[optr++] & 0xff);
        rowHeaders = new short[rows * 2];
        short rectCount = (short)(buffer[optr++] & 0xff);
        rects = new byte[rectCount * 4];
        short rect = 0;
        for(int i = 0; i < rows; i++)
        {
            rowHeaders[i * 2] = (short)(buffer[optr++] & 0xff);
            rowHeaders[i * 2 + 1] = rect;
            for(short j = 0; j < rowHeaders[i * 2]; j++)
            {
                rects[rect * 4] = (byte)(buffer[optr] & 0xff);
                rects[rect * 4 + 1] = (byte)(buffer[optr + 2] & 0xff);
                rects[rect * 4 + 2] = (byte)(buffer[optr + 3] & 0xff);
                rects[rect * 4 + 3] = (byte)(buffer[optr + 4] & 0xff);
                optr += 5;
                // Records are 5 bytes and byte 1 is skipped. This value rounds up to sixths, so 13
                // becomes 3.
                rects[rect * 4 + 1] = (byte)(((rects[rect * 4 + 1] & 0xff) + 5) / 6);
                rect++;
            }

        }

        System.gc();
        try
        {
            image = Image.createImage((new StringBuffer()).append("/").append(frameId).append(".png").toString());
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    void draw(Graphics g, int rec, int x, int y, int flags)
    {
        // Only flag 1 draws mirrored; 0, 2 and 3 draw normally.
        switch(flags & 3)
        {
        case 0:
            drawNormal(g, rec, x, y);
            break;

        case 1:
            drawFlipped(g, rec, x, y);
            break;

        default:
            drawNormal(g, rec, x, y);
            break;
        }
    }

    /**
     * rec is a frame's byte offset (frame index times 6). The unflipped path shifts 4 px left and
     * keeps to the top 128 rows. A clip starting left of 0 is narrowed, so dx 2 with width 10
     * gives x 0 and width 8.
     */
    void drawNormal(Graphics g, int rec, int x, int y)
    {
        int dx = x - frameData[rec + 2];
        int dy = y - frameData[rec + 3];
        short pivot = (short)(frameData[rec + 4] << 8 & 0xff00 | frameData[rec + 5] & 0xff);
        if(!flipped)
        {
            g.setClip(0, 0, 120, 128);
            if(dx - 4 >= 0)
                g.clipRect(dx - 4, dy, frameData[rec], frameData[rec + 1]);
            else
                g.clipRect(0, dy, frameData[rec] + (dx - 4), frameData[rec + 1]);
            g.drawImage(image, dx - pivot - 4, dy, 0);
        } else
        {
            g.setClip(dx, dy, frameData[rec], frameData[rec + 1]);
            g.drawImage(image, dx - pivot, dy, 0);
        }
    }

    void drawFlipped(Graphics g, int rec, int x, int y)
    {
        int dx = x - (frameData[rec] - frameData[rec + 2]);
        int dy = y - frameData[rec + 3];
        short pivot = (short)(frameData[rec + 4] << 8 & 0xff00 | frameData[rec + 5] & 0xff);
        g.setClip(0, 0, 120, 128);
        if(dx - 4 >= 0)
            g.clipRect(dx - 4, dy, frameData[rec], frameData[rec + 1]);
        else
            g.clipRect(0, dy, frameData[rec] + (dx - 4), frameData[rec + 1]);
        // Raising the image by half its height takes the frame from the strip's lower half.
        g.drawImage(image, dx - pivot - 4, dy - image.getHeight() / 2, 0);
    }

    static void allocate(int first, int last)
    {
        firstId = first;
        // Ids are inclusive: 10 to 14 gives 5 slots.
        count = (last - first) + 1;
        instances = new SpriteCache[count];
        for(int i = 0; i < count; i++)
            instances[i] = new SpriteCache();

        System.gc();
    }

    static void load(int id)
    {
        instances[id - firstId].loadFrame(id);
    }

    static SpriteCache get(int id)
    {
        int i = id - firstId;
        if(i < 0 || i >= count)
            return null;
        if(instances[i].frameData == null)
            load(id);
        return instances[i];
    }

}
