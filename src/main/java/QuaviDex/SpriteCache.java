/*
 * Holds per-sprite frame geometry, animation tables and the sheet image, and draws single frames
 * by clipping a horizontal strip. allocate creates empty caches for a contiguous id range. get
 * maps an id to its slot and, on first use, loadSprite parses that id's record from
 * GameCanvas.dataBuffer and loads its image. Frames are positioned by anchor offsets and strip x;
 * the flipped path measures the anchor from the right edge.
 */
package QuaviDex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SpriteCache
{

    /**
     * Six bytes per frame: width, height, signed x and y anchor offsets, then the frame's 16-bit
     * strip x, high byte first.
     */
    byte frameData[];

    byte steps[];

    /**
     * Two shorts per animation: its step count and the index of its first step in steps.
     */
    short animations[];

    Image image;

    /**
     * Set by the second constructor; when true, drawNormal drops the 4-pixel shift and the 128-row
     * limit.
     */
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
     * by the animation and step tables. Returns false only if "/<spriteId>.png" fails to load.
     */
    boolean loadSprite(int spriteId)
    {
        int offset = GameCanvas.entryOffsets[spriteId];
        short xOffset = 0;
        byte buffer[] = GameCanvas.dataBuffer;
        short frames = (short)((buffer[offset] & 0xff) + (buffer[offset + 1] & 0xff) * 256);
        offset += 2;
        // Strip x is the running sum of the earlier widths, so widths 10 and 12 put the first
        // three frames at 0, 10 and 22.
        frameData = new byte[frames * 6];
        for(short i = 0; i < frames * 6; i += 6)
        {
            frameData[i] = (byte)(buffer[offset++] & 0xff);
            frameData[i + 1] = (byte)(buffer[offset++] & 0xff);
            frameData[i + 2] = buffer[offset++];
            frameData[i + 3] = buffer[offset++];
            frameData[i + 4] = (byte)(((char)xOffset & 0xff00) >> 8);
            frameData[i + 5] = (byte)((char)xOffset & 0xff);
            xOffset += frameData[i];
        }

        // The step counts read per animation must add up to no more than stepCount, because steps
        // is sized from it.
        short animCount = (short)(buffer[offset++] & 0xff);
        animations = new short[animCount * 2];
        short stepCount = (short)(buffer[offset++] & 0xff);
        steps = new byte[stepCount * 4];
        short step = 0;
        for(int i = 0; i < animCount; i++)
        {
            animations[i * 2] = (short)(buffer[offset++] & 0xff);
            animations[i * 2 + 1] = step;
            for(short j = 0; j < animations[i * 2]; j++)
            {
                steps[step * 4] = (byte)(buffer[offset] & 0xff);
                // From each 5-byte step record, byte 1 is skipped and bytes 0, 2, 3 and 4 are
                // kept.
                steps[step * 4 + 1] = (byte)(buffer[offset + 2] & 0xff);
                steps[step * 4 + 2] = (byte)(buffer[offset + 3] & 0xff);
                steps[step * 4 + 3] = (byte)(buffer[offset + 4] & 0xff);
                offset += 5;
                // The kept second value is divided by 6, rounding up, so 13 becomes 3 and 12
                // becomes 2.
                steps[step * 4 + 1] = (byte)(((steps[step * 4 + 1] & 0xff) + 5) / 6);
                step++;
            }

        }

        System.gc();
        try
        {
            // frameData is already set by now, and get loads only while it is null, so a failed
            // image load is not retried.
            image = Image.createImage((new StringBuffer()).append("/").append(spriteId).append(".png").toString());
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    void draw(Graphics g, int frame, int x, int y, int flags)
    {
        // Only flag value 1 takes the flipped path; 0, 2 and 3 all draw normally.
        switch(flags & 3)
        {
        case 0:
            drawNormal(g, frame, x, y);
            break;

        case 1:
            drawFlipped(g, frame, x, y);
            break;

        default:
            drawNormal(g, frame, x, y);
            break;
        }
    }

    /**
     * frame is a frame's byte offset (frame index times 6). The unflipped path shifts 4 px left and
     * keeps to the top 128 rows. A clip starting left of 0 is narrowed, so dx 2 with width 10
     * gives x 0 and width 8.
     */
    void drawNormal(Graphics g, int frame, int x, int y)
    {
        int dx = x - frameData[frame + 2];
        int dy = y - frameData[frame + 3];
        short stripX = (short)(frameData[frame + 4] << 8 & 0xff00 | frameData[frame + 5] & 0xff);
        if(!flipped)
        {
            g.setClip(0, 0, 120, 128);
            if(dx - 4 >= 0)
                g.clipRect(dx - 4, dy, frameData[frame], frameData[frame + 1]);
            else
                g.clipRect(0, dy, frameData[frame] + (dx - 4), frameData[frame + 1]);
            g.drawImage(image, dx - stripX - 4, dy, 0);
        } else
        {
            g.setClip(dx, dy, frameData[frame], frameData[frame + 1]);
            g.drawImage(image, dx - stripX, dy, 0);
        }
    }

    void drawFlipped(Graphics g, int frame, int x, int y)
    {
        int dx = x - (frameData[frame] - frameData[frame + 2]);
        int dy = y - frameData[frame + 3];
        short stripX = (short)(frameData[frame + 4] << 8 & 0xff00 | frameData[frame + 5] & 0xff);
        g.setClip(0, 0, 120, 128);
        if(dx - 4 >= 0)
            g.clipRect(dx - 4, dy, frameData[frame], frameData[frame + 1]);
        else
            g.clipRect(0, dy, frameData[frame] + (dx - 4), frameData[frame + 1]);
        // The image is raised by half its height, so the clip shows the frame at the same strip x
        // in the image's lower half.
        g.drawImage(image, dx - stripX - 4, dy - image.getHeight() / 2, 0);
    }

    static void allocate(int first, int last)
    {
        firstId = first;
        // The range is inclusive: first 10 and last 14 give 5 slots.
        count = (last - first) + 1;
        instances = new SpriteCache[count];
        for(int i = 0; i < count; i++)
            instances[i] = new SpriteCache();

        System.gc();
    }

    static void load(int id)
    {
        instances[id - firstId].loadSprite(id);
    }

    static SpriteCache get(int id)
    {
        int i = id - firstId;
        if(i < 0 || i >= count)
            return null;
        // A null frameData marks a slot not yet loaded; out-of-range ids return null, while load
        // itself checks no range.
        if(instances[i].frameData == null)
            load(id);
        return instances[i];
    }

}
