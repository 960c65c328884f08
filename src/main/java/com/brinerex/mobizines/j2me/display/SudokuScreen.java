/*
 * Runs a 9x9 Sudoku game on a J2ME canvas. parse reads the solution and the given-cell flags from
 * a byte buffer, and startGame copies the givens into the player's grid and shows a welcome
 * dialog. Choosing Start in that dialog launches a one-second timer thread, while handleKeyPress
 * moves a cursor, writes digits and checks for a solve after each digit. On a solve, commandAction
 * asks for a name and sends level, time and name through NetworkFetcher, whose onData and onError
 * callbacks show the reply or offer a retry. The playing flag, elapsed time, current timer and
 * upload flags are static, so every SudokuScreen instance shares them with the timer thread.
 */
package com.brinerex.mobizines.j2me.display;

import com.brinerex.mobizines.j2me.AppSettings;
import com.brinerex.mobizines.j2me.BaseScreen;
import com.brinerex.mobizines.j2me.EditionReader;
import com.brinerex.mobizines.j2me.multi.MMobi;
import com.brinerex.mobizines.j2me.utils.DataException;
import com.brinerex.mobizines.j2me.utils.DownloadListener;
import com.brinerex.mobizines.j2me.utils.NetworkFetcher;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Acts as the listener for its own dialogs and name box (CommandListener) and for upload results
 * (DownloadListener).
 */
public final class SudokuScreen extends BaseScreen implements CommandListener, DownloadListener  {
    /**
     * When true, draw repaints the whole screen, including header and softkey bar; otherwise only
     * the board area and the timer box are redrawn.
     */
    private boolean needsRedraw = true;
    private int screenWidth;
    private int screenHeight;
    private int topMargin;
    private int bottomBarHeight;
    private int boardHeight;
    private EditionReader app;
    /**
     * The cursor starts on the centre cell; row and column stay in 0..8.
     */
    private int selectedCol = 4;
    private int selectedRow = 4;
    /**
     * These starting values are replaced by initLayout.
     */
    private int boardX = 3, boardY = 3;
    private int cellSize;
    private int boardSize;
    private int digitOffsetX, digitOffsetY;
    /**
     * Reset by startGame and advanced once a second by tick while a game is in play and not
     * paused.
     */
    private static int elapsedSeconds = 0;
    private String playerName;
    private int level;
    /**
     * Row-major, 81 entries, 0 meaning empty; created by startGame.
     */
    private int[] playerGrid;
    private boolean solved = false;
    /**
     * Row-major digits, indexed row * 9 + col.
     */
    private int[] solution;
    /**
     * True marks a pre-filled cell that the player cannot overwrite.
     */
    private boolean[] givens;
    private Font font;
    private Command startCommand = new Command("Start", Command.ITEM, 0);
    private Command uploadCommand = new Command("Upload", Command.ITEM, 0);
    private Command okCommand = new Command("OK", Command.OK, 0);
    private TextBox nameBox;
    /**
     * Volatile because the timer thread reads it to decide when to stop.
     */
    private static volatile boolean playing = false;
    /** The timer thread of the game in play; an older one stops counting. */
    private static volatile Thread timer;
    private boolean paused = false;
    /**
     * Blocks a second OK while an upload request is in flight.
     */
    private static boolean uploading = false;
    /**
     * Listener given to the retry dialog that onError shows.
     */
    private static SudokuScreen pendingScreen;
    /**
     * Set by onError so that the next OK resends from the retry dialog instead of reading the name
     * box again.
     */
    private static boolean uploadFailed = false;

    public SudokuScreen(EditionReader app, int level, byte[] data, int offset, int length) throws DataException {
        super(level, data, offset, length);

        this.screenWidth = BaseCanvas.getCanvasWidth();
        this.screenHeight = BaseCanvas.getCanvasHeight();

        this.topMargin = Ui.computeMenuHeight(this.screenWidth);
        this.bottomBarHeight = Ui.getSoftkeyBarHeight();
        // The board gets whatever height remains between the menu header and the softkey bar.
        this.boardHeight = this.screenHeight - this.topMargin - this.bottomBarHeight;

        this.app = app;
        this.level = level;
        initLayout();
    }

    /**
     * Fits a square 9x9 board into the free area. For example, a board height of 200 and a width
     * of 176 give availH 198 and availW 170, so cellSize = 170 / 9 = 18 and boardSize = 162. That
     * centres it at boardX = (176 - 162) / 2 = 7 and boardY = topMargin + (198 - 162) / 2 =
     * topMargin + 18.
     */
    private void initLayout() {
        // Compute cell size from board height and screen width
        int availH = this.boardHeight - 2;
        int availW = this.screenWidth - 6;
        this.cellSize = Math.min(availH, availW) / 9;
        this.boardSize = this.cellSize * 9;

        // Center the board
        this.boardX = (this.screenWidth - this.boardSize) / 2;
        this.boardY = this.topMargin + (this.boardHeight - 2 - this.boardSize) / 2;

        // Pick a font that fits in the cell
        this.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
        // Falls back to a smaller font while the font is at least as tall as cellSize - 3; the
        // last, plain small font is kept even if it still does not fit.
        if (this.font.getHeight() >= this.cellSize - 3) {
            this.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            if (this.font.getHeight() >= this.cellSize - 3) {
                this.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
                if (this.font.getHeight() >= this.cellSize - 3) {
                    this.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                }
            }
        }

        // Center digit within cell
        this.digitOffsetX = (this.cellSize - this.font.charWidth('8')) / 2;
        this.digitOffsetY = (this.cellSize - this.font.getHeight()) / 2;
    }

    /**
     * The timer is not started here; commandAction starts it when the welcome dialog's Start
     * command is chosen.
     */
    private void startGame() {
        elapsedSeconds = 0;
        uploading = false;
        playing = true;
        this.playerGrid = new int[this.solution.length];
        this.paused = false;
        // Given cells take their digit from the solution, and all other cells start empty.
        for(int i=0; i<this.solution.length; i++) {
            if(this.givens[i]) {
                this.playerGrid[i] = this.solution[i];
            } else {
                this.playerGrid[i] = 0;
            }
        }
        MMobi.showCommandDialog("Newsdesk",
                "Welcome to Sudoku challenge. Complete the puzzle as fast as you can and upload your time to see how you compare with todays players on the leader board.\nPress '0' to clear an entry.",
                AppSettings.appColor, this, new Command("", Command.ITEM, 0), startCommand);
    } // end startGame()

    /**
     * Expects 162 bytes from offset: 81 solution digits, then 81 flags in which any nonzero byte
     * marks a given cell.
     */
    protected final void parse(byte[] data, int offset, int length) {
        int pos = offset;
        this.solution = new int[9*9];
        for(int i=0; i<this.solution.length; i++) {
            this.solution[i] = data[pos++];
        } // end for
        this.givens = new boolean[9*9];
        for(int i=0; i<this.givens.length; i++) {
            this.givens[i] = data[pos++] != 0;
        } // end for
    } // end parse()

    public final void draw(Graphics g) {
        // nothing more to draw while the loading screen is shown
        if (Ui.drawLoading(g, EditionReader.host.getFirstColor(), EditionReader.host.getTextColor())) {
            return;
        }

        try {
        
        if(this.needsRedraw) {
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            g.setColor(0x00E1E1E1);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);

            // The softkey labels follow the game state: "Pause" during play, "Start" and "Back"
            // otherwise.
            if(playing) {
                // draw the menu bar
                this.app.getRenderer().drawHeaderFull(g, this.level, this.screenWidth, null, false);
                // draw the softkey bar
                this.app.getRenderer().drawSoftKeysBar(g, this.screenWidth, this.screenHeight - this.bottomBarHeight, "", "Pause");
            } else {
                // draw the menu bar
                this.app.getRenderer().drawHeaderFull(g, this.level, this.screenWidth, null, true);
                // draw the softkey bar
                this.app.getRenderer().drawSoftKeysBar(g, this.screenWidth, this.screenHeight - this.bottomBarHeight, "Start", "Back");
            }
            this.needsRedraw = false;
        } // end if

        // Clipping to the board area keeps the board drawing between the header and the softkey
        // bar.
        g.setClip(0, this.topMargin, this.screenWidth, this.boardHeight);
        // draw board background
        g.setColor(0x00eff9ff);
        g.fillRect(this.boardX, this.boardY, this.boardSize, this.boardSize);
        // draw cursor background
        if(playing) {
            this.drawCursor(g, true);
        }
        // draw board lines
        this.drawBoard(g);
        // draw cursor lines
        if(playing) {
            this.drawCursor(g, false);
        }
        // draw time
        if(playing) {
            g.setColor(EditionReader.host.getSecondColor());
            // The seconds count is drawn over a 40-pixel box at the left end of the softkey bar,
            // repainted each frame.
            int barY = this.screenHeight - this.bottomBarHeight + 1;
            g.setClip(0, barY, 40, this.bottomBarHeight);
            g.fillRect(0, barY, 40, this.bottomBarHeight);
            g.setColor(EditionReader.host.getTextColor());
            g.setFont(AppSettings.boldFont);
            g.drawString("" + elapsedSeconds, 4, barY, Graphics.TOP | Graphics.LEFT);
        }

        } catch (OutOfMemoryError oom) {
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    } // end draw()

    /**
     * Draws 10 thin lines in each direction, one cellSize apart (one loop serves both because the
     * board is square). Then it draws 4 black lines every third cell for the boxes, and last the
     * digits, coloured one way for givens and another for the player's entries.
     */
    private void drawBoard(Graphics g) {
        g.setFont(this.font);
        // draw grid
        g.setColor(0x00a2a2a2);
        for(int y=0; y<=9; y++) {
            int actualY = this.boardY + y * this.cellSize;
            g.drawLine(this.boardX, actualY, this.boardX + this.boardSize, actualY);
            int x = this.boardX + y * this.cellSize;
            g.drawLine(x, this.boardY, x, this.boardY + this.boardSize);
        } // end for
        // 3x3 grid
        for(int y=0; y<4; y++) {
            g.setColor(0);
            int actualY = this.boardY + y * this.cellSize * 3;
            g.drawLine(this.boardX, actualY, this.boardX + this.boardSize, actualY);
            int x = this.boardX + y * this.cellSize * 3;
            g.drawLine(x, this.boardY, x, this.boardY + this.boardSize);
        }
        // draw numbers
        if(playing || solved) {
            for(int y=0; y<9; y++) {
                for(int x=0; x<9; x++) {
                    // For example, row 2, column 5 is index 23.
                    int pos = y * 9 + x;
                    if(this.playerGrid[pos] != 0) {
                        if(this.givens[pos]) {
                            g.setColor(0x008b0343);
                        } else {
                            g.setColor(0x00222222);
                        }
                        g.drawString(this.playerGrid[pos] + "",
                                this.boardX + x * this.cellSize + this.digitOffsetX,
                                this.boardY + y * this.cellSize + this.digitOffsetY, Graphics.TOP | Graphics.LEFT);
                    }
                } // end for
            } // end for
        } // end if
    } // end drawBoard()

    private void drawCursor(Graphics g, boolean background) {
        if(background) {
            g.setColor(0x0095d5f7);
            g.fillRect(this.boardX + this.selectedCol * this.cellSize, this.boardY + this.selectedRow * this.cellSize, this.cellSize, this.cellSize);
        } else {
            g.setColor(0);
            g.drawRect(this.boardX + this.selectedCol * this.cellSize, this.boardY + this.selectedRow * this.cellSize, this.cellSize, this.cellSize);
        }
    } // end drawCursor()

    /**
     * Digit keys and navigation are exclusive, because the key is mapped to an action only when it
     * is not a digit. pos is taken before any cursor move, so a digit lands in the cell the cursor
     * is on.
     */
    protected final void handleKeyPress(int keyCode) {
        boolean actionPerformed = false;
        boolean repaintNeeded = false;

        int pos = this.selectedRow * 9 + this.selectedCol;
        int newValue = 0;

        // Numeric key input
        switch(keyCode) {
            case Canvas.KEY_NUM0: newValue = 0;
                    actionPerformed = true; break;
            case Canvas.KEY_NUM1: newValue = 1;
                    actionPerformed = true; break;
            case Canvas.KEY_NUM2: newValue = 2;
                    actionPerformed = true; break;
            case Canvas.KEY_NUM3: newValue = 3;
                    actionPerformed = true; break;
            case Canvas.KEY_NUM4: newValue = 4;
                    actionPerformed = true; break;
            case Canvas.KEY_NUM5: newValue = 5;
                    actionPerformed = true; break;
            case Canvas.KEY_NUM6: newValue = 6;
                    actionPerformed = true; break;
            case Canvas.KEY_NUM7: newValue = 7;
                    actionPerformed = true; break;
            case Canvas.KEY_NUM8: newValue = 8;
                    actionPerformed = true; break;
            case Canvas.KEY_NUM9: newValue = 9;
                    actionPerformed = true; break;
        } // end switch

        if(!actionPerformed) {
            // Ui.mapKeyToAction returns the codes 100 to 106 named in the case comments below; any
            // other result does nothing.
            int mappedKeyCode = Ui.mapKeyToAction(keyCode);
            switch(mappedKeyCode) {
                // Left and right wrap the column within 0..8 during play (right from column 8
                // gives 9 % 9 = 0); outside play they turn edition pages instead.
                case 102: // left
                        if(playing) {
                            this.selectedCol--;
                            if(this.selectedCol < 0) {
                                this.selectedCol = 8;
                            } // end if
                            repaintNeeded = true;
                        } else {
                            this.app.previousPage();
                        } // end if
                        break;
                case 103: // right
                        if(playing) {
                            this.selectedCol++;
                            this.selectedCol = this.selectedCol % 9;
                            repaintNeeded = true;
                        } else {
                            this.app.nextPage();
                        } // end if
                        break;
                // Up and down move and wrap the row whether or not a game is in play.
                case 100: // up
                        this.selectedRow--;
                        if(this.selectedRow < 0) {
                            this.selectedRow = 8;
                        } // end if
                        repaintNeeded = true;
                        break;
                case 101: // down
                        this.selectedRow++;
                        this.selectedRow = this.selectedRow % 9;
                        repaintNeeded = true;
                        break;
                case 105: // select
                        // Select starts a new game only when none is in play.
                        if(!playing) {
                            this.startGame();
                        } // end if
                        break;
                case 106: // Pause / Back
                        // Setting paused stops the timer from counting; the dialog's Quit (EXIT)
                        // and Resume (CANCEL) are handled in commandAction.
                        if(playing) {
                            this.paused = true;
                            MMobi.showCommandDialog("Newsdesk",
                                    "Game paused...", AppSettings.appColor,
                                    this, new Command("Quit", Command.EXIT, 0),
                                    new Command("Resume", Command.CANCEL, 0));
                        } else {
                            // Back outside play closes this screen and reloads the edition.
                            this.onClosed();
                            this.app.reload();
                        } // end if
                        break;
            } // end switch
        } // end if

        // Given cells ignore digit keys, so the cursor can rest on them without changing them.
        // Digits only fill cells while a game is being played.
        if(actionPerformed && playing && !this.givens[pos]) {
            // set the number at the selected pos
            this.playerGrid[pos] = newValue;
        } // end if

        if(actionPerformed || repaintNeeded) {
            // refresh the screen
            MMobi.getCanvas().repaint();
            MMobi.getCanvas().serviceRepaints();
        } // end if

        // The check runs after every digit key, including 0, while a game is in play.
        if(actionPerformed && playing) {
            // check solved
            this.checkSolved();
        } // end if

    } // end handleKeyPress()

    /**
     * Compares all 81 cells; givens always match because startGame copied them from the solution.
     * The local flag hides the field of the same name until the result is known.
     */
    private void checkSolved() {
        boolean solved = true;
        for(int i=0; i<this.solution.length; i++) {
            if(this.solution[i] != this.playerGrid[i]) {
                solved = false;
            } // end if
        } // end for
        if(solved) {
            this.solved = true;
            // Clearing playing freezes elapsedSeconds, because tick runs only during play, and
            // ends the timer loop within a second.
            playing = false;
            MMobi.showCommandDialog("Newsdesk",
                    new StringBuffer("Congratulations you have solved the puzzle in").append(" ").append(elapsedSeconds).append(" ").append("seconds! Upload your score now?").toString(),
                    EditionReader.host.getSecondColor(), this, this.uploadCommand, new Command("Cancel", Command.CANCEL, 0));
        } // end if
    } // end checkSolved()

    /**
     * The softkey bar height is kept; only the header height and the board layout are recomputed
     * for the new size.
     */
    protected final void onSizeChanged(int w, int h) {
        this.screenHeight = h;
        this.screenWidth = w;
        this.topMargin = Ui.computeMenuHeight(this.screenWidth);
        this.boardHeight = this.screenHeight - this.topMargin - this.bottomBarHeight;
        // cells, board position and digit offsets follow the new size
        this.initLayout();
        this.needsRedraw = true;
    } // end onSizeChanged()

    public final void update() {}

    protected final void onShow() {
        this.needsRedraw = true;
        // refresh the screen
        MMobi.getCanvas().repaint();
        MMobi.getCanvas().serviceRepaints();
    } // end onShow()

    /**
     * The thread runs until the static playing flag goes false, so it ends at most one second
     * after a solve or a quit, or until a newer game's timer replaces it; it counts only while
     * it is the current timer of a game in play. While paused it keeps waking but neither counts
     * nor repaints.
     */
    private void startTimer() {
        Thread t = new Thread() {
            public final void run() {
                while(isPlaying() && timer == this) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                    } // end try
                    // Rechecked after the sleep because the game may have ended, been replaced or
                    // been paused in that second.
                    if(isPlaying() && timer == this && !isPaused(SudokuScreen.this)) {
                        tick();
                        MMobi.getCanvas().repaint();
                    } // end if
                } // end while
            } // end run()
        };
        t.setPriority(Thread.NORM_PRIORITY);
        // Assigned before start so that the loop's first timer == this check passes.
        timer = t;
        t.start();
    } // end startTimer

    public final void commandAction(Command c, Displayable d) {
        if(c == this.startCommand) {
            // Start closes the welcome dialog, begins timing and forces a full redraw so the
            // header and softkeys switch to play mode.
            MMobi.getCanvas().popScreen();
            this.startTimer();
            this.needsRedraw = true;
            this.solved = false;
        } else if(c == this.uploadCommand) {
            // ask for the player's name
            MMobi.getCanvas().popScreen();
            // The name may be up to 16 characters of any kind.
            nameBox = new TextBox("Enter name.", "", 16, TextField.ANY);
            nameBox.addCommand(this.okCommand);
            nameBox.setCommandListener(this);
            MMobi.setDisplay(nameBox);
            uploadFailed = false;
        } else if(c == this.okCommand && !uploading) {
            if(!uploadFailed) {
                uploading = true;
                if(this.nameBox == null) {
                    this.playerName = "a user";
                } else {
                    this.playerName = this.nameBox.getString();
                } // end if
                MMobi.restoreDisplay();
                MMobi.getCanvas().repaint();
                MMobi.getCanvas().serviceRepaints();
                // Remembered so that the retry dialog in onError has this screen as its
                // listener.
                pendingScreen = this;
            } else {
                MMobi.getCanvas().popScreen();
            } // end if
            MMobi.getCanvas().showMessage(false, "Uploading...");
            // create and start the network fetcher
            NetworkFetcher netFetcher = new NetworkFetcher();
            // The request text is comma-separated key=value pairs, for example
            // "client=java,level=3,time=95,name=a user" for level 3, 95 seconds and no name box.
            netFetcher.fetch("http://scores.example/sudoku", new StringBuffer("client=java,level=").append(this.level).append(",time=").append(elapsedSeconds).append(",name=").append(this.playerName).toString(), this, null, false, false);
        } else if(c.getCommandType() == Command.CANCEL) {
            this.paused = false;
            MMobi.getCanvas().popScreen();
        } else if(c.getCommandType() == Command.EXIT) {
            // Quit acts only during play: clearing playing stops the timer, and the full redraw
            // shows the idle board with Start and Back.
            if(playing) {
                MMobi.getCanvas().popScreen();
                playing = false;
                this.needsRedraw = true;
                MMobi.getCanvas().repaint();
                MMobi.getCanvas().serviceRepaints();
            } // end if
        } // end if
    } // end commandAction


    public final void onData(byte[] content) {
        // Closes the "Uploading..." message and shows the server's reply, decoded with the
        // platform's default charset.
        MMobi.getCanvas().closeDialog();
        MMobi.showMessage(new String(content));
    } // end onData()

    public final void onError(String error) {
        MMobi.getCanvas().closeDialog();
        // Clearing uploading allows a new OK, and uploadFailed makes that OK resend without asking
        // for the name again.
        uploading = false;
        uploadFailed = true;
        // reshow the dialog
        MMobi.showCommandDialog("Newsdesk",
                "Upload failed, try again?", EditionReader.host.getSecondColor(), pendingScreen,
                this.okCommand, new Command("Cancel", Command.CANCEL, 0));
    } // end onError()

    public final void onStart() {
    } // end onStart()

    /**
     * Static accessors used by the timer thread's loop.
     */
    static boolean isPlaying() {
        return playing;
    }

    static boolean isPaused(SudokuScreen screen) {
        return screen.paused;
    }

    /**
     * Returns the count before the increment; the timer ignores the return value.
     */
    static int tick() {
        return elapsedSeconds++;
    }

}
