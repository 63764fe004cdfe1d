/*
 * Exercises the table's rules by placing the ball, stepping GameLevel and reading its static
 * state: motion and walls, target and lane scoring, pockets, phase changes, flippers and nudges.
 * Tests fire triggers with enter, test which side of a wall the ball is on with side, and keep a
 * timer above zero for a whole test with ON. Expected scores are worked out from fixed awards, so
 * a change to any award value shows up here.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Os trabalhos da mesa que nenhuma tecla começa, na mesa enviada, e as regras em que se apoiam
 */
public class GameLevelTest extends TableFixture {
	/**
	 * Integer.MAX_VALUE keeps a millisecond countdown above zero for every tick a test runs.
	 */
	final static int ON = Integer.MAX_VALUE;

	/** Entra no gatilho i e joga um passo */
	static void enter(int i) {
		Trigger t = GameLevel.triggers[i];
		placeIn(t.minX, t.minY, t.maxX, t.maxY);
		step();
	}

	/** Lado da parede em que a bola está: positivo do lado da normal */
	static long side(Wall w) {
		Ball ball = GameLevel.ball;
		// Dot product of the ball's offset from the wall start with the normal, both in 12-bit
		// fixed point. It uses long because an offset of 300 px (1228800) times a normal of 4096
		// is already about 5.0e9, past the int range.
		return (long) (ball.x - w.x1) * w.normalX + (long) (ball.y - w.y1) * w.normalY;
	}

	@Test
	public void loadingReadsEveryElementAndRestoresSoundAfterTheDryRun() throws Exception {
		// Loading must leave the sound option as it found it.
		Display.setOption(1, 1);
		new GameLevel();

		assertEquals(1, Display.getOption(1));
		assertNotNull(GameLevel.tilesetA);
		assertEquals(4, GameLevel.zones.length);
		assertEquals(58, GameLevel.switches.length);
		assertEquals(21, GameLevel.triggers.length);
		assertEquals(7, GameLevel.pockets.length);
		assertEquals(14, GameLevel.targets.length);
		// wallGrid has rows × cols cells, each holding a list of walls.
		assertEquals(GameLevel.rows, GameLevel.wallGrid.length);
		assertEquals(GameLevel.cols, GameLevel.wallGrid[0].length);
		assertNotNull(GameLevel.ball.image);
	}

	@Test
	public void newGameClearsEverythingAndWaitsForTheLaunch() {
		GameLevel.score = 1234;
		GameLevel.missCount = GameLevel.hitCount = GameLevel.multiplierIndex = 2;
		GameLevel.switches[20].timer = ON;

		// startPhase(-1) zeroes score, misses, hits and multiplier, and leaves switch 3 as the
		// only lit switch.
		GameLevel.startPhase(-1, true);

		assertEquals(0, GameLevel.score + GameLevel.missCount + GameLevel.hitCount + GameLevel.multiplierIndex);
		for(int j=0; j<GameLevel.switches.length; j++) {
			assertEquals(j == 3, GameLevel.switches[j].timer > 0);
		}

		GameLevel.startPhase(1, true);
		// A hundred one-second ticks in phase 1 must neither move the ball from its start nor
		// leave the phase.
		for(int t=0; t<100; t++) {
			GameLevel.tick(1000);
		}

		assertEquals(1, GameLevel.phase);
		assertEquals(GameLevel.startX, GameLevel.ball.x);
		assertEquals(GameLevel.startY, GameLevel.ball.y);
	}

	@Test
	public void ballFallsIsCappedBouncesOffAFlipperAndSlidesAlongTheTop() {
		Ball ball = GameLevel.ball;
		GameLevel.startPhase(0, true);
		int y = ball.y;

		// One 16 ms tick from rest adds gravity once to vy, and y then moves by that vy times 16.
		GameLevel.tick(16);
		assertEquals(GameLevel.gravity, ball.vy);
		assertEquals(y + GameLevel.gravity * 16, ball.y);

		// Each speed axis is clamped to maxSpeed, here from ten times the limit.
		place(ball.x, ball.y, 10 * ball.maxSpeed, 0);
		GameLevel.tick(1);
		assertEquals(ball.maxSpeed, ball.vx);

		// Num passo longo a bola cruza as paredes em x 160, 164 e 172 e para na mais próxima
		place(158 * PX, 60 * PX, ball.maxSpeed, 0);
		GameLevel.tick(40);
		assertTrue(ball.x < 160 * PX && ball.vx < 0);

		Wall flipper = GameLevel.zones[0].walls[0];
		// After one tick toward the lowered left flipper, the ball must be on the normal's side of
		// it and moving away from it.
		aim(flipper, 1000);
		GameLevel.tick(16);
		assertTrue(side(flipper) > 0);
		assertTrue(ball.vx * flipper.normalX + ball.vy * flipper.normalY > 0);

		Wall top = null;
		for(int i=0; i<GameLevel.cols; i++) {
			for(int k=0; k<GameLevel.wallGrid[0][i].length; k++) {
				// A normalY of 4096 (1.0) points straight down, which marks a top wall in grid row
				// 0; the last one found is used.
				if(GameLevel.wallGrid[0][i][k].normalY == 4096) {
					top = GameLevel.wallGrid[0][i][k];
				}
			}
		}
		place((top.x1 + top.x2) >> 1, top.y1 + PX, 1000, -300);
		GameLevel.tick(16);
		// Moving up at −300 into this wall, the ball keeps vx and the −300 is not reflected: vy
		// ends at exactly −gravity.
		assertTrue(ball.y > top.y1);
		assertEquals(1000, ball.vx);
		assertEquals(-GameLevel.gravity, ball.vy);
	}

	@Test
	public void targetHitsScoreInCombosLightTheirTypeAndBounce() {
		Ball ball = GameLevel.ball;
		GameLevel.startPhase(0, true);
		Wall face = GameLevel.targets[13].walls[3];
		// Four straight hits score 100, 300, 800, 1300, adding 100, 200, 500 and 500.
		int[] scores = { 100, 300, 800, 1300 };

		for(int i=0; i<scores.length; i++) {
			aim(face, 1000);
			GameLevel.tick(16);

			assertEquals(scores[i], GameLevel.score);
			assertTrue(ball.vx * face.normalX + ball.vy * face.normalY > 0);
		}
		// Switch 42 lights for at most 200 ms.
		assertTrue(GameLevel.switches[42].timer > 0 && GameLevel.switches[42].timer <= 200);

		// Parada num buraco por mais de 2000 ms, o combo recomeça
		ball.pocket = GameLevel.pockets[0];
		ball.holdTimer = 5000;
		for(int t=0; t<2100; t+=16) {
			GameLevel.tick(16);
		}
		aim(face, 1000);
		GameLevel.tick(16);
		// Once the combo resets, the hit adds only 100 again, taking 1300 to 1400.
		assertEquals(1400, GameLevel.score);
	}

	@Test
	public void targetPairRepeatsForMoreAndOpensPocketThree() {
		GameLevel.startPhase(0, true);
		Wall left = GameLevel.targets[2].walls[0];
		Wall right = GameLevel.targets[3].walls[0];

		aim(left, 1000);
		GameLevel.tick(16);
		// The first hit on target 2 scores 100 + 200; the repeat adds 200 + 1000 without opening
		// pocket 3.
		assertEquals(100 + 200, GameLevel.score);
		assertTrue(GameLevel.switches[27].timer > 0);

		aim(left, 1000);
		GameLevel.tick(16);
		assertEquals(300 + 200 + 1000, GameLevel.score);
		assertFalse(GameLevel.pockets[3].timer > 0);

		aim(right, 1000);
		GameLevel.tick(16);
		// Target 3 then adds 500 + 200 + 7000 and opens pocket 3, taking 1500 to 9200.
		assertEquals(1500 + 500 + 200 + 7000, GameLevel.score);
		assertTrue(GameLevel.pockets[3].timer > 0);
	}

	@Test
	public void targetKickOverridesTheWallNormalAndTiltOnlyBouncesAtHalfSpeed() {
		Ball ball = GameLevel.ball;
		GameLevel.startPhase(0, true);
		Target sling = GameLevel.targets[0];
		Wall face = sling.walls[0];
		int kickX = sling.kickX, kickY = sling.kickY;

		try {
			// Um chute quase horizontal reflete só a componente x
			sling.kickX = 4096;
			sling.kickY = -1;
			aim(face, 1000);
			// A kick of (4096, −1) is almost pure +x, so vy must keep the sign that gravity alone
			// would give it.
			int vy = ball.vy + GameLevel.gravity;
			GameLevel.tick(16);
			assertTrue(ball.vx > 0);
			assertEquals(Integer.signum(vy), Integer.signum(ball.vy));
		} finally {
			sling.kickX = kickX;
			sling.kickY = kickY;
		}

		int score = GameLevel.score;
		GameLevel.startPhase(0, true);
		for(int i=0; i<GameLevel.pushLimit; i++) {
			GameLevel.applyPush(0);
		}
		// After the tilt, phase and push timer are reset by hand, leaving only the tilt in force.
		GameLevel.phase = 0;
		GameLevel.pushTimer = 0;
		aim(GameLevel.targets[13].walls[3], 2000);
		GameLevel.tick(16);

		// A hit at speed 2000 while tilted scores nothing.
		assertEquals(score, GameLevel.score);
		// Squares are summed in long and shifted down 12 so the root stays in 12-bit scale; for vx
		// 1000 and vy 0, 1000000 >> 12 is 244, and sqrtFixed gives sqrt(244 × 4096) ≈ 999.
		long speed = GameLevel.sqrtFixed(((long) ball.vx * ball.vx + (long) ball.vy * ball.vy) >> 12, 12);
		assertTrue(speed > 900 && speed < 1100);
	}

	@Test
	public void laneBanksOpenTheirPocketsAndTheMiddleLanesOpenTheBallSave() {
		GameLevel.startPhase(0, true);

		for(int i=1; i<=3; i++) {
			enter(i);
			// Each lane in 1..3 lights one of switches 18..20 and switches itself off.
			assertTrue(GameLevel.switches[17 + i].timer > 0);
			assertFalse(GameLevel.triggers[i].timer > 0);
		}
		// The three lanes give 200 each plus 5000 for the set, 5600 in all, and open pocket 1.
		assertEquals(600 + 5000, GameLevel.score);
		assertTrue(GameLevel.pockets[1].timer > 0);
		assertFalse(GameLevel.triggers[7].timer > 0);

		for(int i=4; i<=6; i++) {
			enter(i);
		}
		// Lanes 4..6 add the same 5600, open pocket 2 and arm triggers 7..9.
		assertEquals(11200, GameLevel.score);
		assertTrue(GameLevel.pockets[2].timer > 0);
		assertTrue(GameLevel.triggers[7].timer > 0 && GameLevel.triggers[8].timer > 0 && GameLevel.triggers[9].timer > 0);

		for(int i=7; i<=9; i++) {
			enter(i);
		}
		assertEquals(11200 + 600 + 7000, GameLevel.score);
		assertTrue(GameLevel.pockets[0].timer > 0 && GameLevel.switches[0].timer > 0);
		// Lanes 7..9 add 600 + 7000 and open pocket 0 with switch 0, while drain trigger 0 goes
		// off.
		assertFalse(GameLevel.triggers[0].timer > 0);
	}

	@Test
	public void sideLanesOpenBonusPocketsAndLaneFourteenWakesTheUpperFlippers() {
		GameLevel.startPhase(0, true);

		enter(10);
		// Lane 10 scores nothing alone; after lanes 12 and 13 it scores 7000 and opens pocket 4
		// with switch 33.
		assertEquals(0, GameLevel.score);

		enter(12);
		enter(13);
		enter(10);
		assertEquals(7000, GameLevel.score);
		assertTrue(GameLevel.pockets[4].timer > 0 && GameLevel.switches[33].timer > 0);

		enter(11);
		// Lane 11 then adds 14000 and opens pocket 5.
		assertEquals(7000 + 14000, GameLevel.score);
		assertTrue(GameLevel.pockets[5].timer > 0);

		// Com a luz 33 acesa, o gatilho 12 não rearma o 10
		enter(12);
		assertFalse(GameLevel.triggers[10].timer > 0);

		// Both upper flippers are switched off and trigger 14 is forced on, so entering it must
		// wake them and turn itself off.
		GameLevel.zones[2].timer = GameLevel.zones[3].timer = 0;
		GameLevel.triggers[14].timer = ON;
		enter(14);
		assertTrue(GameLevel.zones[2].timer > 0 && GameLevel.zones[3].timer > 0);
		assertFalse(GameLevel.triggers[14].timer > 0);
	}

	@Test
	public void threeRolloverLightsOrTheOrderedLanesRaiseTheStage() {
		GameLevel.startPhase(0, true);

		enter(15);
		enter(15);
		enter(16);
		// Lane 15 twice and lane 16 score 2000 in all; lane 17 then raises the stage to 5 in phase
		// 10.
		assertEquals(2000, GameLevel.score);
		enter(17);
		assertEquals(10, GameLevel.phase);
		assertEquals(5, GameLevel.stage);
		assertTrue(GameLevel.switches[57].timer > 0);

		GameLevel.startPhase(0, true);
		enter(18);
		enter(19);
		// Lanes 18 and 19 alone raise nothing; 18, 20, 19 raises the stage to 1, and 19, 20, 18
		// raises it to 2.
		assertEquals(0, GameLevel.stage);
		enter(18);
		enter(20);
		enter(19);
		assertEquals(10, GameLevel.phase);
		assertEquals(1, GameLevel.stage);
		assertTrue(GameLevel.switches[13].timer > 0 && GameLevel.switches[47].timer > 0 && GameLevel.switches[48].timer > 0);

		enter(19);
		enter(20);
		enter(18);
		assertEquals(2, GameLevel.stage);
	}

	@Test
	public void triggerFiresOncePerEntry() {
		GameLevel.startPhase(0, true);
		enter(0);
		// Entering drain trigger 0 starts phase 7, and the next step is expected back in phase 0.
		assertEquals(7, GameLevel.phase);

		step();
		assertEquals(0, GameLevel.phase);

		Ball ball = GameLevel.ball;
		place(GameLevel.startX, GameLevel.startY, 0, 0);
		ball.trigger = GameLevel.triggers[0];
		// Standing at the start while trigger 0 is still recorded clears ball.trigger, so a
		// trigger fires once per entry.
		step();
		assertNull(ball.trigger);
	}

	@Test
	public void pocketsHoldTheBallThenReleaseItAlongTheirExit() {
		Ball ball = GameLevel.ball;
		GameLevel.startPhase(0, true);
		Pocket pocket = GameLevel.pockets[1];
		// Lanes 1..3 open pocket 1 before the ball is put in it.
		for(int i=1; i<=3; i++) {
			enter(i);
		}

		placeIn(pocket.minX, pocket.minY, pocket.maxX, pocket.maxY);
		step();
		assertSame(pocket, ball.pocket);
		assertEquals(pocket.holdX, ball.x);
		assertEquals(pocket.holdY, ball.y);

		// The ball must leave before holdTime runs out, with velocity = exit vector × exitSpeed >>
		// 12.
		for(int t=0; ball.pocket != null; t+=16) {
			assertTrue(t < pocket.holdTime);
			GameLevel.tick(16);
		}
		assertEquals((pocket.exitX * pocket.exitSpeed) >> 12, ball.vx);
		assertEquals((pocket.exitY * pocket.exitSpeed) >> 12, ball.vy);
		assertFalse(pocket.timer > 0);
		// On release the pocket closes, switch 18 goes dark and lane 1 is armed again.
		assertFalse(GameLevel.switches[18].timer > 0);
		assertTrue(GameLevel.triggers[1].timer > 0);
	}

	@Test
	public void pocketTypesResetTheirLanesOrStartTheirPhases() {
		Ball ball = GameLevel.ball;
		GameLevel.startPhase(0, true);

		// Tipo 0: a bola volta e o dreno reabre
		for(int i=1; i<=9; i++) {
			enter(i);
		}
		Pocket save = GameLevel.pockets[0];
		placeIn(save.minX, save.minY, save.maxX, save.maxY);
		step();
		// Zeroing holdTimer makes the next step release the ball.
		ball.holdTimer = 0;
		step();
		assertNull(ball.pocket);
		assertTrue(ball.vy < 0);
		// A type 0 release sends the ball up, re-arms triggers 0 and 7, and turns off the pocket
		// and switch 24.
		assertTrue(GameLevel.triggers[0].timer > 0 && GameLevel.triggers[7].timer > 0);
		assertFalse(save.timer > 0 || GameLevel.switches[24].timer > 0);

		// Tipo 3: rearma as pistas 10 e 11
		GameLevel.pockets[3].timer = ON;
		Pocket pair = GameLevel.pockets[3];
		placeIn(pair.minX, pair.minY, pair.maxX, pair.maxY);
		step();
		ball.holdTimer = 0;
		step();
		assertTrue(GameLevel.triggers[10].timer > 0 && GameLevel.triggers[11].timer > 0);

		// Tipos 4 e 5: escolha do bonus
		GameLevel.pockets[5].timer = ON;
		Pocket bonus = GameLevel.pockets[5];
		placeIn(bonus.minX, bonus.minY, bonus.maxX, bonus.maxY);
		step();
		ball.holdTimer = 0;
		GameLevel.tick(16);
		// A release from pocket 5 starts phase 4 with the pick at 0.
		assertEquals(4, GameLevel.phase);
		assertEquals(0, GameLevel.phaseParam);

		// Buraco 6: fase 2 e batedores de cima desligados até o gatilho 14
		GameLevel.startPhase(0, true);
		Pocket lock = GameLevel.pockets[6];
		placeIn(lock.minX, lock.minY, lock.maxX, lock.maxY);
		step();
		assertEquals(2, GameLevel.phase);
		// Capture in pocket 6 starts phase 2 with the upper flippers off, the lower ones on and
		// trigger 14 armed.
		assertFalse(GameLevel.zones[2].timer > 0 || GameLevel.zones[3].timer > 0);
		assertTrue(GameLevel.zones[0].timer > 0 && GameLevel.triggers[14].timer > 0);
		// Phase 2 must end within 2000 ms, back in phase 0.
		runPhase(2000);
		assertEquals(0, GameLevel.phase);
	}

	@Test
	public void drainRollsAMissOrARelaunchAndThreeMoreMissesThanHitsEndTheGame() {
		GameLevel.startPhase(0, true);

		enter(0);
		assertEquals(7, GameLevel.phase);
		// With the roll fixed at 99 in 0..100, the drain goes through phase 9 back to phase 1 and
		// counts no miss.
		nextRoll(0, 100, 99);
		runPhase(10000);
		assertEquals(9, GameLevel.phase);
		runPhase(10000);
		assertEquals(1, GameLevel.phase);
		assertEquals(0, GameLevel.missCount);
		assertEquals(GameLevel.startY, GameLevel.ball.y);

		for(int miss=1; miss<=3; miss++) {
			enter(0);
			// A roll of 0 goes through phase 8 and counts a miss; with no hits, the third miss
			// ends the game in phase 13.
			nextRoll(0, 100, 0);
			runPhase(10000);
			assertEquals(8, GameLevel.phase);
			runPhase(10000);
			assertEquals(miss, GameLevel.missCount);
			assertEquals(miss < 3 ? 1 : 13, GameLevel.phase);
		}
	}

	@Test
	public void scoreScalesByStageLightsLevelsAndIsCapped() {
		GameLevel.startPhase(0, true);
		GameLevel.stage = 5;
		GameLevel.score = GameLevel.scoreLevels[1] - 100;

		enter(1);
		// At stage 5, lane 1's 200 becomes 400, taking the score from level − 100 to level + 300.
		assertEquals(GameLevel.scoreLevels[1] + 300, GameLevel.score);
		// Crossing scoreLevels[1] lights switch 4 but not switch 5, and starts phase 11 with
		// parameter 1.
		assertTrue(GameLevel.switches[4].timer > 0);
		assertFalse(GameLevel.switches[5].timer > 0);
		assertEquals(11, GameLevel.phase);
		assertEquals(1, GameLevel.phaseParam);

		GameLevel.score = 999999990;
		enter(2);
		// The score stops at 999999999, so 999999990 plus any award ends there.
		assertEquals(999999999, GameLevel.score);
	}

	@Test
	public void levelCompleteRainsParticlesThenAdvancesTheBonusLevel() {
		GameLevel.startPhase(0, true);
		GameLevel.switches[4].timer = ON;
		GameLevel.phase = 5;
		GameLevel.phaseTimer = 0;

		runPhase(10000);
		assertEquals(12, GameLevel.phase);
		// With switch 4 lit, phase 5 adds 5000 plus levelBonuses[0], lights switch 8 and moves to
		// phase 12.
		assertEquals(5000 + GameLevel.levelBonuses[0], GameLevel.score);
		assertTrue(GameLevel.switches[8].timer > 0);

		boolean bounced = false;
		for(int t=0; t<4000; t+=16) {
			GameLevel.tick(16);
			for(int j=0; GameLevel.particles != null && j<GameLevel.particles.length; j++) {
				int[] p = GameLevel.particles[j];
				// Each particle stays within 4096 in y unless p[3] is negative, and at least one
				// must turn negative, so particles bounce at the bottom.
				assertTrue(p[3] < 0 || p[1] <= 4096);
				bounced |= p[3] < 0;
			}
		}
		assertTrue(bounced);

		runPhase(10000);
		assertEquals(1, GameLevel.phase);
		// After the particles, play returns to phase 1 with multiplierIndex 1 and hitCount 0.
		assertEquals(1, GameLevel.multiplierIndex);
		assertEquals(0, GameLevel.hitCount);
	}

	@Test
	public void bonusMissPlaysOnUnderTargetThirteenAndAHitShortOfTheLevelRelaunches() {
		GameLevel.startPhase(0, true);
		GameLevel.multiplierIndex = 1;
		GameLevel.phase = 6;
		GameLevel.phaseTimer = 0;

		runPhase(10000);
		assertEquals(0, GameLevel.phase);
		// Phase 6 resumes play with the ball one pixel (PX) below target 13.
		assertEquals(GameLevel.targets[13].maxY + PX, GameLevel.ball.y);

		GameLevel.phase = 4;
		GameLevel.phaseTimer = 0;
		GameLevel.phaseParam = 2;
		nextRoll(0, 4, 3);
		runPhase(10000);
		assertEquals(5, GameLevel.phase);
		runPhase(10000);
		assertEquals(1, GameLevel.phase);
		assertEquals(1, GameLevel.hitCount);
		// A pick of 2 against the fixed roll goes through phase 5 back to phase 1, with one hit
		// and 5000 points.
		assertEquals(5000, GameLevel.score);
	}

	@Test
	public void newPhasesKeepLightsByPhaseAndFlag() {
		for(int j=0; j<GameLevel.switches.length; j++) {
			GameLevel.switches[j].timer = ON;
		}
		GameLevel.startPhase(12, false);
		// With every switch lit, startPhase(12, false) keeps these switches and clears at least 0,
		// 18 and 2.
		int[] kept = { 3, 12, 13, 17, 43, 45, 47, 57 };
		for(int j=0; j<kept.length; j++) {
			assertTrue(GameLevel.switches[kept[j]].timer > 0);
		}
		assertFalse(GameLevel.switches[0].timer > 0 || GameLevel.switches[18].timer > 0 || GameLevel.switches[2].timer > 0);

		for(int j=0; j<GameLevel.switches.length; j++) {
			GameLevel.switches[j].timer = ON;
		}
		GameLevel.startPhase(0, true);
		// startPhase(0, true) keeps switches 0, 26 and 7, clears 13, 45 and 27, and sets the stage
		// back to 0.
		assertTrue(GameLevel.switches[0].timer > 0 && GameLevel.switches[26].timer > 0 && GameLevel.switches[7].timer > 0);
		assertFalse(GameLevel.switches[13].timer > 0 || GameLevel.switches[45].timer > 0 || GameLevel.switches[27].timer > 0);
		assertEquals(0, GameLevel.stage);
	}

	@Test
	public void flipperPressKicksBoostsDeepBallsAndRotatesLightsOnce() {
		Ball ball = GameLevel.ball;
		GameLevel.startPhase(0, true);
		Zone zone = GameLevel.zones[0];
		int[] up = zone.upperEdge;
		int x = (up[0] + up[2]) >> 1;
		int lineY = up[1] + (((x - up[0]) * up[4]) >> 12);

		GameLevel.switches[43].timer = ON;
		place(x, lineY - 256, 0, 0);
		// A ball 256 units off the line at the flipper's midpoint is kicked up past the lowerEdge
		// line; the light moves from switch 43 to 45, and zones 0 and 2 rise.
		GameLevel.collideZones(0, true);
		assertTrue(ball.vy < 0);
		int normalVx = ball.vx;
		assertTrue(ball.y < zone.lowerEdge[1] + (((x - zone.lowerEdge[0]) * zone.lowerEdge[4]) >> 12));
		assertTrue(GameLevel.switches[45].timer > 0 && GameLevel.switches[43].timer <= 0);
		assertEquals(1, zone.state);
		assertEquals(1, GameLevel.zones[2].state);

		// Mantido, não chuta de novo nem gira as luzes
		place(x, lineY - 256, 0, 0);
		GameLevel.collideZones(0, true);
		assertEquals(0, ball.vy);
		assertTrue(GameLevel.switches[45].timer > 0);

		GameLevel.collideZones(0, false);
		// Placed 14000 units (about 3.4 px) off the line, the ball gets a stronger leftward kick
		// and lights switch 44.
		place(x, lineY - 14000, 0, 0);
		GameLevel.collideZones(0, true);
		assertTrue(ball.vx < normalVx);
		assertTrue(ball.vy < 0);
		assertTrue(GameLevel.switches[44].timer > 0);

		// Desligado, o batedor não se move
		GameLevel.collideZones(0, false);
		zone.timer = 0;
		GameLevel.collideZones(0, true);
		assertEquals(0, zone.state);
	}

	@Test
	public void flipperReleasePushesTheBallUnderIt() {
		Ball ball = GameLevel.ball;
		GameLevel.startPhase(0, true);
		Zone zone = GameLevel.zones[1];
		GameLevel.collideZones(1, true);

		int[] up = zone.upperEdge;
		// With the right flipper up, the ball sits 2 px above the lowered line at the point midway
		// between upperEdge[5] and lowerEdge[7], moving up at 500.
		int x = (up[5] + zone.lowerEdge[7]) >> 1;
		int downY = up[6] + (((x - up[5]) * up[9]) >> 12);
		place(x, downY - 2 * PX, 0, -500);
		GameLevel.collideZones(1, false);

		assertEquals(0, zone.state);
		// Lowering the flipper puts the ball 256 units under the line and turns vy into +500.
		assertEquals(downY + 256, ball.y);
		assertEquals(500, ball.vy);
	}

	@Test
	public void pushesLastTheirTimeAndOnlyQuickOnesTilt() {
		Ball ball = GameLevel.ball;
		GameLevel.startPhase(0, true);
		// Holding the ball in pocket 0 for a long time means only the push changes vx.
		ball.pocket = GameLevel.pockets[0];
		ball.holdTimer = 100000;

		GameLevel.applyPush(1);
		int vx = ball.vx;
		for(int t=0; t<GameLevel.pushDuration + 100; t+=16) {
			GameLevel.tick(16);
		}
		// A push in direction 1 raises vx for pushDuration and then stops.
		assertTrue(ball.vx > vx);
		vx = ball.vx;
		GameLevel.tick(16);
		assertEquals(vx, ball.vx);

		// Espaçados além de pushResetDelay, os impulsos não inclinam a mesa
		for(int i=0; i<GameLevel.pushLimit + 2; i++) {
			GameLevel.applyPush(0);
			for(int t=0; t<=GameLevel.pushResetDelay; t+=16) {
				GameLevel.tick(16);
			}
		}
		assertFalse(GameLevel.finished);

		for(int i=0; i<GameLevel.pushLimit; i++) {
			// pushLimit pushes with no ticks between them tilt the table: phase 3 and every zone
			// timer at 0.
			GameLevel.applyPush(2);
		}
		assertTrue(GameLevel.finished);
		assertEquals(3, GameLevel.phase);
		for(int i=0; i<GameLevel.zones.length; i++) {
			assertEquals(0, GameLevel.zones[i].timer);
		}
		GameLevel.collideZones(0, true);
		assertEquals(0, GameLevel.zones[0].state);

		// applyPush(−1) clears the tilt and turns zone 0 back on.
		GameLevel.applyPush(-1);
		assertFalse(GameLevel.finished);
		assertTrue(GameLevel.zones[0].timer > 0);
	}
}
