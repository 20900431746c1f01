class Zone extends GameObject {
	boolean active=false,oneShot=false;
	Actor actor;                            // actor to check bounds for
	int requiredCount,triggerCount;           	    // count=kills/bangs/etc. that must be made to unlock goal
	int stageId,endX,endY;                  // stage data
	String message;                         // message temp buffer
	boolean repeat;                           // should area be reset after use?

	Zone(GameObject _parent,Actor _actor,int _x, int _y, int _ex, int _ey, int _count, int _required){
		oneShot=true;                                                             // make activatable / non-destructive
		parent=_parent;
		actor=_actor;
		posX=_x<<8; posY=_y<<8; endX=_ex<<8; endY=_ey<<8;                                  // make hitbox
		triggerCount=_count; requiredCount=_required;                                // set count
		state=26;                                                            // do nothing
		((Stage)parent).addObject(this,false);                                   // insert into object list
	}
	Zone(GameObject _parent,Actor _actor,int _x, int _y, int _ex, int _ey, int _stage, boolean _repeat, String _message){
		parent=_parent;
		actor=_actor;
		posX=_x<<8; posY=_y<<8; endX=_ex<<8; endY=_ey<<8;                                  // make hitbox
		stageId=_stage;                                                              // set stage data
		repeat=_repeat;                                                            // set delete mode
		message=_message;
		state=26;                                                            // do nothing
		((Stage)parent).addObject(this,false);                                   // insert into object list
	}
	final void update(){
		int[] combine=new int[4];
		final int[] actorBox=(actor.getHitBox());
		combine[0]=(actorBox[0]>posX)?actorBox[0]:posX;                               // combine hitboxes for reach test
		combine[1]=(actorBox[1]>posY)?actorBox[1]:posY;
		combine[2]=(actorBox[2]<endX)?actorBox[2]:endX;
		combine[3]=(actorBox[3]<endY)?actorBox[3]:endY;
		if((combine[0]<=combine[2])&&(combine[1]<=combine[3])){                // if actor touches event...
			if(oneShot){
				if(active) return;                         // abort if already hit
				active=true;                            // make active
				((Stage)parent).limitX=triggerCount<<8;
				((Stage)parent).limitY=requiredCount<<8;
				((Stage)parent).savedFlags = actor.flags;                                         // save bitflags
				((Stage)parent).savedStage = Game.currentStage;
				for(int c=0; c<6; c++){
					Game.savedStats[c]=Game.stats[c];
				}
                                
				int index=0,mod=0;                         // save spawner data
				for(int c=0; c<64; c++){                     // scan for spawners
					if((Game.stage.objects[c] != null)&&(Game.stage.objects[c].typeId== 0x02000000)){
						Actor s=(Actor) Game.stage.objects[c];
						Game.stage.spawnTable[index*2+0]=(short) s.getInt(2);
						Game.stage.spawnTable[index*2+1]=(short) (s.posY>>8);
						index++;
					}
				}
			} else {
				int goal=stageId;                                     // grab goal
				if((goal==500)&&(Game.hero.health<=0)) return;                          // goal 500 is skipped while the hero has no health
				if((goal!= 800)&&(repeat)) Game.stage.removeObject(this);               // delete zone if necessary
				Game.message=message;                                           // prepare status message
				Game.stage.loadStage(goal);                                // set up goal
			}
		} else active=false;
	}
}
