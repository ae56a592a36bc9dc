/*
 * Tracks a player's progress through a fixed table of 41 steps. Each step has an opening day, a
 * cost, a name key, a sprite index and a slot category, and generation 0 or 1 picks which column
 * group is used. award spends incoming points against nextStepCost and advances currentIndex past
 * zero-cost and unnamed entries, counting each reached step in pendingCount for getPendingNames
 * and flagPendingNames. Five slots each hold one entry index per category, and draw layers their
 * sprites between three fixed anchor sprites. State goes to and from streams through write/read
 * and to and from Hashtable records through writeToMap/loadState, while a static bit set and
 * static name and height caches are shared by all instances.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class LevelProgress{
	/**
	 * Remaining points needed to reach the entry at currentIndex; 0 once every entry is reached.
	 */
	public int nextStepCost;
	public int earned;
	public int bonus;
	public int score;
	/**
	 * Last index into each anchorPoints pair, so only 0 or 1 is valid.
	 */
	public int variant;
	public GameState state;
	public Sprite[] sprites;	
	/**
	 * Cleared when loadState sees a bad generation or slot entry; draw then renders nothing.
	 */
	private boolean valid;
	/**
	 * Index of the next entry to reach, or -1 after the last; starts at 0 and the constructor's
	 * advance moves past it, so entry 0 is never a target.
	 */
	private int currentIndex;
	private short offsetX,offsetY;
	public String label;
	private String graphKey;
	private int[] savedState;
	/**
	 * Steps reached by award since the last clearPending or snapshot.
	 */
	private int pendingCount;
	/**
	 * Indexed [layer][generation][variant]; draw uses each value as a sprite index, adding 1 for
	 * the background form.
	 */
	private static final int[][][] anchorPoints= new int[][][]{
		{new int[]{14,16},new int[]{106,108}},		
		{new int[]{10,12},new int[]{102,104}},		
		{new int[]{6,8},new int[]{98,100}}			
	};
		
	/**
	 * String keys read by getIconName, one per slot category 0 to 4.
	 */
	private static final int[] labelKeys=new int[]{
		241,
		242,
		239,
		240,
		243
	};
		
	/**
	 * One row per step: column 0 is the day the step opens, column 1 its cost, and columns 2, 3
	 * and 4 (6, 7 and 8 for generation 1) give the name string key, sprite index and slot
	 * category.
	 */
	private static final int[][] entries = new int[][]{
		{1,0,284,0,0,1,284,0,0,2},
		{1,0,264,22,1,3,305,114,1,3},
		{1,0,244,48,2,3,285,140,2,1},	
		{1,0,254,32,3,1,295,124,3,3},	
		{1,0,269,68,4,3,310,160,4,1},
		{1,0,274,78,0,1,274,170,0,1},
		{1,315,246,52,2,1,287,144,2,1},
		{1,315,253,30,3,2,294,122,3,1},
		{1,400,267,28,1,1,308,120,1,3},
		{1,400,268,66,4,2,309,158,4,1},
		{1,400,277,84,0,1,277,176,0,1},
		{1,400,249,58,2,3,290,150,2,3},
		{1,400,257,38,3,1,298,130,3,1},
		{2,530,265,24,1,2,306,112,1,2},
		{2,530,271,72,4,1,312,164,4,3},
		{2,673,259,42,3,2,300,134,3,3},
		{2,673,279,88,0,2,279,180,0,2},
		{2,673,248,56,2,3,289,148,2,2},
		{2,673,283,96,0,2,283,188,0,2},
		{2,673,255,34,3,3,296,126,3,2},
		{3,660,275,80,0,3,275,172,0,3},
		{3,660,266,26,1,1,307,110,1,1},
		{3,842,252,64,2,2,293,156,2,1},
		{3,842,260,44,3,2,301,136,3,2},
		{3,842,281,92,0,3,281,184,0,3},
		{3,842,247,54,2,2,288,146,2,2},
		{3,842,270,70,4,3,311,162,4,3},
		{4,1320,263,20,1,2,304,116,1,2},
		{4,1320,276,82,0,2,276,174,0,2},
		{4,1685,250,60,2,2,291,152,2,3},	
		{4,1685,272,74,4,2,313,166,4,2},
		{4,1685,256,36,3,1,297,128,3,1},
		{4,1685,262,18,1,3,303,118,1,1},
		{4,1685,278,86,0,2,278,178,0,2},
		{5,2640,245,50,2,1,286,142,2,3},
		{5,2640,273,76,4,1,314,168,4,2},
		{5,3370,258,40,3,3,299,132,3,3},
		{5,3370,280,90,0,1,280,182,0,1},
		{5,3370,261,46,3,3,302,138,3,2},
		{5,3370,251,62,2,1,292,154,2,2},
		{5,3370,282,94,0,3,282,186,0,3}
	};
	
	private int[] charBuffer;	
	/**
	 * Shared by all instances and computed once, from whichever instance first calls
	 * getCachedHeight; 0 means not yet computed.
	 */
	private static int cachedHeight;
	public int generation;
	private boolean disabled;	
	/**
	 * Maps an Integer tag to its Integer count.
	 */
	private Hashtable counts;
	/**
	 * Per entry and per name column: 0 not yet checked, 1 no name, 2 named; shared by all
	 * instances.
	 */
	private static byte[][] nameCache;
	
	public int totalDebit, totalCredit;
	
	/**
	 * One 32-bit word per 32 entries; 41 entries give 2 words.
	 */
	private static final int count = (entries.length>>5)+1;
	private static int[] flagWords = new int[count];
	
	/**
	 * Generation 0, null label, disabled.
	 */
	public LevelProgress(){		
		this(null,0,true);
	}
	
	public static int getEntryCount(){
		return entries.length;
	}
	
	/**
	 * Word is index>>5 and bit is index&31, so index 35 tests bit 3 of word 1.
	 */
	public static boolean isFlagSet(int index){		
		if((flagWords[(index >> 5)] & (1 << (index & 0x1f))) != 0){
			return true;
		}
		
		return false;
	}
	
	public static void setFlag(int index, boolean set){		
		if (set) flagWords[(index >> 5)] |= (1 << (index & 0x1f));
		else flagWords[(index >> 5)] &= ~(1 << (index & 0x1f));
	}
	
	public static void clearFlags(){		
		for(int i = 0; i < flagWords.length; i++) flagWords[i] = 0;
	}
	
	/**
	 * Flags the named entries among the pendingCount indices just before currentIndex, or before
	 * the table's end once every step is reached.
	 */
	public final void flagPendingNames(){
		int len = pendingCount;
		int at = currentIndex!=-1?currentIndex:entries.length;		
		for (; len > 0; len--)
			if(hasName(at-len)) LevelProgress.setFlag(at-len,true);		
	}
	
	/**
	 * Field order must match read exactly; counts go last as a size followed by tag/count pairs,
	 * and any IOException is dropped silently.
	 */
	public final void write(DataOutputStream out){
		try{		
			out.writeInt(generation);
			out.writeInt(score);
			out.writeInt(earned);
			out.writeInt(bonus);
			out.writeBoolean(disabled);
			out.writeInt(currentIndex);
			out.writeInt(nextStepCost);
			out.writeUTF(label);
			out.writeInt(variant);
			
			for(int i=0;i<5;i++) out.writeInt(slots[i]);
			
			if(counts==null){
				out.writeInt(0);
			}else{
				
				out.writeInt(counts.size());
				
				Enumeration tagIterator = counts.keys();
				
				while(tagIterator.hasMoreElements()){
					Integer thisTag = (Integer)tagIterator.nextElement();
					Integer thisCount = (Integer)counts.get(thisTag);
					out.writeInt(thisTag.intValue());
					out.writeInt(thisCount.intValue());
				}				
			}				
		}catch(IOException e){}
	}
	
	public final void read(DataInputStream in){
		try{		
			generation = in.readInt();
			score = in.readInt();
			earned =  in.readInt();
			bonus =  in.readInt();
			disabled = in.readBoolean();			
			currentIndex = in.readInt();
			nextStepCost = in.readInt();
			label = in.readUTF();
			variant =  in.readInt();
			
			for(int i=0;i<5;i++) slots[i] = in.readInt();
			
			int len = in.readInt();
			
			// counts is always replaced, so tags held before read are discarded.
			counts = new Hashtable(len);
			
			for(int i=0;i<len;i++){
				int thisTag = in.readInt();
				int thisCount = in.readInt();				
				counts.put(new Integer(thisTag),new Integer(thisCount));
			}					
		}catch(IOException e){}				
	}
		
	/**
	 * Each sprite index is marked together with index+1 because draw uses index+1 for the
	 * background form; sprite values 0 and -1 are skipped, as draw never renders them.
	 */
	public static void collectRegions(GameMenu state){		
		for(int i=0;i<anchorPoints.length;i++)
			for(int j=0;j<anchorPoints[i].length;j++){
				state.markSpriteNeeded(anchorPoints[i][j][1]);
				state.markSpriteNeeded(anchorPoints[i][j][1]+1);
				state.markSpriteNeeded(anchorPoints[i][j][0]);	
				state.markSpriteNeeded(anchorPoints[i][j][0]+1);	
			}
			
		for(int e=0;e<entries.length;e++){
			if(entries[e][3]!=0&&entries[e][3]!=-1){
				state.markSpriteNeeded(entries[e][3]);				
				state.markSpriteNeeded(entries[e][3]+1);
			}
			if(entries[e][7]!=0&&entries[e][7]!=-1){
				state.markSpriteNeeded(entries[e][7]);				
				state.markSpriteNeeded(entries[e][7]+1);
			}		
		}		
	}
	
	private int[] slots;
	
	public LevelProgress(String paramLabel, int paramGeneration, boolean paramDisabled){
		label = paramLabel;
		generation = paramGeneration;
		valid = true;
		slots = new int[5];
		disabled = paramDisabled;
		variant = 0;
		// Slot category column: 4 for generation 0, 8 otherwise.
		int type = paramGeneration==0?4:8;
		for(int i=0;i<slots.length;i++) slots[i]=-1;
		// Each slot starts at the first entry of its category; rows 0 to 4 have categories 0 to 4,
		// so slots become {0,1,2,3,4}.
		for(int i=0;i<entries.length;i++){				
			int hazard = entries[i][type];			
			if(slots[hazard]==-1) slots[hazard]= i;					 
		}	
		// From index 0, entries 1 to 5 cost 0 and are skipped, so if entry 6 is named the first
		// target is 6 with cost 315.
		advance();
		counts = new Hashtable();
		charBuffer = new int[25];
		graphKey = GameCanvas.getString(469);	
	}	
		
	public final void draw(Graphics g, int x, int y, boolean bg){
	
		if(!valid||sprites==null) return;
				
		final int w = GameCanvas.getViewWidth();
		final int h = GameCanvas.getViewHeight();	
						
		x+=offsetX;		
		y+=offsetY;
			
		// Sprite column: 3 for generation 0, 7 otherwise.
		int hz = generation ==0?3:7;
		
		// Eight layers drawn back to front: anchor layer 0, slot 4, slot 3, anchor layer 1, slot
		// 2, anchor layer 2, slot 1, slot 0; a slot whose entry has sprite -1 falls back to a
		// fixed per-generation sprite.
		for(int i=0;i<8;i++){			
			
			int index=-1;
			
			switch(i){
				case 0: index = anchorPoints[0][generation][variant]; break;
				case 2: 
					index = entries[slots[3]][hz];
					index = index!=-1?index:generation==0?30:122;
					break;
				case 3: index = anchorPoints[1][generation][variant]; break;				
				case 4:
					index = entries[slots[2]][hz];
					index = index!=-1?index:generation==0?52:144;
					break;
				case 5:index = anchorPoints[2][generation][variant]; break;
				case 6: 
					index = entries[slots[1]][hz];
					index = index!=-1?index:generation==0?20:112;
					break;
				case 7: 
					index = entries[slots[0]][hz];
					index = index!=-1?index:generation==0?78:172;
					break;
				default:
					index = entries[slots[4]][hz];
					index = index!=-1?index:generation==0?72:164;
			}
			
			
			// Sprite 0 means nothing is drawn for this layer.
			if(index!=0&&index!=-1){
				
				// On the slot 1 layer, sprites 20, 24, 26 and 28 are swapped for 22 whenever slot
				// 0 holds an entry other than 0.
				if(i==6&&(index==28||index==24||index==20||index==26)&&(slots[0]!=0))				
					index=22;			
				
				if(bg) index++;					
				Sprite spr = sprites[index];
				
				if(spr!=null){
					int dX = x-spr.getAnchorX();
					int dY = y-spr.getAnchorY();
					// Draws only when the sprite's rectangle, placed by its anchor, overlaps the
					// view from (0,0) to (w,h).
					if(dX < w&&dY<h&&((dX>-spr.getWidth())&&dY>-spr.getHeight())){
						spr.draw(g,x,y);	
					}
				}
			}			
		}		
	}
	
	/**
	 * Out-of-range indices count as unnamed; lookups are cached so getEntryName runs at most once
	 * per entry and name column.
	 */
	private boolean hasName(int i){
		if(i<0||i>=entries.length) return false;
		
		if(nameCache == null)
			nameCache = new byte[entries.length][];
			
		if(nameCache[i] == null)
			nameCache[i] = new byte[entries[i].length];
			
		// Column 2 or 6, also used as the cache position so the two generations are cached apart.
		int type = generation ==0?2:6;
		
		if(nameCache[i][type] == 0){
			nameCache[i][type] = 1;			
			String thisName = getEntryName(i);
			if(thisName.length() > 0)
				nameCache[i][type] = 2;
		}
			
		return nameCache[i][type] == 2;
	}
	
	private void advance(){
		// Once -1 the progress is finished and stays so.
		if(currentIndex==-1) return;			
		int cost = 0;
		// Sums the costs of skipped entries into the next step's cost; an entry is skipped when it
		// costs 0 or has no name.
		do{			
			currentIndex++;
			if(currentIndex<entries.length)					
				cost+=entries[currentIndex][1];						
		}while(currentIndex<entries.length&&(entries[currentIndex][1]==0||(!hasName(currentIndex))));		
		if(currentIndex<entries.length)
			nextStepCost = cost;		
		else{			
			currentIndex = -1;
			nextStepCost = 0;
		}		
	}
	
	/**
	 * Also resets pendingCount; hasChanged needs this to have run first, since savedState is only
	 * allocated here.
	 */
	public final void snapshot(){
		clearPending();
		if(savedState==null) savedState = new int[5];
		for(int i=0;i<5;i++) savedState[i] = slots[i];
	}
	
	public final boolean hasChanged(){
		for(int i=0;i<5;i++)
			if(savedState[i]!=slots[i]) return true;
				
		return false;
	}	
	
	public final void setSlot(int paramSlot, int paramIndex){
		if(paramSlot>=0&&paramSlot<5) slots[paramSlot] = paramIndex;
	}
	
	/**
	 * Uses the anchor-layer-2 sprite's anchor Y, so sprites must already be set.
	 */
	public final int getCachedHeight(){		
		if(cachedHeight==0) 
			cachedHeight = sprites[anchorPoints[2][generation][variant]].getAnchorY();					
		return cachedHeight;		
	}	
	
	public final int getSlot(int paramSlot){
		return slots[paramSlot];
	}
	
	public final String getEntryName(int paramIndex){
		int type = generation ==0?2:6;
		return GameCanvas.getString(entries[paramIndex][type]);
	}	
	
	public static String getIconName(int paramIndex){
		return GameCanvas.getString(labelKeys[paramIndex]);
	}	
	
	/**
	 * Walks backward from the current position, skipping unnamed entries, so names come newest
	 * first.
	 */
	public final String[] getPendingNames(){
		String[] names= new String[pendingCount];	
		int at = currentIndex!=-1?currentIndex:entries.length;
		int len = pendingCount;
		int index=0;
		while (len>0){			
			if(!hasName(at-1)&&at>0){
				at--;
				continue;
			}			
			names[index]=getEntryName(at-1);
			index++;
			len--;
			at--;
		}						
		return names;
	}
	
	public final boolean hasPending(){
		if(pendingCount > 0) return true;
		return false;
	}
	
	public final void clearPending(){
		pendingCount = 0;
	}
	
	public final int getTotal(){	
		return earned+bonus+score;
	}
	
	/**
	 * A step whose day is after state.day takes no points; on its own day each point pays one unit
	 * of cost; on a later day each point pays two. With nextStepCost 315 from day 1 on day 2, val
	 * 200 gives 400 ≥ 315, so earned gains 157, val becomes 43, the step counts as pending, and
	 * the loop goes on to the next step.
	 */
	public final void award(int val){
		while(val>0){
			// Points that cannot go toward a step, including when finished or the cost is not
			// positive, are added straight to earned.
			if(currentIndex==-1||!(nextStepCost>0)||(entries[currentIndex][0] > state.day)){
				earned+=val;
				val=0;
			}else if(entries[currentIndex][0]==state.day){
				if(val >= nextStepCost){
					earned+=nextStepCost;					
					val-=nextStepCost;
					pendingCount++;
					advance();
				}else{
					nextStepCost-=val;
					earned+=val;
					val=0;
				}
			}else if(entries[currentIndex][0]<state.day){
				if((val<<1)>=nextStepCost){
					// Half the cost is charged, rounded down, since each point counts twice.
					earned+=nextStepCost>>1;					
					val-=(nextStepCost>>1);
					pendingCount++;
					advance();
				}else{
					nextStepCost-=(val<<1);
					earned+=val;
					val=0;
				}
			}			
		}
	}
	
	public final boolean isEnabled(){
		if(!disabled) return true;
		return false;
	}
	
	public final void setEnabled(boolean paramEnabled){
		disabled = !paramEnabled;		
	}
	
	/**
	 * Sums the cost of the current entry, if named, and of the unnamed entries back to the
	 * previous named one, which is excluded.
	 */
	public final int countBackSteps(){
		if(currentIndex==-1) return 0;
					
		int offset=0;
		int total = 0;
				
		if(hasName(currentIndex)){
			total+=entries[currentIndex-offset][1];
		}

		offset++;
			
		while(!hasName(currentIndex-offset)){
			total+=entries[currentIndex-offset][1];
			offset++;				
		}	
													
		return total;
	}
	
	/**
	 * Slots go under separate keys, from 'ss' for slot 4 down to 'ht' for slot 0; the graph key is
	 * added only when generate is true.
	 */
	public final void writeToMap(Hashtable record, boolean generate){	
		record.put("gen", new Integer(generation));							
		record.put("cig", new Integer(currentIndex));
		record.put("sfg", new Integer(nextStepCost));
		record.put("sc", new Integer(variant));		
		if(generate) record.put("gr", graphKey);
		record.put("ta", joinBuffer());		
		record.put("ss", new Integer(slots[4]));
		record.put("ps", new Integer(slots[3]));
		record.put("st", new Integer(slots[2]));
		record.put("hr", new Integer(slots[1]));
		record.put("ht", new Integer(slots[0]));				
	}		
	
	public final void exportTags(Vector tagsList){
		
		Enumeration tagIterator = counts.keys();
		
		while(tagIterator.hasMoreElements()){
			Integer thisTag = (Integer)tagIterator.nextElement();
			Integer thisCount = (Integer)counts.get(thisTag);
			// only save a tag if it is non-zero
			if(thisCount.intValue()>0){
				Hashtable f = new Hashtable();
				f.put("tag", thisTag);
				f.put("used", new Integer(1));
				f.put("count", thisCount);
				tagsList.addElement(f);	
			}
		}
							
	}	
	
	/**
	 * Joins the decimal forms of charBuffer elements 5 to 24 without separators.
	 */
	private String joinBuffer(){
		String includeMask="";
		for(int i=5;i<charBuffer.length;i++)
			includeMask+=Integer.toString(charBuffer[i]);					
		return includeMask;
	}
	
	/**
	 * 'cig', 'sfg', 'sc' and 'scr' must be present; a missing 'gen', or one other than 0 or 1,
	 * marks the progress invalid.
	 */
	public final void loadState(Hashtable record, Vector tagsList, boolean loadHazards){					
		
		generation = (record.get("gen")!=null)?((Integer)(record.get("gen"))).intValue():-1;
		if(!(generation==(int)0 ||generation==(int)1)) valid = false;						
				
		currentIndex = ((Integer)(record.get("cig"))).intValue();
		nextStepCost = ((Integer)(record.get("sfg"))).intValue();
					
		variant = ((Integer)(record.get("sc"))).intValue();
		
		int scr2 = ((Integer)(record.get("scr"))).intValue();
		
		// The bonus is dropped when the score rose by at least the bonus; otherwise it moves into
		// earned. With score 100 and stored 150, a bonus of 30 is dropped, while a bonus of 80
		// becomes earned.
		if(DCLonely.scoreCarryOver){
			int delta = scr2 - score;
			
			if(delta >= bonus)
				bonus = 0;
			else{
				earned += bonus;
				bonus = 0;
			}
		}
		
		score = scr2;
		
		// Each slot key is accepted only if its entry has the matching category and a sprite index
		// from 1 to 213; a failing key leaves the slot unchanged and marks the progress invalid.
		// Any generation other than 1 uses the generation-0 columns.
		if(loadHazards){		
			int topS,topP,topH;
			int hz = generation ==1?8:4;
			int rg = generation ==1?7:3;
			// ss
			topS = (record.get("ss")!=null)?((Integer)(record.get("ss"))).intValue():-1;
			if(topS > -1){
				if(entries[topS][hz]==4 && entries[topS][rg]>0 && entries[topS][rg] < 214)	setSlot(4,topS);
				else{
					valid = false;					
				}
			}
			// ps
			topP = (record.get("ps")!=null)?((Integer)(record.get("ps"))).intValue():-1;
			if(topP > -1){
				if(entries[topP][hz]==3 && entries[topP][rg]>0 && entries[topP][rg] < 214)	setSlot(3,topP);
				else{
					valid = false;	
				}
			}	
			// st
			topH = (record.get("st")!=null)?((Integer)(record.get("st"))).intValue():-1;
			if(topH > -1){
				if(entries[topH][hz]==2 && entries[topH][rg]>0 && entries[topH][rg] < 214) setSlot(2,topH);
				else{					
					valid = false;								
				}
			}		
			
			// hr
			topP = (record.get("hr")!=null)?((Integer)(record.get("hr"))).intValue():-1;
			if(topP > -1){
				if(entries[topP][hz]==1 && entries[topP][rg]>0 && entries[topP][rg] < 214) setSlot(1,topP);
				else{
					valid = false;							
				}
			}
			
			// ht
			topP = (record.get("ht")!=null)?((Integer)(record.get("ht"))).intValue():-1;
			if(topP > -1){
				if(entries[topP][hz]==0 && entries[topP][rg]>0 && entries[topP][rg] < 214) setSlot(0,topP);
				else{
					valid = false;				
				}
			}
			
		}
				
		// Tags from the list overwrite existing counts for the same tag; null or empty maps are
		// skipped.
		if(tagsList!=null){			
			for(int i=0;i<tagsList.size();i++){
				Hashtable f = (Hashtable)tagsList.elementAt(i);		
				if(f!=null&&!f.isEmpty()){
					Integer thisTag; Integer thisCount;	
					thisTag = (Integer)f.get("tag");
					thisCount = (Integer)f.get("count");
					this.counts.put(thisTag,thisCount);					
				}				
			}
		}		
	}	
	
	public final String getStateName(){
		if(state!=null) return state.stateName;
		return null;
	}	
					
	/**
	 * Returns -1 when finished or when the current step's day is still ahead of state.day.
	 */
	public final int getActiveIndex(){
		if(currentIndex==-1) return -1;

		return entries[currentIndex][0] > state.day ? -1 : currentIndex;
	}
	
	public final int getEntryValue(int index){
		int type = generation ==0?4:8;
		return entries[index][type];
	}
	
	/**
	 * Sets the slot to the occurrence-th (from 0) entry of that category, so in generation 0, slot
	 * 2 with occurrence 1 picks entry 6; with too few occurrences the slot is unchanged.
	 */
	public final void assignSlot(int slot, int occurrence){
		int instanceCount=0;
		int type = generation ==0?4:8;
		for(int i=0;i<entries.length;i++){
			int thisSlot = entries[i][type];
			if(thisSlot==slot&&instanceCount==occurrence){
				slots[slot] = i;
				break;
			}
			if(thisSlot==slot) instanceCount++;
		}			
	}
	
	/**
	 * After the end, the last entry counts as the previous one.
	 */
	public final int getPreviousIndex(){
		if(currentIndex==-1) return entries.length-1;	
		else return currentIndex-1;
	}

	public final void loadOffsets(byte[] data, int index){				
		
		if(index==-1) return;
						
		// a big-endian offset table precedes the records; a record starting with 0 carries x/y offsets
		int indexAt = (index<<1);
		int offsetAt = (data[indexAt++]<<8)|(data[indexAt]&0xff);
		if(data[offsetAt++]!=0) return;
		// The short casts make the offsets signed, so bytes FF F6 give -10.
		offsetX = (short)((data[offsetAt++]<<8)|(data[offsetAt++]&0xff));
		offsetY = (short)((data[offsetAt++]<<8)|(data[offsetAt]&0xff));		
	}
	
	public final void resetOffsets(){
		offsetX=0;
		offsetY=0;
	}	
				
	/**
	 * A tag with no count starts from 0.
	 */
	public final void incrementCount(int tag){
		Integer thisCount = (Integer)counts.get(new Integer(tag));
		int val=0;
		if(thisCount!=null) val = thisCount.intValue();			
		counts.put(new Integer(tag),new Integer(val+1));
	}
	
	public final int getTotalCount(){
		if(counts==null) return 0;
		Enumeration tagIterator = counts.keys();
		int total=0;
		
		while(tagIterator.hasMoreElements()){
			Integer thisTag = (Integer)tagIterator.nextElement();
			Integer thisCount = (Integer)counts.get(thisTag);
			total+=thisCount.intValue();
		}

		return total;		
	}
	
	public final int getCount(int tag){
		if(counts==null) return 0;
		Integer thisCount = (Integer)counts.get(new Integer(tag));
		if(thisCount==null) return 0;
		return thisCount.intValue();
	}
	
	public final void mergeFrom(LevelProgress p){
		mergeProgress(p);
	}	
	
	/**
	 * Uses the same bonus rule as loadState but compares with p's score; score then takes p's
	 * whole total, including p's earned and bonus.
	 */
	public final void absorbScore(LevelProgress p){
		int scr2 = p.getTotal();
		
		int delta = p.score - score;
		
		if(delta >= bonus)
			bonus = 0;
		else{
			earned += bonus;
			bonus = 0;
		}
					
		score = scr2;
	}
	
	/**
	 * Adopts p's step and cost when p is further along, and becomes finished when p is; a finished
	 * progress stays finished.
	 */
	public final void mergeProgress(LevelProgress p){
		if(currentIndex!=-1&&p.currentIndex!=-1&&currentIndex<p.currentIndex){
			currentIndex = p.currentIndex;
			nextStepCost = p.nextStepCost;
		}
		else if(currentIndex!=-1&&p.currentIndex==-1){
			currentIndex = -1;
			nextStepCost = 0;
		}				
		
		// Only tags listed in DCLonely.tagNames are merged; each keeps the larger count, and a tag
		// absent here is added only if p's count is positive.
		Enumeration tagIterator = DCLonely.tagNames.keys();
			
		while(tagIterator.hasMoreElements()){
			Integer thisTag = (Integer)tagIterator.nextElement();
			Integer thisCount = new Integer(p.getCount(thisTag.intValue()));				
					
			// keep the higher of the two counts
			if(counts.containsKey(thisTag)){
				if(getCount(thisTag.intValue())<p.getCount(thisTag.intValue())){					
					counts.remove(thisTag);
					counts.put(thisTag,thisCount);
				}
			}else{
				if(p.getCount(thisTag.intValue())>0&&thisCount.intValue()>0){
					counts.put(thisTag,thisCount);
				}
			}			
		}	
	}	
	
	/**
	 * Unlike getTotal, leaves out score.
	 */
	public final int getAccrued(){
		return earned+bonus;
	}
}
