package com.brinerex.mobizines.j2me.sync;

import com.brinerex.mobizines.j2me.AppSettings;
import com.brinerex.mobizines.j2me.display.Phone;
import com.brinerex.mobizines.j2me.utils.StoreHelper;
import org.junit.Assert;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/** An empty server, and the first sync registering the T token, from MMobi's start. */
public class SyncTest {
    @Test
    public void emptyServerIsOutOfStockAndFirstSyncRegisters() throws Exception {
        File dir = Files.createTempDirectory("content").toFile(); // no .mob files: nothing in stock
        Files.copy(new File("stubs/content/server.properties").toPath(), new File(dir, "server.properties").toPath());
        Phone.launchToMyMobizines(8094, dir.getPath());
        Assert.assertTrue(AppSettings.getToken().startsWith("T"));
        Phone.press(Phone.FIRE); // "Add new Mobizine"
        Phone.waitFor("Back");
        Phone.press(Phone.SOFT_LEFT); // Options
        Phone.waitFor("Options");
        Phone.press(Phone.FIRE); // Update List
        Phone.waitFor("out of stock");
        Assert.assertTrue(AppSettings.getToken().startsWith("C"));
        Assert.assertEquals(AppSettings.getToken(), StoreHelper.readCustomerId());
    }
}
