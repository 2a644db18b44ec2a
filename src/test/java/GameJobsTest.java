/*
 * Plays one running MIDlet through its jobs in name order, so each test starts from the screen,
 * table and record store that the test before it left. The jobs are start-up, the main menu, new
 * game and continue, one hand and its payout, double-up, clearing stages, pause, running out of
 * credits, the gallery, help and the save format. Phone presses keys on the game canvas and polls
 * until a condition holds; the tests then read the game's fields directly and compare the saved
 * record with Phone.saved(). A seeded Random is put into GameMidlet.rng just before each deal that
 * a test relies on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The game's jobs, played in order on one running MIDlet: each test starts
// where the one before it left the game.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {

    /**
     * Phone.start launches the MIDlet only on its first call in the JVM, so every test class
     * shares this one game.
     */
    @BeforeClass
    public static void startPhone() {
        Phone.start();
    }

    @Test
    public void a01StartGoesSplashTitleLanguagesMenu() throws Exception {
        // Records each screen id in the order it appears, skipping 0 (no canvas yet) and repeats
        // of the last id seen.
        List<Integer> seen = new ArrayList<>();
        Phone.await("the language menu", () -> {
            int id = Phone.screen();
            if (id != 0 && (seen.isEmpty() || seen.get(seen.size() - 1) != id)) {
                seen.add(id);
            }
            // The wait ends only when the language menu, screen 12, has slid in (state 2), so 12
            // is the last id recorded.
            return id == 12 && Phone.gameScreen() != null && Phone.gameScreen().state == 2;
        });
        // Exactly two screens, 1 and 2, must come before the language menu, with no other id in
        // between.
        assertEquals(Arrays.asList(1, 2, 12), seen);
        // Fire picks the first language entry, which leads to the main menu and records /k44.hex
        // as the string file.
        Phone.press(Phone.FIRE);
        Phone.awaitMenu(3);
        assertEquals("/k44.hex", GameMidlet.nameOverride);
    }

    @Test
    public void a03MenuMovesAndGreysOutWithoutProgress() throws Exception {
        GameScreen menu = Phone.awaitMenu(3);
        assertEquals(0, menu.selected);
        // Nothing has been saved yet, so fire on item 0 leaves the menu where it was, in state 2.
        Phone.press(Phone.FIRE);
        assertEquals("fire on Continue", 2, menu.state);
        // UP from item 0 does not wrap, so the selection stays at 0.
        Phone.press(Phone.UP);
        assertEquals(0, menu.selected);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(2, menu.selected);
        Phone.press(Phone.FIRE);
        assertEquals("fire on Gallery", 2, menu.state);
        // Four DOWN presses from item 2 stop at 4, the last item, so the menu clamps at its end.
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(4, menu.selected);

        assertFalse(GameScreen.cheatDone);
        // These are MIDP key codes for *, 6, 9, 6, 9, * typed in order.
        for (int key : new int[]{42, 54, 57, 54, 57, 42}) {
            Phone.press(key);
        }
        assertTrue(GameScreen.cheatDone);
    }

    @Test
    public void a04NewGameAsksOnlyWithProgress() throws Exception {
        // The record store is still empty, so New Game (item 1) opens the table at once, with no
        // prompt.
        Phone.choose(1);
        Phone.awaitTable();
        Phone.toMenu();

        // Writes stage 2, bet 20 and credits 120; bonus and reached stage are saved with whatever
        // values GameMidlet holds.
        Phone.save(2, 20, 120);
        Phone.choose(1);
        // Now that progress is saved, New Game first shows screen 9.
        Phone.awaitScreen(9);
        // SOFT_RIGHT backs out and the save stays as it was: stage 2, bonus 0, reached 2, bet 20,
        // credits 120.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitMenu(3);
        assertArrayEquals(new int[]{2, 0, 2, 20, 120}, Phone.saved());

        Phone.choose(1);
        Phone.awaitScreen(9);
        // SOFT_LEFT accepts: the table starts over at stage 1 with bet 5 and 50 credits, and that
        // start is saved while reached stays 2.
        Phone.press(Phone.SOFT_LEFT);
        VideoPoker table = Phone.awaitTable();
        assertEquals(1, table.stage);
        assertEquals(5, table.bet);
        assertEquals(50, table.credits);
        assertArrayEquals(new int[]{1, 0, 2, 5, 50}, Phone.saved());
    }

    @Test
    public void a05ContinueOpensTheSavedStage() throws Exception {
        Phone.toMenu();
        Phone.save(2, 15, 300);
        // Continue (item 0) must load the stage, bet and credits just saved.
        Phone.choose(0);
        VideoPoker table = Phone.awaitTable();
        assertEquals(2, table.stage);
        // Stage 2's stake is 200, because the stakes table holds 1, 2 and 5 in hundreds of
        // credits.
        assertEquals(200, table.stake);
        assertEquals(15, table.bet);
        assertEquals(300, table.credits);
    }

    @Test
    public void a06PlayAHand() throws Exception {
        VideoPoker table = Phone.awaitTable();
        // FIRE goes to the bet row, which is phase 2 with subState 1.
        Phone.press(Phone.FIRE);
        Phone.await("the bet row", () -> table.phase == 2 && table.subState == 1);
        // With a step of 5, seven RIGHT presses take the bet from 15 to 50 and the eighth is
        // clamped; ten LEFT presses are more than enough to reach the floor of 5.
        for (int i = 0; i < 8; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(50, table.bet);
        for (int i = 0; i < 10; i++) {
            Phone.press(Phone.LEFT);
        }
        assertEquals(5, table.bet);
        // One more RIGHT sets the bet to 10.
        Phone.press(Phone.RIGHT);

        // This seed deals a pair of jacks or better as cards 1 and 3.
        GameMidlet.rng = new Random(8);
        // UP moves from the bet row to deal, and FIRE deals; the bet is taken at once, so 300
        // credits become 290.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(290, table.credits);
        Phone.await("the dealt hand", () -> table.state == 2);
        byte[] dealt = table.cards.clone();
        // Marks card 0, moves two cards right and marks card 2, then goes DOWN to deal and FIRE
        // draws. Only the marked cards are replaced, so the pair on cards 1 and 3 stays.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.await("the judged hand", () -> table.state == 5);

        // Cards 0 and 2 must differ from the deal, the others must match it, and no card value may
        // appear twice in the final hand.
        for (int i = 0; i < 5; i++) {
            assertEquals("card " + i + " replaced", i == 0 || i == 2, dealt[i] != table.cards[i]);
            for (int j = 0; j < i; j++) {
                assertTrue(table.cards[i] != table.cards[j]);
            }
        }
        // Hand values run from 1 (best) to 9. The message is handNames[hand - 1], and the pending
        // win is payouts[hand] times the bet of 10.
        int hand = table.evaluateHand(table.cards);
        assertEquals(VideoPoker.handNames[hand - 1], table.message);
        assertEquals(VideoPoker.payouts[hand] * 10, table.pendingWin);
    }

    @Test
    public void a07TakeCountsTheWin() throws Exception {
        VideoPoker table = Phone.table();
        int credits = table.credits;
        int win = table.pendingWin;
        // FIRE takes the win; the table returns to state 0 only after the win has been added to
        // the credits.
        Phone.press(Phone.FIRE);
        Phone.await("the counted win", () -> table.state == 0);
        assertEquals(credits + win, table.credits);
    }

    @Test
    public void a08DoubleUpDoublesOrLoses() throws Exception {
        VideoPoker table = Phone.table();
        // A winning deal, then a dealer card with a card not lower beside it,
        // then one with a lower card beside it.
        GameMidlet.rng = new Random(10);
        // Deals at the same bet, then DOWN to deal and FIRE draws with nothing marked, so the
        // dealt hand is judged as it is.
        Phone.press(Phone.FIRE);
        Phone.await("the dealt hand", () -> table.state == 2);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.await("the win", () -> table.state == 5);
        int win = table.pendingWin;

        // A pick not lower than the dealer's card doubles pendingWin and returns to state 5, so
        // the player can double again.
        doubleUp(table, true);
        Phone.await("the doubled win", () -> table.state == 5);
        assertEquals(2 * win, table.pendingWin);

        int credits = table.credits;
        // A lower pick loses the win: the table goes back to state 0 and the credits stay as they
        // were before the double-up.
        doubleUp(table, false);
        Phone.await("the lost win", () -> table.state == 0);
        assertEquals(credits, table.credits);
    }

    /**
     * LEFT then FIRE opens double-up, and state 10 puts the dealer's card in cards[0]. The loop
     * finds the first card from 1 onward whose rank (card % 13) is not lower than the dealer's
     * when notLower holds, or lower when it does not. The cursor starts on card 1, so pick - 1
     * RIGHT presses reach the choice. Example: dealer rank 5 and cards 1 and 2 of rank 2 and 9,
     * with notLower true: pick is 2, reached with one RIGHT.
     */
    private static void doubleUp(VideoPoker table, boolean notLower) throws Exception {
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.await("the dealer's card", () -> table.state == 10);
        int pick = 1;
        while (table.cards[pick] % 13 >= table.cards[0] % 13 != notLower) {
            pick++;
        }
        for (int i = 1; i < pick; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void a09NextStagePaysTheStake() throws Exception {
        VideoPoker table = Phone.table();
        // Two DOWN presses reach the next-stage choice. Clearing stage 2 takes its 200 stake from
        // the credits, moves to stage 3, saves 3 and shows the cleared stage (phase 4).
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        int credits = table.credits;
        Phone.press(Phone.FIRE);
        Phone.await("the cleared stage", () -> table.phase == 4);
        assertEquals(3, table.stage);
        assertEquals(credits - 200, table.credits);
        assertEquals(3, Phone.saved()[0]);
        // The picture shown is the stage just cleared, so its top-left pixel has /k02.hex's
        // colour.
        Phone.press(Phone.FIRE);
        assertEquals(0xFF204080, Phone.pixel(table.stagePicture, 0, 0, 0));
        Phone.press(Phone.FIRE);
        Phone.await("the next stage", () -> table.phase == 2);
        // Stage 3's stake, 500, is the last entry of the stakes table.
        assertEquals(500, table.stake);

        // Without 500 credits, trying to clear the stage only sets the NOT ENOUGH message and the
        // stage stays 3.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("NOT ENOUGH", table.message);
        assertEquals(3, table.stage);

        credits = table.credits;
        // STAR clears the stage without charging the stake: stage 4, credits unchanged, and
        // straight to phase 4.
        Phone.press(Phone.STAR);
        assertEquals(4, table.stage);
        assertEquals(credits, table.credits);
        assertEquals(4, table.phase);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // Stage 4 is past the three stakes, and its stake still reads the last one, 500.
        Phone.await("the stage past the last stake", () -> table.phase == 2);
        assertEquals(500, table.stake);
    }

    @Test
    public void a10PauseShowsThePayTable() throws Exception {
        VideoPoker table = Phone.table();
        // SOFT_LEFT switches between the bet row (phase 2) and the pause (phase 3).
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(3, table.phase);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(2, table.phase);
        // Hiding the canvas also pauses the game.
        GameMidlet.gameCanvas.hideNotify();
        Phone.await("the pay table", () -> table.phase == 3);
        // SOFT_RIGHT from the pause saves and returns to the menu; the bet and credits are stored
        // both in GameMidlet and in the record's fifth int.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitMenu(3);
        assertEquals(table.bet, GameMidlet.saveBet);
        assertEquals(table.credits, GameMidlet.saveCredits);
        assertEquals(table.credits, Phone.saved()[4]);
    }

    @Test
    public void a11OutOfCreditsStartsAgain() throws Exception {
        // Keeps the reached stage but saves bet 5 and credits 10, so one losing hand at a bet of
        // 10 empties the credits.
        Phone.save(GameMidlet.saveStage, 5, 10);
        Phone.choose(0);
        VideoPoker table = Phone.awaitTable();
        Phone.press(Phone.FIRE);
        Phone.await("the bet row", () -> table.phase == 2 && table.subState == 1);
        // Two RIGHT presses raise the bet from 5 to 10.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(10, table.bet);

        // This seed deals a hand that wins nothing.
        GameMidlet.rng = new Random(1);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.await("the dealt hand", () -> table.state == 2);
        // The hand is drawn with nothing marked and loses; with no credits left, the table moves
        // to phase 8.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.await("the out of credits prompt", () -> table.phase == 8);
        // Before the prompt is answered, a fresh start of bet 5 and 50 credits is already saved.
        assertEquals(5, GameMidlet.saveBet);
        assertEquals(50, GameMidlet.saveCredits);
        assertEquals(50, Phone.saved()[4]);
        Phone.press(Phone.FIRE);
        Phone.await("a new session", () -> table.phase == 0);
        assertEquals(5, table.bet);
        assertEquals(50, table.credits);
    }

    @Test
    public void a12GalleryPagesTheClearedStages() throws Exception {
        Phone.toMenu();
        Phone.choose(2);
        // The gallery (item 2, screen 6) opens at level 1, whose picture has /k01.hex's colour.
        GameScreen gallery = Phone.awaitScreen(6);
        assertEquals(1, gallery.level);
        assertEquals(0xFF206040, Phone.pixel(gallery.sheets[0], 0, 0, 0));
        Phone.press(Phone.RIGHT);
        assertEquals(2, gallery.level);
        // LEFT moves from 2 to 1, then from 1 wraps round to 3; RIGHT from 3 later wraps back to
        // 1.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals(3, gallery.level);
        // Waiting for sheets[1] to empty marks the end of the page change; after that, sheets[0]
        // shows /k03.hex's colour.
        Phone.await("the shown picture", () -> gallery.sheets[1] == null);
        assertEquals(0xFF802040, Phone.pixel(gallery.sheets[0], 0, 0, 0));
        Phone.press(Phone.RIGHT);
        assertEquals(1, gallery.level);
        Phone.press(Phone.FIRE);
        Phone.awaitMenu(3);
    }

    @Test
    public void a13HelpScrollsAndLeaves() throws Exception {
        Phone.choose(3);
        GameScreen help = Phone.awaitScreen(7);
        Phone.await("the help text", () -> help.state == 2);
        // A scrollLimit above 0 means the help text is taller than the screen, so it can scroll.
        assertTrue(help.scrollLimit > 0);
        Phone.await("the arrows' blink", () -> help.tick > 8);
        // keyPressed without keyReleased holds the key down: scrollY keeps falling until it
        // reaches -scrollLimit, and holding UP brings it back to 0.
        GameMidlet.gameCanvas.keyPressed(Phone.DOWN);
        Phone.await("scrolling down", () -> help.scrollY <= -help.scrollLimit);
        GameMidlet.gameCanvas.keyReleased(Phone.DOWN);
        GameMidlet.gameCanvas.keyPressed(Phone.UP);
        Phone.await("scrolling up", () -> help.scrollY == 0);
        GameMidlet.gameCanvas.keyReleased(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.awaitMenu(3);
    }

    @Test
    public void a14SaveAndLoad() throws Exception {
        GameMidlet.saveStage = 9;
        GameMidlet.saveBonus = 7;
        GameMidlet.saveReachedStage = 2;
        GameMidlet.saveBet = 25;
        GameMidlet.saveCredits = 1234;
        // After saveGame the reached stage reads PICTURE_COUNT + 1, which is 4 with the layout
        // table's count of 3, even though 2 was set; loadGame then reads that 4 back along with
        // the other values.
        GameMidlet.saveGame();
        assertEquals(GameLoopCanvas.PICTURE_COUNT + 1, GameMidlet.saveReachedStage);
        // Every field is zeroed so that only loadGame can give them their expected values.
        GameMidlet.saveStage = GameMidlet.saveBonus = GameMidlet.saveReachedStage = GameMidlet.saveBet = GameMidlet.saveCredits = 0;
        GameMidlet.loadGame();
        assertArrayEquals(new int[]{9, 7, 4, 25, 1234}, new int[]{GameMidlet.saveStage, GameMidlet.saveBonus,
            GameMidlet.saveReachedStage, GameMidlet.saveBet, GameMidlet.saveCredits});

        // With the record store deleted, loadGame falls back to stage 1 and reached stage 1.
        RecordStore.deleteRecordStore("rms_data");
        GameMidlet.loadGame();
        assertEquals(1, GameMidlet.saveStage);
        assertEquals(1, GameMidlet.saveReachedStage);
    }
}
