/*
 * Builds a private copy of the stub content with a messages.xml of server messages and an extra
 * nsurl setting, then adds NEWS, opens it and accepts the download so a Refresh Edition sync runs.
 * The shown messages are dismissed in turn, then the test checks what each message kind should
 * have changed: NEWS deleted, product id 32, the new download URL, an empty list screen and a next
 * sync time pushed far ahead.
 */
package com.brinerex.mobizines.j2me.sync;

import com.brinerex.mobizines.j2me.AppSettings;
import com.brinerex.mobizines.j2me.display.Phone;
import com.brinerex.mobizines.j2me.multi.MobizineStore;
import org.junit.Assert;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/** Each server message kind in a Refresh Edition sync reply reaches the screen or the store. */
public class ServerMessagesTest {
    @Test
    public void refreshShowsAndAppliesServerMessages() throws Exception {
        File dir = Files.createTempDirectory("content").toFile();
        // Copies every stub file so the temporary folder serves the same Mobizines, and only this
        // copy gets the messages and setting written next.
        for (File f : new File("stubs/content").listFiles()) Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
        Files.write(new File(dir, "messages.xml").toPath(), ("<infomessage message=\"Hello from the server.\" link=\"http://news.example/welcome\" />\n"
                + "<infomessage message=\"\" link=\"http://news.example/empty\" />\n<infomessage link=\"http://news.example/none\" />\n" // no text: not shown
                + "<errormessage message=\"Service is down for maintenance.\" />\n"
                + "<upgrademessage message=\"A new version of Mobizines is available.\" url=\"http://download.example/new.jad\" />\n"
                + "<deletemobizine q_id=\"D1\" appid=\"NEWS\" />\n<groupchange q_id=\"G1\" groupid=\"32\" />\n").getBytes());
        // Appending keeps the copied settings; the stub adds nsurl to the sync_response, and the
        // test reads it back as AppSettings.downloadUrl.
        Files.write(new File(dir, "server.properties").toPath(), "nsurl=http://sync2.example/ph\n".getBytes(), java.nio.file.StandardOpenOption.APPEND);
        Phone.launchToMyMobizines(8082, dir.getPath());
        Phone.updateList();
        Phone.press(Phone.FIRE); // adds NEWS
        Phone.waitFor("Back\nExit\n");
        Phone.press(Phone.FIRE); // opens it
        Phone.waitFor("Would you like to download the latest edition now?");
        Phone.press(Phone.SOFT_LEFT);
        // The last entry matches the stub's success message, "<name> is now up to date."
        String[] seen = {"Hello from the server.\nhttp://news.example/welcome", "A new version of Mobizines is available.", "Service is down for maintenance.", "now up to date"};
        for (String s : seen) {
            Phone.waitFor(s); // the last shown is on top
            Phone.press(s.startsWith("A new") ? Phone.SOFT_RIGHT : Phone.FIRE); // the upgrade prompt: Cancel
        }
        Assert.assertFalse(java.util.Arrays.asList(MobizineStore.getInstance().getNames()).contains("NEWS"));
        Assert.assertEquals("32", AppSettings.getProductId());
        Assert.assertEquals("http://sync2.example/ph", AppSettings.downloadUrl);
        Phone.pause(1000);
        Phone.press(Phone.SOFT_RIGHT); // back on My Mobizines, without the deleted one
        Phone.waitFor("Add new Mobizine");
        // itemCount is private, so reflection reads it from the current screen; 0 means deleting
        // NEWS, the only subscription, emptied the list.
        java.lang.reflect.Field listed = com.brinerex.mobizines.j2me.display.MobizineListScreen.class.getDeclaredField("itemCount");
        listed.setAccessible(true);
        Assert.assertEquals(0, listed.getInt(Phone.screen()));
        Assert.assertTrue(AppSettings.lastSyncTime > System.currentTimeMillis() + 7000 * 1000L);
    }
}
