/*
 * A sprite-backed game object that keeps its position in 8.8 fixed point and draws an animation
 * from a SpriteSheet's sequence and frame tables. It also gives per-frame hitboxes, frame events
 * and a 16-byte variable store. Each render draws the current frame at the position summed along
 * the parent chain. It then advances the frame timer unless flag bits or the pause stop it.
 * Callers read atLastFrame and getFrameAction against that timer. getHitBox works in the object's
 * own fixed-point coordinates, and checkBounds turns it into view pixels.
 */
import javax.microedition.lcdui.Graphics;

class Actor extends GameObject {
	/**
	 * The getInt, getShort and getByte accessors and their setters all share this storage, and the
	 * views overlap: short slot 1 is bytes 2-3, which is also the upper half of int slot 0.
	 */
	byte[] vars = new byte[16];
	SpriteSheet sprite=null;

	int animTimer=0,moveTimer=0;           // animation and movement timers

	int sequence=0,frame=0,frameTick=0;     // current sequence, frame, and frame draw time

	Actor(){
		sprite=null;
		animTimer=0;
		moveTimer=0;
		sequence=0;
		frame=0;
		frameTick=0;
	}
	/**
	 * Pixel coordinates are stored shifted left by 8. SpriteSheet.find returns null for
	 * unregistered ids, and setSequence would then fail on the null sprite. setSequence(0) returns
	 * early here because sequence starts at 0.
	 */
	Actor(int _id, GameObject _parent, int _posX,int _posY, byte _state){
		sprite=SpriteSheet.find(_id);
		animTimer=0;
		moveTimer=0;
		state=_state; 
		setSequence(0);
		parent=_parent; 
		posX=_posX<<8; 
		posY=_posY<<8;
		Game.stage.addObject(this,false);
	}
	Actor(int _id, GameObject _parent, int _posX,int _posY, byte _state, boolean old){
		sprite=SpriteSheet.find(_id);
		animTimer=0;
		moveTimer=0;
		state=_state; 
		setSequence(0);
		parent=_parent; 
		posX=_posX<<8; 
		posY=_posY<<8;
		Game.stage.addObject(this,old);
	}

	void render(Graphics g){
		if((flags&4)==0){
			// Position is relative to the parent, so adding each ancestor's pixel position gives
			// the drawn coordinate.
			int x=posX>>8;
			int y=posY>>8;
			GameObject parentMonster = parent;
			while(parentMonster != null){
				x+=parentMonster.posX>>8;
				y+=parentMonster.posY>>8;
				parentMonster = parentMonster.parent;
			}
			// Each frame table entry has 4 bytes: image, duration, event tick and event value. The
			// image number times 4 is the byte offset of that image's width, height and anchors in
			// frameInfo.
			final int ascii = ((sprite.frameTable[(sprite.sequenceTable[sequence*2+1]+frame)*4]&0xFF)*4)&0x00000FFF;

			sprite.draw(g,ascii,x,y,flags, typeId);
		}                                  
		// While paused, the animation advances only if flag 0x10 is set; flag 8 freezes it in all
		// cases.
		if((Game.paused)&&((flags&0x10)==0)) return;
		if((flags&8)==0){
			short frameSpeed = sprite.frameTable[(sprite.sequenceTable[sequence*2+1]+frame)*4+1];
			// A duration of 0 holds the frame indefinitely.
			if(frameSpeed != 0){
				frameTick+=1;                                                                // add change to animation timer
				// With duration 3, frameTick goes 1, 2, 3 and resets at 3, so the frame lasts
				// three renders and frameTick stays within 0..2 between calls.
				if(((short)(sprite.frameTable[(sprite.sequenceTable[sequence*2+1]+frame)*4+1])&0x00FF)<=frameTick){                                            // end of tick?
					frameTick=0;                                                       // reset tick
					frame++;                                                // next frame
					// Wrapping to frame 0 makes every sequence loop, so callers detect the end
					// with atLastFrame.
					if(sprite.sequenceTable[sequence*2]<=frame) frame=0;                 // end of sequence?
				}               // reset sequence
			}
		}
	}                                                                                       // end render
	
	/**
	 * Asking for the current sequence keeps its progress, so callers can call this every tick
	 * without restarting the animation. Indices past the sheet's sequence count are ignored.
	 */
	final void setSequence(int sequenceTarget){
		if(sequenceTarget>=sprite.sequenceTable.length/2) return;
		if(sequenceTarget==sequence) return;                                                 // don't reset same sequence
		sequence=sequenceTarget;                                                            // set sequence
		frame=0;                                                                        // set beginning of new sequence
		frameTick=0;                                                                 // start at beginning of frame
	}
	/**
	 * True only on the sequence's final frame when frameTick equals duration minus 1, the last
	 * value it holds before render wraps it. A zero-duration final frame counts at once. Example:
	 * 4 frames of duration 3 give true at frame 3 with frameTick 2.
	 */
	final boolean atLastFrame(){
		final int lastFrame = sprite.frameTable[(sprite.sequenceTable[sequence*2+1]+frame)*4+1];
		final int lastTick = sprite.sequenceTable[sequence*2];
		if(frame != lastTick - 1){
			return false;
		}

		if(lastFrame == 0){
			return true;
		}
		if((frameTick)!=((short)(lastFrame-1)&0x00FF)) return false;                      // not at end of frame
		return true;
	}
	final boolean isSequence(int seq){
		return(sequence == seq? true : false);
	}      // check to see if the sequence is set to a particular value

	/**
	 * Returns the frame's event value (0..255) only while frameTick equals the frame's event tick;
	 * otherwise it returns 255, which callers treat as no action.
	 */
	final short getFrameAction(){
		final byte event = sprite.frameTable[(sprite.sequenceTable[sequence*2+1]+frame)*4+2];
		if(event == 255){
			return 255;
		}
		if(event !=  (frameTick)){
			return 255;
		}
		return (short)((sprite.frameTable[(sprite.sequenceTable[sequence*2+1]+frame)*4+3])&0xFF);
	}  // get result of event flag of current frame

	/**
	 * Returns {left, top, right, bottom} in the actor's own 8.8 coordinates, not summed with its
	 * parents. Unflipped, left is posX minus the anchor and right is left plus the width; flag 1
	 * mirrors the anchor. Example: width 16, anchor 4 and posX 100 px give 96..112 unflipped and
	 * 88..104 flipped.
	 */
	final int[] getHitBox(){
		int[] results=new int[4];                                                             // holder for hitbox results
		int ascii=((sprite.frameTable[(sprite.sequenceTable[sequence*2+1]+frame)*4]&0xFF)*4)&0x00000FFF;           // generate index to ASCII box

		if((flags&1)!=0){
                    results[0] = posX+(sprite.frameInfo[ascii+2]<<8)-(sprite.frameInfo[ascii+0]<<8);
                    results[2] = posX+(sprite.frameInfo[ascii+2]<<8);
		} else {
                    results[0] = posX-(sprite.frameInfo[ascii+2]<<8);
                    results[2] = (posX-(sprite.frameInfo[ascii+2]<<8))+(sprite.frameInfo[ascii+0]<<8);
		}
		// Flag 2 mirrors the box vertically in the same way, using the height and the y anchor.
		if((flags&2)!=0){
                   results[1] = (posY+(sprite.frameInfo[ascii+3]<<8))-(sprite.frameInfo[ascii+1]<<8);
                   results[3] = posY+(sprite.frameInfo[ascii+3]<<8);
		} else {
                   results[1] = posY-(sprite.frameInfo[ascii+3]<<8);
                   results[3] = (posY-(sprite.frameInfo[ascii+3]<<8))+(sprite.frameInfo[ascii+1]<<8);
		}
		return results;
	}




	/**
	 * Little-endian: int slot i is bytes 4i..4i+3, so only slots 0-3 exist. Each byte is masked so
	 * it doesn't sign-extend into the others.
	 */
	final int getInt(int index){
            return vars[(index*4)+0]&0x000000FF |
                   vars[(index*4)+1]<<8&0x0000FF00 |
                   vars[(index*4)+2]<<16&0x00FF0000 |
                   vars[(index*4)+3]<<24&0xFF000000;
	} 
        /**
         * Short slot i is bytes 2i and 2i+1, and the cast restores the sign.
         */
        final short getShort(int index){
            return (short)(vars[(index*2)+0]&0x000000FF|vars[(index*2)+1]<<8&0x0000FF00);
	}
        final byte getByte(int index){
            return vars[index];
	}
        

        final void setInt(int index, int value){
            vars[(index*4)+0]=(byte)(value&0x000000FF);
            vars[(index*4)+1]=(byte)(value>>8&0x000000FF);
            vars[(index*4)+2]=(byte)(value>>16&0x000000FF);
            vars[(index*4)+3]=(byte)(value>>24&0x000000FF);
	}
        
        final void setShort(int index, short value){
            vars[(index*2)+0]=(byte)(value&0x000000FF);
            vars[(index*2)+1]=(byte)(value>>8&0x000000FF);
        }

        final void setByte(int index, byte value){
            vars[index]=value;
        }





        // determine whether the object lies within the visible area
        // (with a wider margin for enemies of type 0x03000003 when asked)
        final boolean checkBounds(boolean rightAlignedSprite){

            // Rejects early on the summed pixel position before building the hitbox.
            int currentX = posX>>8;
            int currentY = posY>>8;
            GameObject parentMonster = parent;
            while(parentMonster != null){
                currentX+=parentMonster.posX>>8;
                currentY+=parentMonster.posY>>8;
                parentMonster = parentMonster.parent;
            }
            if(currentX >  192) return false;
            if(currentX <  -64) return false;
            if(currentY >  160) return false;
            if(currentY <  -64) return false;

            int[] combine=getHitBox();                                                            // set up test zone
            // Each edge is moved into pixels at the summed position, and the left and top edges
            // also subtract the 128x96 view size. So the tests below mean: left past 128, top past
            // 96, right before 0, bottom before 0. Example: a left edge at 150 gives 22 > 0, so
            // the actor is off view.
            combine[0]=(combine[0]>>8)-(posX>>8)+currentX-128;                                         // globalize hitbox coordinates
            combine[1]=(combine[1]>>8)-(posY>>8)+currentY-96;                                        // globalize hitbox coordinates
            combine[2]=(combine[2]>>8)-(posX>>8)+currentX;                                         // globalize hitbox coordinates
            combine[3]=(combine[3]>>8)-(posY>>8)+currentY;

            // This test allows 48 px horizontally and 16 px vertically beyond the view, so a left
            // edge at 150 (22 ≤ 48) still passes.
            if((rightAlignedSprite)&&(this.typeId == 0x03000003)){
                if((combine[0]> 48)||(combine[1]> 16)||(combine[2]< -48)||(combine[3]< -16)) return false;
            }
            else{
                if((combine[0]>0)||(combine[1]>0)||(combine[2]<0)||(combine[3]<0)) return false;
            }
            return true;
	}

}      // end class
