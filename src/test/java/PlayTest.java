/*
 * Plays rounds through the Phone helper and checks the shot, scoring, hazard, wind, player turn,
 * unlock and high-score rules from the canvas fields and from rendered pixels. Tests reach a
 * chosen spot by loading a hole during its intro, placing the ball with ScoreCard.setBallPosition
 * or setting counters directly, then aiming and swinging as a player would. Waits are keyed to the
 * game state number, so each test moves through the states in the order the game thread sets them.
 * Map cells are 16 pixels, and positions are fixed point with 4096 to one unit, converted with
 * Golf.toFixed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PlayTest extends PhoneTest {
    private TileMap level() throws Exception {
        return (TileMap) phone.get("level");
    }

    /** Row of the air cell over the ground of a column. */
    private int restRow(int column) throws Exception {
        // Walks down the column from row 0 until the row below has a nonzero flag, so the result
        // is the last air row above the first ground; a flag in row 1 gives 0.
        int row = 0;
        while (level().flags[row + 1][column] == 0) {
            row++;
        }
        return row;
    }

    /** Plays one weak shot to the right and waits for the next turn. */
    private void weakShot() throws Exception {
        // Aims 20 degrees and swings at the lowest level, then waits for flight (state 4) and for
        // either the next aim (2) or the scorecard (5).
        phone.aim(20);
        phone.swing(1);
        phone.waitFor(() -> phone.state() == 4, 3000);
        phone.waitFor(() -> phone.state() == 2 || phone.state() == 5, 20000);
    }

    private int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masks off the alpha byte so the colour compares as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    private Image screenshot() {
        // Paints a fresh frame into an off-screen image of 176 by 220 pixels so single pixels can
        // be read.
        Image image = Image.createImage(176, 220);
        phone.canvas.paint(image.getGraphics());
        return image;
    }

    /** Hops the ball straight up from the edge of the first hole's cup. */
    private void holeInOne() throws Exception {
        phone.chooseLanguage(0);
        phone.startRound(0, 1, 1);
        // Puts the ball on the cup before the intro ends, so a straight-up hop at level 1 lands
        // back in it.
        phone.card(1).setBallPosition(level().cupX, level().cupY);
        phone.skipIntro();
        phone.aim(90);
        phone.swing(1);
        phone.waitFor(() -> (Boolean) phone.get("holed"), 10000);
    }

    @Test
    public void aHoleStartsWithItsIntroThenAimsAndShoots() throws Exception {
        phone.chooseLanguage(0);
        long start = System.currentTimeMillis();
        phone.startRound(0, 1, 1);
        phone.waitFor(() -> phone.state() == 2, 5000);
        // The intro lasts about 3 s; 2900 ms allows for timer granularity.
        assertTrue(System.currentTimeMillis() - start >= 2900);
        int angle = phone.getInt("angle");
        phone.tap(Phone.KEY6);
        // One tap of 6 turns the aim clockwise by 2.5 degrees, 10240 in fixed point, and a tap of
        // 4 turns it back.
        assertEquals(angle - Golf.parseFixed("2.5"), phone.getInt("angle"));
        phone.tap(Phone.KEY4);
        assertEquals(angle, phone.getInt("angle"));
        // Holding a key for 3 s runs the aim to its limit: 160 degrees on the 4 side, where the
        // view turns to face back, and 20 on the 6 side.
        phone.hold(Phone.KEY4, 3000);
        assertEquals(Golf.toFixed(160), phone.getInt("angle"));
        assertTrue("the view panned round", (Boolean) phone.get("facingBack"));
        phone.hold(Phone.KEY6, 3000);
        assertEquals(Golf.toFixed(20), phone.getInt("angle"));
        assertFalse((Boolean) phone.get("facingBack"));
        int tee = phone.card(1).ballX;
        // The first 5 starts the power meter and the second fires.
        phone.press(Phone.KEY5);
        assertTrue((Boolean) phone.get("charging"));
        phone.press(Phone.KEY5);
        phone.waitFor(() -> phone.state() == 4, 3000);
        phone.waitFor(() -> phone.state() == 2, 20000);
        // strokes reads 2 once the second turn begins, and the ball has moved right of the tee.
        assertEquals(2, phone.card(1).strokes);
        assertTrue(phone.card(1).ballX > tee);
    }

    @Test
    public void theCupHolesTheBallThenTheScorecardLeadsToTheNextHole() throws Exception {
        holeInOne();
        assertEquals("hole in one", 1, phone.card(1).strokes);
        phone.waitFor(() -> phone.state() == 5, 15000);
        assertEquals(1, phone.card(1).holeStrokes[0]);
        // The total is strokes against par, written as one stroke minus three.
        assertEquals(1 - 3, phone.card(1).totalStrokes);
        // SELECT on the scorecard loads hole 2 and returns to its intro, state 1.
        phone.press(Phone.SELECT);
        assertEquals(2, phone.getInt("holeNumber"));
        assertEquals(1, phone.state());
    }

    @Test
    public void waterAndOutOfBoundsCostAStroke() throws Exception {
        phone.chooseLanguage(0);
        phone.startRound(0, 1, 1);
        phone.loadHole(4);
        // Entries 4 and 5 of a zone hold the column and row of its drop cell, used here as the
        // start so the shot lands in the zone.
        int[] zone = level().zones[0];
        phone.placeBall(1, zone[4], zone[5]);
        phone.skipIntro();
        phone.aim(20);
        phone.swing(1);
        // State 11 marks the penalty; the ball goes back to the drop cell, centred in its column
        // and resting on the floor of its row.
        phone.waitFor(() -> phone.state() == 11, 10000);
        phone.waitFor(() -> phone.state() == 2, 5000);
        assertEquals("the shot and the drop", 3, phone.card(1).strokes);
        assertEquals(Golf.toFixed(zone[4] * 16 + 8), phone.card(1).ballX);
        assertEquals(Golf.toFixed((zone[5] + 1) * 16), phone.card(1).ballY);

        // Finds the first column from 1 whose bottom row has no flag, a gap in the floor.
        int gap = 1;
        while (level().flags[level().tileRows - 1][gap] != 0) {
            gap++;
        }
        // gap*16-8 is the centre of the column left of the gap, and the ball rests on that
        // column's ground; beginTurn restarts aiming there.
        phone.card(1).setBallPosition(Golf.toFixed(gap * 16 - 8), Golf.toFixed((restRow(gap - 1) + 1) * 16));
        phone.call("beginTurn");
        int x = phone.card(1).ballX;
        weakShot();
        // The weak shot falls into the gap, costing a stroke, and the ball is replayed from where
        // it stood.
        assertEquals(4, phone.card(1).strokes);
        assertEquals("played again from the same spot", x, phone.card(1).ballX);
    }

    @Test
    public void twelveStrokesEndTheHole() throws Exception {
        aimOnTheFirstTee();
        // With 11 strokes, the next shot reaches 12 and the hole ends after the ball settles
        // (state 10), recording 12.
        phone.card(1).strokes = 11;
        phone.aim(20);
        phone.swing(1);
        phone.waitFor(() -> phone.state() == 10, 20000);
        assertTrue(phone.card(1).settled);
        phone.waitFor(() -> phone.state() == 5, 5000);
        assertEquals(12, phone.card(1).holeStrokes[0]);
    }

    @Test
    public void inSandTheAimIsFlatAndTheSandMeterPlays() throws Exception {
        phone.chooseLanguage(0);
        phone.startRound(0, 1, 1);
        phone.loadHole(2);
        int column = 0;
        // Looks for the first column whose ground tile under the rest row is tile 8, the sand the
        // test expects.
        while (level().tiles[restRow(column) + 1][column] != 8) {
            column++;
        }
        phone.placeBall(1, column, restRow(column));
        phone.skipIntro();
        // On sand the surface reads 3 and the aim starts at 0, toward the cup.
        assertEquals(3, phone.getInt("m_surface"));
        assertEquals("faces the cup", 0, phone.getInt("angle"));
        // In sand a tap only flips the aim between 0 and 180 degrees; the wait lets the flip
        // finish before the next tap.
        phone.tap(Phone.KEY4);
        assertEquals(Golf.toFixed(180), phone.getInt("angle"));
        phone.waitFor(() -> phone.state() == 2, 3000);
        phone.tap(Phone.KEY6);
        assertEquals(0, phone.getInt("angle"));
        phone.waitFor(() -> phone.state() == 2, 3000);
        // The sand meter plays animation sequence 2 while charging and 3 after the second press.
        phone.press(Phone.KEY5);
        SpriteAnimation meter = (SpriteAnimation) phone.get("meterAnim");
        assertEquals(2, meter.getSequence());
        phone.press(Phone.KEY5);
        assertEquals(3, meter.getSequence());
    }

    @Test
    public void directionKeysLookAroundTheCourse() throws Exception {
        aimOnTheFirstTee();
        int scroll = level().scrollX;
        // RIGHT enters the look-around state 3; the key stays held so the pan speed can build.
        phone.canvas.keyPressed(Phone.RIGHT);
        phone.waitFor(() -> phone.state() == 3, 1000);
        Thread.sleep(1300);
        // After 1 s held, the speed reads 73728, 18 units, and returns to 24576, 6 units, after
        // release.
        assertEquals("faster after 1 s", 73728, phone.getInt("scrollSpeed"));
        phone.canvas.keyReleased(Phone.RIGHT);
        phone.waitFor(() -> phone.getInt("scrollSpeed") == 24576, 1000);
        // Panning right lowers scrollX, and the pan velocity is cleared on release.
        assertTrue(level().scrollX < scroll);
        assertEquals(0, level().scrollDx);
        // '1' leaves look-around and returns to aiming.
        phone.press('1');
        assertEquals(2, phone.state());
    }

    @Test
    public void theShotTimerExplodesTheBallAfterFiveSeconds() throws Exception {
        aimOnTheFirstTee();
        // SELECT toggles the shot timer, so three presses end with it on.
        phone.press(Phone.SELECT);
        assertTrue((Boolean) phone.get("timerMode"));
        phone.press(Phone.SELECT);
        assertFalse((Boolean) phone.get("timerMode"));
        phone.press(Phone.SELECT);
        int tee = phone.card(1).ballX;
        phone.aim(20);
        phone.swing(3);
        long swing = System.currentTimeMillis();
        // Five seconds after the swing the ball explodes (state 6), at least 4900 ms allowing for
        // timing.
        phone.waitFor(() -> phone.state() == 6, 8000);
        assertTrue(System.currentTimeMillis() - swing >= 4900);
        phone.waitFor(() -> phone.state() == 2, 5000);
        // The strokes go from 1 to 3, the ball returns to the tee, and the timer turns off.
        assertEquals("two strokes added", 3, phone.card(1).strokes);
        assertEquals(tee, phone.card(1).ballX);
        assertFalse((Boolean) phone.get("timerMode"));
    }

    @Test
    public void inChallengeModeTheWindBlowsAndChangesBetweenTurns() throws Exception {
        ((byte[]) phone.get("saveFlags"))[3] = 1;
        // Byte 3 of the save flags unlocks the second mode, which otherwise stays locked on a
        // first run.
        phone.chooseLanguage(0);
        phone.startRound(1, 1, 1);
        assertTrue((Boolean) phone.get("useWind"));
        phone.skipIntro();
        int wind = phone.getInt("windSpeed");
        // Wind is a nonzero multiple of 15 units, at most 45, in either direction.
        assertTrue(Math.abs(wind) % Golf.toFixed(15) == 0 && Math.abs(wind) <= Golf.toFixed(45) && wind != 0);
        Image screen = screenshot();
        // Reads the wind bar inside the gauge at the bottom right of a 176 by 204 play area: 10
        // pixels in for positive wind, 30 for negative, each with its own colour.
        int bar = pixel(screen, 176 - 47 + (wind > 0 ? 10 : 30), 204 - 13 + 5);
        assertEquals(wind > 0 ? 0x425CBC : 0xE74859, bar);
        // A wind of 1 is not a valid draw, so a magnitude of at least 15 later shows that a new
        // wind was chosen.
        phone.set("windSpeed", 1);
        weakShot();
        assertTrue("a new wind for the next turn", Math.abs(phone.getInt("windSpeed")) >= Golf.toFixed(15));
    }

    @Test
    public void playersTakeTurnsWithTheirOwnTags() throws Exception {
        // Language 2 has the French tag image, which the screenshot check reads.
        phone.chooseLanguage(2);
        phone.startRound(0, 1, 2);
        phone.skipIntro();
        assertEquals(1, phone.getInt("currentPlayer"));
        weakShot();
        assertEquals(2, phone.getInt("currentPlayer"));
        Image screen = screenshot();
        // The tag is drawn 18 pixels left of and 32 above the ball on screen, found by adding the
        // scroll to the ball position.
        int x = Golf.fixedToInt(phone.card(2).ballX + level().scrollX) - 18;
        int y = Golf.fixedToInt(phone.card(2).ballY + level().scrollY) - 32;
        // The expected colour is read 13 pixels further right in fp.png than on screen, where
        // player 2's tag is taken from.
        assertEquals("French tag of player 2", pixel(Image.createImage("/fp.png"), 13 + 6, 5), pixel(screen, x + 6, y + 5));
        weakShot();
        assertEquals(1, phone.getInt("currentPlayer"));
        // Turns alternate, so each player has played one shot and stands at 2 strokes.
        assertEquals(2, phone.card(1).strokes);
        assertEquals(2, phone.card(2).strokes);
    }

    @Test
    public void aRoundAtParOrBetterOpensTheNextCourseAndEntersTheHighScores() throws Exception {
        holeInOne();
        phone.waitFor(() -> phone.state() == 5, 20000);
        // Setting the hole to 9 makes SELECT on the scorecard end the round (state 9) instead of
        // loading the next hole.
        phone.set("holeNumber", (byte) 9);
        phone.press(Phone.SELECT);
        phone.waitFor(() -> phone.state() == 9 && !(Boolean) phone.get("loading"), 2000);
        assertTrue((Boolean) phone.get("showPrompt"));
        // The round, 2 under par, sets save flag 1, opening the next course.
        assertEquals(1, ((byte[]) phone.get("saveFlags"))[1]);
        int[] scores = (int[]) phone.get("scores");
        // The new score ties the default best of -2, so it goes second in the course's list of
        // five.
        assertEquals(-2, scores[1]);
        assertEquals("a", ((String[]) phone.get("scoreNames"))[1]);
        RecordStore store = RecordStore.openRecordStore("golfscr", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        // Skips the first entry by one byte plus its first byte's value; the second entry's bytes
        // are expected to be 1 then 'a'.
        int second = 1 + data[0];
        assertEquals(1, data[second]);
        assertEquals('a', data[second + 1]);
        phone.press(Phone.SELECT);
        assertEquals(0, phone.screen());
    }

    @Test
    public void theThirdCourseOpensTheChallengeMode() throws Exception {
        ((byte[]) phone.get("saveFlags"))[2] = 1;
        phone.chooseLanguage(0);
        phone.startRound(0, 3, 1);
        phone.skipIntro();
        // 11 strokes and a weak shot end the hole at 12; the total is then reset to 0 so the round
        // counts at par.
        phone.card(1).strokes = 11;
        weakShot();
        phone.card(1).totalStrokes = 0;
        phone.set("holeNumber", (byte) 9);
        phone.press(Phone.SELECT);
        phone.waitFor(() -> phone.state() == 9, 2000);
        // Finishing the third course sets save flag 3, opening the second mode.
        assertEquals(1, ((byte[]) phone.get("saveFlags"))[3]);
    }

    @Test
    public void highScoresShowFivePerCourse() throws Exception {
        phone.chooseLanguage(0);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        assertEquals(2, phone.screen());
        int[] scores = (int[]) phone.get("scores");
        // Each course keeps five scores at course*5; the defaults run from -2 at the top to 7 at
        // the bottom.
        for (int course = 0; course < 3; course++) {
            assertEquals(-2, scores[course * 5]);
            assertEquals(7, scores[course * 5 + 4]);
        }
        Image background = level().background;
        // RIGHT and LEFT switch the shown course and load its map as the background.
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.getInt("m_courseIndex"));
        assertNotSame(background, level().background);
        phone.press(Phone.LEFT);
        assertEquals(0, phone.getInt("m_courseIndex"));
        phone.press(Phone.BACK);
        assertEquals(0, phone.screen());
    }
}
