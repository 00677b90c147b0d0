/*
 * One ball: its type picks image p(type - 1), and it holds a pixel position and a path index
 * (row). draw centres the image at its position, raised by GameBoard.offsetY.
 */
package quaranex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Piece {
	int type;
	Image image;
	public int pixelX;
	public int pixelY;
	/**
	 * Index into GameBoard.cells, which the board sets together with the pixel position when it
	 * moves or places the ball.
	 */
	int row;
	public long createdTime;

	public Piece(int row, int x, int y, int type) {
		this.row = row;
		this.type = type;
		this.pixelX = x;
		this.pixelY = y;
		image = GameCanvas.loadImage("p" + (this.type - 1));
		createdTime = System.currentTimeMillis();
	}

	public void draw(Graphics graphics, int unused) {
		graphics.drawImage(image, pixelX, pixelY - GameBoard.offsetY,
				Graphics.HCENTER | Graphics.VCENTER);
	}

	public void drawAt(Graphics graphics, int x, int y) {
		graphics.drawImage(image, x, y, Graphics.HCENTER | Graphics.VCENTER);
	}

	public void setPosition(int x, int y) {
		pixelX = x;
		pixelY = y;
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public int getType() {
		return type;
	}
}
