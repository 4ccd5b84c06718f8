/**
 * Moves a helper actor toward a goal point in 12-unit steps along one axis at a time while the
 * stage is in mode 4, then removes it and puts it back. reset finds the helper, setGoal starts a
 * trip by setting state 1, and update then calls moveTarget each frame, which asks computeWaypoint
 * for the next step whenever one is reached. A wait that runs out at the goal, or a true result
 * from the helper's scareNearby check, ends the trip in respawn, which parks the helper 24 units
 * below the carrier and returns to state 0.
 */
public final class Carrier extends Actor {

    /** target Actor */
    public Actor target;
    /** goal position */
    public short goalX, goalY;
    /** path waypoints */
    public short[] waypoints = new short[4];

    /** waiting time left at the goal */
    public int waitTime;

    public Carrier(byte type) {
        super(type);
    }

    public final void reset() {
        setAnimation(0);

        if (GameScreen.stage.mode != 4) {
            return;
        }

        // locate the carried helper
        Actor[] actors = GameScreen.stage.entities;

        // Takes the first actor of type 53; the loop breaks there, so later ones are ignored.
        for (int i = 0; i < actors.length; i++) {
            if (actors[i].type == 53) {
                target = actors[i];
                break;
            }
        }

        respawn();
    }

    public final void respawn() {
        state = 0;
        GameScreen.stage.resetAim();

        target.setPosition(posX, (short) (posY + 24));
        target.setAnimation(3);
    }

    public final void setGoal(short x, short y) {
        goalX = x;
        goalY = y;
        state = 1;
        GameScreen.stage.aimX = -1;
        waitTime = 1000;
        computeWaypoint();
    }

    /**
     * Example: helper at (0,0) and goal (30,10) give candidates (12,0), at squared distance
     * 324+100=424, and (0,12), at 900+4=904, so the horizontal step wins.
     */
    public final void computeWaypoint() {
        waypoints[0] = target.posX;
        waypoints[1] = target.posY;

        int posX0 =  target.posX + (goalX >= target.posX ?
            12 : -12);

        int posY0 = target.posY + (goalY >= target.posY ?
            12 : -12);

        // step horizontally or vertically, whichever gets closer to the goal
        if ((goalX - posX0) * (goalX - posX0) +
            (goalY - target.posY) * (goalY - target.posY) <
            (goalX - target.posX) * (goalX - target.posX) +
            (goalY - posY0) * (goalY - posY0)) {
            // horizontal step
            waypoints[2] = (short) posX0;
            waypoints[3] = target.posY;
        } else {
            waypoints[2] = target.posX;
            waypoints[3] = (short) posY0;
        }

        // clamp the horizontal waypoint to the goal
        if (goalX >= target.posX && waypoints[2] > goalX) {
            // From x=0 toward a goal at x=5 the step would land on 12; this stops it exactly on
            // the goal coordinate.
            waypoints[2] = goalX;
        }

        if (goalX < target.posX && waypoints[2] <= goalX) {
            waypoints[2] = goalX;
        }

        // clamp the vertical waypoint to the goal
        if (goalY >= target.posY && waypoints[3] > goalY) {
            waypoints[3] = goalY;
        }

        if (goalY < target.posY && waypoints[3] <= goalY) {
            waypoints[3] = goalY;
        }

        byte dir = target.directionTo(waypoints[2], waypoints[3]);

        target.setAnimation(dir);
    }

    public final void moveTarget(short ms) {
        // waitTime only counts down while the helper sits exactly on the goal.
        if (target.posX == goalX && target.posY == goalY) {
             target.setAnimation(3);
            // wait at the goal
            if ((waitTime -= ms) < 0) {
                // remove the helper
                target.animation = -1;

                scareNearby(target, 50, true);

                GameScreen.stage.spawnEffect(4,
                         target.posX,  target.posY);

                respawn();
                return;
            }
        } else // move toward the goal
         if (target.moveAlongPath(waypoints, 0, 1,
                25 << 16, ms)) {
            // A true result from moveAlongPath counts as the step being done, so the next step is
            // planned from the new position.
            computeWaypoint();

            if (target.posX == goalX && target.posY == goalY) {
                // reset waiting time
                waitTime = 1000;
            }
        }

        // check if the helper is disturbed by the player
        if (target.scareNearby(target, 20, false)) {
            // Being disturbed ends the trip the same way as running out of time, but without the
            // effect.
            scareNearby(target, 50, true);

            target.animation = -1;
            respawn();
        }
    }

    public final void update(short ms) {
        if (GameScreen.stage.mode != 4) {
            return;
        }

        // Only state 1, set by setGoal, moves the helper; respawn drops back to state 0.
        if (state == 1) {
            moveTarget(ms);
        }
    }
}
