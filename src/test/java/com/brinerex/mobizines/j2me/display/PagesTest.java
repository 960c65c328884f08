package com.brinerex.mobizines.j2me.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brinerex.mobizines.j2me.EditionReader;
import com.brinerex.mobizines.j2me.multi.MMobi;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Listings, Sudoku, weather and advert pages of downloaded editions, from MMobi's start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PagesTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.launchToMyMobizines(8092, "stubs/content");
        Phone.updateList();
        Phone.press(Phone.FIRE); // adds NEWS, back on My Mobizines
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // the "Add new Mobizine" row
        Phone.press(Phone.FIRE); // adds TVGUIDE
    }

    /** Launches the Mobizine in row i of My Mobizines, downloads its edition and shows the edition menu. */
    static void open(int row) {
        for (int i = 0; i < row; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.pause(1000);
        if (Phone.text().indexOf("Would you like to download the latest edition now?") < 0) {
            return;
        }
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("now up to date");
        while (Phone.screen() instanceof MessageScreen) {
            Phone.press(Phone.FIRE);
        }
    }

    /** Leaves the pages for My Mobizines. */
    static void home() {
        while (!(Phone.screen() instanceof MobizineListScreen)) {
            Phone.press(Phone.SOFT_RIGHT);
        }
    }

    @Test
    public void a_listingsPlainThenTimed() {
        open(1);
        Phone.press(Phone.RIGHT); // first page
        Phone.waitFor("This week");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("The hospital drama is back.");
        Phone.press(Phone.SOFT_LEFT); // Next
        Phone.waitFor("Hit 'Connect' for full story online.");
        Phone.press(Phone.SOFT_LEFT); // Connect: the platform opens http://tv.example/film
        home();
        open(0);
        Phone.press(Phone.LEFT); // last page, shown once its advert has slid away
        Phone.waitFor("Today");
        Phone.pause(500); // its soft keys, not the advert's, are on the display
        int w = BaseCanvas.getScreenWidth(), h = Ui.getSoftkeyBarHeight();
        Image bar = Image.createImage(w, h);
        Ui.drawSoftKeys(bar.getGraphics(), w, 0, "View", "Back", EditionReader.host.getThirdColor(), EditionReader.host.getFourthColor());
        int[] want = new int[w * h];
        bar.getRGB(want, 0, w, 0, 0, w, h);
        int[] seen = Phone.shown(BaseCanvas.getScreenHeight() - h, h);
        for (int i = 0; i < want.length; i++) {
            assertEquals(want[i] & 0xffffff, seen[i] & 0xffffff);
        }
        Phone.press(Phone.RIGHT);
        Phone.waitFor("Tomorrow");
        Phone.press(Phone.LEFT);
        Phone.waitFor("Today");
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.UP); // the top slot, wherever the clock put the selection
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor("The evening news.");
        Phone.press(Phone.SOFT_LEFT); // Next
        Phone.waitFor("Teams battle for the cup.");
        Phone.press(Phone.SOFT_LEFT); // Remind me: the platform opens http://tv.example/quiz
        Phone.waitFor("TV Tonight");
        Phone.press(Phone.DOWN); // 21:00 - 23:00, the third slot
        Phone.press(Phone.RIGHT); // tomorrow opens at its slot holding 21:00, the second
        Phone.waitFor("Tomorrow");
        Phone.press(Phone.FIRE);
        Phone.waitFor("Live from the stadium.");
        Phone.press(Phone.SOFT_RIGHT);
        home();
    }

    @Test
    public void d_advertBeforePageThenTrackedInSync() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        open(0);
        Phone.press(Phone.RIGHT); // first page, which has a stored advert
        assertTrue(Phone.screen() instanceof PromoScreen);
        Phone.press(Phone.SOFT_LEFT); // dismisses it
        Phone.waitFor("Top Stories");
        Phone.press(Phone.FIRE); // the first article
        Phone.waitFor("Storms hit the coast");
        Phone.press(Phone.DOWN); // into the link bar
        Phone.pause(3000);
        Phone.press(Phone.FIRE); // the first link, a popup
        Phone.waitFor("Stay indoors and keep away from the sea front.");
        Phone.press(Phone.SOFT_RIGHT);
        while (!(Phone.screen() instanceof RefreshEditionScreen)) {
            Phone.press(Phone.SOFT_RIGHT);
        }
        Phone.press(Phone.UP); // Refresh Edition
        Phone.press(Phone.FIRE); // sync: the request carries the tracked events
        Phone.pause(3000);
        String sent = out.toString();
        for (String type : new String[] {"impression", "dismissal", "pageview", "linkclick"}) {
            assertTrue(type, sent.contains("<event type=\"" + type + "\""));
        }
        home();
    }

    @Test
    public void b_sudokuSolvedAndUploaded() throws Exception {
        open(1);
        Phone.press(Phone.LEFT); // last page: weather
        Phone.press(Phone.LEFT); // the page before: Sudoku
        SudokuScreen s = (SudokuScreen) Phone.screen();
        Phone.press(Canvas.KEY_NUM5); // no game yet: the digit does nothing
        Phone.press(Phone.SOFT_LEFT); // Start
        Phone.waitFor("Welcome to Sudoku challenge.");
        Phone.press(Phone.SOFT_RIGHT); // Start: the clock runs
        Phone.pause(1500);
        Phone.press(Phone.SOFT_RIGHT); // Pause
        Phone.waitFor("Game paused...");
        int t = field(s, "elapsedSeconds");
        Phone.pause(2200);
        assertEquals(t, (int) field(s, "elapsedSeconds"));
        Phone.press(Phone.SOFT_RIGHT); // Resume
        Phone.pause(2200);
        assertTrue((int) field(s, "elapsedSeconds") > t);
        int[] solution = field(s, "solution");
        boolean[] givens = field(s, "givens");
        for (int r = 0; r < 9; r++, Phone.press(Phone.DOWN)) {
            for (int c = 0; c < 9; c++, MMobi.getCanvas().keyPressed(Phone.RIGHT)) {
                int pos = (4 + r) % 9 * 9 + (4 + c) % 9; // the cursor starts in the middle
                if (!givens[pos]) {
                    MMobi.getCanvas().keyPressed(Canvas.KEY_NUM0 + solution[pos]);
                }
            }
        }
        Phone.waitFor("Congratulations you have solved the puzzle in");
        Phone.press(Phone.SOFT_LEFT); // Upload
        TextBox name = field(s, "nameBox");
        name.setString("Ann");
        s.commandAction((Command) field(s, "okCommand"), name);
        Phone.waitFor("1. Ann ");
        Phone.waitFor("You are number 1 of 1");
        Phone.press(Phone.FIRE);
        Phone.press(Canvas.KEY_NUM0); // on the middle cell, empty at the start: the solved grid stays
        assertTrue(java.util.Arrays.equals(solution, (int[]) field(s, "playerGrid")));
        home();
    }

    @Test
    public void c_weatherRegionForecastDay() {
        open(1);
        Phone.press(Phone.LEFT); // last page: weather
        WeatherMapScreen m = (WeatherMapScreen) Phone.screen();
        Phone.press(Phone.DOWN); // next region
        Phone.press(Phone.DOWN);
        assertEquals(2, (int) field(m, "regionIndex"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("The Midlands & Anglia");
        Phone.press(Phone.DOWN); // Afternoon
        Phone.press(Phone.FIRE);
        Phone.waitFor("Afternoon");
        assertTrue(Phone.screen() instanceof DayOutlookScreen);
        Phone.press(Phone.SOFT_RIGHT); // Back to the forecast
        assertTrue(Phone.screen() instanceof ForecastScreen);
        Phone.press(Phone.SOFT_RIGHT); // Back to the map
        assertTrue(Phone.screen() == m);
        home();
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
