/*
 * Runs the whole game on one canvas. A background thread calls repaint about every 10 ms, and
 * paint picks what to draw from the screen field: the logo, the menu and its sub-screens, the game
 * board with its pause and result overlays, or the end-of-run story. Elapsed-time checks inside
 * the drawing code drive the timed steps, such as leaving the logo after 1.5 s and closing a round
 * overlay after 1.5 s. Key presses change screen, subScreen, menuIndex and roundState, and the
 * next paint reads those values. Level, score and lives are kept as one record in a record store,
 * and a looping MIDI player plays during games when sound is enabled.
 */
package quaranex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Serves as both the canvas and the Runnable for its own repaint thread. GameBoard is constructed
 * with this instance.
 */
public class GameCanvas extends Canvas implements Runnable {
  /**
   * Fixed drawing area. All layout, clipping and centering below use these constants rather than
   * getWidth or getHeight.
   */
  public static final int SCREEN_WIDTH = 176;
  public static final int SCREEN_HEIGHT = 208;
  /**
   * Created anew by startNewGame and null until the first game starts, so the game-screen paths
   * assume it exists.
   */
  GameBoard world;
  /**
   * Saved as one byte. It chooses the background (s0..s4 via level % 5) and the story text, and
   * level 14 triggers the final-round handling.
   */
  int level = 0;
  /**
   * Saved as a short. It is clamped to zero at the end of most key handling.
   */
  int score;
  /**
   * setRoundState takes one life on each lost round. Going below zero ends the run, and lives is
   * then reset to 0.
   */
  int lives = 3;
  Thread thread = new Thread(this);
  /**
   * When true, drawButtonBar swaps which bar segment goes on the left and which goes on the right.
   */
  boolean flipped;
  Random random = new Random();
  RecordStore recordStore;
  /**
   * Selects the branch that paint and keyPressed take.
   */
  private int screen;
  private final int SCREEN_LOGO = 0;
  private final int SCREEN_MENU = 1;
  private final int SCREEN_GAME = 2;
  private final int SCREEN_HELP = 3;
  private final int SCREEN_OVER = 4;
  /**
   * Sub-screen within the menu screen: 0 is the main list or the first sound prompt, 1 the help
   * pages, 3 the sound setting, and 4 the about page.
   */
  private int subScreen;
  /**
   * States of the inputState sequence used while screen is SCREEN_HELP. keyPressed also uses the
   * states 2 and 9 as bare numbers.
   */
  private final int INPUT_NONE = 0;
  private final int INPUT_ONE = 1;
  private final int INPUT_THREE = 3;
  private final int INPUT_FOUR = 4;
  private final int INPUT_FIVE = 5;
  private Image titleImage;
  private Image optionSprite;
  private Image helpImage, aboutImage;
  public Image backgroundImage;
  public Image previewImage;
  public Image hudImage;
  public Image rankImage;
  public Image iconImage;
  public Image buttonImage;
  public Image panelImage;
  public Image pauseImage;
  public Image cursorImage;
  public Image soundIconImage;
  /**
   * Time the logo appeared. paint leaves the logo once 1500 ms have passed.
   */
  private long startTime;
  /**
   * Number of frames stacked vertically in the option sprite, so each frame is getHeight()/6
   * pixels tall.
   */
  private int frameCount = 6;
  /**
   * Highlighted entry on the main list, 0..4. It wraps around at both ends on up and down.
   */
  private int menuIndex;
  long elapsedTime;
  private long totalPausedTime;
  private long timeOffset;
  long frameTime;
  /**
   * True until the first sound choice is confirmed. While it is true, the menu shows the sound
   * prompt instead of the list.
   */
  private boolean soundPrompt = true;
  int tickCount;
  Image buttonBar;
  /**
   * True while an overlay (pause, pass, fail or game over) covers the board. During that time key
   * presses go to the overlay, not the board.
   */
  boolean playing;
  /**
   * The first BACK press with no overlay sets this to 2. A second BACK press then adds
   * pointsGained to the score.
   */
  int pressCount;
  int pendingAction;
  Image bonusImage;
  /**
   * Four text blocks for the end screen. The SCREEN_OVER branch picks one from the level reached.
   */
  String[][] storyLines = { { "Star opened a small", "restaurant, and operated",
      "smoothly and low key" }, { "The restaurant of", "Star’s gains a great",
      "comment, he then become", "a well-known chef" }, {
      "Star becomes the Chef",
      "of the famous hotel. ", "Mass media compete", "for his story." }, {
      "Star is reward with", "highest honor, the title", "'God of Food'." } };
  Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
  Image menuIndexImage;
  int soundOption;
  /**
   * Frame numbers in the option sprite for each of the five list rows. Row 1 differs only in the
   * second entry's frame and is used when a game can be resumed.
   */
  byte[][] frameTable = { { 0, 1, 3, 4, 5 }, { 0, 2, 3, 4, 5 } };
  Image gameOverImage;
  int flashCounter;
  Image resultImage;
  boolean gameReady;
  int helpPage;
  private int inputState;
  Image tileImage;
  /**
   * Last mode passed to changeScreen. SCREEN_GAME means a game is paused behind the menu and can
   * be resumed.
   */
  int resumeMode;
  boolean saveDirty;
  /**
   * Ensures pointsGained is added to the score only once.
   */
  boolean timeRecorded;
  int pointsGained;
  /**
   * Holds String[]{name, score} pairs in descending score order, at most eight of them.
   */
  Vector highScores = new Vector();
  int resultState;
  boolean restartPrompt;
  /**
   * 0 is paused, 1 round passed, 2 round lost, 3 game over, and 4 the run ended after passing
   * level 14. drawOverlay and finishTransition branch on this value.
   */
  int roundState;
  /**
   * Time the current overlay appeared. drawOverlay closes it 1500 ms later.
   */
  long lastLoadTime;
  /**
   * Set when level 14 is passed. It selects the win background and the last story block.
   */
  boolean finalRound;
  long pauseStart;
  boolean musicEnabled;
  long confirmTime;
  private Player player = null;
  /**
   * Name of the record store that holds the save record.
   */
  String recordName = "ms";
  private boolean transitioning;
  private Image topScoresImage;
  Image overlayImage;
  /**
   * These are compared with Math.abs of the raw key code, so a negative code such as -5 also
   * matches KEY_FIRE. The values 48..57 are the character codes of the digit keys.
   */
  public static final int KEY_UP = 1;
  public static final int KEY_LEFT = 3;
  public static final int KEY_DOWN = 2;
  public static final int KEY_RIGHT = 4;
  public static final int KEY_FIRE = 5;
  public static final int KEY_BACK = 7;
  public static final int KEY_SOFT = 6;
  public static final int KEY_0 = 48;
  public static final int KEY_1 = 49;
  public static final int KEY_2 = 50;
  public static final int KEY_3 = 51;
  public static final int KEY_4 = 52;
  public static final int KEY_5 = 53;
  public static final int KEY_6 = 54;
  public static final int KEY_7 = 55;
  public static final int KEY_8 = 56;
  public static final int KEY_9 = 57;

  /**
   * The repaint thread starts before the logo image and the save data are loaded. startTime is
   * taken last, so the 1.5 s logo time counts from the end of loading.
   */
  public GameCanvas() {
    setFullScreenMode(true);
    thread.start();
    titleImage = loadImage("logo");
    loadSaveData();
    startTime = System.currentTimeMillis();
  }

  /**
   * Never returns. Each pass sleeps about 10 ms and then requests a repaint, so every timed
   * behaviour advances only as fast as paint is called.
   */
  public void run() {
    while (true) {
      try {
        Thread.sleep(10);
      } catch (InterruptedException ignored) {
      }
      repaint();
    }
  }

  /**
   * Draws the string four times in the outline colour, each copy shifted one pixel left, right, up
   * or down. It then draws it once in the text colour on top, giving a one-pixel border.
   */
  public static void drawOutlinedText(Graphics graphics, String text,
      int textColor, int outlineColor, int x, int y) {
    graphics.setColor(outlineColor);
    graphics.drawString(text, x + 1, y, 0);
    graphics.drawString(text, x - 1, y, 0);
    graphics.drawString(text, x, y + 1, 0);
    graphics.drawString(text, x, y - 1, 0);
    graphics.setColor(textColor);
    graphics.drawString(text, x, y, 0);
  }

  /**
   * Draws the soft-key bar along the bottom 24 pixels, at y 184. Mode 3 draws one segment; modes
   * 0, 20 and any other value draw a pair, each using different frames of the eb strip. For
   * example, mode 0 unflipped puts frame 2 at x 0 and frame 0 at the right edge, and flipped swaps
   * the two.
   */
  private void drawButtonBar(Graphics graphics, int mode) {
    if (buttonBar == null) {
      buttonBar = loadImage("eb");
    }
    int barHeight = 24;
    if (mode == 3) {
      if (flipped) {
        drawBarSegment(graphics, 0, 0, SCREEN_HEIGHT - barHeight);
      } else {
        drawBarSegment(graphics, 0, SCREEN_WIDTH - buttonBar.getWidth(), SCREEN_HEIGHT - barHeight);

      }
    } else if (mode == 0) {
      if (flipped) {
        drawBarSegment(graphics, 0, 0, SCREEN_HEIGHT - barHeight);
        drawBarSegment(graphics, 2, SCREEN_WIDTH - buttonBar.getWidth(), SCREEN_HEIGHT - barHeight);
      } else {
        drawBarSegment(graphics, 2, 0, SCREEN_HEIGHT - barHeight);
        drawBarSegment(graphics, 0, SCREEN_WIDTH - buttonBar.getWidth(), SCREEN_HEIGHT - barHeight);
      }
    } else if (mode == 20) {
      if (!flipped) {
        drawBarSegment(graphics, 4, 0, SCREEN_HEIGHT - barHeight);
        drawBarSegment(graphics, 5, SCREEN_WIDTH - buttonBar.getWidth(), SCREEN_HEIGHT - barHeight);
      } else {
        drawBarSegment(graphics, 5, 0, SCREEN_HEIGHT - barHeight);
        drawBarSegment(graphics, 4, SCREEN_WIDTH - buttonBar.getWidth(), SCREEN_HEIGHT - barHeight);
      }
    } else {
      if (flipped) {
        drawBarSegment(graphics, 0, 0, SCREEN_HEIGHT - barHeight);
        drawBarSegment(graphics, 1, SCREEN_WIDTH - buttonBar.getWidth(), SCREEN_HEIGHT - barHeight);
      } else {
        drawBarSegment(graphics, 1, 0, SCREEN_HEIGHT - barHeight);
        drawBarSegment(graphics, 0, SCREEN_WIDTH - buttonBar.getWidth(), SCREEN_HEIGHT - barHeight);
      }
    }
  }

  /**
   * The eb image is a vertical strip of 24-pixel frames. Clipping to one frame and shifting the
   * image up by frame*24 shows only that frame; frame 2, for example, draws the image at y-48. The
   * clip is then reset to the full screen so later drawing is not cut off.
   */
  private void drawBarSegment(Graphics graphics, int frame, int x, int y) {
    if (buttonBar == null) {
      buttonBar = loadImage("eb");
    }
    int segmentHeight = 24;
    graphics.setClip(x, y, buttonBar.getWidth(), segmentHeight);
    graphics.drawImage(buttonBar, x, y - (frame * segmentHeight), 0);
    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
  }

  /**
   * Centers the text horizontally, halving the free width with >>1, at the fixed row y 114 used by
   * the prompts.
   */
  private void drawCenteredText(Graphics graphics, String s) {
    drawOutlinedText(graphics, s, 0xffffff, 0x000000,
        (SCREEN_WIDTH - font.stringWidth(s)) >> 1, 114);
  }

  /**
   * paint runs on every repaint-thread request, so the code here also advances timers and changes
   * screens, not only draws.
   */
  protected void paint(Graphics graphics) {
    graphics.setFont(font);
    switch (screen) {
      case SCREEN_LOGO:
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.drawImage(titleImage,
            (SCREEN_WIDTH - titleImage.getWidth()) >> 1,
            (SCREEN_HEIGHT - titleImage.getHeight()) >> 1, 0);
        // After 1.5 s, changeScreen(0) takes its full-reset branch and opens the main menu.
        if (System.currentTimeMillis() - startTime > 1500L) {
          changeScreen(0);
        }
        break;
      case SCREEN_MENU:
        drawScreen(graphics);
        break;
      case SCREEN_GAME:
        drawGame(graphics);
        break;
      case SCREEN_OVER:
        graphics.drawImage(backgroundImage, 0, 0, 0);
        // A resultState of 4 shows a story block chosen by level. Level 9, for example, picks
        // block 1. Level 14 picks block 3 only when finalRound is set, and block 2 otherwise.
        if (resultState == 4) {
          int storyIndex = 0;
          if ((level >= 4) && (level <= 7)) {
            storyIndex = 0;
          } else if ((level >= 8) && (level <= 11)) {
            storyIndex = 1;
          } else if ((level >= 12) && (level <= 13)) {
            storyIndex = 2;
          } else if (level == 14) {
            if (finalRound) {
              storyIndex = 3;
            } else {
              storyIndex = 2;
            }
          }
          graphics.setColor(0xffffff);
          // Each line is centered, and the lines are placed 17 pixels apart starting at y 155.
          for (int line = 0; line < storyLines[storyIndex].length; line++) {
            graphics.drawString(storyLines[storyIndex][line],
                (SCREEN_WIDTH - this.font.stringWidth(storyLines[storyIndex][line])) >> 1,
                155 + 17 * line, 0);
          }
        }
        // The first key press on this screen sets restartPrompt, and the next press answers it.
        if (restartPrompt) {
          drawCenteredText(graphics, "Restart?");
          drawButtonBar(graphics, 20);
        }
        break;
    }
  }

  /**
   * Values above 10 are lowered by 40, then anything negative becomes 0. For example, 45 gives 5,
   * 12 gives 0 and -3 gives 0, while 0..10 pass through unchanged.
   */
  int normalizeLevel(int value) {
    if (value > 10) {
      value -= 40;
    }
    if (value < 0) {
      value = 0;
    }
    return value;
  }

  /**
   * Draws the question centered at y 114, with YES and NO placed 25 and 50 pixels below it at x
   * 88. The pointer sits left of them and moves 25 pixels with soundOption (0 is YES, 1 is NO).
   * The pointer image is loaded lazily here, and the main list reuses it later.
   */
  private void drawSoundPrompt(Graphics graphics) {
    String prompt = "Enable Sound？";
    graphics.setColor(0x6FEA58);
    int promptWidth = font.stringWidth(prompt);
    int top = 114;
    if (menuIndexImage == null) {
      menuIndexImage = loadImage("menuindex");
    }
    drawOutlinedText(graphics, prompt, 0xffffff, 0x000000,
        (SCREEN_WIDTH - promptWidth) >> 1, top);
    drawOutlinedText(graphics, "YES", 0xffffff, 0x000000, 88, top + 25);
    drawOutlinedText(graphics, "NO", 0xffffff, 0x000000, 88, top + 50);
    graphics.drawImage(menuIndexImage,
        88 - menuIndexImage.getWidth() - 10, top + 26 + soundOption * 25, 0);
  }

  void drawScreen(Graphics graphics) {
    if (this.subScreen == 0) {
      graphics.drawImage(titleImage,
          (SCREEN_WIDTH - titleImage.getWidth()) >> 1,
          (SCREEN_HEIGHT - titleImage.getHeight()) >> 1, 0);
      if (!soundPrompt) {
        // Centers half the sprite width, because the left half holds the normal frames and the
        // right half the highlighted ones.
        int startX = ((SCREEN_WIDTH - optionSprite.getWidth()
            / 2) >> 1);
        int startY = 100;
        int gap = 10;
        int rowHeight = 18;
        int frameRow = 0;
        if (resumeMode == SCREEN_GAME) {
          frameRow = 1;
        }
        // Each row clips to a one-frame band at 100 + row*18 and shifts the sprite up so that
        // frame frameTable[frameRow][row] lands in the band. Example: with a 120-pixel sprite each
        // frame is 20 tall; row 2 uses frame 3, so the image is drawn at 136 - 60 = 76 and its
        // rows 60..79 show in the band at 136.
        for (int row = 0; row < this.frameTable[0].length; row++) {
          graphics.setClip(startX, row * rowHeight + startY,
              optionSprite.getWidth() / 2,
              optionSprite.getHeight() / frameCount);
          graphics.drawImage(optionSprite,
              startX, row * rowHeight - frameTable[frameRow][row]
              * optionSprite.getHeight()
              / frameCount + startY, 0);
        }
        // The selected entry is drawn from the highlighted half of the sprite
        graphics.setClip(
            startX,
            menuIndex * rowHeight + startY,
            optionSprite.getWidth() / 2,
            optionSprite.getHeight() / frameCount);
        // Shifting the image left by half its width shows the right half of the same frame inside
        // the selected row's clip.
        graphics.drawImage(optionSprite,
            -optionSprite.getWidth() / 2 + startX, menuIndex
            * rowHeight - frameTable[frameRow][menuIndex]
            * optionSprite.getHeight()
            / frameCount + startY, 0);
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        // The pointer lies outside the row's clip, 38 pixels left of the list, so it is drawn only
        // after the clip is reset.
        graphics.drawImage(menuIndexImage, startX - 38, menuIndex
            * rowHeight + startY, 0);
      } else {
        this.drawSoundPrompt(graphics);
      }
    } else if (this.subScreen == 1) {
      graphics.drawImage(backgroundImage, 0, 0, 0);
      graphics.setColor(0xFFFFFF);
      // The white box is sized to half the help image's height plus margins. Page 0 clips to the
      // top 73 pixels of the image, and page 1 draws the image 76 pixels higher and clips to its
      // remaining height.
      graphics.fillRect(((SCREEN_WIDTH - helpImage.getWidth()) >> 1)
              - 10,
          SCREEN_HEIGHT - helpImage.getHeight() / 2 - 66 - 5,
          helpImage.getWidth() + 20,
          helpImage.getHeight() / 2 + 20);
      int helpSplit = 73;
      if (helpPage == 0) {
        graphics.setClip((SCREEN_WIDTH - helpImage.getWidth())
                >> 1,
            SCREEN_HEIGHT - helpImage.getHeight() / 2 - 66,
            helpImage.getWidth(),
            helpSplit);
        graphics.drawImage(
            helpImage,
            (SCREEN_WIDTH - helpImage.getWidth()) >> 1,
            SCREEN_HEIGHT - helpImage.getHeight() / 2
                - 66, 0);
      } else {
        graphics
            .setClip(
                (SCREEN_WIDTH - helpImage.getWidth()) >> 1,
                SCREEN_HEIGHT - helpImage.getHeight() / 2 - 66,
                helpImage.getWidth(),
                helpImage.getHeight() - helpSplit);
        graphics.drawImage(
            helpImage,
            (SCREEN_WIDTH - helpImage.getWidth()) >> 1,
            SCREEN_HEIGHT - helpImage.getHeight() / 2 - 69
                - helpSplit, 0);
      }
      graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      // The label reads NO.1 or NO.2, following helpPage.
      String label = "NO." + (helpPage + 1);
      drawOutlinedText(graphics, label, 0xffffff, 0x000000,
          (SCREEN_WIDTH - font.stringWidth(label)) >> 1, 168);
    } else if (subScreen == 4) {
      graphics.drawImage(backgroundImage, 0, 0, 0);
      graphics.setFont(font);
      graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      // Loaded on first view. BACK clears it again.
      if (aboutImage == null) {
        aboutImage = loadImage("about");
      }
      graphics.drawImage(aboutImage, 5, 5, 0);
    } else if (this.subScreen == 3) {
      graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      graphics.drawImage(this.titleImage, (SCREEN_WIDTH
          - this.titleImage.getWidth()) >> 1, (SCREEN_HEIGHT
          - this.titleImage.getHeight()) >> 1, 0);
      this.drawSoundPrompt(graphics);
      this.drawButtonBar(graphics, 3);
      return;
    }
    // Help and about get the two-segment mode 0 bar.
    if (this.subScreen != 0) {
      graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      this.drawButtonBar(graphics, 0);
    }
    // Each 32-pixel cell gets a black square drawn from its top-left corner, so the squares meet
    // once flashCounter reaches 32.
    if (transitioning) {
      // Growing black squares cover the screen before the level starts
      graphics.setColor(0);
      graphics.setClip(0, 0, 208, 208);
      int cellSize = 32;
      int cols = SCREEN_WIDTH / cellSize + SCREEN_WIDTH % cellSize;
      int rows = SCREEN_HEIGHT / cellSize + SCREEN_HEIGHT % cellSize;
      for (int row = 0; row < rows; row++) {
        for (int col = 0; col < cols; col++) {
          graphics.fillRect(col * cellSize, row * cellSize, this.flashCounter,
              this.flashCounter);
        }
      }
      // The counter grows by 2 per paint. It shows Loading.... after reaching 32 and 34, and
      // reaching 36 calls startNewGame, about 18 paints after startLoading.
      this.flashCounter += 2;
      if (flashCounter > cellSize + 2) {
        startNewGame();
      } else if (flashCounter > cellSize - 2) {
        String loading = "Loading....";
        drawOutlinedText(graphics, loading, 0xffffff, 0x000000,
            ((SCREEN_WIDTH - font.stringWidth(loading)) >> 1),
            128);
      }
    }
  }

  /**
   * Draws only while playing is true, and roundState picks the overlay. The pause view tiles tm
   * over the board with a bar below it. Every other state closes itself through finishTransition
   * 1500 ms after lastLoadTime.
   */
  private void drawOverlay(Graphics graphics) {
    if (playing) {
      if (buttonBar == null) {
        buttonBar = loadImage("eb");
      }
      if (roundState == 0) {
        drawTiledBackground(graphics);
        drawCenteredText(graphics, "Pause");
        drawBarSegment(graphics, 3, 0, SCREEN_HEIGHT
            - buttonBar.getHeight() / 4);
        drawBarSegment(graphics, 0, SCREEN_WIDTH
            - buttonBar.getWidth(), SCREEN_HEIGHT - buttonBar.getHeight()
            / 4);
      } else if ((roundState == 1) || (roundState == 2)
          || (roundState == 4)) {
        if ((roundState == 1) || (roundState == 4)) {
          resultImage = loadImage("pass");
        } else {
          resultImage = loadImage("unpass");
        }
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.drawImage(resultImage,
            (SCREEN_WIDTH - resultImage.getWidth()) >> 1,
            (SCREEN_HEIGHT - resultImage.getHeight()) >> 1, 0);
      } else if (roundState == 3) {
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (gameOverImage == null) {
          gameOverImage = loadImage("gameover");
        }
        graphics.drawImage(gameOverImage,
            (SCREEN_WIDTH - gameOverImage.getWidth()) >> 1,
            (SCREEN_HEIGHT - gameOverImage.getHeight()) >> 1, 0);
      }
      if (roundState != 0
          && System.currentTimeMillis() - lastLoadTime > 1500L) {
        finishTransition();
      }
    }
  }

  void drawGame(Graphics graphics) {
    if (backgroundImage == null) {
      // The background follows level % 5, so level 7 loads s2. It is kept until something sets it
      // to null.
      backgroundImage = loadImage("s" + level % 5);
    }
    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    graphics.drawImage(this.backgroundImage, 0, 0, 0);
    // The board is drawn over the background, then the overlay on top of both.
    this.world.paint(graphics);
    this.drawOverlay(graphics);
  }

  /**
   * Uses the tile width as the step in both directions. With a 16-pixel tile, for example, the
   * loops draw 11 columns and 13 rows.
   */
  private void drawTiledBackground(Graphics graphics) {
    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    if (tileImage == null) {
      tileImage = loadImage("tm");
    }
    int width = tileImage.getWidth();
    int cols = (SCREEN_WIDTH / width) + (SCREEN_WIDTH % width);
    int rows = (SCREEN_HEIGHT / width) + (SCREEN_HEIGHT % width);
    for (int row = 0; row < rows; row++) {
      for (int col = 0; col < cols; col++) {
        graphics.drawImage(tileImage, col * width, row
            * width, 0);
      }
    }
  }

  /**
   * Takes one of two paths. SCREEN_GAME keeps the board, level, score and lives so the menu can
   * resume them, with entry 1 selected. Any other mode clears the level, images, overlay state and
   * board images for a fresh start. Both paths load the menu images, switch to the menu, stop the
   * music and record the mode in resumeMode.
   */
  private void changeScreen(int mode) {
    resumeMode = mode;
    if (mode == SCREEN_GAME) {
      subScreen = 0;
      menuIndex = 1;
      titleImage = loadImage("menu");
      optionSprite = loadImage("menu2");
      screen = SCREEN_MENU;
      pauseStart = System.currentTimeMillis();
      lastLoadTime = System.currentTimeMillis();
      stopMusic();
    } else {
      gameOverImage = null;
      level = 0;
      subScreen = 0;
      menuIndex = 0;
      tileImage = null;
      backgroundImage = null;
      playing = false;
      pauseStart = 0L;
      titleImage = null;
      resultImage = null;
      roundState = 0;
      if (world != null) {
        world.releaseImages();
      }
      titleImage = loadImage("menu");
      optionSprite = loadImage("menu2");
      screen = SCREEN_MENU;
      startTime = System.currentTimeMillis();
      stopMusic();
    }
  }

  /**
   * The image holds digits 0..9 side by side, each width/10 wide. Each character is clipped to one
   * cell, and the strip is shifted left by digit*width. Digits are placed one pixel apart, and
   * two- or three-digit numbers shift left by half or one digit width. Example: width 80 and value
   * 57 give a '5' clipped at x-4 with the strip at x-44, and a '7' clipped at x+5 with the strip
   * at x-51.
   */
  public void drawNumber(Graphics graphics, Image image, int value,
      int x, int y) {
    int digitWidth = image.getWidth() / 10;
    int height = image.getHeight();
    String digits = String.valueOf(value);
    int offset = 0;
    if (digits.length() == 2) {
      offset = digitWidth / 2;
    } else if (digits.length() == 3) {
      offset = digitWidth;
    }
    for (int idx = 0; idx < digits.length(); idx++) {
      int digit = Integer.parseInt(digits.substring(idx, idx + 1));
      graphics.setClip(x + idx * (digitWidth + 1) - offset, y,
          digitWidth, height);
      graphics.drawImage(image, x + idx * (digitWidth + 1) - (digitWidth
          * digit) - offset, y, 0);
    }
  }

  /**
   * Resets through changeScreen(0), which sets level to 0, so the background loaded is s0. It then
   * loads the top image and sets subScreen 3.
   */
  public void showTopScores() {
    changeScreen(0);
    if (backgroundImage == null) {
      backgroundImage = loadImage("s" + level % 5);
    }
    if (topScoresImage == null) {
      topScoresImage = loadImage("top");
    }
    subScreen = 3;
  }

  /**
   * Ignores null or empty names. It walks the list from the top and inserts before the first entry
   * whose score is lower or equal, so a tie goes above the older equal score, and a ninth entry is
   * dropped. Example: [500, 300] plus a new 300 gives [500, new 300, 300]. A score below every
   * entry is appended only while fewer than eight exist.
   */
  public void addHighScore(String name) {
    if (name != null && !name.equals("")) {
      String[] entry = {
          name, String.valueOf(this.score)
      };
      if (highScores.isEmpty()) {
        highScores.addElement(entry);
      } else {
        for (int index = 0; index < highScores.size(); index++) {
          if (Integer.parseInt(((String[]) highScores.elementAt(index))[1]) <= score) {
            highScores.insertElementAt(entry, index);
            if (highScores.size() >= 8 + 1) {
              highScores.removeElementAt(highScores.size() - 1);
            }
            return;
          }
        }
        if (highScores.size() < 8) {
          highScores.addElement(entry);
          return;
        }
      }
    }
  }

  /**
   * Game over (3) at level 3 or lower shows the fail background. At a higher level it becomes 4
   * with the success background. Other results use win when level 14 was cleared in the final
   * round, and success otherwise.
   */
  private void showResult(int result) {
    resultState = result;
    if (resultState == 3) {
      if (level <= 3) {
        backgroundImage = loadImage("fail");
      } else {
        resultState = 4;
        backgroundImage = loadImage("success");
      }
    } else if ((level == 14) && (finalRound)) {
      backgroundImage = loadImage("win");
    } else {
      backgroundImage = loadImage("success");
    }
    screen = SCREEN_OVER;
  }

  /**
   * Ends the overlay by clearing playing. A lost round reloads the level only when the board
   * reports gameOver, a passed round loads the current level, and states 3 and 4 move to the end
   * screen.
   */
  void finishTransition() {
    playing = false;
    pauseStart = 0L;
    if (roundState == 2) {
      if (world.gameOver) {
        world.gameOver = false;
        world.loadLevel(level);
      }
    } else if (roundState == 1) {
      world.loadLevel(level);
    } else if ((roundState == 3) || (roundState == 4)) {
      showResult(roundState);
    }
  }

  /**
   * Math.abs folds negative key codes onto the constants. The over and help screens return early.
   * The game and menu screens do their own handling first and then share the switch below.
   */
  protected void keyPressed(int key) {
    int keyCode = Math.abs(key);
    if (screen == SCREEN_OVER) {
      if (!restartPrompt) {
        restartPrompt = true;
      } else if ((keyCode == KEY_SOFT) || (keyCode == KEY_FIRE) || (keyCode == KEY_5)) {
        score = 0;
        lives = 3;
        startNewGame();
        restartPrompt = false;
      } else if (keyCode == KEY_BACK) {
        changeScreen(SCREEN_LOGO);
        restartPrompt = false;
      }
      return;
    }
    if (screen == SCREEN_HELP) {
      // Steps through a fixed sequence of states before showing the top scores
      if (INPUT_NONE == inputState) {
        inputState = INPUT_ONE;
      }
      if (INPUT_ONE == inputState) {
        inputState = 9;
      } else if (9 == inputState) {
        inputState = 2;
      } else if (2 == inputState) {
        if ((keyCode == KEY_SOFT) || (keyCode == KEY_FIRE) || (keyCode == KEY_5) || (keyCode == KEY_1)) {
          inputState = INPUT_THREE;
        } else if ((keyCode == KEY_BACK) || (keyCode == KEY_3)) {
          inputState = INPUT_FOUR;
        }
      } else if (INPUT_THREE == inputState) {
        if ((keyCode == KEY_SOFT) || (keyCode == KEY_FIRE) || (keyCode == KEY_5) || (keyCode == KEY_1)) {
          inputState = INPUT_FOUR;
        }
      } else if (INPUT_FOUR == inputState) {
        if ((keyCode == KEY_BACK) || (keyCode == KEY_3)) {
          showTopScores();
        }
      }
      return;
    }
    if (screen == SCREEN_GAME) {
      // With no overlay, the soft key opens the menu only when world.phase is 2, and the game is
      // kept for resuming. Other keys are passed to the board and then also reach the switch.
      if (!playing && keyCode == KEY_SOFT) {
        if ((world != null) && (world.phase == 2)) {
          changeScreen(SCREEN_GAME);
        }
        return;
      }
      if (!playing) {
        world.setPendingKey(keyCode);
      }
    } else if (screen == SCREEN_MENU) {
      // The first-run prompt and the sound setting share this handling. FIRE-type keys confirm the
      // choice, and up or down toggles soundOption between 0 and 1.
      if (soundPrompt || subScreen == 3) {
        if ((keyCode == KEY_SOFT) || (keyCode == KEY_FIRE) || (keyCode == KEY_5) || (keyCode == KEY_1)) {
          if (soundOption == 0) {
            musicEnabled = true;
          } else {
            musicEnabled = false;
          }
          soundPrompt = false;
        } else if ((keyCode == KEY_UP) || (keyCode == KEY_2) || (keyCode == KEY_DOWN) || (keyCode == KEY_8)) {
          soundOption = 1 - soundOption;
        }
        // BACK returns to the main list, but while soundPrompt is still true the prompt keeps
        // showing there.
        if ((keyCode == KEY_BACK) || (keyCode == KEY_3)) {
          subScreen = 0;
        }
        return;
      }
      // On help, any key flips between the two pages before the switch runs.
      if (subScreen == 1) {
        helpPage = 1 - helpPage;
      }
    }
    switch (keyCode) {
      case KEY_UP:
      case KEY_2:
        if ((screen == SCREEN_MENU) && (subScreen == 0)) {
          // Moving up from entry 0 wraps to the last of the five entries.
          menuIndex--;
          if (menuIndex < 0) {
            menuIndex = this.frameTable[0].length - 1;
          }
        }
        break;
      case KEY_FIRE:
      case KEY_SOFT:
      case KEY_5:
      case KEY_1:
        // While an overlay shows, FIRE-type keys close only the pause view. The pass, fail and
        // game-over views ignore these keys and wait for their timer.
        if (screen == SCREEN_GAME) {
          if (playing) {
            if (roundState == 0) {
              playing = false;
              pauseStart = 0L;
              tileImage = null;
              totalPausedTime += System.currentTimeMillis()
                  - pauseStart;
              timeOffset += System.currentTimeMillis()
                  - pauseStart;
            }
            return;
          }
        } else if (screen == SCREEN_MENU) {
          if (subScreen == 0) {
            // Entry 1 either resumes a paused game or starts from level 0 with score 0 and three
            // lives through the wipe. Entry 0 opens help, 3 opens about, 2 opens the sound
            // setting, and 4 exits.
            if (menuIndex == 1) {
              if (resumeMode == SCREEN_GAME) {
                playing = false;
                pauseStart = 0L;
                tileImage = null;
                totalPausedTime += System.currentTimeMillis()
                    - pauseStart;
                timeOffset += System.currentTimeMillis()
                    - pauseStart;
                screen = SCREEN_GAME;
                playMusic();
              } else {
                level = 0;
                score = 0;
                lives = 3;
                startLoading();
              }
            } else if (menuIndex == 0) {
              if (backgroundImage == null) {
                backgroundImage = loadImage("w");
              }
              helpImage = loadImage("help");
              subScreen = 1;
            } else if (menuIndex == -1) {
              if (resumeMode == SCREEN_GAME) {
                playing = false;
                pauseStart = 0L;
                tileImage = null;
                totalPausedTime += System.currentTimeMillis()
                    - pauseStart;
                timeOffset += System.currentTimeMillis()
                    - pauseStart;
                screen = SCREEN_GAME;
                playMusic();
              } else {
                loadGame();
                startLoading();
              }
            } else if (menuIndex == 3) {
              if (backgroundImage == null) {
                backgroundImage = loadImage("w");
              }
              subScreen = 4;
            } else if (menuIndex == 2) {
              subScreen = 3;
            } else if (menuIndex == 4) {
              MIDlet1.exit();
            }
          } else if (subScreen == 1) {
            startLoading();
          } else if (subScreen == 4) {
            startLoading();
          } else if (subScreen == 3) {
          }
        }
        break;
      case KEY_DOWN:
      case KEY_8:
        if ((screen == SCREEN_MENU) && (subScreen == 0)) {
          menuIndex++;
          if (menuIndex > (this.frameTable[0].length - 1)) {
            menuIndex = 0;
          }
        }
        break;
      case KEY_BACK:
      case KEY_3:
        if (screen == SCREEN_GAME) {
          if (world.gameOver) {
            world.gameOver = false;
            changeScreen(0);
            playing = false;
            return;
          } else if (playing) {
            changeScreen(0);
            return;
          } else {
            // With no overlay, two BACK presses are needed. The first sets pressCount to 2 and
            // returns; the second adds pointsGained and stores confirmTime, and timeRecorded then
            // blocks any further addition.
            if (!timeRecorded) {
              if (pressCount != 2) {
                pressCount = 2;
                return;
              }
              score += pointsGained;
              confirmTime = System.currentTimeMillis();
              timeRecorded = true;
            }
          }
        } else if (screen == SCREEN_MENU) {
          subScreen = 0;
          helpImage = null;
          aboutImage = null;
        }
        break;
    }
    // Keeps the score non-negative after any pointsGained adjustment.
    if (score < 0) {
      score = 0;
    }
  }

  /**
   * Sets the round outcome and opens its overlay. A lost round (2) takes a life, and if lives drop
   * below 0 the call recurses with 3 and fixes lives at 0. Passing level 14 (1) recurses with 4
   * and sets finalRound. Example: lives 0 with state 2 gives -1, then state 3 with lives 0. The
   * tail marks the overlay as showing, loads the tile and stamps lastLoadTime for the 1.5 s timer.
   */
  public void setRoundState(int round) {
    roundState = round;
    if (2 == roundState) {
      if (--lives < 0) {
        setRoundState(3);
        lives = 0;
        return;
      } else {
        finalRound = false;
      }
    } else if ((1 == roundState) && (level == 14)) {
      setRoundState(4);
      finalRound = true;
    }
    playing = true;
    pauseStart = System.currentTimeMillis();
    tileImage = loadImage("tm");
    lastLoadTime = System.currentTimeMillis();
  }

  /**
   * Builds a player only when none exists. It reads /res/<name>.mid as MIDI and sets the loop
   * count to -1, so it repeats until stopped. On failure the player stays null and a message is
   * printed.
   */
  private void loadMusic(String name) {
    if (player != null) {
      return;
    }
    try {
      player = Manager
          .createPlayer(
              getClass().getResourceAsStream("/res/" + name + ".mid"),
              "audio/midi");
      player.setLoopCount(-1);
    } catch (IOException e) {
      System.out.println(e + "建立聲音錯誤");
    } catch (MediaException me) {
      System.out.println(me + "建立聲音錯誤");
    }
  }

  /**
   * Does nothing unless musicEnabled is set. Otherwise it makes sure the track 1 player exists and
   * starts it if it is not already started. A null player from a failed load raises an exception
   * that is caught below.
   */
  private void playMusic() {
    if (!musicEnabled) {
      return;
    }
    try {
      loadMusic("1");
      if (player.getState() != Player.STARTED) {
        player.prefetch();
        player.start();
      }
    } catch (Exception e) {
      System.out.println("error in playMusic" + e);
    }
  }

  /**
   * Stops, deallocates and closes the player, then clears the field so the next playMusic builds a
   * fresh one.
   */
  public void stopMusic() {
    try {
      if (player != null) {
        player.stop();
        player.deallocate();
        player.close();
        player = null;
      }
    } catch (Exception e) {
      System.out.println("error in stopMusic" + e);
    }
  }

  /**
   * Record 1 holds four bytes: level as a byte, score as a signed 16-bit short, and lives as a
   * byte. Opening with createIfNecessary false throws when the store does not exist. The catch
   * then creates the store and writes the current values (level 0, score 0, lives 3 at startup) as
   * record 1.
   */
  private void loadSaveData() {
    try {
      try {
        recordStore = RecordStore.openRecordStore(recordName, false);
        if (recordStore.getNumRecords() > 0) {
          try {
            byte[] buffer = recordStore.getRecord(1);
            ByteArrayInputStream bin = new ByteArrayInputStream(buffer);
            DataInputStream din = new DataInputStream(bin);
            level = din.readByte();
            score = din.readShort();
            lives = din.readByte();
            din.close();
            bin.close();
          } catch (Exception e) {
            System.out.println("error in getRecor(15)" + e);
          }
          recordStore.closeRecordStore();
        }
      } catch (Exception e) {
        // No saved data yet: create the store with the current values
        recordStore = RecordStore.openRecordStore(recordName, true);
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        try {
          dout.writeByte(level);
          dout.writeShort(score);
          dout.writeByte(lives);
          byte[] buffer = bout.toByteArray();
          recordStore.addRecord(buffer, 0, buffer.length);
          dout.close();
          dout = null;
          bout.close();
          bout = null;
        } catch (IOException ex) {
          System.out.println("error in writeBoolean" + ex);
        }
        recordStore.closeRecordStore();
      }
    } catch (RecordStoreException rsex) {
    }
  }

  /**
   * Reads the same four-byte layout from record 1 back into level, score and lives.
   */
  private void loadGame() {
    try {
      recordStore = RecordStore.openRecordStore(recordName, false);
      byte[] buffer = recordStore.getRecord(1);
      ByteArrayInputStream bin = new ByteArrayInputStream(buffer);
      DataInputStream din = new DataInputStream(bin);
      try {
        level = din.readByte();
        score = din.readShort();
        lives = din.readByte();
        din.close();
        bin.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
      recordStore.closeRecordStore();
    } catch (RecordStoreException e) {
      e.printStackTrace();
    }
  }

  /**
   * Overwrites record 1 in the layout loadSaveData uses, which relies on that record already
   * existing. writeShort keeps only the low 16 bits, which read back as a signed short, so a score
   * of 40000 comes back as -25536.
   */
  public void saveGame() {
    try {
      recordStore = RecordStore.openRecordStore(recordName, false);
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream dout = new DataOutputStream(bout);
      try {
        dout.writeByte(level);
        dout.writeShort(score);
        dout.writeByte(lives);
        byte[] buffer = bout.toByteArray();
        recordStore.setRecord(1, buffer, 0, buffer.length);
        dout.close();
        dout = null;
        bout.close();
        bout = null;
      } catch (IOException e) {
        System.out.println("error in writeBoolean" + e);
      }
      recordStore.closeRecordStore();
    } catch (RecordStoreException rsex) {
      rsex.printStackTrace();
    }
  }

  /**
   * Starts the black-square wipe that drawScreen runs on the menu screen. The wipe ends in
   * startNewGame.
   */
  private void startLoading() {
    transitioning = true;
    flashCounter = 0;
  }

  /**
   * Drops the menu images, builds a new GameBoard for the current level, and switches to the game
   * screen with music. The end-screen restart also calls this after resetting score and lives, so
   * the level reached is kept.
   */
  private void startNewGame() {
    transitioning = false;
    subScreen = 0;
    titleImage = null;
    helpImage = null;
    optionSprite = null;
    topScoresImage = null;
    backgroundImage = null;
    world = new GameBoard(this);
    world.loadLevel(level);
    screen = SCREEN_GAME;
    playMusic();
    gameReady = true;
  }

  /**
   * The remainder of nextInt lies in -(n-1)..n-1 for n = max-min+1, and abs folds it to 0..n-1.
   * Example: min 2 and max 5 give n 4, remainders -3..3, and results 2..5.
   */
  public int randomInt(int min, int max) {
    return Math.abs(random.nextInt() % (max - min + 1)) + min;
  }

  /**
   * Loads /res/<name>.png. On an IOException it prints the trace and returns null, so the lazy
   * null checks elsewhere try again on their next call.
   */
  public static Image loadImage(String name) {
    try {
      return Image.createImage("/res/" + name + ".png");
    } catch (IOException ioe) {
      ioe.printStackTrace();
      return null;
    }
  }

  /**
   * On the game screen, passes the raw code, not its absolute value, to the board.
   */
  protected void keyReleased(int key) {
    if (screen == SCREEN_GAME) {
      world.clearPending(key);
    }
  }
}
