/*
 * Holds an image and its size and draws it whole or by region onto GameScreen.graphics, anchored
 * at the top left.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
	public int width, height;
	public Image image;
	public final void drawRegion(final int srcX, int srcY, final int regionWidth, final int regionHeight, final int transform, int destX, int destY)
	{
		// Nothing is drawn when the region falls wholly outside the screen, tested with the
		// untransformed width and height.
		if(destX + regionWidth <= 0 || destY + regionHeight <= 0 || destX >= GameScreen.screenWidth || destY >= GameScreen.screenHeight)
			return;
		GameScreen.graphics.drawRegion(image, srcX, srcY, regionWidth, regionHeight, transform, destX, destY, Graphics.TOP | Graphics.LEFT);
	}
	public final void draw(int x, int y, final int anchor)
	{
		if(anchor != 0)
		{
			// 0x40 centers horizontally, 0x200 centers vertically
			if((anchor & 0x40) != 0)
				x -= width >> 1;
			if((anchor & 0x200) != 0)
				y -= height >> 1;
		}
		GameScreen.graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
