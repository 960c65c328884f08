package com.brinerex.mobizines.j2me.multi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brinerex.mobizines.j2me.AppSettings;
import com.brinerex.mobizines.j2me.display.Phone;
import com.brinerex.mobizines.j2me.sync.ReportQueue;
import com.brinerex.mobizines.j2me.utils.StoreHelper;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

/** What the record store keeps, with MicroEmulator's file record stores (--rms file). */
public class KeptStoreTest {
    @BeforeClass
    public static void start() throws Exception {
        String home = Files.createTempDirectory("mobi").toString();
        stubs.MobizinesServer.main(new String[] {"8089", "stubs/content"});
        Thread t = new Thread(() -> Phone.startKept(8089, home));
        t.setDaemon(true);
        t.start();
        Phone.waitFor("Welcome");
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("My Mobizines");
    }

    private static void forget(String cls, String field) throws Exception {
        Field f = Class.forName(cls).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Persistence: list, T token and queued reports are read back as at the program's start. */
    @Test
    public void addSurvivesRestart() throws Exception {
        forget("com.brinerex.mobizines.j2me.AppSettings", "token");
        assertTrue(AppSettings.getToken().startsWith("T")); // unregistered, read back from GLOBALS
        Phone.updateList();
        String id = MobizineStore.getInstance().getAvailableTemplates()[0].getAppId();
        Phone.press(Phone.FIRE); // add it
        String token = AppSettings.getToken(); // the server's customer id since Update List
        // A restart: every cache is dropped and read again from the record store files.
        forget("com.brinerex.mobizines.j2me.utils.RecordStash", "instance");
        forget("com.brinerex.mobizines.j2me.sync.ReportQueue", "lists");
        forget("com.brinerex.mobizines.j2me.AppSettings", "token");
        MobizineStore.release();
        AppSettings.loadSettings();
        assertEquals(token, AppSettings.getToken());
        assertTrue(Arrays.asList(MobizineStore.getInstance().getNames()).contains(id));
        assertEquals(id, MobizineStore.getInstance().getTemplates()[0].getAppId());
        assertEquals(Arrays.asList(id), Arrays.asList(ReportQueue.getAddIds()));
        assertTrue(ReportQueue.isQueued(id));
    }

    /** A record over the store's single-record room is split into 20000-byte chunks. */
    @Test
    public void bigRecordIsChunked() throws Exception {
        byte[] data = new byte[1100000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 31);
        }
        StoreHelper.writeRecord("BIG", data);
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("BIG_54")); // 55 chunks
        assertArrayEquals(data, StoreHelper.readRecord("BIG"));
        forget("com.brinerex.mobizines.j2me.utils.RecordStash", "instance"); // counts chunks again
        assertArrayEquals(data, StoreHelper.readRecord("BIG"));
    }
}
