import org.junit.After;
import org.junit.Before;

/** Each test starts a new MIDlet on the language menu and quits it afterwards. */
public abstract class PhoneTest {
    protected Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.start();
    }

    @After
    public void quit() {
        phone.quit();
    }

    /** English, a normal round of course 1 for one player, aiming on the first tee. */
    protected void aimOnTheFirstTee() throws Exception {
        phone.chooseLanguage(0);
        phone.startRound(0, 1, 1);
        phone.skipIntro();
    }
}
