package com.brinerex.mobizines.j2me.sync;

import com.brinerex.mobizines.j2me.display.Phone;
import org.junit.Test;

/** J2: "Update List" on the Add Mobizine tab, from MMobi's start, against the stub server. */
public class UpdateListTest {
    @Test
    public void updateListFillsAddTab() throws Exception {
        Phone.launchToMyMobizines(8096, "stubs/content");
        Phone.updateList();
    }
}
