import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Offscreen ring buffer that lets the level scroll cheaply. We paint once,
// then as the camera moves we only repaint the strips it uncovered;
// everything else comes from the cache.
public final class ScrollBuffer {

	public Image buffer;
	public Graphics graphics;

	public int width;
	public int height;

	public int clipX;
	public int clipY;
	public int clipW;
	public int clipH;

	// originX/originY = world coord of the top-left corner of the cache.
	// lastX/lastY = last world coord we rendered at.
	// offsetX/offsetY = where in the ring buffer the origin currently sits.
	public int originX;
	public int originY;
	/**
	 * Offsets stay in [0, width) and [0, height); scrollX and scrollY wrap them back into range.
	 */
	public int offsetX;
	public int offsetY;
	public int lastX;
	public int lastY;

	public boolean needsInit;

	public ScrollBuffer(int width, int height) {
		buffer = Image.createImage(width, height);
		graphics = buffer.getGraphics();
		this.width = width;
		this.height = height;
		needsInit = true;
	}

	// Full repaint, used when the camera jumps far (level start, warp, etc.)
	public final void setOrigin(int ox, int oy) {
		originX = ox;
		originY = oy;
		offsetX = 0;
		offsetY = 0;
		lastX = ox;
		lastY = oy;
		// Fills the whole cache at offset 0 so every later scroll only needs the strips it
		// uncovers.
		blitRegion(ox, oy, 0, 0, width, height);
		redraw();
	}

	// Ring-buffer: we're always showing [offsetX, offsetX+w) of the cache,
	// wrapping when we get to the edge. dx tells how many columns to scroll.
	public final void scrollX(int dx) {
		int oldOffset = offsetX;
		offsetX += dx;

		if (offsetX >= width) {
			// Wrapped past the right edge — draw the leading strip, then fill
			// from the left edge of the cache for whatever's left over.
			offsetX -= width;
			// Example: width 176, offset 170, dx 10: columns 170..175 are painted first, then the
			// remaining 4 from column 0.
			drawColumns(originX + width, oldOffset, this.width - oldOffset);
			drawColumns(originX + width + (this.width - oldOffset), 0, offsetX);
		} else if (offsetX < 0) {
			// Same idea but for a leftward scroll.
			offsetX += width;
			// The new strip starts dx pixels left of the old origin in world space.
			drawColumns(originX + dx, offsetX, this.width - offsetX);
			drawColumns(originX + dx + this.width - offsetX, 0, oldOffset);
		} else {
			if (dx > 0) {
				drawColumns(originX + width, oldOffset, dx);
			} else {
				drawColumns(originX + dx, oldOffset + dx, -dx);
			}
		}
	}

	// w = number of columns to repaint. First blit comes from the ring
	// buffer start; second (if offset != 0) cuts across the wrap point.
	public final void drawColumns(int x, int srcX, int w) {
		if (w == 0) {
			return;
		}
		// The ring buffer is also offset vertically, so one column strip may need two blits split
		// at offsetY.
		blitRegion(x, originY, srcX, offsetY, w, height - offsetY);
		if (offsetY != 0) {
			blitRegion(x, originY + (height - offsetY), srcX, 0, w, offsetY);
		}
	}

	public final void scrollY(int dy) {
		int oldOffsetY = offsetY;
		offsetY += dy;
		if (offsetY >= height) {
			offsetY -= height;
			// Leading band again, then the wrapped-around leftover.
			drawRows(originY + height, oldOffsetY, this.height - oldOffsetY);
			drawRows(originY + height + (this.height - oldOffsetY), 0, offsetY);
		} else if (offsetY < 0) {
			offsetY += height;
			drawRows(originY + dy, offsetY, this.height - offsetY);
			drawRows(originY + dy + this.height - offsetY, 0, oldOffsetY);
		} else {
			if (dy > 0) {
				drawRows(originY + height, oldOffsetY, dy);
			} else {
				drawRows(originY + dy, oldOffsetY + dy, -dy);
			}
		}
	}

	// Same wrap logic as drawColumns but for scanlines.
	public final void drawRows(int y, int srcY, int h) {
		if (h == 0) {
			return;
		}
		blitRegion(originX, y, offsetX, srcY, width - offsetX, h);
		if (offsetX != 0) {
			blitRegion(originX + (width - offsetX), y, 0, srcY, offsetX, h);
		}
	}

	// Records the target area in the buffer, then has the level paint the
	// world rectangle at (x, y) into it.
	public final void blitRegion(int x, int y, int clipX, int clipY, int clipW, int clipH) {
		this.clipX = clipX;
		this.clipY = clipY;
		this.clipW = clipW;
		this.clipH = clipH;
		// The rectangle is stored before rendering so drawTile, called while the level paints,
		// draws into this area.
		GameScreen.stage.drawTiles(x, y, clipW, clipH, false);
	}

	// Draws one 12x12 tile, starting tileY rows down the source image,
	// clipped to the current area. transform 1 draws it mirrored, any other
	// non-zero value flipped vertically.
	public final void drawTile(Image source, int tileY, int destX, int destY, int transform) {
		int destW = 12;
		int destH = 12;
		int drawSx = 0;
		int drawSy = 0;

		if (destX < 0) {
			drawSx = -destX;
			if (transform == 1) {
				// A mirrored tile's visible part still starts at source x 0 when its left side is
				// cut off.
				drawSx = 0; // mirrored tiles read right-to-left, so clipping from the left is actually clipping the end
			}
			destW = 12 + destX;
			destX = 0;
		}
		if (destX + destW > clipW) {
			if (transform == 1) {
				// When a mirrored tile is cut on the right, the source is shifted by the hidden
				// width instead.
				drawSx = destW - (clipW - destX);
			}
			destW = clipW - destX;
		}
		if (destY < 0) {
			drawSy = -destY;
			if (transform != 0 && transform != 1) {
				drawSy = 0;
			}
			destH = 12 + destY;
			destY = 0;
		}
		if (destY + destH > clipH) {
			if (transform != 0 && transform != 1) {
				drawSy = destH - (clipH - destY);
			}
			destH = clipH - destY;
		}
		if (destW <= 0 || destH <= 0) {
			return;
		}
		int mode = 0;
		if (transform != 0) {
			mode = transform == 1 ? 2 : 1;
		}
		if (tileY >= source.getHeight()) {
			// Out-of-range tile: fill magenta instead.
			this.graphics.setColor(255, 0, 255);
			this.graphics.fillRect(this.clipX + destX, this.clipY + destY, destW, destH);
			return;
		}
		this.graphics.drawRegion(source, drawSx, tileY + drawSy, destW, destH, mode, this.clipX + destX, this.clipY + destY, Graphics.TOP | Graphics.LEFT);
	}

	// clamps so we never repaint more than a full width/height — beyond
	// that the ring buffer wraps all the way around and drawRows's math
	// breaks, so we just pay for the full redraw.
	public final void scrollTo(int originX, int originY) {
		if (this.needsInit) {
			setOrigin(originX, originY);
			this.needsInit = false;
			return;
		}
		int dx = originX - this.lastX;
		// A jump of a full width or more would wrap the ring entirely, so it repaints everything
		// instead.
		if (dx <= -this.width || dx >= this.width) {
			setOrigin(originX, originY);
			return;
		}
		if (dx != 0) {
			scrollX(dx);
		}
		// X is applied before the dy test so that scrollY's row strips use the new originX.
		this.originX = originX;
		this.lastX = originX;
		int dy = originY - this.lastY;
		if (dy <= -this.height || dy >= this.height) {
			setOrigin(originX, originY);
			return;
		}
		if (dy != 0) {
			scrollY(dy);
		}
		this.originY = originY;
		this.lastY = originY;
		redraw();
	}

	// Stitches the ring buffer back into screen space by drawing its four
	// quadrants in the correct order.
	public final void redraw() {
		int rightW = this.width - this.offsetX;
		int bottomH = this.height - this.offsetY;
		// The part from the offset to the buffer edge goes to the screen's top-left; the wrapped
		// parts fill right and below.
		blitRect(this.offsetX, this.offsetY, rightW, bottomH, 0, 0);
		blitRect(0, this.offsetY, this.offsetX, bottomH, this.width - this.offsetX, 0);
		blitRect(this.offsetX, 0, rightW, this.offsetY, 0, this.height - this.offsetY);
		blitRect(0, 0, this.offsetX, this.offsetY, this.width - this.offsetX, this.height - this.offsetY);
	}

	// Copies a part of the offscreen buffer to the screen graphics.
	public final void blitRect(int srcX, int srcY, int w, int h, int destX, int destY) {
		if (w == 0 || h == 0) {
			return;
		}
		GameScreen.graphics.drawRegion(this.buffer, srcX, srcY, w, h, 0, destX, destY, Graphics.TOP | Graphics.LEFT);
	}
}
