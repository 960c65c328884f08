package com.brinerex.mobizines.j2me.multi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brinerex.mobizines.j2me.display.Phone;
import com.brinerex.mobizines.j2me.sync.ReportQueue;
import com.brinerex.mobizines.j2me.utils.StoreHelper;
import org.junit.Test;

/** Add a Mobizine from the Add Mobizine tab, then remove it through Options. */
public class SubscribeTest {
    @Test
    public void addThenRemove() throws Exception {
        Phone.launchToMyMobizines(8090, "stubs/content");
        Phone.updateList();
        MobizineStore store = MobizineStore.getInstance();
        String id = store.getAvailableTemplates()[0].getAppId();
        Phone.press(Phone.FIRE); // add the first available Mobizine
        Phone.waitFor("Exit"); // back on My Mobizines
        EditionRecord[] mine = store.getTemplates();
        assertEquals(1, mine.length);
        assertEquals(id, mine[0].getAppId());
        assertTrue("new badge", ReportQueue.isQueued(id));
        Phone.press(Phone.SOFT_LEFT); // Options: Launch, Add new Mobizine, Remove Mobizine, ...
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("Would you like to remove");
        Phone.press(Phone.SOFT_LEFT); // OK
        Phone.waitFor("My Mobizines");
        assertEquals(0, store.getTemplates().length);
        assertFalse(ReportQueue.isQueued(id));
        assertEquals(id, ReportQueue.getRemoveIds()[0]);
        for (String d : store.getNames()) store.uninstall(d); // the default ids subscribed at the first run
        for (String a : new String[] {"BAD", "NEWS", "TVGUIDE"}) store.install(a);
        StoreHelper.writeRecord("TEMPLATE_BAD", new byte[] {'V', 3}); // a stored template cut short
        MobizineStore.release();
        mine = MobizineStore.getInstance().getTemplates(); // BAD is uninstalled, the others stay
        assertEquals("NEWS TVGUIDE", mine[0].getAppId() + " " + mine[mine.length - 1].getAppId());
    }
}
