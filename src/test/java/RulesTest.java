/*
 * Exercises the rules with no MIDlet running: fixed-point helpers, trigonometry and aim
 * projection, a scorecard's strokes against par, sprite animation timing, and loading a hole block
 * into a TileMap. Fixed point uses 4096 as one, so 6144 is 1.5 and 10240 is 2.5. Animation timing
 * is faked by restoring state with a start time moved into the past before update. The hole block
 * is built byte by byte with DataOutputStream so each parsed field can be traced to its input.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** The rules under the jobs: fixed point, strokes against par, animations and hole data. */
public class RulesTest {
    @Test
    public void fixedPointArithmetic() {
        // 1.5 times 2.5 is 3.75, or 15360, with the sign carried through.
        assertEquals(15360, Golf.multiplyFixed(6144, 10240));
        assertEquals(-15360, Golf.multiplyFixed(-6144, 10240));
        assertEquals(12288, Golf.divideFixed(6144, 2048));
        assertEquals(-12288, Golf.divideFixed(-6144, 2048));
        // 1.5 divided by 2.0 gives 0.75, or 3072.
        assertEquals("a whole divisor", 3072, Golf.divideFixed(6144, 8192));
        assertEquals(10240, Golf.parseFixed("2.5"));
        assertEquals(-2048, Golf.parseFixed("-0.5"));
        assertEquals(2048, Golf.parseFixed(".5"));
        // 1.5 goes to 2 and -1.5 to -2, while -1.2 (-4915) goes to -1, so halves round away from
        // zero.
        assertEquals(2, Golf.fixedToInt(6144));
        assertEquals(-1, Golf.fixedToInt(-4915));
        assertEquals(-1, Golf.fixedToInt(Golf.toFixed(-1)));
        assertEquals(-2, Golf.fixedToInt(-6144));
    }

    @Test
    public void sinesAndAimVectors() {
        assertEquals(0, Golf.sine(0));
        // Sine takes fixed-point radians: 6434 is about pi/2 and 19302 about 3pi/2; 25736 is a
        // full turn of 2pi.
        assertEquals(4096, Golf.sine(6434));
        assertEquals(-4096, Golf.sine(19302));
        assertEquals(4096, Golf.cosine(0));
        assertEquals("a full turn folds back", Golf.sine(1000), Golf.sine(25736 + 1000));
        // projectY takes degrees in fixed point; 90 degrees gives -30 units because y grows
        // downward, and 45 degrees gives about 21.2, rounded to 21.
        assertEquals("straight up", -122880, Golf.projectY(30, Golf.toFixed(90)));
        assertEquals(21, Golf.fixedToInt(Golf.projectX(30, Golf.toFixed(45))));
    }

    @Test
    public void aHoleCountsItsStrokesAgainstPar() {
        ScoreCard card = new ScoreCard();
        card.strokes = 5;
        // 5 strokes on a par 4 record 5 and add 1 to the total.
        card.recordStroke(0, 4, false);
        assertEquals(5, card.holeStrokes[0]);
        assertEquals(1, card.totalStrokes);
        card.strokes = 3;
        // With the timer flag, 3 strokes record 2, and 2 against par 4 brings the total from 1 to
        // -1.
        card.recordStroke(1, 4, true);
        assertEquals("the shot timer gives a stroke back", 2, card.holeStrokes[1]);
        assertEquals(-1, card.totalStrokes);
    }

    @Test
    public void animationsWrapOrResetAtTheirLastFrame() {
        SpriteAnimation anim = new SpriteAnimation(0, 0, 8, 8, 2, false);
        anim.addSequence(0, 0, 3, 100);
        anim.addSequence(1, 4, 5, 100);
        anim.play(0, 1, 1, false);
        assertEquals(1, anim.isPlaying());
        // Moving the start 250 ms back lets update advance the frames as if that time had passed.
        anim.restoreState(anim.state, System.currentTimeMillis() - 250);
        anim.update();
        assertEquals(2, anim.getFrame());
        anim.play(0, 1, 1, false);
        assertEquals("the same sequence keeps its frame", 2, anim.getFrame());
        anim.restoreState(anim.state, System.currentTimeMillis() - 250);
        anim.update();
        assertEquals("wraps to its first frame", 0, anim.getFrame());
        anim.play(1, 1, 0, true);
        assertEquals(4, anim.getFrame());
        // A sequence played once with reset stops after its frames run out, and isPlaying reads 0.
        anim.restoreState(anim.state, System.currentTimeMillis() - 350);
        anim.update();
        assertEquals("reset once played", 0, anim.isPlaying());
    }

    @Test
    public void aHoleBlockGivesTilesFlagsTeeAndWaterZones() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout: a short, row and column counts, then a byte per cell with the tile in the upper
        // five bits and the flags in the lower three.
        out.writeShort(0);
        out.writeByte(2);
        out.writeByte(3);
        // Cell 1 holds tile 8 with flag 1, and cell 3, row 1 column 0, holds flag 5.
        out.write(new byte[] {0, 8 << 3 | 1, 12 << 3 | 7, 6 << 3 | 5, 2 << 3 | 1, 1 << 3 | 1});
        out.writeByte(0);
        out.writeByte(1);
        out.writeByte(2);
        // Each zone is an int of four 6-bit fields followed by a short of two 6-bit fields; the
        // short gives zones[i][4] and [5], so 2<<6|0 gives 2 and 0.
        out.writeInt(0 << 18 | 1 << 12 | 1 << 6 | 1);
        out.writeShort(2 << 6 | 0);
        out.writeInt(0 << 18 | 0 << 12 | 2 << 6 | 1);
        out.writeShort(1 << 6 | 1);
        // The loader reads the static screen size, so it is set before the map is built.
        GolfCanvas.screenWidth = 176;
        GolfCanvas.screenHeight = 204;
        TileMap level = new TileMap(176, 204);
        level.loadLevel(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(2, level.tileRows);
        assertEquals(3, level.tileCols);
        assertEquals(8, level.tiles[0][1]);
        assertEquals(1, level.flags[0][1]);
        assertEquals(5, level.flags[1][0]);
        assertEquals("the cup", Golf.toFixed(2 * 16 + 8), level.cupX);
        assertEquals(0, level.cupY);
        assertEquals("the tee, row first", Golf.toFixed(16 - 4), level.spawnY);
        assertEquals(Golf.toFixed(16 + 8), level.spawnX);
        assertEquals(2, level.zones[0][4]);
        assertEquals(0, level.zones[0][5]);
        assertEquals("the first match wins", 0, level.findZone(1, 1));
        assertEquals(1, level.findZone(0, 2));
        assertEquals(-1, level.findZone(0, 3));
        level.scrollDx = -Golf.toFixed(6);
        level.scrollDy = -Golf.toFixed(6);
        level.updateScroll();
        // The map is 48 by 32 pixels, smaller than the 176 by 204 screen, so neither scrolling nor
        // dragging moves it from 0.
        assertEquals("a map smaller than the screen stays put", 0, level.scrollX);
        assertEquals(0, level.scrollY);
        level.dragTo(Golf.toFixed(40), Golf.toFixed(40), Golf.toFixed(100), true);
        assertEquals(0, level.scrollX);
    }
}
