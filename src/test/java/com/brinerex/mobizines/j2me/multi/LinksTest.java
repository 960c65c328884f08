/*
 * Runs in name order on one MIDlet, reached through the welcome dialog's OK path. It checks link
 * handling by reading what the program prints to System.out. Later tests rely on earlier ones: e
 * leaves the download question for NEWS open, and f answers it.
 */
package com.brinerex.mobizines.j2me.multi;

import com.brinerex.mobizines.j2me.display.MessageScreen;
import com.brinerex.mobizines.j2me.display.Phone;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertTrue;

/** Links through MMobi.handleUrl as pages call it, and Exit from My Mobizines. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LinksTest {
    /**
     * Filled from start onward and never cleared, so each contains check also sees output from
     * earlier tests.
     */
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Taken from MicroEmulator once My Mobizines shows, so tests can call handleUrl directly, as a
     * page does.
     */
    static MMobi mobi;

    @BeforeClass
    public static void start() throws Exception {
        // Set before launch so the program's own prints land in out.
        System.setOut(new PrintStream(out, true));
        Phone.launch(8093, "stubs/content");
        // Accepts the welcome dialog, unlike Phone.launchToMyMobizines, which leads to the
        // Congratulations dialog and a list update.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("Congratulations");
        Phone.press(Phone.SOFT_LEFT); // OK: update the list of Mobizines
        Phone.waitFor("The list of Mobizines available to you has been updated.");
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("My Mobizines");
        mobi = (MMobi) org.microemu.MIDletBridge.getCurrentMIDlet();
    }

    /**
     * Calls handleUrl without any key press, then gives the screen it opens 300 ms to appear.
     */
    static void link(String url) {
        mobi.handleUrl(url);
        Phone.pause(300);
    }

    @Test
    public void a_popupShowsItsTextThenFollowsItsUrl() {
        link("popup:Storm advice url=http://news.example/storms");
        Phone.waitFor("Storm advice");
        Phone.press(Phone.SOFT_LEFT); // OK follows the url
        Phone.waitFor("My Mobizines");
        // Gives the followed url time to be printed before the check.
        Phone.pause(300);
        assertTrue(out.toString().contains("handle the following URL: http://news.example/storms"));
    }

    @Test
    public void b_invalidLink() {
        link("pop");
        Phone.waitFor("Sorry, invalid link.");
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("My Mobizines");
    }

    @Test
    public void c_httpAndTelArePlatformRequests() {
        link("http://news.example/");
        link("tel:+441234567890");
        Phone.pause(500);
        String s = out.toString();
        assertTrue(s, s.contains("handle the following URL: http://news.example/\n"));
        assertTrue(s, s.contains("handle the following URL: tel:+441234567890"));
    }

    @Test
    public void d_smsToNumberAndEnteredNumber() {
        // A number in the link sends at once, while the empty number before ? below asks for one
        // first.
        link("sms:07700900123?body=Cup final tonight!");
        Phone.waitFor("The SMS was sent successfully.");
        Phone.press(Phone.SOFT_LEFT);
        link("sms:?body=Read Daily News");
        Phone.waitFor("Enter friends phone number");
        // press takes the char as a key code, so '0' is 48, the value of Canvas.KEY_NUM0.
        for (char c : "0770".toCharArray()) Phone.press(c);
        Phone.press(Phone.SOFT_LEFT); // Send
        Phone.waitFor("The SMS was sent successfully.");
        Phone.press(Phone.SOFT_LEFT);
        String s = out.toString();
        assertTrue(s, s.contains("SMS to 07700900123: Cup final tonight!"));
        assertTrue(s, s.contains("SMS to 0770: Read Daily News"));
    }

    @Test
    public void e_mobiLinkOffersToAddThenOpens() {
        // No earlier test added NEWS, so mobi: offers to add it; once it is added, link: opens it.
        link("mobi:NEWS");
        Phone.waitFor("would you like to Add it now?");
        Phone.press(Phone.SOFT_LEFT); // Add Mobizine
        Phone.waitFor("My Mobizines");
        link("link:NEWS");
        Phone.waitFor("Would you like to download the latest edition now?");
    }

    @Test
    public void f_exitTellsOfTheNextEdition() {
        // Answers the download question left open by test e.
        Phone.press(Phone.SOFT_LEFT); // download: the sync reply sets the next-sync time
        Phone.waitFor("This Mobizine is now up to date.");
        while (Phone.screen() instanceof MessageScreen) Phone.press(Phone.SOFT_RIGHT); // the sync's messages
        Phone.press(Phone.SOFT_RIGHT); // Back from the edition menu
        Phone.waitFor("My Mobizines");
        Phone.press(Phone.SOFT_RIGHT); // Exit
        // Matched only up to the hours, since the rest of the message follows the time the reply
        // set.
        Phone.waitFor("A new edition of  Daily News will be available in 1 hours and ");
        Phone.press(Phone.SOFT_RIGHT); // Exit closes the program
        // After the second Exit, the current MIDlet is no longer an MMobi.
        assertTrue(!(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof MMobi));
    }
}
