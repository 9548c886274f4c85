final class GameSetup {
 	// Creates a new sprite
	private static Sprite createEntity( boolean isFootballer, int index, int kind, int anim, int phase, int[] collisionBox ) {
		// Only isFootballer produces a Config, and callers cast on that basis. collisionBox needs at
		// least 4 entries.
		Sprite entity = isFootballer ? new Config() : new Sprite();

		entity.spriteIndex = index;
		entity.kind = kind;
		entity.animIndex = anim;
		entity.phase = phase;
		entity.boxRight = collisionBox[0];
		entity.boxBottom = collisionBox[1];
		entity.boxLeft = collisionBox[2];
		entity.boxTop = collisionBox[3];
		Sprite.sprites[index] = entity;
		return entity;
	}
	// Creates all the game's sprites
	public static void init()
	{
		int i = 0;
		// Creates both teams
		
		Board.sides = new Board[2];
		Board.playerA = new Board();
		Board.playerB = new Board();
		Board.sides[0] = Board.playerA;
		Board.sides[1] = Board.playerB;
		
		// Sets up the array that holds every sprite
		Sprite.sprites = new Sprite[24];
		Sprite.drawList = new Sprite[24];
		// Reserves index 0 for the ball before the loops hand out indices.
		i++;
		// Places the ball (always at index 0)
		Sprite.ball = createEntity( false, 0, 4, 0, 0, Sprite.smallSpriteBox );
		// One kind-3 entity (the keeper) per team
		for (int j = 0; j < 2; j++)
		{
			Board.sides[j].pieces[0] = (Config)createEntity( true, i++, 3, 0, 0, Sprite.footballerBox );
		}
		// Fourteen kind-2 entities, seven per team
		for (int n = 0; n < 14; n++)
		{
			Config outfielder = (Config)createEntity( true, i++, 2, 0, 0, Sprite.footballerBox );
			if (n < 7)
			{
				// Both boards fill pieces 1..7 (right: n 7..13 becomes 1..7) after pieces[0].
				Board.playerA.pieces[n + 1] = outfielder;
			}
			else if (n < 14)
			{
				Board.playerB.pieces[n - 6] = outfielder;                    
			}
		}
		// Additional sprites
		Sprite.userMarker = createEntity( false, i++, 6, 5, 3, Sprite.smallSpriteBox );
		Sprite.userMarker.loops = true;
		Sprite.cueSprite = createEntity( false, i++, 6, 9, 3, Sprite.smallSpriteBox );
		Sprite.cueSprite.loops = true;
		Sprite.shadowSprite = createEntity( false, i++, 6, 12, 3, Sprite.smallSpriteBox );
		Sprite.shadowSprite.loops = true;
		Sprite.flashSprite = createEntity( false, i++, 6, 15, 1, Sprite.smallSpriteBox );
		Sprite.flashSprite.loops = true;
		// Creates the UI sprite
		Sprite.uiSprite = createEntity( false, i++, 7, 16, 3, Sprite.smallSpriteBox );
		// Creates the two goals
		Sprite.goalPlusX = createEntity( false, i++, 5, 1, 1, Sprite.goalBoxPlusX );
		Sprite.goalPlusX.drawX = 1057;
		Sprite.goalPlusX.drawY = 76;
		Sprite.goalPlusX.loops = false;

		Sprite.goalMinusX = createEntity( false, i++, 5, 0, 1, Sprite.goalBoxMinusX );
		Sprite.goalMinusX.drawX = 281;
		Sprite.goalMinusX.drawY = 370;
		Sprite.goalMinusX.loops = false;

		Sprite.goalPlusX.frameIndex = 0;
		Sprite.goalPlusX.frameId = 3;

		Sprite.goalMinusX.frameIndex = 0;
		Sprite.goalMinusX.frameId = 0;
		
		Sprite.spriteCount = i;
		// Runs last, after every config and sprite exists.
		Board.playerA.setup(0);
		Board.playerB.setup(1);
	}
	// Whether the ball is inside a goal
	public static boolean isBallInGoal()
	{
		// The test is symmetric in X, so the ball counts on either side when |posX| lies strictly
		// between 139264 and 142592.
		if ((Math.abs(Sprite.ball.posX) > 139264 && Math.abs(Sprite.ball.posX) < 142592) && (Sprite.ball.posY > 0-9984 && Sprite.ball.posY < 9984) && Sprite.ball.posZ < 6144)
		{
			return true;
		}
		return false;
	}
	// Whether the ball is drawn in front of the goal sprite
	public static boolean ballInFrontOfGoal()
	{
		if (Sprite.ball.posX > 0)
		{
			if (Sprite.ball.posX > 139264 && Sprite.ball.posZ <= 6144)
			{
				if (isBallInGoal())
				{
					GameCanvas.projectToScreen(Sprite.ball.posX, Sprite.ball.posY, Sprite.ball.posZ);
					int sx = GameCanvas.screenX;
					int sy = GameCanvas.screenY;
					// Screen area cut by a diagonal
					boolean inRect = (sx >= 1054 && sx <= 1111 && (sy >= 52 && sy <= 95));
					// Only the rows above 76 count, minus a triangle where sx-1054 >= 3*(sy-52).
					// For example, at sy 60 the triangle covers sx 1078 and up.
					if (inRect && sy < 76 && !(sy <= 71 && (sx - 1054) * 19 >= (sy - 52) * 57))
					{
						return true;									
					}
					return false;
				}
				if (Sprite.ball.posY >= 9984)
				{
					return true;
				}
				return false;
			}
			// On the positive side, the ball is in front when it is at or below 139264 in X or
			// higher than 6144 in Z.
			return true;
		}
		if (Sprite.ball.posX >= -142592 && Sprite.ball.posY <= 9984 && Sprite.ball.posZ <= 6144)
		{
			return false;
		}
		return true;
	}
	// Simulates the ball's movement
	public static void simulate(int curve, int direction)
	{
		int posX = Sprite.ball.posX;
		int posY = Sprite.ball.posY;
		int posZ = Sprite.ball.posZ;
		int velX = Sprite.ball.velX;
		int velY = Sprite.ball.velY;
		int velZ = Sprite.ball.velZ;
		int frictionX = Sprite.ball.frictionX;
		int frictionY = Sprite.ball.frictionY;
		int savedGravity = Sprite.ball.gravity;
		boolean savedHitGround = Sprite.hitGround;
		boolean inFlight = Sprite.inFlight;
		int lastIndex = -1;
		int step = 0;
		while (step < 100)
		{
			Sprite.inFlight = false;
			Sprite.hitGround = false;
			Sprite.ball.applyGravity();
			Sprite.ball.posX += Sprite.ball.velX;
			Sprite.ball.posY += Sprite.ball.velY;
			Sprite.ball.posZ += Sprite.ball.velZ;
			if (Sprite.flightType == 2 && curve > 0 && Sprite.ball.posZ >= Sprite.ball.targetZ && ((posX > 0) ? (Sprite.ball.posX >= Sprite.ball.destX) : (Sprite.ball.posX <= Sprite.ball.destX)))
			{
				// The flight-type-2 stop records this step without counting it, so lastIndex points at
				// the final recorded entry.
				lastIndex = step;
				Sprite.pathX[step] = Sprite.ball.posX;
				Sprite.pathY[step] = Sprite.ball.posY;
				Sprite.pathZ[step] = Sprite.ball.posZ;
				Sprite.pathInFlight[step] = Sprite.inFlight;
				Sprite.pathHitsGround[step] = Sprite.hitGround;
				break;
			}
			if (Sprite.ball.posZ >= 0)
			{
				Sprite.pathX[step] = Sprite.ball.posX;
				Sprite.pathY[step] = Sprite.ball.posY;
				Sprite.pathZ[step] = Sprite.ball.posZ;
				Sprite.pathInFlight[step] = Sprite.inFlight;
				Sprite.pathHitsGround[step] = Sprite.hitGround;
				step++;
				continue;
			}
			// Landing clamps Z to the ground; if 100 steps pass without landing or stopping,
			// lastIndex stays -1 and no curve or roll is added.
			Sprite.ball.posZ = 0;
			lastIndex = step;
			Sprite.pathX[step] = Sprite.ball.posX;
			Sprite.pathY[step] = Sprite.ball.posY;
			Sprite.pathZ[step] = Sprite.ball.posZ;
			Sprite.pathInFlight[step] = Sprite.inFlight;
			Sprite.pathHitsGround[step] = Sprite.hitGround;
			if (Sprite.flightType == 10 || Sprite.flightType == 1)
			{
				Sprite.ball.destX = Sprite.ball.posX;
				Sprite.ball.destY = Sprite.ball.posY;
			}
			break;
		}

		// Bends the path up to the point of impact
		if (curve > 0 && lastIndex != -1)
		{
			int arcHeight = 0;
			int distance = 0;
			// The sign of direction picks which side of the straight line the curve bends to.
			if (direction == 0)
			{
				if (Sprite.flightType == 2)
				{                    
					if (GameCanvas.aimBarX <= 101)
					{
						direction = -1;
					}
					else
					{
						direction = 1;
					}
				}
				else if (posX > 0)
				{
					if (posY > 0)
					{
						if (posX > 135424 && posY > 86272)
						{
							direction = -1;
						}
						else
						{
							direction = 1;
						}
					}
					else if (posX <= 135424 || posY >= -86272)
					{
						direction = -1;
					}
					else
					{
						direction = 1;
					}
				}
				else if (posY > 0)
				{
					if (posX >= -135424 || posY <= 86272)
					{
						direction = -1;
					}
					else
					{
						direction = 1;
					}
				}
				else if (posX < -135424 && posY < -86272)
				{
					direction = -1;
				}
				else
				{
					direction = 1;
				}                
			}
			distance = ((Sprite.pathX[lastIndex] - posX) * Sprite.dirX >> 8) + ((Sprite.pathY[lastIndex] - posY) * Sprite.dirY >> 8);
			distance = Math.abs(distance);
			int arcSpan = curve * distance / 100;
			int shift = arcSpan - distance / 2;
			// Operands are shifted right by 8 before multiplying so the squared fixed-point values
			// stay within int range.
			int baseHeight = GameCanvas.integerSqrt((arcSpan >> 8) * arcSpan - (distance >> 8) * distance / 4);
			// Each point is lifted off the straight line onto a circle of radius arcSpan;
			// subtracting baseHeight makes the first and last points keep their original
			// positions. With curve 50, arcSpan is half the distance, baseHeight is 0, and
			// the path becomes a half circle.
			for (int i = 0; i <= lastIndex; i++)
			{
				int pointX = Sprite.pathX[i];
				int pointY = Sprite.pathY[i];
				int along = ((pointX - posX) * Sprite.dirX >> 8) + ((pointY - posY) * Sprite.dirY >> 8);
				along += shift;
				arcHeight = GameCanvas.integerSqrt(2 * (along >> 8) * arcSpan - (along >> 8) * along);
				int newX = ((along - shift) * (Sprite.dirX) >> 8) - ((arcHeight - baseHeight) * (Sprite.dirY * direction) >> 8);
				int newY = ((along - shift) * (Sprite.dirY * direction) >> 8) + ((arcHeight - baseHeight) * (Sprite.dirX) >> 8);
				newX += posX;
				newY += posY * direction;
				Sprite.pathX[i] = newX;
				Sprite.pathY[i] = newY * direction;
			}

			// Re-aims the velocity along the last curved segment with its speed unchanged, so the
			// roll continues along the curve's tangent.
			if (lastIndex > 0)
			{
				int deltaX = Sprite.pathX[lastIndex] - Sprite.pathX[lastIndex - 1];
				int deltaY = Sprite.pathY[lastIndex] - Sprite.pathY[lastIndex - 1];
				int length = Math.max(1, GameCanvas.approxLength(deltaX, deltaY));
				Sprite.dirX = (deltaX << 8) / length;
				Sprite.dirY = (deltaY << 8) / length;
				applyDamping(256, Sprite.dirX, Sprite.dirY);
				length = GameCanvas.approxLength(Sprite.ball.velX, Sprite.ball.velY);
				Sprite.ball.velX = (Sprite.dirX * length) >> 8;
				Sprite.ball.velY = (Sprite.dirY * length) >> 8;
			}
			else
			{
				Sprite.dirX = 0;
				Sprite.dirY = 0;
				Sprite.ball.velX = 0;
				Sprite.ball.velY = 0;
			}
			
		}
		if (lastIndex != -1)
		{
			int i = lastIndex + 1;
			while (i < 100)
			{
				// In flight type 0 the safe position is taken once, when speed first falls to 1024 or
				// less.
				if (Sprite.flightType == 0 && Sprite.rollTargetPending && GameCanvas.approxLength(Sprite.ball.velX, Sprite.ball.velY) <= 0x400)
				{
					Sprite.ball.destX = Sprite.ball.posX;
					Sprite.ball.destY = Sprite.ball.posY;
					Sprite.rollTargetPending = false;
				}
				if (Sprite.ball.velX == 0 && Sprite.ball.velY == 0 && Sprite.ball.velZ == 0)
				{
					// Repeats the last point while the ball is stopped
					int stopIndex = i;
					while (i < (stopIndex + 5) && i < 100)
					{
						Sprite.pathX[i] = Sprite.pathX[stopIndex - 1];
						Sprite.pathY[i] = Sprite.pathY[stopIndex - 1];
						Sprite.pathZ[i] = Sprite.pathZ[stopIndex - 1];
						Sprite.pathInFlight[i] = Sprite.inFlight;
						Sprite.pathHitsGround[i] = Sprite.hitGround;
						i++;
					}
					break;
				}
				Sprite.inFlight = false;
				Sprite.hitGround = false;
				Sprite.ball.applyGravity();
				Sprite.ball.posX += Sprite.ball.velX;
				Sprite.ball.posY += Sprite.ball.velY;
				Sprite.ball.posZ += Sprite.ball.velZ;
				if (Sprite.ball.posZ < 0)
				{
					Sprite.ball.posZ = 0;
				}
				Sprite.pathX[i] = Sprite.ball.posX;
				Sprite.pathY[i] = Sprite.ball.posY;
				Sprite.pathZ[i] = Sprite.ball.posZ;
				Sprite.pathInFlight[i] = Sprite.inFlight;
				Sprite.pathHitsGround[i] = Sprite.hitGround;
				i++;
			}
		}
		Sprite.ball.posX = posX;
		Sprite.ball.posY = posY;
		Sprite.ball.posZ = posZ;
		Sprite.ball.velX = velX;
		Sprite.ball.velY = velY;
		Sprite.ball.velZ = velZ;
		Sprite.ball.frictionX = frictionX;
		Sprite.ball.frictionY = frictionY;
		Sprite.ball.gravity = savedGravity;
		Sprite.hitGround = savedHitGround;
		Sprite.inFlight = inFlight;
		// Resets playback so the new path is read from the start.
		Sprite.pathProgress = 0;
		Sprite.pathStart = -1;
		Sprite.pathTimer = 0;
	}

	public static int applyMinSpeed(int velocity)
	{
		// Outside these grounded modes, a speed is pushed up to a minimum magnitude: 0 becomes 16
		// and -5 becomes -16, or ±12 in flight type 4.
		if (!Sprite.inFlight && (Sprite.flightType == 1 || Sprite.flightType == 10 || Sprite.flightType == 0))
		{
			return velocity;
		}
		if (Sprite.flightType == 4)
		{
			if (velocity >= 0 && velocity < 12)
			{
				velocity = 12;
				return velocity;
			}
			if (velocity < 0 && velocity > -12)
			{
				velocity = -12;
			}
			return velocity;
		}
		if (velocity >= 0 && velocity < 0x10)
		{
			velocity = 0x10;
			return velocity;
		}
		if (velocity < 0 && velocity > -16)
		{
			velocity = -16;
		}
		return velocity;
	}

	public static void applyDamping(int limit, int velX, int velY)
	{
		int depth = GameCanvas.isoDepth(velX, velY);
		// Depth 0 is taken as 1 to avoid dividing by zero. At depth 1, a bounce of 256 becomes
		// 251.
		if (depth == 0)
		{
			depth = 1;
		}
		Sprite.bounceLow = (Sprite.bounceLow * 251) / depth;
		Sprite.bounceHigh = (Sprite.bounceHigh * 251) / depth;
	}
}
