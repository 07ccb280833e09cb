/*
 * Simulates and draws one car in a lap race, either the human-driven car or a computer opponent.
 * update routes each frame to updatePlayer, which turns the accel, brake and steer flags in Race
 * into speed, power levels, lateral drift and lap bookkeeping. Otherwise it routes to updateAi,
 * which sets target speeds and lanes per track segment and adds a distance bias relative to
 * racers[5]. Both advance wrapPos and worldX by the frame's distance and resolve at most one bump
 * per frame. draw projects the car, picks a sprite frame, emits particles and marks the minimap.
 * Several static fields are shared by all instances, and the constructor resets some of them.
 */
import javax.microedition.lcdui.Graphics;

public final class Racer {

    /**
     * Number of sprite distance steps. It matches the 12 entries of columnCounts and frameOffsets,
     * and draw clamps its step index to 0..levelCount - 1.
     */
    public static int levelCount = 12;
    public byte variant;
    /**
     * For each distance step, how many heading columns of sprite frames exist: 2 for the first
     * eight steps and 1 for the rest.
     */
    public static int[] columnCounts = {2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1};
    /**
     * First frame of each distance step. Each entry is the previous one plus the previous
     * columnCounts entry, so the frames of all steps lie back to back.
     */
    public static int[] frameOffsets = {0, 2, 4, 6, 8, 10, 12, 14, 15, 16, 17, 18};
    /**
     * Shared by all racers. While it is 0 the player runs the launch logic in updatePlayer and
     * accel or brake presses leave targetLevel alone; any other value turns on manual level
     * changes.
     */
    public static int playState;

    /**
     * Places a racer at lap position x and lateral offset y and derives its segment state from
     * Race.segments and Race.pathPoints, so those tables must be filled first. In a segment row,
     * column 2 is the start, column 0 the length and column 5 is zero on straights. The path-point
     * scan has no upper bound, so x must lie below the position of some later path point.
     */
    public Racer(boolean human, int lane, int x, int y, int variant) {
        this.human = human;
        this.lane = lane;
        wrapPos = x;
        worldX = x;
        yOffset = y;
        targetY = y;
        cornerY = y;
        targetLatched = false;
        this.variant = (byte) variant;
        trackIndex = 0;
        segIndex = 0;
        grounded = true;
        // maxLevel and maxSpeed are static, so every construction sets them again: 7 levels and a
        // top speed of powerThresholds[6], which is 2400.
        maxLevel = powerAccels.length;
        speedBias = 0;
        speedBiasTarget = 0;
        targetSet = false;
        speed = 0;
        targetSpeed = 0;
        targetLevel = 0;
        powerLevel = 0;
        maxSpeed = powerThresholds[maxLevel - 1];
        // Starts at -1 because entering segment 0 increments it, so the first crossing of the
        // start line makes it 0.
        lap = -1;
        // 5 means ahead of nobody. updatePlayer lowers it by one for each car this one is ahead
        // of.
        placeRank = 5;
        String.valueOf(placeRank + 1);
        // Finds the segment that holds x: the first one whose start plus length exceeds x, or the
        // last one if none does. Example: starts 0, 5000 and 9000 with lengths 5000, 4000 and 6000
        // and x of 7000 stop at index 1, which gives segDist 2000.
        while (trackIndex < Race.segments.length - 1) {
            if (x < Race.segments[trackIndex][2] + Race.segments[trackIndex][0]) {
                break;
            }
            trackIndex++;
        }
        segDist = x - Race.segments[trackIndex][2];
        flatSection = Race.segments[trackIndex][5] == 0;
        nextTrackIndex = (trackIndex + 1) % Race.segments.length;
        // Column 0 of a path-point row is a lap position. The last row closes the loop, which is
        // why the next index wraps at pathPoints.length - 1.
        while (x >= Race.pathPoints[segIndex + 1][0]) {
            segIndex++;
        }
        nextSegIndex = (segIndex + 1) % (Race.pathPoints.length - 1);
        // The player copies the segment's column 3 into Race.cameraSeg. Opponents instead start
        // with targetSpeed at the top speed.
        if (human) {
            Race.cameraSeg = Race.segments[trackIndex][3];
        } else {
            targetSpeed = maxSpeed;
        }
        // Static lateral limits, checked only by updatePlayer. Entering a segment with a flag set
        // in column 6 widens one of them to 6000.
        lowerBound = -4500;
        upperBound = 4500;
        playState = 0;
        boostReady = false;
        firstPress = true;
        // -1 tells draw to project the player once and keep that screen row from then on.
        if (this.human) {
            playerScreenY = -1;
        }
        readyToLaunch = true;
        // The jitter falls in 0..bonusTable[lane]. Lane 3, for example, gives 0..2, which lowers
        // baseRate by up to 2 and raises straightRate by the same amount.
        int jitter = Math.abs(GameCanvas.random.nextInt()) % (bonusTable[this.lane] + 1);
        baseRate = secondaryRatings[GameSettings.selectedIndex] - jitter;
        // This uses laneLevel[lane] as the bonus index, while the jitter range uses the lane
        // itself. With a bonus of 8 and a jitter of 3, straightRate = trackRating - 5.
        straightRate = trackRatings[GameSettings.selectedIndex] - (bonusTable[GameSettings.laneLevel[this.lane]] - jitter);
    }
    /**
     * Acceleration per frame tick for each power level. Index 0 gives none, so a car at rest needs
     * the level logic to move it to level 1 before it can gain speed.
     */
    public static final int[] powerAccels = {0, 9, 24, 21, 16, 12, 8};
    /**
     * Index into powerAccels and powerThresholds. updatePlayer moves it one step when speed
     * crosses a cap.
     */
    public int powerLevel;
    /**
     * Level the player is aiming for. The key handling in updatePlayer never leaves it at 1, so
     * presses jump between 0 and 2.
     */
    public int targetLevel;
    public static int maxLevel;
    /**
     * Opponent speed rating in percent, used when the next segment curves. straightRate is used
     * when the next segment is straight.
     */
    public int baseRate;
    public int straightRate;
    /**
     * Added to an opponent's distance each frame but never to its speed. It eases toward
     * speedBiasTarget by 2 per tick.
     */
    public int speedBias;
    public int speedBiasTarget;
    public static int lowerBound;
    public static int upperBound;
    public int rollAngle;
    public boolean human;
    public int lane;
    /**
     * Position within the current lap, from 0 to trackLength - 1. worldX is the same travel
     * without wrapping, and it is used for placing and collisions.
     */
    public int wrapPos;
    /**
     * Signed lateral offset. The player is clamped to ±5625 and opponents to ±3700.
     */
    public int yOffset;
    public int speed;
    public int targetSpeed;
    public boolean targetSet;
    /**
     * Speed cap for each power level. The last entry is the top speed.
     */
    public static final int[] powerThresholds = {0, 250, 600, 1100, 1600, 2100, 2400};
    public static int maxSpeed;
    /**
     * Lateral position an opponent steers toward at 100 per tick.
     */
    public int targetY;
    public int acceleration;
    public int roll;
    public boolean readyToLaunch;
    public int distance;
    public int scale;
    public int worldX;
    public static boolean boostReady;
    public static boolean firstPress;
    /**
     * Side, ±2700, that an opponent moves to before the next curve. It is set from the sign of the
     * next segment's column 5.
     */
    public int cornerY;
    /**
     * True once targetY has been set to cornerY in this segment, which stops random lane picks
     * until the next segment.
     */
    public boolean targetLatched;
    public boolean grounded;
    /**
     * Bounce velocity. It is 0 while grounded, and jumpAccel always has the opposite sign while a
     * bounce runs.
     */
    public int jumpVel;
    public int prevJumpVel;
    public int jumpAccel;
    public int segIndex;
    public int nextSegIndex;
    public int trackIndex;
    public int nextTrackIndex;
    public int segDist;
    public boolean flatSection;
    /**
     * Percent ratings indexed by GameSettings.selectedIndex: this one is for straights, and
     * secondaryRatings is for curves. Both tables have 14 entries.
     */
    public static final int[] trackRatings = {99, 99, 97, 99, 99, 101, 101, 101, 101, 101, 101, 101, 101, 101};
    public static final int[] secondaryRatings = {96, 96, 96, 94, 95, 96, 96, 96, 96, 96, 96, 96, 96, 96};
    /**
     * Indexed both by lane (the jitter range) and by GameSettings.laneLevel (the bonus) in the
     * constructor.
     */
    public static final int[] bonusTable = {0, 0, 0, 2, 2, 2, 8, 8, 8, 12, 12, 12, 15, 15};
    /**
     * Target-speed percent for each absolute curve value in column 5, so that value must stay
     * within 0..7.
     */
    public static final int[] speedScales = {100, 95, 90, 82, 75, 70, 65, 58};
    public int lap;
    public int placeRank;
    /**
     * Draw calls left before the next off-road jolt of the player's sprite can happen.
     */
    public int stunTicks = 0;
    public boolean offRoad;
    public boolean slipping;

    static {
        int[] speeds = {50, 55, 60, 65, 70};
    }

    /**
     * Screen row the player sprite stays on after its first projection.
     */
    public static int playerScreenY;
    /**
     * Scratch values shared by all instances. Each racer's projection in draw overwrites the
     * previous one.
     */
    public static int[] screenPos;
    public static int[] screenCoords;

    /**
     * Opponents stop updating in raceState 2. The player still reads level keys in that state
     * before returning.
     */
    public final void update() {
        if (human) {
            updatePlayer();
        } else if (Race.raceState != 2) {
            updateAi();
        }
    }

    /**
     * Per-frame player step. Its order matters, because each stage reads what the earlier ones
     * set: input, choice of acceleration, off-road penalty, steering, speed and level, distance,
     * lateral move, track progress, place, then collision.
     */
    private void updatePlayer() {
        if (playState != 0) {
            // Each press moves targetLevel one step and is consumed by clearing the flag, so a
            // held key does not repeat. From 0 the level goes straight to 2, and from 2 down it
            // drops straight to 0.
            if (Race.accelPressed) {
                if (targetLevel < maxLevel - 1) {
                    targetLevel++;
                    if (targetLevel == 1) {
                        targetLevel++;
                    }
                    targetSpeed = powerThresholds[targetLevel];
                }
                // Only the first accel press counts, and only if it comes in raceState 2 more than
                // 2000 ms after Race.startTime. boostReady then makes the next level rise skip one
                // level.
                if (firstPress && Race.raceState == 2 && Race.gameTime - Race.startTime > 2000L) {
                    boostReady = true;
                }
                firstPress = false;
                Race.accelPressed = false;
            } else if (Race.brakePressed) {
                if (targetLevel > 0) {
                    targetLevel--;
                    if (targetLevel == 1) {
                        targetLevel--;
                    }
                    targetSpeed = powerThresholds[targetLevel];
                }
                Race.brakePressed = false;
            }
        }
        // In raceState 2 the player does not move.
        if (Race.raceState == 2) {
            return;
        }
        slipping = false;
        // Launch mode. In raceState 1 without braking, a ready car accelerates toward the top
        // level, and a car that is not ready holds its speed until accel is pressed. Braking above
        // level 0, or any other race state, decelerates by 30 per tick and marks slipping while
        // the car moves.
        if (playState == 0) {
            if ((!Race.brakePressed || powerLevel <= 0) && Race.raceState == 1) {
                if (readyToLaunch) {
                    acceleration = powerAccels[powerLevel];
                    targetLevel = maxLevel - 1;
                    targetSpeed = powerThresholds[targetLevel];
                } else {
                    acceleration = 0;
                    targetSpeed = speed;
                    if (Race.accelPressed) {
                        readyToLaunch = true;
                    }
                }
            } else {
                readyToLaunch = false;
                acceleration = -30;
                if (speed > 0) {
                    slipping = true;
                }
            }
        } else if (speed < targetSpeed) {
            acceleration = powerAccels[powerLevel];
        } else if (speed > targetSpeed) {
            acceleration = -30;
            slipping = true;
        } else {
            acceleration = 0;
        }
        // Accelerating in level 1 also produces smoke.
        if (powerLevel == 1 && acceleration > 0) {
            slipping = true;
        }
        // Off-road means within 250 of either lateral bound. Above speed 500 this replaces the
        // chosen acceleration with -50, so the car slows even while accelerating off-road.
        if (yOffset + 250 > upperBound || yOffset - 250 < lowerBound) {
            if (speed > 500) {
                acceleration = -50;
            }
            offRoad = true;
            if (speed > 0) {
                GameCanvas.vibrate();
            }
        } else {
            offRoad = false;
        }
        // Steering works only at speed. A key adds 16 per frame in its direction, and a roll still
        // pointing the other way also loses a fifth, so reversing is quicker. With no key and no
        // brake the roll decays by a fifth per frame, and integer division stops the decay once
        // |roll| is below 5: 16, 13, 11, 9, 8, 7, 6, 5, 4.
        if (speed > 0) {
            if (Race.leftPressed) {
                roll -= 16;
                if (roll > 0) {
                    roll -= roll / 5;
                }
                if (roll < -280) {
                    roll = -280;
                }
            } else if (Race.rightPressed) {
                roll += 16;
                if (roll < 0) {
                    roll += -(roll / 5);
                }
                if (roll > 280) {
                    roll = 280;
                }
            } else if (!Race.brakePressed) {
                if (roll > 0) {
                    roll -= roll / 5;
                    if (roll < 0) {
                        roll = 0;
                    }
                } else if (roll < 0) {
                    roll += -(roll / 5);
                    if (roll > 0) {
                        roll = 0;
                    }
                }
            }
        }
        // The distance below uses the speed from before this frame's change.
        int prevSpeed = speed;
        speed += acceleration * Main.ms_iFrameTicks;
        if (speed < 0) {
            speed = 0;
        }
        // Passing the current cap, or sitting at level 0 with a target above 0, raises the level
        // by one, or by two if boostReady is set. If the level already equals the target, speed is
        // held at the cap instead. Falling below the previous cap lowers the level, and if that
        // reaches the target, speed is raised to that level's cap. Example: level 3, target 2 and
        // speed 590 drop to level 2, and speed becomes 600.
        if (speed > powerThresholds[powerLevel] || powerLevel == 0 && targetLevel > 0) {
            if (powerLevel == targetLevel) {
                speed = powerThresholds[powerLevel];
            } else {
                powerLevel++;
                if (boostReady) {
                    powerLevel++;
                    boostReady = false;
                }
            }
        } else if (powerLevel == 0) {
            if (speed < 0) {
                speed = 0;
            }
        } else if (speed < powerThresholds[powerLevel - 1]) {
            powerLevel--;
            if (powerLevel == targetLevel) {
                speed = powerThresholds[powerLevel];
            }
        } else if (speed < 0) {
            speed = 0;
        }
        // Distance follows the kinematic step v*t + a*t²/2. With prevSpeed 600, speedBias 0, 2 ticks
        // and acceleration 9, that is 1200 + 18 = 1218.
        distance = (prevSpeed + speedBias) * Main.ms_iFrameTicks + (acceleration * (Main.ms_iFrameTicks * Main.ms_iFrameTicks) >> 1);
        if (distance < 0) {
            distance = 0;
        }
        // Adds the distance covered in the first 10 seconds after Race.raceStart to a total kept
        // in GameCanvas.
        if (Race.raceState == 1 && Race.gameTime - Race.raceStart < 10000L) {
            GameCanvas.raceStartDistance += distance;
        }
        // Weight out of 256 for the steering step below. Under speed 256 it equals speed. Up to
        // 856, or on a flatSection, it is 256. Faster than that it shrinks by 22/128 per unit: at
        // speed 1600 it is 256 - (744 * 22 >> 7) = 129.
        if (speed < 256) {
            scale = speed * 256 / 256;
        } else if (flatSection || speed <= 856) {
            scale = 256;
        } else {
            scale = 256 - ((speed - 856) * 22 >> 7);
        }
        // The bounce ends when the velocity reaches zero or changes sign. Example: -75 with +15 at
        // one tick per frame goes -60, -45, -30, -15, 0 and lands on the fifth frame.
        prevJumpVel = jumpVel;
        if (jumpVel != 0) {
            jumpVel += jumpAccel * Main.ms_iFrameTicks;
            if (jumpVel * jumpAccel >= 0) {
                jumpVel = 0;
                jumpAccel = 0;
                grounded = true;
            }
        }
        // The lateral step is the bounce displacement plus roll times ticks, weighted by
        // scale/256. At scale 129, roll 280 and 1 tick the roll part is 141.
        int rollStep = roll * Main.ms_iFrameTicks;
        int jumpStep = prevJumpVel * Main.ms_iFrameTicks + (jumpAccel * (Main.ms_iFrameTicks * Main.ms_iFrameTicks) >> 1);
        yOffset += jumpStep + (rollStep * scale >> 8);
        // On a segment whose column 1 is non-zero, the car is pushed sideways by 4 × distance ×
        // sinTable[angle] / sinTable[angle + 128]. This reads Race.playerSeg, not trackIndex. The
        // push is applied twice more unless the player steers left on negative curves or right on
        // positive ones, so steering the matching way cuts it to a third.
        if (Race.segments[Race.playerSeg][1] != 0) {
            // Adding 512 maps negative column values into 0..511 for the table lookup.
            int angle = (Race.segments[Race.playerSeg][5] + 512) % 512;
            yOffset -= (int) (4L * ((long) distance * Race.sinTable[angle] / Race.sinTable[angle + 128]));
            if (Race.segments[Race.playerSeg][5] < 0 && !Race.leftPressed) {
                yOffset -= (int) (4L * ((long) distance * Race.sinTable[angle] / Race.sinTable[angle + 128]) * 2L);
            }
            if (Race.segments[Race.playerSeg][5] > 0 && !Race.rightPressed) {
                yOffset -= (int) (4L * ((long) distance * Race.sinTable[angle] / Race.sinTable[angle + 128]) * 2L);
            }
        }
        // This clamp is wider than the road bounds, so the car can run off-road out to this limit.
        if (yOffset > 5625) {
            yOffset = 5625;
        } else if (yOffset < -5625) {
            yOffset = -5625;
        }
        // segIndex advances by at most one path point per frame.
        wrapPos = (wrapPos + distance) % Race.trackLength;
        worldX += distance;
        if (wrapPos >= Race.pathPoints[segIndex + 1][0]) {
            segIndex = nextSegIndex;
            nextSegIndex = (segIndex + 1) % (Race.pathPoints.length - 1);
        }
        // Segments are crossed in a loop, so one long step can pass several of them. Each new
        // segment resets flatSection and the bounds: bit 2 of column 6 widens the lower bound and
        // bit 1 the upper bound to 6000.
        segDist += distance;
        while (segDist >= Race.segments[trackIndex][0]) {
            segDist -= Race.segments[trackIndex][0];
            trackIndex = nextTrackIndex;
            nextTrackIndex = (trackIndex + 1) % Race.segments.length;
            flatSection = Math.abs(Race.segments[trackIndex][5]) <= 1;
            lowerBound = (Race.segments[trackIndex][6] & 2) != 0 ? -6000 : -4500;
            upperBound = (Race.segments[trackIndex][6] & 1) != 0 ? 6000 : 4500;
            // Segment 0 means the car crossed the lap line. lapStamp is set from lap 1 on, so not
            // on the first crossing, which starts lap 0.
            if (trackIndex == 0) {
                lap++;
                nextSegIndex = 0;
                segIndex = 0;
                if (lap >= 1) {
                    Race.lapStamp = Race.gameTime;
                }
                // In Game.mode 2, a lap faster than the stored best for selectedIndex replaces it,
                // and its text shows for 4000 ms. A lapStart of -1 means no lap has been timed
                // yet, so that crossing only starts timing.
                if (Game.mode == 2) {
                    if (Race.lapStart != -1L && Race.gameTime - Race.lapStart < GameSettings.bestTimes[GameSettings.selectedIndex]) {
                        Race.formatTime(Race.gameTime - Race.lapStart, Race.timeBuf);
                        Race.lapTimeText = new String(Race.timeBuf);
                        GameSettings.bestTimes[GameSettings.selectedIndex] = (int) (Race.gameTime - Race.lapStart);
                        Race.nameUntil = Race.gameTime + 4000L;
                    }
                    Race.lapStart = Race.gameTime;
                }
                // The player finishes after totalLaps crossings, or at the next lap line once any
                // racer has finished, because checkpoint counts finishers. Its finishOrder slot is
                // its finishing position, and splitTimes for that position gives the time credited
                // to its lane.
                if (lap == Race.totalLaps || Race.checkpoint != 0) {
                    Race.raceState = 3;
                    Main.ms_iAutopauseAvailable = false;
                    GameCanvas.playSound(2, 1);
                    Race.hideView = false;
                    GameSettings.finishOrder[Race.checkpoint] = lane;
                    GameSettings.finishTimes[lane] = GameSettings.splitTimes[Race.checkpoint];
                    GameSettings.totalTimes[lane] += GameSettings.finishTimes[lane];
                    Race.checkpoint++;
                    Race.finishStamp = Race.gameTime;
                    // finishTime leaves out startOffset as well as the time before raceStart.
                    Race.finishTime = Race.gameTime - Race.raceStart - Race.startOffset;
                    Race.formatTime(Race.finishTime, Race.timeBuf);
                    Race.finishText = new String(Race.timeBuf);
                    // Inserts finishTime into the five-entry table for selectedIndex, keeps it
                    // ascending and drops the last entry. Example: {10, 20, 30, 40, 50} with 25
                    // gives insertAt 2 and {10, 20, 25, 30, 40}. A time not below 50 leaves
                    // insertAt at 5 and changes nothing.
                    if (Game.mode == 2) {
                        GameSettings.insertAt = 5;
                        while (GameSettings.insertAt > 0 && Race.finishTime < GameSettings.topTimes[GameSettings.selectedIndex][GameSettings.insertAt - 1]) {
                            GameSettings.insertAt--;
                        }
                        if (GameSettings.insertAt < 5) {
                            for (int k = 3; k >= GameSettings.insertAt; k--) {
                                GameSettings.topTimes[GameSettings.selectedIndex][k + 1] = GameSettings.topTimes[GameSettings.selectedIndex][k];
                            }
                            GameSettings.topTimes[GameSettings.selectedIndex][GameSettings.insertAt] = (int) Race.finishTime;
                        }
                    }
                } else {
                    String.valueOf(lap + 1);
                    // Sound 3 marks every lap change after the first; lap 0 starts silently.
                    if (lap > 0) {
                        GameCanvas.playSound(3, 1);
                    }
                }
            }
            // Runs for every segment entered while laps remain, not only at lap lines.
            if (lap < Race.totalLaps) {
                Race.onLapChange();
            }
        }
        // Place is 5 minus the number of the first racerCount - 1 racers that this car leads by
        // worldX. Race.placeChangeStamp is updated only when the place changes.
        int oldPlace = placeRank;
        placeRank = 5;
        for (int k = 0; k < Race.racerCount - 1; k++) {
            if (worldX > Race.racers[k].worldX) {
                placeRank--;
            }
        }
        if (oldPlace != placeRank) {
            String.valueOf(placeRank + 1);
            Race.placeChangeStamp = Race.gameTime;
        }
        // Collisions are checked only in raceState 1, and lane serves to skip this car itself.
        // Cars are boxes 2300 long and 1600 wide around worldX and yOffset. The second test
        // catches a car that started the frame behind this one and ended it fully ahead because it
        // moved further.
        for (int k = 0; k < Race.racerCount; k++) {
            Racer other;
            if (Race.raceState == 1 && (other = Race.racers[k]).lane != lane && (worldX - 1150 < other.worldX + 1150 && worldX + 1150 > other.worldX - 1150 || worldX - 1150 > other.worldX + 1150 - other.distance && worldX + 1150 < other.worldX - 1150 && distance < other.distance) && yOffset - 800 < other.yOffset + 800 && yOffset + 800 > other.yOffset - 800) {
                // If the other car ended ahead after passing through, or it started this frame
                // behind this car, it is put back directly behind: after the shift its worldX is
                // worldX - 2300. Its wrapPos and segDist move with it, stepping back at most one
                // segment.
                if (worldX + 1150 < other.worldX - 1150 || worldX - (other.worldX - other.distance) >= 0 && worldX - distance > other.worldX - other.distance) {
                    int shift = other.worldX - worldX + 2300;
                    other.worldX -= shift;
                    other.wrapPos -= shift;
                    if (other.wrapPos < 0) {
                        other.wrapPos += Race.trackLength;
                    }
                    other.segDist -= shift;
                    if (other.segDist < 0) {
                        other.trackIndex = (other.trackIndex + (Race.segments.length - 1)) % Race.segments.length;
                        other.nextTrackIndex = (other.trackIndex + 1) % Race.segments.length;
                        other.segDist = other.wrapPos - Race.segments[other.trackIndex][2];
                    }
                }
                if (Race.raceState == 1) {
                    GameCanvas.playSound(4, 1);
                    GameCanvas.vibrate();
                }
                // Only a car more than 1150 ahead passes the loss on to the other. The other car
                // loses half the speed gap if it was over 1000 faster, else 150; otherwise this
                // car loses 300. Example: other at 2000 and this car at 800 is a gap of 1200, so
                // the other drops to 1400.
                if (worldX > other.worldX + 1150) {
                    other.speed -= other.speed - speed > 1000 ? (other.speed - speed) / 2 : 150;
                    if (other.speed < 0) {
                        other.speed = 0;
                    }
                } else {
                    speed -= 300;
                    if (speed < 0) {
                        speed = 0;
                    }
                }
                // The car with the smaller yOffset gets velocity -75 and the other +75, each with
                // a 15 per tick pull back. Only this car is marked airborne. Returning here limits
                // the player to one collision per frame.
                grounded = false;
                if (yOffset < other.yOffset) {
                    jumpVel = -75;
                    jumpAccel = 15;
                } else {
                    jumpVel = 75;
                    jumpAccel = -15;
                }
                other.jumpVel = -jumpVel;
                other.jumpAccel = -jumpAccel;
                return;
            }
        }
    }

    /**
     * Per-frame opponent step: level and acceleration, speed bias, lateral steering that the
     * player can block, bounce, track progress, per-segment speed and lane targets, rollAngle,
     * then bumps with other opponents.
     */
    private void updateAi() {
        // Levels move one step either way before acceleration is chosen, and again after speed
        // changes.
        if (powerLevel < powerThresholds.length - 1 && speed > powerThresholds[powerLevel]) {
            powerLevel++;
        } else if (powerLevel > 0 && speed <= powerThresholds[powerLevel - 1]) {
            powerLevel--;
        }
        // After the last lap the car coasts down at -15 per tick. Lower lanes accelerate harder:
        // powerAccels + 4 - lane gives lane 0 a bonus of 4 and lane 4 none.
        if (lap >= Race.totalLaps) {
            acceleration = -15;
        } else if (speed < targetSpeed) {
            acceleration = powerAccels[powerLevel] + 4 - lane;
        } else if (speed > targetSpeed) {
            acceleration = -30;
        } else {
            acceleration = 0;
        }
        int prevSpeed = speed;
        speed += acceleration * Main.ms_iFrameTicks;
        if (speed < 0) {
            speed = 0;
        }
        // Applies only while laps remain. A stopped car with a target above 0 also gains a level.
        // Level 1 is skipped, and this block never drops below level 2.
        if (lap < Race.totalLaps) {
            if ((speed > powerThresholds[powerLevel] && powerLevel < maxLevel - 1) || (speed == 0 && targetSpeed > 0)) {
                powerLevel++;
                if (powerLevel == 1) {
                    powerLevel++;
                }
            } else if (powerLevel > 2 && speed < powerThresholds[powerLevel - 1]) {
                powerLevel--;
            }
        }
        // Rubber-banding: racers far behind the player (more than 102400) or ahead of the player
        // get a negative speedBias, which reduces their distance each frame.
        if (Race.racers[5].worldX - worldX > 102400) {
            speedBiasTarget = -160;
        } else if (worldX > Race.racers[5].worldX) {
            speedBiasTarget = -120;
        } else if (worldX - Race.racers[5].worldX < 102400) {
            speedBiasTarget = 0;
        } else {
            speedBiasTarget = 60;
        }
        // Moves speedBias toward its target by 2 per tick without overshooting. At one tick per
        // frame, going from 0 to -160 takes 80 frames.
        if (speedBias < speedBiasTarget) {
            speedBias += 2 * Main.ms_iFrameTicks;
            if (speedBias > speedBiasTarget) {
                speedBias = speedBiasTarget;
            }
        } else if (speedBias > speedBiasTarget) {
            speedBias -= 2 * Main.ms_iFrameTicks;
            if (speedBias < speedBiasTarget) {
                speedBias = speedBiasTarget;
            }
        }
        distance = (prevSpeed + speedBias) * Main.ms_iFrameTicks + (acceleration * (Main.ms_iFrameTicks * Main.ms_iFrameTicks) >> 1);
        if (distance < 0) {
            distance = 0;
        }
        // Lateral steering happens only on the ground, in motion and away from targetY.
        if (grounded && speed > 0 && yOffset != targetY) {
            int ri;
            // The search covers only the racer at index racerCount - 1, the player. It looks for a
            // blocker near this racer that lies between it and cornerY. If one is found, the
            // lateral move is cancelled by setting targetY to the current position.
            for (ri = Race.racerCount - 1; ri < Race.racerCount && (ri == lane || Math.abs(worldX - (Race.racers[ri].worldX + (ri < lane ? 0 : Race.racers[ri].distance))) >= (ri < Race.racerCount - 1 ? 1024 : 8192) || ((yOffset - Race.racers[ri].yOffset) * (cornerY - yOffset) >= 0)); ri++) {
            }
            // With no blocker the car moves 100 per tick toward targetY, clamped to ±3700 and
            // never past targetY. Example: yOffset 0, targetY 150 and 2 ticks give 200, which is
            // cut to 150.
            if (ri == Race.racerCount) {
                if (yOffset < targetY) {
                    yOffset += 100 * Main.ms_iFrameTicks;
                    if (yOffset > 3700) {
                        yOffset = 3700;
                    }
                    if (yOffset - targetY > 0) {
                        yOffset = targetY;
                    }
                } else if (yOffset > targetY) {
                    yOffset -= 100 * Main.ms_iFrameTicks;
                    if (yOffset < -3700) {
                        yOffset = -3700;
                    }
                    if (yOffset - targetY < 0) {
                        yOffset = targetY;
                    }
                }
            } else {
                targetY = yOffset;
            }
        }
        // Same bounce integration as the player's. After landing, targetY is set to where the car
        // ended up so it does not steer back.
        boolean landed = false;
        prevJumpVel = jumpVel;
        if (jumpVel != 0) {
            jumpVel += jumpAccel * Main.ms_iFrameTicks;
            if (jumpVel * jumpAccel >= 0) {
                jumpVel = 0;
                jumpAccel = 0;
                grounded = true;
                landed = true;
            }
        }
        int jumpStep = prevJumpVel * Main.ms_iFrameTicks + (jumpAccel * (Main.ms_iFrameTicks * Main.ms_iFrameTicks) >> 1);
        yOffset += jumpStep;
        if (yOffset > 3700) {
            yOffset = 3700;
        } else if (yOffset < -3700) {
            yOffset = -3700;
        }
        if (landed) {
            targetY = yOffset;
        }
        // wrapPos, worldX and segDist all advance by distance, while segIndex moves at most one
        // path point per frame.
        wrapPos = (wrapPos + distance) % Race.trackLength;
        worldX += distance;
        segDist += distance;
        if (wrapPos >= Race.pathPoints[segIndex + 1][0]) {
            segIndex = nextSegIndex;
            nextSegIndex = (segIndex + 1) % (Race.pathPoints.length - 1);
        }
        // Progress here is measured from wrapPos rather than segDist. The first test handles the
        // wrap past the end of the lap: on the last segment with wrapPos under 20000, the car
        // moves to segment 0. Each segment entered clears targetSet and targetLatched and
        // recomputes segDist.
        while (wrapPos < 20000 && trackIndex == Race.segments.length - 1 || wrapPos - Race.segments[trackIndex][2] >= Race.segments[trackIndex][0]) {
            targetSet = false;
            trackIndex = nextTrackIndex;
            nextTrackIndex = (trackIndex + 1) % Race.segments.length;
            flatSection = Race.segments[trackIndex][5] == 0;
            targetLatched = false;
            segDist = wrapPos - Race.segments[trackIndex][2];
            // At totalLaps the finish order and times are recorded as for the player, but the race
            // state is not changed.
            if (trackIndex == 0) {
                lap++;
                nextSegIndex = 0;
                segIndex = 0;
                if (lap == Race.totalLaps) {
                    GameSettings.finishOrder[Race.checkpoint] = lane;
                    GameSettings.finishTimes[lane] = GameSettings.splitTimes[Race.checkpoint];
                    GameSettings.totalTimes[lane] += GameSettings.finishTimes[lane];
                    Race.checkpoint++;
                }
            }
            // A straight next segment leaves cornerY as it was.
            if (Race.segments[nextTrackIndex][5] > 0) {
                cornerY = 2700;
            } else if (Race.segments[nextTrackIndex][5] < 0) {
                cornerY = -2700;
            }
        }
        // Once per segment, within 15360 of its end, targetSpeed is set for the next segment as
        // maxSpeed × speedScales[|curve|] × rate / 10000. straightRate is used for a straight,
        // baseRate otherwise. Example: curve 2 with baseRate 96 gives 2400 × 90 × 96 / 10000 =
        // 2073.
        if (!targetSet && Race.segments[trackIndex][0] - segDist < 30720 >> 1) {
            targetSpeed = maxSpeed * speedScales[Math.abs(Race.segments[nextTrackIndex][5])] * (Race.segments[nextTrackIndex][5] == 0 ? straightRate : baseRate) / 10000;
            targetSet = true;
        }
        // Near the end of a straight, targetY is latched to cornerY. Otherwise a new random lane
        // target is picked with a chance of about ticks/40 per frame.
        if (!targetLatched && (Race.segments[trackIndex][5] == 0 && Race.segments[trackIndex][0] - segDist < 30720 || Math.abs(GameCanvas.random.nextInt() % 40) < Main.ms_iFrameTicks)) {
            if (Race.segments[trackIndex][5] == 0 && Race.segments[trackIndex][0] - segDist < 30720) {
                targetY = cornerY;
                targetLatched = true;
            } else {
                // Java % keeps the dividend's sign, so this target lies in -4499..4499, while the
                // movement clamp keeps yOffset within ±3700.
                targetY = GameCanvas.random.nextInt() % 4500;
            }
        }
        // rollAngle depends on the gap to the player. More than 10000 behind gives 300, and 5000
        // to 10000 behind gives 50. Ahead of the player it falls 3 per tick to -300, and 0 to 5000
        // behind leaves it unchanged.
        if (worldX < Race.racers[Race.racerCount - 1].worldX - 10000) {
            rollAngle = 300;
        } else if (worldX < Race.racers[Race.racerCount - 1].worldX - 5000) {
            rollAngle = 50;
        } else if (worldX > Race.racers[Race.racerCount - 1].worldX - 0) {
            rollAngle -= 3 * Main.ms_iFrameTicks;
            if (rollAngle < -300) {
                rollAngle = -300;
            }
        }
        // Checked only while laps remain and from 6416 behind to 68200 ahead of the player. The
        // loop skips the player's index, whose bumps updatePlayer handles.
        if (lap < Race.totalLaps && worldX - Race.racers[Race.racerCount - 1].worldX < 68200 && worldX - Race.racers[Race.racerCount - 1].worldX > -6416) {
            for (int k = 0; k < Race.racerCount - 1; k++) {
                Racer rival;
                // The rival overlaps laterally and this car's rear is behind the rival's front.
                // gap runs from this car's front to the rival's rear and is negative while they
                // overlap.
                if ((rival = Race.racers[k]).lane != lane && yOffset - 800 < rival.yOffset + 800 && yOffset + 800 > rival.yOffset - 800 && worldX - 1150 < rival.worldX + 1150) {
                    int gap = rival.worldX - 1150 - (worldX + 1150);
                    if (speed > rival.speed && gap < 1024) {
                        // steer around a slower rival just ahead
                        if (!rival.human && rival.yOffset != rival.targetY) {
                            if (rival.yOffset > rival.targetY) {
                                if (rival.yOffset < 2900) {
                                    targetY = yOffset + 700;
                                } else {
                                    targetY = yOffset - 700;
                                }
                            } else if (rival.yOffset > -2900) {
                                targetY = yOffset - 700;
                            } else {
                                targetY = yOffset + 700;
                            }
                        } else if (yOffset > rival.yOffset) {
                            if (rival.yOffset < 2900) {
                                targetY = yOffset + 700;
                            } else {
                                targetY = yOffset - 700;
                            }
                        } else if (rival.yOffset > -2900) {
                            targetY = yOffset - 700;
                        } else {
                            targetY = yOffset + 700;
                        }
                        if (targetY > 3700) {
                            targetY = 3700;
                        } else if (targetY < -3700) {
                            targetY = -3700;
                        }
                    } else if (worldX + 1150 > rival.worldX - 1150) {
                        if (worldX > rival.worldX + 1150) {
                            rival.speed -= 70;
                            if (rival.speed < 0) {
                                rival.speed = 0;
                            }
                        } else {
                            speed -= 140;
                            if (speed < 0) {
                                speed = 0;
                            }
                        }
                        grounded = false;
                        if (yOffset < rival.yOffset) {
                            jumpVel = -75;
                            jumpAccel = 15;
                        } else {
                            jumpVel = 75;
                            jumpAccel = -15;
                        }
                        rival.jumpVel = -jumpVel;
                        rival.jumpAccel = -jumpAccel;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Emits two particles per iteration, 17 pixels either side of x, drifting against roll by roll
     * / 70, up to 4 at full roll. count is 1 + speed / (maxSpeed / 4), so speed 1300 gives 3. The
     * loop adds nextInt() % 3, which can be -2..2, so it runs count - 1 to count + 3 times. The
     * two colours alternate with i.
     */
    private static void drawDust(int x, int y, int speed, int roll) {
        int count = 1 + speed / (maxSpeed / 4);
        for (int i = (GameCanvas.random.nextInt() % 3) + count; i >= 0; i--) {
            Race.particle(x + GameCanvas.randomInt(-3) - 17, y + GameCanvas.randomInt(-2) + 3, (byte) (GameCanvas.randomInt(-2) - roll / 70), (byte) (GameCanvas.randomInt(-2) - 4), (byte) 0, (byte) count, (byte) (1 + (i % 2)), (byte) (1 + (Main.ms_iFrame % 2)), (byte) (8 + (Main.ms_iFrame % 5)), (i & 1) == 0 ? 13158580 : 7895140);
            Race.particle(x + GameCanvas.randomInt(-3) + 17, y + GameCanvas.randomInt(-2) + 3, (byte) (GameCanvas.randomInt(-2) - roll / 70), (byte) (GameCanvas.randomInt(-2) - 4), (byte) 0, (byte) count, (byte) (1 + (Main.ms_iFrame % 2)), (byte) (1 + (i % 2)), (byte) (8 + (Main.ms_iFrame % 5)), (i & 1) == 0 ? 13158580 : 7895140);
        }
    }

    /**
     * Same as drawDust with half the count rate, maxSpeed / 2, and two other colours. count also
     * lowers the vertical velocity.
     */
    private static void drawSmoke(int x, int y, int speed, int roll) {
        int count = 1 + speed / (maxSpeed / 2);
        for (int i = (GameCanvas.random.nextInt() % 3) + count; i >= 0; i--) {
            Race.particle(x + GameCanvas.randomInt(-3) - 17, y + GameCanvas.randomInt(-2) + 3, (byte) (GameCanvas.randomInt(-2) - roll / 70), (byte) (GameCanvas.randomInt(-2) - 4 - count), (byte) 0, (byte) count, (byte) (1 + (i % 2)), (byte) (1 + (Main.ms_iFrame % 2)), (byte) (8 + (Main.ms_iFrame % 5)), (i & 1) == 0 ? 10526880 : 8421504);
            Race.particle(x + GameCanvas.randomInt(-3) + 17, y + GameCanvas.randomInt(-2) + 3, (byte) (GameCanvas.randomInt(-2) - roll / 70), (byte) (GameCanvas.randomInt(-2) - 4 - count), (byte) 0, (byte) count, (byte) (1 + (Main.ms_iFrame % 2)), (byte) (1 + (i % 2)), (byte) (8 + (Main.ms_iFrame % 5)), (i & 1) == 0 ? 10526880 : 8421504);
        }
    }

    /**
     * Draws the car, and during raceState 1 or 2 its minimap marker. Each call projects afresh,
     * except for the player after its first draw, which keeps its screen row and column 104.
     */
    public final void draw(Graphics graphics) {
        int markerColor;
        if (!human || playerScreenY == -1) {
            screenPos = Race.toCamera(wrapPos, yOffset);
        }
        // A null screenPos skips the sprite for an opponent; the player is always drawn.
        if (human || screenPos != null) {
            int sx;
            int sy;
            int frame;
            int flip;
            if (!human || playerScreenY == -1) {
                screenCoords = Race.project(screenPos[0], screenPos[1], screenPos[2]);
                // The y from project is replaced by project2, with an offset of 83 - cameraOffset.
                screenCoords[1] = Race.project2(screenPos[2] + (83 - Race.cameraOffset), screenPos[1]);
            }
            if (human) {
                if (playerScreenY == -1) {
                    playerScreenY = screenCoords[1];
                }
                sx = 104;
                sy = playerScreenY;
                graphics.setColor(0);
                if (Race.segments[trackIndex][5] != 0) {
                    // On curves, roll from -280 to 280 maps to frames 1..5. Frames 4 and 5 mirror
                    // back to 2..1 with a flip, and the result is then offset by 22.
                    frame = 1 + 5 * (roll + 280) / 561;
                    flip = 0;
                    // Example: roll 0 gives 1 + 1400 / 561 = 3, which is frame 25; roll 280 gives
                    // 5, mirrored to 1 with a flip, which is frame 23.
                    if (frame >= 4) {
                        frame = 6 - frame;
                        flip = 2;
                    }
                    frame += 22;
                } else {
                    // On straights, a roll within 30 of zero uses frame 25; otherwise frame 24,
                    // flipped for positive roll.
                    flip = 2;
                    if (Math.abs(roll) < 30) {
                        frame = 25;
                    } else if (roll <= 0) {
                        frame = 24;
                        flip = 0;
                    } else {
                        frame = 24;
                    }
                }
            } else {
                sx = screenCoords[0];
                sy = screenCoords[1];
                // Heading at this point: column 3 plus column 1 scaled by progress through the
                // segment.
                int trackCurve = Race.segments[trackIndex][3] + Race.segments[trackIndex][1] * (wrapPos - Race.segments[trackIndex][2]) / Race.segments[trackIndex][0];
                // relX is how far this car is ahead of racers[5] within the lap, or 0 when it is
                // behind. Every 1823 units (20056 / 11) moves one distance step further, starting
                // at step 1: relX 5000 gives step 3. Race.placeRanks[1] holds that step.
                int relX = worldX < Race.racers[5].worldX ? 0 : (worldX - Race.racers[5].worldX + Race.trackLength) % Race.trackLength;
                Race.placeRanks[1] = relX / (20056 / (levelCount - 1));
                Race.placeRanks[1]++;
                if (Race.placeRanks[1] < 0) {
                    Race.placeRanks[1] = 0;
                } else if (Race.placeRanks[1] > levelCount - 1) {
                    Race.placeRanks[1] = levelCount - 1;
                }
                // The column comes from the heading difference (lookupIndex / 16) and the car's
                // screen column out of columnCounts columns across 208 pixels, each centred by
                // half the count. It is clamped, and columns past the middle are mirrored with a
                // flip.
                int column = Race.lookupIndex(Race.cameraSeg, trackCurve) / 16 + (columnCounts[Race.placeRanks[1]] >> 1) - (screenCoords[0] / (208 / columnCounts[Race.placeRanks[1]]) - (columnCounts[Race.placeRanks[1]] >> 1));
                if (column >= columnCounts[Race.placeRanks[1]]) {
                    column = columnCounts[Race.placeRanks[1]] - 1;
                } else if (column < 0) {
                    column = 0;
                }
                flip = 0;
                if (column > columnCounts[Race.placeRanks[1]] >> 1) {
                    column = columnCounts[Race.placeRanks[1]] - 1 - column;
                    flip = 2;
                }
                frame = column + frameOffsets[Race.placeRanks[1]];
            }
            // The player's off-road jolt. With none pending, nextInt() % maxSpeed is negative
            // about half the time, so the chance is about 1/2 + speed/4800 per draw. A hit lifts
            // the sprite 1 pixel for this frame and blocks further hits for the next two draws.
            if (!Race.hideView) {
                if (stunTicks <= 0) {
                    if (Race.rng.nextInt() % maxSpeed < speed && human && offRoad) {
                        if (speed > 0) {
                            sy--;
                        }
                        stunTicks = 2;
                    }
                } else {
                    stunTicks--;
                }
                if (offRoad && speed > 0) {
                    drawDust(sx, sy, speed, roll);
                }
                if (slipping) {
                    drawSmoke(sx, sy, speed, roll);
                }
            }
            // Opponents pass their variant to the renderer; the player passes 0.
            TextRenderer.draw(frame, 1, sx, sy, human ? 0 : variant, flip);
        }
        if (!Race.hideView && (Race.raceState == 2 || Race.raceState == 1)) {
            // Minimap position, interpolated between path points segIndex and segIndex + 1 by
            // wrapPos. Example: points at 1000 (x 10) and 3000 (x 30) with wrapPos 2000 give dx
            // 20.
            int dx = Race.pathPoints[segIndex][1] + (wrapPos - Race.pathPoints[segIndex][0]) * (Race.pathPoints[segIndex + 1][1] - Race.pathPoints[segIndex][1]) / (Race.pathPoints[segIndex + 1][0] - Race.pathPoints[segIndex][0]);
            int dy = Race.pathPoints[segIndex][2] + (wrapPos - Race.pathPoints[segIndex][0]) * (Race.pathPoints[segIndex + 1][2] - Race.pathPoints[segIndex][2]) / (Race.pathPoints[segIndex + 1][0] - Race.pathPoints[segIndex][0]);
            // Black plus-shaped outline 5 pixels across, filled by a 3 by 3 square that blinks on
            // alternate frames for the player and has a fixed colour for opponents.
            graphics.setColor(0);
            graphics.fillRect(dx - 1, dy - 2, 3, 5);
            graphics.fillRect(dx - 2, dy - 1, 5, 3);
            if (human) {
                markerColor = ((Main.ms_iFrame & 1) == 0 ? 15597568 : 16777215);
            } else {
                markerColor = 16776960;
            }
            graphics.setColor(markerColor);
            graphics.fillRect(dx - 1, dy - 1, 3, 3);
        }
    }
}
