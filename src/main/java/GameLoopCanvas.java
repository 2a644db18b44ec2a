import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class GameLoopCanvas extends FullCanvas implements Runnable {

    /**
     * Static fields initialise in textual order, so these calls load tableValues first. Giving
     * tableValues an initializer would overwrite the loaded table after these reads.
     */
    public static final int PICTURE_COUNT = readTableValue(0x1e);
    public static final int MENU_SHEET = readTableValue(0x1d);
    private int screenId;
    // Game flow
    private VideoPoker videoPoker;
    private GameScreen gameScreen;
    private boolean needsStart;

    // Threading/timing
    private volatile Thread loopThread = null;
    private long lastFrameTime;
    private long previousFrameTime;

    private static int frameDelay = 25;
    public static byte[] tableValues;

    public GameLoopCanvas(int p_nGotoScreenID) {
        gameScreen = null;
        videoPoker = null;
        lastFrameTime = 0L;
        previousFrameTime = 0L;
        needsStart = true;
        screenId = p_nGotoScreenID;
    }

    public static final int getFrameDelay() {
        return frameDelay;
    }

    // Reads one signed byte from the shared table, loading the table on first use.
    public static final int readTableValue(int idx) {
        if (tableValues == null) {
            tableValues = GameMidlet.readDefaultData();
        }
        return tableValues[idx];
    }

    // Forwards press and release events, with their game action, to whichever
    // screen is active.
    private void dispatchKey(boolean isPress, int keyCode) {
        int gameAction = 0;
        try {
            // Keys with no game action map to 0 if getGameAction throws.
            gameAction = getGameAction(keyCode);
        } catch (Exception ex) {
            gameAction = 0;
        }

        if (videoPoker != null) {
            if (isPress) {
                videoPoker.handleKey(keyCode, gameAction);
            } else {
                videoPoker.handleRelease(keyCode, gameAction);
            }
        }

        if (gameScreen != null) {
            if (isPress) {
                gameScreen.pressKey(keyCode, gameAction);
            } else {
                gameScreen.releaseKey(keyCode, gameAction);
            }
        }
    }

    public static final void setFrameDelay(int delay) {
        frameDelay = delay;
    }

    // Clears the cache, drops the current screen objects, then constructs either
    // VideoPoker (id 5) or a GameScreen for the next id.
    protected final void showScreen(int p_nGotoScreenID) {
        if (p_nGotoScreenID == 0) {
            return;
        }
        // Both screens are dropped before gc, so the old one can be reclaimed before the next is
        // built.
        GameMidlet.clearCache();
        videoPoker = null;
        gameScreen = null;
        System.gc();
        // Every new screen starts at the default 25 ms delay.
        setFrameDelay(25);
        screenId = p_nGotoScreenID;
        if (screenId == 5) {
            videoPoker = new VideoPoker();
        } else {
            gameScreen = new GameScreen(screenId);
        }
        lastFrameTime = System.currentTimeMillis();
    }

    protected final void hideNotify() {
        GameMidlet.pause();
    }

    protected final void keyPressed(int keyCode) {
        dispatchKey(true, keyCode);
    }

    protected final void keyReleased(int keyCode) {
        dispatchKey(false, keyCode);
    }

    // The first paint shows the initial screen, then each paint advances the
    // GameScreen frame count, switches screens when requested and draws.
    protected final void paint(Graphics graphics) {
        // The first screen is built on the first paint, not in the constructor.
        if (needsStart) {
            needsStart = false;
            showScreen(screenId);
        }
        try {
            int nextScreenId = 0;
            if (gameScreen != null) {
                gameScreen.tick++;
            }
            if (gameScreen != null) {
                nextScreenId = gameScreen.getNextScreen();
            }
            if (videoPoker != null) {
                nextScreenId = videoPoker.getResult();
            }
            // An id of 0 means stay, and showScreen returns at once.
            showScreen(nextScreenId);
            if (gameScreen != null) {
                gameScreen.paint(graphics);
            }
            if (videoPoker != null) {
                videoPoker.paint(graphics);
            }
        } catch (Exception ex) {
        }
    }

    // Fixed-delay loop that calls repaint() and keeps sleeping in the same thread.
    public final void run() {
        boolean ranLoop = false;
        try {
            // stop() nulls loopThread and start() replaces it, so an older thread leaves at its
            // next check.
            while (Thread.currentThread() == loopThread) {
                ranLoop = true;
                lastFrameTime = System.currentTimeMillis();
                // Skipped on the first frame, while previousFrameTime is still 0.
                if (previousFrameTime != 0L && lastFrameTime - previousFrameTime > 2500L) {
                    // More than 2.5 seconds between frames: pause.
                    GameMidlet.pause();
                }
                previousFrameTime = lastFrameTime;
                if (loopThread != null) {
                    repaint();
                    serviceRepaints();
                }
                // With frameDelay 25 and a 10 ms frame, this sleeps 15 ms. An overrun frame still
                // waits 2 ms.
                long sleepTime = lastFrameTime + frameDelay - System.currentTimeMillis();
                if (sleepTime <= 0L) {
                    sleepTime = 2L;
                }
                synchronized (this) {
                    wait(sleepTime);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Once the loop has run, leaving it for any reason calls exit: stop(), a newer thread from
        // start(), or an interrupt.
        if (ranLoop) {
            GameMidlet.exit();
        }
    }

    // Lifecycle transitions create and drop one fixed-delay canvas loop thread.
    public final synchronized void start() {
        loopThread = new Thread(this);
        loopThread.start();
    }

    public final synchronized void stop() {
        loopThread = null;
    }
}
