/*
 * Uses the MIDlet that Phone.start launches once per JVM, and expects it still on the language
 * menu. It picks the second language, then leaves through the main menu's last item.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// The language menu's second entry, then the menu's Exit, which ends this MIDlet.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LanguageAndExitTest {

    @BeforeClass
    public static void startPhone() {
        Phone.start();
    }

    @Test
    public void b1SecondLanguageReadsItsStrings() throws Exception {
        Phone.awaitMenu(12);
        // DOWN then FIRE picks the second language, which switches the string file to /k46.hex.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.awaitMenu(3);
        assertEquals("/k46.hex", GameMidlet.nameOverride);
        assertEquals("CONTINUAR", GameMidlet.readString(0));
    }

    @Test
    public void b2ExitStopsTheLoopAndDestroysTheMidlet() throws Exception {
        // When the loop ends, gameCanvas becomes null; MicroEmulator then no longer reports
        // GameMidlet.sMain as its current MIDlet.
        Phone.choose(4);
        Phone.await("the end of the loop", () -> GameMidlet.gameCanvas == null);
        Phone.await("the launcher", () -> MIDletBridge.getCurrentMIDlet() != GameMidlet.sMain);
    }
}
