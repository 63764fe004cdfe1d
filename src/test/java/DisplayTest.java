/*
 * Drives a Display through its key handlers and paint method without starting its run loop, then
 * checks the GameLevel state each key leaves and the pixels painted. Each test starts from a new
 * Display, whose constructor loads the table and calls newGame, so play waits for the launch in
 * phase 1. press and release turn a game action into a key code, so the tests do not depend on
 * device key numbers.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * Os trabalhos que as teclas começam, por uma tela do jogo com o laço parado, e o desenho
 */
public class DisplayTest extends TableFixture {
	Display display;

	/**
	 * Rebuilding before each test runs newGame again, which resets the score, counters and phase
	 * that GameLevel keeps in static fields.
	 */
	@Before
	public void makeDisplay() throws Exception {
		display = new Display();
	}

	void press(int action) {
		display.keyPressed(display.getKeyCode(action));
	}

	void release(int action) {
		display.keyReleased(display.getKeyCode(action));
	}

	/** Cor do pixel (x, y) de uma imagem */
	static int rgb(Image image, int x, int y) {
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, x, y, 1, 1);
		// Masking drops the alpha byte, so a pixel can be compared with a plain 0xRRGGBB color.
		return pixel[0] & 0xFFFFFF;
	}

	@Test
	public void startLoadsTheTableAndWaitsForTheLaunchWithSoundOn() throws Exception {
		// The sound option set before construction must survive it, and the leftover score of 500
		// must be cleared.
		Display.setOption(1, 1);
		GameLevel.score = 500;
		display = new Display();

		assertEquals(1, Display.getOption(1));
		assertEquals(1, GameLevel.phase);
		assertEquals(0, GameLevel.score);
		assertEquals(GameLevel.startY, GameLevel.ball.y);
		// With sound on this reaches Manager.playTone; a MediaException is caught inside playTone,
		// so the call returns normally.
		Display.playEffect(1, 1, false);
	}

	@Test
	public void fireLaunchesWithTheSwayedPower() {
		Ball ball = GameLevel.ball;
		// About 2400 ms in phase 1 lets the launch power sway; it must stay within 1..4096, the
		// meter's range.
		for(int t=0; t<2400; t+=16) {
			GameLevel.tick(16);
		}
		int power = GameLevel.phaseParam;
		assertTrue(power > 0 && power <= 4096);

		// FIRE sets phaseTimer to the phase-1 duration, so the next tick ends the launch.
		press(Canvas.FIRE);
		GameLevel.tick(16);

		assertEquals(0, GameLevel.phase);
		assertEquals(power, GameLevel.phaseParam);
		// Launch speed is linear in power: power 2048 (half of 4096) gives min + (max − min) / 2.
		int scale = GameLevel.launchMinPower + (((GameLevel.launchMaxPower - GameLevel.launchMinPower) * power) >> 12);
		assertEquals(-scale, ball.vy);
		GameLevel.tick(16);
		assertTrue(ball.y < GameLevel.startY);
	}

	@Test
	public void leftAndRightMoveTheirFlippersAndKickTheBall() {
		Ball ball = GameLevel.ball;
		GameLevel.startPhase(0, true);
		int[] up = GameLevel.zones[1].upperEdge;
		int x = (up[0] + up[2]) >> 1;
		// Places the ball 256 units (1/16 px in 12-bit fixed point) off zone 1's upperEdge line at
		// its midpoint, where y = start y + ((x − start x) × slope >> 12).
		place(x, up[1] + (((x - up[0]) * up[4]) >> 12) - 256, 0, 0);

		press(Canvas.LEFT);
		assertEquals(1, GameLevel.zones[0].state);
		assertEquals(0, GameLevel.zones[1].state);
		assertEquals(0, ball.vy);

		// RIGHT raises zones 1 and 3 together, and the kick sends the ball up and to the left.
		press(Canvas.RIGHT);
		assertEquals(1, GameLevel.zones[1].state);
		assertEquals(1, GameLevel.zones[3].state);
		assertTrue(ball.vy < 0 && ball.vx < 0);

		release(Canvas.LEFT);
		release(Canvas.RIGHT);
		assertEquals(0, GameLevel.zones[0].state);
		assertEquals(0, GameLevel.zones[1].state);

		// Solta durante a pausa da subida de estágio, que não abaixa os batedores
		press(Canvas.LEFT);
		// After phase 10 runs out and play is back in phase 0, the left flipper must be down.
		GameLevel.phase = 10;
		GameLevel.phaseTimer = 0;
		release(Canvas.LEFT);
		runPhase(GameLevel.phaseDurations[10] + 100);
		assertEquals(0, GameLevel.phase);
		assertEquals(0, GameLevel.zones[0].state);
	}

	@Test
	public void nudgeKeysPushAndQuickOnesTilt() {
		GameLevel.startPhase(0, true);
		int[] keys = { Canvas.KEY_NUM1, Canvas.KEY_NUM3, display.getKeyCode(Canvas.UP) };

		for(int i=0; i<keys.length; i++) {
			display.keyPressed(keys[i]);
			assertEquals(i, GameLevel.pushDirection);
			assertEquals(GameLevel.pushDuration, GameLevel.pushTimer);
		}

		// These back-to-back pushes tilt the table: finished is set, the phase becomes 3 and LEFT
		// no longer raises a flipper.
		assertTrue(GameLevel.finished);
		assertEquals(3, GameLevel.phase);
		press(Canvas.LEFT);
		assertEquals(0, GameLevel.zones[0].state);
	}

	@Test
	public void bonusPickMovesWithinZeroToFour() {
		GameLevel.startPhase(0, true);
		GameLevel.phase = 4;
		GameLevel.phaseParam = 0;

		// keyPressed bounds the pick, so LEFT at 0 and six RIGHTs stop at 0 and 4.
		press(Canvas.LEFT);
		assertEquals(0, GameLevel.phaseParam);
		for(int i=0; i<6; i++) {
			press(Canvas.RIGHT);
		}
		assertEquals(4, GameLevel.phaseParam);
		press(Canvas.LEFT);
		assertEquals(3, GameLevel.phaseParam);

		nextRoll(0, 4, 3);
		runPhase(10000);
		assertEquals(6, GameLevel.phase);
	}

	@Test
	public void anyKeyAfterGameOverStartsANewGame() {
		GameLevel.score = 1000;
		GameLevel.missCount = 3;
		GameLevel.phase = 13;

		// KEY_NUM0 has no game action, yet it still starts a new game in phase 13.
		display.keyPressed(Canvas.KEY_NUM0);

		assertEquals(1, GameLevel.phase);
		assertEquals(0, GameLevel.score + GameLevel.missCount);
	}

	@Test
	public void paintDrawsLitElementsFlipperStatesTheBallAndParticles() {
		int width = display.getWidth(), height = display.getHeight();
		Image screen = Image.createImage(width, height);
		Switch lit = GameLevel.switches[3], unlit = GameLevel.switches[0];
		Zone zone = GameLevel.zones[0];
		int[] down = zone.stateFrames[0];
		// The background color is the pixel at (0, 0) of tilesetA, which paint draws at the screen
		// origin.
		int back = rgb(GameLevel.tilesetA, 0, 0);

		GameLevel.startPhase(0, true);
		display.paint(screen.getGraphics());
		assertEquals(rgb(lit.image, 0, 0), rgb(screen, lit.frame[5], lit.frame[6]));
		assertEquals(back, rgb(screen, unlit.frame[5], unlit.frame[6]));
		// Checks the lowered frame's bottom-right pixel (x + width − 1, y + height − 1); after
		// setState(1) that pixel must show the background.
		assertEquals(rgb(zone.image, 0, 0), rgb(screen, down[5] + down[2] - 1, down[6] + down[3] - 1));
		assertEquals(rgb(GameLevel.ball.image, 0, 0), rgb(screen, GameLevel.ball.x >> 12, GameLevel.ball.y >> 12));

		zone.setState(1);
		display.paint(screen.getGraphics());
		assertEquals(back, rgb(screen, down[5] + down[2] - 1, down[6] + down[3] - 1));

		GameLevel.startPhase(12, true);
		GameLevel.tick(600);
		int[] p = GameLevel.particles[0];
		// 2048 is half of the 4096 range, which paint scales by the width and the height, so the
		// particle lands at the screen centre.
		p[0] = p[1] = 2048;
		display.paint(screen.getGraphics());
		assertEquals(p[4], rgb(screen, (2048 * width) >> 12, (2048 * height) >> 12));
	}
}
