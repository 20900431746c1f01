/*
 * Base for sprites drawn from a SpriteCache sheet: it tracks the current animation, frame and
 * tick, advances them inside draw, and gives per-frame hit boxes and event values. Positions are
 * fixed point with 8 fractional bits, and the screen position adds the offsets of every node along
 * the next chain. Flag bits: 1 flips horizontally, 2 flips vertically, 4 hides, 8 freezes the
 * animation, and 0x10 keeps the animation running while the game is suspended.
 */
package QuaviDex;

import javax.microedition.lcdui.Graphics;

class AnimatedSprite extends SpriteNode
{
	/**
	 * Holds four ints, eight shorts or sixteen bytes, and these views overlap: readShort(2) shares
	 * bytes with readInt(1).
	 */
	byte[] data;
	SpriteCache sheet;
	int pad;
	int speedX;
	int speedY;
	int animIndex;
	int frameIndex;
	int frameTick;

	AnimatedSprite()
	{
		data = new byte[16];
		sheet = null;
		speedX = 0;
		speedY = 0;
		animIndex = frameIndex = frameTick = 0;
	}

	/**
	 * Takes the position in pixels and adds the sprite to the level in front, since addObject gets
	 * false.
	 */
	AnimatedSprite(int sheetId, SpriteNode nextSprite, int posX, int posY, byte state)
	{
		data = new byte[16];
		speedX = 0;
		speedY = 0;
		sheet = SpriteCache.get(sheetId);
		this.state = state;
		setAnimation(0);
		next = nextSprite;
		this.posX = posX << 8;
		this.posY = posY << 8;
		GameCanvas.instance.level.addObject(this, false);
	}

	AnimatedSprite(int sheetId, SpriteNode nextSprite, int posX, int posY, boolean flipped)
	{
		data = new byte[16];
		speedX = 0;
		speedY = 0;
		sheet = SpriteCache.get(sheetId);
		state = 30;
		if(flipped)
			flags |= 1;
		setAnimation(0);
		next = nextSprite;
		this.posX = posX << 8;
		this.posY = posY << 8;
		GameCanvas.instance.level.addObject(this, false);
	}

	AnimatedSprite(int sheetId, SpriteNode nextSprite, int posX, int posY, byte state, boolean behind)
	{
		data = new byte[16];
		speedX = 0;
		speedY = 0;
		sheet = SpriteCache.get(sheetId);
		this.state = state;
		setAnimation(0);
		next = nextSprite;
		this.posX = posX << 8;
		this.posY = posY << 8;
		GameCanvas.instance.level.addObject(this, behind);
	}

	/**
	 * Unlike the other constructors, this one neither allocates data nor adds the sprite to the
	 * level.
	 */
	AnimatedSprite(int sheetId, SpriteNode nextSprite, int posX, int posY)
	{
		speedX = 0;
		speedY = 0;
		sheet = SpriteCache.get(sheetId);
		state = 30;
		setAnimation(0);
		next = nextSprite;
		this.posX = posX << 8;
		this.posY = posY << 8;
	}

	boolean loadSheet(int sheetId)
	{
		sheet = SpriteCache.get(sheetId);
		if(sheet == null)
			return false;
		else
		{
			setAnimation(0);
			return true;
		}
	}

	void draw(Graphics g)
	{
		if((flags & 4) == 0)
		{
			int x = posX >> 8;
			int y = posY >> 8;
			for(SpriteNode sprite = next; sprite != null; sprite = sprite.next)
			{
				x += sprite.posX >> 8;
				y += sprite.posY >> 8;
			}

			// Each step is four bytes: image index, duration in ticks, event tick and event
			// value. animations holds a frame count and a first entry for each animation. Image 5
			// gives frameData offset 30, at six bytes per image.
			int frame = (sheet.steps[0 + (sheet.animations[1 + animIndex * 2] + frameIndex)* 4] & 0xFF) * 6 & 0xFFF;
			sheet.draw(g, frame, x, y, flags);
		}

		if(GameCanvas.suspended && (flags & 0x10) == 0)
			return;

		if((flags & 8) != 0)
			return;

		// A step duration of 0 holds that frame indefinitely.
		if(sheet.steps[1 + (sheet.animations[1 + animIndex * 2] + frameIndex) * 4] == 0)
			return;

		// With duration 3 the tick reaches 1, 2 and 3 on successive draws, and at 3 the frame
		// advances. Each step therefore shows for duration draws, and after the last frame the
		// index wraps to 0.
		frameTick++;

		if((short)(sheet.steps[1 + (sheet.animations[1 + animIndex * 2] + frameIndex) * 4] & 0xFF) > frameTick)
			return;

		frameTick = 0;
		frameIndex++;

		if(sheet.animations[animIndex * 2] > frameIndex)
			return;

		frameIndex = 0;
	}

	/**
	 * Ignores out-of-range indices and a request for the current animation, so calling this every
	 * tick does not restart the animation.
	 */
	void setAnimation(int animation)
	{
		if(animation >= sheet.animations.length / 2)
			return;

		if(animation == animIndex)
			return;

		animIndex = animation;
		frameIndex = 0;
		frameTick = 0;
	}

	/**
	 * True on the final tick of the last frame, the one just before draw wraps. For a held frame
	 * (duration 0), reaching the last frame is enough.
	 */
	boolean isLastFrame()
	{
		if(frameIndex != sheet.animations[animIndex * 2] - 1)
			return false;

		if(sheet.steps[1 + (sheet.animations[1 + animIndex * 2] + frameIndex) * 4] == 0)
			return true;

		if(frameTick != ((short)(sheet.steps[1 + (sheet.animations[1 + animIndex * 2] + frameIndex) * 4] - 1) & 0xFF))
			return false;

		return true;
	}

	boolean isAnimation(int animId) {
		return animIndex == animId;
	}

	/**
	 * Returns the step's event value only while frameTick equals its event tick. It returns 255 at
	 * any other tick, or when the event tick itself is 255.
	 */
	short getFrameValue() {
		if(sheet.steps[2 + (sheet.animations[1 + animIndex * 2] + frameIndex) * 4] == 255)
			return 255;

		if(sheet.steps[2 + (sheet.animations[1 + animIndex * 2] + frameIndex) * 4] != frameTick)
			return 255;

		return (short)(sheet.steps[3 + (sheet.animations[1 + animIndex * 2] + frameIndex) * 4] & 0xFF);
	}

	/**
	 * Returns left, top, right and bottom in fixed point, reading frameData as width, height, x
	 * anchor and y anchor. With width 16 and anchor 4 at x 100, the unflipped box spans 96 to 112,
	 * and flipping mirrors it to 88 to 104.
	 */
	int[] getBounds() {
		int[] rect = new int[4];
		
		int frame = (sheet.steps[(sheet.animations[1 + animIndex * 2] + frameIndex) * 4] & 255) * 6 & 0xFFF;
		
		if((flags & 1) != 0) {
			rect[0] = posX + (sheet.frameData[frame + 2] << 8) - (sheet.frameData[frame] << 8);
			rect[2] = posX + (sheet.frameData[frame + 2] << 8);
		} else {
			rect[0] = posX - (sheet.frameData[frame + 2] << 8);
			rect[2] = posX - (sheet.frameData[frame + 2] << 8) + (sheet.frameData[frame] << 8);
		}
		
		if((flags & 2) != 0) {
			rect[1] = posY + (sheet.frameData[frame + 3] << 8) - (sheet.frameData[frame + 1] << 8);
			rect[3] = posY + (sheet.frameData[frame + 3] << 8);
		} else {
			rect[1] = posY - (sheet.frameData[frame + 3] << 8);
			rect[3] = posY - (sheet.frameData[frame + 3] << 8) + (sheet.frameData[frame + 1] << 8);
		}
		
		return rect;
	}

	// little-endian accessors into the per-object data block
	int readInt(int index) {
		return (data[index * 4 + 0] & 0xFF) 		|	
			   (data[index * 4 + 1] << 8  & 0xFF00) |
			   (data[index * 4 + 2] << 16 & 0xFF0000) |
			   (data[index * 4 + 3] << 24 & 0xFF000000);
	}

	short readShort(int index) {
		return (short)((data[index * 2] & 255) + (data[index * 2 + 1] << 8 & 0xFF00));
	}

	byte readByte(int index) {
		return data[index];
	}

	void writeInt(int index, int value) {
		data[index * 4 + 0] = (byte)(value & 0xFF);
		data[index * 4 + 1] = (byte)(value >> 8 & 0xFF);
		data[index * 4 + 2] = (byte)(value >> 16 & 0xFF);
		data[index * 4 + 3] = (byte)(value >> 24 & 0xFF);
	}

	void writeShort(int index, short value) {
		data[index * 2 + 0] = (byte)(value & 0xFF);
		data[index * 2 + 1] = (byte)(value >> 8 & 0xFF);
	}

	void writeByte(int index, byte value) {
		data[index] = value;
	}

	/**
	 * Makes a cheap range check first. It then requires the bounding box, in screen pixels after
	 * chain offsets, to overlap the 128 by 128 area starting at 0.
	 */
	boolean isVisible()
	{
		int offX = 0, offY = 0;
		
		for(SpriteNode sprite = next; sprite != null; sprite = sprite.next)
		{
			offX += sprite.posX >> 8;
			offY += sprite.posY >> 8;
		}
		
		if((posX >> 8) > 178 - offX) return false;
		if((posX >> 8) < -50 - offX) return false;
		if((posY >> 8) > 178 - offY) return false;
		if((posY >> 8) < -50 - offY) return false;
		
		int[] rect = getBounds();
		rect[0] = (rect[0] >> 8) + offX - 128;
		rect[1] = (rect[1] >> 8) + offY - 128;
		rect[2] = (rect[2] >> 8) + offX;
		rect[3] = (rect[3] >> 8) + offY;
		
		if(rect[0] > 0 || rect[1] > 0 || rect[2] < 0 || rect[3] < 0)
			return false;
		
		return true;
	}
}
