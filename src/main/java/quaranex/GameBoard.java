/*
 * Runs one level of a chain-shooting game. A map resource defines a path of cells, and balls of
 * random types enter at the path start and are pushed along it. A shooter at the bottom fires a
 * ball upward that joins the chain; three or more balls of one type in a row are removed. The host
 * canvas calls paint once per frame, and paint drives every step: adding balls, advancing the
 * chain, moving the shot, sliding, matching and keys. All steps share the grid, the cells path
 * list and the pieces vector, whose index 0 is the ball furthest along; loadLevel must run before
 * paint.
 */
package quaranex;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameBoard {
	/**
	 * One entry per map pixel, indexed [y][x]: 0 off the path, -1 an empty path cell after
	 * floodFill, and a piece type above 0 where a ball sits.
	 */
	short[][] grid;
	/**
	 * Path index of each map cell as numbered by floodFill; 0 both off the path and at the first
	 * path cell.
	 */
	short[][] indexMap;
	Vector pieces = new Vector();
	int rows;
	int columns;
	/**
	 * Path order: cells[i] holds the x and y of the i-th path cell, counting from the entry point.
	 */
	short[][] cells;
	Piece current;
	long lastDropTime;
	GameCanvas canvas;
	/**
	 * How many chain balls each 0-based level adds before addPiece sets exhausted.
	 */
	int[] levelLimits = { 40, 40, 40, 40, 40, 50, 50, 50, 50, 50, 60, 60, 60,
			60, 60 };
	int dropCount;
	boolean exhausted;
	Image infoImage;
	Image cookerImage;
	Image passImage;
	boolean launched;
	Image readyImage;
	public boolean gameOver;
	boolean restarting;
	Image goImage;
	final int maxLevel = 0x0f;
	public static final int ballSize = 15;
	public static final int offsetY = 16;
	int currentIndex;
	int animFrame;
	int[] offsets = { 0, 55, 55 };
	long lastRefresh;
	Image trashImage;
	long startTime;
	/**
	 * 0 shows the ready image, 1 the go image, and 2 is play; keys work only in phase 2.
	 */
	int phase;
	Image effectImage;
	int sparkleCount;
	/**
	 * Up to 20 positions of cleared balls whose flash effect is playing.
	 */
	int[][] sparkles = new int[20][2];
	int flashFrame;
	Image numImage;
	Image num2Image;
	long lastFlashTime;
	boolean sliding;
	int slideIndex;
	int waitFrames;
	boolean matched;
	int matchStart;
	int matchEnd;
	/**
	 * Chain index being pulled back before a clear, or -1 when none is.
	 */
	int pendingIndex = -1;
	int fallTimer;
	boolean dropping;
	int targetIndex;
	/**
	 * Position in pieces where the landing shot will be inserted.
	 */
	int insertIndex = -1;
	int dropSteps;
	boolean merging;
	boolean insertAfter; // did the piece get placed after targetIndex?
	Random random;
	int pixelX;
	boolean firing;
	int pendingKey;
	int score;
	short filledCells;
	long lastPressTime;
	boolean cleared;
	/**
	 * Pixels the shot rises per steerBall call; paint makes eight calls per frame.
	 */
	int fallSpeed = 1;

	public GameBoard(GameCanvas canvas) {
		random = new Random();
		this.canvas = canvas;
	}

	/**
	 * Creates the shooter ball at y 196 and keeps the last aimed x when there was a previous shot.
	 */
	private void spawnPiece() {
		int spawnX = GameCanvas.SCREEN_WIDTH / 2;
		if (current != null)
			spawnX = pixelX;
		launched = false;
		animFrame = 0;

		if (this.exhausted && this.pieces.size() < 5 && !this.pieces.isEmpty()) {
			// Winding down: reuse the type of the first piece in the chain
			current = new Piece(0, spawnX, 196, ((Piece) this.pieces
					.elementAt(0)).getType());
		} else {
			// Normal: pick a random type for the current level
			short type = randomPiece();
			current = new Piece(0, spawnX, 196, type);
		}
	}

	/**
	 * Returns a random piece type based on the current level difficulty.
	 */
	short randomPiece() {
		// Levels are 0-based, and each pair of levels sets an inclusive type range: levels 0 and 1
		// give 1 to 3, and levels 4 and 5 give 3 to 6. A level outside 2 to 15 keeps the default
		// of 1 to 3.
		short type = (short) randomInt(1, 3);
		if (this.canvas.level != 2 && this.canvas.level != 3) {
			if (this.canvas.level == 4 || this.canvas.level == 5)
				type = (short) randomInt(3, 6);
			else if (this.canvas.level == 6 || this.canvas.level == 7)
				type = (short) randomInt(5, 9);
			else if (this.canvas.level == 8 || this.canvas.level == 9)
				type = (short) randomInt(6, 10);
			else if (this.canvas.level == 10 || this.canvas.level == 11)
				type = (short) randomInt(7, 11);
			else if (this.canvas.level == 12 || this.canvas.level == 13)
				type = (short) randomInt(6, 11);
			else if (this.canvas.level == 14 || this.canvas.level == 15)
				type = (short) randomInt(6, 11);
		} else
			type = (short) randomInt(2, 5);
		return type;
	}

	/**
	 * Appends a ball at path index 0, the tail of the chain. dropCount is raised first, so with a
	 * limit of 40 exactly 40 balls are added and the 41st call only sets exhausted.
	 */
	public void addPiece() {
		dropCount++;
		if (dropCount > levelLimits[canvas.level]) {
			exhausted = true;
			return;
		}

		short type = randomPiece();
		Piece piece = new Piece(0, cells[0][0], cells[0][1], type);
		pieces.addElement(piece);
		lastDropTime = System.currentTimeMillis();
		grid[cells[0][1]][cells[0][0]] = type;
	}

	public int randomInt(int min, int max) {
		// Inclusive range: for 1 to 3 the remainder lies in -2..2, abs gives 0..2, and adding 1
		// gives 1..3.
		return Math.abs(random.nextInt() % (max - min + 1)) + min;
	}

	/**
	 * Drops the board's image references; loadLevel reloads any that are null.
	 */
	public void releaseImages() {
		trashImage = null;
		infoImage = null;
		cookerImage = null;
		passImage = null;
		goImage = null;
		readyImage = null;
		numImage = null;
		num2Image = null;
		effectImage = null;
	}

	public void loadLevel(int level) {
		sparkleCount = 0;
		canvas.backgroundImage = null;
		canvas.playing = false;
		phase = 0;
		dropCount = 0;
		filledCells = 0;
		gameOver = false;
		launched = false;
		exhausted = false;
		cleared = false;
		insertAfter = false;
		gameOver = false;
		sliding = false;
		dropping = false;
		matched = false;
		firing = false;

		pieces.removeAllElements();

		if (effectImage == null)
			effectImage = canvas.loadImage("eff");

		if (numImage == null) {
			numImage = canvas.loadImage("num");
			num2Image = canvas.loadImage("num2");
		}

		if (trashImage == null)
			trashImage = canvas.loadImage("trashcan");

		if (readyImage == null) {
			readyImage = canvas.loadImage("ready");
			goImage = canvas.loadImage("go");
		}

		if (infoImage == null)
			infoImage = canvas.loadImage("ifo");

		if (cookerImage == null)
			cookerImage = canvas.loadImage("cooker");

		// passImage is reloaded on every level, while the other images load only when null.
		passImage = canvas.loadImage("pass");

		cleared = false;
		exhausted = false;

		// The map holds the column and row counts as ints, then one short per cell in row order;
		// cells equal to 1 form the path.
		InputStream stream = getClass().getResourceAsStream(
				"/res/176-" + level + ".map");
		try {
			int pathLength = 0;
			DataInputStream input = new DataInputStream(stream);
			columns = input.readInt();
			rows = input.readInt();
			grid = new short[rows][columns];
			indexMap = new short[rows][columns];

			for (int row = 0; row < rows; row++)
				for (int col = 0; col < columns; col++) {
					grid[row][col] = input.readShort();
					if (grid[row][col] == 1)
						pathLength++;
				}

			// The path entry is the first 1 in the top row; cells is sized to the count of 1s
			// before floodFill numbers them.
			int col = 0;
			cells = new short[pathLength][2];

			for (int c = 0; c < columns; c++) {
				if (grid[0][c] == 1) {
					col = c;
					break;
				}
			}

			floodFill(col, 0);

		} catch (Exception e) {
			// A missing or short map is only printed, and the board keeps whatever arrays were
			// built.
			e.printStackTrace();
		}

		// addPiece reads cells[0], so it must come after the map is read.
		addPiece();

		pixelX = GameCanvas.SCREEN_WIDTH / 2;
		spawnPiece();

		score = canvas.score;
		startTime = System.currentTimeMillis();
	}

	/**
	 * Depth-first walk over 8-connected path cells that tries straight down first. Each visited
	 * cell gets the next index in cells and indexMap and is set to -1, so it is never numbered
	 * twice. On a path one cell wide this numbers the cells from entry to end, and the recursion
	 * depth can reach the path length.
	 */
	private void floodFill(int x, int y) {
		if (x < 0 || x >= columns)
			return;
		if (y < 0 || y >= rows)
			return;

		if (grid[y][x] == 1) {
			cells[filledCells][0] = (short) x;
			cells[filledCells][1] = (short) y;
			indexMap[y][x] = filledCells;
			filledCells++;
			grid[y][x] = -1;

			floodFill(x, y + 1);
			floodFill(x + 1, y);
			floodFill(x - 1, y);
			floodFill(x, y - 1);
			floodFill(x - 1, y - 1);
			floodFill(x + 1, y - 1);
			floodFill(x + 1, y + 1);
			floodFill(x - 1, y + 1);
		}
	}

	/**
	 * Moves the shot up by fallSpeed and looks for the path in the map row 15 pixels above its
	 * centre. Below the map it only rises. Above y 15 it has missed, so a new shot is spawned and
	 * restarting blocks the rest of this frame's calls. Otherwise it checks columns outward from
	 * x, left before right and up to 9 pixels each way, and aims at the first cell with a path
	 * index above 0.
	 */
	private void steerBall() {
		if (dropping || restarting)
			return;

		current.pixelY -= fallSpeed;

		if (current.pixelY - ballSize >= indexMap.length)
			return;

		int row = current.pixelY - ballSize;

		if (current.pixelY < ballSize) {
			spawnPiece();
			restarting = true;
		} else {
			for (int offset = 0; offset < 10; offset++) {
				int left = current.pixelX - offset;
				int right = current.pixelX + offset;

				if (left >= 0 && indexMap[row][left] > 0) {
					aimAt(indexMap[row][left]);
					return;
				}

				if (right < columns && right != left) {
					if (indexMap[row][right] > 0) {
						aimAt(indexMap[row][right]);
						return;
					}
				}
			}
		}
	}

	/**
	 * Resets flags and the chain for another try at the same level without reloading the map; the
	 * shot starts centred.
	 */
	public void restart() {
		phase = 0;
		launched = false;
		exhausted = false;
		cleared = false;
		insertAfter = false;
		gameOver = false;
		sliding = false;
		dropping = false;
		matched = false;
		firing = false;

		pieces.removeAllElements();
		dropCount = 0;

		pixelX = GameCanvas.SCREEN_WIDTH / 2;

		addPiece();
		spawnPiece();

		startTime = System.currentTimeMillis();
	}

	/**
	 * Draws one 55-pixel frame of the launcher strip: offsets[k] is the x shift of frame k and
	 * offsets[k+1] its clip width. Before launch the launcher follows the shot; after launch it
	 * stays at the saved pixelX. While firing, each call advances one frame, and the second call
	 * clamps animFrame to 1, stops firing and returns true, which paint turns into launched.
	 */
	boolean drawCooker(Graphics graphics) {
		int cookerX = current.pixelX - offsets[1] + 8;
		if (launched)
			cookerX = pixelX - offsets[1] + 20;

		int shownHeight = cookerImage.getHeight() * 6 / 7;
		int cookerY = GameCanvas.SCREEN_HEIGHT - shownHeight;

		graphics.setClip(cookerX, cookerY, offsets[animFrame + 1], cookerImage
				.getHeight());
		graphics.drawImage(cookerImage, cookerX - offsets[animFrame], cookerY, 0);

		if (firing)
			animFrame++;

		if (animFrame > 1) {
			animFrame = 1;
			firing = false;
			return true;
		}
		return false;
	}

	public void paint(Graphics graphics) {
		if (this.canvas.playing) {
			drawPanels(graphics);
			return;
		}

		// The trash can marks index cells.length - 15, where slideDown ends the round.
		graphics.drawImage(trashImage,
				cells[cells.length - ballSize][0] - 7 - 7,
				cells[cells.length - ballSize][1]
						- offsetY - 7, 0);

		// A new tail ball enters once the last one has moved 15 cells, one ball width, from the
		// start.
		if (pieces.isEmpty()
				|| ((Piece) pieces.elementAt(pieces.size() - 1)).getRow() >= ballSize)
			addPiece();

		graphics.setColor(0);

		for (int i = 0; i < pieces.size(); i++)
			((Piece) pieces.elementAt(i)).draw(graphics, i);

		// For the first 1.5 s the chain is pushed one cell per frame, and in addition it is pushed
		// one cell every 70 ms, in both cases only while no shot is landing.
		if (!dropping) {
			if (phase != 2) {
				if (System.currentTimeMillis() - startTime < 1500L) {
					slideDown(pieces.size() - 1);
				} else if (System.currentTimeMillis() - startTime < 2300L) {
					phase = 1;
				} else {
					phase = 2;
				}
			}

			if (System.currentTimeMillis() - lastRefresh > 70L) {
				slideDown(pieces.size() - 1);
				lastRefresh = System.currentTimeMillis();
			}
		}

		if (drawCooker(graphics))
			launched = true;

		graphics.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);

		if (current != null) {
			current.draw(graphics, -1);
			// The eight steerBall calls set the shot's speed; once a target is found, the shot
			// lands through dropPiece instead.
			if (launched && !matched) {
				if (!dropping) {
					steerBall();
					steerBall();
					steerBall();
					steerBall();
					steerBall();
					steerBall();
					steerBall();
					steerBall();
				} else {
					dropPiece();
				}
			}
		}

		if (sliding)
			slideStep();
		if (matched)
			animateMatch();
		if (pendingKey != -1)
			handleKey(pendingKey);

		graphics.setClip(0, 0, columns, rows);

		// Each sparkle clips a 15-pixel square and shifts the effect strip by 15 per flashFrame;
		// after three frames of 100 ms each, all sparkles are dropped.
		if (sparkleCount > 0) {
			for (int i = 0; i < sparkleCount; i++) {
				graphics.setClip(sparkles[i][0] - 7, sparkles[i][1] - 7
						- offsetY, 15, 15);
				graphics.drawImage(effectImage, sparkles[i][0] - 7
						- 15 * flashFrame, sparkles[i][1] - 7
						- offsetY, 0);
			}

			if (System.currentTimeMillis() - lastFlashTime > 100L) {
				lastFlashTime = System.currentTimeMillis();
				flashFrame++;
				if (flashFrame > 2) {
					flashFrame = 0;
					sparkleCount = 0;
				}
			}
		}

		graphics.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);

		// Subtraction binds tighter than >>, so these centre the image at (screen size - image
		// size) / 2.
		if (phase == 0) {
			graphics.drawImage(readyImage, GameCanvas.SCREEN_WIDTH - readyImage.getWidth() >> 1,
					GameCanvas.SCREEN_HEIGHT - readyImage.getHeight() >> 1, 0);
		} else if (phase == 1) {
			graphics.drawImage(goImage, GameCanvas.SCREEN_WIDTH - goImage.getWidth() >> 1,
					GameCanvas.SCREEN_HEIGHT - goImage.getHeight() >> 1, 0);
		}

		drawPanels(graphics);
		// Lets steerBall run again on the next frame.
		restarting = false;
	}

	/**
	 * Shows the level as 1-based, plus the score and lives, over the bottom info bar.
	 */
	void drawPanels(Graphics graphics) {
		graphics.drawImage(infoImage, 0, GameCanvas.SCREEN_HEIGHT - infoImage.getHeight(), 0);

		canvas.drawNumber(graphics, num2Image, canvas.level + 1, 64,
				GameCanvas.SCREEN_HEIGHT - 13);
		canvas.drawNumber(graphics, numImage, canvas.score, 105, GameCanvas.SCREEN_HEIGHT
				- 15);
		canvas.drawNumber(graphics, num2Image, canvas.lives, GameCanvas.SCREEN_WIDTH
				- 15, GameCanvas.SCREEN_HEIGHT - 13);
	}

	/**
	 * Moves the shot one pixel per axis toward path cell target; leftward moves are skipped when
	 * the insert point lies past the chain's last ball.
	 */
	private void steerTo(int target) {
		if (current.pixelX > cells[target][0] && insertIndex < pieces.size())
			current.pixelX--;
		else if (current.pixelX < cells[target][0])
			current.pixelX++;

		if (current.pixelY > cells[target][1])
			current.pixelY--;
		else if (current.pixelY < cells[target][1])
			current.pixelY++;
	}

	/**
	 * Lands the aimed shot. The target cell is 15 path cells, one ball width, ahead of the hit
	 * ball, or behind it when insertAfter is set. If the neighbours at the insert point are under
	 * 19 cells apart, or the insert is at either end, merging pushes the balls ahead forward two
	 * cells per frame to open room. After eight frames, or at once at either end, the shot snaps
	 * onto the target and joins pieces.
	 */
	public void dropPiece() {
		int target = targetIndex + ballSize;
		if (insertAfter) {
			target = targetIndex - ballSize;
			if (target < 0) {
				target = 0;
			}
		}

		if (!merging
				&& (insertIndex - 1 < 0
						|| insertIndex > pieces.size() - 1
						|| Math.abs(((Piece) pieces.elementAt(insertIndex - 1)).getRow()
								- ((Piece) pieces.elementAt(insertIndex)).getRow()) < ballSize + 4))
			merging = true;

		if (merging)
			slideDown(insertIndex - 1);

		steerTo(target);
		dropSteps++;

		if (merging) {
			slideDown(insertIndex - 1);
		}

		steerTo(target);
		dropSteps++;

		if (dropSteps > 15 || insertIndex - 1 < 0 || insertIndex >= pieces.size()) {
			current.pixelX = cells[target][0];
			current.pixelY = cells[target][1];
			current.setRow(target);
			grid[cells[target][1]][cells[target][0]] = (short) current.getType();

			if (insertIndex - 1 < 0)
				pieces.insertElementAt(current, 0);
			else if (insertIndex < pieces.size())
				pieces.insertElementAt(current, insertIndex);
			else
				pieces.addElement(current);

			// The inserted ball is counted by both loops, so connected is the run length plus one.
			// For types A A A B after inserting A at 2, forward counts 1 and backward counts 3,
			// leaving toCount at -1. That gives connected 4, matchStart 0 and matchEnd 0 + 4 - 2 =
			// 2, the whole run.
			int connected = 0;

			for (int i = insertIndex; i < pieces.size()
					&& i >= 0
					&& ((Piece) pieces.elementAt(i)).getType() == current
							.getType(); i++)
				connected++;

			int toCount = insertIndex;
			if (toCount >= pieces.size())
				toCount = pieces.size() - 1;

			while (toCount >= 0
					&& ((Piece) pieces.elementAt(toCount)).getType() == current
							.getType()) {
				toCount--;
				connected++;
			}

			// A run of three or more balls of one type starts the match animation.
			if (connected >= 4) {
				matched = true;
				matchStart = toCount + 1;
				matchEnd = matchStart + connected - 2;
			}

			spawnPiece();
			insertIndex = -1;
			merging = false;
			dropSteps = 0;
			dropping = false;
		}
	}

	/**
	 * Closes the gap ahead of slideIndex after a clear. With no count left, it measures the row
	 * gap to the next ball behind and sets the count to gap - 23. A gap of 40 gives 17, and
	 * slideBack then pulls the front part back three cells per frame until the count runs out. A
	 * gap under 16 stops sliding at once. When there is no neighbour, the thrown exception is
	 * ignored and the count stays as it was.
	 */
	private void slideStep() {
		if (waitFrames < 1) {
			if (slideIndex >= pieces.size() - 1) {
				waitFrames = 0;
				sliding = false;
			}

			try {
				waitFrames = Math
						.abs(((Piece) pieces.elementAt(slideIndex)).getRow()
								- ((Piece) pieces.elementAt(slideIndex + 1))
										.getRow());
			} catch (Exception e) {
			}

			if (waitFrames >= ballSize + 1)
				waitFrames = waitFrames - ballSize - 8;
			else {
				waitFrames = 0;
				sliding = false;
			}
		} else {
			waitFrames--;
			slideBack(slideIndex);
			if (waitFrames < 1) {
				waitFrames = 0;
				sliding = false;
				return;
			}
			waitFrames--;
			slideBack(slideIndex);
			if (waitFrames < 1) {
				waitFrames = 0;
				sliding = false;
				return;
			}
			waitFrames--;
			slideBack(slideIndex);
			if (waitFrames < 1) {
				waitFrames = 0;
				sliding = false;
				return;
			}
		}
	}

	/**
	 * Before a match is removed, a gap of 19 or more cells behind a matched ball is closed first.
	 * That ball is pulled back three cells per frame for gap - 19 cells, so a gap of 30 gives 11
	 * cells over four frames. clearMatches runs when there is no such gap or the pull ends.
	 */
	private void animateMatch() {
		if (pendingIndex < 0) {
			for (int i = matchEnd; i >= matchStart && i >= 0; i--) {
				if (i + 1 < pieces.size()) {
					fallTimer = Math.abs(((Piece) pieces.elementAt(i))
							.getRow()
							- ((Piece) pieces.elementAt(i + 1)).getRow());
					if (fallTimer >= ballSize + 4) {
						fallTimer = fallTimer - ballSize - 4;
						pendingIndex = i;
						return;
					}
				}
			}
			clearMatches();
		} else {
			fallTimer--;
			slideBack(pendingIndex);
			if (fallTimer < 1) {
				clearMatches();
				return;
			}
			fallTimer--;
			slideBack(pendingIndex);
			if (fallTimer < 1) {
				clearMatches();
				return;
			}
			fallTimer--;
			slideBack(pendingIndex);
			if (fallTimer < 1) {
				clearMatches();
				return;
			}
		}
	}

	/**
	 * Removes matchEnd - matchStart + 1 balls, each at matchStart because the vector shifts down.
	 * Each removal adds 10 points and a sparkle; a score landing on a multiple of 5000 adds a
	 * life, up to 9. Removing the last ball once the level is exhausted clears the round and
	 * advances the level, up to 14.
	 */
	void clearMatches() {
		Piece p;

		try {
			for (int i = 0; i <= Math.abs(matchStart - matchEnd); i++) {
				p = null;
				if (matchStart < pieces.size()) {
					p = (Piece) pieces.elementAt(matchStart);
					// The cell is set to 0, which the occupancy checks (> 0) treat as free.
					grid[p.pixelY][p.pixelX] = 0;
					pieces.removeElementAt(matchStart);
					sparkles[sparkleCount][0] = p.pixelX;
					sparkles[sparkleCount][1] = p.pixelY;
					sparkleCount++;
					canvas.score = canvas.score + 10;

					if (this.canvas.score % 5000 == 0) {
						score = this.canvas.score;
						this.canvas.lives++;
						if (this.canvas.lives > 9)
							this.canvas.lives = 9;
					}

					lastFlashTime = System.currentTimeMillis();

					if (exhausted && pieces.isEmpty()) {
						cleared = true;
						if (canvas.level < 14) {
							canvas.level++;
							canvas.saveGame();
						}
						canvas.setRoundState(1);
						return;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A match at the head leaves no balls ahead to rejoin.
		if (matchStart == 0 || matchEnd == 0) {
			pendingIndex = -1;
			matched = false;
			return;
		}

		// Checks for a chain reaction where the balls at matchStart - 1 and matchStart now meet.
		// As in dropPiece, the ball at matchStart - 1 is counted twice, so a chainCount of 4 means
		// a run of three.
		int chainCount = 0;
		int afterMatch = matchStart - 1;
		int beforeMatch = matchStart - 1;
		if (beforeMatch < 0)
			beforeMatch = 0;
		if (afterMatch < 1)
			afterMatch = 0;

		for (; afterMatch < pieces.size()
				&& ((Piece) pieces.elementAt(afterMatch)).getType() == ((Piece) pieces
						.elementAt(beforeMatch)).getType(); afterMatch++)
			chainCount++;

		int beforeIndex = matchStart - 1;
		if (beforeIndex < 0)
			beforeIndex = 0;
		while (beforeIndex >= 0 && !pieces.isEmpty()
				&& ((Piece) pieces.elementAt(beforeIndex)).getType() == ((Piece) pieces
						.elementAt(beforeMatch)).getType()) {
			beforeIndex--;
			chainCount++;
		}

		if (chainCount >= 4) {
			matched = true;
			matchStart = beforeIndex + 1;
			matchEnd = matchStart + chainCount - 2;
			pendingIndex = -1;
		} else {
			// With no new match, slideStep pulls the front part back to close the gap.
			if (matchStart - 1 >= 0) {
				sliding = true;
				slideIndex = matchStart - 1;
			}
			pendingIndex = -1;
			matched = false;
		}
	}

	/**
	 * Finds the chain ball nearest the hit path index idx, searching up to 16 cells back toward
	 * the start and then up to 16 forward. If the ball is found behind, the shot goes in front of
	 * it (insertIndex j, target 15 cells ahead). If it is found ahead, the shot goes behind it
	 * (insertIndex j + 1 with insertAfter). If no ball is in range, dropping stays false and the
	 * shot keeps rising.
	 */
	private void aimAt(int idx) {
		int found = -1;

		for (int i = 0; i < ballSize + 2; i++) {
			if (idx - i < 0)
				break;
			if (grid[cells[idx - i][1]][cells[idx - i][0]] > 0) {
				found = idx - i;
				targetIndex = found;
				dropping = true;
				break;
			}
		}

		if (found < 0) {
			for (int i = 0; i < ballSize + 2; i++) {
				if (idx + i >= cells.length)
					break;
				if (grid[cells[idx + i][1]][cells[idx + i][0]] > 0) {
					found = idx + i;
					targetIndex = found;
					dropping = true;
					break;
				}
			}

			if (found >= 0) {
				short py = cells[found][1];
				short px = cells[found][0];
				for (int j = 0; j < pieces.size(); j++) {
					Piece p = (Piece) pieces.elementAt(j);
					if (p.pixelX == px && p.pixelY == py) {
						insertIndex = j + 1;
						insertAfter = true;
						return;
					}
				}
			}
			return;
		}

		short py = cells[found][1];
		short px = cells[found][0];
		for (int j = 0; j < pieces.size(); j++) {
			Piece p = (Piece) pieces.elementAt(j);
			if (p.pixelX == px && p.pixelY == py) {
				insertIndex = j;
				insertAfter = false;
				return;
			}
		}
	}

	// input handling
	public void setPendingKey(int keyCode) {
		pendingKey = keyCode;
	}

	/**
	 * The value -1 makes paint stop calling handleKey.
	 */
	public void clearPending(int keyCode) {
		pendingKey = -1;
	}

	/**
	 * Called every frame while a key is held. Left and right move the shot 4 pixels, staying 15
	 * pixels inside the map width. Fire only arms the launcher, at most once per 500 ms and only
	 * while nothing is landing, matching or sliding. Keys are ignored before phase 2 and after
	 * launch.
	 */
	private void handleKey(int key) {
		if (launched || canvas.playing || phase != 2)
			return;

		switch (key) {
		case GameCanvas.KEY_LEFT:
		case GameCanvas.KEY_4:
			if (current.pixelX > 15)
				pixelX = current.pixelX = current.pixelX - 4;
			break;
		case GameCanvas.KEY_RIGHT:
		case GameCanvas.KEY_6:
			if (current.pixelX < columns - 15)
				pixelX = current.pixelX = current.pixelX + 4;
			break;
		case GameCanvas.KEY_FIRE:
		case GameCanvas.KEY_5:
			if (System.currentTimeMillis() - lastPressTime > 500L && !launched
					&& !matched && !dropping && !matched && !sliding) {
				firing = true;
				lastPressTime = System.currentTimeMillis();
			}
			break;
		}
	}

	/**
	 * Advances ball idx one path cell: its old cell becomes -1 and the new one takes its type.
	 * Reaching index cells.length - 15 ends the round through setRoundState(2). If any of the next
	 * 15 cells holds a ball, the ball ahead (idx - 1) is pushed as well, so one call can move the
	 * whole front of the chain.
	 */
	public void slideDown(int idx) {
		if (idx < 0 || idx >= pieces.size())
			return;

		int blocked = 0;
		Piece p = (Piece) pieces.elementAt(idx);
		currentIndex = p.getRow() + 1;
		grid[cells[p.getRow()][1]][cells[p.getRow()][0]] = -1;
		p.setRow(currentIndex);

		if (currentIndex >= cells.length - ballSize) {
			gameOver = true;
			canvas.setRoundState(2);
			return;
		}

		grid[cells[currentIndex][1]][cells[currentIndex][0]] = (short) p
				.getType();
		p.setPosition(cells[currentIndex][0], cells[currentIndex][1]);

		try {
			for (int i = 1; i < ballSize + 1; i++) {
				if ((grid[cells[currentIndex + i][1]][cells[currentIndex + i][0]]) > 0) {
					blocked = 1;
					break;
				}
			}

			if (blocked != 0)
				slideDown(idx - 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Moves ball idx one path cell back toward the start. If a ball lies within the 20 cells
	 * ahead, it also pulls idx - 1 back, keeping the front segment together. It returns at once
	 * when currentIndex, left by the last slideDown or slideBack, is below 1.
	 */
	public void slideBack(int idx) {
		if (idx < 0 || idx >= pieces.size() || currentIndex < 1)
			return;

		int blocked = 0;
		Piece p = (Piece) pieces.elementAt(idx);
		currentIndex = p.getRow() - 1;
		grid[cells[p.getRow()][1]][cells[p.getRow()][0]] = -1;
		p.setRow(currentIndex);

		if (currentIndex >= cells.length - ballSize)
			return;

		grid[cells[currentIndex][1]][cells[currentIndex][0]] = (short) p
				.getType();
		p.setPosition(cells[currentIndex][0], cells[currentIndex][1]);

		try {
			for (int i = 1; i < ballSize + 6; i++) {
				try {
					if ((grid[cells[currentIndex + i][1]][cells[currentIndex + i][0]]) > 0) {
						blocked = 1;
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (blocked != 0)
				slideBack(idx - 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
