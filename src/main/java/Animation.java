// One animation of a frame set, filled by FrameSet.load: each frame packs a draw block index in the
// top byte and signed x and y origin offsets in the low two bytes.
public final class Animation
{
	public boolean loop;
	/**
	 * Held in a byte, so it cannot go past 127.
	 */
	public byte frameCount;
	public int[] frames;
}
