import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Stage extends GameObject {

    // the number of possible objects on stage
    private static final int stageObjectSlots = 64;
    // the list of objects on the stage
    GameObject[] objects = new GameObject[stageObjectSlots];
    // the size of one tile in pixels
    static int tileW, tileH;
    // the size of the map in cells
    int mapW, mapH;
    // number of cells in the map
    int cellCount;
    // tile map array (2 bytes of x,y tile data for each map cell)
    static byte[] mapData;


    // tile type of each 8x8 block of the tile atlas
    byte[] pixels;

    // pixel dimensions of the tile atlas array
    static int atlasW = 0, atlasH = 0;
    // map rendering target position
    int targetX, targetY;

    int spareP;
    int spareD = 0;
    int spareF = -1;
    int spareS2 = -1;
    int spareA = -1;

    short[] slots = new short[12];


    /**
     * indicates that the counter area of the HUD needs to be redrawn
     */
    boolean coinDirty = true;
    /**
     * indicates that HUD gfx are to be rendered
     */
    boolean hudFirst = true;
    /**
     * indicates that hero icon gfx need to be rendered
     */
    boolean iconDirty = true;


    byte anim;

    Stage() {
        for (int i = 0; i < slots.length; ++i) {
            slots[i] = -1;
        }
        tileW = 0;
        tileH = 0;
        spareP = 0;
        cellCount = 0;
        pixels = null;
        mapW = 0;
        mapH = 0;
        anim = 0;

        byte[] iared = new byte[15000];
        try {
            InputStream iared999 = getClass().getResourceAsStream("/t");
            // one read may return fewer bytes than asked for
            for (int n = 0, got = 0; got < iared.length && (n = iared999.read(iared, got, iared.length - got)) > 0; got += n) {}
            iared999.close();
            iared999 = null;
        } catch (Exception ired) {
        }
        System.gc();
        int arf = 0;
        int nxx = 0, xr = 0, dir = 0, add = 0;
        // length of the packed tile data
        add = (short) (iared[arf++] & 0xff) + (short) ((iared[arf++] & 0xff) << 8);
        atlasW = (short) (iared[arf++] & 0xff);
        atlasW += (short) ((iared[arf++]&0xff) << 8);
        atlasH = (short) (iared[arf++] & 0xff);
        atlasH += (short) ((iared[arf++]&0xff) << 8);
        nxx = ((iared[arf++]&0xff) + ((iared[arf++]&0xff) << 8));
        palette = new short[nxx];
        for (int i = 0; i < palette.length; ++i) {
            palette[i] = (short) (iared[arf++] & 0xff);
            palette[i] += (short) (((iared[arf++]&0xff) << 8));
        }

        // unpack tiles into memory
        atlas = new byte[atlasW * atlasH];

        for (nxx = 0, add += arf; arf < add;) {
            xr = (iared[arf++]&0xff);
            if (xr > 127) {
                // run of a repeated value
                dir = (iared[arf++]&0xff);
                for (; --xr >= 128;) {
                    atlas[nxx++] = (byte) dir;
                }
                continue;
            }
            atlas[nxx++] = (byte) xr;
        }
        iared = null;
        System.gc();
    }
    // game screen buffer
    static Image buffer = null;
    // the graphics context of the game screen buffer
    static Graphics bufferGraphics = null;
    // Nokia DirectGraphics for drawing raw pixel data
    static DirectGraphics directGraphics = null;

    /**
     * creates a new buffer for drawing onscreen
     */
    final static void createBuffers() {
        buffer = Image.createImage(144, 112);
        bufferGraphics = buffer.getGraphics();
        directGraphics = DirectUtils.getDirectGraphics(bufferGraphics);
    }

    /**
     * releases any buffers used by the stage
     */
    final static void releaseBuffers() {
        directGraphics = null;
        bufferGraphics = null;
        buffer = null;
        System.gc();
    }

    /**
     * loads a map and its tile type data into memory
     *
     * @param arf binary data to load
     * @return true if loading was successful
     */
    final boolean load(byte[] arf) {

        int nxx = 0, black = 0;
        DeviceControl.stopVibra();
        black = 6;
        black += arf[5];
        tileW = (arf[black++] & 0xff);
        tileH = (arf[black++] & 0xff);
        mapW = (arf[black++] & 0xff);
        mapH = (arf[black++] & 0xff);

        cellCount = mapW * mapH;
        mapData = new byte[cellCount * 2];
        for (nxx = 0; nxx < mapData.length; ++nxx) {
            mapData[nxx] = (byte) (arf[black++] & 0x7F);
        }
        if (arf[4] == 0x0F) {
            nxx = atlasW / 8 * (atlasH / 8);
            pixels = new byte[nxx];
            for (short i = 0; i < nxx; ++i) {
                pixels[i] = arf[black++];
            }
        }

        return true;
    }

    /**
     * adds an object to the first free slot of the list
     *
     * @param obj object to add
     * @param installWatcher search for a free slot from the end of the list
     * @return true if a free slot was found
     */
    final boolean addObject(GameObject obj, boolean installWatcher) {
        if (installWatcher) {
            for (int i = stageObjectSlots - 1; i >= 0; --i) {
                if (objects[i] == null) {
                    objects[i] = obj;
                    return true;
                }
            }
        } else {
            for (int i = 0; i < stageObjectSlots; ++i) {
                if (objects[i] == null) {
                    objects[i] = obj;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * removes a stage object from the list
     *
     * @param obj
     */
    final void removeObject(GameObject obj) {
        for (int i = 0; i < stageObjectSlots; ++i) {
            if (objects[i] == obj) {
                objects[i] = null;
            }
        }

        System.gc();
    }


    /**
     * updates all objects in the stage list
     */
    final void update() {
        int type = 0;
        for (int i = 0; i < objects.length; ++i) {
            if (objects[i] != null) {
                if (objects[i].checkBounds(true)
                        || (objects[i].flags & 32) != 0 || objects[i].typeId == 4) {
                    objects[i].update();
                }
            }
        }
    }

    /**
     * draws a single tile onto the game screen buffer
     *
     * @param index index of the tile to draw
     * @param x horizontal draw position
     * @param y vertical draw position
     */
    private final static void drawTile(int index, int x, int y) {
        int who = 0;
        int ix = 0;
        int mel = 0;
        bufferGraphics.setClip(x, y, 8 * 2, 8 * 2);
        who = (mapData[index * 2] + mapData[index * 2 + 1] * (atlasW / tileW)) * (tileW * tileH);
        for (int i = 0; i < colorBuff.length; i++) {
            colorBuff[i] = palette[atlas[who + i] & 0xff];
        }
        directGraphics.drawPixels(colorBuff, false, 0, 8 * 2, x, y, 8 * 2, 8 * 2, 0, 444);
    }
    /**
     * coordinates of the map position drawn on the target bitmap region (x
     * coord)
     */
    static int bufX = -128;
    /**
     * coordinates of the map position drawn on the target bitmap region (Y
     * coord)
     */
    static int bufY = -96;
    /**
     * the offset distance of the currently drawn tileset from the buffers' X
     * corner
     */
    static int offX, offY;
    /**
     * the indices of the topleft corner of the drawn tileset inside the mapdata
     */
    static int startCol, startRow;
    /**
     * signals that the map has been drawn to the buffer at least once
     */
    static boolean bufferReady = false;

    /**
     * draws the part of the map that is visible on the screen to the game
     * buffer
     *
     * @param g the target graphics to draw the tiles to
     */
    private final void redrawAll(Graphics g) {
        // the position of the top left corner of the map onscreen
        int mX, mY;
        mX = -(posX >> 8);

        mY = -(posY >> 8);
        // store the tile data index of this map position

        startCol = mX >> 4;
        startRow = mY >> 4;

        g.setClip(0, 0, 8 * 16, 6 * 16);
        // go through all of the map cells
        for (int y = startRow, pY = 0; y < mapH && pY < 112; ++y, pY += 16) {
            int n = y * mapW;
            for (int x = startCol, pX = 0; x < mapW && pX < 16 * 9; ++x, pX += 16) {
                drawTile(x + n, pX, pY);
            }
        }

        bufX = mX;
        bufY = mY;

        offX = mX % 16;
        offY = mY % 16;

        g.drawImage(buffer, -offX, -offY, Graphics.TOP | Graphics.LEFT);
        if (!bufferReady) {
            bufferReady = true;
        }
    }
    /**
     * pixel buffer for a single 16x16 tile
     */
    static short[] colorBuff = new short[256];
    /**
     * colours of the tile atlas
     */
    static short[] palette;
    /**
     * palette indices of the tile atlas pixels
     */
    static byte[] atlas;

    /**
     * disables drawing of the map buffer
     */
    static boolean busy = false;

    /**
     * redraws the map in the map buffer and copies the required part to the
     * double buffer
     */
    private final void updateView(Graphics g) {
        // the position of the top left corner of the map onscreen
        // and its distance to the position drawn last
        int mX, mY, vX, vY;
        mX = -(posX >> 8);
        mY = -(posY >> 8);
        vX = mX - bufX;
        vY = mY - bufY;
        if (buffer == null || busy) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, 8 * 16, 6 * 16);
            return;
        }
        // check if it's ok to reuse the previous buffer
        if (!bufferReady || vX > 16 || vX < -16 || vY > 16 || vY < -16) {
            // coordinates are not the same or we have no buffer
            redrawAll(g);
            return;
        }

        int drawOffY = 0;
        int drawOffX = 0;
        boolean recopy = false;
        boolean vScroll = false;

        bufferGraphics.setClip(0, 0, 144, 112);
        if (vX != 0) {
            if (vX < 0) {
                if (offX + vX < 0) {
                    if (startCol > 0) {
                        startCol--;
                        offX += 16 + vX;
                        vScroll = true;
                        drawOffX = 16;
                    }
                } else {
                    offX += vX;
                }
            } else {
                if (offX + vX > 15) {
                    if (startCol < mapW - 1) {
                        startCol++;
                        offX += (vX - 16);
                        vScroll = true;
                        drawOffX = -16;
                    }
                } else {
                    offX += vX;
                }
            }
        }
        if (vY != 0) {
            if (vY < 0) {
                if (offY + vY < 0) {
                    if (startRow > 0) {
                        startRow--;
                        offY += 16 + vY;
                        recopy = true;
                    }
                } else {
                    offY += vY;
                }
            } else {
                if (offY + vY > 15) {
                    if (startRow < mapH - 1) {
                        startRow++;
                        offY += (vY - 16);
                        recopy = true;
                    }
                } else {
                    offY += vY;
                }
            }
        }

        // shift the buffer contents by one tile
        if (vScroll || recopy) {
            if (recopy) {
                drawOffY = (vY > 0) ? -16 : 16;
            }
            if (recopy) {
                if (vY > 0) {
                    for (int i = 0; i < (6) * 16; i += 16) {
                        bufferGraphics.setClip(0, i, 9 * 16, 16);
                        bufferGraphics.drawImage(buffer, drawOffX, drawOffY, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    for (int i = 0; i < (6) * 16; i += 16) {
                        bufferGraphics.setClip(0, (6) * 16 - i, 9 * 16, 16);
                        bufferGraphics.drawImage(buffer, drawOffX, drawOffY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else {
                if (vX > 0) {
                    for (int i = 0; i < (8) * 16; i += 16) {
                        bufferGraphics.setClip(i, 0, 16, 7 * 16);
                        bufferGraphics.drawImage(buffer, drawOffX, drawOffY, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    for (int i = 0; i < (8) * 16; i += 16) {
                        bufferGraphics.setClip((8) * 16 - i, 0, 16, 7 * 16);
                        bufferGraphics.drawImage(buffer, drawOffX, drawOffY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }

        // draw the newly exposed column and row
        int x, y;
        bufferGraphics.setClip(0, 0, 144, 112);
        if (vScroll) {
            if (vX < 0) {
                for (x = 0, y = startRow; x < 112 && y < mapH; x += 16, ++y) {
                    drawTile(startCol + (y * mapW), 0, x);
                }
            } else if (startCol + 8 < mapW) {
                for (x = 0, y = startRow; x < 112 && y < mapH; x += 16, ++y) {
                    drawTile(startCol + 8 + (y * mapW), 8 * 16, x);
                }
            }
        }
        if (recopy) {
            if (vY < 0) {
                for (y = 0, x = startCol; y < 144 && x < mapW; y += 16, ++x) {
                    drawTile(x + (startRow * mapW), y, 0);
                }
            } else if (startRow + 6 < mapH) {
                for (y = 0, x = startCol; y < 144 && x < mapW; y += 16, ++x) {
                    drawTile(x + ((startRow + 6) * mapW), y, 6 * 16);
                }
            }
        }
        g.setClip(0, 0, 8 * 16, 6 * 16);
        g.drawImage(buffer, -offX, -offY, Graphics.TOP | Graphics.LEFT);
        bufX = mX;
        bufY = mY;
    }

    /**
     * renders and scrolls the map according to the relative target position
     * (targetX,targetY), then draws the objects and the hud
     */
    final void render(Graphics g) {
        int tx, ty;
        int oldx, oldy;

        tx = targetX;
        ty = targetY;
        oldx = posX;
        oldy = posY;
        g.setClip(0, 0, 8 * 16, 6 * 16);

        // limit target position
        if (tx > 0) {
            tx = 0;
        }
        if (tx < -(mapW * tileW - 8 * 16 << 8)) {
            tx = -(mapW * tileW - 8 * 16 << 8);
        }
        if (ty > 0) {
            ty = 0;
        }
        if (ty < -(mapH * tileH - 6 * 16 << 8)) {
            ty = -(mapH * tileH - 6 * 16 << 8);
        }
        // lazy scrolling
        posX = (posX + tx) / 2;
        posY = (posY + ty) / 2;


        if (oldx - posX > 4096) {
            posX = oldx - 4096;
        } else if (oldx - posX < -4096) {
            posX = oldx + 4096;
        }

        // limit position
        if (posX > 0) {
            posX = 0;
        }
        if (posX < -(mapW * tileW - 8 * 16 << 8)) {
            posX = -(mapW * tileW - 8 * 16 << 8);
        }
        if (posY > 0) {
            posY = 0;
        }
        if (posY < -(mapH * tileH - 6 * 16 << 8)) {
            posY = -(mapH * tileH - 6 * 16 << 8);
        }

        updateView(g);


        // draw any objects that display
        for (int i = 0; i < objects.length; ++i) {
            if (objects[i] != null) {

                if (objects[i].checkBounds(true)
                        || (objects[i].flags & 32) != 0 || objects[i].typeId == 4) {
                    objects[i].render(g);
                }
            }
        }
        // render the hud

        g.setClip(0, 6 * 16 + 2, 128, 30);
        if (hudFirst) {
            g.setColor(0x707080);
            g.drawRect(0, 98, 101, 26);
            g.setColor(0x434a37);
            g.fillRect(2, 100, 97, 22);
            g.setColor(0x506040);
            g.drawRect(5, 103, 44, 16);
            g.drawRect(58, 103, 35, 16);
            g.setColor(0x677755);
            g.fillRect(59, 104, 34, 15);
            g.setColor(0xf000);
            g.drawLine(2, 124, 8, 124);
            g.drawLine(3, 125, 7, 125);
            g.drawLine(4, 126, 6, 126);
            g.drawLine(5, 127, 5, 127);
            hudFirst = false;
        } else {
            g.setColor(0x434a37);
            g.fillRect(6, 107, 42, 10);
        }

        if (Scene.hero.counter == 0) {
            if (coinDirty) {
                g.setClip(56 + 5, 106, 29, 12);
                g.drawImage(Scene.images[0], 56 + 5, 106, 0);
                coinDirty = false;
            }
        } else {
            g.setClip(56 + 5, 106, 29, 6);
            if (Scene.gametime % 4 <= 2) {
                g.drawImage(Scene.images[0], 56 + 5, 94, 0);
            } else {
                g.drawImage(Scene.images[0], 56 + 5, 106, 0);
            }

            g.setClip(56 + 5, 113, 29, 5);
            g.drawImage(Scene.images[0], 56 + 5, 106, 0);

            // bar showing the remaining counter time
            g.setClip(56 + 5, 113, Scene.hero.counter * 30 / 155 + 1, 5);
            g.drawImage(Scene.images[0], 56 + 5, 94, 0);
        }

        g.setClip(anim, 106, 5 * 2, 8);
        g.drawImage(Scene.images[1], 6, 85 + 8 * Scene.hero.health - 2, 0);
        anim += 2;
        if (anim > 44) {
            anim = 0;
        }

        // count down for the tile types at and above the hero
        int meter = 8;
        switch (Scene.stage.getTile(Scene.hero.posX >> 11, Scene.hero.posY >> 11)) {
            case 0:
                --meter;
            case 1:
                --meter;
            case 2:
                --meter;
            case 3:
                --meter;
                break;
            default:
                break;
        }

        switch (Scene.stage.getTile(Scene.hero.posX >> 11, (Scene.hero.posY >> 11) - 1)) {
            case 0:
                --meter;
            case 1:
                --meter;
            case 2:
                --meter;
            case 3:
                --meter;
                break;
            default:
                break;
        }

        int level = meter >> 1;
        if (Scene.hero.state == 13) {
            level = 0;
        }

        g.setClip(101, 98, 13 * 2, 30);
        if (level == 0) {
            if (Scene.hero.mode < 0) {
                Scene.hero.mode = 0;
            }
            if (Scene.hero.mode <= 5) {
                g.drawImage(Scene.images[2], 75, 98, 0);
                ++Scene.hero.mode;
                iconDirty = true;
            } else {
                g.drawImage(Scene.images[2], 75, 98, 0);
                iconDirty = true;
            }
        } else {
            if (Scene.hero.mode > 0) {
                Scene.hero.mode = -1;
            }

            if (Scene.hero.counter > 0 && Scene.hero.mode < -5) {
                g.drawImage(Scene.images[2], 49, 98, 0);
                iconDirty = true;
            } else if (iconDirty) {
                g.drawImage(Scene.images[2], 101, 98, 0);
                iconDirty = false;
            }
            Scene.hero.mode--;
            if (Scene.hero.mode < -12) {
                Scene.hero.mode = -1;
            }
        }
        g.setClip(0, 0, 8 * 16, 6 * 16);
    }

    /**
     * returns the tile at a certain position relative to the map's topleft
     * corner
     *
     * @param x absolute x position
     * @param y absolute y position
     * @return the tile value
     */
    final int getTile(int x, int y) {
        if (x < 0 || x >= mapW * 2 || y < 0 || y >= mapH * 2) {
            return -1;
        }
        byte xt = mapData[((x / 2) + (y / 2) * mapW) * 2];
        byte yt = mapData[(((x / 2) + (y / 2) * mapW) * 2) + 1];
        return pixels[((xt * 2) + (x & 1)) + (((yt * 2) + (y & 1)) * 30)];
    }

    final int getTileAtPixel(int x, int y) {
        return getTile(x >> 3, y >> 3);
    }

    /**
     * resets and removes all objects on the stage
     */
    public final void reset() {
        for (int i = 0; i < objects.length; ++i) {
            if (objects[i] != null) {
                objects[i].reset();
                objects[i] = null;
            }


        }
        System.gc();
    }

    /**
     * process events occuring onstage
     *
     * @param eventID id of the event that is occuring
     */
    final void handleEvent(int eventID) {
        if (eventID == 200 && eventID <= 299) {
            return;
        }
        if (eventID >= 300 && eventID <= 399) {
            // find the actor whose key id matches the event
            for (int i = 0; i < stageObjectSlots; ++i) {
                if (Scene.stage.objects[i] != null
                        && Scene.stage.objects[i].typeId == 33554432) {

                    if (((Actor) Scene.stage.objects[i]).getInt(2) == eventID) {
                        Scene.stage.objects[i].flags |= 32;
                        // change its lock state
                        switch (((Actor) Scene.stage.objects[i]).getInt(3)) {
                            case 0:
                            case 5:
                                ((Actor) Scene.stage.objects[i]).setInt(3, 1);
                                return;
                            case 2:
                            case 3:
                                ((Actor) Scene.stage.objects[i]).setInt(3, 4);
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
            return;
        }
        if (eventID == 400) {
            if (Scene.hero.counter <= 0) {
                Scene.counters[3]++;
            }
            Scene.hero.counter = 155;
            coinDirty = true;
        } else if (eventID == 500) {
            Scene.setScene(9);
            Scene.transition = 16;
            Scene.approach = 0;
        }

    }
}
