/*
 * Runs one step of a turn-based battle in which units 0 to unitCount-1 form the player side and
 * unitCount to enemyCount-1 the enemy side, and draws digit strings from a glyph strip. Each
 * playTurn call rebuilds the list of living opponents and checks both sides for defeat. It then
 * finds the next unit at or after currentUnit that may act and settles its target and action,
 * choosing by weighted random rolls for enemies. It writes that action's damage into
 * damage[attacker][target] and sets state for the caller. When no unit is left to act, it either
 * opens a pending-effects pass or starts a new round from unit 0, applying damageDealt and ticking
 * each unit's timers.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen extends GameUtil {
    GameCanvas host;
    byte state = 1;
    byte stateStep = 0;
    byte subMode;
    short blinkTimer;
    byte selectedIndex = -1;
    /**
     * Used by drawDigits as a strip of 8x10 glyphs: digits 0 to 9 at x = digit*8, and '/' at x =
     * 80.
     */
    private Image backgroundImage;
    public int frameCounter;
    String[] messageLines;
    byte[] frameIds;
    /**
     * Number of player-side units; the player side occupies indices 0 to unitCount-1 in every
     * per-unit array.
     */
    byte unitCount;
    /**
     * Index of the unit now acting; playTurn resumes its scan from here, so at most one unit is
     * processed per call.
     */
    byte currentUnit;
    byte selectedUnit;
    private byte bufferCount;
    /**
     * Counts enemy turns; a skill with id 5 is allowed only when this is a multiple of 3.
     */
    private byte actionCount;
    private boolean battleActive;
    private boolean enemiesDefeated;
    private boolean playerDefeated;
    private boolean anyDead;
    /**
     * Total unit count, not the enemy count alone: enemies occupy indices unitCount to
     * enemyCount-1.
     */
    int enemyCount;
    /**
     * Rebuilt by playTurn with exactly as many entries as there are living units: the opposing
     * side's units during a turn, or both sides in the pending-effects pass.
     */
    private byte[] activeUnits;
    private boolean hasPendingEffects;
    /**
     * Per-unit columns as playTurn uses them: 0 type (indexes magicCube, bonusTable and
     * currentStats), 1 copy of the last action, 2 target index, 3 row in GameData.levelLayouts[0],
     * 4 action code (1 attack, 2 skill, 3 to 5 go to state -51, 6 skips the turn), 6 skill slot, 8
     * set to 3 for skills, 9 skill id, 10 area code from magicBytesC.
     */
    byte[][] unitData;
    short[] experience;
    /**
     * Column 0 positive means the unit is alive and is compared against percentages of column 1;
     * columns 4, 5, 6 and 8 feed the damage formula, and column 5 is reduced by damageDealt at
     * round end.
     */
    private int[][] unitStats;
    private byte[] heroBytesC;
    /**
     * Indexed by unit type: [0] holds skill ids (-1 in [0][0] means no skills), [1] holds roll
     * thresholds out of 100, and [2] holds base values per skill slot for enemies.
     */
    private short[][][] magicCube;
    private byte[] magicBytesC;
    /**
     * Indexed [slot][level - 1], where the level is the 1-based value from
     * currentStats[type][slot].
     */
    private short[][] magicGridB;
    short[][] currentStats;
    private byte turnPhase;
    short[] damageDealt;
    private byte currentAttackIndex;
    /**
     * Per unit: [1][3] non-zero makes the unit skip its turn, [1][1] non-zero marks a pending
     * effect, and a slot-6 skill writes [0][0] and [1][0] on its target.
     */
    short[][][] attackTable2;
    /**
     * Indexed [attacker][target]; each action overwrites only the entries for its own targets.
     */
    int[][] damage;
    /**
     * Hit multiplier in tenths per target: 12 gives 1.2x and 10 gives 1x. It is reallocated on
     * every action, so untouched entries are 0.
     */
    private byte[] accuracy;
    /**
     * Row 1, indexed by unit type, multiplies player-side attack damage.
     */
    private short[][] bonusTable;

    /**
     * Handles one step of the battle and leaves the result in state, currentUnit, unitData and
     * damage for the caller to animate. Call it again to advance to the next acting unit.
     */
    private void playTurn() {
        anyDead = false;
        // A player-side actor collects living enemies into activeUnits; an enemy actor collects
        // living player-side units.
        if (currentUnit < unitCount)
        {
            // Despite its name, this counts living units (column 0 > 0). The first pass sizes the
            // array exactly for the second pass.
            byte enemyDeadCount = 0;
            for (int i = unitCount; i < enemyCount; i++) {
                if (unitStats[i][0] > 0)
                    enemyDeadCount++;
            }
            activeUnits = null;
            activeUnits = new byte[enemyDeadCount];

            int j = 0;
            for (int i = unitCount; i < enemyCount; i++)
            {
                if (unitStats[i][0] > 0)
                {
                    activeUnits[j] = (byte)i;
                    j++;
                }
            }
        }
        else
        {
            byte teamDeadCount = 0;
            for (int i = 0; i < unitCount; i++) {
                if (unitStats[i][0] > 0)
                    teamDeadCount++;
            }
            activeUnits = null;
            activeUnits = new byte[teamDeadCount];

            int j = 0;
            for (int i = 0; i < unitCount; i++)
            {
                if (unitStats[i][0] > 0)
                {
                    activeUnits[j] = (byte) i;
                    j++;
                }
            }
        }


        // The flag is set true on each pass and cleared at the first living unit. If the range is
        // empty the body never runs, so the flag keeps its previous value.
        for (int i = unitCount; i < enemyCount; i++)
        {
            enemiesDefeated = true;
            if (unitStats[i][0] > 0)
            {
                enemiesDefeated = false; break;
            }
        }
        for (int i = 0; i < unitCount; i++)
        {
            playerDefeated = true;
            if (unitStats[i][0] > 0)
            {
                playerDefeated = false; break;
            }
        }
        // If both sides are down, the defeat branch runs first and the victory branch then
        // overwrites state with 50, so both messages are shown in that order.
        if (playerDefeated || enemiesDefeated)
        {
            battleActive = false;
            if (playerDefeated)
            {
                state = -15;
                resetActionFlags();
                host.screenState = 65;
                showMessage("战斗失败");
            }
            if (enemiesDefeated)
            {
                state = 50;
                resetActionFlags();
                // On victory, a leader of type 2 is returned to type 0, and its column 6 is
                // reloaded from heroBytesC for that type.
                if (unitData[0][0] == 2) {
                    unitData[0][0] = 0;
                    unitStats[0][6] = heroBytesC[unitData[0][0]];
                }

                showMessage("战斗胜利");
            }
        }

        if (battleActive)
        {
            int i = currentUnit;
            // Skips dead units, units with attackTable2[i][1][3] set, and units whose action code
            // is 6. The first remaining unit becomes currentUnit and the loop breaks.
            for (; i < enemyCount; i++)
            {
                if (unitStats[i][0] <= 0)
                {
                    continue;
                }

                if (attackTable2[i][1][3] != 0) {
                    continue;
                }
                if (unitData[i][4] == 6) {
                    continue;
                }
                currentUnit = (byte)i;

                // Action codes 3, 4 and 5 compute no damage here; they only move to state -51 with
                // a restarted blink timer.
                if (unitData[currentUnit][4] == 4 || unitData[currentUnit][4] == 3 || unitData[currentUnit][4] == 5)
                {
                    state = -51;
                    blinkTimer = 0;
                    stateStep = 1;
                }
                else
                {
                    if (currentUnit < unitCount)
                    {
                        // Unless the area code is 1 (hits all) or the slot is 9, a dead target is
                        // replaced by random enemy draws until a living one comes up. The defeat
                        // check above guarantees at least one exists.
                        if (unitData[currentUnit][10] != 1 && unitData[currentUnit][6] != 9)
                        {
                            while (unitStats[unitData[currentUnit][2]][0] < 1) {
                                unitData[currentUnit][2] = (byte)(GameCanvas.randomInt(enemyCount - unitCount) + unitCount);
                            }
                        }
                    }
                    else
                    {
                        // enemy turn: pick a living player as target, then choose between attack and skills
                        do
                        {
                            unitData[currentUnit][2] = (byte)GameCanvas.randomInt(unitCount);
                        }
                        while (unitStats[unitData[currentUnit][2]][0] < 1);


                        // A skill-using enemy with two thresholds rolls n out of 101. For example,
                        // with [1][0]=20 and [1][1]=60: n=15 uses skill 0, n=40 attacks, and n=75
                        // uses skill 1.
                        if (magicCube[unitData[currentUnit][0]][0][0] != -1) {
                            if (magicCube[unitData[currentUnit][0]][1].length > 1)
                            {
                                int n;
                                // Below 30% of column 1, an enemy whose first skill is id 6 uses
                                // it without rolling, once only, because bufferCount then stays 1.
                                if (unitStats[currentUnit][0] < unitStats[currentUnit][1] * 30 / 100 && magicCube[unitData[currentUnit][0]][0][0] == 6 && bufferCount == 0)
                                {
                                    unitData[currentUnit][4] = 2;
                                    unitData[currentUnit][8] = 3;
                                    unitData[currentUnit][9] = (byte)magicCube[unitData[currentUnit][0]][0][0];
                                    unitData[currentUnit][10] = magicBytesC[unitData[currentUnit][9]];
                                    unitData[currentUnit][6] = 0;
                                    bufferCount = 1;
                                }
                                else if ((n = GameCanvas.randomInt(101)) <= magicCube[unitData[currentUnit][0]][1][0])
                                {
                                    unitData[currentUnit][4] = 2;
                                    unitData[currentUnit][8] = 3;
                                    unitData[currentUnit][9] = (byte)magicCube[unitData[currentUnit][0]][0][0];
                                    unitData[currentUnit][10] = magicBytesC[unitData[currentUnit][9]];
                                    unitData[currentUnit][6] = 0;
                                }
                                else
                                {
                                    if (n < magicCube[unitData[currentUnit][0]][1][1])
                                    {
                                        unitData[currentUnit][4] = 1;
                                    }
                                    else
                                    {
                                        unitData[currentUnit][4] = 2;
                                        unitData[currentUnit][8] = 3;
                                        unitData[currentUnit][9] = (byte)magicCube[unitData[currentUnit][0]][0][1];
                                        unitData[currentUnit][10] = magicBytesC[unitData[currentUnit][9]];
                                        unitData[currentUnit][6] = 1;
                                        // Skill id 5 falls back to a plain attack unless
                                        // actionCount is a multiple of 3.
                                        if (unitData[currentUnit][9] == 5 && actionCount % 3 != 0)
                                        {
                                            unitData[currentUnit][4] = 1;
                                        }
                                    }
                                }
                            }
                            else
                            {
                                // With a single threshold, a roll at or below [1][0] uses skill 0,
                                // subject to the same id-5 gate; anything higher is a plain
                                // attack.
                                int n;
                                if (unitStats[currentUnit][0] < unitStats[currentUnit][1] * 30 / 100 && magicCube[unitData[currentUnit][0]][0][0] == 6 && bufferCount == 0)
                                {
                                    unitData[currentUnit][4] = 2;
                                    unitData[currentUnit][8] = 3;
                                    unitData[currentUnit][9] = (byte)magicCube[unitData[currentUnit][0]][0][0];
                                    unitData[currentUnit][10] = magicBytesC[unitData[currentUnit][9]];
                                    unitData[currentUnit][6] = 0;
                                    bufferCount = 1;
                                }
                                else if ((n = GameCanvas.randomInt(101)) <= magicCube[unitData[currentUnit][0]][1][0])
                                {
                                    unitData[currentUnit][4] = 2;
                                    unitData[currentUnit][8] = 3;
                                    unitData[currentUnit][9] = (byte)magicCube[unitData[currentUnit][0]][0][0];
                                    unitData[currentUnit][10] = magicBytesC[unitData[currentUnit][9]];
                                    unitData[currentUnit][6] = 0;
                                    if (unitData[currentUnit][9] == 5 && actionCount % 3 != 0)
                                    {
                                        unitData[currentUnit][4] = 1;
                                    }
                                }
                                else
                                {
                                    unitData[currentUnit][4] = 1;
                                }
                            }
                        }
                        else
                        {

                            unitData[currentUnit][4] = 1;
                        }
                        if (unitData[currentUnit][4] == 2)
                        {

                            // Skill id 6 targets the caster itself when it is below 30% of column
                            // 1, otherwise a random living unit on the enemy side.
                            if (unitData[currentUnit][9] == 6)
                            {
                                if (unitStats[currentUnit][0] < unitStats[currentUnit][1] * 30 / 100)
                                {
                                    unitData[currentUnit][2] = currentUnit;
                                }
                                else
                                {
                                    do
                                    {
                                        unitData[currentUnit][2] = (byte)(GameCanvas.randomInt(enemyCount - unitCount) + unitCount);
                                    }
                                    while (unitStats[unitData[currentUnit][2]][0] < 1);
                                }
                            }
                        }
                        actionCount++;
                    }
                    accuracy = new byte[enemyCount];
                    // One roll serves every single-target accuracy choice for this action; the
                    // all-target branches roll again for each target.
                    byte b = (byte)GameCanvas.randomInt(101);
                    switch (unitData[currentUnit][4])
                    {
                        case 1:
                            if (currentUnit < unitCount)
                            {
                                // A player-side unit below 10% of column 1 gets 1.2x on b <= 50,
                                // about half the time. Otherwise 1.2x needs b in 40-45, 60-65 or
                                // 80-85, which is 18 of 101 values.
                                if (unitStats[currentUnit][0] < unitStats[currentUnit][1] * 10 / 100)
                                {

                                    if (b <= 50) {
                                        accuracy[unitData[currentUnit][2]] = 12;

                                    } else {
                                        accuracy[unitData[currentUnit][2]] = 10;

                                    }
                                }
                                else
                                {
                                    if ((b >= 40 && b <= 45) || (b >= 60 && b <= 65) || (b >= 80 && b <= 85)) {
                                        accuracy[unitData[currentUnit][2]] = 12;
                                    } else {
                                        accuracy[unitData[currentUnit][2]] = 10;

                                    }
                                }
                            }
                            else if ((b >= 40 && b <= 45) || (b >= 60 && b <= 65) || (b >= 80 && b <= 85)) {
                                accuracy[unitData[currentUnit][2]] = 12;
                            } else {
                                accuracy[unitData[currentUnit][2]] = 10;


                            }
                            // Worked with integer maths: the bonus fractions are (7 + c8/10 +
                            // 1)/100 and (15 + c8/4 + 1)/100, which are 0 unless c8 is at least
                            // 920 or 336. So with c4=40, c5=15, zone 10 and accuracy 12, the
                            // result is 25*10/10*12/10 = 30.
                            damage[currentUnit][unitData[currentUnit][2]] = (unitStats[currentUnit][4] + unitStats[currentUnit][4] * ((7 + unitStats[currentUnit][8] / 10 + 1) / 100) - (unitStats[unitData[currentUnit][2]][5] + unitStats[unitData[currentUnit][2]][5] * ((15 + unitStats[unitData[currentUnit][2]][8] / 4 + 1) / 100))) * getZoneCode(unitStats[currentUnit][6], unitStats[unitData[currentUnit][2]][6]) / 10 * accuracy[unitData[currentUnit][2]] / 10;
                            if (currentUnit < unitCount)
                            {
                                damage[currentUnit][unitData[currentUnit][2]] = damage[currentUnit][unitData[currentUnit][2]] * bonusTable[1][unitData[currentUnit][0]];
                            }
                            // Any result of 1 or less, negatives included, is replaced by 5 plus a
                            // small random amount.
                            if (damage[currentUnit][unitData[currentUnit][2]] <= 1) {
                                damage[currentUnit][unitData[currentUnit][2]] = 5 + GameCanvas.randomInt(5);

                            }
                            break;
                        case 2:
                            if (unitData[currentUnit][10] == 0)
                            {
                                if (currentUnit < unitCount)
                                {
                                    if (unitStats[currentUnit][0] < unitStats[currentUnit][1] * 10 / 100)
                                    {
                                        if (b <= 50) {
                                            accuracy[unitData[currentUnit][2]] = 12;
                                        } else {
                                            accuracy[unitData[currentUnit][2]] = 10;

                                        }
                                    }
                                    else
                                    {
                                        if ((b >= 40 && b <= 45) || (b >= 60 && b <= 65) || (b >= 80 && b <= 85)) {
                                            accuracy[unitData[currentUnit][2]] = 12;
                                        } else {
                                            accuracy[unitData[currentUnit][2]] = 10;


                                        }
                                    }
                                }
                                else if ((b >= 40 && b <= 45) || (b >= 60 && b <= 65) || (b >= 80 && b <= 85)) {
                                    accuracy[unitData[currentUnit][2]] = 12;
                                } else {
                                    accuracy[unitData[currentUnit][2]] = 10;


                                }
                                if (currentUnit < unitCount)
                                {

                                    // Player skills add magicGridB[slot][level-1] to the attack
                                    // term; enemy skills below add magicCube[type][2][slot]
                                    // instead.
                                    damage[currentUnit][unitData[currentUnit][2]] = (magicGridB[unitData[currentUnit][6]][currentStats[unitData[currentUnit][0]][unitData[currentUnit][6]] - 1] + (unitStats[currentUnit][4] + unitStats[currentUnit][4] * ((7 + unitStats[currentUnit][8] / 10 + 1) / 100)) - (unitStats[unitData[currentUnit][2]][5] + unitStats[unitData[currentUnit][2]][5] * ((15 + unitStats[unitData[currentUnit][2]][8] / 4 + 1) / 100))) * getZoneCode(unitStats[currentUnit][6], unitStats[unitData[currentUnit][2]][6]) / 10 * accuracy[unitData[currentUnit][2]] / 10;
                                }
                                else
                                {

                                    damage[currentUnit][unitData[currentUnit][2]] = (magicCube[unitData[currentUnit][0]][2][unitData[currentUnit][6]] + (unitStats[currentUnit][4] + unitStats[currentUnit][4] * ((7 + unitStats[currentUnit][8] / 10 + 1) / 100)) - (unitStats[unitData[currentUnit][2]][5] + unitStats[unitData[currentUnit][2]][5] * ((15 + unitStats[unitData[currentUnit][2]][8] / 4 + 1) / 100))) * getZoneCode(unitStats[currentUnit][6], unitStats[unitData[currentUnit][2]][6]) / 10 * accuracy[unitData[currentUnit][2]] / 10;
                                }
                                if (damage[currentUnit][unitData[currentUnit][2]] <= 1) {
                                    damage[currentUnit][unitData[currentUnit][2]] = 5 + GameCanvas.randomInt(5);


                                }
                            }
                            else if (unitData[currentUnit][10] == 1)
                            {
                                // Area code 1 hits every opposing index, living or not, with a
                                // separate accuracy roll per target. The low-column-0 50/50 rule
                                // applies to both sides here.
                                if (currentUnit < unitCount)
                                {
                                    for (int i2 = unitCount; i2 < enemyCount; i2++)
                                    {
                                        byte b3 = (byte)GameCanvas.randomInt(101);
                                        if (unitStats[currentUnit][0] < unitStats[currentUnit][1] * 10 / 100)
                                        {
                                            if (b3 <= 50) {
                                                accuracy[i2] = 12;
                                            } else {
                                                accuracy[i2] = 10;


                                            }
                                        }
                                        else
                                        {
                                            if ((b3 >= 40 && b3 <= 45) || (b3 >= 60 && b3 <= 65) || (b3 >= 80 && b3 <= 85)) {
                                                accuracy[i2] = 12;
                                            } else {
                                                accuracy[i2] = 10;


                                            }
                                        }
                                        damage[currentUnit][i2] = (magicGridB[unitData[currentUnit][6]][currentStats[unitData[currentUnit][0]][unitData[currentUnit][6]] - 1] + (unitStats[currentUnit][4] + unitStats[currentUnit][4] * ((7 + unitStats[currentUnit][8] / 10 + 1) / 100)) - (unitStats[i2][5] + unitStats[i2][5] * ((15 + unitStats[i2][8] / 4 + 1) / 100))) * getZoneCode(unitStats[currentUnit][6], unitStats[i2][6]) / 10 * accuracy[i2] / 10;
                                        if (damage[currentUnit][i2] <= 1) {
                                            damage[currentUnit][i2] = 5 + GameCanvas.randomInt(5);

                                        }
                                    }
                                }
                                else
                                {
                                    for (int i3 = 0; i3 < unitCount; i3++)
                                    {
                                        byte b4 = (byte)GameCanvas.randomInt(101);
                                        if (unitStats[currentUnit][0] < unitStats[currentUnit][1] * 10 / 100)
                                        {
                                            if (b4 <= 50) {
                                                accuracy[i3] = 12;
                                            } else {
                                                accuracy[i3] = 10;


                                            }
                                        }
                                        else
                                        {
                                            if ((b4 >= 40 && b4 <= 45) || (b4 >= 60 && b4 <= 65) || (b4 >= 80 && b4 <= 85)) {
                                                accuracy[i3] = 12;
                                            } else {
                                                accuracy[i3] = 10;


                                            }
                                        }
                                        damage[currentUnit][i3] = (magicCube[unitData[currentUnit][0]][2][unitData[currentUnit][6]] + (unitStats[currentUnit][4] + unitStats[currentUnit][4] * ((7 + unitStats[currentUnit][8] / 10 + 1) / 100)) - (unitStats[i3][5] + unitStats[i3][5] * ((15 + unitStats[i3][8] / 4 + 1) / 100))) * getZoneCode(unitStats[currentUnit][6], unitStats[i3][6]) / 10 * accuracy[i3] / 10;
                                        if (damage[currentUnit][i3] <= 1) {
                                            damage[currentUnit][i3] = 5 + GameCanvas.randomInt(5);


                                        }
                                    }
                                }
                            }
                            else if (unitData[currentUnit][10] == 3)
                            {
                                // Area code 3 sets every player-side unit's entry to a percentage
                                // of its column 1; for example, 200 at 25 gives 50.
                                for (int i4 = 0; i4 < unitCount; i4++)
                                {
                                    damage[currentUnit][i4] = unitStats[i4][1] * magicGridB[unitData[currentUnit][6]][currentStats[unitData[currentUnit][0]][unitData[currentUnit][6]] - 1] / 100;
                                }
                            }
                            else if (unitData[currentUnit][10] == 2)
                            {
                                if (currentUnit < unitCount)
                                {
                                    if (unitData[currentUnit][6] == 2 || unitData[currentUnit][6] == 9) {
                                        damage[currentUnit][unitData[currentUnit][2]] = unitStats[unitData[currentUnit][2]][1] * magicGridB[unitData[currentUnit][6]][currentStats[unitData[currentUnit][0]][unitData[currentUnit][6]] - 1] / 100;
                                    }

                                    else if (unitData[currentUnit][6] == 6) {
                                        // Slot 6 takes a percentage of the target's column 5 and
                                        // also stores it in attackTable2[target][0][0], setting
                                        // [1][0] to 4.
                                        damage[currentUnit][unitData[currentUnit][2]] = unitStats[unitData[currentUnit][2]][5] * magicGridB[unitData[currentUnit][6]][currentStats[unitData[currentUnit][0]][unitData[currentUnit][6]] - 1] / 100;
                                        attackTable2[unitData[currentUnit][2]][0][0] = (short) damage[currentUnit][unitData[currentUnit][2]];
                                        attackTable2[unitData[currentUnit][2]][1][0] = 4;
                                    }
                                }
                                else if (unitData[currentUnit][9] == 6) {
                                    damage[currentUnit][unitData[currentUnit][2]] = magicCube[unitData[currentUnit][0]][2][unitData[currentUnit][6]];

                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Records the action code in column 1 and clears the level-layout cell tied to
                    // the actor's column 3 before handing off to state -85.
                    state = -85;
                    unitData[currentUnit][1] = unitData[currentUnit][4];

                    GameData.levelLayouts[0][unitData[currentUnit][3]][0] = 0;
                }
                break;
            }
            // No unit at or after currentUnit may act, so the round ends.
            if (i >= enemyCount) {
                for (int i5 = 0; i5 < attackTable2.length; i5++)
                {
                    if (attackTable2[i5][1][1] != 0)
                    {
                        hasPendingEffects = true;
                        break;
                    }
                }

                // The first time pending effects exist, all living units from both sides are
                // gathered for a pass at state -51. currentAttackIndex = 1 stops this branch from
                // repeating until the next round resets it.
                if (hasPendingEffects && currentAttackIndex == 0)
                {
                    byte b5 = 0;

                    for (int i6 = 0; i6 < enemyCount; i6++) {
                        if (unitStats[i6][0] > 0) {
                            b5++;
                        }
                    }
                    activeUnits = null;
                    activeUnits = new byte[b5];
                    int i7 = 0;

                    for (int i8 = 0; i8 < enemyCount; i8++)
                    {
                        if (unitStats[i8][0] > 0)
                        {
                            activeUnits[i7] = (byte)i8;
                            i7++;
                        }
                    }
                    state = -51;
                    resetActionFlags();

                    currentAttackIndex = 1;
                    blinkTimer = 0;
                    stateStep = 10;
                }
                else
                {

                    currentUnit = 0;
                    state = -70;
                    resetActionFlags();

                    currentAttackIndex = 0;
                    selectedUnit = 0;
                    // Relies on a living player-side unit existing, which the defeat check
                    // guarantees here.
                    while (unitStats[selectedUnit][0] <= 0) {
                        selectedUnit++;
                    }


                    // Each unit's column 5 is reduced by its accumulated damageDealt, which is
                    // then cleared so it applies only once.
                    for (int i9 = 0; i9 < damageDealt.length; i9++)
                    {
                        unitStats[i9][5] -= damageDealt[i9];
                        damageDealt[i9] = 0;
                    }



                    for (int i10 = 0; i10 < attackTable2.length; i10++)
                    {
                        tickUnitTimers(1, i10);
                    }


                }
            }
        }
    }

    /**
     * Draws text one 8-pixel cell at a time with anchor 24 (TOP|RIGHT), so each glyph's top-right
     * corner sits at (n + offset, y). For example, "12/5" takes source x 8, 16, 80 and 40 and is
     * drawn at n, n+8, n+16 and n+24.
     */
    public final void drawDigits(Graphics graphics, int n, int y, String text) {
        int offset = 0;
        for (int i = 0; i < text.length(); i++) {
            final char char1;
            if ((char1 = text.charAt(i)) >= '0' && char1 <= '9') {
                final int int1 = Integer.parseInt(text.substring(i, i + 1));
                graphics.drawRegion(backgroundImage, int1 << 3, 0, 8, 10, 0, n + offset, y, 24);
            } else if (char1 == '/') graphics.drawRegion(backgroundImage, 80, 0, 8, 10, 0, n + offset, y, 24);
            offset += 8;
        }
    }
}
