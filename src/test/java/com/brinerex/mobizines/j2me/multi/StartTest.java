package com.brinerex.mobizines.j2me.multi;

import com.brinerex.mobizines.j2me.display.Phone;
import org.junit.Test;

/** The start through MMobi, on a first run, against the stub server. */
public class StartTest {
    @Test
    public void firstRunChecksConnectivity() throws Exception {
        Phone.launch(8097, "stubs/content");
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("Congratulations, your phone has internet connectivity");
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("My Mobizines");
    }
}
