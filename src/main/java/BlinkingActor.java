// Actor with phase alternation.
public final class BlinkingActor extends Actor
{
    public int nextFlashTime;
    public int phaseOffset;
    
    public BlinkingActor(byte type){
        super(type);
    }
    
    /**
     * Shows animation 6 until the tick reaches phaseOffset.
     */
    public final void reset() {
        setAnimation(6);
        nextFlashTime = phaseOffset;
    }
    
    public final void update(short dt) {
        int diff = GameScreen.stage.tick - nextFlashTime;
        if (diff < 0) {
            return;
        }
        // Alternate between the two animations every 4000 time units
        if (((diff / 4000) & 1) == 0) {
            advanceAnimation(7, dt);
            return;
        }
        advanceAnimation(6, dt);
    }
}
