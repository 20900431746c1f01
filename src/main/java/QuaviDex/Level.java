/*
 * Builds and runs one level. The constructor loads the level's images and tilemap, then turns a
 * text table of entity records into game objects through loadEntities, which also places the agent
 * and restores kept checkpoint state. Each frame, update and draw visit the first 64 slots of
 * objects, handling only those that are visible, flagged 0x20, or the agent. After the objects,
 * draw paints the alarm bar and the lives HUD. onTrigger maps numeric event ids onto doors,
 * elevators, the alarm, objectives and the end-of-mission screen. runCutscene plays a scripted
 * scene chosen by sceneType and a tick count.
 */
package QuaviDex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Level extends Level2
{
	/**
	 * X offset of the moving 10-pixel window in the lives HUD; draw advances it by 2 on each call.
	 */
	byte   sweepX;
	byte sceneType;
	/**
	 * startX and startY hold a kept start position in the agent's units, or -1 when unset. While
	 * either is set, loadEntities restores savedFlags, savedCounters and savedObjectives instead
	 * of starting fresh.
	 */
	int startX,startY,savedFlags;
	short[] elevatorSlots,doorSlots,savedCounters;
	boolean [] savedObjectives;
	static short[] counters;
	Image barImage,hudImage;
	/**
	 * Set to 31 at the start of the constructor and to 0 once loadEntities finishes.
	 */
	int sceneTimer;
	Level(int lvlNum)
	{
		// sceneType holds the level number; it picks the background below and the script in
		// runCutscene.
		sceneType = (byte)lvlNum;
		// Set before any entity is built, because onTrigger and other code reach the level through
		// GameCanvas.instance.level.
		GameCanvas.instance.level = this;
		// counters is static, so every Level shares it; each new level replaces it with a fresh
		// array of six zeros.
		counters  = new short[6];
		startX = -1;
		startY = -1;

		elevatorSlots = new short[12];
		doorSlots = new short[12];
		savedCounters = new short[6];
		savedObjectives = new boolean[3];

		int i;
		for(i = 0; i < 12; i++)
			elevatorSlots[i] = -1;
		// Six (id, state) pairs, where id -1 marks an unused pair. A nonzero state makes the door
		// with the same id start open.
		for(i = 0; i < 6; i++)
		{
			doorSlots[i*2+0] = -1;
			doorSlots[i*2+1] = 0;
		}
		sweepX = 0;

		// The agent is not built here but taken from GameCanvas. It is linked to this level and
		// entered before any map data loads.
		GameCanvas.instance.agent.next = this;
		GameCanvas.instance.agent.onEnter();
		sceneTimer = 31;
		cutsceneActors = null;

		// A missing tileset image is ignored and leaves tileset as it was.
		try{ tileset = Image.createImage("/l"+lvlNum+".png"); }catch(Exception e){} 		

		try
		{
			// Levels 3 and 4 share one backdrop, and other numbers load none here. A failed load
			// sets background to null.
			switch(lvlNum)
			{
				case 3:
				case 4:background = Image.createImage("/l3s.png");break;
				case 5:background = Image.createImage("/l5s.png");break;
				default:
			}
		}catch(Exception e){ background = null; }

		byte[] data;
		// Jar entries are indexed per level: level n reads its tilemap from entry n-1 and its
		// entity text from entry n+5, so level 3 uses entries 2 and 8.
		byte[] lvldat = GameCanvas.readEntry(0 + lvlNum-1);//open jar entry containing the tilemap for the level

		load(lvldat);
		// A nonzero tile keeps its bits above the low six and gets 0x28 in those six bits, or
		// becomes 0 when those bits were already zero. For example, 0x41 becomes 0x68 and 0x40
		// becomes 0.
		for(i = 0; i < tileCount; i++)
		{
			if(tileIds[i] != 0)
			{
				if((tileIds[i]&0x3F) != 0)
				{
					tileIds[i] &= ~0x3F;
					tileIds[i] |= 0x28;
				}
				else
					tileIds[i] = 0;
			}
		}


		data = GameCanvas.readEntry(0+6+lvlNum-1);
		levelData = "";
		// Each byte becomes one char of levelData, which the line readers below scan record by
		// record.
		for(i = 0; i < data.length; i++)levelData+=(char)data[i];

		hudImage = null;

		barImage = null;
		data = null;
		System.gc();
		// These are zeroed before loadEntities, which copies savedCounters into counters only when
		// a start position is kept.
		for(i = 0; i < counters.length; i++)
		{
			counters[i] = 0;
			savedCounters[i] = 0;
		}

		loadEntities(0);

		// animOffset keeps the level number; onTrigger uses it to index the briefing table and to
		// pick the next mission.
		GameCanvas.instance.animOffset = lvlNum;
	}

	/**
	 * Gives each object in objects its own onExit before clearing its slot. It then drops the
	 * images, map arrays and entity text and requests a collection.
	 */
	void onExit()
	{
		if(objects!= null)
		{
			for(int i = 0; i < objects.length ; i++)
			{
				if(objects[i] != null)objects[i].onExit();
				objects[i] = null;
			}
			objects = null;
		}
		if(tileIds != null)
			tileIds = null;
		if(tileMap != null)
			tileMap = null;
		if(barImage != null)
			barImage = null;
		if(hudImage != null)
			hudImage = null;

		if(tileset != null)
			tileset = null;
		if(buffer != null)
			buffer = null;

		if(levelData != null)
			levelData = null;
		if(background != null)
			background = null;

		System.gc();
	}
	/**
	 * Entity table text: one record per line, holding eight integers separated by spaces or tabs.
	 * Lines starting with ';' are passed over by the readers below.
	 */
	String levelData;
	/**
	 * Keeps the index passed to loadEntities; the constructor passes 0.
	 */
	int spawnIndex;

	/**
	 * Draws the map through Level2, then the active objects, then the HUD. It also counts the
	 * alarm down by one per call, so an alarm of 155 set by onTrigger lasts 155 draw calls.
	 */
	void draw(Graphics g)
	{
		int i,j;
		super.draw(g);
		// Only the first 64 slots are scanned, so objects must have at least 64 entries. Flag 0x20
		// keeps an object drawn even when isVisible is false.
		for(j = 0,i = 0; i < 64; i++)
			if(objects[i] != null && (objects[i].isVisible() || (objects[i].flags&0x20) != 0 || objects[i]==GameCanvas.instance.agent))objects[i].draw(g);
		
		GameCanvas.instance.agent.alarmTimer--;
		if(GameCanvas.instance.agent.alarmTimer <0)GameCanvas.instance.agent.alarmTimer = 0;

		g.setClip(0,0,120,160);
		
		// The HUD box is 30 by 15 at y 136. Drawing barImage at y 136 shows its rows 0 to 14, and
		// drawing it at y 121 shows rows 15 to 29, so the clip picks one of two strips.
		if(GameCanvas.instance.agent.alarmTimer == 0)
		{
			g.setClip(53,136,30,15);
			g.drawImage(barImage,53,136,0);
		}
		else
		{
			g.setClip(53,136,30,6);
			// The top six rows show the second strip when frameCounter%4 is 0, 1 or 2 and the
			// first strip when it is 3, which makes them blink.
			if((GameCanvas.instance.frameCounter%4) <= 2)
				g.drawImage(barImage,53,121,0);
			else
				g.drawImage(barImage,53,136,0);
			// The lower seven rows get the first strip in full, then the second strip over a width
			// that grows with alarmTimer.
			g.setClip(53,144,30,7);
			g.drawImage(barImage,53,136,0);
			// Fill width follows alarmTimer: 155 gives 31, 77 gives 15, and 1 gives 1.
			g.setClip(53,144,(GameCanvas.instance.agent.alarmTimer*30/155)+1,7);
			g.drawImage(barImage,53,121,0);
		}
		// The lives area is a 32 by 10 fill, then a 10-pixel window at sweepX that clipRect
		// intersects with the box. hudImage is shifted up 10 pixels per life, so 0 lives shows
		// image rows 29 to 38, 1 life rows 19 to 28, and 2 lives rows 9 to 18.
		g.setClip(11,138,33,10);
		g.setColor(4409911);
		g.fillRect(11,138,32,10);
		g.clipRect(sweepX,138,10,10);
		g.drawImage(hudImage,10,109+10*GameCanvas.instance.agent.lives,0);
		// sweepX is drawn at the even values 0 to 44. It reaches 46 only to be reset to 0 at once.
		sweepX += 2;
		if(sweepX>44)sweepX = 0;
	}
	// returns the first line that is neither blank nor a ';' comment
	String nextDataLine(String data)
	{
		int pos  = 0,i = 0,prev = 0;
		boolean found = false,eof = false;
		if(data == "")return "";
		do
		{
			pos = data.indexOf('\n',prev);
			i = prev;
			if(pos == -1)
			{
				pos = data.length();
				eof = true;
			}
			else
			{
				prev = pos+1;
			}
			// Leading spaces and tabs are skipped before the ';' test, so an indented comment line
			// is still passed over and the result starts at its first other character.
			while(i < pos && (data.charAt(i) == ' ' || data.charAt(i) == '\t')){i++;}
			if(i < pos && data.charAt(i) != ';')
			{
				found = true;
				break;
			}			
		}while(found == false && eof == false);
		if(found == false)return "";
		// The returned line ends just before its newline; the last line counts even without one.
		return data.substring(i, pos);
	}
	/**
	 * Drops leading lines that begin with ';' and then the first line that does not, and returns
	 * the text after it. It returns "" when no newline remains or the newline is the last
	 * character. For example, "1 2\n" gives "" and "1 2\n3 4" gives "3 4".
	 */
	String restAfterLine(String data)
	{
		int pos  = 0,i = 0;
		boolean found = false;
		data.trim();
		if(data == "")return "";
		do
		{
			i = data.indexOf('\n');
			if(i == -1 || data.length()-i <= 1)return "";
			String line = data.substring(0,i);
			data = data.substring(i+1, data.length());
			line.trim();
			
			if(line.charAt(0) != ';')found = true;

		}while(found == false);

		return data;
	}
	/**
	 * Parses the leading token, up to the first space, tab or newline, as a decimal int. An empty
	 * or non-numeric token gives 0, and "12 5" gives 12. Parsing starts at the first character, so
	 * text that begins with a separator yields 0.
	 */
	int parseFirstInt(String str)
	{
		int pos = 0,i = 0;
		str.trim();
		if(str == "")return 0;
		for(i = 0; i < str.length(); i++)
			if(str.charAt(i) != ' ' && str.charAt(i) != '\t' && str.charAt(i) != '\n')continue;
			else break;
		pos = 0;

		String num = str.substring(pos,i);
		try
		{
			pos = Integer.parseInt(num);
		}
		catch(Exception e){pos = 0;}
		return pos;
	}
	/**
	 * Trims the text and returns everything after its first space or tab, or "" when a newline or
	 * the end comes first; "3 10 20" gives "10 20". The result is not trimmed, so fields must be
	 * split by a single space or tab, or the next parseFirstInt reads 0.
	 */
	String restAfterToken(String str)
	{
		char ch;
		int  pos = 0,i = 0;
		str = str.trim();
		do
		{
			try{ch = str.charAt(i);}
			catch (Exception E){return "";}
			if(ch == '\t' || ch == ' '){ return str.substring(i+1,str.length());}
			else if(ch == '\n')return "";
			i++;
		}while(true);
	}

	/**
	 * Rebuilds objects from levelData. values[0] is the record type, values[1] to values[6] are
	 * its parameters, and values[7] is the highest difficulty at which the record is kept. After
	 * the loop it loads the HUD images and scrolls to the agent.
	 */
	void loadEntities(int index)
	{
		int index2;
		String data;
		String rest,tmp;
		int[] values;
		values = new int[8];
		data = rest = levelData;
		onEnter();
		// The first record and the remaining text are split before the loop; each pass then takes
		// the next record from rest in the same way.
		data = nextDataLine(data);
		tmp = restAfterLine(rest);
		rest = tmp;

		while(data != "")
		{
			// Each field is read by cutting the first token off the text, so values[1] to
			// values[7] come from the second to eighth tokens. A short line leaves the missing
			// fields at 0.
			values[0] = parseFirstInt(data);
			tmp = restAfterToken(data);
			values[1] = parseFirstInt(tmp);
			data = tmp;
			tmp = restAfterToken(data);
			values[2] = parseFirstInt(tmp);
			data = tmp;
			tmp = restAfterToken(data);
			values[3] = parseFirstInt(tmp);
			data = tmp;
			tmp = restAfterToken(data);
			values[4] = parseFirstInt(tmp);
			data = tmp;
			tmp = restAfterToken(data);
			values[5] = parseFirstInt(tmp);
			data = tmp;
			tmp = restAfterToken(data);
			values[6] = parseFirstInt(tmp);
			data = tmp;
			tmp = restAfterToken(data);
			values[7] = parseFirstInt(tmp);
			tmp = restAfterToken(tmp);

			// entities above the current difficulty are skipped
			if(values[7] > GameCanvas.instance.difficulty)values[0] = -1;


			// These resets run for every record. objectiveDone ends up all false on a fresh start.
			// When a start is kept, objectiveDone is copied from savedObjectives and counters 0 to
			// 3 from savedCounters; counters 4 and 5 are not restored here.
			for(index2 = 0; index2 < 3; index2++)
			{
				GameCanvas.instance.objectiveDone[index2] = false;
			}
			if(startX != -1 || startY != -1)
			{
				for(index2 = 0; index2 < 4; index2++)
					counters[index2] = savedCounters[index2];
				for(index2 = 0; index2 < 3; index2++)
					GameCanvas.instance.objectiveDone[index2] = savedObjectives[index2];
			}

			// A type of -1, set above for records over the difficulty, matches no case, so the
			// record builds nothing.
			switch(values[0])
			{
				case 0:
				// Type 0 places the agent, but only when x or y is nonzero.
				if(values[1] != 0 || values[2] != 0)
				{
					boolean restart = startX != -1 || startY != -1;
					if(startX == -1 && startY == -1)
					{
						// Record coordinates are shifted left by 8, so x 10 becomes 2560. Once a
						// start is kept, later loads reuse it instead of the record until
						// onTrigger(500) clears it.
						startX = values[1]<<8;
						startY = values[2]<<8;
					}
					GameCanvas.instance.agent.posX = startX;
					GameCanvas.instance.agent.posY = startY;
					GameCanvas.instance.agent.anchorY = startY;
					addObject(GameCanvas.instance.agent,false);
					if(values[3] != 0)GameCanvas.instance.agent.flags |= 1;
					// On a restart, savedFlags replaces the whole flags value, including the bit
					// just set from values[3].
					if(restart)
						GameCanvas.instance.agent.flags = savedFlags;
				}
				break;
				// Each constructor gets the level as an argument, and its result is not kept here.
				// Types 1 and 5 build the same class with first argument 11 or 12, and the last
				// parameter becomes a boolean.
				case 1:new Guard(11,this,values[1],values[2],values[3],values[4],values[5],values[6] != 0);break;
				case 2:new GuardSprite(13,this,values[1],values[2],values[3],values[4]);break;
				// Type 3 builds a GuardAi and passes it, not the level, to the AnimatedSprite
				// constructor.
				case 3:new AnimatedSprite(4,new GuardAi(4,this,values[1],values[2],values[3],values[4],values[5]),0,0,(byte)(31),true);break;
				case 4:
				// values[3] is the door id, matching the 100 to 199 range onTrigger uses for
				// doors. startsOpen stays as the constructor left it unless a doorSlots pair has
				// the same id.
				PusherActor door = new PusherActor(5,this,values[1],values[2],values[3]);
				// With several pairs for one id, the last match decides startsOpen.
				if(values[3] >= 100 && values[3] <= 199)
				{
					for(index2 = 0; index2 <doorSlots.length/2; index2 ++)
					{
						if(doorSlots[index2*2+0] == values[3])
							door.startsOpen = doorSlots[index2*2+1] != 0;
					}
				}
				door = null;
				break;
				case 5:new Guard(12,this,values[1],values[2],values[3],values[4],values[5],values[6] != 0);break;
				case 6:new Character(2,this,values[1],values[2],(byte)(31));break;
				case 7:new Mover(1,this,values[1],values[2],(byte)(31));break;
				case 8:new AlertSprite(3,this,values[1],values[2],(byte)(31));break;
				case 9:new Marker(7,this,values[1],values[2],values[3]);break;
				case 10:new Trigger(this,GameCanvas.instance.agent,values[1],values[2],values[3],values[4],values[5],true);break;
				case 13:new TriggerZone(this,GameCanvas.instance.agent,values[1],values[2],values[3],values[4],values[5],values[6]);break;
				case 14:new PusherActor(14,this,values[1],values[2],values[3]);break;
				case 15:new GuardAi(17,this,values[1],values[2],values[3],values[4],values[5]);break;
				case 16:new SpawnerActor(15,this,values[1],values[2],values[3],values[4],values[5]);break;
				case 17:new EnemyPatrol(16,this,values[1],values[2],values[3],values[4]);break;
				case 18:new AnimatedSprite(18,this,values[1],values[2],(byte)31);break;
				// Type 19 is skipped when values[4] is 501 to 503 and that objective is already
				// done; for example, 502 checks objectiveDone[1]. Any other values[4] always
				// builds the target.
				case 19:if(values[4]-501 >= 0 && values[4]-501 < GameCanvas.instance.objectiveDone.length)
						if(GameCanvas.instance.objectiveDone[values[4]-501])break;
						new TargetSprite(19,this,values[1],values[2],values[3],values[4]);break;
			}

			try
			{
				// Any exception while splitting the next record ends the loop by setting data to
				// "".
				data = nextDataLine(rest);
				tmp = restAfterLine(rest);
				rest = tmp;
			}catch(Exception e){data = "";}
		}
		if(barImage != null)barImage = null;
		// The HUD images load only after the entities; a failed load leaves them null.
		try{ barImage = Image.createImage("/a.png"); }catch(Exception e){}

		if(hudImage != null)hudImage = null;
		try{hudImage = Image.createImage("/l.png");}catch(Exception ex){}
		spawnIndex = index;
		sceneTimer = 0;
		// Each coordinate is offset, then rounded down to a multiple of 32768. With posX 40000,
		// 40512 rounds to 32768, so the view x is -32768; with posY 50000, 45904 also rounds to
		// 32768.
		scroll(-((GameCanvas.instance.agent.posX+512)&(~0x7FFF)),-((GameCanvas.instance.agent.posY-4096)&(~0x7FFF)));
	}

	/**
	 * Dispatches an event id by range. Doors and elevators are found by scanning the first 64
	 * objects for a zOrder tag and comparing a stored id, and only the first match is changed.
	 */
	void onTrigger(int id)
	{
		int i;
		if(id >= 100 && id <= 199)
		{
			for(i = 0; i < 64; i++)
			{
				// Doors carry zOrder 0x1000001 and their id in slot 0. The cast needs every object
				// with that tag to be a PusherActor. The match gets state 1 in slot 3 and flag
				// 0x20, so draw and update keep handling it while out of view.
				if(GameCanvas.instance.level.objects[i] != null && GameCanvas.instance.level.objects[i].zOrder == 0x1000001)
				{
					AnimatedSprite sprite = (AnimatedSprite)GameCanvas.instance.level.objects[i];
					int eventId = sprite.readInt(0);
					if(eventId == id)
					{
						sprite.writeInt(3,1);
						GameCanvas.instance.selectedDoor = (PusherActor)sprite;
						sprite.flags |= 0x20;
						return;
					}
				}
			}
		}
		else if(id == 200 && id <= 299)
		{

		}
		else if(id >= 300 && id <= 399)
		{
			// Same scheme for elevators: zOrder 0x2000000, id in slot 2. State 0 or 5 becomes 1,
			// state 2 or 3 becomes 4, and other states stay as they are.
			for(i = 0; i < 64; i++)
			{
				if(GameCanvas.instance.level.objects[i] != null && GameCanvas.instance.level.objects[i].zOrder == 0x2000000)
				{
					AnimatedSprite sprite = (AnimatedSprite)GameCanvas.instance.level.objects[i];
					int eventId = sprite.readInt(2);
					if(eventId == id)
					{
						GameCanvas.instance.selectedElevator = (GuardAi)sprite;
						sprite.flags |= 0x20;
						switch(sprite.readInt(3))
						{
							case 0:
							case 5:sprite.writeInt(3,1);break;
							case 2:
							case 3:sprite.writeInt(3,4);break;
						}
						return;
					}
				}
			}
		}
		else if(id == 400)
		{
			// 155 fills the alarm bar in draw, which counts it down by one per call; counters[3]
			// counts how many times id 400 fired.
			GameCanvas.instance.agent.alarmTimer = 155;
			counters[3]++;
		}
		else if(id == 500)
		{
			// The mission ends only when all three objectives are done. It stores the next level
			// number, switches to screen 10, and clears the kept start so the next Level uses its
			// spawn record.
			if(GameCanvas.instance.objectiveDone[0] && GameCanvas.instance.objectiveDone[1] && GameCanvas.instance.objectiveDone[2])
			{
				GameCanvas.instance.selectedMission =GameCanvas.instance.animOffset+1;
				GameCanvas.instance.stateTimer = 0;
				GameCanvas.screen = 10;
				startX = -1;
				startY = -1;
			}
		}
		else if(id == 501)
		{
			// Each objective fires once; a repeat of the id returns before anything changes.
			if(GameCanvas.instance.objectiveDone[0])return;
			GameCanvas.instance.objectiveDone[0] = true;

			// Eight entries per level, with the objective lines at offsets 2, 3 and 4. For
			// example, level 2 with id 502 reads index 11. animOffset must lie between 1 and 6.
			String[] briefing = {"USA 2:04AM","Ministry's Sewers","[  ] Meet contact","[  ] Reach Parking","","Consider the ","job done. ","Over !","USA 2:22AM","Ministry's Parking","[  ] Steal a pass","[  ] Enter the building","","Almost too","easy !","","G.Rep 6:56PM","Caspian Oil Refinery","[  ] Meet  Wilkes","[  ] Reach platform","","Serious task,","this time !","","G.Rep 7:24PM","Platform Section","[  ] Hack Computer","[  ] Escape","","I've got","a bad feeling","about this one...","Siberia 5:49AM","Severonickel Site ","[  ] Recover Computer","[  ] Find the lab","","Lock and ","loaded ! Over!","","Siberia 6:22AM","Secret Lab","[  ] Recover Suitcase","[  ] Copy Hard Drive","[  ] Escape","Bullets and ","shadows are","my only friends !"};

			if(briefing[2+(GameCanvas.instance.animOffset-1)*8].length() == 0)return;//no text for this objective

			// Offsets 2 and 3 hold text for every level, so for animOffset 1 to 6, ids 501 and 502
			// always reach this screen switch.
			GameCanvas.instance.stateTimer = -1;
			GameCanvas.screen = 8;
			return;
		}
		else if(id == 502)
		{
			if(GameCanvas.instance.objectiveDone[1])return;
			GameCanvas.instance.objectiveDone[1] = true;

			String[] briefing = {"USA 2:04AM","Ministry's Sewers","[  ] Meet contact","[  ] Reach Parking","","Consider the ","job done. ","Over !","USA 2:22AM","Ministry's Parking","[  ] Steal a pass","[  ] Enter the building","","Almost too","easy !","","G.Rep 6:56PM","Caspian Oil Refinery","[  ] Meet  Wilkes","[  ] Reach platform","","Serious task,","this time !","","G.Rep 7:24PM","Platform Section","[  ] Hack Computer","[  ] Escape","","I've got","a bad feeling","about this one...","Siberia 5:49AM","Severonickel Site ","[  ] Recover Computer","[  ] Find the lab","","Lock and ","loaded ! Over!","","Siberia 6:22AM","Secret Lab","[  ] Recover Suitcase","[  ] Copy Hard Drive","[  ] Escape","Bullets and ","shadows are","my only friends !"};

			if(briefing[3+(GameCanvas.instance.animOffset-1)*8].length() == 0)return;//no text for this objective

			GameCanvas.instance.stateTimer = -1;
			GameCanvas.screen = 8;
			return;
		}
		else if(id == 503)
		{
			if(GameCanvas.instance.objectiveDone[2])return;

			String[] briefing = {"USA 2:04AM","Ministry's Sewers","[  ] Meet contact","[  ] Reach Parking","","Consider the ","job done. ","Over !","USA 2:22AM","Ministry's Parking","[  ] Steal a pass","[  ] Enter the building","","Almost too","easy !","","G.Rep 6:56PM","Caspian Oil Refinery","[  ] Meet  Wilkes","[  ] Reach platform","","Serious task,","this time !","","G.Rep 7:24PM","Platform Section","[  ] Hack Computer","[  ] Escape","","I've got","a bad feeling","about this one...","Siberia 5:49AM","Severonickel Site ","[  ] Recover Computer","[  ] Find the lab","","Lock and ","loaded ! Over!","","Siberia 6:22AM","Secret Lab","[  ] Recover Suitcase","[  ] Copy Hard Drive","[  ] Escape","Bullets and ","shadows are","my only friends !"};

			// The flag is set after the table is built but still before the text test, so it is
			// kept even when no screen follows.
			GameCanvas.instance.objectiveDone[2] = true;
			// Offset 4 is empty for animOffset 1 to 5, so for those levels id 503 only marks the
			// objective. animOffset 6 reads index 44, a nonempty line, and switches screen.
			if(briefing[4+(GameCanvas.instance.animOffset-1)*8].length() == 0)return;//no text for this objective

			GameCanvas.instance.stateTimer = -1;
			GameCanvas.screen = 8;
			return;
		}
	}

	/**
	 * Up to five actors for the running scene; runCutscene fills them on its first tick and draws
	 * the non-null ones.
	 */
	AnimatedSprite[] cutsceneActors;
	/**
	 * Plays one frame of the scene for sceneType. Ticks of 0 or less build the actors, each later
	 * range of ticks moves or re-animates them, and a tick past the last range returns true to end
	 * the scene. The caller must start at 0 or below, because later ranges use the actors built
	 * there.
	 */
	boolean runCutscene(Graphics g,int ticks)
	{
		int i;
		// Any key skips the scene. Level 1 jumps to the scroll its script sets at tick 95, and
		// level 3 sets bit 1 on the game's agent.
		if(GameCanvas.keysPressed != 0)
		{
			if(sceneType == 1)
				scroll(-32768,-65536);
			if(sceneType == 3)
				GameCanvas.instance.agent.flags |= 1;
			return true;
		}

		switch(sceneType)
		{
			case 1:
			if(ticks <= 0)
			{
				cutsceneActors = new AnimatedSprite[5];
				cutsceneActors[0] = new Agent();((Agent)cutsceneActors[0]).load();
				cutsceneActors[0].next = this;
				// -9728 is -38 times 256, the same scale as the 256*n positions below.
				cutsceneActors[0].posX = -9728;
				cutsceneActors[0].posY = 26624;
				cutsceneActors[0].setAnimation(3);
				cutsceneActors[1] = new AnimatedSprite(1,this,-25,107);
				scroll(0,-65536);
			}
			else if(ticks <= 40)
			{
				// When ticks%4 is 2 or 3 the actor moves by +256, and when it is 0 or 1 by -256.
				// So ticks 1 to 4 give -256, +256, +256, -256 and each group of four nets zero.
				cutsceneActors[0].posY += ((ticks%4)-2>=0?1:-1)<<8;
				cutsceneActors[1].posY += ((ticks%4)-2>=0?1:-1)<<8;
				cutsceneActors[0].posX += 512;
				cutsceneActors[1].posX += 512;
				cutsceneActors[0].flags = 8;
			}
			else if(ticks <= 45)
			{
				cutsceneActors[0].posY += ((ticks%4)-2>=0?1:-1)<<8;
				cutsceneActors[1].posY += ((ticks%4)-2>=0?1:-1)<<8;
				cutsceneActors[0].posX += 256;
				cutsceneActors[1].posX += 256;
			}
			else if(ticks <= 50)
			{
				cutsceneActors[0].flags = 0;
				cutsceneActors[1].posY += ((ticks%4)-2>=0?1:-1)<<8;
				cutsceneActors[0].posY = (256*136);
				cutsceneActors[0].setAnimation(11);
			}
			else if(ticks <= 56)
			{
				cutsceneActors[1].posY += ((ticks%4)-2>=0?1:-1)<<8;
				cutsceneActors[0].posY = (256*95);
				cutsceneActors[0].setAnimation(7);
			}
			else if(ticks <= 59)
			{
				cutsceneActors[0].flags |= 1;
				cutsceneActors[0].setAnimation(22);
				cutsceneActors[1].posY += ((ticks%4)-2>=0?1:-1)<<8;
				cutsceneActors[0].posY = (256*95);
			}
			else if(ticks <= 65)
			{
				cutsceneActors[1].posY += ((ticks%4)-2>=0?1:-1)<<8;
				cutsceneActors[0].posY = (256*95);
				cutsceneActors[0].setAnimation(7);
			}
			else if(ticks <= 68)
			{
				cutsceneActors[0].flags = 0;
				cutsceneActors[0].setAnimation(22);
				cutsceneActors[1].posY += ((ticks%4)-2>=0?1:-1)<<8;
				cutsceneActors[0].posY = (256*95);
			}
			else if(ticks <= 72)
			{
				cutsceneActors[1].posY += ((ticks%4)-2>=0?1:-1)<<8;
				cutsceneActors[0].setAnimation(7);
			}
			else if(ticks <= 73)
			{
				cutsceneActors[1].posY += ((ticks%4)-2>=0?1:-1)<<8;
				cutsceneActors[0].setAnimation(28);
			}
			else if(ticks <= 94)
			{
				cutsceneActors[0].flags = 0;
				cutsceneActors[0].setAnimation(2);
				cutsceneActors[0].posX += 1024;
				// The walk stops at 69*512, which is 35328.
				if(cutsceneActors[0].posX >= (69*512))cutsceneActors[0].posX = 69*512;
				cutsceneActors[1].posY += ((ticks%4)-2>=0?1:-1)<<8;
			}
			else if(ticks <= 104)
			{
				// At tick 95 the view jumps and the actor restarts at 50*512; ten steps of 1024
				// over ticks 95 to 104 bring it to 35840.
				if(ticks == 95){scroll(-32768,-65536);
				cutsceneActors[0].posX = (50*512);}

				cutsceneActors[0].flags = 0;
				cutsceneActors[0].setAnimation(2);
				cutsceneActors[0].posX += 1024;
			}
			else if(ticks <= 110)
			{
				cutsceneActors[0].setAnimation(0);
				cutsceneActors[0].posX = (69*512);
				// 35328 with its low 11 bits cleared is 34816, and adding 1024 gives 35840. That
				// is the point the walk ended on, so the idle pose does not jump.
				cutsceneActors[0].posX &= ~0x7FF;
				cutsceneActors[0].posX += 1024;
				cutsceneActors[0].posY = (256*95);
			}
			else
				return true;
			break;
			case 2:
			if(ticks <= 0)
			{
				cutsceneActors = new AnimatedSprite[5];
				cutsceneActors[0] = new AnimatedSprite(0,this,22,300);
				cutsceneActors[0].setAnimation(29);
				scroll(0,-65536);
			}
			else if(ticks <= 18)
			{
				cutsceneActors[0].posY -= 512;
			}
			else if(ticks <= 27)
			{
				cutsceneActors[0].posY = (256*239);
				cutsceneActors[0].setAnimation(26);
			}
			else if(ticks <= 31)
			{
				cutsceneActors[0].posX += 512;
				cutsceneActors[0].setAnimation(35);
			}
			else if(ticks <= 32)
			{
				// 26*256 is 6656; clearing the low 11 bits gives 6144, and adding 1024 gives 7168.
				cutsceneActors[0].posX = (26*256);
				cutsceneActors[0].posX &= ~0x7FF;
				cutsceneActors[0].posX += 1024;
				cutsceneActors[0].setAnimation(28);
			}
			else if(ticks <= 51)
			{
				cutsceneActors[0].setAnimation(7);
			}
			else if(ticks <= 55)
			{
				cutsceneActors[0].setAnimation(3);
			}
			else if(ticks <= 56)
			{
				cutsceneActors[0].setAnimation(28);
			}
			else if(ticks <= 83)
			{
				cutsceneActors[0].setAnimation(0);
			}
			else
				return true;
			break;
			case 3:
			if(ticks <= 0)
			{
				cutsceneActors = new AnimatedSprite[5];
				cutsceneActors[0] = new AnimatedSprite(0,this,-48,369);
				cutsceneActors[1] = new AnimatedSprite(1,this,-35,372);
				cutsceneActors[2] = new AnimatedSprite(2,this,82+10,295);
				scroll(0,-65536);
				cutsceneActors[0].setAnimation(3);
				cutsceneActors[2].setAnimation(1);
			}
			else if(ticks <= 20)
			{
				cutsceneActors[0].posY += ((ticks%4)-2>=0?1:-1)<<8;
				cutsceneActors[1].posY += ((ticks%4)-2>=0?1:-1)<<8;
				cutsceneActors[0].posX += 512;
				cutsceneActors[1].posX += 512;
				cutsceneActors[0].flags = 8;
			}
			else if(ticks <= 25)
			{
				cutsceneActors[0].posY += ((ticks%4)-2>=0?1:-1)<<8;
				cutsceneActors[1].posY += ((ticks%4)-2>=0?1:-1)<<8;
				cutsceneActors[0].posX += 256;
				cutsceneActors[1].posX += 256;
			}
			else if(ticks <= 35)
			{
				// Only tick 34 switches the animation within this range.
				if(ticks == 34)cutsceneActors[0].setAnimation(28);
				cutsceneActors[0].posY += ((ticks%4)-2>=0?1:-1)<<8;
				cutsceneActors[1].posY += ((ticks%4)-2>=0?1:-1)<<8;
				cutsceneActors[0].posX += 128;
				cutsceneActors[1].posX += 128;
			}
			else if(ticks <= 41)
			{
				cutsceneActors[0].flags = 0;
				cutsceneActors[0].setAnimation(35);
				cutsceneActors[0].posX += 1024;
				cutsceneActors[0].posY += ((ticks%4)-2>=0?1:-1)<<8;
				cutsceneActors[1].posY += ((ticks%4)-2>=0?1:-1)<<8;
			}
			else if(ticks <= 47)
			{
				cutsceneActors[1].posY += ((ticks%4)-2>=0?1:-1)<<8;
				cutsceneActors[0].posX = (17*512);
				cutsceneActors[0].posY = (256*400);
				cutsceneActors[0].setAnimation(11);
			}
			else if(ticks <= 53)
			{
				cutsceneActors[1].posY += ((ticks%4)-2>=0?1:-1)<<8;
				cutsceneActors[0].posX = (18*512);
				cutsceneActors[0].posX &= ~0x7FF;
				cutsceneActors[0].posX += 1024;
				cutsceneActors[0].posY = (256*359);
				cutsceneActors[0].setAnimation(0);
			}
			else
				return true;
			break;
			case 4:
			if(ticks <= 0)
			{
				cutsceneActors = new AnimatedSprite[5];
				cutsceneActors[0] = new AnimatedSprite(0,this,430,163);
				cutsceneActors[1] = new AnimatedSprite(11,this,461,63);
				cutsceneActors[2] = new AnimatedSprite(2,this,459,103);
				cutsceneActors[2].setAnimation(1);
				cutsceneActors[0].setAnimation(29);
				// -98304 is three times -32768, the same step loadEntities rounds the view to.
				scroll(-98304,-65536);
			}
			else if(ticks <= 18)
			{
				cutsceneActors[0].posY -= 512;
			}
			else if(ticks <= 27)
			{
				cutsceneActors[0].posY = (256*103);
				cutsceneActors[0].setAnimation(26);
			}
			else if(ticks <= 31)
			{
				cutsceneActors[0].posX += 512;
				cutsceneActors[0].setAnimation(35);
			}
			else if(ticks <= 32)
			{
				cutsceneActors[0].posX = (432*256);
				cutsceneActors[0].posX &= ~0x7FF;
				cutsceneActors[0].posX += 1024;
				cutsceneActors[0].setAnimation(28);
			}
			else if(ticks <= 51)
			{
				cutsceneActors[0].setAnimation(7);
			}
			else if(ticks <= 55)
			{
				cutsceneActors[0].setAnimation(3);
			}
			else if(ticks <= 56)
			{
				cutsceneActors[0].setAnimation(28);
			}
			else if(ticks <= 63)
			{
				cutsceneActors[0].setAnimation(0);
			}
			else
				return true;
			break;
			case 5:
			if(ticks <= 0)
			{
				cutsceneActors = new AnimatedSprite[5];
				cutsceneActors[0] = new Agent();((Agent)cutsceneActors[0]).load();
				cutsceneActors[0].next = this;
				cutsceneActors[0].posX = 12*512;
				cutsceneActors[0].posY = (256*223);
				cutsceneActors[0].setAnimation(18);
				cutsceneActors[0].flags |= 1;
				scroll(0,-65536);
			}
			else if(ticks <=5)
			{
			}
			else if(ticks <= 18)
			{
				cutsceneActors[0].setAnimation(15);
			}
			else if(ticks <= 23)
			{
				cutsceneActors[0].setAnimation(13);
				cutsceneActors[0].posY += 768;
				cutsceneActors[0].posX += 256;
			}
			else if(ticks <= 28)
			{
				cutsceneActors[0].setAnimation(3);
			}
			else if(ticks <= 31)
			{
				cutsceneActors[0].setAnimation(22);
				cutsceneActors[0].flags &= ~1;
			}
			else if(ticks <= 36)
			{
				cutsceneActors[0].setAnimation(3);
			}
			else if(ticks <= 52)
			{
				cutsceneActors[0].posX += 1024;
				cutsceneActors[0].setAnimation(2);
			}
			else
				return true;
			break;
			case 6:
			if(ticks <= 0)
			{
				cutsceneActors = new AnimatedSprite[5];
				cutsceneActors[0] = new Agent();((Agent)cutsceneActors[0]).load();
				cutsceneActors[0].next = this;
				cutsceneActors[0].posX = -512*6;
				cutsceneActors[0].posY = 247*256;
				cutsceneActors[0].setAnimation(2);
				scroll(0,-65536);
			}
			else if(ticks <= 8)
			{
				cutsceneActors[0].posX += 1024;
			}
			else if(ticks <= 14)
			{
				cutsceneActors[0].posX = (8*512);
				cutsceneActors[0].posX &= ~0x7FF;
				cutsceneActors[0].posX += 1024;
				cutsceneActors[0].posY = (256*247);
				cutsceneActors[0].setAnimation(7);
			}
			else if(ticks <= 17)
			{
				cutsceneActors[0].flags |= 1;
				cutsceneActors[0].setAnimation(22);
			}
			else if(ticks <= 23)
			{
				cutsceneActors[0].setAnimation(7);
			}
			else if(ticks <= 26)
			{
				cutsceneActors[0].flags = 0;
				cutsceneActors[0].setAnimation(22);
			}
			else if(ticks <= 30)
			{
				cutsceneActors[0].setAnimation(7);
			}
			else if(ticks <= 31)
			{
				cutsceneActors[0].setAnimation(28);
			}
			else if(ticks <= 38)
			{
				cutsceneActors[0].setAnimation(0);
			}
			else
				return true;
			break;
			default:
				return true;
		}
		// Reached only while the scene is running, since every finished case returns true above.
		super.draw(g);
		for(i = 0; i < 5; i++)
		{
			if(cutsceneActors[i] != null)
			{
				g.setClip(0,0,120,160);cutsceneActors[i].draw(g);	
			}
		}
		g.setClip(0,0,120,160);
		g.setColor(0);
		// Black bars over the top and bottom 32 rows letterbox the 120 by 160 screen.
		g.fillRect(0,0,120,32);
		g.fillRect(0,128,120,32);
		return false;
	}
	/**
	 * Updates the same objects draw shows: the first 64 slots, when visible, flagged 0x20, or the
	 * agent. Key bit 0x10 then sets stateTimer to -1 and switches to screen 8, the same change
	 * onTrigger makes for objective lines.
	 */
	void update()
	{
		int i;
		for(i = 0; i < 64; i++)
		{
			if(objects[i] != null && (objects[i].isVisible() || (objects[i].flags&0x20) != 0 || objects[i]==GameCanvas.instance.agent))objects[i].update();
		}
		if((GameCanvas.keysPressed&0x10) != 0)
		{
			GameCanvas.instance.stateTimer = -1;
			GameCanvas.screen = 8;
		}
	}
}
