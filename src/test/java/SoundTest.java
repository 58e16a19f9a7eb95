import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest extends PhoneTest {
    private Object playing() throws Exception {
        return Phone.golfStatic("currentPlayer");
    }

    /** With the shot timer on, a full swing into the wall behind the tee: a hard bounce. */
    private void timedShotAgainstTheWall() throws Exception {
        aimOnTheFirstTee();
        phone.press(Phone.SELECT);
        phone.aim(110);
        phone.swing(15);
    }

    @Test
    public void theThemeLoopsOnceALanguageIsChosen() throws Exception {
        Player theme = GolfCanvas.music;
        phone.chooseLanguage(0);
        assertEquals(Player.STARTED, theme.getState());
        assertEquals(-1, Phone.field(theme.getClass(), "iLoopCount").get(theme));
        assertSame(theme, playing());
    }

    @Test
    public void theThemeStaysSilentWithMusicOff() throws Exception {
        GolfCanvas.musicOn = false;
        phone.chooseLanguage(0);
        assertNotEquals(Player.STARTED, GolfCanvas.music.getState());
    }

    @Test
    public void theSwingABounceAndTheTimerPlayTheirEffects() throws Exception {
        timedShotAgainstTheWall();
        phone.waitFor(() -> playing() == Phone.golfStatic("swingPlayer"), 3000);
        assertNull("the theme stopped first", GolfCanvas.music);
        phone.waitFor(() -> playing() == Phone.golfStatic("bouncePlayer"), 8000);
        phone.waitFor(() -> playing() == Phone.golfStatic("explosionPlayer"), 8000);
    }

    @Test
    public void noEffectPlaysWithVibrationOff() throws Exception {
        GolfCanvas.vibrationOn = false;
        timedShotAgainstTheWall();
        phone.waitFor(() -> phone.state() == 6, 8000);
        phone.waitFor(() -> phone.state() == 2, 5000);
        assertSame(GolfCanvas.music, playing());
        assertEquals(Player.STARTED, GolfCanvas.music.getState());
    }

    @Test
    public void pauseReleasesTheThemeAndStartReloadsIt() throws Exception {
        phone.chooseLanguage(0);
        phone.golf.pauseApp();
        assertNull(GolfCanvas.music);
        phone.golf.startApp();
        assertNotNull(GolfCanvas.music);
        assertEquals(20, GolfCanvas.musicDelay);
        phone.waitFor(() -> GolfCanvas.music.getState() == Player.STARTED, 3000);
    }
}
