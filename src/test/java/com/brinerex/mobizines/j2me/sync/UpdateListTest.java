package com.brinerex.mobizines.j2me.sync;

import com.brinerex.mobizines.j2me.display.Phone;
import com.brinerex.mobizines.j2me.multi.MMobi;
import com.brinerex.mobizines.j2me.multi.MobizineStore;
import org.junit.Assert;
import org.junit.Test;

/** "Update List" on the Add Mobizine tab, from MMobi's start, against the stub server. */
public class UpdateListTest {
    @Test
    public void updateListFillsAddTab() throws Exception {
        Phone.launchToMyMobizines(8096, "stubs/content");
        ((MMobi) org.microemu.MIDletBridge.getCurrentMIDlet()).handleUrl("mobi:GONE"); // a Mobizine the server has not
        Phone.waitFor("would you like to Add it now?");
        Phone.press(Phone.SOFT_LEFT); // Add Mobizine
        Phone.updateList();
        Assert.assertEquals(2, MobizineStore.getInstance().getAvailableTemplates().length); // NEWS and TVGUIDE
    }
}
