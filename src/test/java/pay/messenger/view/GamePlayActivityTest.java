/*
 * Plays sliding-tile moves on GamePlayActivity by dispatching real touch flings through its
 * window. After each move it checks the board array, the score and the TextViews that render them.
 * Tests write game.board and game.score directly. The board holds 16 cells, row by row, so a fling
 * left works on indices 0–3 and 4–7, and a fling down moves index 8 to 12.
 */
package pay.messenger.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fungame.play2048.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GamePlayActivityTest {
    private GamePlayActivity game;

    @Before
    public void setUp() {
        // A new activity for each test, so the board starts fresh, and the first check expects two
        // starting tiles.
        game = Robolectric.buildActivity(GamePlayActivity.class).setup().get();
    }

    // A fling left merges each tile once, scores the merges, adds one tile and renders the board.
    @Test
    public void flingMovesMergesScoresAndAddsOneTile() {
        assertEquals(2, newTiles(game.board, 0));
        // Row 0 [2,2,2,2] goes left to [4,4], each tile merging only once, and row 1 [4,4,8] goes
        // to [8,8], with the new 8 not merging again. The score is 4+4+8 = 16.
        game.board = new int[] {2, 2, 2, 2, 4, 4, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // With dx -300 and dy 20 the horizontal part dominates, so this is a fling left.
        fling(-300, 20);
        assertArrayEquals(new int[] {4, 4, 8, 8}, new int[] {game.board[0], game.board[1], game.board[4], game.board[5]});
        // 0b110011 masks cells 0, 1, 4 and 5, so exactly one new tile must appear anywhere else.
        assertEquals(1, newTiles(game.board, 0b110011));
        assertEquals(16, game.score);
        assertEquals("4", cellText(1));
        assertEquals("8", cellText(5));
        assertEquals("Score: 16", scoreText());
        // Column 0 holds three 2s, and a fling down merges the bottom two into a 4 at index 12.
        // The top 2 slides down to index 8.
        game.board = new int[] {2, 0, 0, 0, 2, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0};
        fling(10, 300);
        assertEquals(2, game.board[8]);
        assertEquals(4, game.board[12]);
        assertEquals(1, newTiles(game.board, 1 << 8 | 1 << 12));
    }

    // A fling that changes nothing adds no tile; a full board without merges is game over.
    @Test
    public void stuckBoardAddsNothingAndEndsGame() {
        // A checkerboard of 2s and 4s has no equal neighbours, so no fling can change it.
        int[] full = {2, 4, 2, 4, 4, 2, 4, 2, 2, 4, 2, 4, 4, 2, 4, 2};
        game.board = full.clone();
        game.score = 8;
        fling(300, 0);
        assertArrayEquals(full, game.board);
        assertEquals(8, game.score);
        assertTrue(scoreText().endsWith("Game over"));
    }

    /** Flings through the activity's window, from the board's centre. */
    private void fling(float dx, float dy) {
        View board = game.findViewById(R.id.board);
        int[] at = new int[2];
        board.getLocationInWindow(at);
        // getLocationInWindow is used because the activity's dispatchTouchEvent takes window
        // coordinates. The fling starts at the board's centre.
        float x = at[0] + board.getWidth() / 2f, y = at[1] + board.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        game.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The MOVE halfway adds a movement step between the down and up events, which all fall
        // within 20 ms.
        game.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
        game.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /** Counts the tiles outside the cells in mask; they must be 2 or 4. */
    private static int newTiles(int[] board, int mask) {
        int n = 0;
        for (int i = 0; i < 16; i++) {
            // A set bit i in mask skips cell i. Every other non-empty cell counts as a new tile
            // and must be 2 or 4.
            if ((mask >> i & 1) == 0 && board[i] != 0) {
                assertTrue(board[i] == 2 || board[i] == 4);
                n++;
            }
        }
        return n;
    }

    private String cellText(int i) {
        // Assumes the board's child TextViews use the same index order as game.board.
        return ((TextView) ((ViewGroup) game.findViewById(R.id.board)).getChildAt(i)).getText().toString();
    }

    private String scoreText() {
        return ((TextView) game.findViewById(R.id.score)).getText().toString();
    }
}
