package com.brinerex.mobizines.j2me.display;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J5-J7 in turn on one phone: launch a subscribed Mobizine, refresh its edition, read its pages. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EditionTest {
    @BeforeClass
    public static void subscribe() throws Exception {
        Phone.launchToMyMobizines(8091, "stubs/content");
        Phone.updateList();
        Phone.press(Phone.FIRE); // adds the first one, back on My Mobizines
        Phone.waitFor("Back\nExit\n"); // left label Exit again: the installed tab
    }

    @Test
    public void j5LaunchOpensEditionMenu() {
        Phone.press(Phone.FIRE);
        Phone.waitFor("Would you like to download the latest edition now?");
        Phone.press(Phone.SOFT_RIGHT); // Cancel
        Phone.pause(500);
        assertTrue(Phone.screen() instanceof RefreshEditionScreen);
    }

    @Test
    public void j6RefreshImportsEdition() {
        Phone.press(Phone.FIRE); // Refresh Edition, the only button while empty
        Phone.waitFor("This Mobizine is now up to date.");
        for (int i = 0; i < 5 && !(Phone.screen() instanceof RefreshEditionScreen); i++) {
            Phone.press(Phone.FIRE); // closes it and the server's messages after it
        }
        Phone.waitFor("+++ Daily News: storms, sport and more +++"); // the status line
        Phone.waitFor("\nEdition "); // its date
    }

    @Test
    public void j7PagesGoRound() {
        Phone.press(Phone.LEFT); // last page
        Phone.waitFor("TV Tonight");
        Phone.press(Phone.SOFT_RIGHT); // back on a new edition menu, with the status line
        Phone.waitFor("+++ Daily News: storms, sport and more +++");
        Phone.press(Phone.RIGHT); // first page
        Phone.waitFor("Top Stories");
        Phone.press(Phone.RIGHT); // next page
        Phone.waitFor("TV Tonight");
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.waitFor("Top Stories");
        Phone.press(Phone.LEFT); // previous, round to the last
        Phone.waitFor("TV Tonight");
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.waitFor("Top Stories");
        Phone.press(Phone.FIRE); // the first article
        Phone.waitFor("Storms hit the coast");
        assertTrue(Phone.screen() instanceof ArticlePage);
        Phone.press(Phone.DOWN); // scrolls to the end and into the link bar
        Phone.pause(3000);
        Phone.press(Phone.FIRE); // the first link, a popup
        Phone.waitFor("Stay indoors and keep away from the sea front.");
    }
}
