/*
 * Checks two text helpers in Utils. getImagesFromString turns each img src in the markup into a
 * URL on the images host, and gives null when none is found. format_para turns a paragraph into a
 * comma list of capitalised words.
 */
package com.obrerio.nyum.common;

import com.obrerio.nyum.AppTest;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class UtilsTest extends AppTest {

    @Test
    public void imagesAreTakenFromEachImgSrcOfTheMarkup() {
        // Entries are split by "\n, "; the p entry gives nothing and each relative src gets the
        // images host in front.
        assertEquals(Arrays.asList("https://images.example/a.jpg", "https://images.example/b/c.png"),
                Utils.getImagesFromString(" <img src=\"a.jpg\" width=\"50\">\n, <p>caption</p>\n, <img src=\"b/c.png\" width=\"10\" height=\"5\">\n"));
        assertNull(Utils.getImagesFromString(null));
        assertNull(Utils.getImagesFromString(""));
        assertNull(Utils.getImagesFromString("<p>no picture</p>"));
        // An empty src counts as no picture, so the result is null rather than an empty list.
        assertNull(Utils.getImagesFromString("<img src=\"\" width=\"50\">"));
        // Here the second entry starts with a p and the img follows it, and that img is still
        // found.
        assertEquals(Arrays.asList("https://images.example/d.jpg", "https://images.example/e.jpg"),
                Utils.getImagesFromString("<img src=\"d.jpg\">\n, <p>Full width</p><img src=\"e.jpg\" height=\"5\">"));
    }

    @Test
    public void paragraphBecomesCapitalisedCommaList() {
        // Each word is lower-cased and then capitalised, the newline after the comma goes, and
        // extra spaces around and between words collapse.
        assertEquals("Fresh Milk, Eggs", Utils.format_para("FRESH milk,\neggs"));
        assertEquals("Plastic Bottles", Utils.format_para("  PLASTIC   bottles "));
        assertEquals("", Utils.format_para(""));
    }
}
