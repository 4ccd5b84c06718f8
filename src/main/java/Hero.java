/**
 * Player-steered object launched upward: each update dispatches on state, and in state 1 it climbs
 * at speed, is steered by keys 4 and 8, drifts on wind areas, ends the game on a solid tile, and
 * lets the first overlapping visible actor change its state through collide(). Other states climb
 * above a path's end, follow a hook path, wait while held, or pull the player actor up to floorY.
 * launch() must run first to seed the fixed-point position; every state except 0 and 6 re-aims the
 * stage camera after moving.
 */
public final class Hero extends Actor {

	/**
	 * 16.16 fixed-point units per 1024 elapsed units.
	 */
	public int speed;

	public Actor target; // followed in state 2
	public Actor held;
	public Actor hooked;
	public int hookStep; // -1 before initial snap to first path point

	/**
	 * Half the collision box: 4 normally, 3 while shrunk.
	 */
	public short halfSize;
	public boolean locked;
	/**
	 * -1 while no shrink is running.
	 */
	public int shrinkTimer;
	public int savedSpeed;

	public short floorY; // y the player is pulled up to

	public Hero() {
		super((byte) 29);
	}

	// Centres the camera in states 4 and 5; otherwise keeps the hero 35 px
	// above the bottom edge of the screen.
	public final void draw() {
		if (state == 4 || state == 5) {
			GameScreen.stage.moveCameraTo(
					posX - (GameScreen.screenWidth >> 1),
					posY - (GameScreen.screenHeight >> 1));
			return;
		}
		GameScreen.stage.moveCameraTo(
				posX - (GameScreen.screenWidth >> 1),
				posY + 35 - GameScreen.screenHeight);
	}

	// Places the hero at (x, y) with the given speed and resets its state.
	public final void launch(int speed, short x, short y) {
		posX = x;
		posY = y;
		halfSize = 4;
		state = 1;
		locked = false;
		setAnimation(1);
		// posX/posY are later derived from these 16.16 values, so they must be seeded here or the
		// first step would jump.
		preciseX = posX << 16;
		preciseY = posY << 16;
		this.speed = speed;
		shrinkTimer = -1;
		draw();
	}

	// what we touch drives what we become. Returns true if a state
	// transition happened and the caller should stop checking collisions
	// this frame.
	public final boolean collide(Actor other, int left, int top, int right, int bottom) {
		if (!other.overlapsRect(left, top, right, bottom)) {
			return false;
		}
		Level level = GameScreen.stage;
		switch (other.type) {

			// Enemies die on contact but the climb goes on; one already at health 0 is ignored.
			case 2:
			case 25:
			case 30: {
				Enemy enemy = (Enemy) other;
				if (enemy.health == 0) {
					return false;
				}
				enemy.kill();
				level.spawnEffect(4, posX, posY);
				break;
			}

			// Shrinks the box to 3 for 6500 time units and hides the pickup.
			case 18:
				halfSize = 3;
				shrinkTimer = 6500;
				other.animation = -1;
				break;

			// Snaps onto the touched actor and climbs in state 2 until above its path's last
			// point.
			case 19:
			case 50:
				target = other;
				state = 2;
				setPosition(other.posX, other.posY);
				savedSpeed = speed;
				level.spawnEffect(4, posX, posY);
				return true;

			// Calls setTiles twice with values from the actor's path data, both ranges sharing its
			// first two values, then hides the actor.
			case 20: {
				short[] triggerPath = Level.paths[other.dataIndex];
				level.setTiles(2, triggerPath[0], triggerPath[1], triggerPath[2], triggerPath[3], (byte) 0);
				level.setTiles(2, triggerPath[0], triggerPath[1], triggerPath[4], triggerPath[5], (byte) 0);
				other.animation = -1;
				break;
			}

			case 21:
				GameScreen.startGameOver();
				return true;

			// Hidden while it follows the hook's path; hookStep -1 makes updateHook snap to the
			// first point.
			case 22:
				hooked = other;
				locked = true;
				state = 3;
				hookStep = -1;
				return true;

			// Stays in state 4 until the holder's animation ends.
			case 23:
				held = other;
				locked = true;
				setPosition(other.posX, other.posY);
				held.setAnimation(1);
				state = 4;
				return true;

			// Deadly only while that actor shows animation 7.
			case 26:
				if (other.animation == 7) {
					GameScreen.startGameOver();
					return true;
				}
				break;

			case 32:
			case 33:
				other.animation = -1;
				level.spawnEffect(4, other.posX, other.posY);
				scareNearby(other, 45, true);
				break;

			// Fires once, since the actor's state goes from 0 to 1; the player actor is placed at
			// its x, half a screen below the hero, and is then pulled up to its y in state 6.
			case 34:
				if (other.state == 0) {
					GameScreen.stage.playerActor.setPosition(other.posX, (short) (posY + (GameScreen.screenHeight >> 1)));
					state = 6;
					GameScreen.stage.moveCameraTo(
							GameScreen.stage.playerActor.posX - (GameScreen.screenWidth >> 1),
							GameScreen.stage.playerActor.posY - (GameScreen.screenHeight >> 1));
					floorY = other.posY;
					other.state = 1;
					return true;
				}
				break;

			default:
				break;
		}
		return false;
	}

	public final void moveStep(short dt) {
		int deltaY = (speed * dt) >> 10;
		preciseY -= deltaY;

		if (GameScreen.isHeld(4)) {
			// Key 4 wins over key 8; either moves 1966080 * dt >> 10, e.g. dt 32 gives 61440, just
			// under one pixel.
			preciseX -= (1966080 * dt) >> 10;
		} else if (GameScreen.isHeld(8)) {
			preciseX += (1966080 * dt) >> 10;
		}

		// tiles 3 and 4 push the hero sideways
		int area = GameScreen.stage.areaAt(posX, posY);
		int wind = (1310720 * dt) >> 10;
		if (area == 3) {
			preciseX += wind;
		} else if (area == 4) {
			preciseX -= wind;
		}

		posX = (short) (preciseX >> 16);
		posY = (short) (preciseY >> 16);

		int left = posX - halfSize;
		int top = posY - halfSize;
		int right = posX + halfSize;
		int bottom = posY + halfSize;

		// Either top corner inside a solid tile ends the game.
		if (GameScreen.stage.isBlocked(left, top) || GameScreen.stage.isBlocked(right, top)) {
			GameScreen.startGameOver();
			return;
		}

		Level level = GameScreen.stage;
		Actor[] entities = level.visible;
		int entityCount = level.visibleCount;
		Actor actor;

		// Only visible actors are tested, in list order; the first collide() returning true ends
		// the step, skipping the shrink countdown and animation for this frame.
		for (int i = 0; i < entityCount; i++) {
			actor = entities[i];
			if (actor != this) {
				if (collide(actor, left, top, right, bottom)) {
					return; // a collision took over, stop processing this frame
				}
			}
		}

		// Example: 6500 with dt 50 reaches 0 after 130 steps and restores the size on the next,
		// once below 0.
		if (shrinkTimer != -1) {
			shrinkTimer -= dt;
			if (shrinkTimer < 0) {
				halfSize = 4;
				shrinkTimer = -1;
			}
		}

		if (halfSize == 4) {
			advanceAnimation(2, dt);
		} else {
			advanceAnimation(3, dt);
		}
	}

	// Shared by states 2 and 5: moves straight up until above the last
	// point of the given path.
	public final void swingStep(int pathIndex, int climbSpeed, short dt) {
		short[] path = Level.paths[pathIndex];
		// The last point's y sits at index 2 * last + 1; a 6-value path has last 2, so path[5].
		// Only y changes here.
		int last = (path.length >> 1) - 1;
		short ropeTop = path[(last << 1) + 1];

		int deltaY = (climbSpeed * dt) >> 10;
		preciseY -= deltaY;
		posY = (short) (preciseY >> 16);

		if (halfSize == 4) {
			advanceAnimation(2, dt);
		} else {
			advanceAnimation(3, dt);
		}

		// Back to free climbing once above that y.
		if (posY < ropeTop) {
			GameScreen.stage.spawnEffect(4, posX, posY);
			state = 1;
		}
	}

	// Follows the hook's path point by point; the hero is released at the
	// last point.
	public final void updateHook(short dt) {
		short[] path = Level.paths[hooked.dataIndex];

		// The first call only snaps to point 0; later calls advance one segment per arrival and
		// release at point count - 1, which also makes the sprite visible again.
		if (hookStep == -1) {
			setPosition(path[0], path[1]);
			hookStep = 0;
		} else {
			boolean arrived = moveAlongPath(path, hookStep, hookStep + 1, speed, dt);
			if (arrived) {
				hookStep++;
				if (hookStep == (path.length >> 1) - 1) {
					state = 1;
					locked = false;
				}
			}
		}
	}

	public final void pullPlayer(short dt) {
		Hero2 player = GameScreen.stage.playerActor;

		// Fixed lift rate, independent of the hero's speed.
		int deltaY = (2949120 * dt) >> 10;
		player.preciseY -= deltaY;
		player.direction = 1;
		player.posY = (short) (player.preciseY >> 16);

		// At floorY the player's action depends on the area there (area 1 gives ACTION_MANUAL),
		// and the hero ends hidden in state 0.
		if (player.posY <= floorY) {
			player.posY = floorY;
			int area = GameScreen.stage.areaAt(player.posX, player.posY);
			player.setAnimation(1);
			player.state = (byte) (area == 1 ? Hero2.ACTION_MANUAL : Hero2.ACTION_ENTRANCE);
			player.advanceAnimation(player.state, (byte) 1);
			state = 0;
			locked = true;
		} else {
			player.advanceAnimation(4, dt);
		}

		// The view follows the player on every call, because update skips the hero's camera in
		// state 6.
		player.centerView();
	}

	public final void update(short elapsed) {
		switch (state) {
			case 2:
				swingStep(target.dataIndex, speed, elapsed);
				break;
			case 5:
				// State 5 climbs at a fixed 5242880 rather than at speed.
				swingStep(held.dataIndex, 5242880, elapsed);
				break;
			case 1:
				moveStep(elapsed);
				break;
			case 3:
				updateHook(elapsed);
				break;
			case 4:
				if (held.isAnimationDone()) {
					savedSpeed = speed;
					GameScreen.stage.spawnEffect(4, held.posX, (short) (held.posY - 20));
					state = 5;
					locked = false;
				}
				break;
			case 6:
				pullPlayer(elapsed);
				break;
			default:
				break;
		}
		if (state != 0 && state != 6) {
			draw();
		}
	}

	public final void draw(int x, int y) {
		// Hidden while locked: hooked, held, or finished after the pull.
		if (locked) {
			return;
		}
		super.draw(x, y);
	}
}
