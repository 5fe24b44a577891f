/*
 * Tests drive a flaildrop sketch frame by frame with no animation thread, posting key and mouse
 * events and checking pausing, theme playback, falling blocks, scoring, game over and restart, and
 * the two buttons. start builds a fresh sketch before each test and runs its setup frame, and stop
 * shuts its minim afterwards. Every event helper goes through post, which adds the extra frames
 * draw needs before the event shows in the sketch's state. drop reaches into the running game to
 * add a block and hand it back.
 */
import static org.junit.Assert.*;

import java.awt.Cursor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import processing.core.PApplet;
import processing.core.PGraphicsJava2D;
import processing.event.Event;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

public class flaildropTest {
	/**
	 * A new instance before every test, so no state carries over between tests.
	 */
	flaildrop sketch;
	@Before
	public void start () {
		this.sketch = new flaildrop();
		// The renderer that init() would make, without its animation thread: the test runs the frames.
		this.sketch.g = new PGraphicsJava2D();
		this.sketch.g.setParent(this.sketch);
		this.sketch.g.setSize(300, 300);
		this.sketch.loop();
		// The first frame runs setup(), as the animation thread does.
		this.frames(1);
	}
	@After
	public void stop () {
		this.sketch.minim.stop();
	}
	void frames (int n) {
		// Each handleDraw call is one frame and advances frameCount, which the block timing below
		// counts on.
		for (int i=0; i<n; i++) this.sketch.handleDraw();
	}
	// Processing handles a posted event after the next draw, so draw sees it one frame later.
	void post (Event event) {
		this.sketch.postEvent(event);
		this.frames(2);
	}
	void key (int action, char key, int code) {
		// The native event is null, and the time and modifiers are 0.
		this.post(new KeyEvent(null, 0, action, 0, key, code));
	}
	void press (char key, int code) {
		this.key(KeyEvent.PRESS, key, code);
		this.key(KeyEvent.RELEASE, key, code);
	}
	void mouse (int action, int x, int y) {
		// Every mouse event uses the left button with a click count of 1.
		this.post(new MouseEvent(null, 0, action, 0, x, y, PApplet.LEFT, 1));
	}
	void click (int x, int y) {
		this.mouse(MouseEvent.PRESS, x, y);
		this.mouse(MouseEvent.RELEASE, x, y);
	}
	flaildrop.Game.Block drop () {
		this.sketch.game.newBlock();
		// newBlock appends to blocks, so the last element is the block just made.
		return this.sketch.game.blocks.get(this.sketch.game.blocks.size()-1);
	}
	@Test
	public void startsPausedWithTheThemeLoaded () {
		assertTrue(this.sketch.paused);
		assertNotNull(this.sketch.theme);
		assertFalse(this.sketch.theme.isPlaying());
	}
	@Test
	public void spaceAndPPauseAndResumeTheGameAndTheme () {
		this.press(' ', ' ');
		assertFalse(this.sketch.paused);
		assertTrue(this.sketch.theme.isPlaying());
		this.press('p', 'P');
		assertTrue(this.sketch.paused);
		assertFalse(this.sketch.theme.isPlaying());
		float count = this.sketch.game.count;
		this.frames(200);
		assertEquals(count, this.sketch.game.count, 0);
		assertTrue(this.sketch.game.blocks.isEmpty());
	}
	@Test
	public void aBlockDropsARowEvery16FramesToTheBottomRow () {
		this.press(' ', ' ');
		flaildrop.Game.Block block = this.drop();
		while (this.sketch.frameCount % 16 != 0) this.frames(1);
		int y = block.y;
		this.frames(1);
		assertEquals(y+1, block.y);
		this.frames(15);
		assertEquals(y+1, block.y);
		this.frames(1);
		assertEquals(y+2, block.y);
		this.frames(16*5);
		// After 80 more frames the block sits on row 5, the bottom row, and stays there.
		assertEquals(5, block.y);
	}
	@Test
	public void theMatchingArrowClearsABottomBlockForANetPoint () {
		this.press(' ', ' ');
		flaildrop.Game.Block block = this.drop();
		// 96 frames are enough to reach row 5 from any starting row.
		this.frames(16*6);
		// Misses down to 1 first: the hit's +2 is credited before the check for a score of 0.
		while (this.sketch.game.score > 1) this.press('x', 'X');
		this.press((char)PApplet.CODED, block.code);
		assertTrue(block.dead);
		assertTrue(this.sketch.game.running);
		assertEquals(2, this.sketch.game.score);
		this.frames(3);
		assertTrue(this.sketch.game.blocks.contains(block));
		this.frames(1);
		assertFalse(this.sketch.game.blocks.contains(block));
	}
	@Test
	public void theGameEndsAtZeroAndRestartsAtTenASecondLater () throws Exception {
		this.press(' ', ' ');
		// Ten presses take the starting score of 10 down to 0.
		for (int i=0; i<10; i++) this.press((char)PApplet.CODED, PApplet.LEFT);
		flaildrop.Game game = this.sketch.game;
		assertFalse(game.running);
		this.frames(1);
		assertSame(game, this.sketch.game);
		// One frame alone keeps the same game, so the restart waits on more than a second of wall
		// time.
		Thread.sleep(1100);
		this.frames(1);
		assertNotSame(game, this.sketch.game);
		assertTrue(this.sketch.game.running);
		assertEquals(10, this.sketch.game.score);
	}
	@Test
	public void theMusicButtonTogglesTheTheme () {
		this.press(' ', ' ');
		// (20, 278) lies over the music button, and click sends a press and then a release.
		this.click(20, 278);
		assertEquals(Cursor.HAND_CURSOR, this.sketch.getCursor().getType());
		assertFalse(this.sketch.sound);
		assertFalse(this.sketch.theme.isPlaying());
		this.click(20, 278);
		assertTrue(this.sketch.sound);
		assertTrue(this.sketch.theme.isPlaying());
	}
	@Test
	public void theStudioButtonOpensTheStudioPage () throws Exception {
		Path browsed = Paths.get(System.getenv("BROWSER_LOG"));
		Files.deleteIfExists(browsed);
		this.press(' ', ' ');
		this.click(60, 278);
		// Polls every 100 ms, for at most 10 s, until the file named by BROWSER_LOG exists.
		for (int i=0; i<100 && !Files.exists(browsed); i++) Thread.sleep(100);
		assertEquals("http://www.studio.example/", new String(Files.readAllBytes(browsed)).trim());
	}
	@Test
	public void eachNewPressCostsAPointAndKillsEveryMatchingBottomBlock () {
		this.press(' ', ' ');
		flaildrop.Game.Block first = this.drop(), second = this.drop();
		first.x = 0;
		second.x = 1;
		// Separate columns but the same code, so one arrow press matches both bottom blocks.
		second.code = first.code;
		this.frames(16*6);
		int score = this.sketch.game.score;
		this.press('x', 'X');
		assertEquals(score-1, this.sketch.game.score);
		assertFalse(first.dead || second.dead);
		this.key(KeyEvent.PRESS, (char)PApplet.CODED, first.code);
		// The key is held for 10 frames, yet only the new press is scored: minus 1 for the press
		// and plus 2 for each of the two blocks.
		this.frames(10);
		this.key(KeyEvent.RELEASE, (char)PApplet.CODED, first.code);
		assertTrue(first.dead && second.dead);
		assertEquals(score-1-1+4, this.sketch.game.score);
	}
	@Test
	public void blocksStackAndAFullColumnEndsTheGame () {
		this.press(' ', ' ');
		flaildrop.Game.Block first = this.drop(), second = this.drop();
		// In the same column the second block stops on row 4, above the first block on row 5.
		second.x = first.x;
		this.frames(16*6);
		assertEquals(5, first.y);
		assertEquals(4, second.y);
		flaildrop.Game.Block last;
		// Drops blocks until one fills a column, which then holds 6 blocks, rows 0 to 5.
		do last = this.drop(); while (this.sketch.game.running);
		int n = 0;
		for (flaildrop.Game.Block block : this.sketch.game.blocks) if (block.x == last.x) n++;
		assertEquals(6, n);
	}
	@Test
	public void aClickCountsOnlyOnReleaseOverTheButton () {
		this.press(' ', ' ');
		this.mouse(MouseEvent.PRESS, 20, 278);
		assertTrue(this.sketch.sound);
		this.mouse(MouseEvent.DRAG, 150, 150);
		// The press was over the button but the release is elsewhere, so sound stays on.
		this.mouse(MouseEvent.RELEASE, 150, 150);
		assertTrue(this.sketch.sound);
	}
}
