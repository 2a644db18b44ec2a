/*
 * Checks the rules that the game relies on, using a VideoPoker made only once the running game has
 * reached its language menu. Hand ranking, cursor moves and dealing work on that separate object.
 * The dealing test swaps GameMidlet.rng, which is a shared static field. Text wrapping and sheet
 * decoding call GameMidlet and FontSheet directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules the jobs rest on, on a table of their own beside the running game.
public class RulesTest {

    /**
     * Ranks run 0 to 12 within a suit, starting at two, so TEN is 8 and ACE is 12; card() numbers
     * a card suit * 13 + rank, so suit 1 JACK is 22.
     */
    static final int TEN = 8, JACK = 9, QUEEN = 10, KING = 11, ACE = 12;

    static VideoPoker poker;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        Phone.awaitMenu(12);
        poker = new VideoPoker();
    }

    static int card(int suit, int rank) {
        return suit * 13 + rank;
    }

    /**
     * Card numbers 0 to 51 fit in a byte, which is the hand type evaluateHand takes.
     */
    static int judge(int... cards) {
        byte[] hand = new byte[5];
        for (int i = 0; i < 5; i++) {
            hand[i] = (byte) cards[i];
        }
        return poker.evaluateHand(hand);
    }

    /**
     * Results run from 1 (royal flush) to 9 (jacks or better), with 0 for no paying hand. The ace
     * is low in A-2-3-4-5 and high in 10-J-Q-K-A, but a straight may not wrap K-A-2.
     */
    @Test
    public void evaluateHandJudgesEveryPayingHand() {
        assertEquals("royal flush", 1, judge(card(0, TEN), card(0, JACK), card(0, QUEEN), card(0, KING), card(0, ACE)));
        assertEquals("straight flush", 2, judge(card(1, 7), card(1, TEN), card(1, 6), card(1, JACK), card(1, 5)));
        assertEquals("ace-low straight flush", 2, judge(card(2, ACE), card(2, 0), card(2, 1), card(2, 2), card(2, 3)));
        assertEquals("four of a kind", 3, judge(card(0, 3), card(1, 3), card(2, 3), card(3, 3), card(0, KING)));
        assertEquals("full house", 4, judge(card(0, KING), card(1, KING), card(2, KING), card(0, 1), card(3, 1)));
        assertEquals("flush", 5, judge(card(3, 0), card(3, 3), card(3, 5), card(3, 7), card(3, JACK)));
        assertEquals("ace-low straight", 6, judge(card(0, ACE), card(1, 0), card(2, 1), card(3, 2), card(0, 3)));
        assertEquals("ace-high straight", 6, judge(card(1, TEN), card(2, JACK), card(3, QUEEN), card(0, KING), card(1, ACE)));
        assertEquals("no straight round the ace", 0, judge(card(0, KING), card(1, ACE), card(2, 0), card(3, 1), card(0, 2)));
        assertEquals("three of a kind", 7, judge(card(0, KING), card(1, KING), card(2, KING), card(0, 1), card(3, 4)));
        assertEquals("two pair", 8, judge(card(0, 2), card(1, 2), card(2, 4), card(3, 4), card(0, ACE)));
        assertEquals("jacks", 9, judge(card(0, JACK), card(1, JACK), card(2, 4), card(3, 6), card(0, 0)));
        assertEquals("tens pay nothing", 0, judge(card(0, TEN), card(1, TEN), card(2, 4), card(3, 6), card(0, 0)));
    }

    @Test
    public void lookupTransitionRemembersRestoresAndWraps() {
        // In state 2, subStates 5 to 9 act as the cards, with directions 0 up, 1 down, 2 left and
        // 3 right. Going down to deal (2) and back up returns to card 7, the card that was left,
        // and left or right wraps from one end to the other.
        poker.state = 2;
        poker.subState = 7;
        poker.subState = poker.lookupTransition(1);
        assertEquals("down from a card to deal", 2, poker.subState);
        assertEquals("up from deal to the card", 7, poker.lookupTransition(0));
        poker.subState = 9;
        assertEquals(5, poker.lookupTransition(3));
        poker.subState = 5;
        assertEquals(9, poker.lookupTransition(2));
        // In state 10, moving right from 9 wraps to 6, skipping 5.
        poker.state = 10;
        poker.subState = 9;
        assertEquals("the double-up picks skip the dealer's card", 6, poker.lookupTransition(3));
        poker.subState = 6;
        assertEquals(9, poker.lookupTransition(2));

        // In state 0, left from 2 stays at 2, and moving down to the bet row (1) clears the
        // message.
        poker.state = 0;
        poker.subState = 2;
        poker.message = "NOT ENOUGH";
        assertEquals(2, poker.lookupTransition(2));
        assertEquals(1, poker.lookupTransition(1));
        assertNull("the bet row clears the message", poker.message);
    }

    @Test
    public void dealCardsNeverRepeatsACard() {
        // nextInt returns Integer.MIN_VALUE, the one int whose negation overflows, and randomInt
        // must still give a result of at least 0.
        GameMidlet.rng = new Random() {
            public int nextInt() {
                return Integer.MIN_VALUE;
            }
        };
        assertTrue(GameMidlet.randomInt(52) >= 0);
        GameMidlet.rng = new Random(5);
        // Each of the 300 rounds marks cards 0, 2 and 4 as faceDown and redraws them. No card may
        // repeat in the hand, and no redrawn slot may hold any card from that round's first deal.
        for (int round = 0; round < 300; round++) {
            poker.dealCards(true);
            byte[] before = poker.cards.clone();
            for (int i = 0; i < 5; i++) {
                poker.faceDown[i] = i % 2 == 0;
            }
            poker.dealCards(false);
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < 5; j++) {
                    assertTrue(i == j || poker.cards[i] != poker.cards[j]);
                    assertTrue("a card thrown away is not drawn again", i % 2 == 1 || poker.cards[i] != before[j]);
                }
            }
        }
    }

    @Test
    public void wrapTextKeepsTheWidthAndBreaksAtNewlines() {
        String text = "PLACE YOUR BET ON THE BET ROW, THEN DEAL\nFIRE";
        // Each line's width is measured by calling drawText with null; it must be 60 at most. The
        // newline must start a new line, so FIRE ends up alone on the last line. Joining the lines
        // with spaces must give the text back, with its newline read as a space.
        String[] lines = GameMidlet.wrapText(text, 60);
        StringBuilder words = new StringBuilder();
        for (String line : lines) {
            assertTrue(line, GameMidlet.drawText(null, line, 0, 0) <= 60);
            words.append(' ').append(line);
        }
        assertEquals("FIRE", lines[lines.length - 1]);
        assertEquals(text.replace('\n', ' '), words.toString().trim());
    }

    @Test
    public void fontSheetReadsFramesAndColours() {
        // /k20.hex has 52 frames, each 30 by 38; frame 10 of /k22.hex is the blank digit, with
        // width 0.
        FontSheet cards = new FontSheet(0, "/k20.hex");
        assertEquals(30, cards.width);
        assertEquals(38, cards.height);
        assertEquals(52, cards.getFrameCount());
        assertEquals(30, cards.getFrameWidth(51));
        assertEquals("the blank digit", 0, new FontSheet(64, "/k22.hex").getFrameWidth(10));

        // With flag 64, sheet 2 shows /k02.hex's colour, and flag 0x140 turns it grey. Flag 0x50
        // on sheet 10 blends /k10.hex's 0x404060 halfway towards 255: 0x40 (64) becomes 0x9F (159)
        // and 0x60 (96) becomes 0xAF (175).
        assertEquals(0xFF204080, Phone.pixel(new FontSheet(64, 2), 0, 5, 5));
        assertEquals("greyscale", 0xFF1E1E1E, Phone.pixel(new FontSheet(0x140, 2), 0, 5, 5));
        assertEquals("blended by the table's factors", 0xFF9F9FAF, Phone.pixel(new FontSheet(0x50, 10), 0, 5, 5));

        // Flag 512 uses the palette of /k42.hex, whose index 1 is 0x808080. Glyph columns 5 and 6
        // are index 0, so x 6 is see-through under 512 but opaque black under 64.
        FontSheet greyed = new FontSheet(512, "/k13.hex");
        assertEquals("the /k42.hex palette", 0xFF808080, Phone.pixel(greyed, 0, 0, 0));
        assertEquals("index 0 transparent", 0, Phone.pixel(greyed, 0, 6, 0) >>> 24);
        assertEquals("index 0 opaque", 0xFF000000, Phone.pixel(new FontSheet(64, "/k13.hex"), 0, 6, 0));
    }
}
