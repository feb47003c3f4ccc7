/*
 * Checks how the page opens and closes books. An online PDF is shown in the pdf web view, and a
 * local file under the downloads BookPDF folder is shown in the native PDF view at the page stored
 * in LastPlayedList_PDF. A missing local file produces a toast. Each opening first asks the page
 * for a preroll ad, and NO_AD answers with adNetwork -1 so the book opens at once.
 */
package com.quarilor.persianonly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.github.barteksc.pdfviewer.PDFView;

import org.junit.Test;

import java.lang.reflect.Field;

public class PdfTest extends AppTestBase {

    private static final String NO_AD = "glJS.tryPlayAd {\"adNetwork\":-1,\"adPosition\":\"preroll\"}";

    @Test
    public void onlineBookOpensInThePdfWebViewAndCloses() throws Exception {
        host.launch();
        assertTrue(run("glJS.onPlayPDF https://books.example/read/17.pdf 17").contains("glWebView: javascript:oPlayerAds.getPDFPrerollAd()"));
        String out = run(NO_AD);
        assertTrue(out.contains("pdfWebView: javascript:oPage.showDoc('https://books.example/read/17.pdf','17');"));
        assertEquals(View.VISIBLE, activity().pdfWebView.getVisibility());
        // While the pdf web view shows, back goes to that view's own switchBack() instead of the
        // main page.
        assertTrue(run("key KEYCODE_BACK").contains("pdfWebView: javascript:oPage.switchBack();"));

        // Closing asks the main page for a post-roll ad, hides the view and clears isInPDFView.
        assertTrue(run("glJS.closePDF").contains("oPlayerAds.getPostRoll()"));
        assertEquals(View.GONE, activity().pdfWebView.getVisibility());
        assertFalse(activity().isInPDFView);
    }

    @Test
    public void localBookOpensAtItsSavedPageAndBackSavesThePageReached() throws Exception {
        host.launch();
        download("BookPDF").mkdirs();
        // The book requested as GLBook_88.pdf is looked for as BookPDF/GLBook_88.mp3, so that is
        // the file created.
        assertTrue(download("BookPDF/GLBook_88.mp3").createNewFile());
        run("glAuth.setCoo LastPlayedList_PDF [{\"recid\":\"88\",\"pagenum\":3}]");
        run("glJS.onPlayPDF GLBook_88.pdf 88");
        run(NO_AD);
        PDFView view = activity().findViewById(R.id.pdfView);
        assertEquals(View.VISIBLE, view.getVisibility());
        // PDFView keeps its start page in a private field, read by reflection to see which page
        // the book opened at.
        Field defaultPage = PDFView.class.getDeclaredField("defaultPage");
        defaultPage.setAccessible(true);
        assertEquals(3, defaultPage.getInt(view));

        // Reporting page 5 of 9 before back makes back store 5 in place of the saved 3 for recid
        // 88.
        activity().onPageChanged(5, 9);
        assertTrue(run("key KEYCODE_BACK").contains("oPlayerAds.getPostRoll()"));
        assertEquals(View.GONE, view.getVisibility());
        assertTrue(run("glJS.getCoo LastPlayedList_PDF").contains("= [{\"recid\":\"88\",\"pagenum\":5}]"));

        run("glJS.onPlayPDF GLBook_88.pdf 88");
        run(NO_AD);
        // Reopening starts at the page saved on the way out.
        assertEquals(5, defaultPage.getInt(view));
    }

    @Test
    public void missingLocalBookIsToldAndLeavesThePdfMode() throws Exception {
        host.launch();
        run("glJS.onPlayPDF GLBook_90.pdf 90");
        assertTrue(run(NO_AD).contains("toast couldn't find file:" + download("BookPDF/GLBook_90.mp3").getPath()));
        assertFalse(activity().isInPDFView);
    }
}
