/*
 * Runs the game as a MIDlet: the constructor stores the single instance for quit, builds the
 * GolfCanvas and loads four MIDI players, startApp shows the canvas, and pauseApp and startApp
 * release and reload the theme. The static helpers do 20.12 fixed-point math, where 4096 is 1.0:
 * multiply, divide, parse, round, and table-driven sine and cosine of fixed-point radians.
 * projectX and projectY combine these to turn a pixel length and a fixed-point degree angle into
 * fixed-point offsets. Sound effects and the theme share currentPlayer: each play call stops
 * whatever it holds, starts its own player and records it, and stopMusic closes and drops the
 * theme when that is the one playing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class Golf extends MIDlet {

    // Sine of 0..90 degrees in 20.12 fixed point
    private static final int[] sineTable = { 0, 71, 142, 214, 285, 357, 428, 499, 570, 641, 711, 781, 851, 921, 990, 1060, 1128, 1197, 1265, 1333, 1400, 1468, 1534, 1600, 1665, 1730, 1795, 1859, 1922, 1985, 2048, 2109, 2170, 2230, 2290, 2349, 2407, 2464, 2521, 2577, 2632, 2686, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 3137, 3183, 3227, 3271, 3313, 3355, 3395, 3434, 3473, 3510, 3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823, 3849, 3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020, 4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093, 4095, 4096 };
    private static Player bouncePlayer;
    /**
     * The player last started by a play method or set by startApp; stopMusic stops only this one.
     */
    private static Player currentPlayer;
    private static Player explosionPlayer;
    /**
     * Set by the constructor so the static quit can reach the running MIDlet.
     */
    private static Golf instance;
    /**
     * Set when pauseApp released the theme, so startApp knows to load it again.
     */
    private static boolean resumePending;
    private static Player swingPlayer;
    static String aboutText;
    static String courseLockedText;
    static String helpText;
    static String modeLockedText;
    private GolfCanvas gameScreen;

    public Golf() {
        Golf.instance = this;
        this.gameScreen = new GolfCanvas();
        Golf.resumePending = false;
        this.loadMusic();
    }
    
    /**
     * The argument is fixed-point radians; adding 6435, about a quarter turn, shifts sine by 90
     * degrees, so cosine(0) reads sine(6435), which lands on whole degree 90 and returns 4096.
     */
    public static final int cosine(int n) {
        return sine(n + 6435);
    }
    
    /**
     * The player is created unrealized from a MIDI resource on the class path; a missing resource
     * or unsupported format throws to the caller, loadMusic or startApp.
     */
    private Player loadPlayer(String res) throws Exception {
        return Manager.createPlayer(this.getClass().getResourceAsStream(res), "audio/midi");
    }
    
    private void stopScreen() {
        this.gameScreen.saveOptions();
        this.gameScreen.stopGame();
    }
    
    /**
     * Whole divisors take shortcuts: 4096 returns x, and any other multiple of 4096 divides by its
     * integer part, e.g. 20480 / 40960 gives 20480 / 10 = 2048 (0.5). Otherwise the signs are
     * removed, x and y are halved together (losing low bits) until x << shift cannot overflow, and
     * the quotient is shifted back up by the bits given up.
     */
    public static final int divideFixed(int x, int y) {
        if (y == 4096) {
            return x;
        }
        if ((y & 0xFFF) == 0x0) {
            return x / (y >> 12);
        }
        int negative = 0;
        int shift = 12;
        if ((x < 0 && y > 0) || (x > 0 && y < 0)) {
            negative = 1;
        }
        if (x < 0) {
            x = -x;
        }
        if (y < 0) {
            y = -y;
        }
        while (max(x, y) >= 1 << 31 - shift) {
            x >>= 1;
            y >>= 1;
            --shift;
        }
        int r = (x << shift) / y << 12 - shift;
        if (negative != 0) {
            return -r;
        }
        return r;
    }
    
    /**
     * Ends the app through the stored instance: destroyApp stops the game and saves options, then
     * notifyDestroyed tells the platform to finish.
     */
    public static final void quit() {
        Golf.instance.destroyApp(false);
        Golf.instance.notifyDestroyed();
    }
    
    // The fixed-point angle in degrees is converted to radians (12868 is pi)
    public static final int projectX(final int length, final int angle) {
        // For 90 degrees (368640) the product is 90 * 12868, and dividing by toFixed(180) gives
        // 6434; cosine of that reads sine(12869), whole degree 180, which returns 0, so projectX
        // gives 0.
        final int radians = divideFixed(multiplyFixed(angle, 12868), toFixed(180));
        return multiplyFixed(toFixed(length), cosine(radians));
    }
    
    public static final int projectY(final int length, final int angle) {
        final int radians = divideFixed(multiplyFixed(angle, 12868), toFixed(180));
        // Sine is negated because screen y grows downward, so angles between 0 and 180 degrees
        // give negative, upward offsets.
        return multiplyFixed(toFixed(length), -sine(radians));
    }
    
    public static final int max(final int a, final int b) {
        if (a >= b) {
            return a;
        }
        return b;
    }
    
    /**
     * A whole factor is reduced to its integer part first, e.g. 8192 * 6144 gives 2 * 6144 = 12288
     * (3.0). Otherwise each magnitude is split at mask into high bits and fractional bits, and
     * four partial products are summed so no single one overflows; 1.5 * 1.5 (6144 each) gives
     * 4096 + 1024 + 2048 + 2048 = 9216 (2.25).
     */
    public static final int multiplyFixed(int x, int y) {
        if ((x & 0xFFF) == 0x0) {
            return (x >> 12) * y;
        }
        if ((y & 0xFFF) == 0x0) {
            return x * (y >> 12);
        }
        int negative = 0;
        int shift = 12;
        int mask = 4095;
        if ((x < 0 && y > 0) || (x > 0 && y < 0)) {
            negative = 1;
        }
        if (x < 0) {
            x = -x;
        }
        if (y < 0) {
            y = -y;
        }
        // Large operands are halved together and the mask shrinks with shift, so the split follows
        // the scale; the sum is shifted back by the bits dropped.
        while (max(x, y) >= 1 << 31 - shift) {
            x >>= 1;
            y >>= 1;
            --shift;
            mask >>= 1;
        }
        int r = (x >> shift) * (y >> shift) << shift;
        r += (x & mask) * (y & mask) >> shift;
        r += (x & ~mask) * (y & mask) >> shift;
        r += (x & mask) * (y & ~mask) >> shift;
        r <<= 12 - shift;
        // A sum that wrapped past the int range comes out negative and is returned as 0, before
        // the sign is applied.
        if (r < 0) {
            return 0;
        }
        if (negative != 0) {
            return -r;
        }
        return r;
    }
    
    /**
     * Effects play only when GolfCanvas.vibrationOn is set. The current player, theme included, is
     * stopped first so one player runs at a time; if starting fails the error is ignored and
     * currentPlayer stays null from stopMusic.
     */
    public static final void playBounce() {
        if (GolfCanvas.vibrationOn) {
            stopMusic();
            if (Golf.bouncePlayer != null) {
                try {
                    Golf.bouncePlayer.realize();
                    Golf.bouncePlayer.prefetch();
                    Golf.bouncePlayer.start();
                    Golf.currentPlayer = Golf.bouncePlayer;
                }
                catch (Exception ex) {}
            }
        }
    }
    
    public static final void playExplosion() {
        if (GolfCanvas.vibrationOn) {
            stopMusic();
            if (Golf.explosionPlayer != null) {
                try {
                    Golf.explosionPlayer.realize();
                    Golf.explosionPlayer.prefetch();
                    Golf.explosionPlayer.start();
                    Golf.currentPlayer = Golf.explosionPlayer;
                }
                catch (Exception ex) {}
            }
        }
    }
    
    public static final void playSwing() {
        if (GolfCanvas.vibrationOn) {
            stopMusic();
            if (Golf.swingPlayer != null) {
                try {
                    Golf.swingPlayer.realize();
                    Golf.swingPlayer.prefetch();
                    Golf.swingPlayer.start();
                    Golf.currentPlayer = Golf.swingPlayer;
                }
                catch (Exception ex) {}
            }
        }
    }
    
    /**
     * setLoopCount(-1) loops without end and comes before start, since a started player rejects
     * it.
     */
    public static final void playTheme() {
        if (GolfCanvas.music != null && GolfCanvas.musicOn) {
            try {
                GolfCanvas.music.realize();
                GolfCanvas.music.prefetch();
                GolfCanvas.music.setLoopCount(-1);
                GolfCanvas.music.start();
                Golf.currentPlayer = GolfCanvas.music;
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Returns fixed plus half a unit of the given decimal place, away from zero, without
     * truncating: f is 10 to the power precision + 1, so precision 0 adds 5/10 = 2048 (0.5) and
     * precision 1 adds 5/100 = 204.
     */
    public static final int roundFixed(final int fixed, final int precision) {
        int f = 10;
        for (int i = 0; i < precision; ++i) {
            f *= 10;
        }
        int rounder = divideFixed(toFixed(5), toFixed(f));
        if (fixed < 0) {
            rounder = -rounder;
        }
        return fixed + rounder;
    }
    
    /**
     * Takes fixed-point radians, 25736 a full turn and 12868 pi, about 71.5 units per degree. ipos
     * is the whole degree and fpos the tenths, interpolated from the table per quadrant; e.g. 1050
     * gives degree 14, tenths 7, so 990 + 70 / 10 * 7 = 1039.
     */
    public static final int sine(int angle) {
        // Negative angles gain full turns and larger ones are reduced by modulo; 25736 itself is
        // kept and reads as degree 360, giving 0.
        while (angle < 0) {
            angle += 25736;
        }
        if (angle > 25736) {
            angle %= 25736;
        }
        int ipos = angle * 10 / 714;
        // The exact quarter-turn angles get no tenths, so they read table entries exactly.
        int fpos = (angle == 0 || angle == 6434 || angle == 12868 || angle == 19302 || angle == 25736) ? 0 : (angle * 100 / 714 - ipos * 10);
        if (ipos <= 90) {
            if (fpos > 0 && fpos < 10 && ipos < 90) {
                return sineTable[ipos] + (sineTable[ipos + 1] - sineTable[ipos]) / 10 * fpos;
            }
            return sineTable[ipos];
        }
        else if (ipos <= 180) {
            ipos = 180 - ipos;
            // Mirrored, the tenths count back towards the lower whole degree.
            if (fpos > 0 && fpos < 10 && ipos > 0) {
                return sineTable[ipos] - (sineTable[ipos] - sineTable[ipos - 1]) / 10 * fpos;
            }
            return sineTable[ipos];
        }
        else if (ipos <= 270) {
            // The third quadrant repeats the first, negated; the fourth mirrors back from 360,
            // negated.
            ipos -= 180;
            if (fpos > 0 && fpos < 10 && ipos < 90) {
                return -(sineTable[ipos] + (sineTable[ipos + 1] - sineTable[ipos]) / 10 * fpos);
            }
            return -sineTable[ipos];
        }
        else {
            ipos = 360 - ipos;
            if (fpos > 0 && fpos < 10 && ipos > 0) {
                return -(sineTable[ipos] - (sineTable[ipos] - sineTable[ipos - 1]) / 10 * fpos);
            }
            return -sineTable[ipos];
        }
    }
    
    public static final void stopMusic() {
        if (Golf.currentPlayer != null) {
            try {
                Golf.currentPlayer.stop();
                // The theme is closed and dropped when stopped, so playTheme does nothing until
                // it is loaded again.
                if (Golf.currentPlayer == GolfCanvas.music) {
                    GolfCanvas.music.deallocate();
                    GolfCanvas.music.close();
                    GolfCanvas.music = null;
                    System.gc();
                }
            }
            catch (Exception ex) {}
        }
        // Cleared even when stop throws.
        Golf.currentPlayer = null;
    }
    
    /**
     * Digits after the point are padded or cut to four, and ((d + 1) << 12) / 10000 becomes the
     * fraction, e.g. "1.5" gives 4096 + 5001 * 4096 / 10000 = 6144. Without a point decimals stays
     * "-1", so the fraction is 0. An empty string throws from charAt.
     */
    public static final int parseFixed(final String fixedString) {
        String decimals = "-1";
        int  isNegative = 0;
        if (fixedString.charAt(0) == '-') {
            isNegative = 1;
        }
        int  decimalPos = fixedString.indexOf('.');
        if (decimalPos >= 0) {
            decimals = fixedString.substring(decimalPos + 1, fixedString.length());
            while (decimals.length() < 4) {
                decimals = decimals + "0";
            }
            if (decimals.length() > 4) {
                decimals = decimals.substring(0, 4);
            }
        }
        else {
            decimalPos = fixedString.length();
        }
        int integerPart = 0;
        // Text such as ".5" or "-.5" has no integer digits, so the sign index equals decimalPos
        // and the integer part stays 0.
        if (isNegative != decimalPos) {
            integerPart = Integer.parseInt(fixedString.substring(isNegative, decimalPos));
        }
        int r = (integerPart << 12) + (Integer.parseInt(decimals) + 1 << 12) / 10000;
        if (isNegative == 1) {
            r = -r;
        }
        return r;
    }
    
    public static final int toFixed(final int integer) {
        return integer << 12;
    }
    
    public static final int fixedToInt(final int fixed) {
        // Adds 0.5 away from zero, then the division truncates towards zero: 1.5 (6144) gives 2,
        // and -1.2 (-4915) gives -6963 / 4096 = -1.
        return roundFixed(fixed, 0) / 4096;
    }
    
    /**
     * Loaded in order; if one throws, it and the later players stay unassigned, and the play
     * methods check for null.
     */
    private void loadMusic() {
        try {
            GolfCanvas.music = this.loadPlayer("/theme.mid");
            Golf.explosionPlayer = this.loadPlayer("/explosion.mid");
            Golf.swingPlayer = this.loadPlayer("/swinghit.mid");
            Golf.bouncePlayer = this.loadPlayer("/bounce1.mid");
        }
        catch (Exception ex) {}
    }
    
    /**
     * The running flag is cleared before options are saved and the game is stopped.
     */
    public final void destroyApp(final boolean unconditional) {
        this.gameScreen.running = false;
        this.stopScreen();
    }
    
    /**
     * Only the theme is released: it is stopped, freed and closed, and resumePending records that
     * startApp must reload it. Sound effects stay loaded.
     */
    public final void pauseApp() {
        if (GolfCanvas.music != null) {
            try {
                GolfCanvas.music.stop();
                GolfCanvas.music.deallocate();
                GolfCanvas.music.deallocate();
                GolfCanvas.music.close();
                Golf.currentPlayer = null;
                GolfCanvas.music = null;
                System.gc();
                Golf.resumePending = true;
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * After a pause the theme is reloaded when music is on but not started here; it becomes
     * currentPlayer and musicDelay is set to 20. If reloading throws, music stays null.
     */
    public final void startApp() {
        if (Golf.resumePending && GolfCanvas.musicOn) {
            try {
                GolfCanvas.music = this.loadPlayer("/theme.mid");
            }
            catch (Exception ex) {}
            GolfCanvas.musicDelay = 20;
            Golf.currentPlayer = GolfCanvas.music;
        }
        // The canvas is shown on every start, first or resumed.
        Display.getDisplay(this).setCurrent(this.gameScreen);
    }
}
