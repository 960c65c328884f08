package com.brinerex.mobizines.j2me.display;

import com.brinerex.mobizines.j2me.multi.MMobi;

import java.lang.reflect.Field;

/**
 * Test driver: starts MMobi in MicroEmulator's headless host with the proxy settings pointing at
 * the stub server, presses keys on the MIDlet's canvas and reads the text of the screen shown.
 */
public final class Phone {
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    public static void start(int proxyPort) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxyPort));
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system",
                "com.brinerex.mobizines.j2me.multi.MMobi"});
    }

    /** Like start, with the record stores kept as files under home/.microemulator. */
    public static void startKept(int proxyPort, String home) {
        System.setProperty("user.home", home);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxyPort));
        org.microemu.app.Headless.main(new String[] {"--rms", "file", "--appclassloader", "system",
                "com.brinerex.mobizines.j2me.multi.MMobi"});
    }

    /** Starts the stub server on the port with its content folder, then the MIDlet, up to its welcome dialog. */
    public static void launch(int port, String content) throws java.io.IOException {
        stubs.MobizinesServer.main(new String[] {String.valueOf(port), content});
        Thread t = new Thread(() -> start(port));
        t.setDaemon(true);
        t.start();
        waitFor("Welcome");
    }

    /** Like launch, then Cancel on the welcome dialog, ending on "My Mobizines". */
    public static void launchToMyMobizines(int port, String content) throws java.io.IOException {
        launch(port, content);
        press(SOFT_RIGHT);
        waitFor("My Mobizines");
    }

    /** From "My Mobizines": Update List on the "Add Mobizine" tab, ending on that tab's list. */
    public static void updateList() {
        press(FIRE); // the "Add new Mobizine" row
        waitFor("Back");
        press(SOFT_LEFT); // Options
        press(FIRE); // Update List
        waitFor("The list of Mobizines available to you has been updated.");
        press(SOFT_LEFT);
    }

    public static BaseCanvas screen() {
        try {
            Field f = MainCanvas.class.getDeclaredField("currentScreen");
            f.setAccessible(true);
            return (BaseCanvas) f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** All string fields of the screen shown, joined: what it shows as text. */
    public static String text() {
        BaseCanvas s = screen();
        StringBuffer sb = new StringBuffer();
        for (Class c = s == null ? null : s.getClass(); c != null; c = c.getSuperclass()) {
            Field[] fs = c.getDeclaredFields();
            for (int i = 0; i < fs.length; i++) {
                try {
                    fs[i].setAccessible(true);
                    Object v = fs[i].get(s);
                    if (v instanceof String || v instanceof String[]) {
                        sb.append(v instanceof String ? v : String.join("|", (String[]) v)).append('\n');
                    }
                } catch (Exception e) {
                    // static or inaccessible field: skip
                }
            }
        }
        return sb.toString();
    }

    /** Rows y to y + h - 1 of what the headless display shows, as 0xAARRGGBB pixels. */
    public static int[] shown(int y, int h) {
        java.awt.image.BufferedImage i = (java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage)
                org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
        return i.getRGB(0, y, i.getWidth(), h, null, 0, i.getWidth());
    }

    public static void press(int keyCode) {
        MMobi.getCanvas().keyPressed(keyCode);
        MMobi.getCanvas().keyReleased(keyCode);
        pause(300);
    }

    /** Waits until the screen shown contains the text, failing after ten seconds. */
    public static String waitFor(String part) {
        for (int i = 0; i < 100; i++) {
            String t = screen() == null ? "" : text();
            if (t.indexOf(part) >= 0) {
                return t;
            }
            pause(100);
        }
        throw new AssertionError("never shown: " + part + "\nshown: " + text());
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
