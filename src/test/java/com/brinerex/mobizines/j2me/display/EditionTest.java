package com.brinerex.mobizines.j2me.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brinerex.mobizines.j2me.EditionReader;
import com.brinerex.mobizines.j2me.multi.MMobi;
import com.brinerex.mobizines.j2me.utils.StoreHelper;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** In turn on one phone: launch a subscribed Mobizine, refresh its edition, read its pages. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EditionTest {
    @BeforeClass
    public static void subscribe() throws Exception {
        Phone.launchToMyMobizines(8091, "stubs/content");
        Phone.updateList();
        Phone.press(Phone.FIRE); // adds the first one, back on My Mobizines
        Phone.waitFor("Back\nExit\n"); // left label Exit again: the installed tab
    }

    @Test
    public void a_launchOpensEditionMenu() {
        Phone.press(Phone.FIRE);
        Phone.waitFor("Would you like to download the latest edition now?");
        Phone.press(Phone.SOFT_RIGHT); // Cancel
        Phone.pause(500);
        assertTrue(Phone.screen() instanceof RefreshEditionScreen);
    }

    @Test
    public void b_refreshImportsEdition() {
        Phone.press(Phone.FIRE); // Refresh Edition, the only button while empty
        Phone.waitFor("This Mobizine is now up to date.");
        for (int i = 0; i < 5 && !(Phone.screen() instanceof RefreshEditionScreen); i++) {
            Phone.press(Phone.FIRE); // closes it and the server's messages after it
        }
        Phone.waitFor("+++ Daily News: storms, sport and more +++"); // the status line
        Phone.waitFor("\nEdition "); // its date
    }

    @Test
    public void c_pagesGoRound() {
        Phone.press(Phone.LEFT); // last page
        Phone.waitFor("TV Tonight");
        Phone.press(Phone.SOFT_RIGHT); // back on a new edition menu, with the status line
        Phone.waitFor("+++ Daily News: storms, sport and more +++");
        Phone.press(Phone.RIGHT); // first page
        Phone.waitFor("Top Stories");
        Phone.press(Phone.RIGHT); // next page
        Phone.waitFor("TV Tonight");
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.waitFor("Top Stories");
        Phone.press(Phone.LEFT); // previous, round to the last
        Phone.waitFor("TV Tonight");
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.waitFor("Top Stories");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN); // the last of 3 rows of 66 px, which the 169 px list area cuts: it sits on the soft-key bar
        int w = BaseCanvas.getScreenWidth(), y = BaseCanvas.getScreenHeight() - Ui.getSoftkeyBarHeight() - 66 + 2;
        assertEquals(EditionReader.host.getAccentColor() & 0xffffff, Phone.shown(y, 1)[w - 1] & 0xffffff);
        MMobi.getCanvas().setFullScreen(false); // the canvas shrinks to 176 px: 2 rows
        assertEquals(176 - Ui.getSoftkeyBarHeight() - Ui.computeMenuHeight(w), (int) PagesTest.field(Phone.screen(), "listHeight"));
        assertEquals(2, (int) PagesTest.field(Phone.screen(), "visibleCount"));
        MMobi.getCanvas().setFullScreen(true);
        Phone.press(Phone.FIRE); // the first article
        Phone.waitFor("Storms hit the coast");
        assertTrue(Phone.screen() instanceof ArticlePage);
        Phone.press(Phone.DOWN); // scrolls to the end and into the link bar
        Phone.pause(3000);
        Phone.press(Phone.FIRE); // the first link, a popup
        Phone.waitFor("Stay indoors and keep away from the sea front.");
    }

    @Test
    public void d_menuWithTopImageAndNoBanner() throws Exception {
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(176, 40, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        StoreHelper.writeRecord("SPMAIN_NEWS", png.toByteArray()); // a top image, with no bottom image
        StoreHelper.deleteRecord("BANNER_NEWS"); // and no banner, now that the article cleared the template's
        while (!(Phone.screen() instanceof RefreshEditionScreen)) {
            Phone.press(Phone.SOFT_RIGHT);
        }
        Phone.waitFor("+++ Daily News: storms, sport and more +++");
    }
}
