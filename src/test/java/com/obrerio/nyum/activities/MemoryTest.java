/*
 * Tests the memory game: the list screen loads games from a served JSON endpoint, hides expired
 * ones and builds logo URLs from school markup, and the play screen deals a board of FlipImageView
 * cards whose matching updates the stored score. school and game build the JSON records the server
 * returns. list serves them and sets a new value on the form_changes/memoryGames/data node so the
 * screen loads the games, then launches MemoryActivity. Results are read back through the next
 * intent, the view tree and database values.
 */
package com.obrerio.nyum.activities;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obrerio.nyum.AppTest;
import com.obrerio.nyum.R;
import com.obrerio.nyum.castorflex.FlipImageView;
import com.obrerio.nyum.models.GameInfo;
import com.obrerio.nyum.models.Memory;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.obrerio.nyum.activities.QuizTest.rows;
import static com.obrerio.nyum.activities.QuizTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MemoryTest extends AppTest {

    /**
     * Builds one school entry as the server sends it: name, blank line, level, and for a non-null
     * logo an img tag whose src becomes the logo URL; without a logo the tag is left out, which
     * the second test expects to map to no_img.jpg.
     */
    private static String school(String name, String logo) {
        return name + "\n\nPrimary" + (logo == null ? "" : "\n\n<img src=\"" + logo + "\" width=\"80\" height=\"80\">");
    }

    /**
     * Schools are joined with a comma and newline inside field_schools; the first test shows each
     * school yields one pair of cards.
     */
    private static String game(String nid, String title, String expiry, String... schools) throws Exception {
        return new JSONObject().put("nid", nid).put("title", title).put("field_expiry_date", expiry)
                .put("field_schools", String.join(",\n", schools)).toString();
    }

    private static MemoryActivity list(String... games) throws Exception {
        serve("games.example", "/api/v1/games", "[" + String.join(",", games) + "]");
        // Setting a new value on the data node makes the list load; the second test changes it
        // again to force a refresh.
        db("form_changes/memoryGames/data").setValue("1");
        return launch(MemoryActivity.class);
    }

    @Test
    public void openGameIsPlayedOnANineCardBoardUntilAllPairsMatch() throws Exception {
        // Earlier tests' Picasso runs its dispatcher on a looper that ended with them.
        Field picasso = Picasso.class.getDeclaredField("singleton");
        // Clearing the singleton field makes the next Picasso use build a new instance.
        picasso.setAccessible(true);
        picasso.set(null, null);
        String uid = signIn();
        // 40 stars are stored before play, so the final total of 200 shows that 160 were added.
        db("gameScores/" + uid).setValue(40L);
        MemoryActivity activity = list(game("g1", "Logos", "2099-01-01T00:00:00", school("A", "a.png"),
                school("B", "b.png"), school("C", "c.png"), school("D", "d.png")));
        // Clicking the only listed game starts MemoryGamePlay, and that intent is launched
        // directly.
        rows(activity, 1).getChildAt(0).performClick();
        MemoryGamePlay play = launch(MemoryGamePlay.class, next(activity));
        // Polls until the loader is gone, meaning all logo loads have finished, advancing the main
        // looper 100 ms per try.
        await(() -> {
            System.gc(); // the logo loads must outlive a collection
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return play.findViewById(R.id.loader).getVisibility() == View.GONE;
        });
        assertEquals("01:20 mins", ((TextView) play.findViewById(R.id.time)).getText().toString());

        TableLayout board = (TableLayout) ((ViewGroup) play.findViewById(R.id.gameLayout)).getChildAt(0);
        // Cards are grouped by the identity of their face drawable, so two cards holding the same
        // face object count as a pair.
        Map<Drawable, List<FlipImageView>> faces = new IdentityHashMap<>();
        Set<Integer> backs = new HashSet<>(), fronts = new HashSet<>();
        for (int r = 0; r < board.getChildCount(); r++) {
            TableRow row = (TableRow) board.getChildAt(r);
            assertEquals(3, row.getChildCount());
            for (int c = 0; c < row.getChildCount(); c++) {
                FlipImageView card = (FlipImageView) row.getChildAt(c);
                faces.computeIfAbsent(card.getmFlippedDrawable(), k -> new ArrayList<>()).add(card);
                // The top-left pixel of each back and face bitmap is used to tell the pictures
                // apart.
                backs.add(((BitmapDrawable) card.getmDrawable()).getBitmap().getPixel(0, 0));
                fronts.add(((BitmapDrawable) card.getmFlippedDrawable()).getBitmap().getPixel(0, 0));
            }
        }
        assertEquals(3, board.getChildCount());
        List<Integer> sizes = new ArrayList<>();
        for (List<FlipImageView> same : faces.values()) sizes.add(same.size());
        Collections.sort(sizes);
        // Nine cells from four schools give four pairs and one unpaired card, so the sorted group
        // sizes are 1, 2, 2, 2, 2.
        assertEquals("[1, 2, 2, 2, 2]", sizes.toString());
        // The logos are not on the server: each failed one is its own picture, unlike any card back.
        assertEquals(9, backs.size());
        // Nine distinct backs, and five distinct faces: one per pair plus the single card.
        assertEquals(5, fronts.size());
        fronts.retainAll(backs);
        // No face may share a colour with any back, otherwise a flipped card would look unflipped.
        assertEquals(Collections.emptySet(), fronts);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        for (List<FlipImageView> same : faces.values()) {
            // Only the pairs are clicked, back to back; the single card is never touched, yet the
            // game must still end.
            if (same.size() == 2) {
                same.get(0).performClick();
                same.get(1).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idle();
        // The store holds the running total 40 + 160 = 200, while the dialog shows only the 160
        // stars earned in this game.
        assertEquals(200L, value("gameScores/" + uid));
        assertEquals("160", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.numStar)).getText().toString());
    }

    @Test
    public void gameListDropsExpiredGamesAndTakesLogosFromTheMarkup() throws Exception {
        // g0's expiry lies in the past, so only g1 may appear.
        MemoryActivity activity = list(game("g0", "Old", "2000-01-01T00:00:00", school("A", "a.png")),
                game("g1", "Logos", "2099-01-01T00:00:00", school("North", "logos/n.png"), school("South", null)));
        RecyclerView rows = rows(activity, 1);
        assertEquals("Logos", ((TextView) rows.getChildAt(0).findViewById(R.id.title)).getText().toString());
        rows.getChildAt(0).performClick();
        // The chosen game reaches the play screen as a Gson-encoded Memory in the game extra.
        Memory game = new Gson().fromJson(next(activity).getStringExtra("game"), Memory.class);
        List<String> logos = new ArrayList<>();
        for (GameInfo info : game.getGameInfo()) logos.add(info.getImage());
        // A relative logo src is resolved against the games host, and a school without a logo gets
        // no_img.jpg on the same host.
        assertEquals("[https://games.example/logos/n.png, https://games.example/no_img.jpg]", logos.toString());

        // A refresh in which every game has expired leaves no row pointing at a dropped game.
        serve("games.example", "/api/v1/games", "[" + game("g1", "Logos", "2000-01-01T00:00:00", school("A", "a.png")) + "]");
        // The new data value triggers the refresh, and rows then waits for an empty list.
        db("form_changes/memoryGames/data").setValue("2");
        rows(activity, 0);
    }
}
