/**
 * Enemy actor run by a state number: state 1 walks its Level.paths route back and forth, 3 walks
 * toward a target, 4 grabs the player, 5 waits out the player's throw, 2 plays the death and then
 * switches off as 0, and 6 waits unseen for its linkIndex condition. reset() sets health, path and
 * position before updates. Direction 3 reuses the direction-0 frames, drawn mirrored.
 */
public final class Enemy extends Actor {

	public int health;
	/**
	 * Flat x,y pairs: point i is path[2i], path[2i+1].
	 */
	public short[] path;
	public int pathIndex;
	public int pathStep;
	public boolean chasePlayer;
	public Actor target;
	public short startX;
	public short startY;
	/**
	 * -linkIndex is used as the index, so -1 points at entities[1]; reset also hides an enemy whose
	 * linkIndex is -1.
	 */
	public short linkIndex; // negative: index into stage.entities whose death activates this one; non-negative: activates once stage.tick reaches linkIndex * 3000

	public Enemy(byte type) {
		super(type);
	}

	/**
	 * Starts at startX/startY, or at the first path point when dataIndex is not -1. A non-zero
	 * stage mode parks it in state 6; otherwise it is switched off if within 100 px of the player
	 * or if linkIndex is -1.
	 */
	public final void reset() {
		state = 1;
		setAnimation(5);
		health = 100;
		direction = 2;
		chasePlayer = false;
		setPosition(startX, startY);
		target = null;

		if (dataIndex != -1) {
			path = Level.paths[dataIndex];
			setPosition(path[0], path[1]);
			pathIndex = 0;
			pathStep = 1;
		}
		if (GameScreen.stage.mode != 0) {
			chasePlayer = true;
			state = 6;
			return;
		}
		if (chebyshevDistance(GameScreen.stage.playerActor) < 100 || linkIndex == -1) {
			state = 0;
			animation = -1;
		}
	}

	/**
	 * Without a path it heads for the player, so approach() leaves it in state 3, not 1.
	 */
	public final void patrol() {
		state = 1;
		if (path != null) {
			moveAlongPath(path, pathIndex, pathIndex + 1, 0, (short) 0);
		} else {
			approach(GameScreen.stage.playerActor);
		}
		setAnimation(3 + (direction == 3 ? 0 : direction));
	}

	public final void approach(Actor target) {
		this.target = target;
		// Example: dx 5, dy -20 starts right (direction 0); dx 30, dy -20 starts up (direction 1).
		int dx = target.posX - posX;
		int dy = target.posY - posY;

		// starts along the axis with the smaller offset
		if ((dx >= 0 ? dx : -dx) < (dy >= 0 ? dy : -dy)) {
			if (dx >= 0) {
				direction = 0;
			} else {
				direction = 3;
			}
		} else if (dy >= 0) {
			direction = 2;
		} else {
			direction = 1;
		}
		state = 3;
	}

	public final void kill() {
		state = 2;
		health = 0;
		GameScreen.stage.addCombo();
	}

	/**
	 * Example: 100 health hit twice for 60 drops to 40, then -20; only the second hit spawns the
	 * effect, and kill() sets health to 0.
	 */
	public final void takeDamage(int damage) {
		if (health <= 0) {
			return;
		}
		health -= damage;
		if (health <= 0) {
			GameScreen.stage.spawnEffect(4, posX, posY);
			kill();
		}
	}

	public final void update(short elapsed) {
		Hero2 player = GameScreen.stage.playerActor;
		boolean moved;

		switch (state) {
			case 1:
				// On reaching the next point the index moves on; an 8-value path has points 0..3
				// and turns back at 3 and at 0, unless chasePlayer sends it after the player at
				// the end.
				if (path != null && moveAlongPath(path, pathIndex, pathIndex + pathStep, 983040, elapsed)) {
					pathIndex += pathStep;
					if (pathStep == 1) {
						if (pathIndex == (path.length >> 1) - 1) {
							if (chasePlayer) {
								approach(GameScreen.stage.playerActor);
								return;
							}
							pathStep = -1;
						}
					} else if (pathIndex == 0) {
						pathStep = 1;
					}
				}
				advanceAnimation(3 + (direction == 3 ? 0 : direction), elapsed);
				break;

			case 2:
				advanceAnimation(6 + (direction == 3 ? 0 : direction), elapsed);
				if (isAnimationDone()) {
					state = 0;
					animation = -1;
				}
				break;

			case 3: {
				short tx = target.posX;
				short ty = target.posY;
				// Fixed-point step: with elapsed 64 this is 61440, just under one pixel at 65536
				// per pixel.
				int stepDistance = (983040 * elapsed) >> 10;
				int dx = tx - posX;
				int dy = ty - posY;
				moved = moveAlong(dx, dy, stepDistance);
				byte oldDirection = direction;

				if (moved) {
					// It only turns to the other axis after passing the target by more than 9 px,
					// e.g. when facing left with dx 12.
					switch (direction) {
						case 0:
						case 3:
							// overshot the target horizontally: continue vertically
							if (dx >= 9 && direction == 3 || dx < -9 && direction == 0) {
								if (dy >= 0) {
									direction = 2;
								} else {
									direction = 1;
								}
							}
							break;
						case 1:
						case 2:
							// overshot the target vertically: continue horizontally
							if (dy >= 9 && direction == 1 || dy < -9 && direction == 2) {
								if (dx >= 0) {
									direction = 0;
								} else {
									direction = 3;
								}
							}
							break;
						default:
							break;
					}

					if (!tryLatch(target)) {
						advanceAnimation(3 + (oldDirection == 3 ? 0 : oldDirection), elapsed);
					}
				}
				break;
			}

			case 4:
				// Gives up if the player targets another enemy or has left ACTION_STEP.
				if (player.target != null && player.target != this || player.state != Hero2.ACTION_STEP) {
					state = 5;
					return;
				}
				player.target = this;
				advanceAnimation(9 + (direction == 3 ? 0 : direction), elapsed);

				if (isAnimationDone()) {
					player.followTarget();
					player.state = Hero2.ACTION_THROW;
					state = 5;
				}
				break;

			case 5:
				advanceAnimation(0 + (direction == 3 ? 0 : direction), elapsed);
				// Chases again once the throw ends and the player targets nothing or this enemy.
				if (player.state != Hero2.ACTION_THROW && (player.target == null || player.target == this)) {
					approach(GameScreen.stage.playerActor);
				}
				break;

			case 6:
				if (linkIndex >= 0) {
					// With linkIndex 2, it appears once stage.tick reaches 6000.
					if (GameScreen.stage.tick >= linkIndex * 3000) {
						patrol();
					}
				} else if (((Enemy) GameScreen.stage.entities[-linkIndex]).health <= 0) {
					patrol();
				}
				break;

			default:
				break;
		}
	}

	public final void draw(int x, int y) {
		if (state == 6) {
			return;
		}
		if (direction == 3) {
			super.drawFlipped(x, y);
		} else {
			super.draw(x, y);
		}
	}

	/**
	 * Moves only along the facing axis, keeping posX/posY as the whole-pixel part; returns false
	 * only for a direction outside 0..3.
	 */
	public final boolean moveAlong(int dx, int dy, int distance) {
		switch (direction) {
			case 0:
			case 3:
				if (direction == 3) {
					preciseX -= distance;
				} else {
					preciseX += distance;
				}
				posX = (short) (preciseX >> 16);
				return true;
			case 1:
			case 2:
				if (direction == 1) {
					preciseY -= distance;
				} else {
					preciseY += distance;
				}
				posY = (short) (preciseY >> 16);
				return true;
			default:
				break;
		}
		return false;
	}

	// Latches onto the target once within 15 px on both axes.
	public final boolean tryLatch(Actor target) {
		int dx = target.posX - posX;
		int dy = target.posY - posY;
		if (((dx >= 0 ? dx : -dx) < 15) && ((dy >= 0 ? dy : -dy) < 15)) {
			this.target = target;
			state = 4;
			direction = directionTo(target.posX, target.posY);
			return true;
		}
		return false;
	}
}
