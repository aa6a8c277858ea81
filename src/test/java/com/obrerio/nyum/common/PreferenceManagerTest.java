/*
 * Checks one fetch rule shared by six cached data sets in PreferenceManager: a fetch is asked for
 * when the change marker differs from the last one seen, or when the cache is empty.
 */
package com.obrerio.nyum.common;

import com.obrerio.nyum.AppTest;

import org.junit.Test;

import java.util.function.Consumer;
import java.util.function.Predicate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PreferenceManagerTest extends AppTest {

    /**
     * Traced: "1" with nothing cached gives true; after caching, "1" gives false; an empty cache
     * makes "1" true again; after caching, "2" gives true and "2" a second time gives false, so a
     * true answer records the marker.
     */
    private static void assertMarkerRule(String name, Predicate<String> shouldUpdate, Consumer<String> cache) {
        assertTrue(name, shouldUpdate.test("1"));
        cache.accept("[{}]");
        assertFalse(name, shouldUpdate.test("1"));
        cache.accept("");
        assertTrue(name, shouldUpdate.test("1"));
        cache.accept("[{}]");
        assertTrue(name, shouldUpdate.test("2"));
        assertFalse(name, shouldUpdate.test("2"));
    }

    @Test
    public void changeMarkerAsksForAFetchOnANewValueOrAnEmptyCache() {
        PreferenceManager pm = new PreferenceManager(app);
        assertMarkerRule("info", pm::shouldUpdateInfo, pm::setInfo);
        assertMarkerRule("eco", pm::shouldUpdateEco, pm::setEco);
        assertMarkerRule("donate", pm::shouldUpdateDonate, pm::setDonate);
        assertMarkerRule("schools", pm::shouldUpdateSchools, pm::setSchools);
        assertMarkerRule("products", pm::shouldUpdateProducts, pm::setProducts);
        assertMarkerRule("memory", pm::shouldUpdateMemoryGame, pm::setMemory);
    }
}
