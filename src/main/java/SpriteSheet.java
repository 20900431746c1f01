/*
 * Holds one sprite set loaded from a little-endian byte stream. The set has a palette, 4-bit pixel
 * data, size and anchor bytes for each image, and the sequence and frame tables that Actor reads.
 * load fills every table in one pass and must run before draw. draw unpacks one image through the
 * palette into a shared buffer and hands it to Nokia's DirectGraphics. Sheets are found by id
 * through a static registry offset by baseId.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

class SpriteSheet{
	/**
	 * frameInfo has 4 bytes per image: width, height, x anchor, y anchor. frameTable has 4 bytes
	 * per frame: image, duration, event tick, event value. sequenceTable has 2 shorts per
	 * sequence: frame count and first frame index.
	 */
	byte[] frameInfo=null,frameTable=null;
	short[] sequenceTable=null;
	/**
	 * This buffer is shared by every sheet and holds 1600 pixels; an image's pixel count, rounded
	 * up to even, must fit in it.
	 */
	static private short[] drawPixels=new short[32*50];
	short[] palette;                        // sprite palette
	byte[] pixelData=null;;       
	int dataSize;
	/**
	 * The byte offset of each image's data within pixelData.
	 */
	int pixelOffsets[]=null;;     
        
        static SpriteSheet registry[];
        static int count;
        static int baseId;
        
	SpriteSheet(){
		pixelData=null;
		frameInfo=null;
		sequenceTable=null;
		pixelOffsets=null;
		frameTable=null;
	}
        
	/**
	 * Fields are read in this order: a 4-byte pixel data size, a 2-byte palette count with 2-byte
	 * entries, the pixel data, and a 2-byte image count with 4 bytes per image. After that come a
	 * 2-byte sequence count and a 2-byte total frame count, then for each sequence a 1-byte frame
	 * count and 4 bytes per frame. Always returns true.
	 */
	final boolean load(byte[] data,int offset){                                                    // read in sprite from SpriteSheet file
                int at       = 0;
                int total    = 0;
		int p=0;
                
                // read image data size
                dataSize = data[offset++] & 0xFF;
                dataSize+= (data[offset++] & 0xFF) << 8;
                dataSize+= (data[offset++] & 0xFF) << 16;
                dataSize+= (data[offset++] & 0xFF) << 24;
                
		int paletteSize=(data[offset+1]&0xFF)*256+(data[offset+0]&0xFF); 	// read palette entry total
                offset+=2;
		palette=new short[paletteSize];                               		// create palette
                
                // create palette
		for(p=0;p<paletteSize;p++){ 
                    palette[p]=(short)((data[offset+1]&0xFF)*256+(data[offset+0]&0xFF));
                    offset+=2;
		}                      
		
                pixelData=new byte[dataSize]; 
                System.arraycopy(data, offset, pixelData, 0, dataSize);
                offset+=dataSize;
                System.gc();
		
		short frameTotal=(short)((data[offset+0]&0xFF)+(data[offset+1]&0xFF)*256);
                offset+=2;

                frameInfo=new byte[frameTotal*4];
                pixelOffsets=new int[frameTotal];
		
                total 		= 0;
                at 		= 0;

                System.arraycopy(data, offset, frameInfo, 0, frameInfo.length);
                offset+=frameInfo.length;
                		
                // Images pack two pixels per byte, with odd counts padded. Example: a 5x3 image
                // takes (15 + 1) / 2 = 8 bytes, so the next image starts 8 bytes later.
                for(p=0;p<frameTotal;p++){
			pixelOffsets[p]=total;
                        at   	= frameInfo[p*4]&0xFF;
                        at	*=(frameInfo[(p*4)+1]&0xFF);
			if((at&1)!=0) at++;
			total+=at>>1;	
		}
		short actionTotal=(short)((data[offset+0]&0xFF)+(data[offset+1]&0xFF)*256); 	// read in sequence total
                offset+=2;
		sequenceTable=new short[actionTotal*2];
		
		short frameCount=(short)((data[offset+0]&0xFF)+(data[offset+1]&0xFF)*256); 	// read in frame table total
                offset+=2;
		frameTable=new byte[frameCount*4];
		short frameIndex=0;
		
		
		for(p=0;p<actionTotal;p++){
                    
                    sequenceTable[(p*2)+0]=(short)(data[offset++]&0xFF);				// frameTotal for this action
                    // The frames of all sequences are stored back to back, so the header's frame
                    // total must cover the sum of the per-sequence counts.
                    sequenceTable[(p*2)+1]=frameIndex;                      // absolute starting framePtr for this action

                    for(short fi=0;fi<sequenceTable[p*2];fi++){
                        
                        frameTable[(frameIndex*4)+0]=(byte)(data[offset]&0xFF);                // imageNumber
                        frameTable[(frameIndex*4)+1]=(byte)(data[offset+1]&0xFF);              // count
                        frameTable[(frameIndex*4)+2]=(byte)(data[offset+2]&0xFF);              // event
                        frameTable[(frameIndex*4)+3]=(byte)(data[offset+3]&0xFF);              // value
                        offset+=4;

                        // Durations are divided by 6 and rounded up, so 13 becomes (13 + 5) / 6 =
                        // 3 ticks. A duration of 0 stays 0, which Actor treats as a held frame.
                        frameTable[(frameIndex*4)+1]=(byte) (((frameTable[(frameIndex*4)+1]&0xFF)+5)/6);
                        frameIndex++;
                    }
		}                             
		System.gc();                                                                // regain memory
                return true;
	}


        
	/**
	 * imageNum is the image's byte offset in frameInfo (image index times 4), which is why it is
	 * shifted right by 2 to index pixelOffsets.
	 */
	final void draw(Graphics g,int imageNum,int x,int y,int flip, int palette){
            int at    = pixelOffsets[imageNum>>2];
	    int width;

            // When flipped, the anchor is measured from the right edge, so the image mirrors
            // around the same point.
            x=x-(((flip&1)==1)?frameInfo[imageNum+0]-frameInfo[imageNum+2]:frameInfo[imageNum+2]);   // set offsets
            y=y-frameInfo[imageNum+3];
            int w=frameInfo[imageNum+0]&0xFF;
            int h=frameInfo[imageNum+1]&0xFF;

	    // Skips images that lie entirely outside the 128x96 view.
	    if((x+w < 0)||(y+h < 0)||(x >= 128)||(y >= 96)) return;					// cull test
            if(w<=0 || h<=0) return;
	    width	 = w*h;                                                                                 // get width of sprite bytes
	    if((width&1)!=0) width++;                                                                       // align?
	    width>>=1;                                                                                      // two pixels per byte

	    
            int p=0;
            // The high nibble is the left pixel of each pair, and each nibble indexes the palette.
            for(int c=0; c<width; c++){ 						// draw at specified position		
                drawPixels[p++]=(short)this.palette[(pixelData[c+at]&240)>>4];
                drawPixels[p++]=(short)this.palette[pixelData[c+at]&15];
            }                                                                                               // end sprite
            // Format 4444 is DirectGraphics' 16-bit ARGB 4444 layout, which the palette entries
            // must follow.
            DirectUtils.getDirectGraphics(g).drawPixels(drawPixels, true, 0, w, x, y, w, h, (flip&1)==1? 8192 : 0, 4444);
	}
        
        /**
         * Ids outside baseId..baseId+count-1 give null.
         */
        static final SpriteSheet find(int id){
            int index=id-baseId;
            if((index<0)||(index>=count)) return null;
            return registry[index];
        }
}                                                                                       // end class
