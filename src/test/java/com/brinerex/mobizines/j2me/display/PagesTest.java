package com.brinerex.mobizines.j2me.display;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J8-J11: listings, Sudoku, weather and advert pages of downloaded editions, from MMobi's start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PagesTest {
    @BeforeClass
    public static void start() throws Exception {
        stubs.MobizinesServer.main(new String[] {"8092", "stubs/content"});
        Thread t = new Thread(() -> Phone.start(8092));
        t.setDaemon(true);
        t.start();
        Phone.waitFor("Welcome");
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("My Mobizines");
        Phone.press(Phone.FIRE); // the "Add new Mobizine" row
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.FIRE); // Update List
        Phone.waitFor("has been updated");
        Phone.press(Phone.SOFT_LEFT);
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
    public void j08listingsPlainThenTimed() {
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
        Phone.press(Phone.LEFT); // last page
        Phone.waitFor("Today");
        Phone.press(Phone.RIGHT);
        Phone.waitFor("Tomorrow");
        Phone.press(Phone.LEFT);
        Phone.waitFor("Today");
        Phone.press(Phone.FIRE);
        Phone.waitFor("The evening news.");
        Phone.press(Phone.SOFT_LEFT); // Next
        Phone.waitFor("Teams battle for the cup.");
        Phone.press(Phone.SOFT_LEFT); // Remind me: the platform opens http://tv.example/quiz
        Phone.waitFor("TV Tonight");
        home();
    }

    @Test
    public void j11advertBeforePageThenTrackedInSync() {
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
}
