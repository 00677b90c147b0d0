/*
 * Drives the quaranex MIDlet end to end in MicroEmulator's headless host: before each test,
 * start() launches a fresh MIDlet, and the test then sends key events to the live GameCanvas and
 * polls its fields until the expected state appears. Private canvas fields are read by reflection
 * through get(), while public fields of the canvas and its GameBoard are written directly to set
 * up a situation, mostly while paused so the chain stays still. The helpers chain in order: menu()
 * answers the sound prompt, play() starts a game and waits for phase 2, pause() freezes it, lay()
 * rebuilds the chain and resumes, and shoot() fires one ball. Results are checked through score,
 * lives, screen numbers, the "ms" record store and the top-left pixel colour of loaded images.
 */
package quaranex;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless host and plays it through the phone's keys. */
public class GameTest {
  /**
   * Negative codes go to keyPressed/keyReleased as they are, and tests also pass character codes
   * such as '8' and '2', which move menu cursors like DOWN and UP.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
  // the placeholder colours of res/s1, fail, success, win, pass, unpass, gameover
  static final int S1 = 0x28285a, FAIL = 0x5a1414, SUCCESS = 0x145a28, WIN = 0x786414, PASS = 0x3ca0f0,
      UNPASS = 0xf07828, GAMEOVER = 0xc81e1e;
  GameCanvas canvas;
  /**
   * Wall-clock time taken just before launch, so the logo test can measure how long the logo
   * stayed up.
   */
  long started;

  @Before
  public void start() {
    started = System.currentTimeMillis();
    Headless.main(new String[] {"--usesystemclassloader", "quaranex.MIDlet1"});
    // Read straight after Headless.main returns, so the tests expect the MIDlet instance and its
    // canvas to exist by then.
    canvas = MIDlet1.instance.canvas;
  }

  /**
   * Any lookup or access failure becomes an AssertionError, so the test fails instead of throwing
   * a checked exception; primitive fields come back boxed, which is why callers compare them with
   * int or boolean literals.
   */
  Object get(String name) {
    try {
      Field field = GameCanvas.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(canvas);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  int screen() {
    return (Integer) get("screen");
  }

  /**
   * A press is followed at once by a release on the test thread, so handlers for either event see
   * one whole keystroke.
   */
  void key(int code) {
    canvas.keyPressed(code);
    canvas.keyReleased(code);
  }

  /**
   * Polls every 2 ms and fails with "timed out" after 15 seconds, so a test waits only as long as
   * the game needs.
   */
  void waitFor(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 15000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(2);
    }
  }

  /**
   * Reads the single pixel at (0,0) and masks off alpha, leaving 0xRRGGBB to compare with the
   * colour constants.
   */
  static int colour(Image image) {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
    return rgb[0] & 0xffffff;
  }

  /** Waits out the logo and answers the sound prompt once it is shown. */
  void menu(boolean music) throws InterruptedException {
    // A non-null menuIndexImage marks the sound prompt as ready; keys sent earlier could be lost.
    waitFor(() -> canvas.menuIndexImage != null);
    if (!music) {
      // One DOWN moves the prompt to option 1, which the sound-prompt test shows turns music off.
      key(DOWN);
    }
    key(SELECT);
  }

  /** Picks New Game and waits for "go" to end. */
  GameBoard play(boolean music) throws InterruptedException {
    menu(music);
    // After the prompt the main menu cursor is on 0 (Help), so one DOWN reaches New Game at index
    // 1.
    key(DOWN);
    key(SELECT);
    waitFor(() -> screen() == 2 && canvas.world.phase == 2);
    return canvas.world;
  }

  /** Pauses, so that the board stands still while a test sets it up. */
  GameBoard pause() throws InterruptedException {
    // LEFT_SOFT during play opens the pause menu on screen 1; the 50 ms sleep lets an update
    // already under way finish before the caller edits the board.
    key(LEFT_SOFT);
    assertEquals(1, screen());
    Thread.sleep(50);
    return canvas.world;
  }

  /** Lays the chain anew while paused, front first, 15 cells apart as the game spaces it, then resumes. */
  void lay(int frontRow, int... types) {
    // Clears each old piece's grid cell (indexed [y][x]) to -1, then places pieces front first at
    // rows frontRow, frontRow-15, and so on, each at cells[row] = {x, y}. lay(180, 2, 1, 1, 3)
    // fills rows 180, 165, 150 and 135, so frontRow must be at least 15 × (types.length - 1).
    GameBoard board = canvas.world;
    for (Object o : board.pieces) {
      Piece p = (Piece) o;
      board.grid[p.pixelY][p.pixelX] = -1;
    }
    board.pieces.removeAllElements();
    for (int i = 0; i < types.length; i++) {
      int row = frontRow - 15 * i;
      board.pieces.addElement(new Piece(row, board.cells[row][0], board.cells[row][1], types[i]));
      board.grid[board.cells[row][1]][board.cells[row][0]] = (short) types[i];
    }
    // The pause menu opens on index 1, where SELECT resumes play.
    key(SELECT);
  }

  /**
   * Pixel x of the chain piece at that index, used to aim a shot straight at it.
   */
  int x(int piece) {
    return ((Piece) canvas.world.pieces.elementAt(piece)).pixelX;
  }

  /** Shoots a ball of the given type from column x; returns once it is in the chain or gone. */
  Piece shoot(int type, int x) throws InterruptedException {
    // Sets the type and aligns the shooter and ball on column x, holds SELECT until launched is
    // set, then waits until a new current ball is served, which happens once the shot has joined
    // the chain or left. The returned ball lets a test check whether it is in pieces.
    GameBoard board = canvas.world;
    Piece ball = board.current;
    ball.type = type;
    board.pixelX = ball.pixelX = x;
    canvas.keyPressed(SELECT);
    waitFor(() -> board.launched);
    canvas.keyReleased(SELECT);
    waitFor(() -> board.current != ball);
    return ball;
  }

  /** Clears the level: the quota is out and the last two balls of the chain are matched. */
  void clearLevel() throws InterruptedException {
    GameBoard board = pause();
    // Setting dropCount to this level's limit stops new balls, so two laid 1s plus a shot 1 make a
    // match that empties the chain, worth 30.
    board.dropCount = board.levelLimits[canvas.level];
    lay(180, 1, 1);
    shoot(1, x(1));
  }

  int[] record() throws Exception {
    // Opened without create, so this throws if the store is absent; record 1 is read as byte,
    // short, byte, which the tests compare as level, score and lives.
    RecordStore store = RecordStore.openRecordStore("ms", false);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
    store.closeRecordStore();
    return new int[] {in.readByte(), in.readShort(), in.readByte()};
  }

  @Test
  public void startShowsTheLogoThenTheSoundPrompt() throws Exception {
    assertEquals(0, screen());
    waitFor(() -> screen() == 1);
    // The logo must stay up for at least 1.5 s.
    assertTrue(System.currentTimeMillis() - started >= 1500);
    assertEquals(true, get("soundPrompt"));
  }

  @Test
  public void soundPromptMovesBetweenYesAndNoAndSelectTurnsMusicOff() throws Exception {
    waitFor(() -> canvas.menuIndexImage != null);
    key(DOWN);
    key(UP);
    // DOWN, UP and then '8' leave soundOption at 1.
    key('8');
    assertEquals(1, get("soundOption"));
    key(SELECT);
    assertFalse(canvas.musicEnabled);
    assertEquals(false, get("soundPrompt"));
  }

  @Test
  public void menuCursorWrapsAtBothEnds() throws Exception {
    menu(false);
    // Five entries, 0 to 4: UP from 0 wraps to 4, DOWN from 4 wraps to 0, then '8', '8', '2' give
    // 1, 2, 1.
    key(UP);
    assertEquals(4, get("menuIndex"));
    key(DOWN);
    assertEquals(0, get("menuIndex"));
    key('8');
    key('8');
    key('2');
    assertEquals(1, get("menuIndex"));
  }

  @Test
  public void helpFlipsPagesGoesBackAndStartsAGame() throws Exception {
    menu(false);
    key(SELECT);
    assertEquals(1, get("subScreen"));
    assertEquals(0, canvas.helpPage);
    key(DOWN);
    assertEquals(1, canvas.helpPage);
    key(LEFT);
    assertEquals(0, canvas.helpPage);
    key(RIGHT_SOFT);
    assertEquals(0, get("subScreen"));
    key(SELECT);
    key(SELECT);
    waitFor(() -> screen() == 2);
  }

  @Test
  public void aboutGoesBackAndStartsAGame() throws Exception {
    menu(false);
    // Two UPs from 0 go 4 then 3, the About entry, which opens sub-screen 4.
    key(UP);
    key(UP);
    key(SELECT);
    assertEquals(4, get("subScreen"));
    key(RIGHT_SOFT);
    assertEquals(0, get("subScreen"));
    key(SELECT);
    key(SELECT);
    waitFor(() -> screen() == 2);
  }

  @Test
  public void soundSettingsTurnMusicOnAndGoBack() throws Exception {
    menu(false);
    key(DOWN);
    key(DOWN);
    key(SELECT);
    assertEquals(3, get("subScreen"));
    key(UP);
    key(SELECT);
    assertTrue(canvas.musicEnabled);
    assertEquals(3, get("subScreen"));
    key(RIGHT_SOFT);
    assertEquals(0, get("subScreen"));
  }

  @Test
  public void newGameLoadsLevelOneAndPlaysMusic() throws Exception {
    menu(true);
    key(DOWN);
    key(SELECT);
    assertEquals(true, get("transitioning"));
    // The New Game transition runs, with flashCounter passing 30, before screen 2 appears.
    waitFor(() -> canvas.flashCounter > 30);
    waitFor(() -> screen() == 2);
    assertEquals(0, canvas.level);
    assertEquals(0, canvas.score);
    assertEquals(3, canvas.lives);
    waitFor(() -> get("player") != null && ((Player) get("player")).getState() == Player.STARTED);
    // The sound file growing after the player starts is taken as proof that sound is being
    // produced.
    File sound = new File("target/sound.raw");
    long size = sound.length();
    waitFor(() -> sound.length() > size);
  }

  @Test
  public void ballsComeInAlongThePathAndTheShooterMovesAndShoots() throws Exception {
    menu(false);
    key(DOWN);
    key(SELECT);
    waitFor(() -> screen() == 2);
    GameBoard board = canvas.world;
    assertEquals(0, board.phase);
    waitFor(() -> board.phase == 1);
    waitFor(() -> board.phase == 2);
    Piece front = (Piece) board.pieces.elementAt(0);
    int row = front.getRow();
    waitFor(() -> front.getRow() > row);
    pause();
    for (Object o : board.pieces) {
      Piece p = (Piece) o;
      // Once paused, every piece sits exactly on the path position of its row.
      assertEquals(board.cells[p.getRow()][0], p.pixelX);
      assertEquals(board.cells[p.getRow()][1], p.pixelY);
    }
    key(SELECT);
    canvas.keyPressed(LEFT);
    waitFor(() -> board.current.pixelX < 88);
    canvas.keyReleased(LEFT);
    canvas.keyPressed(RIGHT);
    waitFor(() -> board.current.pixelX > 88);
    canvas.keyReleased(RIGHT);
    assertTrue(board.pieces.contains(shoot(11, x(board.pieces.size() / 2))));
  }

  @Test
  public void threeOfAKindVanishWithASparkleAndTheGapCloses() throws Exception {
    play(false);
    pause();
    // Types 2,1,1,3 at rows 180 to 135; a 1 shot at piece 1 makes three 1s, which vanish for 30
    // points and leave the last piece at index 1.
    lay(180, 2, 1, 1, 3);
    GameBoard board = canvas.world;
    Piece first = (Piece) board.pieces.elementAt(0);
    Piece last = (Piece) board.pieces.elementAt(3);
    shoot(1, x(1));
    waitFor(() -> board.sparkleCount == 3);
    assertEquals(30, canvas.score);
    assertSame(last, board.pieces.elementAt(1));
    waitFor(() -> first.getRow() < 180); // the front part slides back into the gap
  }

  @Test
  public void twoOfAKindStayAndTheEndsThatMeetAfterAMatchVanishInTurn() throws Exception {
    play(false);
    pause();
    // The first shot 3 lands beside piece 3, giving 4,1,1,3,3,1,5, so back moves to index 6 and
    // two 3s score nothing. The second 3 clears three 3s (30), then the 1s that meet clear too
    // (30), leaving 4,5 and a total of 60.
    lay(180, 4, 1, 1, 3, 1, 5);
    GameBoard board = canvas.world;
    Piece front = (Piece) board.pieces.elementAt(0);
    Piece back = (Piece) board.pieces.elementAt(5);
    Piece ball = shoot(3, x(3));
    assertEquals(6, board.pieces.indexOf(back));
    assertTrue(board.pieces.contains(ball));
    Thread.sleep(200);
    assertEquals(0, canvas.score);
    shoot(3, x(3));
    waitFor(() -> canvas.score == 60);
    waitFor(() -> board.pieces.indexOf(back) == 1);
    assertSame(front, board.pieces.elementAt(0));
  }

  @Test
  public void extraLifeAtEvery5000PointsUpToNine() throws Exception {
    play(false);
    GameBoard board = pause();
    canvas.score = 4990;
    canvas.lives = 8;
    // A pending match of indices 0 to 2 is queued and runs on resume: 4990 + 30 = 5020 crosses
    // 5000 and raises lives from 8 to 9. The second run crosses 10000 but leaves 9.
    board.matchStart = 0;
    board.matchEnd = 2;
    board.matched = true;
    lay(180, 1, 2, 3, 1, 2, 3);
    waitFor(() -> canvas.score == 5020);
    assertEquals(9, canvas.lives);
    pause();
    canvas.score = 9990;
    board.matched = true;
    key(SELECT);
    waitFor(() -> canvas.score == 10020);
    assertEquals(9, canvas.lives);
  }

  @Test
  public void theLevelQuotaRunsOutThenTheFirstBallsTypeIsServed() throws Exception {
    play(false);
    GameBoard board = pause();
    canvas.level = 10;
    // At dropCount 59 one more addPiece adds a ball; the next sets exhausted and adds none. A shot
    // that misses is then followed by a ball of the front type, 4.
    board.dropCount = 59; // level 11 lets 60 balls in
    int count = board.pieces.size();
    board.addPiece();
    assertEquals(count + 1, board.pieces.size());
    assertFalse(board.exhausted);
    board.addPiece();
    assertEquals(count + 1, board.pieces.size());
    assertTrue(board.exhausted);
    lay(180, 4, 5);
    shoot(1, 20); // a column where no ball is met
    assertEquals(4, board.current.getType());
  }

  @Test
  public void clearingALevelSavesProgressAndLoadsTheNext() throws Exception {
    play(false);
    clearLevel();
    // Round state 1 shows the pass image, and the saved record holds level 1, score 30 and lives
    // 3, which a new GameCanvas loads.
    waitFor(() -> canvas.roundState == 1 && canvas.resultImage != null);
    assertEquals(PASS, colour(canvas.resultImage));
    assertArrayEquals(new int[] {1, 30, 3}, record());
    waitFor(() -> !canvas.playing);
    assertFalse(canvas.world.exhausted);
    waitFor(() -> canvas.backgroundImage != null);
    assertEquals(S1, colour(canvas.backgroundImage));
    GameCanvas next = new GameCanvas();
    assertEquals(30, next.score);
    assertEquals(3, next.lives);
  }

  @Test
  public void theChainReachingTheTrashCanCostsALifeAndTheLastLifeEndsTheGame() throws Exception {
    GameBoard board = play(false);
    pause();
    board.dropCount = board.levelLimits[0];
    // The single ball starts two rows short of cells.length - 15, where it stops, costing a life:
    // 3 to 2.
    lay(board.cells.length - 17, 1);
    Piece front = (Piece) board.pieces.elementAt(0);
    waitFor(() -> canvas.roundState == 2 && canvas.resultImage != null);
    assertEquals(board.cells.length - 15, front.getRow()); // where the trash can stands
    assertEquals(2, canvas.lives);
    assertEquals(UNPASS, colour(canvas.resultImage));
    waitFor(() -> !canvas.playing);
    assertEquals(0, canvas.level);
    assertFalse(board.exhausted);
    canvas.level = 3;
    canvas.lives = 0;
    // With no lives left, setRoundState(2) turns into 3, followed by the game-over image and
    // screen 4 with the fail background.
    canvas.setRoundState(2);
    assertEquals(3, canvas.roundState);
    waitFor(() -> canvas.gameOverImage != null);
    assertEquals(GAMEOVER, colour(canvas.gameOverImage));
    waitFor(() -> screen() == 4);
    assertEquals(FAIL, colour(canvas.backgroundImage));
  }

  @Test
  public void afterLevelFourTheLastLifeLeadsToSuccessWithTheStory() throws Exception {
    play(false);
    // From level 4 up, losing the last life gives resultState 4 and the success background
    // instead.
    canvas.level = 4;
    canvas.lives = 0;
    canvas.setRoundState(2);
    waitFor(() -> screen() == 4);
    assertEquals(4, canvas.resultState);
    assertEquals(SUCCESS, colour(canvas.backgroundImage));
  }

  @Test
  public void clearingTheLastLevelWins() throws Exception {
    play(false);
    // Clearing level 13 moves level to 14, sets finalRound and shows the win background.
    canvas.level = 13;
    clearLevel();
    waitFor(() -> screen() == 4);
    assertEquals(14, canvas.level);
    assertEquals(4, canvas.resultState);
    assertTrue(canvas.finalRound);
    assertEquals(WIN, colour(canvas.backgroundImage));
  }

  @Test
  public void resultScreenRestartsTheLevelOrGoesBackToTheMenu() throws Exception {
    play(false);
    canvas.level = 2;
    canvas.score = 70;
    canvas.lives = 0;
    canvas.setRoundState(3);
    waitFor(() -> screen() == 4);
    // DOWN raises restartPrompt, and SELECT replays the same level with score 0 and 3 lives;
    // RIGHT_SOFT returns to menu screen 1 instead.
    key(DOWN);
    assertTrue(canvas.restartPrompt);
    key(SELECT);
    assertEquals(2, screen());
    assertEquals(2, canvas.level);
    assertEquals(0, canvas.score);
    assertEquals(3, canvas.lives);
    canvas.setRoundState(3);
    waitFor(() -> screen() == 4);
    key(DOWN);
    key(RIGHT_SOFT);
    assertEquals(1, screen());
    key(DOWN);
    long chosen = System.currentTimeMillis();
    key(SELECT);
    waitFor(() -> screen() == 2);
    // Starting from the menu again shows the transition, so at least 150 ms pass before screen 2.
    assertTrue("the Loading transition is shown again", System.currentTimeMillis() - chosen >= 150);
  }

  @Test
  public void pauseOpensTheMenuAndResumeReturnsToTheGameWithMusic() throws Exception {
    GameBoard board = play(true);
    Piece front = (Piece) board.pieces.elementAt(0);
    pause();
    // Pausing puts the cursor on Resume, drops the player and freezes the chain; resuming keeps
    // the same board and starts the player again.
    assertEquals(1, get("menuIndex"));
    assertNull(get("player"));
    int row = front.getRow();
    Thread.sleep(200);
    assertEquals(row, front.getRow());
    key(SELECT);
    assertEquals(2, screen());
    assertSame(board, canvas.world);
    assertEquals(Player.STARTED, ((Player) get("player")).getState());
    waitFor(() -> front.getRow() > row);
  }

  @Test
  public void startCreatesTheSavedProgressWhenThereIsNone() throws Exception {
    // A fresh start is expected to find a record of level 0, score 0 and 3 lives.
    assertArrayEquals(new int[] {0, 0, 3}, record());
  }

  @Test
  public void exitDestroysTheMidlet() throws Exception {
    MIDlet1 midlet = MIDlet1.instance;
    menu(false);
    // UP from 0 wraps to index 4, Exit, which clears MIDlet1.instance.
    key(UP);
    key(SELECT);
    assertNull(MIDlet1.instance);
    assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
  }

  @Test
  public void highScoresKeepTheBestEightInOrder() throws Exception {
    // Sorted by score the list is 400 p9, 300 p1, 200 p2, 100 p0, then 50 p4 ahead of the earlier
    // 50 p3, then 40 p5 and 30 p6; 20 and 10 drop out.
    int[] scores = {100, 300, 200, 50, 50, 40, 30, 20, 10, 400};
    for (int i = 0; i < scores.length; i++) {
      canvas.score = scores[i];
      canvas.addHighScore("p" + i);
    }
    // The score is still 400 here, so these would rank first; the expected list shows that empty
    // and null names are not entered.
    canvas.addHighScore("");
    canvas.addHighScore(null);
    String names = "";
    for (Object entry : canvas.highScores) {
      names += ((String[]) entry)[0] + " ";
    }
    assertEquals("p9 p1 p2 p0 p4 p3 p5 p6 ", names);
  }
}
