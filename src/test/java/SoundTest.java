/*
 * Checks when the theme music and sound effects play by reading the static players on GolfCanvas
 * and Golf, where Golf.currentPlayer holds the one now sounding. Effect players are wrapped in a
 * dynamic proxy that records each start, and whether the theme was still loaded at that moment,
 * before passing every call to the real player. Music and vibration switches are set directly
 * before the menus are used, and pause and start are called on the MIDlet itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest extends PhoneTest {
    private Object playing() throws Exception {
        // Reads which player Golf holds as currently playing.
        return Phone.golfStatic("currentPlayer");
    }

    /** With the shot timer on, a full swing into the wall behind the tee: a hard bounce. */
    private void timedShotAgainstTheWall() throws Exception {
        // With the timer on, a full swing at 110 degrees sends the ball left into the wall behind
        // the tee, so one shot gives a swing, a bounce and the explosion.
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
        // A loop count of -1 in the underlying player means the theme repeats without end.
        assertEquals(-1, Phone.field(theme.getClass(), "iLoopCount").get(theme));
        assertSame(theme, playing());
    }

    @Test
    public void theThemeStaysSilentWithMusicOff() throws Exception {
        GolfCanvas.musicOn = false;
        phone.chooseLanguage(0);
        assertNotEquals(Player.STARTED, GolfCanvas.music.getState());
    }

    /** Swaps an effect's player for one that notes each start, and whether the theme was still there. */
    private void noteStarts(String name, List<String> started) throws Exception {
        Player real = (Player) Phone.golfStatic(name);
        Phone.field(Golf.class, name).set(null, Proxy.newProxyInstance(Player.class.getClassLoader(),
                new Class<?>[] {Player.class}, (proxy, method, args) -> {
                    if (method.getName().equals("start")) {
                        // A name without the suffix shows the theme had been released before the
                        // effect started.
                        started.add(GolfCanvas.music == null ? name : name + " over the theme");
                    }
                    return method.invoke(real, args);
                }));
    }

    @Test
    public void theSwingABounceAndTheTimerPlayTheirEffects() throws Exception {
        List<String> started = new CopyOnWriteArrayList<>();
        for (String name : new String[] {"swingPlayer", "bouncePlayer", "explosionPlayer"}) {
            noteStarts(name, started);
        }
        timedShotAgainstTheWall();
        phone.waitFor(() -> started.contains("explosionPlayer"), 8000);
        // The swing and the first bounce each start with the theme released, in that order.
        assertEquals(Arrays.asList("swingPlayer", "bouncePlayer"), started.subList(0, 2));
        assertSame(Phone.golfStatic("explosionPlayer"), playing());
    }

    @Test
    public void noEffectPlaysWithVibrationOff() throws Exception {
        GolfCanvas.vibrationOn = false;
        timedShotAgainstTheWall();
        phone.waitFor(() -> phone.state() == 6, 8000);
        phone.waitFor(() -> phone.state() == 2, 5000);
        // With vibration off no effect takes over, and the theme keeps playing after the
        // explosion.
        assertSame(GolfCanvas.music, playing());
        assertEquals(Player.STARTED, GolfCanvas.music.getState());
    }

    @Test
    public void pauseReleasesTheThemeAndStartReloadsIt() throws Exception {
        phone.chooseLanguage(0);
        // pauseApp releases the theme player, leaving the field null; startApp loads it again and
        // sets the delay to 20 before it starts.
        phone.golf.pauseApp();
        assertNull(GolfCanvas.music);
        phone.golf.startApp();
        assertNotNull(GolfCanvas.music);
        assertEquals(20, GolfCanvas.musicDelay);
        phone.waitFor(() -> GolfCanvas.music.getState() == Player.STARTED, 3000);
    }
}
