/*
 * Base scene node holding a fixed-point position, state, flags and a next link. Its update, draw
 * and enter/exit hooks do nothing by default.
 */
package QuaviDex;

import javax.microedition.lcdui.Graphics;

public class SpriteNode
{
	int posX = 0;
	int posY = 0;
	int zOrder = 0;
	byte state;
	int flags;
	SpriteNode next = null;

	SpriteNode() {}

	void update() {}

	void draw(Graphics g) {}

	void onEnter() {}

	void onExit() {}

	/**
	 * Copies length bytes from src, starting at offset, into dest starting at index 0.
	 */
	static void copyBytes(byte[] dest, byte[] src, int length, int offset)
	{
		for(int i = 0; i < length; ++i)
			dest[i] = (byte)(src[i + offset] & 255);
	}

	static void readShorts(short[] dest, byte[] src, int length, int offset)
	{
		for(int i = 0; i < length; ++i)
			dest[i] = (short)((src[i * 2 + offset] & 255) + (src[i * 2 + 1 + offset] << 8 & 0xFF00));
	}

	boolean isVisible() {
		return true;
	}
}
