/*
 * Runs its tests in name order against one phone launched once with NEWS added, so each test
 * starts where the previous one left off. Update All must send the queued add report and clear the
 * queue, then fail with the proxy on another port, and Unsubscribe All must reach the stub and
 * leave a fresh T token.
 */
package com.brinerex.mobizines.j2me.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.brinerex.mobizines.j2me.AppSettings;
import com.brinerex.mobizines.j2me.display.Phone;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Update All (success, then with no server) and Unsubscribe All, from My Mobizines' Options. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UpdateAllTest {
    /**
     * Collects all output printed from the class setup on, including the stub's request log, and
     * is never reset, so later checks also see earlier requests.
     */
    static final ByteArrayOutputStream sent = new ByteArrayOutputStream();

    @BeforeClass
    public static void startWithNews() throws Exception {
        PrintStream out = System.out; // the stub prints each request it gets
        System.setOut(new PrintStream(new java.io.OutputStream() {
            // Tees each byte to sent and to the real stream, so the log still reaches the console.
            public void write(int b) { sent.write(b); out.write(b); }
        }, true));
        Phone.launchToMyMobizines(8084, "stubs/content");
        Phone.updateList();
        Phone.press(Phone.FIRE); // adds NEWS
        Phone.waitFor("Exit");
    }

    /**
     * downs counts moves down from Launch in the Options menu: 3 selects Update All, 4 Unsubscribe
     * All.
     */
    static void options(int downs) {
        Phone.press(Phone.SOFT_LEFT); // Launch, Add new Mobizine, Remove Mobizine, Update All, Unsubscribe All, Exit
        for (int i = 0; i < downs; i++) Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void a_updateAllSendsAndClearsReports() {
        assertEquals(1, ReportQueue.getAddIds().length);
        options(3);
        Phone.waitFor("The update has completed successfully");
        assertTrue(sent.toString().contains("command=\"add\""));
        assertEquals(0, ReportQueue.getAddIds().length);
        Phone.press(Phone.SOFT_LEFT);
    }

    @Test
    public void b_updateAllWithoutServerFails() {
        // Routes requests through port 8083 instead of the stub's 8084; the port is restored only
        // once the failure message appears, so a timeout here leaves it changed for c_.
        System.setProperty("http.proxyPort", "8083");
        options(3);
        Phone.waitFor("Sorry the update appears to have failed");
        System.setProperty("http.proxyPort", "8084");
        Phone.press(Phone.SOFT_LEFT);
    }

    @Test
    public void c_unsubscribeAllReplacesToken() {
        String token = AppSettings.getToken();
        options(4);
        Phone.waitFor("Are you sure you want to unsubscribe");
        Phone.press(Phone.SOFT_RIGHT); // OK
        Phone.waitFor("You have unsubscribed");
        assertTrue(sent.toString().contains("command=\"unsubscribeall\""));
        assertNotEquals(token, AppSettings.getToken());
        assertTrue(AppSettings.getToken().startsWith("T"));
    }
}
