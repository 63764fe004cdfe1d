/*
 * Loads a pinball table from resource files and runs its frame-by-frame simulation. The
 * constructor reads the table data in a fixed order. enterState resets lamps, zones, gates and
 * targets for a new game, level or ball. update either moves the ball through live play or
 * advances a timed non-play state until it hands back to play. updateFlipper and nudge are input
 * entry points that change the ball or state between update calls. Collision works in three steps:
 * collideWall keeps the nearest hit found by segmentsIntersect in shared fields, then update calls
 * bounce to change the velocity.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Table loaded from /table.dat plus its state machine. State 0 is live play. Every other state
 * just runs its timer against STATE_DURATIONS. Lamps, zones, gates, targets and bumpers count as
 * lit or active while their timer or cooldown is above zero. Integer.MAX_VALUE means on until
 * cleared, and 200 is a short flash. The code indexes up to lamp 57, zone 20, gate 6, target 13
 * and bumper 3, so the table data must provide at least that many of each.
 */
public final class PinballGame {

    /**
     * Indexed by state. update switches to the next state once stateTimer reaches an entry, or 256
     * before it for the branching states 4, 7 and 9. The state 0 entry is never read, because play
     * does not run a state timer. Through update alone, state 1 ends only when stateTimer reaches
     * the large value given here.
     */
    public static final int[] STATE_DURATIONS = new int[] {
        0, 99999999, 1000, 1000, 5512, 5000, 2500, 5512, 4000, 2500, 1900, 2500, 5000, 3000
    };

    /**
     * Score multiplier for each multiplierLevel 0..5, in 12-bit fixed point where 4096 is 1.0. A
     * gain of 1000 at level 1 becomes 1000 * 4915 >> 12 = 1199. Level 5 doubles the gain. The
     * multiplierLevel < 5 check in update keeps the index in range.
     */
    public static final int[] STEP_SCALES = new int[] { 4096, 4915, 5735, 6555, 7375, 8192 };
    /**
     * Indexed by comboLevel - 1. Target hits less than 2000 timer units apart climb through 100,
     * 200 and 500, then stay at 500.
     */
    public static final int[] COMBO_BONUSES = new int[] { 100, 200, 500 };
    /**
     * Indexed by levelIndex: how far successCount must lead attemptCount before state 5 completes
     * the level. Level 0 needs one net success.
     */
    public static final int[] WAVE_COUNTS = new int[] { 1, 2, 3, 4, 5 };
    /**
     * Level-completion bonus for each levelIndex. It is added to the 5000 that each success earns.
     */
    public static final int[] WAVE_BONUSES = new int[] {
        50000, 100000, 150000, 250000, 300000
    };
    /**
     * During play, crossing entry i lights lamp 3 + i and starts state 11 with stateParam i.
     * Because entry 0 is 0, lamp 3 is lit whenever the score is not negative.
     */
    public static final int[] SCORE_THRESHOLDS = new int[] {
        0, 500000, 1200000, 3500000, 8000000
    };

    /**
     * Shared by every instance. It is reached only through randomRange.
     */
    public static final Random random = new Random();

    /**
     * 0 means live play. enterState and update assign other values, which then index
     * STATE_DURATIONS.
     */
    public int state;
    /**
     * Counts up by elapsed only outside play. It is compared against STATE_DURATIONS and the cue
     * times in update.
     */
    public int stateTimer;
    /**
     * Its meaning depends on the state. In state 1 it is the launch level 0..4096. In state 4 it
     * is compared with randomRange(0, 4). In state 11 it is the index of the score threshold just
     * crossed.
     */
    public int stateParam;
    /**
     * Indexes WAVE_COUNTS and WAVE_BONUSES, and picks lamp 8 + levelIndex when a level is won.
     * update keeps it at most WAVE_COUNTS.length - 1.
     */
    public int levelIndex;
    /**
     * Raised when state 5 ends. The difference from attemptCount decides whether the level is won.
     */
    public int successCount;
    /**
     * Raised when state 8 ends. When it reaches three more than successCount, update moves to
     * state 13.
     */
    public int attemptCount;
    /**
     * update clamps it to 999999999 after each gain.
     */
    public int score;
    /**
     * 0..5. It indexes STEP_SCALES, and the multiplier lamps lit in update follow it.
     */
    public int multiplierLevel;
    public Image tileSheet;
    public Image spriteSheet;
    /**
     * mapWidth and mapHeight size wallGrid. A coordinate shifted right by tileShiftX or tileShiftY
     * gives a cell column or row.
     */
    public int mapWidth;
    public int mapHeight;
    public int tileShiftX;
    public int tileShiftY;
    /**
     * Added to velocityY each play frame as gravity * elapsed >> 4.
     */
    public int gravity;
    /**
     * While set, all score gain is dropped and the upward part of a direction-2 nudge is skipped.
     * Only nudge(-1) clears it.
     */
    public boolean tilted;
    /**
     * nudgeDuration sets how long a nudge pushes the ball. nudgeResetDelay sets how long the nudge
     * count survives. nudgeLimit is the count that tilts the table.
     */
    public int nudgeDuration;
    public int nudgeResetDelay;
    public int nudgeLimit;
    public int shakeForce;
    public int resetCount;
    /**
     * 0 pushes velocityX negative, 1 pushes it positive, and 2 pushes x in a random direction and
     * pushes y negative.
     */
    public int nudgeDirection;
    public int nudgeTimer;
    public int nudgeResetTimer;
    public int nudgeCount;
    /**
     * Ball position used by resetBall(true) before each launch.
     */
    public int startX;
    public int startY;
    /**
     * Ranges that the launch at the end of state 1 interpolates between, using stateParam.
     */
    public int launchMinX;
    public int launchMaxX;
    public int launchMinPower;
    public int launchMaxPower;
    public Ball ball;
    public Bumper[] bumpers;
    public Lamp[] lamps;
    public Zone[] zones;
    public Gate[] gates;
    public Target[] targets;
    /**
     * Indexed [row][column]. Each cell holds references into one wall pool read at load time, so
     * one Wall can appear in several cells.
     */
    public Wall[][][] wallGrid;
    /**
     * Null outside state 12, and created on first use there. Each row holds x, y, x speed, y speed
     * and colour.
     */
    public int[][] particles;
    /**
     * The colours that particle respawns pick from.
     */
    public int[] sparkColors;
    /**
     * Scratch output that segmentsIntersect fills for collideWall.
     */
    private int[] hitPoint;
    /**
     * comboLevel is 1..3 after a scoring target hit. comboTimer counts down each play frame and
     * decides whether the next hit continues the combo.
     */
    private int comboLevel;
    private int comboTimer;
    /**
     * The best collision found during the current play frame. update resets these fields before
     * testing any wall, and collideWall updates them.
     */
    private Wall nearestWall;
    private long nearestX;
    private long nearestY;
    private long nearestDistSq;
    /**
     * Tracks the order in which zones 18, 19 and 20 are entered. Zone 19 then 20 gives 3, which
     * zone 18 rewards. Zone 18 then 20 gives 6, which zone 19 rewards.
     */
    private int bonusFlags;

    /**
     * Reads every table value in one fixed order, so the resource must match this sequence field
     * for field. Image indices are stored one less than the array slot. Slot 0 is never loaded, so
     * a stored -1 yields a null image.
     */
    public PinballGame() throws IOException {
        sparkColors = new int[] { 0xFFB510, 0xFF7B10 };
        hitPoint = new int[2];
        Image[] images = new Image[4];
        // Fills slots 1..3 from /table0.png to /table2.png.
        for (int j = 1; j < images.length; j++) {
            images[j] = Image.createImage("/table" + (j - 1) + ".png");
        }

        // The counts of bumpers, lamps, zones, gates and targets are unsigned bytes, so each is at
        // most 255. The wall pool count is an unsigned short.
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/table.dat"));
        tileSheet = images[stream.readShort() + 1];
        spriteSheet = images[stream.readShort() + 1];
        mapWidth = stream.readUnsignedByte();
        mapHeight = stream.readUnsignedByte();
        // Two bytes are read and discarded to keep the stream in step with the format.
        stream.readUnsignedByte();
        stream.readUnsignedByte();
        tileShiftX = stream.readUnsignedByte();
        tileShiftY = stream.readUnsignedByte();
        gravity = stream.readInt();
        nudgeDuration = stream.readUnsignedShort();
        nudgeResetDelay = stream.readUnsignedShort();
        nudgeLimit = stream.readUnsignedByte();
        shakeForce = stream.readInt();
        resetCount = stream.readUnsignedByte();
        ball = new Ball(stream.readInt(), stream.readInt(), stream.readInt(),
            images[stream.readShort() + 1], stream.readShort(), stream.readShort(), stream.readShort(), stream.readShort());
        startX = stream.readInt();
        startY = stream.readInt();
        launchMinX = stream.readInt();
        launchMaxX = stream.readInt();
        launchMinPower = stream.readInt();
        launchMaxPower = stream.readInt();
        bumpers = new Bumper[stream.readUnsignedByte()];
        for (int j = 0; j < bumpers.length; j++) {
            int side = stream.readUnsignedByte();
            int minX = stream.readInt();
            int minY = stream.readInt();
            int maxX = stream.readInt();
            int maxY = stream.readInt();
            // In each edge array, indices 0..4 describe the rest position and 5..9 the raised
            // position, as x start, y at that x, x end, y bound and slope. updateFlipper reads
            // them this way.
            int[] upperEdge = new int[10];
            for (int k = 0; k < upperEdge.length; k++) upperEdge[k] = stream.readInt();
            int[] lowerEdge = new int[10];
            for (int k = 0; k < lowerEdge.length; k++) lowerEdge[k] = stream.readInt();
            // Two (dirX, dirY, power) triples. updateFlipper blends between them by where the ball
            // sits along the flipper.
            int[] kickParams = new int[6];
            for (int k = 0; k < kickParams.length; k++) kickParams[k] = stream.readInt();
            Wall[] walls = new Wall[stream.readUnsignedByte()];
            for (int k = 0; k < walls.length; k++)
                walls[k] = new Wall(stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt());
            Wall[] walls2 = new Wall[stream.readUnsignedByte()];
            for (int k = 0; k < walls2.length; k++)
                walls2[k] = new Wall(stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt());
            Image image = images[stream.readShort() + 1];
            int[] frames0 = new int[7];
            for (int k = 0; k < frames0.length; k++) frames0[k] = stream.readShort();
            Image image2 = images[stream.readShort() + 1];
            int[] frames1 = new int[7];
            for (int k = 0; k < frames1.length; k++) frames1[k] = stream.readShort();
            bumpers[j] = new Bumper(j, side, minX, minY, maxX, maxY, upperEdge, lowerEdge, kickParams, walls, walls2, image, frames0, image2, frames1);
        }
        lamps = new Lamp[stream.readUnsignedByte()];
        for (int j = 0; j < lamps.length; j++)
            lamps[j] = new Lamp(j, images[stream.readShort() + 1], stream.readShort(), stream.readShort(),
                stream.readShort(), stream.readShort(), stream.readShort(), stream.readShort(), stream.readShort());
        zones = new Zone[stream.readUnsignedByte()];
        for (int j = 0; j < zones.length; j++)
            zones[j] = new Zone(j, stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt(),
                images[stream.readShort() + 1], stream.readShort(), stream.readShort(), stream.readShort(), stream.readShort(), stream.readShort(), stream.readShort(), stream.readShort());
        gates = new Gate[stream.readUnsignedByte()];
        for (int j = 0; j < gates.length; j++)
            gates[j] = new Gate(j, stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt(),
                images[stream.readShort() + 1], stream.readShort(), stream.readShort(), stream.readShort(), stream.readShort(), stream.readShort(), stream.readShort(), stream.readShort());
        targets = new Target[stream.readUnsignedByte()];
        for (int j = 0; j < targets.length; j++) {
            int kickX = stream.readInt();
            int kickY = stream.readInt();
            int minX = stream.readInt();
            int minY = stream.readInt();
            int maxX = stream.readInt();
            int maxY = stream.readInt();
            Wall[] walls = new Wall[stream.readUnsignedByte()];
            for (int k = 0; k < walls.length; k++)
                walls[k] = new Wall(stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt());
            targets[j] = new Target(j, kickX, kickY, minX, minY, maxX, maxY, walls,
                images[stream.readShort() + 1], stream.readShort(), stream.readShort(), stream.readShort(),
                stream.readShort(), stream.readShort(), stream.readShort(), stream.readShort());
        }
        // The shared wall pool. The grid below stores unsigned-short indices into it, so every
        // stored index must be below this count.
        Wall[] walls = new Wall[stream.readUnsignedShort()];
        for (int j = 0; j < walls.length; j++)
            walls[j] = new Wall(stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt());
        // Rows come first, with mapWidth cells per row. Each cell is a byte count followed by that
        // many pool indices.
        wallGrid = new Wall[mapHeight][mapWidth][];
        for (int j = 0; j < mapHeight; j++) {
            for (int k = 0; k < mapWidth; k++) {
                wallGrid[j][k] = new Wall[stream.readUnsignedByte()];
                for (int i = 0; i < wallGrid[j][k].length; i++)
                    wallGrid[j][k][i] = walls[stream.readUnsignedShort()];
            }
        }

        stream.close();
    }

    /**
     * A state of -1 starts a new game and clears score and counters. Lamps 3..12 always keep their
     * timers. Lamps 13..17, 43..45 and 47..57 keep theirs unless resetMultiplier is set. States
     * other than -1 and 12 also keep lamp 0 and lamps 18..26.
     */
    public final void enterState(int newState, boolean resetMultiplier) {
        // The state is assigned before nudge(-1) and resetBall run, and neither of them reads it.
        state = newState;
        stateTimer = 0;
        if (newState == -1) {
            score = 0;
            attemptCount = 0;
            successCount = 0;
            levelIndex = 0;
        }
        // Clears any tilt and rearms every bumper (timer Integer.MAX_VALUE), so updateFlipper
        // responds again.
        nudge(-1);
        // Only a launch (state 1) puts the ball at the start point. Every other state places it
        // just below target 13.
        resetBall(newState == 1);
        for (int i = 0; i < lamps.length; i++) {
            if (newState == -1) {
                lamps[i].timer = 0;
            } else if (newState == 12) {
                if ((i < 3 || i > 7) && (i < 8 || i > 12) && (i < 13 || i > 17 || resetMultiplier) && (i < 43 || i > 45 || resetMultiplier) && (i < 47 || i > 57 || resetMultiplier))
                    lamps[i].timer = 0;
            } else if (i != 0 && (i < 18 || i > 20) && (i < 21 || i > 23) && (i < 24 || i > 26) && (i < 3 || i > 7) && (i < 8 || i > 12) && (i < 13 || i > 17 || resetMultiplier) && (i < 47 || i > 57 || resetMultiplier) && (i < 43 || i > 45 || resetMultiplier))
                lamps[i].timer = 0;
        }
        // On a new game lamp 3 lights at once, matching the score 0 threshold that update would
        // light anyway.
        if (newState == -1) lamps[3].timer = Integer.MAX_VALUE;
        // Lane zones 0..6 are armed and zones 7..9 disarmed only for a new game or a new level.
        // Otherwise lane progress carries over.
        if (newState == -1 || newState == 12) {
            zones[0].cooldown = Integer.MAX_VALUE;
            zones[1].cooldown = zones[2].cooldown = zones[3].cooldown = Integer.MAX_VALUE;
            zones[4].cooldown = zones[5].cooldown = zones[6].cooldown = Integer.MAX_VALUE;
            zones[7].cooldown = zones[8].cooldown = zones[9].cooldown = 0;
        }
        // These zones are reset on every entry. Zones 10, 11 and 14 go inactive, and zones 12, 13
        // and 15..20 go active.
        zones[10].cooldown = zones[11].cooldown = 0;
        zones[12].cooldown = zones[13].cooldown = Integer.MAX_VALUE;
        zones[15].cooldown = zones[16].cooldown = zones[17].cooldown = Integer.MAX_VALUE;
        zones[18].cooldown = zones[19].cooldown = zones[20].cooldown = Integer.MAX_VALUE;
        zones[14].cooldown = 0;
        // Gates 0..2 close only for a new game or level. Gates 3..5 always close, and gate 6
        // always opens.
        if (newState == -1 || newState == 12) {
            gates[0].timer = 0;
            gates[1].timer = gates[2].timer = 0;
        }
        gates[3].timer = gates[4].timer = gates[5].timer = 0;
        gates[6].timer = Integer.MAX_VALUE;
        // Every target starts able to score.
        for (int j = 0; j < targets.length; j++)
            targets[j].cooldown = Integer.MAX_VALUE;
        // Clears the multiplier lamps and multiplierLevel. This only happens when resetMultiplier
        // is set.
        if (resetMultiplier) resetLamps();
        // Dropping the particles makes state 12 build a new set.
        particles = null;
        // Clearing the combo, collision and bonusFlags state stops the previous ball's progress
        // carrying into the new one.
        comboTimer = 0;
        comboLevel = 0;
        nearestWall = null;
        bonusFlags = 0;
        if (newState == 1) {
            Sound.playCue(2);
        } else if (newState == 12) {
            Sound.playCue(4);
        }
    }

    public final void resetBall(boolean atStart) {
        // Clearing the zone and gate lets the next zone overlap count as an entry and lets gravity
        // act again.
        ball.currentZone = null;
        ball.currentGate = null;
        if (atStart) {
            ball.x = ball.nextX = startX;
            ball.y = ball.nextY = startY;
            ball.velocityY = 0;
            ball.velocityX = 0;
            return;
        }
        // Centres the ball horizontally on target 13, and puts it 4096 (1.0) past that target's
        // maxY. With minX 10000 and maxX 14096, x becomes 12048.
        ball.x = ball.nextX = targets[13].minX + (targets[13].maxX - targets[13].minX >> 1);
        ball.y = ball.nextY = targets[13].maxY + 4096;
        ball.velocityY = 0;
        ball.velocityX = 0;
    }

    public final void resetLamps() {
        // Returns STEP_SCALES to 4096. It also clears every lamp that update lights when it raises
        // multiplierLevel.
        multiplierLevel = 0;
        lamps[13].timer = lamps[14].timer = lamps[15].timer = lamps[16].timer = lamps[17].timer = 0;
        lamps[47].timer = lamps[49].timer = lamps[51].timer = lamps[53].timer = lamps[55].timer = 0;
        lamps[48].timer = lamps[50].timer = lamps[52].timer = lamps[54].timer = lamps[56].timer = 0;
        lamps[57].timer = 0;
    }

    public final void nudge(int direction) {
        // Any direction other than -1 starts a shake. nudgeTimer sets how long update pushes the
        // ball, and nudgeResetTimer sets how long before update forgets the count.
        if (direction != -1) {
            nudgeDirection = direction;
            nudgeTimer = nudgeDuration;
            nudgeResetTimer = nudgeResetDelay;
            nudgeCount++;
            // Reaching nudgeLimit nudges tilts the table. Flippers drop and are disabled (timer 0),
            // state 3 starts, and no score is added until nudge(-1).
            if (!tilted && nudgeCount >= nudgeLimit) {
                tilted = true;
                // This runs while the bumper timers are still above zero, so updateFlipper drops
                // any raised flipper before the loop below disables them. In the other order the
                // raised flippers would be skipped and stay up.
                updateFlipper(0, false);
                updateFlipper(1, false);
                for (int j = 0; j < bumpers.length; j++) {
                    bumpers[j].timer = 0;
                }

                // Sets the state directly rather than through enterState, so the ball and lamps
                // are left as they are. State 3 lasts 1000 units before update returns to play,
                // with tilted still set.
                state = 3;
                stateTimer = 0;
                Sound.playCue(2);
            }
        } else {
            // Clearing the count and both timers stops any shake still running and restarts the
            // tilt count from zero.
            tilted = false;
            nudgeCount = 0;
            nudgeResetTimer = 0;
            nudgeTimer = 0;
            for (int j = 0; j < bumpers.length; j++) {
                bumpers[j].timer = Integer.MAX_VALUE;
                // Forces every flipper down. A raised flipper therefore needs a new press after
                // the reset.
                bumpers[j].setState(0);
            }
        }
    }

    /**
     * side selects the flipper side, and pressed is true on a press. Only flippers with timer > 0
     * react. The ball is moved only on a change of flipper state.
     */
    public final void updateFlipper(int side, boolean pressed) {
        Bumper bumper;
        boolean flipperPressed = false;
        for (int j = 0; j < bumpers.length; j++)
            if ((bumper = bumpers[j]).side == side && bumper.timer > 0) {
                if (bumper.state == 0 && pressed) {
                    // Side 1 is mirrored, so its x range runs from upperEdge[2] to upperEdge[0].
                    if ((side == 0 && ball.x >= bumper.upperEdge[0] && ball.x <= bumper.upperEdge[2] || side == 1 && ball.x >= bumper.upperEdge[2] && ball.x <= bumper.upperEdge[0]) && ball.y <= bumper.upperEdge[3] && ball.y >= bumper.lowerEdge[3]) {
                        // upperY and lowerY are the y values of the rest-position edge lines at
                        // the ball's x. Each is the start y plus a slope scaled by 4096 times the
                        // x offset.
                        int upperY = bumper.upperEdge[1] + ((ball.x - bumper.upperEdge[0]) * bumper.upperEdge[4] >> 12);
                        int lowerY = bumper.lowerEdge[1] + ((ball.x - bumper.lowerEdge[0]) * bumper.lowerEdge[4] >> 12);
                        if (ball.y <= upperY && ball.y >= lowerY) {
                            int depth = upperY - ball.y;
                            // Position along the flipper, clamped to 0..4095. lowerEdge[2] must
                            // differ from lowerEdge[0].
                            int along = Math.min(Math.max(0, (ball.x - bumper.lowerEdge[0] << 12) / (bumper.lowerEdge[2] - bumper.lowerEdge[0])), 4095);
                            // The ball is put 256 units past lowerY, outside the band between the
                            // lines, before it gets its new velocity.
                            ball.y = ball.nextY = lowerY - 256;
                            int dirX = bumper.kickParams[0] + ((bumper.kickParams[3] - bumper.kickParams[0]) * along >> 12);
                            int dirY = bumper.kickParams[1] + ((bumper.kickParams[4] - bumper.kickParams[1]) * along >> 12);
                            // With base power 8192, tip power 16384 and along 2048, the power is
                            // 8192 + (8192 * 2048 >> 12) = 12288.
                            int power = bumper.kickParams[2] + ((bumper.kickParams[5] - bumper.kickParams[2]) * along >> 12);
                            ball.velocityX = dirX * power >> 12;
                            ball.velocityY = dirY * power >> 12;
                            // A ball sitting more than 13000 below the upper line gets 1.5 times
                            // the speed and a turn whose direction depends on the side.
                            if (depth > 13000) {
                                int sign = side != 0 ? 1 : -1;
                                int boostX = ball.velocityX * 150 / 100;
                                int boostY = ball.velocityY * 150 / 100;
                                // rotate the boosted velocity by 45 degrees (2896 = cos 45 in 12-bit fixed point)
                                ball.velocityX = boostX * 2896 - boostY * 2896 * sign >> 12;
                                ball.velocityY = boostY * 2896 + boostX * 2896 * sign >> 12;
                            }
                            Sound.play(1, 1, false);
                        }
                    }
                    // The lamp shift runs once per press per side, even when several bumpers on
                    // that side react.
                    if (!flipperPressed) {
                        flipperPressed = true;
                        int saved;
                        // Side 0 moves the timers of lamps 43..45 one place toward 43, and side 1
                        // moves them toward 45, wrapping at the ends.
                        if (side == 0) {
                            saved = lamps[43].timer;
                            lamps[43].timer = lamps[44].timer;
                            lamps[44].timer = lamps[45].timer;
                            lamps[45].timer = saved;
                        } else {
                            saved = lamps[45].timer;
                            lamps[45].timer = lamps[44].timer;
                            lamps[44].timer = lamps[43].timer;
                            lamps[43].timer = saved;
                        }
                    }
                } else if (bumper.state == 1 && !pressed && (side == 0 && ball.x >= bumper.lowerEdge[5] && ball.x <= bumper.lowerEdge[7] || side == 1 && ball.x >= bumper.lowerEdge[7] && ball.x <= bumper.lowerEdge[5]) && ball.y >= bumper.lowerEdge[8] && ball.y <= bumper.upperEdge[8]) {
                    int lowerY = bumper.lowerEdge[6] + ((ball.x - bumper.lowerEdge[5]) * bumper.lowerEdge[9] >> 12);
                    int upperY = bumper.upperEdge[6] + ((ball.x - bumper.upperEdge[5]) * bumper.upperEdge[9] >> 12);
                    if (ball.y >= lowerY && ball.y <= upperY) {
                        ball.y = ball.nextY = upperY + 256;
                        if (ball.velocityY < 0) ball.velocityY = -ball.velocityY;
                    }
                }
                // Runs after the ball tests above, so those tests see the state from before this
                // call.
                bumper.setState(pressed ? 1 : 0);
            }
    }

    public final void update(int elapsed) {
        // All points earned this frame collect here. They are multiplied and added once at the
        // end, and only if the table is not tilted.
        int scoreGain = 0;
        if (state == 0) {
            // The nudge count expires only while the table is not tilted. A tilt holds until
            // nudge(-1).
            if (!tilted && nudgeResetTimer > 0) {
                nudgeResetTimer -= elapsed;
                if (nudgeResetTimer <= 0) {
                    nudgeCount = 0;
                    nudgeResetTimer = 0;
                }
            }
            if (nudgeTimer > 0) {
                nudgeTimer -= elapsed;
                if (nudgeTimer <= 0) {
                    nudgeTimer = 0;
                }
                // The shake keeps pushing the ball for nudgeDuration after each nudge.
                int j = shakeForce * elapsed >> 4;
                if (nudgeDirection == 0) {
                    ball.velocityX -= j;
                } else if (nudgeDirection == 1) {
                    ball.velocityX += j;
                } else if (nudgeDirection == 2) {
                    // randomRange(0, 100) has 101 outcomes, so the horizontal sign flips about
                    // half the time.
                    ball.velocityX -= j * (randomRange(0, 100) < 50 ? 1 : -1);
                    if (!tilted) {
                        ball.velocityY -= j;
                    }
                }
            }
            // Every countdown decreases in each play frame, including those at Integer.MAX_VALUE.
            // Anything above zero counts as lit or active, and values may go negative.
            for (int j = 0; j < lamps.length; j++) {
                lamps[j].timer -= elapsed;
            }
            for (int j = 0; j < zones.length; j++) {
                zones[j].cooldown -= elapsed;
            }
            for (int j = 0; j < gates.length; j++) {
                gates[j].timer -= elapsed;
            }
            for (int j = 0; j < targets.length; j++) {
                targets[j].cooldown -= elapsed;
            }
            comboTimer -= elapsed;
            // A free ball gets gravity first, then a step of velocity * elapsed, stored in nextX
            // and nextY. Its current position changes only after all collisions.
            if (ball.currentGate == null) {
                ball.velocityY += gravity * elapsed >> 4;
                ball.nextX = ball.x + ball.velocityX * elapsed;
                ball.nextY = ball.y + ball.velocityY * elapsed;
            } else {
                // A held ball stays at the gate exit until gateTimer runs out. It is then placed
                // radius + 1024 along the launch direction from the exit, so a radius of 2048 and
                // launchX of 4096 gives exitX + 3072.
                ball.gateTimer -= elapsed;
                if (ball.gateTimer <= 0) {
                    Gate gate = ball.currentGate;
                    ball.nextX = gate.exitX + ((ball.radius + 1024) * gate.launchX >> 12);
                    ball.nextY = gate.exitY + ((ball.radius + 1024) * gate.launchY >> 12);
                    ball.velocityX = gate.launchX * gate.launchScale >> 12;
                    ball.velocityY = gate.launchY * gate.launchScale >> 12;
                    ball.currentGate = null;
                    // Kind 0 clears lamps 24..26, rearms zones 7..9, turns lamp 0 off and rearms
                    // zone 0.
                    if (gate.kind == 0) {
                        gate.timer = 0;
                        lamps[24].timer = lamps[25].timer = lamps[26].timer = 0;
                        zones[7].cooldown = zones[8].cooldown = zones[9].cooldown = Integer.MAX_VALUE;
                        lamps[0].timer = 0;
                        zones[0].cooldown = Integer.MAX_VALUE;
                        Sound.play(1, 1, false);
                    } else if (gate.kind == 1 || gate.kind == 2) {
                        gate.timer = 0;
                        if (gate.kind == 1) {
                            lamps[18].timer = lamps[19].timer = lamps[20].timer = 0;
                            zones[1].cooldown = zones[2].cooldown = zones[3].cooldown = Integer.MAX_VALUE;
                        } else {
                            lamps[21].timer = lamps[22].timer = lamps[23].timer = 0;
                            zones[4].cooldown = zones[5].cooldown = zones[6].cooldown = Integer.MAX_VALUE;
                        }
                        lamps[24].timer = lamps[25].timer = lamps[26].timer = 0;
                        zones[7].cooldown = zones[8].cooldown = zones[9].cooldown = 0;
                        lamps[0].timer = 0;
                        gates[0].timer = 0;
                        zones[0].cooldown = Integer.MAX_VALUE;
                        Sound.play(1, 1, false);
                    } else if (gate.kind == 3) {
                        gates[3].timer = 0;
                        lamps[27].timer = lamps[28].timer = 0;
                        if (gates[4].timer <= 0 && lamps[33].timer <= 0) {
                            zones[10].cooldown = Integer.MAX_VALUE;
                        }
                        if (gates[5].timer <= 0 && lamps[34].timer <= 0) {
                            zones[11].cooldown = Integer.MAX_VALUE;
                        }
                        Sound.play(1, 1, false);
                    } else if (gate.kind == 4 || gate.kind == 5) {
                        state = 4;
                        stateTimer = 0;
                        stateParam = 0;
                        Sound.play(1, 1, false);
                    }
                }
            }
            // The clamp is applied per axis. A diagonal speed can therefore reach about 1.41 times
            // maxSpeed.
            if (ball.currentGate == null) {
                if (ball.velocityX < -ball.maxSpeed) {
                    ball.velocityX = -ball.maxSpeed;
                } else if (ball.velocityX > ball.maxSpeed) {
                    ball.velocityX = ball.maxSpeed;
                }
                if (ball.velocityY < -ball.maxSpeed) {
                    ball.velocityY = -ball.maxSpeed;
                } else if (ball.velocityY > ball.maxSpeed) {
                    ball.velocityY = ball.maxSpeed;
                }
                // Resetting the search lets collideWall's strict comparison accept the first wall
                // crossed.
                nearestWall = null;
                nearestDistSq = Long.MAX_VALUE;
                nearestY = Long.MAX_VALUE;
                nearestX = Long.MAX_VALUE;
                // bounding box of the ball's movement this step
                int minBallX = ball.x;
                int minBallY = ball.y;
                int maxBallX = ball.nextX;
                int maxBallY = ball.nextY;
                if (ball.velocityX < 0) {
                    minBallX = ball.nextX;
                    maxBallX = ball.x;
                }
                if (ball.velocityY < 0) {
                    minBallY = ball.nextY;
                    maxBallY = ball.y;
                }
                // Cells are clamped to the grid, so a ball beyond the map edge is tested against
                // the edge cells. With tileShiftX 16, an x of 70000 falls in column 1.
                int tileMinX = Math.max(0, Math.min(mapWidth - 1, minBallX >> tileShiftX));
                int tileMinY = Math.max(0, Math.min(mapHeight - 1, minBallY >> tileShiftY));
                int tileMaxX = Math.max(0, Math.min(mapWidth - 1, maxBallX >> tileShiftX));
                int tileMaxY = Math.max(0, Math.min(mapHeight - 1, maxBallY >> tileShiftY));
                // Bumper walls are tested only when the step's box overlaps the bumper's box.
                for (int i = 0; i < bumpers.length; i++) {
                    Bumper bumper = bumpers[i];
                    if (minBallX <= bumper.maxX && maxBallX >= bumper.minX && minBallY <= bumper.maxY && maxBallY >= bumper.minY) {
                        for (int k = 0; k < bumper.walls.length; k++) {
                            collideWall(ball, bumper.walls[k]);
                        }
                    }
                }
                // Grid walls come after bumper walls. Because collideWall keeps a hit only when it
                // is strictly nearer, a tie goes to the bumper.
                for (int row = tileMinY; row <= tileMaxY; row++) {
                    for (int col = tileMinX; col <= tileMaxX; col++) {
                        Wall cellWalls[] = wallGrid[row][col];
                        for (int k = 0; k < cellWalls.length; k++)
                            collideWall(ball, cellWalls[k]);
                    }
                }
                // Targets are tested last, so when target is non-null the nearest wall belongs to
                // it. A target with exactly one wall is tested even when its box does not overlap.
                Target target = null;
                for (int i = 0; i < targets.length; i++) {
                    Target t;
                    if ((t = targets[i]).walls.length == 1 || minBallX <= t.maxX && maxBallX >= t.minX && minBallY <= t.maxY && maxBallY >= t.minY) {
                        for (int k = 0; k < t.walls.length; k++) {
                            Wall before = nearestWall;
                            collideWall(ball, t.walls[k]);
                            if (nearestWall != before) {
                                target = t;
                            }
                        }
                    }
                }
                // The ball is moved to the nearest hit point, set 64 units off the wall, before
                // its velocity reacts.
                if (nearestWall != null) {
                    ball.nextX = (int) nearestX;
                    ball.nextY = (int) nearestY;
                    if (target != null && target.cooldown > 0) {
                        if (!tilted) {
                            // Hits at times 0, 1500, 3000 and 6000 score 100, 200, 500 and then
                            // 100 again, because the last gap exceeds 2000.
                            if (comboTimer > 0)
                                comboLevel = Math.min(comboLevel + 1, COMBO_BONUSES.length);
                            else
                                comboLevel = 1;
                            comboTimer = 2000;
                            scoreGain = COMBO_BONUSES[comboLevel - 1];
                            int kind;
                            if ((kind = target.kind) == 0) {
                                lamps[1].timer = 200;
                            } else if (kind == 1) {
                                lamps[2].timer = 200;
                            } else if (kind == 2) {
                                // Kinds 2 and 3 are a pair. A first hit scores 200 and lights the
                                // target's own lamp, and later hits score 1000. While both lamps
                                // are lit, each hit opens gate 3 and adds 7000.
                                scoreGain += lamps[27].timer > 0 ? 1000 : 200;
                                lamps[27].timer = Integer.MAX_VALUE;
                                lamps[29].timer = 200;
                                if (lamps[28].timer > 0) {
                                    gates[3].timer = Integer.MAX_VALUE;
                                    scoreGain += 7000;
                                }
                            } else if (kind == 3) {
                                scoreGain += lamps[28].timer > 0 ? 1000 : 200;
                                lamps[28].timer = Integer.MAX_VALUE;
                                lamps[30].timer = 200;
                                if (lamps[27].timer > 0) {
                                    gates[3].timer = Integer.MAX_VALUE;
                                    scoreGain += 7000;
                                }
                            } else if (kind == 4) {
                                lamps[29].timer = 200;
                            } else if (kind == 5) {
                                lamps[30].timer = 200;
                            } else if (kind == 6) {
                                lamps[31].timer = 200;
                            } else if (kind == 7) {
                                lamps[32].timer = 200;
                            } else if (kind == 8) {
                                lamps[37].timer = 200;
                            } else if (kind == 9) {
                                lamps[38].timer = 200;
                            } else if (kind == 10) {
                                lamps[39].timer = 200;
                            } else if (kind == 11) {
                                lamps[40].timer = 200;
                            } else if (kind == 12) {
                                lamps[41].timer = 200;
                            } else if (kind == 13)
                                lamps[42].timer = 200;
                            // The target's kick vector is used only when both of its components
                            // are non-zero. Otherwise the wall normal decides the bounce.
                            if (target.kickX != 0 && target.kickY != 0) {
                                bounce(ball, target.kickX, target.kickY, nearestWall.force, true);
                            } else {
                                bounce(ball, nearestWall.normalX, nearestWall.normalY, nearestWall.force, true);
                            }
                            Sound.play(1, 1, false);
                        } else {
                            // A tilted ball still hits active targets, but with a hard bounce at
                            // half speed (2048) and no points.
                            bounce(ball, nearestWall.normalX, nearestWall.normalY, 2048, false);
                        }
                    } else if (bounce(ball, nearestWall.normalX, nearestWall.normalY, nearestWall.force, false)) {
                        ball.velocityY -= gravity * elapsed >> 4;
                    }
                }
                for (int i = 0; i < zones.length; i++) {
                    Zone zone;
                    // The overlap test uses the ball's box (centre plus or minus radius) at the
                    // end of the step. A zone acts only on the frame the ball enters it.
                    if ((zone = zones[i]).cooldown > 0 && ball.nextX + ball.radius >= zone.minX && ball.nextX - ball.radius <= zone.maxX && ball.nextY + ball.radius >= zone.minY && ball.nextY - ball.radius <= zone.maxY) {
                        if (ball.currentZone != zone) {
                            ball.currentZone = zone;
                            // Zone 0 sends play to state 7, a random pass or fail.
                            if (i == 0) {
                                state = 7;
                                stateTimer = 0;
                                stateParam = 0;
                            } else if (i >= 1 && i <= 3) {
                                scoreGain += 200;
                                zone.cooldown = 0;
                                lamps[18 + (i - 1)].timer = Integer.MAX_VALUE;
                                if (lamps[18].timer > 0 && lamps[19].timer > 0 && lamps[20].timer > 0) {
                                    scoreGain += 5000;
                                    gates[1].timer = Integer.MAX_VALUE;
                                    if (lamps[21].timer > 0 && lamps[22].timer > 0 && lamps[23].timer > 0) {
                                        zones[7].cooldown = zones[8].cooldown = zones[9].cooldown = Integer.MAX_VALUE;
                                    }
                                }
                                Sound.play(1, 1, false);
                            } else if (i >= 4 && i <= 6) {
                                scoreGain += 200;
                                zone.cooldown = 0;
                                lamps[21 + (i - 4)].timer = Integer.MAX_VALUE;
                                if (lamps[21].timer > 0 && lamps[22].timer > 0 && lamps[23].timer > 0) {
                                    scoreGain += 5000;
                                    gates[2].timer = Integer.MAX_VALUE;
                                    if (lamps[18].timer > 0 && lamps[19].timer > 0 && lamps[20].timer > 0) {
                                        zones[7].cooldown = zones[8].cooldown = zones[9].cooldown = Integer.MAX_VALUE;
                                    }
                                }
                                Sound.play(1, 1, false);
                            } else if (i >= 7 && i <= 9) {
                                scoreGain += 200;
                                zone.cooldown = 0;
                                lamps[24 + (i - 7)].timer = Integer.MAX_VALUE;
                                if (lamps[24].timer > 0 && lamps[25].timer > 0 && lamps[26].timer > 0) {
                                    scoreGain += 7000;
                                    lamps[0].timer = Integer.MAX_VALUE;
                                    gates[0].timer = Integer.MAX_VALUE;
                                    zones[0].cooldown = 0;
                                }
                                Sound.play(1, 1, false);
                            } else if (i == 10) {
                                scoreGain += 7000;
                                zone.cooldown = 0;
                                lamps[33].timer = Integer.MAX_VALUE;
                                lamps[35].timer = 200;
                                gates[4].timer = Integer.MAX_VALUE;
                                if (lamps[34].timer > 0)
                                    scoreGain += 7000;
                                Sound.play(1, 1, false);
                            } else if (i == 11) {
                                scoreGain += 7000;
                                zone.cooldown = 0;
                                lamps[34].timer = Integer.MAX_VALUE;
                                lamps[36].timer = 200;
                                gates[5].timer = Integer.MAX_VALUE;
                                if (lamps[33].timer > 0)
                                    scoreGain += 7000;
                                Sound.play(1, 1, false);
                            } else if (i == 12) {
                                if (lamps[33].timer <= 0) {
                                    zones[10].cooldown = Integer.MAX_VALUE;
                                }
                                Sound.play(1, 1, false);
                            } else if (i == 13) {
                                if (lamps[34].timer <= 0) {
                                    zones[11].cooldown = Integer.MAX_VALUE;
                                }
                                Sound.play(1, 1, false);
                            } else if (i == 14) {
                                bumpers[2].timer = bumpers[3].timer = Integer.MAX_VALUE;
                                lamps[46].timer = 0;
                                zones[14].cooldown = 0;
                            } else if (i >= 15 && i <= 17) {
                                // A lane whose lamp is already lit scores nothing. The third lamp
                                // lit sets multiplierLevel to 5 before the frame's gain is
                                // applied, so 1000 + 10000 becomes 11000 * 8192 >> 12 = 22000.
                                if (lamps[43 + (i - 15)].timer <= 0) {
                                    scoreGain += 1000;
                                    lamps[43 + (i - 15)].timer = Integer.MAX_VALUE;
                                    if (lamps[43].timer > 0 && lamps[44].timer > 0 && lamps[45].timer > 0) {
                                        scoreGain += 10000;
                                        lamps[43].timer = lamps[44].timer = lamps[45].timer = 200;
                                        lamps[13].timer = lamps[14].timer = lamps[15].timer = lamps[16].timer = lamps[17].timer = Integer.MAX_VALUE;
                                        lamps[47].timer = lamps[49].timer = lamps[51].timer = lamps[53].timer = lamps[55].timer = Integer.MAX_VALUE;
                                        lamps[48].timer = lamps[50].timer = lamps[52].timer = lamps[54].timer = lamps[56].timer = Integer.MAX_VALUE;
                                        lamps[57].timer = Integer.MAX_VALUE;
                                        multiplierLevel = 5;
                                        state = 10;
                                        stateTimer = 0;
                                        Sound.playCue(4);
                                    }
                                }
                            } else if (i == 18 && bonusFlags == 3 || i == 19 && bonusFlags == 6) {
                                scoreGain += 1000;
                                if (multiplierLevel < 5) {
                                    lamps[13 + multiplierLevel].timer = Integer.MAX_VALUE;
                                    lamps[47 + (multiplierLevel << 1)].timer = lamps[48 + (multiplierLevel << 1)].timer = Integer.MAX_VALUE;
                                    if (multiplierLevel == 4)
                                        lamps[57].timer = Integer.MAX_VALUE;
                                    multiplierLevel++;
                                    state = 10;
                                    stateTimer = 0;
                                    Sound.playCue(4);
                                }
                                bonusFlags = 0;
                            } else if (i == 18) {
                                bonusFlags = 4;
                            } else if (i == 19) {
                                bonusFlags = 1;
                            } else if (i == 20) {
                                bonusFlags |= 2;
                            }
                        }
                    } else if (ball.currentZone == zone)
                        ball.currentZone = null;
                }

                Gate gate;
                // An open gate captures the ball. It parks the ball at its exit with zero velocity
                // and holds it for holdTime play units.
                for (int i = 0; i < gates.length; i++)
                    if ((gate = gates[i]).timer > 0 && ball.nextX + ball.radius >= gate.minX && ball.nextX - ball.radius <= gate.maxX && ball.nextY + ball.radius >= gate.minY && ball.nextY - ball.radius <= gate.maxY) {
                        ball.nextX = gate.exitX;
                        ball.nextY = gate.exitY;
                        ball.velocityY = 0;
                        ball.velocityX = 0;
                        ball.currentGate = gate;
                        ball.gateTimer = gate.holdTime;
                        // Gate 6 stays open. It disables bumpers 2 and 3, arms zone 14 to reenable
                        // them, clears the zone 10 and 11 progress and the multiplier, and starts
                        // state 2. The hold countdown pauses until play resumes.
                        if (i == 6) {
                            lamps[46].timer = gate.holdTime;
                            zones[14].cooldown = Integer.MAX_VALUE;
                            bumpers[2].timer = bumpers[3].timer = 0;
                            lamps[33].timer = lamps[34].timer = 0;
                            zones[10].cooldown = zones[11].cooldown = 0;
                            gates[4].timer = gates[5].timer = 0;
                            resetLamps();
                            state = 2;
                            stateTimer = 0;
                            Sound.playCue(2);
                        }
                    }

                // The ball's position changes only here, after collisions and gates have adjusted
                // the target point.
                ball.x = ball.nextX;
                ball.y = ball.nextY;
            }
        } else {
            stateTimer += elapsed;
            if (state == 1 && stateTimer < STATE_DURATIONS[state] - 256) {
                // launch power oscillates back and forth
                int phase = (stateTimer - 2000) % 1501;
                if (phase > 750) phase = 1500 - phase;
                stateParam = (phase << 12) / 750;
            } else if (state == 12 && stateTimer > 500) {
                if (particles == null) {
                    // A new array is all zeros. A zero y speed selects the respawn branch, so
                    // every particle gets random values on the first pass.
                    particles = new int[25][5];
                }
                for (int i = 0; i < particles.length; i++) {
                    particles[i][0] += particles[i][2] * elapsed >> 4;
                    particles[i][1] += particles[i][3] * elapsed >> 4;
                    // A falling particle that passes 4096 is clamped there and sent upward at
                    // -30..-20.
                    if (particles[i][3] > 0 && particles[i][1] > 4096) {
                        particles[i][1] = 4096;
                        particles[i][3] = randomRange(-30, -20);
                    } else if (particles[i][3] == 0) {
                        particles[i][0] = randomRange(0, 4096);
                        particles[i][1] = randomRange(-4096, 0);
                        particles[i][2] = randomRange(-6, 6);
                        particles[i][3] = randomRange(50, 70);
                        particles[i][4] = sparkColors[randomRange(0, sparkColors.length - 1)];
                    }
                }

            } else if (state == 5 && stateTimer - elapsed < 2000 && stateTimer >= 2000) {
                Sound.playCue(4);
            } else if (state == 6 && stateTimer - elapsed < 1200 && stateTimer >= 1200) {
                Sound.playCue(5);
            } else if (state == 8 && stateTimer - elapsed < 1450 && stateTimer >= 1450) {
                Sound.playCue(5);
            } else if (state == 9 && stateTimer - elapsed < 1200 && stateTimer >= 1200) {
                Sound.playCue(4);
            }
            if (stateTimer >= STATE_DURATIONS[state] - 256) {
                if (state == 4) {
                    // When state 4 ends, one draw in five matches stateParam 0 and leads to state
                    // 6. Any other draw leads to state 5. The new state starts at 256, which makes
                    // up for the early switch.
                    if (randomRange(0, 4) != stateParam)
                        state = 5;
                    else
                        state = 6;
                    stateTimer = 256;
                } else if (state == 7) {
                    // When state 7 ends, the 40 draws of 0..39 out of 0..100 lead to state 8. The
                    // rest lead to state 9.
                    if (randomRange(0, 100) < 40)
                        state = 8;
                    else
                        state = 9;
                    stateTimer = 256;
                } else if (state == 9) {
                    // State 9 returns to the launch state. Its timer starts at 2100, so the launch
                    // level begins 100 units into its cycle.
                    state = 1;
                    stateTimer = 2100;
                    nudge(-1);
                    resetBall(true);
                }
                if (stateTimer >= STATE_DURATIONS[state]) {
                    // Flippers are dropped as each state ends, except after state 10.
                    if (state != 10)
                        for (int i = 0; i < bumpers.length; i++)
                            bumpers[i].setState(0);

                    if (state == 1) {
                        state = 0;
                        stateTimer = 0;
                        // Launch strength sits between launchMinPower and launchMaxPower.
                        // stateParam 2048 gives the midpoint and the launch x midway between
                        // launchMinX and launchMaxX.
                        int power = launchMinPower + ((launchMaxPower - launchMinPower) * stateParam >> 12);
                        ball.velocityX = (launchMinX + ((launchMaxX - launchMinX) * stateParam >> 12)) * power >> 12;
                        // The vertical launch speed equals -power. With power limits 4096 and
                        // 12288 and stateParam 1024, power is 6144 and velocityY is -6144.
                        ball.velocityY = -4096 * power >> 12;
                    } else if (state == 2 || state == 3 || state == 10 || state == 11) {
                        state = 0;
                        stateTimer = 0;
                    } else if (state == 5) {
                        successCount++;
                        scoreGain = 5000;
                        // Level 0 needs a lead of one. A first success there scores 5000 + 50000.
                        // enterState has already reset multiplierLevel to 0 by the time the gain
                        // is applied, so the bonus is not multiplied.
                        if (successCount - attemptCount >= WAVE_COUNTS[levelIndex]) {
                            enterState(12, true);
                            scoreGain = 5000 + WAVE_BONUSES[levelIndex];
                            lamps[8 + levelIndex].timer = Integer.MAX_VALUE;
                        } else {
                            // Not enough successes yet: a new ball launches, and the multiplier is
                            // kept.
                            enterState(1, false);
                        }
                    } else if (state == 6) {
                        // State 6 resumes play with the ball below target 13 and the multiplier
                        // cleared.
                        enterState(0, true);
                    } else if (state == 8) {
                        // Does not go through enterState, so zones 0..9 and gates 0..2 keep their
                        // progress. The game ends when failures lead successes by 3, as with 1
                        // success and 4 attempts.
                        attemptCount++;
                        nudge(-1);
                        resetBall(true);
                        lamps[33].timer = lamps[34].timer = 0;
                        lamps[27].timer = lamps[28].timer = 0;
                        zones[10].cooldown = zones[11].cooldown = 0;
                        gates[3].timer = gates[4].timer = gates[5].timer = 0;
                        lamps[43].timer = lamps[44].timer = lamps[45].timer = 0;
                        resetLamps();
                        if (attemptCount - successCount < 3) {
                            state = 1;
                            Sound.playCue(2);
                        } else {
                            state = 13;
                            Sound.playCue(3);
                        }
                        stateTimer = 0;
                    } else if (state == 12) {
                        // The same level repeats unless the threshold lamp for the next level is
                        // lit. From level 0 that is lamp 4, which means a score of at least
                        // 500000.
                        enterState(1, true);
                        attemptCount = 0;
                        successCount = 0;
                        if (levelIndex < WAVE_COUNTS.length - 1 && lamps[3 + levelIndex + 1].timer > 0) {
                            levelIndex++;
                        }
                    }
                }
            }
        }

        if (!tilted) {
            int previousScore = score;
            // Any gain from this frame, including a level bonus, is lost while tilted.
            score += scoreGain * STEP_SCALES[multiplierLevel] >> 12;
            if (score > 999999999) {
                score = 999999999;
            }
            // Lamps for thresholds already reached are lit again every frame. State 11 starts only
            // if this frame's gain crossed a threshold while state is still 0. If several are
            // crossed at once, stateParam ends as the highest index.
            for (int i = 0; i < SCORE_THRESHOLDS.length; i++) {
                if (score >= SCORE_THRESHOLDS[i]) {
                    lamps[3 + i].timer = Integer.MAX_VALUE;
                }
                if (state == 0 && previousScore < SCORE_THRESHOLDS[i] && score >= SCORE_THRESHOLDS[i]) {
                    state = 11;
                    stateTimer = 0;
                    stateParam = i;
                }
            }
        }
    }

    // Keeps the hit nearest to the ball's start point, nudged 64 units off the wall along its normal.
    private void collideWall(Ball ball, Wall wall) {
        long distSq;
        // The squared distance is computed in long so large coordinate differences do not
        // overflow. Because the comparison is strict, the wall tested first keeps a tie.
        if (segmentsIntersect(ball.x, ball.y, ball.nextX, ball.nextY, wall.x1, wall.y1, wall.x2, wall.y2, hitPoint) && (distSq = (long) (hitPoint[0] - ball.x) * (hitPoint[0] - ball.x) + (long) (hitPoint[1] - ball.y) * (hitPoint[1] - ball.y)) < nearestDistSq) {
            nearestWall = wall;
            nearestX = hitPoint[0];
            // An axis with a zero normal component is left on the hit line. A normal of (-4096, 0)
            // moves x 64 units toward negative x.
            if (wall.normalX > 0)
                nearestX += 64L;
            else if (wall.normalX < 0)
                nearestX -= 64L;
            nearestY = hitPoint[1];
            if (wall.normalY > 0)
                nearestY += 64L;
            else if (wall.normalY < 0)
                nearestY -= 64L;
            nearestDistSq = distSq;
        }
    }

    // Returns true when the ball only slides along the wall instead of bouncing off it.
    private boolean bounce(Ball ball, int nx, int ny, int restitution, boolean hard) {
        // speed is the velocity length in the same fixed point. For velocity (12288, 16384), the
        // squares sum >> 12 is 102400, and sqrtFixed(102400, 12) returns 20480.
        int speed = (int) sqrtFixed(ball.velocityX * ball.velocityX + ball.velocityY * ball.velocityY >> 12, 12);
        int dirX = 0;
        int dirY = 0;
        if (speed > 0) {
            dirX = (ball.velocityX << 12) / speed;
            dirY = (ball.velocityY << 12) / speed;
        }
        // With hard false, a glancing hit slides: the normal part of the velocity is removed. A
        // hit counts as glancing when the direction's dot product with the normal is at least
        // -2048, that is, more than 60 degrees from head-on. It also slides when restitution is
        // not positive. The reflection below assumes the normal has length 4096.
        if (!hard && (dirX * nx + dirY * ny >> 12 >= -2048 || restitution <= 0)) {
            int dot = ball.velocityX * nx + ball.velocityY * ny >> 12;
            ball.velocityX -= nx * dot >> 12;
            ball.velocityY -= ny * dot >> 12;
            // On a sloped surface whose normal has negative y, an x velocity with the same sign as
            // nx is scaled by 5000/4096. One with the opposite sign is scaled by 4000/4096.
            if (ny < 0 && nx != 0) {
                if ((nx ^ ball.velocityX) >= 0)
                    ball.velocityX = ball.velocityX * 5000 >> 12;
                else
                    ball.velocityX = ball.velocityX * 4000 >> 12;
            }
            return true;
        }
        // Shifting by 11 instead of 12 doubles the dot product, giving the mirror reflection.
        // Velocity (0, 4096) against normal (0, -4096) becomes (0, -4096) before restitution is
        // applied.
        int doubleDot = ball.velocityX * nx + ball.velocityY * ny >> 11;
        ball.velocityX -= nx * doubleDot >> 12;
        ball.velocityY -= ny * doubleDot >> 12;
        ball.velocityX = ball.velocityX * restitution >> 12;
        ball.velocityY = ball.velocityY * restitution >> 12;
        return false;
    }

    /**
     * Tests whether segment (x1,y1)-(x2,y2) meets (x3,y3)-(x4,y4), endpoints included. On success
     * it writes the rounded meeting point into hitPoint. A bounding-box check rejects most pairs
     * before any multiplication.
     */
    public static final boolean segmentsIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int hitPoint[]) {
        long dx1 = x2 - x1;
        long dx2 = x3 - x4;
        int minX = x1;
        int maxX = x2;
        if (dx1 < 0L) {
            minX = x2;
            maxX = x1;
        }
        if (dx2 > 0L) {
            if (minX > x3 || maxX < x4) return false;
        } else if (minX > x4 || maxX < x3) return false;
        long dy1 = y2 - y1;
        long dy2 = y3 - y4;
        int minY = y1;
        int maxY = y2;
        if (dy1 < 0L) {
            minY = y2;
            maxY = y1;
        }
        if (dy2 > 0L) {
            if (minY > y3 || maxY < y4) return false;
        } else if (minY > y4 || maxY < y3) return false;
        long denominator;
        // Parallel segments, including overlapping collinear ones, give a zero denominator and are
        // reported as not meeting.
        if ((denominator = dy1 * dx2 - dx1 * dy2) != 0L) {
            long offsetX = x1 - x3;
            long offsetY = y1 - y3;
            // t and u are the positions along each segment, scaled by the denominator. Both must
            // lie between 0 and the denominator, whichever sign it has.
            long t = dy2 * offsetX - dx2 * offsetY;
            if (denominator > 0L) {
                if (t < 0L || t > denominator) return false;
            } else if (t > 0L || t < denominator) return false;
            long u = dx1 * offsetY - dy1 * offsetX;
            if (denominator > 0L) {
                if (u < 0L || u > denominator) return false;
            } else if (u > 0L || u < denominator) return false;
            // rounded division for the intersection point
            long stepX;
            // Half the denominator, with the quotient's sign, is added before the truncating
            // division, so halves round away from zero. For (0,0)-(10,0) against (5,-5)-(5,5), the
            // denominator is 100 and t is 50, so x becomes (500 + 50) / 100 = 5.
            long roundX = ((stepX = t * dx1) ^ denominator) >= 0L ? denominator : -denominator;
            hitPoint[0] = (int) (x1 + (stepX + (roundX >> 1)) / denominator);
            long stepY;
            long roundY = ((stepY = t * dy1) ^ denominator) >= 0L ? denominator : -denominator;
            hitPoint[1] = (int) (y1 + (stepY + (roundY >> 1)) / denominator);
            return true;
        } else {
            return false;
        }
    }

    // Newton's method square root of a fixed-point value with the given fraction bits.
    public static final long sqrtFixed(long value, int shift) {
        // Values of zero or below come back unchanged.
        if (value > 0L) {
            long scaled = value << shift;
            // Each pass is a Newton step toward the square root of value << shift, starting from
            // value itself. The loop always runs 10 steps.
            for (int iteration = 0; iteration < 10; iteration++)
                value = value + scaled / value >> 1;

        }
        return value;
    }

    /**
     * Returns min..max inclusive. For -30..-20 the range is 11, so the offset runs 0..10.
     */
    public static final int randomRange(int min, int max) {
        int offset;
        // Java's remainder keeps the sign of nextInt, so a negative offset is flipped to bring it
        // into range.
        if ((offset = random.nextInt() % (max - min + 1)) < 0)
            offset = -offset;
        return offset + min;
    }
}
