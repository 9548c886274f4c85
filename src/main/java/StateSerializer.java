import javax.microedition.lcdui.Graphics;

public final class StateSerializer extends Game
{   
	//Actions
	public static int actionCode = -1;
	
	public static int repeatCount = 0;
	public static int repeatValue = 0;
	public static int repeatFlags = 0;

	private static boolean hasPendingMasks = false; // set by readMaskSlots, consumed by restoreMasks
	private static int pendingFrames = 0; // updateScrollAnimation: set to 1 on receive, counted down each call
	private static int sendCursor = -1;   // writeDeckCounts walks the card buffer backwards; -1 = restart
	private static int lastCountA = 0, lastCountB = 0;    // last card counts received from the peer
	private static int lastCamX, lastCamY;
	private static byte[][] savedBlocks;  // loadLayoutRow caches both sides' 14 rows once
	private static int pendingMaskA, pendingMaskB, pendingMaskC; // masks unpacked by readMaskSlots
	
	private static void commitSection(int index) {
		markSectionWritten(index, Game.sectionOffsets[index + 1] - Game.sectionOffsets[index]);
	}
	private static void markSectionWritten(int index, int size) {
		if (!isSectionPresent(index, 1)) {
			Game.sendSize += size;
			int byteIndex = index >> 3;
			int bitIndex = index % 8;
			Game.sentSections[byteIndex] = (byte) (Game.sentSections[byteIndex] | (1 << bitIndex));
		}
	}

	/** 4-byte big-endian serialization. */
	public static byte[] intToBytes(int value)
	{
		byte[] bytes = new byte[4];
		bytes[0] = (byte) (value >>> 24);
		bytes[1] = (byte) (value >> 16);
		bytes[2] = (byte) (value >> 8);
		bytes[3] = (byte) value;

		return bytes;
	}

	/** 4-byte big-endian deserialization counterpart to intToBytes. */
	public static int bytesToInt(byte[] bytes, int startIndex)
	{
		int start = startIndex;
		return ((bytes[start] & 0xFF) << 24) | ((bytes[start+1] & 0xFF) << 16) | ((bytes[start+2] & 0xFF) << 8) | (bytes[start+3] & 0xFF);
	}

	/** Slot 2: send the milliseconds elapsed since the shared clock start. */
	public static void writeTimeSync()
	{
		int startIndex = Game.sectionOffsets[2];
		long timeNow = System.currentTimeMillis();
		if(clockResetPending || clockStart == 0)
		{
			clockStart = timeNow;
			clockResetPending = false;
			System.out.println("0set time at="+clockStart);
		}
		sentElapsed = (int)(timeNow - clockStart);
		// restart the clock before the elapsed value overflows an int
		if(sentElapsed >= 2000000000)clockResetPending = true;
		byte[] bsTime = StateSerializer.intToBytes(sentElapsed);
		System.arraycopy(bsTime, 0, Game.sendBuffer, startIndex, bsTime.length);
		commitSection(2);
	}

	/** Read the peer's elapsed time from slot 2; the client restarts its clock when the peer's is zero. */
	public static void readTimeSync(byte[] data)
	{
		if(!isSectionPresent(2, 0))return;
		long currentTime = System.currentTimeMillis();
		remoteElapsed = StateSerializer.bytesToInt(data, Game.sectionOffsets[2]);
		if(remoteElapsed == 0 && localPlayer == 1)
		{
			clockStart = currentTime;
			System.out.println("1set time at="+clockStart);
			clockCorrection = 0;
		}
		localElapsed = (int)(currentTime - clockStart);
	}

	/** Client moves its clock start back when the peer is ahead; drift sums reset every 20 samples. */
	public static void adjustClockOffset()
	{
		long timeNow = System.currentTimeMillis();
		if(remoteElapsed > localElapsed && localPlayer == 1)
		{
			clockStart -= (remoteElapsed - localElapsed);
			clockCorrection += (remoteElapsed - localElapsed);
			localElapsed = (int)(timeNow - clockStart);
			System.out.println("sycn time at="+clockStart);
		}
		driftTotal += (localElapsed - remoteElapsed);
		correctedDriftTotal += (localElapsed - clockCorrection);
		driftSamples++;
		if(driftSamples >= 20)
		{
			driftSamples = 0;
			driftTotal = 0;
			correctedDriftTotal = 0;
		}
	}

	/** Milliseconds since the shared clock start. */
	public static int elapsedMillis()
	{
		return (int) (System.currentTimeMillis() - clockStart);
	}

	/** Slot 32 (kind 2): send one unit's four stat values; the third and fourth keep 12 bits. */
	public static void writeUnitStatus(int unitIndex)
	{
		int startIndex = Game.sectionOffsets[32];
		Game.sendBuffer[startIndex++] = (byte) 2;
		Game.sendBuffer[startIndex] = (byte) unitIndex;
		// low bytes of the four values
		Game.sendBuffer[startIndex+1] = (byte) Game.unitStats[unitIndex * 4];
		Game.sendBuffer[startIndex+2] = (byte) Game.unitStats[unitIndex * 4 + 1];
		Game.sendBuffer[startIndex+3] = (byte) Game.unitStats[unitIndex * 4 + 2];
		Game.sendBuffer[startIndex+4] = (byte) Game.unitStats[unitIndex * 4 + 3];
		// byte 5: bits 8-11 of the third value (low nibble) and of the fourth value (high nibble)
		byte bs4 = (byte) ((Game.unitStats[unitIndex * 4 + 2] >> 8) & 0x0F);
		byte bs5 = (byte) ((Game.unitStats[unitIndex * 4 + 3] >> 4) & 0xF0);
		Game.sendBuffer[startIndex+5] = (byte) (bs4 + bs5);
		commitSection(32);
	}

	/** Read a unit's stat values sent by writeUnitStatus back into unitStats. */
	public static void readUnitStatus()
	{
		int startIndex = Game.sectionOffsets[32];
		if(!isSectionPresent(32, 0))return;
		// Check type
		if (Game.recvBuffer[startIndex++] != 2)return;

		int slot = Game.recvBuffer[startIndex] & 0xFF;
		Game.unitStats[slot * 4] = Game.recvBuffer[startIndex+1] & 0xFF;
		Game.unitStats[slot * 4 + 1] = Game.recvBuffer[startIndex+2] & 0xFF;
		Game.unitStats[slot * 4 + 2] = (Game.recvBuffer[startIndex+3] & 0xFF) | (((Game.recvBuffer[startIndex+5] & 0x0F) << 8));
		Game.unitStats[slot * 4 + 3] = (Game.recvBuffer[startIndex+4] & 0xFF) | (((Game.recvBuffer[startIndex+5] & 0xF0) << 4));
		// restore the sign of the 12-bit values
		if (Game.unitStats[slot * 4 + 2] >= 2048) Game.unitStats[slot * 4 + 2] -= 4096;
		if (Game.unitStats[slot * 4 + 3] >= 2048) Game.unitStats[slot * 4 + 3] -= 4096;
	}

	/** Slot 33: [int length][int start][int size][int offset] followed by the terrain values as shorts. */
	public static void writeTerrainTable()
	{
		int startIndex = Game.sectionOffsets[33];
		int maxLen = 16 + (Game.terrainCount << 1);
		System.arraycopy(intToBytes(maxLen), 0, Game.sendBuffer, startIndex, 4);
		System.arraycopy(intToBytes(Game.terrainStart), 0, Game.sendBuffer, startIndex + 4, 4);
		System.arraycopy(intToBytes(Game.terrainSize), 0, Game.sendBuffer, startIndex + 8, 4);
		System.arraycopy(intToBytes(Game.terrainOffset), 0, Game.sendBuffer, startIndex + 12, 4);
		for(int i = 0; i < Game.terrainCount; i++)
		{
			Game.sendBuffer[startIndex+16+i] = (byte)(Game.terrainValues[i]);
			Game.sendBuffer[startIndex+17+i] = (byte)((Game.terrainValues[i] >> 8));
			startIndex++;
		}
		markSectionWritten(33, maxLen);
	}

	/** Read the terrain table from slot 33; the first value is the terrain count. */
	public static void readTerrainTable()
	{
		int startIndex = Game.sectionOffsets[33];
		if(!isSectionPresent(33, 0))return;
		int i = 0;
		int size = ((bytesToInt(Game.recvBuffer, startIndex) - 16) >> 1);
		int maxSize = (Game.recvBuffer.length - startIndex - 16) >> 1;
		if(size > maxSize)size = maxSize;
		if(size > Game.terrainValues.length)size = Game.terrainValues.length;
		Game.remoteTerrainInfo[0] = bytesToInt(Game.recvBuffer, startIndex+4);
		Game.remoteTerrainInfo[1] = bytesToInt(Game.recvBuffer, startIndex+8);
		Game.remoteTerrainInfo[2] = bytesToInt(Game.recvBuffer, startIndex+12);
		while(i < size)
		{
			Game.terrainValues[i] = (short) ((Game.recvBuffer[startIndex+i+16] & 0xFF) | ((Game.recvBuffer[startIndex+i+17] << 8) & 0xFF00));
			startIndex++;
			i++;
		}
		Game.terrainCount = Game.terrainValues[0];
	}

	public static void queueSpriteSimple(int id, int x, int y, boolean flip_x, boolean flip_y, int fi, int type, boolean countSprite){
		queueSprite(id, x, y, flip_x, flip_y, fi, type, countSprite, -1, 0, 0, 0);
	}

	public static void queueSpriteFrame(int id, int x, int y, boolean flip_x, boolean flip_y, int fi, int type, boolean countSprite, int highlight){
		queueSprite(id, x, y, flip_x, flip_y, fi, type, countSprite, -1, 0, 0, highlight);
	}

	/** Append one sprite (5 shorts) to the outgoing sprite queue; sprites far off screen are skipped. */
	public static void queueSprite(int id, int x, int y, boolean flip_x, boolean flip_y, int fi, int type, boolean countSprite, int f, int x2, int y2, int highlight){
		if(!spriteQueueOpen)return;
		if(abs(x) > 512 || abs(y) > 512)return;
		spriteQueue[spriteQueueLength++] = (short)((id << 8) + type);
		spriteQueue[spriteQueueLength++] = (short)((x << 1)+(flip_x ? 1 : 0));
		spriteQueue[spriteQueueLength++] = (short)((y << 1)+(flip_y ? 1 : 0));
		spriteQueue[spriteQueueLength++] = (short)((fi << 1) | highlight);
		if(f == -1) spriteQueue[spriteQueueLength++] = (short)0x00;
		else spriteQueue[spriteQueueLength++] = (short)(x2 | f << 11 | (y2 == -1 ? 512 : y2 << 8));
		if(countSprite)spriteCount++;
	}

	/** Slot 34: one count byte, then 7 bytes per queued sprite. */
	public static void writeQueuedSprites()
	{
		int startIndex = Game.sectionOffsets[34];
		Game.sendBuffer[startIndex++] = (byte) spriteCount;
		for(int i=0;i<spriteQueueLength;i+=5){
			int type = (Game.spriteQueue[i] >> 8) & 0xFF;
			int id = Game.spriteQueue[i] & 0xFF;
			int x = Game.spriteQueue[i+1] >> 1;
			int y = Game.spriteQueue[i+2] >> 1;
			int flip_x =  ((Game.spriteQueue[i+1] & 0x01) == 1) ? 1 : 0;
			int flip_y =  ((Game.spriteQueue[i+2] & 0x01) == 1) ? 1 : 0;
			int fi =  Game.spriteQueue[i+3] >> 1;
			int highlight =  Game.spriteQueue[i+3] & 0x01;
			// type
			Game.sendBuffer[startIndex++] = (byte) (type);
			// id, flip_x
			Game.sendBuffer[startIndex++] = (byte) ((id & 0xFF) << 1 | (flip_x != 0 ? 1 : 0));
			// low bytes of fi, x, y
			Game.sendBuffer[startIndex++] = (byte) (fi);
			Game.sendBuffer[startIndex++] = (byte) (x);
			Game.sendBuffer[startIndex++] = (byte) (y);
			// highlight bit and bits 8-9 of fi, x, y
			Game.sendBuffer[startIndex++] = (byte) ((highlight << 6) | ((fi & 0x300) >> 4) | ((x & 0x300) >> 6) | ((y & 0x300) >> 8));
			// flip_y, plus the extra fields for types 0 and 1
			if(type == 0 || type == 1)
				Game.sendBuffer[startIndex++] = (byte) (((Game.spriteQueue[i+4] >> 11) & 0x01) << 7|((Game.spriteQueue[i+4] >> 8) & 0x03) << 5|(Game.spriteQueue[i+4] & 0x0F) << 1 | (flip_y != 0 ? 1 : 0));
			else
				Game.sendBuffer[startIndex++] = (byte) ((flip_y != 0 ? 1 : 0));
		}
		markSectionWritten(34, spriteCount * 7 + 1);
	}

	/** Receiver side: unpack the sprites of slot 34 into the local sprite queue; keeps the last queue when absent. */
	public static void readQueuedSprites()
	{
		if(!isSectionPresent(34, 0))
		{
			spriteCount = lastSpriteCount;
			spriteQueueLength = lastSpriteQueueLength;
			return;
		}
		int startIndex = Game.sectionOffsets[34];
		spriteCount = Game.recvBuffer[startIndex];
		startIndex++;
		for (int i = 0; i < spriteCount; i++) {
			try{
				int type = Game.recvBuffer[startIndex] & 0xFF;
				int id = (Game.recvBuffer[startIndex+1] >> 1) & 0x7F;
				int fi = (Game.recvBuffer[startIndex+2] & 0xFF) | ((Game.recvBuffer[startIndex+5] << 4) & 0x0300);
				// X (negative or positive)
				int x = (Game.recvBuffer[startIndex+3] & 0xFF) | ((Game.recvBuffer[startIndex+5] << 6) & 0x0300);
				if (x > 512) {
					x -= 1024;
				}
				// y (negative or positive)
				int y = (Game.recvBuffer[startIndex+4] & 0xFF) | ((Game.recvBuffer[startIndex+5] << 8) & 0x0300);
				if (y > 512) {
					y -= 1024;
				}
				boolean flip_x = (Game.recvBuffer[startIndex+1] & 0x01) == 1;
				boolean flip_y = (Game.recvBuffer[startIndex+6] & 0x01) == 1;
				int highlight = (Game.recvBuffer[startIndex+5] >> 6) & 1;
				Game.spriteQueueOpen = true;
				if(type == 0 || type == 1)
					queueSprite(type, x, y, flip_x, flip_y, fi, id, false, (Game.recvBuffer[startIndex+6] >> 7) & 0x01, (Game.recvBuffer[startIndex+6] >> 1) & 0x0F, ((Game.recvBuffer[startIndex+6] >> 5) & 3) == 2 ? -1:((Game.recvBuffer[startIndex+6] >> 5) & 3), highlight);
				else
				if(type == 2) queueSpriteFrame(type, x, y, flip_x, flip_y, fi, id, false, highlight);
				else queueSpriteSimple(type, x, y, flip_x, flip_y, fi, id, false);
				Game.spriteQueueOpen = false;
				startIndex += 7;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		lastSpriteCount = spriteCount;
		lastSpriteQueueLength = spriteQueueLength;
	}

	/** Pack cursor coordinates and broadcast to peer. */
	public static void writeCursorPosition(int x, int y)
	{
		if(x > 320 || x < 0 || y > 240 || y < 0)return;
		int startIndex = Game.sectionOffsets[23];
		Game.sendBuffer[startIndex] = (byte)x;
		Game.sendBuffer[startIndex+1] = (byte)y;
		commitSection(23);
	}

	/** Draw the peer's cursor at the received screen position. */
	public static void drawSelection(Graphics g)
	{
		int startIndex = Game.sectionOffsets[23];
		if(isSectionPresent(23, 0))
		{
			int x = Game.recvBuffer[startIndex] & 0xFF;
			int y = Game.recvBuffer[startIndex+1] & 0xFF;
			Sprite.cursor.drawX = x + Game.cameraX;
			Sprite.cursor.drawY = y + Game.cameraY;
			Sprite.cursor.setAnimation(20, true);
			Sprite.cursor.draw(g, Game.cameraX, Game.cameraY);
		}
	}

	/** Peek at slot 1 to read the opponent's game phase; -1 when absent or above 13. */
	public static int readPhase(boolean consume)
	{
		int valPhase = -1;
		if(!isSectionPresent(1, 0))return valPhase;
		int rawInt = readIntSlot(1);
		valPhase = (byte)(rawInt >>> 24);
		if(valPhase > 13)valPhase = -1;
		return valPhase;
	}

	/** Send the DB version int so the peer can detect a version mismatch. */
	public static void writeActionCode()
	{
		writeIntSlot(11, Config.installedDbVersion);
		commitSection(11);
	}

	/** Compare the peer's DB version: 0 when absent, 1 on match, -1 on mismatch. */
	public static int checkActionAck()
	{
		if(!isSectionPresent(11, 0))return 0;
		int rawInt = readIntSlot(11);
		if(rawInt == Config.installedDbVersion)return 1;
		return -1;
	}

	/** Pack the selection start into slot 6 and remember start/end locally. */
	public static void writeSelection(int startPos, int endPos)
	{
		int startIndex = Game.sectionOffsets[6];
		Game.sendBuffer[startIndex] = (byte)startPos;
		selectionStart = startPos;
		selectionEnd = endPos;
		commitSection(6);
	}

	/** Read the raw selection index from slot 6 without unpacking start/end. */
	public static int readSelectionIndex()
	{
		int startIndex = Game.sectionOffsets[6];
		if(!isSectionPresent(6, 0))return -1;
		return (byte)(Game.recvBuffer[startIndex]);
	}

	/** Null all large buffers to free heap. */
	public static void releaseBuffers()
	{
		Game.session = null;
		Link.connection = null;
		Game.sendBuffer = null;
		Game.recvBuffer = null;
		Game.sentSections = null;
		Game.receivedSections = null;
	}

	/** Pack the local player's style, balance and formation into slot 12. */
	public static void writePlayerSlots()
	{
		int startIndex = Game.sectionOffsets[12];
		Game.sendBuffer[startIndex] = (byte)((Game.playerStyles[Game.localPlayer] & 0x1F) | (Game.playerBalance[Game.localPlayer] << 5));
		Game.sendBuffer[startIndex+1] = (byte)(Team.formationIds[Game.localPlayer]);
		commitSection(12);
	}

	/** Unpack the peer's player data from slot 12 and derive its attack/defense levels. */
	public static void readPlayerSlots()
	{
		int startIndex = Game.sectionOffsets[12];
		if(!isSectionPresent(12, 0))
		{
			return;
		}
		Game.playerStyles[1-Game.localPlayer] = (Game.recvBuffer[startIndex] & 0x1F);
		Game.playerBalance[1-Game.localPlayer] = (Game.recvBuffer[startIndex] >> 5) & 7;
		Team.formationIds[1-Game.localPlayer] = (Game.recvBuffer[startIndex+1] & 0xFF);
		if(Game.playerBalance[1-Game.localPlayer] == 4)
		{
		  Game.attackLevels[1-Game.localPlayer] = 0;
		  Game.defenseLevels[1-Game.localPlayer] = 10;
		}
		else if(Game.playerBalance[1-Game.localPlayer] == 3)
		{
		  Game.attackLevels[1-Game.localPlayer] = 3;
		  Game.defenseLevels[1-Game.localPlayer] = 7;	
		}
		else if(Game.playerBalance[1-Game.localPlayer] == 2)
		{
		  Game.attackLevels[1-Game.localPlayer] = Game.defenseLevels[1-Game.localPlayer] = 5;
		}
		else if(Game.playerBalance[1-Game.localPlayer] == 1)
		{
		  Game.attackLevels[1-Game.localPlayer] = 7;
		  Game.defenseLevels[1-Game.localPlayer] = 3;	
		}
		else if(Game.playerBalance[1-Game.localPlayer] == 0)
		{
		  Game.attackLevels[1-Game.localPlayer] = 10;
		  Game.defenseLevels[1-Game.localPlayer] = 0;	
		}
		 
		Team p = Game.localPlayer == 1 ? Team.home : Team.away;
		p.applyStyle(Game.playerStyles[1-Game.localPlayer]);
		if(Game.playerBalance[1-Game.localPlayer] == 2)
		{
			p.tactic = 0;
		}
		else p.tactic = (Game.attackLevels[1-Game.localPlayer] - 5) << 1;
	}

	/** Send the sync state byte to the peer (slot 29). */
	public static void writeFlagByte(int flagGroup0)
	{
		int startIndex = Game.sectionOffsets[29];
		Game.sendBuffer[startIndex] = (byte)(flagGroup0);
		commitSection(29);
	}

	/** Apply the peer's sync state byte when it differs from the local one. */
	public static void readFlagByte() {
		int startIndex = Game.sectionOffsets[29];
		if(!isSectionPresent(29, 0))
		{
			return;
		}
        int remoteSyncFlag1 = Game.recvBuffer[startIndex] & 0xFF;
		if(remoteSyncFlag1 != Game.syncState)
		{
			Game.changeState(true, 1, remoteSyncFlag1);
		}
	}

	/** Pack the bonus flag and both free-card rows into slot 31. */
	public static void writeBoardFlags()
	{
		int startIndex = Game.sectionOffsets[31];
		Game.sendBuffer[startIndex++] = (byte)(Game.bonusActive ? 1 : 0);
		for(int i=0;i<2;i++)
		{
			for(int col=0;col<12;col++)
			{
				Game.sendBuffer[startIndex+col*2+i*(12*2)] = (byte)Game.freeCards[i][col];
				Game.sendBuffer[startIndex+col*2+1+i*(12*2)] = (byte)(Game.freeCards[i][col] >> 8 & 0xFF);
			}
		}
		commitSection(31);
	}

	/** Receive the peer's bonus flag and free-card rows. */
	public static void readBoardFlags()
	{
		int startIndex = Game.sectionOffsets[31];
		if(!isSectionPresent(31, 0))return;
		if(Game.recvBuffer[startIndex] == 1)
		{
			Game.bonusActive = true;
		}
		else if(Game.recvBuffer[startIndex] == 0)Game.bonusActive = false;
		startIndex++;
		for(int i=0;i<2;i++)
		{
			for(int col=0;col<12;col++)
			{
				Game.freeCards[i][col] = (short) ((Game.recvBuffer[startIndex+col*2+i*(12*2)]) & 0xFF);
				Game.freeCards[i][col] |= (short) ((Game.recvBuffer[startIndex+col*2+1+i*(12*2)] << 8)&0xFF00);
			}
		}
	}

	/** Slot 33: 11 serialized units + 3 extra blocks per side, 15 bytes each.
	 *  Header: [int 420]. Total = 4 + 2*14*15 = 424B. */
	public static void writeLayoutTable()
	{
		int startIndex = Game.sectionOffsets[33];
		System.arraycopy(intToBytes(15 * 14 * 2), 0, Game.sendBuffer, startIndex, 4);
		startIndex += 4;
		for(int m=0;m<2;m++)
		{
			int qi = 0;
			for(qi=0;qi<14;qi++)
			{
				byte[] q;
				if(qi < 11)
				{
					Unit o = Team.teams[m].units[qi];
					o.writeTo(Game.unitBytes);
					q = Game.unitBytes;
				}
				else{
					q = Game.extraBlocks[m * 3 + qi - 11];
				}
				System.arraycopy(q, 0, Game.sendBuffer, startIndex+(qi*15)+(m*15*14), 15);
			}
		}
		commitSection(33);
	}

	/** Fetch one 15B row from the peer's layout; the whole layout is cached on first use.
	 *  Returns an empty row when nothing is cached and slot 33 is absent. */
	public static byte[] loadLayoutRow(int side, int id)
	{
		int startIndex = Game.sectionOffsets[33];
		startIndex += 4;
		byte[] blockBytes = new byte[15];
		if (savedBlocks == null) {
			if (!isSectionPresent(33, 0)) return blockBytes;
			savedBlocks = new byte[2][15*14];
			for(int i=0;i<2;i++)
				for(int j2 = 0;j2<14;j2++)
					System.arraycopy(Game.recvBuffer, startIndex+(j2*15)+(i*15*14), savedBlocks[i], j2*15, 15);
		}
		System.arraycopy(savedBlocks[side], id * 15, blockBytes, 0, 15);
		return blockBytes;
	}

	/** Slot 32 (kind 1): pack the status of the 11 units of each side. */
	public static void writeUnitCounts()
	{
		int startIndex = Game.sectionOffsets[32];
		Game.sendBuffer[startIndex++] = (byte) 1;
		for(int i=0;i<2;i++)
			for(int i2 = 0;i2<11;i2++)
				Game.sendBuffer[startIndex + i2 + i*(11)] = (byte) Team.teams[i].units[i2].status;
		commitSection(32);
	}

	/** Apply the peer's unit status values from slot 32. */
	public static void readUnitCounts()
	{
		int startIndex = Game.sectionOffsets[32];
		if(!isSectionPresent(32, 0))return;
		if (Game.recvBuffer[startIndex++] != 1)return;
		for(int i=0;i<2;i++)
			for(int i2 = 0;i2<11;i2++)
				Team.teams[i].units[i2].status = Game.recvBuffer[startIndex + i2 + i*(11)] & 0xFF;
	}

	/** Slot 28: stage and serve side in one byte, then the ball position. */
	public static void writeNetConfig()
	{
		int startIndex = Game.sectionOffsets[28];
		Game.sendBuffer[startIndex] = (byte)((Team.serveSide << 7) | (Game.stage&0xFF));
		System.arraycopy(intToBytes(Sprite.ball.posX), 0, Game.sendBuffer, startIndex+1, 4);
		System.arraycopy(intToBytes(Sprite.ball.posY), 0, Game.sendBuffer, startIndex+5, 4);
		commitSection(28);
	}

	/** Restore the peer's stage, serve side and ball position from slot 28. */
	public static void readNetConfig()
	{
		int startIndex = Game.sectionOffsets[28];
		if(!isSectionPresent(28, 0))return;

		Team.serveSide = (Game.recvBuffer[startIndex] >> 7) & 0x01;
		Game.stage = Game.recvBuffer[startIndex] & 0x7F;

		Sprite.ball.posX = bytesToInt(Game.recvBuffer, startIndex+1);
		Sprite.ball.posY = bytesToInt(Game.recvBuffer, startIndex+5);
	}

	/** Slot 19: pack the game options. */
	public static void writeOptions()
	{
		int xp = Game.sectionOffsets[19];
		Game.sendBuffer[xp] = (byte) Game.difficulty;
		Game.sendBuffer[xp+1] = (byte) Game.speed;
		Game.sendBuffer[xp+2] = (byte) Game.fieldType;
		Game.sendBuffer[xp+3] = (byte) Game.weather;
		Game.sendBuffer[xp+4] = (byte) Game.timeLimit;
		Game.sendBuffer[xp+5] = (byte) Game.stadium;
		Game.sendBuffer[xp+6] = (byte) Game.formation;
		Game.sendBuffer[xp+7] = (byte) Game.refereeLevel;
		Game.sendBuffer[xp+8] = (byte) (Game.offsideRule ? 1:0);
		Game.sendBuffer[xp+8] += (byte) (Game.injuryRule << 1);
		Game.sendBuffer[xp+9] = (byte) Game.viewMode;
		commitSection(19);
	}

	/** Restore the peer's game options from slot 19; a changed formation is applied to the opponent first. */
	public static void readOptions() {
		if(!isSectionPresent(19, 0))
		{
			return;
		}
		int xp = Game.sectionOffsets[19];
		Game.difficulty = Game.recvBuffer[xp] & 0xFF;
		Game.speed = Game.recvBuffer[xp+1] & 0xFF;
		Game.fieldType = Game.recvBuffer[xp+2] & 0xFF;
		Game.weather = Game.recvBuffer[xp+3] & 0xFF;
		Game.timeLimit = Game.recvBuffer[xp+4] & 0xFF;
		Game.stadium = Game.recvBuffer[xp+5] & 0xFF;
		int aura = Game.recvBuffer[xp+6] & 0xFF;
		if(Game.formation != aura)Game.applyFormation(1-Game.localPlayer, Game.formations[1-Game.localPlayer], 0);
		Game.formation = aura;
		Game.refereeLevel = Game.recvBuffer[xp+7] & 0xFF;
		Game.offsideRule = (Game.recvBuffer[xp+8] & 0xFF) == 1;
		Game.injuryRule = (Game.recvBuffer[xp+8] >> 1) & 1;
		Game.viewMode = Game.recvBuffer[xp+9] & 0xFF;
		if(Game.lobbyState == 0)
		{
			Game.showField = (Game.fieldType == 1) ? false:true;
			Game.autoView = (Game.viewMode == 0) ? true:false;
		}
	}

	/** Slot 24: indexes of both equipped units (-1 when none) and the away power level. */
	public static void writeDeviceSlots()
	{
		int startIndex = Game.sectionOffsets[24];
		int byte0 = -1;
		int byte1 = -1;
		if(Unit.equipped != null) {
			if(Unit.equipped[0] != null && Unit.equipped[0].state != -1)
				byte0 = Unit.equipped[0].index;
			if(Unit.equipped[1] != null && Unit.equipped[1].state != -1)
				byte1 = Unit.equipped[1].index;
		}
		Game.sendBuffer[startIndex] = (byte)byte0; // idx
		Game.sendBuffer[startIndex+1] = (byte)byte1; // idx
		Game.sendBuffer[startIndex+2] = (byte)Team.away.powerLevel; // power byte
		commitSection(24);
	}

	/** Apply the peer's equipped units and power level from slot 24. */
	public static void readDeviceSlots()
	{
		int startIndex = Game.sectionOffsets[24];
		int byte0 = Game.recvBuffer[startIndex] & 0xFF;
		int byte1 = Game.recvBuffer[startIndex+1] & 0xFF;
		Team.away.powerLevel = Game.recvBuffer[startIndex+2] & 0xFF;

		if(byte0 != 0xFF)
			Unit.equipped[0] = Team.home.units[byte0];
		if(byte1 != 0xFF)
			if(Game.equipMode == 7)
				Unit.equipped[1] = Team.away.units[byte1];
			else if(Game.equipMode == 8)
				Unit.equipped[1] = Team.home.units[byte1];
	}

	/** Slot 26: unit index, flag and side in one byte. */
	// b0-5=unit index, b6=flag, b7=side
	public static void writeHudState(int side, int unitIndex, boolean b6)
	{
		int startIndex = Game.sectionOffsets[26];
		// b0-5
		Game.sendBuffer[startIndex] = (byte) (unitIndex & 0x3F);
		// b7
		Game.sendBuffer[startIndex] |= (byte) (side == 1 ? 0x80 : 0);
		// b6
		Game.sendBuffer[startIndex] |= (byte) (b6 ? 0x40 : 0);
		commitSection(26);
	}

	/** Unpack slot 26 and mark the given unit with the received flag. */
	public static void readHudState()
	{
		if(!isSectionPresent(26, 0))return;
		int startIndex = Game.sectionOffsets[26];

		int side = (Game.recvBuffer[startIndex] & 0x80) == 0 ? 0 : 1;
		boolean b6 = (Game.recvBuffer[startIndex] & 0x40) != 0;
		int unitIndex = (Game.recvBuffer[startIndex] & 0x3F);

		Game.markUnit(Team.teams[side].units[unitIndex], b6);
	}

	/** Slot 25: pack the selected, pass target, tackler, keeper, receiver, shooter and defender units. */
	public static void writeEntityStates(){
		int startIndex = Game.sectionOffsets[25];
		int ddb = -1; // selectedUnit
		int gdb = -1; // passTarget
		int pdb = -1; // tackler
		int tdb = -1; // keeper
		int rdb = -1; // receiver
		int mdb = -1; // shooter
		int wdb = -1; // defender

		int dc = 0;
		int dgc = 0;
		int pc = 0;
		int tc = 0;
		int rc = 0;
		int mc = 0;
		int wc = 0;
		int ml = 0;

		int pl = 0;

		if(Unit.selectedUnit != null)
		{
			dc = Unit.selectedUnit.team.side;
			ddb = Unit.selectedUnit.index;
		}

		if(Team.passTarget != null)
		{
			dgc = Team.passTarget.team.side;
			gdb = Team.passTarget.index;
		}

		if(Unit.tackler != null)
		{
			pc = Unit.tackler.team.side;
			pdb = Unit.tackler.index;
			pl = Unit.tackleTimer < 15 ? 1 : 0;
		}
		if(Team.keeper != null)
		{
			tc = Team.keeperTeam.side;
			tdb = Team.keeper.index;
		}

		if(Team.receiver != null)
		{
			rc = Team.receiver.team.side;
			rdb = Team.receiver.index;
		}

		if(Team.shooter != null && Team.shooter.shotState > 0)
		{
			mc = Team.shooter.team.side;
			mdb = Team.shooter.index;
			ml = Team.shooter.shotState;
		}

		if(Unit.defender != null)
		{
			wc = Unit.defender.team.side;
			wdb = Unit.defender.index;
		}

		Game.highlightedUnits[0] = Unit.selectedUnit;
		Game.highlightedUnits[1] = Team.passTarget;

		Game.sendBuffer[startIndex] = (byte) ddb;
		Game.sendBuffer[startIndex+15] = (byte) gdb;

		// b0-5 index, b6-7 side
		if(ddb != -1)
		{
			Game.sendBuffer[startIndex] = (byte) ((dc << 6) | ddb);
			System.arraycopy(intToBytes(Unit.selectedUnit.posX), 0, Game.sendBuffer, startIndex+1, 4);
			System.arraycopy(intToBytes(Unit.selectedUnit.posY), 0, Game.sendBuffer, startIndex+5, 4);
			Game.sendBuffer[startIndex+9] = (byte) (Unit.selectedUnit.team.direction == -1 ? 0:1);
			Game.sendBuffer[startIndex+9] |= (byte) (kickFlag ? 2:0);
			Game.sendBuffer[startIndex+9] |= (byte) (Team.home.attacking ? 4:0);
			Game.sendBuffer[startIndex+9] |= (byte) (Team.away.attacking ? 8:0);
			Game.sendBuffer[startIndex+10] = (byte) ((Unit.kickPower << 1));
			Game.sendBuffer[startIndex+10] |= (byte) ((Unit.selectedUnit.dribbling) ? 1:0);
			int flag3 = Team.isSetPiece() ? 1:0;
			Game.sendBuffer[startIndex+11] = (byte) ((flag3 << 1) | Unit.selectedUnit.state);
			Game.sendBuffer[startIndex+12] = (byte) Unit.selectedUnit.stamina;
			Game.sendBuffer[startIndex+13] = (byte) Unit.selectedUnit.facing;
			Game.sendBuffer[startIndex+14] = (byte) Team.possessionTime;
			kickFlag = false;
		}

		if(gdb != -1)
		{
			Game.sendBuffer[startIndex+15] = (byte) ((dgc << 6) | gdb);
			System.arraycopy(intToBytes(Team.passTarget.posX), 0, Game.sendBuffer, startIndex+16, 4);
			System.arraycopy(intToBytes(Team.passTarget.posY), 0, Game.sendBuffer, startIndex+20, 4);
		}

		Game.sendBuffer[startIndex+24] = (byte) pdb;
		if(pdb != -1)Game.sendBuffer[startIndex+24] = (byte) ((pc << 6) | pdb | (pl != 0 ? 0x20:0));

		Game.sendBuffer[startIndex+25] = (byte) tdb;
		if(tdb != -1)Game.sendBuffer[startIndex+25] = (byte) ((tc << 6) | tdb);

		Game.sendBuffer[startIndex+26] = (byte) rdb;
		if(rdb != -1)Game.sendBuffer[startIndex+26] = (byte) ((rc << 6) | rdb);

		Game.sendBuffer[startIndex+27] = (byte) mdb;
		if(mdb != -1)Game.sendBuffer[startIndex+27] = (byte) ((mc << 6) | mdb | (ml << 4));

		Game.sendBuffer[startIndex+28] = (byte) wdb;
		if(wdb != -1)Game.sendBuffer[startIndex+28] = (byte) ((wc << 6) | wdb);

		commitSection(25);
	}

	/** Slot 25: unpack and apply the peer's unit references and the selected unit's state. */
	public static void readEntityStates()
	{
		int startIndex = Game.sectionOffsets[25];
		int ddb = Game.recvBuffer[startIndex] & 0xFF;
		int gdb = Game.recvBuffer[startIndex+15] & 0xFF;
		int pdb = Game.recvBuffer[startIndex+24] & 0xFF;
		int tdb = Game.recvBuffer[startIndex+25] & 0xFF;
		int rdb = Game.recvBuffer[startIndex+26] & 0xFF;
		int mdb = Game.recvBuffer[startIndex+27] & 0xFF;
		int wdb = Game.recvBuffer[startIndex+28] & 0xFF;

		if(ddb != 0xFF)
		{
			Team.teams[((ddb >> 6) & 0x01)].units[ddb & 0xBF].select();
			Unit.selectedUnit.posX = bytesToInt(Game.recvBuffer, startIndex+1);
			Unit.selectedUnit.posY = bytesToInt(Game.recvBuffer, startIndex+5);
			kickFlag = ((Game.recvBuffer[startIndex+9] >> 1) & 0x01) == 1;
			Team.home.attacking = ((Game.recvBuffer[startIndex+9] >> 2) & 0x01) == 1;
			Team.away.attacking = (Game.recvBuffer[startIndex+9] >> 3) == 1;
			Unit.selectedUnit.team.direction = (Game.recvBuffer[startIndex+9] & 0x01) == 0 ? -1:1;
			Unit.kickPower = (Game.recvBuffer[startIndex+10] >> 1);
			Unit.selectedUnit.dribbling = ((Game.recvBuffer[startIndex+10] & 0x01) == 1);

			Unit.selectedUnit.state = (Game.recvBuffer[startIndex+11] & 0x01);
			setPieceActive = ((Game.recvBuffer[startIndex+11] >> 1) & 0x01) == 1;

			Unit.selectedUnit.stamina = Game.recvBuffer[startIndex+12] & 0xFF;
			Unit.selectedUnit.facing = Game.recvBuffer[startIndex+13] & 0xFF;
			Team.possessionTime = Game.recvBuffer[startIndex+14] & 0xFF;
		} 

		if(gdb != 0xFF)
		{
			Team.passTarget = Team.teams[((gdb >> 6) & 0x01)].units[gdb & 0x0F];
			Team.passTarget.posX = bytesToInt(Game.recvBuffer, startIndex+16);
			Team.passTarget.posY = bytesToInt(Game.recvBuffer, startIndex+20);
		}

		if(pdb != 0xFF)
		{
			Unit.tackler = Team.teams[((pdb >> 6) & 0x01)].units[pdb & 0x0F];
		}

		if(tdb != 0xFF)
		{
			Team.keeperIndex = tdb & 0x0F;
			Team.keeper = Team.teams[((tdb >> 6) & 0x01)].units[Team.keeperIndex];
			Team.keeperSide = ((tdb >> 6) & 0x01);
			Team.keeperTeam = Team.teams[((tdb >> 6) & 0x01)];
		}

		if(rdb != 0xFF)
		{
			Team.receiver = Team.teams[((rdb >> 6) & 0x01)].units[rdb & 0x0F];
		}

		if(mdb != 0xFF)
		{
			Team.shooter = Team.teams[((mdb >> 6) & 0x01)].units[mdb & 0x0F];
			Team.shooter.shotState = (mdb >> 4) & 3;
			if(Team.shooter.shotState == 2)Team.shooter.shotFlag = 1;
		}

		if(wdb != 0xFF)
		{
			Unit.defender = Team.teams[((wdb >> 6) & 0x01)].units[wdb & 0x0F];
		}
	}

	/** Slot 27: both card counts plus one 6-byte card record, cycling backwards through the cards. */
	public static void writeDeckCounts()
	{
		int startIndex = Game.sectionOffsets[27];

		Game.sendBuffer[startIndex] = (byte) Team.home.cardCount;
		Game.sendBuffer[startIndex+1] = (byte) Team.away.cardCount;

		// index of the newest card
		int id = Team.home.cardCount + Team.away.cardCount - 1;
		if(id < 0)return;

		// once the resend delay has run out, send one earlier card per call
		if(Game.resendDelay < 0)
		{
			if(sendCursor < 0)
			{
				id = Team.home.cardCount + Team.away.cardCount - 1;
				sendCursor = id - 1;
			}else{
				id = sendCursor;
				sendCursor--;
			}
		}else{
			Game.resendDelay--;
		}

		Game.sendBuffer[startIndex+2] = (byte) (id);

		System.arraycopy(Game.cardData, id*6, Game.sendBuffer, startIndex+3, 6);

		commitSection(27);
	}

	/** Apply the peer's card counts and card record from slot 27, then draw the cards. */
	public static void restoreDeckCounts(Graphics g)
	{
		int startIndex = Game.sectionOffsets[27];
		if(!isSectionPresent(27, 0))return;

		lastCountA = Game.recvBuffer[startIndex];
		lastCountB = Game.recvBuffer[startIndex+1];

		if(lastCountA != Team.home.cardCount || lastCountB != Team.away.cardCount)
		{
			Team.home.cardCount = lastCountA;
			Team.away.cardCount = lastCountB;
		}

		byte id = Game.recvBuffer[startIndex+2];

		System.arraycopy(Game.recvBuffer, startIndex+3, Game.cardData, id*6, 6);

		Game.drawCards(g);
	}

	/** Slot 18: send the selection row/column/page, item and stage with their confirm bits. */
	public static void writeInputState()
	{
		int startIndex = Game.sectionOffsets[18];
		Game.sendBuffer[startIndex] = (byte)(Game.selectedRow);
		Game.sendBuffer[startIndex+1] = (byte)(Game.selectedColumn);
		Game.sendBuffer[startIndex+2] = (byte)(Game.selectedPage);

		// top bit carries the confirm flag
		Game.sendBuffer[startIndex+3] = (byte)((Game.selectedItem&255) | (Game.itemConfirmed ? 0x80 : 0));

		Game.sendBuffer[startIndex+4] = (byte)((Game.stage&255) | (Game.stageConfirmed ? 0x80 : 0));

		commitSection(18);
	}

	/** Receive and apply the peer's selection state from slot 18. */
	public static void readInputState()
	{
		if(!isSectionPresent(18, 0))return;
		int startIndex = Game.sectionOffsets[18];

		Game.selectedRow = Game.recvBuffer[startIndex] & 255;
		Game.selectedColumn = Game.recvBuffer[startIndex+1] & 255;
		Game.selectedPage = Game.recvBuffer[startIndex+2] & 255;
		Game.selectedItem = Game.recvBuffer[startIndex+3] & 127;
		Game.itemConfirmed = ((Game.recvBuffer[startIndex+3] >> 8) & 0x01) == 1;

		Game.stage = Game.recvBuffer[startIndex+4] & 127;
		Game.stageConfirmed = ((Game.recvBuffer[startIndex+4] >> 8) & 0x01) == 1;
	}

	/** Pack both teams' card counts into slot 20. */
	public static void writePlayerCounts()
	{
		int startIndex = Game.sectionOffsets[20];

		Game.sendBuffer[startIndex] = (byte) Team.home.cardCount;
		Game.sendBuffer[startIndex+1] = (byte) Team.away.cardCount;
		commitSection(20);
	}

	/** Apply the card counts received in slot 20. */
	public static void readPlayerCounts()
	{
		if(!isSectionPresent(20, 0))return;

		lastCountA = Game.recvBuffer[Game.sectionOffsets[20]] & 255;
		lastCountB = Game.recvBuffer[Game.sectionOffsets[20]+1] & 255;

		if(lastCountA != Team.home.cardCount || lastCountB != Team.away.cardCount)
		{
			Team.home.cardCount = lastCountA;
			Team.away.cardCount = lastCountB;
		}
	}

	/** Slot 9: radar power in the high nibble, radar mode in the low nibble. */
	public static void writeRadarSettings()
	{
		int startIndex = Game.sectionOffsets[9];
		int radar_idx = Unit.radarMode;
		if(radar_idx == 7 || (radar_idx == 3 && Team.gamePhase == 8))
		{
			// modes not yet unlocked are sent as 0
			if(!Team.radarUnlocked)radar_idx = 0;
		}
	
		Game.sendBuffer[startIndex] = (byte) ((Unit.radarPower << 4) | radar_idx);
		commitSection(9);
	}

	/** Receive the radar mode and power from slot 9; radarHidden is set when absent or the mode is not 2, 3, 5 or 7. */
	public static void readRadarSettings()
	{
		if(!isSectionPresent(9, 0)){
			Game.radarHidden = true;
			return;
		}

		if(Unit.selectedUnit == null || Unit.selectedUnit.state != 1)return;

		int idx = Game.recvBuffer[Game.sectionOffsets[9]] >> 4 & 15;
		if(idx < 0)idx = 15;
		int radarMode = Game.recvBuffer[Game.sectionOffsets[9]] & 15;

		if(!(radarMode == 5 || radarMode == 2 || radarMode == 3 || radarMode == 7)){
			Game.radarHidden = true;
		}else {
			Unit.radarPower = idx;
			if(radarMode != 7)Unit.radarMode = radarMode;
			Game.radarHidden = false;
		}

		if(radarMode != 0)System.out.println("s_radar="+Unit.radarMode+" s_power="+Unit.radarPower);

		Game.radarReceived = 1;
	}

	/** Slot 10: pack 4 command bytes. */
	public static void writeCommandBytes(int byte0, int byte1, int byte2, int byte3)
	{
		int startIndex = Game.sectionOffsets[10];
		Game.sendBuffer[startIndex] = (byte)(byte0);
		Game.sendBuffer[startIndex+1] = (byte)(byte1);
		Game.sendBuffer[startIndex+2] = (byte)(byte2);
		Game.sendBuffer[startIndex+3] = (byte)(byte3);
		commitSection(10);
	}

	/** Draw the bar with its moving marker while barVisible is set. */
	public static void drawCountdownBar(Graphics g)
	{
		if(barVisible && (Team.gamePhase == 0 && Game.stage != 99 || Team.barForced))
		{
			g.setClip(barX,barY,Game.hudSprites.frameWidths[2],Game.hudSprites.frameHeights[2]);
			Game.hudSprites.drawFrame(g, 2, barX, barY, 0);
			g.setClip(0,0,320,240);
			g.setColor(0);
			int h_offset = Game.hudSprites.frameHeights[2]-2;
			g.fillRect(barX+1, barY+1, barFillWidth == 255 ? 0:barFillWidth, h_offset);
			g.fillRect(barGapX == 255 ? 0:barGapX, barY+1, barGapWidth == 255 ? 0:barGapWidth, h_offset);
			// center the marker frame on markerX
			int sel_offset = 1 + Game.hudSprites.frameWidths[4] >> 1;
			Game.hudSprites.drawFrame(g, 4, markerX-sel_offset, barY-2, 0);
		}
	}

	/** Parse slot 10: show the bar and move its marker back and forth until a key stops it. */
	public static void updateScrollAnimation()
	{
		boolean flag_v_2 = StateSerializer.isSectionPresent(10, 0);
		boolean isPending = false;
		if(pendingFrames-- > 0)
		{
			isPending = true;
		}

		// keep the bar alive for one more call after the slot stops arriving
		if(flag_v_2)pendingFrames = 1;
		if(flag_v_2 || isPending){
			boolean success = false;
			if(flag_v_2)
			{
				int s_progress_bar_b2 = Game.recvBuffer[Game.sectionOffsets[10]+3] & 0xFF;
				if(s_progress_bar_b2 == 1){
					barFillWidth = Game.recvBuffer[Game.sectionOffsets[10]] & 0xFF;
					barGapX = Game.recvBuffer[Game.sectionOffsets[10]+1] & 0xFF;
					barGapWidth = Game.recvBuffer[Game.sectionOffsets[10]+2] & 0xFF;
					success = true;
				}
			}else if(barVisible && isPending)success = true;

			if(success)
			{
				barVisible = true;
				if(Game.isKeyDown(1024))markerMoving = false;
				if(!markerMoving)
				{
					writeSlotValue(12, markerX); // send the stopped marker position
				}else {
					markerX += markerForward ? 6:-6;
					if(markerX >= barX + 90){
						markerX = barX + 90;
						markerForward = false;
						return;
					} else if(markerX <= barX){
						markerX = barX;
						markerForward = true;
						return;
					}
				}
				return;
			}

			if(Team.gamePhase == 0)
			{
				markerForward = true;
				markerX = barX+45;
				markerMoving = true;
			}
			barVisible = false;
		}
	}

	/** Write one byte into the given slot; for slot 8 the value 3 is sent as 204,
	 *  and is dropped when bonusEnabled is off or the value is already 204. */
	public static void writeSlotValue(int slot, int value)
	{
		int startIndex = Game.sectionOffsets[slot];

		if(slot == 8 && ((value == 3 && !Game.bonusEnabled)||(value == 204)))return;

		if(slot == 8 && value == 3)value = 204;
		Game.sendBuffer[startIndex] = (byte)(value);

		commitSection(slot);
	}

    /** Read the first received byte of the given slot, unsigned. */
	public static int readByteAt(int slot)
	{
		return Game.recvBuffer[Game.sectionOffsets[slot]] & 0xFF;
	}

	/** Send the action code in slot 15. */
	public static void writeActionCodeSlot()
	{
		int startIndex = Game.sectionOffsets[15];
		Game.sendBuffer[startIndex] = (byte)(actionCode);
		commitSection(15);
	}

	/** Read the peer's action code from slot 15. */
	public static void readActionCodeSlot()
	{
		if(!isSectionPresent(15, 0))return;
		int startIndex = Game.sectionOffsets[15];
		actionCode = (int)(Game.recvBuffer[startIndex] & 0xFF);
	}

	/** Slot 14: pack keyStates[0-4] into byte0 and keyStates[5-9] into byte1, one bit each. */
	public static void writeKeyBits()
	{
		int startIndex = Game.sectionOffsets[14];
		int sides = 0;
		int sider = 0;
		for(int i=0;i<5;i++){
			if(Team.keyStates[i])sides |= (1<<i);
			if(Team.keyStates[i+5])sider |= (1<<i);
		}
		Game.sendBuffer[startIndex] = (byte) (sides);
		Game.sendBuffer[startIndex+1] = (byte) (sider);
		commitSection(14);
	}

	/** Decode the two 5-bit key bitmaps of slot 14 into keyStates. */
	public static void readKeyBits()
	{
		if(!isSectionPresent(14, 0))return;
		int startIndex = Game.sectionOffsets[14];
		int keys = Game.recvBuffer[startIndex] & 0xFF;
		int keyr = Game.recvBuffer[startIndex+1] & 0xFF;
		for(int i=0;i<5;i++){
			if(((keys >> i)&1) == 1)Team.keyStates[i] = true;
			else Team.keyStates[i] = false;

			if(((keyr >> i)&1) == 1)Team.keyStates[i+5] = true;
			else Team.keyStates[i+5] = false;
		}
	}

	/** Slot 16: UI mode, drop column (0xFF when none) and a flag byte with the optional repeat data. */
	public static void writeUiState()
	{
		int startIndex = Game.sectionOffsets[16];
		Game.sendBuffer[startIndex] = (byte)(Team.uiMode);
		Game.sendBuffer[startIndex+1] = (byte)(Team.dropSelected ? Team.dropColumn&0xFF : 0xFF);
		Game.sendBuffer[startIndex+2] = (byte)((Game.refreshRequested ? 1:0) | (Team.barForced ? 2:0));
		
		if(repeatCount > 0)
		{
			// Count
			Game.sendBuffer[startIndex+2] |= ((repeatFlags&0x0F) << 2);
			// Reverse or not
			Game.sendBuffer[startIndex+2] |= ((repeatValue&0x01) << 6);
			// marks the repeat data as present
			Game.sendBuffer[startIndex+2] |= 0x80;
			repeatCount--;
		}
		Game.refreshRequested = false;
		commitSection(16);
	}

	/** Apply slot 16: in UI mode 4 deal the pending cards, then apply drop column, refresh and repeat data. */
	public static void readUiState()
	{
		if(!isSectionPresent(16, 0))return;
		int startIndex = Game.sectionOffsets[16];
		if((Team.uiMode = (Game.recvBuffer[startIndex] & 0xFF)) == 4){
			if(Game.pendingTeam != -1){
				for(int i=0;i<Game.targetCounts[Game.pendingTeam]-Game.currentCounts[Game.pendingTeam];i++)
				{
					Game.dealIndex=i;
					Game.dealCard(Game.pendingTeam, Game.dealQueue[6*Game.pendingTeam+i+6-Game.targetCounts[Game.pendingTeam]], Game.dealQueue[6*Game.pendingTeam+i+3-Game.targetCounts[Game.pendingTeam]]);
				}
				for(int i=0;i<11;i++)Team.teams[Game.pendingTeam].units[i].reset(true);
				Game.targetCounts[Game.pendingTeam] = Game.currentCounts[Game.pendingTeam];
				Game.pendingTeam = -1;
			}
			if(Game.localPlayer != -1 && Game.pendingTeams[1] != -1){
				for(int i=0;i<Game.targetCounts[Game.pendingTeams[1]]-Game.currentCounts[Game.pendingTeams[1]];i++)
				{
					Game.dealIndex=i;
					Game.dealCard(Game.pendingTeams[1], Game.dealQueue[6*Game.pendingTeams[1]+i+6-Game.targetCounts[Game.pendingTeams[1]]], Game.dealQueue[6*Game.pendingTeams[1]+i+3-Game.targetCounts[Game.pendingTeams[1]]]);
				}
				for(int i=0;i<11;i++)Team.teams[Game.pendingTeams[1]].units[i].reset(true);
				Game.targetCounts[Game.pendingTeams[1]] = Game.currentCounts[Game.pendingTeams[1]];
				Game.pendingTeams[1] = -1;
			}
		}
		int valNByte = Game.recvBuffer[startIndex+1] & 0xFF;
		if(valNByte != 255 && !Team.dropSelected)Team.selectDropColumn(valNByte);
		int flag_v = Game.recvBuffer[startIndex+2] & 0x01;
		
		if(flag_v == 1)
			Game.refresh();
		Team.barForced = ((Game.recvBuffer[startIndex+2] >> 1) & 0x01) == 1;
		if((Game.recvBuffer[startIndex+2] & 0x80) != 0){
			try{
				int i=(Game.recvBuffer[startIndex+2] >> 2) & 0x0F;
				int i2=(Game.recvBuffer[startIndex+2] >> 6) & 0x01;
				if(Game.cardStates[i2*728+i*28+24] != 3)
				{
					Game.cardStates[i2*728+i*28+24] = 3;
				}
			}catch (Exception writeFailure) 
			{
				writeFailure.printStackTrace();
			}
		}

	}

	/** Slot 14: send a player-change event (from slot to slot) to the peer. */
	public static void sendPlayerChange(int slotFrom, int slotTo)
	{
		int startIndex = Game.sectionOffsets[14];
		Game.sendBuffer[startIndex] = (byte)(slotFrom);
		Game.sendBuffer[startIndex+1] = (byte)(slotTo);
		System.out.println("Send change player="+slotFrom+" to player="+slotTo);
		commitSection(14);
	}

	/** Apply the peer's player change from slot 14 to the opponent's side. */
	public static void receivePlayerChange()
	{
		if(!isSectionPresent(14, 0))return;
		int startIndex = Game.sectionOffsets[14];
		int valSlot = Game.recvBuffer[startIndex] & 0xFF;
		int valDest = Game.recvBuffer[startIndex+1] & 0xFF;

		Game.swapPlayers(1-localPlayer, valSlot, valDest);
		System.out.println("Received change player="+valSlot+" to player="+valDest);
	}

	/** Slot 21: pack camX (12-bit), camY (11-bit) and lock flag for peer camera sync. */
	public static void writeCameraPosition()
	{
		int startIndex = Game.sectionOffsets[21];

		// low 8 bits each
		Game.sendBuffer[startIndex] = (byte)(Game.cameraX);
		Game.sendBuffer[startIndex+1] = (byte)(Game.cameraY);
		// camY bits 8-10, lock flag, camX bits 8-11
		Game.sendBuffer[startIndex+2] = (byte)((Game.cameraY >> 8 & 7) | (Game.cameraX >> 4 & 0xf0) | (Game.cameraLocked ? 8:0));

		commitSection(21);
	}

	/** Receive camera position from peer; if slot absent, restore from lastCamX/lastCamY. */
	public static void readCameraPosition()
	{
		if(!isSectionPresent(21, 0)) {
			Game.cameraX = lastCamX;
			Game.cameraY = lastCamY;
			return;
		}

		int startIndex = Game.sectionOffsets[21];

		Game.cameraX = ((Game.recvBuffer[startIndex] & 0xFF) | (((Game.recvBuffer[startIndex+2]) & (0xf<<4)) << 4));
		Game.cameraY = (Game.recvBuffer[startIndex+1] & 0xFF) | (((Game.recvBuffer[startIndex+2]) & 7) << 8);
		lastCamX = Game.cameraX;
		lastCamY = Game.cameraY;
		Game.cameraLocked = ((Game.recvBuffer[startIndex+2] & 8) >> 3) == 1;
		
		if(Game.cameraX == 0){
			System.out.println("cam0");
		}
	}

	/** Index of the single set bit in bm, or 18 when bm is not a single bit below 18. */
	private static int bitIndex(int bm){
		for(int i=0;i<18;i++)if(bm==(1<<i))return i;
		return 18;
	}

	/** Slot 3: send the bit indexes of the three local masks and the pending action; skipped when all masks are 0. */
	public static void writeMaskSlots()
	{
		int startIndex = Game.sectionOffsets[3];

		if(Game.moveMasks[0] == 0 && Game.actionMasks[0] == 0 && Game.extraMasks[0] == 0)return;
		int idxa = bitIndex(Game.moveMasks[0]);
		int idxb = bitIndex(Game.actionMasks[0]);
		int idxc = bitIndex(Game.extraMasks[0]);

		Game.sendBuffer[startIndex] = (byte) idxa;
		Game.sendBuffer[startIndex+1] = (byte) idxb;
		Game.sendBuffer[startIndex+2] = (byte) idxc;
		Game.sendBuffer[startIndex+3] = (byte) Game.pendingAction;
		Game.pendingAction = -1;

		commitSection(3);
	}

	/** Apply the masks stored by readMaskSlots to the peer entries, or clear them when none are pending. */
	public static void restoreMasks()
	{
		if (hasPendingMasks) {
			Game.moveMasks[1] = pendingMaskA;
			Game.actionMasks[1] = pendingMaskB;
			Game.extraMasks[1] = pendingMaskC;
			hasPendingMasks = false;
		} else {
			Game.moveMasks[1] = Game.actionMasks[1] = Game.extraMasks[1] = 0;
		}
	}

	/** Unpack slot 3 of the given data into the pending masks; restoreMasks applies them later. */
	public static void readMaskSlots(byte[] chosenIds)
	{
		if(!isBitSet(3, chosenIds))return;
		int offset = Game.sectionOffsets[3];

		// index 18 means no bit set
		int idxa = chosenIds[offset] & 0xFF;
		pendingMaskA = idxa == 18 ? 0 : 1 << idxa;

		int idxb = chosenIds[offset+1] & 0xFF;
		pendingMaskB = idxb == 18 ? 0 : 1 << idxb;

		int idxc = chosenIds[offset+2] & 0xFF;
		pendingMaskC = idxc == 18 ? 0 : 1 << idxc;

		int vl = (chosenIds[offset+3] & 0xFF);
		if(vl != 255)
		{
			Game.actionTimes[vl] = Game.currentTick;

			if(Unit.targets[1] != -1 && (pendingMaskA & 0X3C000) == 0)
			{
				Unit.targets[1] = -1;
			}
		}

		hasPendingMasks = true;
	}

	/** Slot 22: pack viewX (12-bit), viewY (11-bit) and lock flag for peer view-offset sync. */
	public static void writeViewOffset()
	{
		int startIndex = Game.sectionOffsets[22];

		if(Game.sendBuffer != null)
		{
			// low 8 bits each
			Game.sendBuffer[startIndex] = (byte)(Game.viewX);
			Game.sendBuffer[startIndex+1] = (byte)(Game.viewY);
			// viewY bits 8-10, lock flag, viewX bits 8-11
			Game.sendBuffer[startIndex+2] = (byte)((Game.viewY >> 8 & 7) | (Game.viewX >> 4 & 0xf0) | (Game.viewLocked ? 8 : 0));
		}

		commitSection(22);
	}

	/** Receive the view offset and lock flag from slot 22. */
	public static void readViewOffset()
	{
		if(!isSectionPresent(22, 0))return;
		int startIndex = Game.sectionOffsets[22];

		Game.viewX = ((Game.recvBuffer[startIndex] & 0xFF) | (((Game.recvBuffer[startIndex+2]) & (0xf<<4)) << 4));
		Game.viewY = ((Game.recvBuffer[startIndex+1] & 0xFF) | (((Game.recvBuffer[startIndex+2]) & 7) << 8));
		
		Game.viewLocked = ((Game.recvBuffer[startIndex+2] & 8) >> 3) == 1;
	}

    /** Pack a single int into the given slot's buffer location. */
	public static void writeIntSlot(int slotIndex, int value)
	{
		int startIndex = Game.sectionOffsets[slotIndex];
		byte[] rawBytes = intToBytes(value);
		System.arraycopy(rawBytes, 0, Game.sendBuffer, startIndex, rawBytes.length);
		commitSection(slotIndex);
	}

	/** Unmark slot 3 as sent and take its size off the send size. */
	public static void clearFlagBit(int bit) {
		if ((sentSections[0] & 8) != 0) {
			sentSections[0] = (byte) (sentSections[0] & ~8);
			sendSize -= (sectionOffsets[4] - sectionOffsets[3]);
		}
	}

	/** Copy the five section-present bytes to the front of the send buffer (slot 0). */
	public static void writeBitmapHeader(int slotIndex)
	{
		System.arraycopy(Game.sentSections, 0, Game.sendBuffer, 0, 5);
		commitSection(0);
	}

	/** Slot 30: a side flag byte, then 3 bytes per unit holding two 12-bit values. */
	public static void writeUnitSlot(int slot, int side, int byte_1, int byte_2, boolean isServer)
	{
		int startIndex = Game.sectionOffsets[30]+slot*3+1+side*11*3;

		if(isServer)Game.sendBuffer[Game.sectionOffsets[30]] = 1;
		else Game.sendBuffer[Game.sectionOffsets[30]] = 0;

		Game.sendBuffer[startIndex] = (byte) byte_1;
		Game.sendBuffer[startIndex+1] = (byte) byte_2;

		// bits 8-11: byte_2 in the low nibble, byte_1 in the high nibble
		Game.sendBuffer[startIndex+2] = (byte) ((((byte_2 >> 8) & 0x0F)) | ((byte_1 >> 4) & 0xF0));

		commitSection(30);
	}

	/** Read one unit's values from slot 30 into slotX/slotY, falling back to the last received copy;
	 *  returns side or the other side depending on the flag byte. */
	public static int readUnitSlot(int slot, int side)
	{
		if(!isSectionPresent(30, 0))
		{
			if(Game.lastUnitSlots == null)Game.lastUnitSlots = new byte[3*11*2+1];
			else{
				int ofs = slot*3+side*11*3+1;
				Game.slotX = Game.lastUnitSlots[ofs] & 0xFF | ((Game.lastUnitSlots[ofs+2] & 0xF0)<<4);
				Game.slotY = Game.lastUnitSlots[ofs+1] & 0xFF | ((Game.lastUnitSlots[ofs+2] & 0xF)<<8);
				if(Game.lastUnitSlots[0] == 1)return side;
				else return 1-side;
			}
			return 0;
		}

		int startIndex = Game.sectionOffsets[30]+slot*3+1+side*11*3;

		Game.slotX = Game.recvBuffer[startIndex] & 0xFF | ((Game.recvBuffer[startIndex+2] & 0xF0)<<4);
		Game.slotY = Game.recvBuffer[startIndex+1] & 0xFF | ((Game.recvBuffer[startIndex+2] & 0xF)<<8);

		if(Game.lastUnitSlots == null)Game.lastUnitSlots = new byte[3*11*2+1];
		int ofs = slot*3+side*11*3+1;
		Game.lastUnitSlots[0] = Game.recvBuffer[Game.sectionOffsets[30]];
		Game.lastUnitSlots[ofs] = Game.recvBuffer[startIndex];
		Game.lastUnitSlots[ofs+1] = Game.recvBuffer[startIndex+1];
		Game.lastUnitSlots[ofs+2] = Game.recvBuffer[startIndex+2];

		if(Game.recvBuffer[Game.sectionOffsets[30]] == 1)
		{
			return side;
		}else{
			return 1-side;
		}
	}

	/** Read the big-endian int at the start of the given received slot. */
	public static int readIntSlot(int slotIndex){
		return bytesToInt(Game.recvBuffer, Game.sectionOffsets[slotIndex]);
	}

	/** Whether the section bit is set in the received (recv == 0) or sent (recv == 1) bitmap. */
	public static boolean isSectionPresent(int dataType, int recv)
	{
		if(recv == 0 && Game.receivedSections == null)return false;
		if(recv == 1 && Game.sentSections == null)return false;
		int arrIdx = dataType >> 3;
		int bitIdx = dataType % 8;
		if(((recv == 0 ? (int)Game.receivedSections[arrIdx] : (int)Game.sentSections[arrIdx]) >> bitIdx & 1) == 1)
		{
			return true;
		}
		return false;
	}

	/** Return whether bit p is set in allBits array. */
	public static boolean isBitSet(int p, byte[] allBits)
	{
		int arrIdx = p >> 3;
		int bitIdx = p % 8;
		if(((int)allBits[arrIdx] >> bitIdx & 1) == 1)
		{
			return true;
		}
		return false;
	}

	/** Return whether any of the 34 section bits is set in buf. */
	public static boolean anyBitSet(byte[] buf)
	{
		int premLoop = 34;
		for (int p=0; p < premLoop; p++)
		{
			int arrIdx = p >> 3;
			int bitIdx = p % 8;
			
			if((buf[arrIdx] >> bitIdx & 1) == 1)
			{
				return true;
			}
		}
		return false;

	}

	/** Zero-fill buf[0..4]. */
	public static void clearBuffer(byte[] buf)
	{
		if(buf == null)buf = new byte[5];
		for(int i=0;i<5;i++)buf[i] = 0;
	}
}
