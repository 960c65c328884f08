package com.brinerex.mobizines.j2me.sync;

import com.brinerex.mobizines.j2me.display.Phone;
import org.junit.Test;

/** J2: "Update List" on the Add Mobizine tab, from MMobi's start, against the stub server. */
public class UpdateListTest {
    @Test
    public void updateListFillsAddTab() throws Exception {
        stubs.MobizinesServer.main(new String[] {"8096", "stubs/content"});
        Thread t = new Thread(() -> Phone.start(8096));
        t.setDaemon(true);
        t.start();
        Phone.waitFor("Welcome");
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("My Mobizines");
        Phone.press(Phone.FIRE); // the "Add new Mobizine" row
        Phone.waitFor("Back");
        Phone.press(Phone.SOFT_LEFT); // Options
        Phone.waitFor("Options");
        Phone.press(Phone.FIRE);
        Phone.waitFor("The list of Mobizines available to you has been updated.");
        Phone.press(Phone.SOFT_LEFT);
    }
}
