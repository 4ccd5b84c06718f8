/**
 * Reads a sprite sheet layout from the resource stream opened through GameCanvas: a table of
 * source rectangles, then blocks of packed draw commands, then animations. draw renders one block
 * by copying each command's rectangle from the single shared Sprite to an offset from the given
 * point. copyFrom makes this set share another set's arrays and image rather than copying them.
 * The bounds start as an empty box, with right and bottom below left and top, until setCentered or
 * setBounds replace them; nothing here reads them.
 */
public final class FrameSet
{
	public short[] sourceRects;
	public int[][] drawCommands;
	public Animation[] animations;
	public Sprite image;
	public short left = 0, top = 0, right = -1, bottom = -1;
	public final void load(Sprite image)
	{
		this.image = image;
		// Counts are read as signed bytes, so a stored count above 127 comes back negative.
		final int numFrames = GameCanvas.readByte();
		// Each frame takes four shorts, in the order drawRegion takes them: x, y, width, height.
		// So frame i starts at index i*4, and frame 3 starts at 12.
		sourceRects = new short[numFrames << 2];
		for(int i = 0; i < numFrames; i++)
		{
			sourceRects[(i << 2)] = GameCanvas.readShort();
			sourceRects[(i << 2) + 1] = GameCanvas.readShort();
			sourceRects[(i << 2) + 2] = GameCanvas.readShort();
			sourceRects[(i << 2) + 3] = GameCanvas.readShort();
		}
		final byte numBlocks = GameCanvas.readByte();
		drawCommands = new int[numBlocks][];
		for(int i = 0; i < numBlocks; i++)
		{
			final byte size = GameCanvas.readByte();
			drawCommands[i] = new int[size];
			for(int j = 0; j < size; j++)
			{
				// Each int is one packed command, which draw unpacks.
				drawCommands[i][j] = GameCanvas.readInt();
			}
		}
		final int numAnims = GameCanvas.readByte();
		animations = new Animation[numAnims];
		for(int i = 0; i < numAnims; i++)
		{
			Animation anim = new Animation();
			// The loop flag is true only when the stored byte is exactly 1.
			anim.loop = GameCanvas.readByte() == 1;
			anim.frameCount = GameCanvas.readByte();
			anim.frames = new int[anim.frameCount];
			for(int j = 0; j < anim.frameCount; j++)
			{
				anim.frames[j] = GameCanvas.readInt();
			}
			animations[i] = anim;
		}
	}
	public final void copyFrom(FrameSet copy)
	{
		sourceRects = copy.sourceRects;
		drawCommands = copy.drawCommands;
		animations = copy.animations;
		image = copy.image;
	}
	public final void setCentered(final int size)
	{
		left = (short)-size;
		top = (short)-size;
		right = (short)size;
		bottom = (short)size;
	}
	public final void setBounds(final int l, final int t, final int r, final int b)
	{
		left = (short)l;
		top = (short)t;
		right = (short)r;
		bottom = (short)b;
	}
	public final void draw(final int block, final int x, final int y)
	{
		final int[] data = drawCommands[block];
		// Commands are drawn from last to first, so the first command in a block ends up on top.
		int i = data.length - 1;
		for(; i >= 0; i--)
		{
			final int command = data[i];
			// Unpacking example: 0x0201FEFC gives part 2, transform 1, offX -2 and offY -4. The
			// byte casts sign-extend the two low bytes.
			final int whichPart = (command >> 24) & 0xFF;
			final int transform = (command >> 16) & 0xFF;
			final int offX = (byte)(command >> 8);
			final int offY = (byte)command;
			final int partNum = whichPart << 2;
			image.drawRegion(sourceRects[partNum], sourceRects[partNum + 1], sourceRects[partNum + 2], sourceRects[partNum + 3], transform, x + offX, y + offY);
		}
	}
}
