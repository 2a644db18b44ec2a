/*
 * Runs one screen of a five-card video poker game: it deals and redraws hands, scores them against
 * a pay table, runs a double-up side game and lets the player buy the next stage with credits. Key
 * presses reach handleKey, which moves the selection through lookupTransition or starts actions by
 * setting state, deadline and stepIndex. Each paint call then advances those timed steps through
 * updateAnimation and draws the result. The phase field picks the screen, such as title, play,
 * pause, stage cleared or out of credits. Bet, credits and stage are read from and written back to
 * GameMidlet's saved fields.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class VideoPoker {

    /**
     * Read through getResult; stays 0 until saveAndExit sets it to 3.
     */
    public int result = 0;

    /**
     * Java runs the field initializers first, including stage from GameMidlet.saveStage, so
     * startSession below already sees the saved stage.
     */
    public VideoPoker() {
        backdrop = null;
        activeBackdrop = null;
        cardFaceFont = null;
        cardCursor = null;
        creditIcon = null;
        digitFont = null;
        dealButton = null;
        doubleButton = null;
        buttonLabel = null;
        cardFrame = null;
        // Five card slots; the cache arrays mirror what was last drawn for each card, and the
        // three-slot caches mirror the three value rows.
        cards = new byte[5];
        faceDown = new boolean[5];
        cachedCard = new int[5];
        cachedFrame = new int[5];
        cachedSelected = new boolean[5];
        cachedKey = new int[3];
        cachedValue = new int[3];
        cachedFlag = new boolean[3];
        message = null;
        // A fresh session loads the saved bet and credits, all sprite sheets and labels, and
        // starts on the title phase.
        startSession(true);
    }

    /**
     * Checks only the first count slots, so dealCards can use index while filling a new hand and 5
     * when replacing cards.
     */
    public final boolean isCardUnused(byte card, int count) {
        for (int index = 0; index < count; ++index) {
            if (cards[index] == card) {
                return false;
            }
        }
        return true;
    }

    /**
     * Ends a hand with no payout: the bet is clamped to what remains, then either the
     * out-of-credits step (state 15) or the idle state with the deal button selected (subState 2).
     */
    public final void refreshState() {
        if (bet > credits) {
            bet = credits;
        }
        if (credits == 0) {
            state = 15;
            subState = 0;
        } else {
            state = 0;
            subState = 2;
        }
    }

    /**
     * Linear search of straightMasks; the mask passed in has one bit set per rank present.
     */
    public final boolean isStraightMask(int mask) {
        for (int index = 0; index < straightMasks.length; ++index) {
            if (mask == straightMasks[index]) {
                return true;
            }
        }
        return false;
    }

    // Returns the index into payouts: 1 for a royal flush down to 9 for jacks or better, 0 for no win.
    public final int evaluateHand(byte[] hand) {
        // Cards are bytes 0..51 with suit = card / 13 and rank = card % 13; for example card 27 is
        // suit 2, rank 1.
        short[] suitMasks = new short[4];
        byte[] suitCounts = new byte[4];
        byte[] rankCounts = new byte[13];
        int index;
        for (index = 0; index < 5; ++index) {
            byte card = hand[index];
            int suit = card / 13;
            int rank = card % 13;
            ++rankCounts[rank];
            // Per-suit rank bitmask; a straight in one suit appears as a single suit mask that
            // matches a straight mask.
            suitMasks[suit] |= 1 << rank;
            ++suitCounts[suit];
        }
        // Straight flushes are tested before anything else; the exact mask 7936 returns 1, any
        // other straight mask within one suit returns 2.
        for (index = 0; index < 4; ++index) {
            if (isStraightMask(suitMasks[index])) {
                if (suitMasks[index] == 7936) {
                    return 1;
                }
                return 2;
            }
        }
        int pairs = 0;
        boolean hasThree = false;
        boolean hasHighPair = false;
        for (index = 0; index < 13; ++index) {
            if (rankCounts[index] == 2) {
                ++pairs;
                // Only pairs of rank indexes 9 to 12 set hasHighPair, which leads to result 9;
                // lower single pairs score 0.
                if (index > 8) {
                    hasHighPair = true;
                }
            }
            if (rankCounts[index] == 3) {
                hasThree = true;
            }
            if (rankCounts[index] == 4) {
                // Four of a kind returns at once, before the scan finishes, since no lower hand
                // can beat it.
                return 3;
            }
        }
        // Three of a kind plus any pair makes result 4; the flush check follows because the
        // straight flush case has already returned.
        if (hasThree & pairs > 0) {
            return 4;
        } else {
            for (index = 0; index < 4; ++index) {
                if (suitCounts[index] == 5) {
                    return 5;
                }
            }
            // Combining the four suit masks ignores suits, so this finds a straight across mixed
            // suits.
            if (isStraightMask(suitMasks[0] | suitMasks[1] | suitMasks[2] | suitMasks[3])) {
                return 6;
            } else if (hasThree) {
                return 7;
            } else if (pairs == 2) {
                return 8;
            } else {
                return hasHighPair ? 9 : 0;
            }
        }
    }

    /**
     * Thin wrapper over fillRect used by the pay table drawing.
     */
    public static final void fillBox(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    /**
     * Turns the card at stepIndex to the wanted side once now passes deadline. The 200 ms pause is
     * only restarted when that card actually changes side, so cards already showing the wanted
     * side are passed over on following calls without waiting. Callers reset stepIndex to 0 before
     * the first call and switch state once this returns true, so it is never called with stepIndex
     * at 5.
     */
    public final boolean stepDeal(long now, boolean faceUp) {
        if (now > deadline) {
            if (faceDown[stepIndex] == faceUp) {
                deadline = now + 200L;
            }

            faceDown[stepIndex] = !faceUp;
            ++stepIndex;
        }

        return stepIndex == 5;
    }

    /**
     * Writes the default bet 5 and credits 50 to the save before showing the out-of-credits screen
     * (phase 8); FIRE there goes to phase 9, whose startSession(true) reads these defaults back.
     */
    public final void resetSession() {
        GameMidlet.saveBet = 5;
        GameMidlet.saveCredits = 50;
        GameMidlet.saveGame();
        phase = 8;
    }

    /**
     * Restores the frame delay and phase that pauseGame or the paint pause path stored, and forces
     * a full redraw over the pay table.
     */
    public final void resumeGame() {
        GameLoopCanvas.setFrameDelay(savedTime);
        phase = savedPhase;
        markRedraw();
    }

    /**
     * Called from paint on each frame in phase 2. It moves the hand through its timed steps: 1
     * turns cards face down and deals five new ones, 16 turns them up, 2 waits for holds, 3
     * replaces discards, and 17 reveals and scores the hand. Steps 7 to 11 run the double-up game,
     * and 12 and 13 count a win into credits.
     */
    public final void updateAnimation() {
        long now = System.currentTimeMillis();
        switch (state) {
            case 1:
                if (stepDeal(now, false)) {
                    // A full new deal happens only after every card shows its back.
                    dealCards(true);
                    state = 16;
                    subState = 0;
                    stepIndex = 0;
                    deadline = now + 200L;
                }
                break;
            case 3:
                // Replaces only the cards left face down by the player, then reveals them one by
                // one in state 17.
                dealCards(false);
                state = 17;
                subState = 0;
                stepIndex = 0;
                deadline = now + 200L;
                break;
            case 6:
                state = 12;
                // One-second pause before the win starts counting into credits.
                deadline = now + 1000L;
                break;
            case 7:
                if (stepDeal(now, false)) {
                    state = 8;
                    deadline = now + 400L;
                }
                break;
            case 8:
                if (now > deadline) {
                    dealCards(true);
                    // Double-up deals a fresh hand but reveals only card 0; the player then picks
                    // one of cards 1 to 4.
                    faceDown[0] = false;
                    state = 9;
                    deadline = now + 400L;
                }
                break;
            case 9:
                if (now > deadline) {
                    state = 10;
                    message = null;
                    redrawAll = true;
                    // subState 6 puts the cursor on the second card, the first one the player can
                    // pick.
                    subState = 6;
                }
                break;
            case 11:
                // Compares ranks of card 0 and the picked card. When card 0 ranks higher the
                // pending win is dropped through refreshState; on an equal or lower rank the win
                // doubles and play returns to the take-or-double choice.
                if (cards[0] % 13 > cards[subState - 5] % 13) {
                    refreshState();
                } else {
                    if (level > 2) {
                        // Lowers level, but not below 2, which shortens the next count in
                        // stepDelays.
                        --level;
                    }

                    pendingWin <<= 1;
                    state = 5;
                    subState = 3;
                }
                break;
            case 12:
                if (now > deadline) {
                    state = 13;
                    // The count lasts stepDelays[level] milliseconds, so lower levels, which are
                    // the bigger hands, count more slowly.
                    deadline = now + stepDelays[level];
                    shownWin = pendingWin;
                    shownTotal = credits;
                }
                break;
            case 13:
                if (now > deadline) {
                    credits += pendingWin;
                    state = 0;
                    subState = 2;
                    message = null;
                    redrawAll = true;
                } else {
                    // Linear countdown. With pendingWin 50, a 500 ms delay and 250 ms left,
                    // remaining is 25, so the win row shows 25 and credits show credits + 25. The
                    // long cast keeps the product from overflowing int.
                    int remaining = (int) (((long) pendingWin * (deadline - now)) / stepDelays[level]);
                    shownWin = remaining;
                    shownTotal = credits + pendingWin - remaining;
                }
                break;
            case 14:
                nextStage();
                break;
            case 15:
                resetSession();
                break;
            case 16:
                if (stepDeal(now, true)) {
                    state = 2;
                    subState = 5;
                }
                break;
            case 17:
                if (stepDeal(now, true)) {
                    int hand = evaluateHand(cards);
                    int payout = payouts[hand];
                    if (payout > 0) {
                        // handNames is one behind payouts because payouts[0] is the no-win entry.
                        message = handNames[hand - 1];
                        // The win is the payout multiple times the bet; for example jacks or
                        // better (hand 9, multiple 1) at bet 5 gives 5.
                        pendingWin = payout * bet;
                        level = hand;
                        state = 5;
                        subState = 3;
                    } else {
                        refreshState();
                    }
                }
        }
    }

    /**
     * Screen size is read once when the class loads and drives all layout and the static pay table
     * position.
     */
    public static final int screenWidth = GameMidlet.getDisplayWidth();
    public static final int screenHeight = GameMidlet.getDisplayHeight();
    public static final int pictureCount = GameLoopCanvas.PICTURE_COUNT;
    /**
     * Phase to return to after the pause screen, stored only when entering pause from another
     * phase so a second pause does not overwrite it.
     */
    public int savedPhase;
    /**
     * Hand progress used by updateAnimation and lookupTransition; see the cases there for what
     * each value does.
     */
    public int state;
    /**
     * Current selection: 1 is the bet row, 2 the deal button, 3 take, 4 double, 5 to 9 the five
     * cards, 10 the stage purchase, 0 none while animating.
     */
    public byte subState;
    /**
     * Selection stored by a table entry of 11 and restored by an entry of 12 in lookupTransition.
     */
    public byte savedSubState;
    /**
     * Screen selector handled in paint and handleKey: 0 title, 1 start, 2 play, 3 pause, 4 stage
     * cleared, 5 stage picture, 7 loading, 6 and 9 restart the session, 8 out of credits.
     */
    public int phase;
    public int stage = GameMidlet.saveStage;
    /**
     * Credits needed to clear the stage, set in startSession from the stakes table.
     */
    public int stake;
    public int bet;
    public int credits;
    public int pendingWin;
    public byte[] cards;
    public boolean[] faceDown;
    /**
     * Time in milliseconds after which the next timed step may run; set both by handleKey and by
     * updateAnimation.
     */
    public long deadline;
    public int stepIndex;
    /**
     * Index of the winning hand; sets the count duration and falls toward 2 with each double-up
     * win.
     */
    public int level;
    public int shownWin;
    public int shownTotal;
    public FontSheet backdrop;
    public FontSheet activeBackdrop;
    public FontSheet cardFaceFont;
    public FontSheet cardCursor;
    public FontSheet creditIcon;
    public FontSheet digitFont;
    public FontSheet dealButton;
    public FontSheet doubleButton;
    public FontSheet buttonLabel;
    public FontSheet cardFrame;
    public FontSheet stagePicture;
    /**
     * Set by startSession so drawGame copies a fresh strip of the backdrop into scratchImage once.
     */
    public boolean backdropDirty;
    public boolean blink;
    /**
     * Forces drawGame to repaint the backdrop, all cards and all value rows instead of only what
     * changed.
     */
    public boolean redrawAll = true;
    /**
     * Time within the current 500 ms blink cycle; the highlight is on during the first 250 ms.
     */
    public long elapsed;
    public long lastTick;
    public int lastState;
    public int lastSubState;
    public int savedTime;
    public boolean gameOver;
    /**
     * Per-card and per-row copies of what was last drawn, so each frame redraws only the cards and
     * rows that changed.
     */
    public int[] cachedCard;
    public int[] cachedFrame;
    public boolean[] cachedSelected;
    public int[] cachedKey;
    public int[] cachedValue;
    public boolean[] cachedFlag;
    public String message;
    public String loadingLabel;
    public String resumeLabel;
    public String menuLabel;
    public String pressLabel;
    public String hintLabel;
    public String clearedLabel;
    public String outOfCreditsLabel;
    public String subtitleLabel;
    public String titleLabel;
    /**
     * A 2-pixel-wide image of the backdrop that fills the gap between the double and take buttons.
     */
    public static Image scratchImage;
    public static Graphics scratchGraphics;
    public static int handWidth = 0;
    /**
     * Taller screens get 2 pixels between rows instead of 1.
     */
    public static final int rowGap = screenHeight > 130 ? 2 : 1;
    public int[] payoutWidths;
    public static final String[] handNames = new String[]{
        "ROYAL FLUSH",
        "STRAIGHT FLUSH",
        "FOUR OF A KIND",
        "FULLHOUSE",
        "FLUSH",
        "STRAIGHT",
        "THREE OF A KIND",
        "TWO PAIR",
        "JACKS OR BETTER"
    };
    public static final int paytableHeight;
    public static final int panelX;
    public static final int panelY;
    /**
     * Win multiples indexed by evaluateHand's result; index 0 is no win.
     */
    public static final int[] payouts = new int[]{0, 250, 100, 50, 25, 10, 5, 4, 3, 1};
    public static final short[] straightMasks = new short[]{4111, 31, 62, 124, 248, 496, 992, 1984, 3968, 7936};
    /**
     * Countdown length in milliseconds per level, indexed like payouts.
     */
    public static final long[] stepDelays = new long[]{0L, 5000L, 4000L, 3000L, 2000L, 1500L, 1000L, 1000L, 500L, 500L};
    // Rows of four: state, current selection, direction, next selection (11 remembers, 12 restores).
    public static final byte[] stateTable = new byte[]{
        0,
        1,
        0,
        2,
        0,
        2,
        1,
        1,
        0,
        10,
        0,
        1,
        0,
        1,
        1,
        10,
        2,
        2,
        0,
        12,
        2,
        5,
        1,
        11,
        2,
        6,
        1,
        11,
        2,
        7,
        1,
        11,
        2,
        8,
        1,
        11,
        2,
        9,
        1,
        11,
        2,
        5,
        3,
        6,
        2,
        6,
        3,
        7,
        2,
        7,
        3,
        8,
        2,
        8,
        3,
        9,
        2,
        9,
        3,
        5,
        2,
        5,
        2,
        9,
        2,
        6,
        2,
        5,
        2,
        7,
        2,
        6,
        2,
        8,
        2,
        7,
        2,
        9,
        2,
        8,
        10,
        6,
        3,
        7,
        10,
        7,
        3,
        8,
        10,
        8,
        3,
        9,
        10,
        9,
        3,
        6,
        10,
        6,
        2,
        9,
        10,
        7,
        2,
        6,
        10,
        8,
        2,
        7,
        10,
        9,
        2,
        8,
        5,
        3,
        2,
        4,
        5,
        4,
        3,
        3,
        0,
        0,
        0,
        0
    };
    /**
     * One byte per stage; startSession uses the last entry for any later stage.
     */
    public static final byte[] stakes = GameMidlet.readResource("/k30.hex", false);

    /**
     * Soft keys toggle the pause screen or save and leave, and are ignored while the stage-cleared
     * and picture screens (phases 4 and 5) show. Arrow keys move the selection or change the bet,
     * and FIRE starts whatever the phase and selection call for.
     */
    public final void handleKey(int key, int action) {
        if (isSoftLeft(key)) {
            if (phase != 4 && phase != 5) {
                if (phase == 3) {
                    resumeGame();
                } else {
                    pauseGame(true);
                }
            }

        } else if (isSoftRight(key)) {
            if (phase != 4 && phase != 5) {
                if (phase == 3) {
                    saveAndExit();
                } else {
                    pauseGame(false);
                }
            }

        } else {
            switch (key) {
                case Canvas.KEY_STAR:
                    // Only when GameScreen.cheatDone is set, the star key adds the stake to
                    // credits and clears the stage at once.
                    if (GameScreen.cheatDone) {
                        credits += stake;
                        nextStage();
                    }
                    break;
                default:
                    switch (action) {
                        case Canvas.UP:
                            // Directions passed to lookupTransition are 0 up, 1 down, 2 left, 3
                            // right.
                            subState = lookupTransition(0);
                            break;
                        case Canvas.LEFT:
                            if (subState == 1) {
                                // The bet changes in steps of 5, only during play, and goes down
                                // only while above 5 and up only while below both credits and 50.
                                if (phase == 2 && bet > 5) {
                                    bet -= 5;
                                }
                            } else {
                                subState = lookupTransition(2);
                            }
                            break;
                        case Canvas.RIGHT:
                            if (subState == 1) {
                                if (phase == 2 && bet < credits && bet < 50) {
                                    bet += 5;
                                }
                            } else {
                                subState = lookupTransition(3);
                            }
                            break;
                        case Canvas.DOWN:
                            subState = lookupTransition(1);
                            break;
                        case Canvas.FIRE:
                            switch (phase) {
                                case 0:
                                    phase = 1;
                                    break;
                                case 1:
                                case 3:
                                case 6:
                                case 7:
                                default:
                                    break;
                                case 2:
                                    switch (subState) {
                                        case 0:
                                        case 1:
                                        default:
                                            break;
                                        case 2:
                                            // In state 2 the deal button draws replacements;
                                            // otherwise it takes the bet and starts a new deal
                                            // with the cursor hidden.
                                            if (state == 2) {
                                                state = 3;
                                            } else {
                                                credits -= bet;
                                                stepIndex = 0;
                                                deadline = System.currentTimeMillis() + 200L;
                                                subState = 0;
                                                state = 1;
                                            }
                                            break;
                                        case 3:
                                            subState = 0;
                                            state = 6;
                                            break;
                                        case 4:
                                            stepIndex = 0;
                                            deadline = System.currentTimeMillis() + 200L;
                                            subState = 0;
                                            state = 7;
                                            break;
                                        case 5:
                                        case 6:
                                        case 7:
                                        case 8:
                                        case 9:
                                            // Face-down here marks a card to be replaced; in state
                                            // 10 it instead reveals the picked double-up card.
                                            toggleFaceDown(subState - 5);
                                            break;
                                        case 10:
                                            // Buying the next stage needs at least the stake in
                                            // credits; otherwise a message appears.
                                            if (stake > credits) {
                                                message = "NOT ENOUGH";
                                            } else {
                                                subState = 0;
                                                state = 14;
                                            }
                                    }
                                    break;
                                case 4:
                                    stagePicture = null;
                                    System.gc();
                                    GameMidlet.clearCache();
                                    // nextStage has already raised stage, so stage - 2 is the
                                    // cleared stage minus one, which shows the same picture as
                                    // that stage's backdrop; the old picture is released first to
                                    // free memory.
                                    stagePicture = FontSheet.getSheetByIndex(1 + (stage - 2) % pictureCount, 64);
                                    phase = 5;
                                    break;
                                case 5:
                                    phase = 7;
                                    break;
                                case 8:
                                    phase = 9;
                                    break;
                            }
                            break;
                    }
            }
        }
    }

    /**
     * -6 and -7 are the soft key codes tested here.
     */
    public final boolean isSoftLeft(int key) {
        return key == -6;
    }

    public final boolean isSoftRight(int key) {
        return key == -7;
    }

    public final void handleRelease(int key, int action) {
        if (isSoftLeft(key)) {
            ;
        } else if (isSoftRight(key)) {
            ;
        }
    }

    /**
     * Phase 7 draws the loading label over the stage picture and moves to phase 6, so the label is
     * on screen while the next frame's startSession(false) loads the new stage.
     */
    public final void paint(Graphics g) {
        if (phase == 7) {
            stagePicture.drawFrame(g, 0, 0, 0);
            GameMidlet.drawText(g, loadingLabel, 10000, (screenHeight - GameMidlet.fontSheet.height >> 1) - (GameScreen.LINE_H >> 1));
            phase = 6;
        } else {
            if (phase != 6) {
                if (phase == 5) {
                    stagePicture.drawFrame(g, 0, 0, 0);
                } else {
                    drawGame(g);
                }
            }

            // Title, pause, cleared and out-of-credits screens blink at a 200 ms frame delay; play
            // runs at 5 ms.
            switch (phase) {
                case 0:
                    GameLoopCanvas.setFrameDelay(200);
                    drawCenteredLabels(g, titleLabel, subtitleLabel, false);
                    blink = !blink;
                    markRedraw();
                    break;
                case 1:
                    GameLoopCanvas.setFrameDelay(5);
                    GameMidlet.paused = false;
                    phase = 2;
                    markRedraw();
                    subState = 1;
                    break;
                case 2:
                    updateAnimation();
                    // A pause request from GameMidlet is turned into the pause screen after this
                    // frame's update.
                    if (GameMidlet.paused) {
                        GameMidlet.paused = false;
                        if (phase != 3) {
                            savedPhase = phase;
                            savedTime = GameLoopCanvas.getFrameDelay();
                        }
                        phase = 3;
                    }
                    break;
                case 3:
                    GameLoopCanvas.setFrameDelay(200);
                    if (GameMidlet.paused) {
                        GameMidlet.paused = false;
                    }
                    if (blink) {
                        GameMidlet.drawText(g, resumeLabel, 1, screenHeight - GameScreen.LINE_H - 1);
                        GameMidlet.drawText(g, menuLabel, screenWidth - GameMidlet.drawText(null, menuLabel, 0, 0) - 1, screenHeight - GameScreen.LINE_H - 1);
                    }
                    blink = !blink;
                    markRedraw();
                    break;
                case 4:
                    GameLoopCanvas.setFrameDelay(200);
                    drawCenteredLabels(g, clearedLabel, null, false);
                    blink = !blink;
                    markRedraw();
                    break;
                case 5:
                    drawCenteredLabels(g, "", null, true);
                    blink = !blink;
                    break;
                case 6:
                    startSession(false);
                    break;
                case 9:
                    startSession(true);
                    break;
                case 7:
                default:
                    break;
                case 8:
                    GameLoopCanvas.setFrameDelay(200);
                    drawCenteredLabels(g, outOfCreditsLabel, null, false);
                    blink = !blink;
                    markRedraw();
                    break;
            }

        }
    }

    /**
     * Draws the stake row, the five cards with their cursors, the button row and the bet and
     * credit rows, top to bottom. Unless redrawAll is set, a card or row is drawn only when its
     * cached value differs. The pause phase draws the pay table instead.
     */
    public final void drawGame(Graphics g) {
        if (phase != 3) {
            if (redrawAll) {
                activeBackdrop.drawFrame(g, 0, 0, 0);
            }

            long now = System.currentTimeMillis();
            boolean doubleShown = false;
            boolean blinkOn = false;
            if (handWidth == 0) {
                handWidth = cardFaceFont.width * 5 + 4;
            }

            // Centres the hand across the screen and the whole block vertically; handWidth is five
            // card widths plus four 1-pixel gaps.
            int left = screenWidth - handWidth >> 1;
            int x = left;
            int top = screenHeight - (cardFaceFont.height + cardCursor.height + dealButton.height + 45 + rowGap * 4 + 1) >> 1;
            top += 4;
            if (lastTick == 0L) {
                lastTick = now;
            }
            // The blink cycle restarts whenever state or selection changes, so a newly selected
            // item is lit at once.
            if (elapsed >= 500L || lastState != state || lastSubState != subState) {
                elapsed = 0L;
                lastState = state;
                lastSubState = subState;
            }
            elapsed += now - lastTick;
            lastTick = now;
            if (elapsed < 250L) {
                blinkOn = true;
            }
            if (message != null) {
                GameMidlet.spaceWidth = 4;
                GameMidlet.charSpacing = -1;
                // The width 10000 is passed as the x position by every centred label in this code.
                GameMidlet.drawText(g, message, 10000, top - GameScreen.LINE_H);
                GameMidlet.spaceWidth = 6;
                GameMidlet.charSpacing = -1;
            }
            // The stake row blinks only while idle and the stake is affordable.
            drawValueRow(g, x, top, 0, stake, state == 0 && stake <= credits ? blinkOn : true, 0);
            int rowY = top + (15 + rowGap);
            for (int index = 0; index < 5; ++index) {
                // Frame 4 is the card back; face-up cards use their suit as the frame and draw the
                // face on top.
                int frame = !faceDown[index] ? cards[index] / 13 : 4;
                boolean selected = subState == 5 + index && blinkOn;
                if (redrawAll || cachedFrame[index] != frame || cachedCard[index] != cards[index]) {
                    cachedFrame[index] = frame;
                    cachedCard[index] = cards[index];
                    cardFrame.drawFrame(g, frame, x, rowY);
                    if (frame < 4) {
                        cardFaceFont.drawFrame(g, cards[index], x, rowY);
                    }
                }

                if (redrawAll || cachedSelected[index] != selected) {
                    cachedSelected[index] = selected;
                    cardCursor.drawFrame(g, selected ? 0 : 1, x, rowY + (cardFaceFont.height + 1));
                }

                x += cardFaceFont.width + 1;
            }

            x = left;
            rowY += cardFaceFont.height + cardCursor.height + (1 + rowGap);
            // Shifts the backdrop draw so the screen point just right of the first button lands at
            // the scratch image's origin.
            if (backdropDirty) {
                backdropDirty = false;
                activeBackdrop.drawFrame(scratchGraphics, 0, 0 - x - doubleButton.width, 0 - rowY);
            }

            boolean dealLit = subState == 2 && blinkOn;
            boolean doubleLit = subState == 4 && blinkOn;
            boolean takeLit = subState == 3 && blinkOn;
            // The deal button shows outside the win and double-up states; inside them the double
            // and take buttons replace it.
            if (state != 5 && state != 6 && state != 7 && state != 8 && state != 9 && state != 10 && state != 13 && state != 12) {
                dealButton.drawFrame(g, dealLit ? 1 : 0, x, rowY);
                buttonLabel.drawFrame(g, dealLit ? 1 : 0, x + (dealButton.width - buttonLabel.width >> 1), rowY);
            } else {
                doubleShown = true;
                g.drawImage(scratchImage, x + doubleButton.width, rowY, Graphics.TOP | Graphics.LEFT);
                doubleButton.drawFrame(g, doubleLit ? 1 : 0, x, rowY);
                buttonLabel.drawFrame(g, doubleLit ? 5 : 4, x + (doubleButton.width - buttonLabel.width >> 1), rowY);
                int secondX = x + (doubleButton.width + 2);
                doubleButton.drawFrame(g, takeLit ? 1 : 0, secondX, rowY);
                buttonLabel.drawFrame(g, takeLit ? 3 : 2, secondX + (doubleButton.width - buttonLabel.width >> 1), rowY);
            }

            x = left;
            rowY += dealButton.height + rowGap;
            int betIcon = doubleShown ? 3 : 1;
            // The middle row shows the counting win in state 13, the pending win while the double
            // and take buttons show, and the bet otherwise; the icon switches to match.
            drawValueRow(g, x, rowY, betIcon, state == 13 ? shownWin : doubleShown ? pendingWin : bet, subState != 1 || blinkOn || phase == 0, 1);
            rowY += (15 + rowGap);
            int totalIcon = 2;
            // Credits show the counting total in state 13; the row blinks when subState 10 is
            // selected.
            drawValueRow(g, x, rowY, totalIcon, state == 13 ? shownTotal : credits, subState != 10 || blinkOn, 2);
            redrawAll = false;

        } else {
            drawPayTable(g);
        }
    }

    /**
     * Paints the hand names and their multiples in a band centred by the static block, with
     * narrower text spacing restored at the end.
     */
    public final void drawPayTable(Graphics g) {
        activeBackdrop.drawFrame(g, 0, 0, 0);
        g.setColor(6316128);
        fillBox(g, 0, panelY - 6, screenWidth, paytableHeight + 12 - 2);
        g.setColor(0);
        fillBox(g, 0, panelY - 6, screenWidth, 1);
        fillBox(g, 0, panelY + paytableHeight + 6 - 2, screenWidth, 1);
        GameMidlet.spaceWidth = 4;
        GameMidlet.charSpacing = -1;

        int index;
        for (index = 0; index < handNames.length; ++index) {
            GameMidlet.drawText(g, handNames[index], panelX, panelY + index * GameScreen.LINE_H);
        }

        for (index = 0; index < handNames.length; ++index) {
            // Right-aligns each multiple against a 118-pixel column using widths measured once in
            // startSession.
            GameMidlet.drawText(g, "" + payouts[index + 1], panelX + 118 - payoutWidths[index] - 1, panelY + index * GameScreen.LINE_H);
        }

        GameMidlet.spaceWidth = 6;
        GameMidlet.charSpacing = -1;
    }

    /**
     * Draws an icon and an eight-digit number into one of three cached slots and returns early
     * when icon, value and visibility match the slot. A hidden row draws five blank glyphs in
     * place of the icon and blanks every digit.
     */
    public final void drawValueRow(Graphics g, int x, int y, int icon, int value, boolean visible, int slot) {
        if (redrawAll) {
            g.setColor(0);
            g.fillRect(x, y, handWidth, 15);
        } else if (cachedKey[slot] == icon && cachedValue[slot] == value && cachedFlag[slot] == visible) {
            return;
        }

        cachedKey[slot] = icon;
        cachedValue[slot] = value;
        cachedFlag[slot] = visible;
        int drawX = x + 1;
        y += 2;
        if (!visible) {
            for (int index = 0; index < 5; ++index) {
                digitFont.drawFrame(g, 10, drawX, y);
                drawX += digitFont.width + 2;
            }
        } else {
            creditIcon.drawFrame(g, icon, drawX, y);
            drawX += creditIcon.width;
        }

        int remaining = value;
        boolean leading = true;

        // Eight digit places; leading zeros and hidden values use the blank glyph 10.
        for (int divisor = 10000000; divisor > 0; divisor /= 10) {
            // For 305 the first five places are leading zeros drawn blank, then 3, 0 and 5 are
            // drawn; the inner 0 shows because leading is already false.
            int digit = remaining / divisor;
            if (digit > 0 || divisor == 1) {
                leading = false;
            }

            digitFont.drawFrame(g, !visible || digit == 0 && leading ? 10 : digit, drawX, y);
            drawX += digitFont.width + 2;
            remaining -= digit * divisor;

        }
    }

    public final void drawCenteredLabels(Graphics g, String first, String second, boolean pressAtBottom) {
        // With one line the label sits half a line plus gap above centre; with two lines it sits a
        // full step above, and the second line sits at centre.
        int offset = (GameScreen.LINE_H + GameScreen.ITEM_GAP) / (second == null ? 2 : 1);
        int centerY = screenHeight - GameScreen.LINE_H >> 1;
        GameMidlet.drawText(g, first, 10000, centerY - offset);
        if (second != null) {
            GameMidlet.drawText(g, second, 10000, centerY);
        }

        if (blink) {
            int pressY = centerY + offset;
            if (pressAtBottom) {
                pressY = screenHeight - GameScreen.LINE_H - 1;
            }

            GameMidlet.drawText(g, pressLabel, 10000, pressY);
        }

    }

    /**
     * With replaceAll every card is redrawn and only must differ from the cards already placed.
     * Otherwise only face-down cards are replaced, and each must differ from the whole old hand
     * and from the new hand. A rejected card retries the same slot because index is stepped back
     * before the loop increments it.
     */
    public final void dealCards(boolean replaceAll) {
        byte[] dealt = new byte[5];
        System.arraycopy(cards, 0, dealt, 0, 5);
        for (int index = 0; index < 5; ++index) {
            if (replaceAll || faceDown[index]) {
                byte card = (byte) GameMidlet.randomInt(52);
                boolean thrownAway = false;
                // The copy keeps the discarded cards so a replacement cannot bring them back.
                for (int other = 0; other < 5 && !replaceAll; ++other) {
                    thrownAway |= dealt[other] == card;
                }
                // On a redraw the new card must differ from every card of the current hand, held ones included,
                // and from the cards thrown away.
                if (!thrownAway && isCardUnused(card, replaceAll ? index : 5)) {
                    cards[index] = card;
                } else {
                    --index;
                }
            }
        }

    }

    public final void markRedraw() {
        redrawAll = true;
    }

    /**
     * In state 10 this flip reveals the picked double-up card and moves to the comparison in state
     * 11.
     */
    public final void toggleFaceDown(int index) {
        faceDown[index] = !faceDown[index];
        if (state == 10) {
            state = 11;
        }
    }

    /**
     * Stores phase and frame delay only on the first pause so resumeGame returns to the real game
     * phase.
     */
    public final void pauseGame(boolean fromLeft) {
        if (phase != 3) {
            savedPhase = phase;
            savedTime = GameLoopCanvas.getFrameDelay();
        }
        phase = 3;
    }

    /**
     * Saves the clamped bet and credits, or the defaults 5 and 50 when credits ran out, then
     * signals the caller through result.
     */
    public final void saveAndExit() {
        GameLoopCanvas.setFrameDelay(savedTime);
        if (bet > credits) {
            bet = credits;
        }

        if (credits > 0) {
            GameMidlet.saveBet = bet;
            GameMidlet.saveCredits = credits;
        } else {
            GameMidlet.saveBet = 5;
            GameMidlet.saveCredits = 50;
        }

        GameMidlet.saveGame();
        result = 3;
    }

    /**
     * A fresh session reloads bet and credits from the save and starts on the title; otherwise
     * play resumes at once with the bet row selected. Sheets, labels and payout widths load only
     * when their fields are still null, while the backdrop reloads after nextStage clears it.
     */
    public final void startSession(boolean fresh) {
        if (fresh) {
            phase = 0;
            subState = 0;
            bet = GameMidlet.saveBet;
            credits = GameMidlet.saveCredits;
        } else {
            phase = 2;
            subState = 1;
        }

        state = 0;
        if (credits == 0) {
            state = 15;
            subState = 0;
        }

        // The byte is read unsigned and times 100; a stored 5 gives a stake of 500.
        stake = (stakes[Math.min(stage - 1, stakes.length - 1)] & 255) * 100;
        blink = true;
        redrawAll = true;
        message = null;
        stagePicture = null;
        activeBackdrop = null;
        System.gc();
        lastTick = 0L;
        lastSubState = 0;
        gameOver = false;

        for (int index = 0; index < 5; ++index) {
            faceDown[index] = true;
        }

        // Backdrop sheets cycle through pictureCount pictures by stage; stage 1 uses picture 1.
        if (backdrop == null) {
            backdrop = new FontSheet(320, 1 + (stage - 1) % pictureCount);
        }
        activeBackdrop = backdrop;
        backdropDirty = true;
        if (cardFrame == null) {
            cardFaceFont = FontSheet.getSheet("/k20.hex", 0);
            digitFont = FontSheet.getSheet("/k22.hex", 64);
            creditIcon = FontSheet.getSheet("/k23.hex", 64);
            cardCursor = FontSheet.getSheet("/k21.hex", 64);
            dealButton = FontSheet.getSheet("/k24.hex", 64);
            doubleButton = FontSheet.getSheet("/k27.hex", 64);
            cardFrame = FontSheet.getSheet("/k26.hex", 64);
            buttonLabel = FontSheet.getSheet("/k25.hex", 64);
        }

        // Sized to the double button height, so it is created after the sheets load.
        if (scratchImage == null) {
            scratchImage = Image.createImage(2, doubleButton.height);
            scratchGraphics = scratchImage.getGraphics();
        }

        // Payout widths are measured once by calling drawText with no Graphics.
        if (payoutWidths == null) {
            payoutWidths = new int[handNames.length];
            GameMidlet.charSpacing = -1;

            for (int index = 0; index < handNames.length; ++index) {
                payoutWidths[index] = GameMidlet.drawText(null, "" + payouts[index + 1], 0, 0);
            }

            GameMidlet.charSpacing = -1;
        }

        if (pressLabel == null) {
            loadingLabel = GameMidlet.readString(9);
            resumeLabel = GameMidlet.readString(0);
            menuLabel = GameMidlet.readString(14);
            pressLabel = GameMidlet.readString(6);
        }

        if (titleLabel == null) {
            hintLabel = GameMidlet.readString(5);
            clearedLabel = GameMidlet.readString(7);
            outOfCreditsLabel = GameMidlet.readString(8);
            subtitleLabel = GameMidlet.readString(11);
            titleLabel = GameMidlet.readString(10);
        }

        GameLoopCanvas.setFrameDelay(5);
    }

    /**
     * Finds the row matching state, selection and direction in stateTable. For example, in state 2
     * with card 5 selected, down gives 11, which stores 5 and selects the deal button, and up from
     * there gives 12, which selects card 5 again. With no matching row the selection stays; moving
     * to the bet row also clears the message.
     */
    public final byte lookupTransition(int direction) {
        for (int index = 0; index < stateTable.length; index += 4) {
            if (stateTable[index] == state && stateTable[index + 1] == subState && stateTable[index + 2] == direction) {
                byte next = stateTable[index + 3];
                switch (next) {
                    case 1:
                        message = null;
                        redrawAll = true;
                        return next;
                    case 11:
                        savedSubState = subState;
                        return 2;
                    case 12:
                        return savedSubState;
                    default:
                        return next;
                }
            }
        }

        return subState;
    }

    public final int getResult() {
        return result;
    }

    static {
        // Places the 118-pixel-wide pay table in the centre of the screen, with one line per hand
        // name.
        paytableHeight = handNames.length * GameScreen.LINE_H;
        panelX = screenWidth - 118 >> 1;
        panelY = screenHeight - paytableHeight - GameScreen.LINE_H >> 1;
    }

    /**
     * Advances and saves the stage, pays the stake from credits and clamps the bet. It shows the
     * cleared screen and drops the backdrop so the next startSession loads the new stage's
     * picture.
     */
    public final void nextStage() {
        GameMidlet.saveStage++;
        stage++;
        GameMidlet.saveGame();
        credits -= stake;
        if (bet > credits) {
            bet = credits;
        }

        phase = 4;
        backdrop = null;
    }
}
