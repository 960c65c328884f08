package com.brinerex.mobizines.j2me.multi;

import com.brinerex.mobizines.j2me.display.Phone;
import org.junit.Test;

/** J1: the start through MMobi, on a first run, against the stub server. */
public class StartTest {
    @Test
    public void firstRunChecksConnectivity() throws Exception {
        stubs.MobizinesServer.main(new String[] {"8097", "stubs/content"});
        Thread t = new Thread(() -> Phone.start(8097));
        t.setDaemon(true);
        t.start();
        Phone.waitFor("Welcome");
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("Congratulations, your phone has internet connectivity");
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("My Mobizines");
    }
}
