import javax.microedition.lcdui.Graphics;

/**
 * A player or AI race car. Handles throttle, gears, steering, tyre grip and collisions.
 */
public final class RaceCar
{
    /** Colour variant passed to the sprite drawer for AI cars. */
    public byte colorIndex;
    /** Track point of the car last projected for drawing. */
    public static int[] cachedPos;
    /** Screen position of the car last projected for drawing. */
    public static int[] screenCoords;
    /** Set once the AI has chosen its target speed for the next piece. */
    public boolean targetSet;
    /** Speed factor before straight pieces, per difficulty, in percent. */
    public static final int[] speedCapTable = { 99, 99, 97, 99, 99, 101, 101, 101, 101, 101, 101, 101, 101, 101 };
    /** Speed factor before corners, per difficulty, in percent. */
    public static final int[] cornerCapTable = { 96, 96, 96, 94, 95, 96, 96, 96, 96, 96, 96, 96, 96, 96 };
    /** Random spread taken off the speed factors, per car. */
    public static final int[] jitterRange = { 0, 0, 0, 2, 2, 2, 8, 8, 8, 12, 12, 12, 15, 15 };
    /** Speed percentage for each corner sharpness. */
    public static final int[] corneringGrip = { 100, 95, 90, 82, 75, 70, 65, 58 };
    /** Steering response scaled by speed, out of 256. */
    public int steerScale;
    /** Acceleration per gear. */
    public static final int[] gearAccel = { 0, 6, 17, 15, 11, 8, 5 };
    /** Top speed per gear. */
    public static final int[] gearSpeeds = { 0, 181, 436, 800, 1163, 1527, 1745 };
    /** Number of distance bands used to pick the size of an AI car's sprite. */
    public static int bandCount = 7;
    /** Sprite frames available in each distance band. */
    public static int[] bandFrames = { 2, 2, 2, 2, 2, 1, 1 };
    /** First sprite frame of each distance band. */
    public static int[] bandFirstFrames = { 0, 2, 4, 6, 8, 10, 11 };
    /** While zero, the player car runs the start logic instead of reading gear shifts. */
    public static int countdown;
    /** True until the player first shifts up. */
    public static boolean firstShift;
    /** Screen Y of the player's car, -1 until computed. */
    public static int baseScreenY;
    /** Set by an early shift-up at the start; skips one gear. */
    public static boolean launchBoost;
    /** This car's speed factor before corners. */
    public int cornerFactor;
    /** This car's speed factor before straights. */
    public int straightFactor;
    /** Current gear. */
    public int gear;
    /** Gear the car is shifting towards. */
    public int targetGear;
    /** Number of gears. */
    public static int gearCount;
    /** Extra speed added to the movement, easing towards {@link #driftTarget}. */
    public int drift;
    /** Catch-up bonus or penalty depending on the distance to the player. */
    public int driftTarget;
    /**
     * Speed in distance units per frame tick.
     */
    public int speed;
    /** Speed of the top gear. */
    public static int topSpeed;
    /**
     * Speed the car accelerates or brakes towards.
     */
    public int targetSpeed;
    /** Sideways position the car steers towards. */
    public int targetLateral;
    /**
     * Speed change per frame tick for this update. It also enters the half a·t² term of moveDist.
     */
    public int accel;
    /** Sideways velocity. */
    public int lateralVel;
    /** Whether the player car accelerates off the grid. */
    public boolean autoAccelerate;
    /** Distance moved in the last update. */
    public int moveDist;
    /** Total distance raced. */
    public int raceDist;
    /** Position along the lap. */
    public int trackPos;
    /** Sideways position on the road. */
    public int lateralPos;
    /** Set once the AI has committed to a line for the current piece. */
    public boolean targetLocked;
    /** False while the car is pushed sideways after a collision. */
    public boolean lateralSettled;
    /** Index of this car. */
    public int carIndex;
    /** Side of the road the AI heads for before a corner. */
    public int edgeTarget;
    public boolean isPlayer;
    /** Distance-based adjustment towards the player's car. */
    public int catchUp;
    /** Road edges of the current piece. */
    public static int roadMin;
    public static int roadMax;
    /** Current and next track piece, and the distance into the current one. */
    public int pieceIndex, nextPieceIndex, pieceDist;
    /** Current piece is straight or nearly so. */
    public boolean flatPiece;
    /** Laps completed, -1 before the first crossing of the line. */
    public int lapCount;
    /** Player's race position, counted from 0. */
    public int rank;
    /** Current and next segment of the track map. */
    public int segIndex, nextSegIndex;

    static {
        int[] speedSteps = { 50, 55, 60, 65, 70 };
    }

    /**
     * Creates a race car in the starting grid with the given car index and initial track
     * position.
     */
    public RaceCar(final boolean isPlayer, final int carIndex, final int distance, final int lateralOffset, final int color)
    {
        super();
        this.isPlayer = isPlayer;
        this.carIndex = carIndex;
        raceDist = distance;
        trackPos = distance;
        lateralPos = lateralOffset;
        edgeTarget = lateralOffset;
        targetLateral = lateralOffset;
        this.targetLocked = false;
        this.colorIndex = (byte) color;
        pieceIndex = 0;
        segIndex = 0;
        lateralSettled = true;
        gearCount = gearAccel.length;
        drift = 0;
        driftTarget = 0;
        targetSet = false;
        targetSpeed = 0;
        speed = 0;
        targetGear = 0;
        gear = 0;
        topSpeed = gearSpeeds[gearCount - 1];
        lapCount = -1;
        rank = 5;
        String.valueOf(rank + 1);
        // Column 2 of a piece is its start distance and column 0 its length. The search stops at
        // the last piece, so the index stays in range.
        while (pieceIndex < RaceMode.segments.length - 1 && distance >= RaceMode.segments[pieceIndex][2] + RaceMode.segments[pieceIndex][0])
            pieceIndex++;
        pieceDist = distance - RaceMode.segments[pieceIndex][2];
        flatPiece = RaceMode.segments[pieceIndex][5] == 0;
        nextPieceIndex = (pieceIndex + 1) % RaceMode.segments.length;
        // There is no bound on this search. mapPoints must end with a row whose start lies
        // beyond any starting distance. That row is also why the wrap below uses length - 1.
        while (distance >= RaceMode.mapPoints[segIndex + 1][0])
            segIndex++;
        nextSegIndex = (segIndex + 1) % (RaceMode.mapPoints.length - 1);
        if (isPlayer)
            RaceMode.playerHeading = RaceMode.segments[pieceIndex][3];
        else
            targetSpeed = topSpeed;
        roadMin = -2909;
        roadMax = 2909;
        countdown = 0;
        launchBoost = false;
        firstShift = true;
        if (this.isPlayer)
            baseScreenY = -1;
        autoAccelerate = true;
        // jitter lies in 0..jitterRange[carIndex], for example 0..8 for carIndex 6.
        final int jitter = Math.abs(GameCanvas.random.nextInt()) % (jitterRange[this.carIndex] + 1);
        cornerFactor = cornerCapTable[GameSettings.currentLevel] - jitter;
        // This subtracts the part of the spread left after jitter. For example, difficulty 0, a
        // spread of 8 in both tables and jitter 3 give factors of 93 and 94.
        straightFactor = speedCapTable[GameSettings.currentLevel] - (jitterRange[GameSettings.seatOrder[this.carIndex]] - jitter);
    }

    /** Per-tick update: routes to {@link #updatePlayer()} or {@link #updateAi()}. */
    public final void update()
    {
        if (this.isPlayer)
            updatePlayer();
        else
        {
            if (RaceMode.state != 2)
                updateAi();
        }
    }

    /**
     * Reads gear input, sets acceleration, steers and moves the player's car, then updates laps,
     * rank and collisions.
     */
    private void updatePlayer()
    {
        if (countdown != 0)
            if (RaceMode.upPressed) // gear up
            {
                if (targetGear < gearCount - 1)
                {
                    targetGear++;
                    if (targetGear == 1)
                        targetGear++; // gear 1 is skipped
                    targetSpeed = gearSpeeds[targetGear];
                }
                // The boost is only earned if the first shift-up happens in state 2 more than 2000
                // ms after startTimeMark.
                if (firstShift && RaceMode.state == 2 && RaceMode.millis - RaceMode.startTimeMark > 2000L)
                    launchBoost = true;
                firstShift = false;
                RaceMode.upPressed = false;
            }
            else if (RaceMode.downPressed) // gear down
            {
                if (targetGear > 0)
                {
                    targetGear--;
                    if (targetGear == 1)
                        targetGear--;
                    targetSpeed = gearSpeeds[targetGear];
                }
                RaceMode.downPressed = false;
            }

        // In state 2 only gear input is taken and the car doesn't move.
        if (RaceMode.state == 2)
        {
            return;
        }
        else if (countdown != 0)
        {
            if (this.speed < targetSpeed)
                accel = gearAccel[this.gear];
            else if (this.speed > targetSpeed)
                accel = -21;
            else
                accel = 0;
        }
        else if ((RaceMode.downPressed && this.gear > 0) || (RaceMode.state != 1))
        {
            autoAccelerate = false;
            accel = -21; // slow down
            if (speed > 0)
            {
            }
        }
        else
        {
            // On the grid the car accelerates towards top gear on its own. After braking it holds
            // its speed until up is pressed.
            if (this.autoAccelerate)
            {
                accel = gearAccel[this.gear];
                targetGear = gearCount - 1;
                targetSpeed = gearSpeeds[targetGear];
            }
            else
            {
                accel = 0;
                targetSpeed = this.speed;
                if (RaceMode.upPressed)
                    autoAccelerate = true;
            }
        }
        // Near the road edge: brake and bump
        if ((lateralPos + 181 > roadMax) || (lateralPos - 181 < roadMin))
        {
            if (this.speed > 363)
                accel = -36;
            if (speed > 0)
                GameCanvas.vibrate();
        }
        if (this.speed > 0)
        {
            // Handle lateral movement left/right
            if (RaceMode.leftPressed)
            {
                lateralVel -= 11;
                // Steering against the current drift also drops a quarter of it each update, so
                // the car turns round faster.
                if (lateralVel > 0)
                    lateralVel -= lateralVel / 4;
                // Clamp maximum left velocity
                if (lateralVel < -203)
                    lateralVel = -203;
            }
            else if (RaceMode.rightPressed)
            {
                lateralVel += 11;
                if (lateralVel < 0)
                    lateralVel += -(lateralVel / 4);
                // Clamp maximum right velocity
                if (lateralVel > 203)
                    lateralVel = 203;
            }
            else if (!RaceMode.downPressed)
            {
                // No steering input: let the lateral velocity die down
                if (lateralVel > 0)
                {
                    lateralVel -= lateralVel / 4;
                    if (lateralVel < 0)
                        lateralVel = 0;
                }
                else if (lateralVel < 0)
                {
                    lateralVel += -(lateralVel / 4);
                    if (lateralVel > 0)
                        lateralVel = 0;
                }
            }
        }
        int previousSpeed = this.speed;
        this.speed += accel * Main.ms_iFrameTicks;
        if (this.speed < 0)
            this.speed = 0; // no reverse
        // Gear logic: check if speed has reached/passed the current gear's speed limit
        if (this.speed <= gearSpeeds[this.gear] && (this.gear != 0 || targetGear <= 0))
        {
            if (this.gear != 0)
            {
                if (this.speed < gearSpeeds[this.gear - 1])
                {
                    this.gear--;
                    if (this.gear == targetGear)
                        this.speed = gearSpeeds[this.gear];
                }
                else if (this.speed < 0)
                    this.speed = 0;
            }
            else if (this.speed < 0)
                this.speed = 0;
        }
        else if (this.gear == targetGear)
            this.speed = gearSpeeds[this.gear];
        else
        {
            this.gear++;
            if (launchBoost)
            {
                // Consumed by one shift, so it skips exactly one gear once.
                this.gear++;
                launchBoost = false;
            }
        }
        // Example: 2 frame ticks, previousSpeed 400, drift 0 and accel 6 give 800 + (6*4 >> 1) =
        // 812.
        moveDist = (previousSpeed + drift) * Main.ms_iFrameTicks + ((accel * (Main.ms_iFrameTicks * Main.ms_iFrameTicks)) >> 1); // d=v*t+0.5*a*t²
        if (moveDist < 0)
            moveDist = 0;
        // Count distance driven during the first 10 seconds of the race
        if (RaceMode.state == 1 && RaceMode.millis - RaceMode.raceStartMillis < 10000L)
            GameCanvas.raceStartDistance += moveDist;
        // Update horizontal steering scale based on speed
        if (this.speed < 186)
            steerScale = (this.speed * 256) / 186;
        else if (!flatPiece && this.speed > 622)
            steerScale = 256 - (((this.speed - 622) * 22) >> 7);
        else
            steerScale = 256;
        // The shift by 8 divides by 256, the full-scale value of steerScale.
        lateralPos += (lateralVel * Main.ms_iFrameTicks * steerScale) >> 8;
        if (RaceMode.segments[RaceMode.playerSegment][1] != 0)
        {
            // Sloped piece: the road pushes the car sideways
            int curveAngle = ((RaceMode.segments[RaceMode.playerSegment][5] + 512) % 512);
            // The push is moveDist times the ratio of two sin entries 128 apart. The long
            // arithmetic keeps the product from overflowing int. The road piece is read at
            // RaceMode.playerSegment, not at pieceIndex.
            lateralPos -= (int) (2L * ((long) moveDist * RaceMode.sin[curveAngle] / RaceMode.sin[128 + curveAngle]));
            // When left isn't held on a negative piece, or right isn't held on a positive one, a
            // further push of twice the first is added, three times the push in all.
            if (RaceMode.segments[RaceMode.playerSegment][5] < 0 && !RaceMode.leftPressed)
                lateralPos -= (int) (2L * ((long) moveDist * RaceMode.sin[curveAngle] / RaceMode.sin[128 + curveAngle]) * 2L);
            if (RaceMode.segments[RaceMode.playerSegment][5] > 0 && !RaceMode.rightPressed)
                lateralPos -= (int) (2L * ((long) moveDist * RaceMode.sin[curveAngle] / RaceMode.sin[128 + curveAngle]) * 2L);
        }
        // Clamp player lateral position within road bounds
        if (lateralPos > 3636)
            lateralPos = 3636;
        else if (lateralPos < -3636)
            lateralPos = -3636;
        // trackPos wraps every lap but raceDist doesn't, so cars are ranked and compared on
        // raceDist.
        trackPos = (trackPos + moveDist) % RaceMode.trackLength;
        raceDist += moveDist;
        // Moves on by at most one segment per update, so moveDist must stay below the shortest
        // segment.
        if (trackPos >= RaceMode.mapPoints[segIndex + 1][0])
        {
            segIndex = nextSegIndex;
            nextSegIndex = (segIndex + 1) % (RaceMode.mapPoints.length - 1);
        }
        pieceDist += moveDist;
        // Advance through track pieces as the car covers their horizontal length
        while (pieceDist >= RaceMode.segments[pieceIndex][0])
        {
            pieceDist -= RaceMode.segments[pieceIndex][0];
            pieceIndex = nextPieceIndex;
            nextPieceIndex = (pieceIndex + 1) % RaceMode.segments.length;
            flatPiece = Math.abs(RaceMode.segments[pieceIndex][5]) <= 1;
            // Flag bit 2 widens the left edge and bit 1 the right edge. Both are then moved 161
            // inwards: 2909 becomes 2748, and 3878 becomes 3717.
            roadMin = ((RaceMode.segments[pieceIndex][6] & 2) != 0 ? -3878 : -2909);
            roadMax = ((RaceMode.segments[pieceIndex][6] & 1) != 0 ? 3878 : 2909);
            roadMax -= 161;
            roadMin += 161;
            // lapCount starts at -1, so the first crossing makes it 0. Lap timing starts from lap
            // 1.
            if (pieceIndex == 0)
            {
                lapCount++;
                nextSegIndex = 0;
                segIndex = 0;
                if (lapCount >= 1)
                    RaceMode.lapFlashMillis = RaceMode.millis;
                if (TitleMenuMode.lastSel == 2)
                {
                    // A lapStartMillis of -1 means no lap has been timed yet.
                    if (RaceMode.lapStartMillis != -1L && RaceMode.millis - RaceMode.lapStartMillis < GameSettings.bestTimes[GameSettings.currentLevel])
                    {
                        RaceMode.format(RaceMode.millis - RaceMode.lapStartMillis, RaceMode.timeChars);
                        RaceMode.statusText = new String(RaceMode.timeChars);
                        GameSettings.bestTimes[GameSettings.currentLevel] = (int) (RaceMode.millis - RaceMode.lapStartMillis);
                        RaceMode.messageUntil = RaceMode.millis + 4000L;
                    }
                    RaceMode.lapStartMillis = RaceMode.millis;
                }
                // The player's race also ends as soon as any car has finished, whatever lap the
                // player is on.
                if (lapCount != RaceMode.lapCount && RaceMode.finishedCount == 0)
                {
                    String.valueOf(lapCount + 1);
                    if (lapCount > 0)
                        GameCanvas.playSound(3, 1);
                }
                else // final lap done → race finished
                {
                    RaceMode.state = 3;
                    Main.ms_iAutopauseAvailable = false;
                    GameCanvas.playSound(2, 1);
                    RaceMode.pauseMenuOpen = false;
                    // finishedCount is the finishing place. It indexes rankOrder and placePoints
                    // before it is increased.
                    GameSettings.rankOrder[RaceMode.finishedCount] = carIndex;
                    GameSettings.tempScores[carIndex] = GameSettings.placePoints[RaceMode.finishedCount];
                    GameSettings.scores[carIndex] += GameSettings.tempScores[carIndex];
                    RaceMode.finishedCount++;
                    RaceMode.stateStartMillis = RaceMode.millis;
                    RaceMode.raceTimeMillis = RaceMode.millis - RaceMode.raceStartMillis - RaceMode.pausedMillis;
                    RaceMode.format(RaceMode.raceTimeMillis, RaceMode.timeChars);
                    RaceMode.resultText = new String(RaceMode.timeChars);

                    if (TitleMenuMode.lastSel == 2)
                    {
                        // Walks up the five-entry table from the bottom. For times 10,20,30,40,50
                        // and a finish of 25, selectedRow stops at 2. Entries 2 and 3 move down
                        // one, and 50 drops out.
                        GameSettings.selectedRow = 5; // update best-times table if beaten
                        while (GameSettings.selectedRow > 0 && RaceMode.raceTimeMillis < GameSettings.levelTimes[GameSettings.currentLevel][GameSettings.selectedRow - 1])
                            GameSettings.selectedRow--;
                        if (GameSettings.selectedRow < 5) // shift worse entries down and record new time
                        {
                            for (int i = 3; i >= GameSettings.selectedRow; i--)
                                GameSettings.levelTimes[GameSettings.currentLevel][i + 1] = GameSettings.levelTimes[GameSettings.currentLevel][i];
                            GameSettings.levelTimes[GameSettings.currentLevel][GameSettings.selectedRow] = (int) RaceMode.raceTimeMillis;
                        }
                    }
                }
            }
            // The total distance is only recomputed while laps remain.
            if (lapCount < RaceMode.lapCount)
                RaceMode.findNextBend();
        }
        // Update race position based on the cars behind
        int oldRank = rank;
        // Starts at last place (5) and moves up once for each car behind. The loop skips the last
        // entry of cars, which the rest of this class treats as the player.
        this.rank = 5;
        for (int i = 0; i < RaceMode.carCount - 1; i++)
        {
            if (this.raceDist > RaceMode.cars[i].raceDist)
                this.rank--;
        }
        if (oldRank != rank)
        {
            String.valueOf(rank + 1);
            RaceMode.positionFlashMillis = RaceMode.millis;
        }
        // Collision detection with the other cars
        for (int i = 0; i < RaceMode.carCount; i++)
        {
            RaceCar otherCar = RaceMode.cars[i];
            // Boxes reach 836 along the track and 581 sideways on each side. The second clause
            // catches a car that jumped from behind this one to ahead of it within a single tick,
            // so fast cars do not pass through each other.
            if (RaceMode.state == 1 && otherCar.carIndex != this.carIndex
                    && ((this.raceDist - 836 < otherCar.raceDist + 836 && this.raceDist + 836 > otherCar.raceDist - 836)
                            || (this.raceDist - 836 > otherCar.raceDist + 836 - otherCar.moveDist && this.raceDist + 836 < otherCar.raceDist - 836 && this.moveDist < otherCar.moveDist))
                    && (this.lateralPos - 581 < otherCar.lateralPos + 581 && this.lateralPos + 581 > otherCar.lateralPos - 581))
            {
                if (RaceMode.state == 1)
                    GameCanvas.vibrate();
                // A lead of more than 1254 counts as a hit from behind or ahead. Anything closer
                // is side by side.
                if (this.raceDist > otherCar.raceDist + 836 + 418)
                {
                    // Player is hit from behind: take over part of the other car's speed
                    if (otherCar.speed - this.speed > 1000)
                    {
                        // The other car slows first, so this car gains half of the reduced gap:
                        // other 2000 and this 800 give other 1400 and this 800 + 300 = 1100.
                        otherCar.speed -= (otherCar.speed - this.speed) / 2;
                        this.speed += (otherCar.speed - this.speed) / 2;
                    }
                    else
                    {
                        otherCar.speed -= 72;
                        this.speed += 72;
                    }
                    if (otherCar.speed < 0)
                        otherCar.speed = 0;
                }
                else if (this.raceDist < otherCar.raceDist - 836 - 418)
                {
                    // Player rear-ends the other car
                    this.speed -= 145;
                    otherCar.speed += 145;
                    if (this.speed < 0)
                        this.speed = 0;
                }
                else
                {
                    // Side by side: push the cars apart
                    this.lateralVel = (this.lateralPos < otherCar.lateralPos) ? -58 : 58;
                    otherCar.lateralVel = -this.lateralVel;
                }
                this.lateralSettled = false;
                // Only one collision is handled per update.
                break;
            }
            else
                continue;
        }
    }

    /**
     * Updates an AI-controlled car: gear shifts, acceleration, cornering, lateral steering,
     * collision evasion and lap tracking.
     */
    private void updateAi()
    {
        if (gear < gearSpeeds.length - 1 && speed > gearSpeeds[gear])
            gear++;
        else if (gear > 0 && speed <= gearSpeeds[gear - 1])
            gear--;
        if (lapCount >= RaceMode.lapCount)
            accel = -10; // race over: slow down
        else if (speed < targetSpeed)
            accel = gearAccel[gear] + 4 - carIndex; // some have less acceleration than others
        else if (speed > targetSpeed)
            accel = -21;
        else
            accel = 0;
        int previousSpeed = speed;
        speed += accel * Main.ms_iFrameTicks;
        if (speed < 0)
            speed = 0;
        // Shifts again after the speed change. Gear 1 is skipped, and a stopped car with a target
        // speed is pulled out of gear 0.
        if (lapCount < RaceMode.lapCount)
            if (speed > gearSpeeds[gear] && gear < gearCount - 1 || (speed == 0 && targetSpeed > 0))
            {
                gear++;
                if (gear == 1)
                    gear++;
            }
            else if (gear > 2 && speed < gearSpeeds[gear - 1])
                gear--;
        // cars[5] is taken as the player. More than 73728 behind it gives -116, ahead of it gives
        // -87, and anywhere else within that distance behind gives 0.
        driftTarget = (RaceMode.cars[5].raceDist - raceDist) > 73728
                ? -116
                : (raceDist > RaceMode.cars[5].raceDist
                        ? -87
                        : ((raceDist - RaceMode.cars[5].raceDist) < 73728 ? 0
                                : 43));
        // Drift eases by 1 per frame tick and never overshoots its target.
        if (drift < driftTarget)
        {
            drift += 1 * Main.ms_iFrameTicks;
            if (drift > driftTarget)
                drift = driftTarget;
        }
        else if (drift > driftTarget)
        {
            drift -= 1 * Main.ms_iFrameTicks;
            if (drift < driftTarget)
                drift = driftTarget;
        }
        moveDist = (previousSpeed + drift) * Main.ms_iFrameTicks + ((accel * (Main.ms_iFrameTicks * Main.ms_iFrameTicks)) >> 1); // d=v*t+0.5*a*t²
        if (moveDist < 0)
            moveDist = 0;
        // Steering towards the target line waits until any collision push has ended.
        if (lateralSettled && speed > 0 && lateralPos != targetLateral)
        {
            int i = RaceMode.carCount - 1;
            // Only the last car is checked for standing between this car and its edge target
            for (; i < RaceMode.carCount; i++)
                if (i != this.carIndex
                        && Math.abs(raceDist - (RaceMode.cars[i].raceDist + (i < this.carIndex ? 0 : RaceMode.cars[i].moveDist))) < (i < RaceMode.carCount - 1 ? 1024 : 8192)
                        && (lateralPos - RaceMode.cars[i].lateralPos) * (edgeTarget - lateralPos) < 0)
                    break;
            // The loop ran to the end, so nothing is in the way. Otherwise the car gives up its
            // target and holds its current line.
            if (i == RaceMode.carCount)
            {
                if (lateralPos < targetLateral)
                {
                    // Moves 120 per frame tick and stops at ±2328 or on reaching the target.
                    lateralPos += 120 * Main.ms_iFrameTicks; // right
                    if (lateralPos > 2328)
                        lateralPos = 2328;
                    if (lateralPos - targetLateral > 0)
                        lateralPos = targetLateral;
                }
                else if (lateralPos > targetLateral)
                {
                    lateralPos -= 120 * Main.ms_iFrameTicks; // left
                    if (lateralPos < -2328)
                        lateralPos = -2328;
                    if (lateralPos - targetLateral < 0)
                        lateralPos = targetLateral;
                }
            }
            else
                targetLateral = lateralPos;
        }
        if (lateralVel > 0)
            lateralVel--;
        else if (lateralVel < 0)
            lateralVel++;
        // The push decays by 1 per update. Once it reaches zero the car counts as settled and
        // adopts its resting position as its target, so it doesn't swerve back.
        boolean justSettled = lateralVel == 0 && !lateralSettled;
        if (justSettled)
        {
            lateralSettled = true;
        }

        // Apply the sideways push and clamp to the road
        lateralPos += (lateralVel * 1000) >> 8;
        if (lateralPos > 1746)
            lateralPos = 1746;
        else if (lateralPos < -1746)
            lateralPos = -1746;
        if (justSettled)
            targetLateral = lateralPos;
        trackPos = (trackPos + moveDist) % RaceMode.trackLength;
        raceDist += moveDist;
        pieceDist += moveDist;
        if (trackPos >= RaceMode.mapPoints[segIndex + 1][0])
        {
            segIndex = nextSegIndex;
            nextSegIndex = (segIndex + 1) % (RaceMode.mapPoints.length - 1);
        }
        // The first clause catches a car still on the last piece after trackPos has wrapped past
        // trackLength, where trackPos minus the piece start would be negative; 20000 is the window
        // after the wrap in which this applies. pieceDist is then recomputed from trackPos rather
        // than carried over.
        while (trackPos < 20000 && pieceIndex == RaceMode.segments.length - 1 || trackPos - RaceMode.segments[pieceIndex][2] >= RaceMode.segments[pieceIndex][0])
        {
            targetSet = false;
            pieceIndex = nextPieceIndex;
            nextPieceIndex = (pieceIndex + 1) % RaceMode.segments.length;
            flatPiece = RaceMode.segments[pieceIndex][5] == 0;
            targetLocked = false;
            pieceDist = trackPos - RaceMode.segments[pieceIndex][2];
            if (pieceIndex == 0)
            {
                lapCount++;
                nextSegIndex = 0;
                segIndex = 0;
                // Tested for equality, so a finish is recorded only once.
                if (lapCount == RaceMode.lapCount) // finished race
                {
                    GameSettings.rankOrder[RaceMode.finishedCount] = carIndex;
                    GameSettings.tempScores[carIndex] = GameSettings.placePoints[RaceMode.finishedCount];
                    GameSettings.scores[carIndex] += GameSettings.tempScores[carIndex];
                    RaceMode.finishedCount++;
                }
            }
            // Sets the line for the next corner: right before a positive piece, left before a
            // negative piece. Otherwise the line is unchanged.
            if (RaceMode.segments[nextPieceIndex][5] > 0)
                edgeTarget = 1745;
            else if (RaceMode.segments[nextPieceIndex][5] < 0)
                edgeTarget = -1746;
        }
        // Near the end of the piece: choose the speed for the next one
        if (!targetSet && (RaceMode.segments[pieceIndex][0] - pieceDist < 15360))
        {
            // Example: topSpeed 1745, next piece sharpness 3 (grip 82) and factor 94 give
            // 1745*82*94/10000 = 1345. The absolute sharpness must stay within 0..7 to index
            // corneringGrip.
            targetSpeed = topSpeed * corneringGrip[Math.abs(RaceMode.segments[nextPieceIndex][5])] * (RaceMode.segments[nextPieceIndex][5] == 0 ? this.straightFactor : this.cornerFactor) / 10000;
            targetSet = true;
        }
        // Near the end of a straight (less than 30720 to go) the car locks onto edgeTarget.
        // Otherwise a new random line is picked with a chance of about frameTicks in 40 per
        // update.
        if (!targetLocked && ((RaceMode.segments[pieceIndex][5] == 0 && RaceMode.segments[pieceIndex][0] - pieceDist < 30720) || Math.abs(GameCanvas.random.nextInt() % 40) < Main.ms_iFrameTicks))
        {
            if (RaceMode.segments[pieceIndex][5] == 0 && RaceMode.segments[pieceIndex][0] - pieceDist < 30720)
            {
                targetLateral = edgeTarget;
                targetLocked = true;
            }
            else
                targetLateral = GameCanvas.random.nextInt() % 2909; // random line
        }
        // Sets 300 when more than 10000 behind the last car and 50 when more than 5000 behind.
        // Ahead of it, the value drops by 3 per frame tick down to -300. In between it is
        // unchanged.
        if (raceDist < RaceMode.cars[RaceMode.carCount - 1].raceDist - 10000)
            this.catchUp = 300;
        else if (raceDist < RaceMode.cars[RaceMode.carCount - 1].raceDist - 5000)
            this.catchUp = 50;
        else if (raceDist > RaceMode.cars[RaceMode.carCount - 1].raceDist - 0)
        {
            catchUp -= 3 * Main.ms_iFrameTicks;
            if (catchUp < -300)
                this.catchUp = -300;
        }
        // AI cars only interact within trackRange ahead of the player and 3650 behind it, and only
        // until they finish.
        if (lapCount < RaceMode.lapCount && raceDist - RaceMode.cars[RaceMode.carCount - 1].raceDist < RaceMode.trackRange && raceDist - RaceMode.cars[RaceMode.carCount - 1].raceDist > -3650)
            for (int i = 0; i < RaceMode.carCount - 1; i++)
            {
                RaceCar other = RaceMode.cars[i];
                if (other.carIndex != carIndex && (lateralPos - 581 < other.lateralPos + 581 && lateralPos + 581 > other.lateralPos - 581))
                {
                    if (raceDist - 836 < other.raceDist + 836)
                    {
                        int gap = other.raceDist - 836 - (raceDist + 836);
                        // A faster car that has closed to within 1024 picks a line 700 to one
                        // side, away from the other car's movement or towards open road, and
                        // clamped to ±2328.
                        if (speed > other.speed && gap < 1024) // faster car closing in: steer around
                        {
                            if (!other.isPlayer && other.lateralPos != other.targetLateral)
                            {
                                // The other AI car is moving sideways
                                if (other.lateralPos > other.targetLateral)
                                {
                                    this.targetLateral = other.lateralPos >= 1746
                                            ? lateralPos - 700
                                            : lateralPos + 700;
                                }
                                else
                                {
                                    targetLateral = lateralPos - 700;
                                    this.targetLateral = other.lateralPos > -1746
                                            ? (lateralPos - 700)
                                            : (lateralPos + 700);
                                }
                            }
                            else if (lateralPos <= other.lateralPos)
                            {
                                this.targetLateral = other.lateralPos > -1746
                                        ? lateralPos - 700
                                        : lateralPos + 700;
                            }
                            else
                            {
                                this.targetLateral = other.lateralPos < 1746
                                        ? lateralPos + 700
                                        : lateralPos - 700;
                            }
                            if (targetLateral > 2328)
                                targetLateral = 2328;
                            else if (targetLateral < -2328)
                                targetLateral = -2328;
                        }
                        else if (this.raceDist + 836 > other.raceDist - 836) // cars overlap
                        {
                            // When the cars overlap, the one behind slows: the other car by 50 if
                            // this car leads by more than 836, otherwise this car by 101.
                            if (raceDist > other.raceDist + 836)
                            {
                                other.speed -= 50;
                                if (other.speed < 0)
                                    other.speed = 0;
                            }
                            else
                            {
                                this.speed -= 101;
                                if (speed < 0)
                                    this.speed = 0;
                            }
                            lateralSettled = false;
                            this.lateralVel = (lateralPos < other.lateralPos) ? -58 : 58; // push the cars apart
                            other.lateralVel = -this.lateralVel;
                            break;
                        }
                    }
                }
                else
                    continue;
            }
    }

    /** Draws the car sprite and, if {@link RaceMode#pauseMenuOpen} is false, its marker on the track map. */
    public final void render(final Graphics g)
    {
        int screenX = 0, screenY = 0;
        // The player is projected only once. After that its sprite stays at a fixed x of 64 and
        // the cached baseScreenY.
        if (!isPlayer || baseScreenY == -1)
            cachedPos = RaceMode.projectSection(trackPos, lateralPos);
        if (isPlayer || cachedPos != null)
        {
            if (!isPlayer || baseScreenY == -1)
            {
                screenCoords = RaceMode.projectCar(cachedPos[0], cachedPos[1], cachedPos[2]);
                screenCoords[1] = RaceMode.projectY(cachedPos[2] + (50 - RaceMode.heightOffset), cachedPos[1]);
            }
            int spriteFrame;
            int spriteMode;
            if (isPlayer)
            {
                if (baseScreenY == -1)
                    baseScreenY = screenCoords[1];
                screenX = 64;
                screenY = baseScreenY;
                g.setColor(0x000000);

                // On curved pieces the player sprite is 25 straight, 24 when steering and 23
                // beyond 67. It is flipped when drifting right.
                if (RaceMode.segments[pieceIndex][5] != 0)
                {
                    spriteFrame = 25;
                    if (lateralVel != 0)
                        spriteFrame = 24;
                    if (Math.abs(lateralVel) > 67)
                        spriteFrame = 23;
                    spriteMode = 0;
                    if (lateralVel > 0)
                        spriteMode = 2;
                }
                else
                {
                    spriteMode = 2;
                    if (Math.abs(lateralVel) < 30)
                        spriteFrame = 25;
                    else if (lateralVel <= 0)
                    {
                        spriteFrame = 24;
                        spriteMode = 0;
                    }
                    else
                        spriteFrame = 24;
                }
            }
            else
            {
                screenX = screenCoords[0];
                screenY = screenCoords[1];
                // Compute the car's vertical offset along the current piece.
                int segmentHeading = RaceMode.segments[pieceIndex][3]
                        + RaceMode.segments[pieceIndex][1] * (trackPos - RaceMode.segments[pieceIndex][2]) / RaceMode.segments[pieceIndex][0];
                // Distance ahead of the player's car, 0 if behind it.
                int distAhead = raceDist < RaceMode.cars[5].raceDist
                        ? 0
                        : (raceDist - RaceMode.cars[5].raceDist + RaceMode.trackLength) % RaceMode.trackLength;
                // Distance band, which selects the sprite size.
                RaceMode.sizeLevels[1] = distAhead
                        / ((RaceMode.trackRange - 600 - 6100) / (bandCount - 1));

                RaceMode.sizeLevels[1]++;
                if (RaceMode.sizeLevels[1] < 0)
                    RaceMode.sizeLevels[1] = 0;
                else if (RaceMode.sizeLevels[1] > bandCount - 1)
                    RaceMode.sizeLevels[1] = (bandCount - 1);
                int headingDelta = RaceMode.wrapDelta(RaceMode.playerHeading, segmentHeading);
                // Picks the sprite frame within the distance band from the car's height and screen
                // x, clamped to the band's frames.
                int frame = (headingDelta / 16) + (bandFrames[RaceMode.sizeLevels[1]] >> 1) - (screenCoords[0] / (128 / bandFrames[RaceMode.sizeLevels[1]]) - (bandFrames[RaceMode.sizeLevels[1]] >> 1));
                if (frame >= bandFrames[RaceMode.sizeLevels[1]])
                    frame = bandFrames[RaceMode.sizeLevels[1]] - 1;
                else if (frame < 0)
                    frame = 0;
                spriteMode = 0; // normal
                if (frame > (bandFrames[RaceMode.sizeLevels[1]] >> 1))
                {
                    spriteMode = 2; // horizontal flip
                    frame = (bandFrames[RaceMode.sizeLevels[1]] - 1) - frame;
                }
                spriteFrame = frame + bandFirstFrames[RaceMode.sizeLevels[1]];
            }
            // Cars at or above screen y 110 are not drawn.
            if (screenY > 110)
                TextRenderer.queueDraw(spriteFrame,
                        1,
                        screenX,
                        screenY,
                        isPlayer ? 0 : colorIndex,
                        spriteMode);
        }
        if (!RaceMode.pauseMenuOpen && (RaceMode.state == 2 || RaceMode.state == 1))
        {
            // Interpolates linearly between segment map points by trackPos. Consecutive segment
            // rows need different start distances, or this divides by zero.
            int px = (RaceMode.mapPoints[segIndex][1]
                    + (RaceMode.mapPoints[segIndex + 1][1] - RaceMode.mapPoints[segIndex][1]) * (trackPos - RaceMode.mapPoints[segIndex][0]) / (RaceMode.mapPoints[segIndex + 1][0] - RaceMode.mapPoints[segIndex][0]));
            int py = (RaceMode.mapPoints[segIndex][2]
                    + (RaceMode.mapPoints[segIndex + 1][2] - RaceMode.mapPoints[segIndex][2]) * (trackPos - RaceMode.mapPoints[segIndex][0]) / (RaceMode.mapPoints[segIndex + 1][0] - RaceMode.mapPoints[segIndex][0]));
            g.setColor(0x000000);
            g.fillRect(px - 1, py - 2, 3, 5);
            g.fillRect(px - 2, py - 1, 5, 3);
            // The player's marker blinks red and white on alternate frames. AI markers are yellow
            // on a black cross outline.
            g.setColor(isPlayer
                    ? ((Main.ms_iFrame & 1) == 0 ? 0xEE0000 : 0xffffff)
                    : 0xffff00);
            g.fillRect(px - 1, py - 1, 3, 3);
        }
    }
}
