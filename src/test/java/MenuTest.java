/*
 * Drives the menus of a freshly started MIDlet through the Phone helper and checks the menu screen
 * number and canvas fields after each key. Each test inherits a new MIDlet on the language menu
 * (screen 59) from PhoneTest, so record stores start empty and every lock applies as on a first
 * run. The tests cover per-language texts, cursor wrap, the mode and course locks, multi-tap name
 * entry, options persisted through the "golfpro" record store, exit confirmation, paged help text
 * and the pause menu. Each Phone.press blocks until the game thread has consumed the key, so the
 * assertions that follow see the settled state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest extends PhoneTest {
    @Test
    public void eachLanguageLoadsItsOwnTexts() throws Exception {
        // Sets of one menu name and of the help text per language; distinct sizes at the end show
        // that no two languages share a text.
        Set<String> items = new HashSet<>();
        Set<String> helps = new HashSet<>();
        for (int lang = 0; lang < 5; lang++) {
            phone.chooseLanguage(lang);
            // Entries 0 to 58 must all be loaded for the chosen language.
            String[] names = (String[]) phone.get("currentNames");
            for (int i = 0; i < 59; i++) {
                assertNotNull("entry " + i, names[i]);
            }
            // The language field stores 60 plus the index, so English reads 60 and the fifth
            // language 64.
            assertEquals(60 + lang, phone.getInt("v_language"));
            items.add(names[1]);
            helps.add(Golf.helpText);
            assertTrue(phone.getInt("helpLines") >= 8);
            assertTrue(Golf.modeLockedText.length() > 0 && Golf.courseLockedText.length() > 0);
            assertTrue(Golf.aboutText.length() > 0);
            // The French player tag image exists only for language index 2 and is left null for
            // the others.
            assertEquals("French player tags", lang == 2, phone.get("fpImage") != null);
            // BACK from the main menu returns to the language menu, where the next pass moves DOWN
            // one step further.
            phone.press(Phone.BACK);
            assertEquals(59, phone.screen());
        }
        assertEquals(5, items.size());
        assertEquals(5, helps.size());
    }

    @Test
    public void mainMenuWrapsAround() throws Exception {
        phone.chooseLanguage(0);
        // UP from the first entry wraps to the last, index 5, so the main menu has six entries;
        // two DOWNs then wrap through 0 to 1.
        phone.press(Phone.UP);
        assertEquals(5, phone.getInt("v_menuCursor"));
        phone.press(Phone.DOWN, 2);
        assertEquals(1, phone.getInt("v_menuCursor"));
        phone.press(Phone.UP);
        assertEquals(0, phone.getInt("v_menuCursor"));
    }

    @Test
    public void challengeModeIsLockedOnAFirstRunAndNormalGoesOn() throws Exception {
        phone.chooseLanguage(0);
        phone.press(Phone.SELECT);
        assertEquals(22, phone.screen());
        // The second mode entry is locked while nothing is unlocked, so SELECT shows the lock text
        // on screen 24 and does not go on.
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        assertEquals(24, phone.screen());
        assertSame(Golf.modeLockedText, phone.get("helpText"));
        phone.press(Phone.BACK);
        assertEquals(22, phone.screen());
        // BACK left the cursor on the first, open mode, which leads to screen 28 with wind turned
        // off.
        phone.press(Phone.SELECT);
        assertEquals(28, phone.screen());
        assertFalse((Boolean) phone.get("useWind"));
    }

    @Test
    public void onlyTheFirstCourseIsOpenOnAFirstRun() throws Exception {
        phone.chooseLanguage(0);
        phone.press(Phone.SELECT);
        phone.press(Phone.SELECT);
        // The second course is locked, yet its map background is still loaded on screen 38 to
        // preview it.
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        assertEquals(38, phone.screen());
        assertSame(Golf.courseLockedText, phone.get("helpText"));
        assertNotNull(((TileMap) phone.get("level")).background);
        phone.press(Phone.BACK);
        assertEquals(28, phone.screen());
        // Back on the course list, SELECT starts the open course and reaches screen 1 with the
        // course index asserted as 1.
        phone.press(Phone.SELECT);
        assertEquals(1, phone.screen());
        assertEquals(1, phone.getInt("m_courseIndex"));
    }

    @Test
    public void namesAreTypedWithMultiTap() throws Exception {
        phone.chooseLanguage(0);
        phone.press(Phone.SELECT);
        phone.press(Phone.SELECT);
        phone.press(Phone.SELECT);
        // DOWN on screen 1 picks the second player count, so two names are asked for, on screens
        // 105 and 106.
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        assertEquals(105, phone.screen());
        phone.press(Phone.SELECT);
        assertEquals("an empty name does not go on", 105, phone.screen());
        // Two presses of '2' cycle its letters to "b", which stays pending until a timeout or
        // another key commits it.
        phone.press('2', 2);
        assertEquals("b", phone.get("nameBuffer").toString());
        phone.waitFor(() -> !(Boolean) phone.get("showCommit"), 1500);
        phone.press('3');
        phone.press('7');
        assertEquals("another key commits the pending letter", "bdp", phone.get("nameBuffer").toString());
        // The cursor stands after "bdp" at 3; two LEFTs bring it to 1, between 'b' and 'd'.
        phone.press(Phone.LEFT, 2);
        assertEquals(1, phone.getInt("cursorPos"));
        phone.press(Phone.BACK);
        assertEquals("the letter left of the cursor goes", "dp", phone.get("nameBuffer").toString());
        phone.press(Phone.BACK, 2);
        assertEquals("", phone.get("nameBuffer").toString());
        // BACK on an empty name leaves name entry and returns to screen 1 rather than deleting.
        phone.press(Phone.BACK);
        assertEquals(1, phone.screen());
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.press('2');
        phone.press(Phone.SELECT);
        assertEquals(106, phone.screen());
        // Three presses of '9' cycle to 'y' for the second player; SELECT then starts the round in
        // game state 1.
        phone.press('9', 3);
        phone.press(Phone.SELECT);
        phone.waitFor(() -> phone.state() == 1, 2000);
        assertEquals("a", phone.card(1).playerName);
        assertEquals("y", phone.card(2).playerName);
    }

    @Test
    public void optionsAreSavedWhenTheMidletIsDestroyedAndReadOnTheNextStart() throws Exception {
        phone.chooseLanguage(0);
        // The third main entry opens screen 3, where the SELECTs below turn music off and
        // vibration off; three presses end with it off.
        phone.press(Phone.DOWN, 2);
        phone.press(Phone.SELECT);
        assertEquals(3, phone.screen());
        phone.press(Phone.SELECT);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT, 3);
        assertFalse(GolfCanvas.musicOn);
        assertFalse(GolfCanvas.vibrationOn);
        phone.press(Phone.BACK);
        assertEquals(0, phone.screen());
        // quit destroys the MIDlet, which writes the flags; bytes 6 and 7 of record 1 then hold
        // music and vibration as 0.
        phone.quit();
        RecordStore store = RecordStore.openRecordStore("golfpro", false);
        byte[] flags = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(0, flags[6]);
        assertEquals(0, flags[7]);
        // A new canvas reads the flags back from the store, so both static switches stay off.
        new GolfCanvas();
        assertFalse(GolfCanvas.musicOn);
        assertFalse(GolfCanvas.vibrationOn);
    }

    @Test
    public void exitAsksFirst() throws Exception {
        phone.chooseLanguage(0);
        // UP wraps to the last main entry, which asks for confirmation on screen 55 instead of
        // exiting at once.
        phone.press(Phone.UP);
        phone.press(Phone.SELECT);
        assertEquals(55, phone.screen());
        phone.press(Phone.BACK);
        assertEquals(0, phone.screen());
        phone.press(Phone.UP);
        phone.press(Phone.SELECT);
        // The second SELECT confirms, and the canvas loop stops running.
        phone.press(Phone.SELECT);
        phone.waitFor(() -> !phone.canvas.running, 2000);
    }

    @Test
    public void helpAndAboutScrollByPagesOfEightLines() throws Exception {
        phone.chooseLanguage(0);
        phone.press(Phone.DOWN, 3);
        phone.press(Phone.SELECT);
        assertEquals(4, phone.screen());
        assertSame(Golf.helpText, phone.get("helpText"));
        // Each DOWN scrolls by a page of eight lines, so one press gives 8.
        phone.press(Phone.DOWN);
        assertEquals(8, phone.getInt("textScroll"));
        // Five more presses overshoot the text, and scrolling stops at helpLines, which the test
        // requires to be a whole number of pages past the first.
        phone.press(Phone.DOWN, 5);
        int last = phone.getInt("textScroll");
        assertEquals(phone.getInt("helpLines"), last);
        assertTrue(last > 8 && last % 8 == 0);
        phone.press(Phone.UP);
        assertEquals(last - 8, phone.getInt("textScroll"));
        phone.press(Phone.BACK);
        assertEquals(0, phone.screen());
        phone.press(Phone.DOWN, 4);
        phone.press(Phone.SELECT);
        assertEquals(51, phone.screen());
        assertSame(Golf.aboutText, phone.get("helpText"));
        // The about text fits on one page, so DOWN leaves the scroll at 0.
        phone.press(Phone.DOWN);
        assertEquals("one page of about", 0, phone.getInt("textScroll"));
        phone.press(Phone.BACK);
        assertEquals(0, phone.screen());
    }

    @Test
    public void thePauseMenuOpensDuringPlay() throws Exception {
        aimOnTheFirstTee();
        // BACK while aiming opens the pause menu on screen 54 with inMenu set.
        phone.press(Phone.BACK);
        assertEquals(54, phone.screen());
        assertTrue((Boolean) phone.get("inMenu"));
        phone.press(Phone.SELECT);
        assertFalse("continue", (Boolean) phone.get("inMenu"));
        // hideNotify, as when the phone interrupts the game, reopens the pause menu by itself.
        phone.canvas.hideNotify();
        assertEquals(54, phone.screen());
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        assertEquals(3, phone.screen());
        phone.press(Phone.BACK);
        assertEquals(54, phone.screen());
        phone.press(Phone.DOWN, 2);
        phone.press(Phone.SELECT);
        assertEquals(4, phone.screen());
        phone.press(Phone.BACK);
        assertEquals(54, phone.screen());
        phone.press(Phone.DOWN, 3);
        phone.press(Phone.SELECT);
        assertEquals(5, phone.screen());
        phone.press(Phone.BACK);
        assertEquals(54, phone.screen());
        // UP wraps to the last pause entry; the second SELECT confirms and returns to the main
        // menu.
        phone.press(Phone.UP);
        phone.press(Phone.SELECT);
        phone.press(Phone.SELECT);
        assertEquals(0, phone.screen());
    }
}
