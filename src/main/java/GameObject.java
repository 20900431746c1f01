import javax.microedition.lcdui.Graphics;

public class GameObject {
	int posX=0,posY=0;                      // position
	int typeId =0;                         // id: body part, object tag, etc.
	byte state;                          // current state
	int flags;                           // flags for drawing modes, etc.

	GameObject parent=null;                 // parent object
        
	GameObject(){
	}
        
	void update(){}
        
	void render(Graphics g){
	}
        
	void reset(){};
        
	boolean checkBounds(boolean scoot){
		return true;
	}
}
