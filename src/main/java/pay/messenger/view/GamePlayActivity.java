/*
 * onCreate binds the grid's 16 TextViews in child order, so the layout's children must be the
 * cells row by row, and it turns flings into swipe calls. swipe picks a direction. move compacts
 * and merges each line through cell's index mapping, adds a tile when anything changed, and
 * renders. render shows game over once canMove finds no move left. board, score and random are
 * package-visible fields shared by these steps.
 */
package pay.messenger.view;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fungame.play2048.R;

import java.util.Random;

/**
 * 2048 on a 4x4 board kept row by row in board[16]. A fling on the board moves the tiles.
 */
public class GamePlayActivity extends AppCompatActivity {
    /**
     * These values select the branches in cell. DOWN is the default branch, so any other value
     * acts as DOWN.
     */
    static final int LEFT = 0, RIGHT = 1, UP = 2, DOWN = 3;
    /** Background by log2 of the value (index 0 is an empty cell); the last one serves 4096 and up. */
    private static final int[] COLORS = {0xFFCDC1B4, 0xFFEEE4DA, 0xFFEDE0C8, 0xFFF2B179, 0xFFF59563,
            0xFFF67C5F, 0xFFF65E3B, 0xFFD84315, 0xFFC62828, 0xFFAD1457, 0xFF6A1B9A, 0xFF283593, 0xFF3C3A32};

    /**
     * 0 marks an empty cell, and every other value is a power of two.
     */
    int[] board = new int[16];
    int score;
    Random random = new Random();
    private TextView[] cells = new TextView[16];
    private TextView scoreView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_play);
        scoreView = findViewById(R.id.score);
        ViewGroup grid = findViewById(R.id.board);
        for (int i = 0; i < 16; i++) {
            cells[i] = (TextView) grid.getChildAt(i);
        }
        final GestureDetector detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event is what lets the fling reach us.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                swipe(e2.getX() - e1.getX(), e2.getY() - e1.getY());
                return true;
            }
        });
        // The listener returns the detector's result, so the grid consumes a touch only when the
        // detector claims it.
        grid.setOnTouchListener((v, event) -> detector.onTouchEvent(event));
        // Two starting tiles on an empty board, where addTile always finds a free cell.
        addTile();
        addTile();
        render();
    }

    /** The larger of |dx| and |dy| picks the direction. */
    void swipe(float dx, float dy) {
        // Ties go vertical: dx 30 and dy -30 move UP.
        if (Math.abs(dx) > Math.abs(dy)) {
            move(dx > 0 ? RIGHT : LEFT);
        } else {
            move(dy > 0 ? DOWN : UP);
        }
    }

    /**
     * Slides every line toward dir, merging each tile at most once; a changed board gets a new
     * tile. Returns whether the board changed.
     */
    boolean move(int dir) {
        boolean moved = false;
        for (int line = 0; line < 4; line++) {
            // out collects the line's tiles packed toward the edge. Unfilled slots stay 0, which
            // clears the cells tiles moved away from.
            int[] out = new int[4];
            int n = 0;
            // canMerge is true only while out[n-1] holds an unmerged tile, so [2,2,4] becomes
            // [4,4] and not [8].
            boolean canMerge = false;
            for (int k = 0; k < 4; k++) {
                int v = board[cell(dir, line, k)];
                // Skipping empty cells closes gaps, so [2,0,0,2] is read as 2, 2 and becomes
                // [4,0,0,0].
                if (v == 0) {
                    continue;
                }
                if (canMerge && out[n - 1] == v) {
                    out[n - 1] *= 2;
                    // The score grows by the merged value, so merging two 8s adds 16.
                    score += out[n - 1];
                    canMerge = false;
                } else {
                    out[n++] = v;
                    canMerge = true;
                }
            }
            for (int k = 0; k < 4; k++) {
                int i = cell(dir, line, k);
                // Comparing each slot before overwriting it catches both slides and merges.
                moved |= board[i] != out[k];
                board[i] = out[k];
            }
        }
        if (moved) {
            // A swipe that changes nothing adds no tile, so blocked swipes cannot fill the board.
            addTile();
        }
        render();
        return moved;
    }

    /** Index of the k-th cell of a line, counted from the edge the tiles move to. */
    private static int cell(int dir, int line, int k) {
        switch (dir) {
            case LEFT:
                return line * 4 + k;
            case RIGHT:
                return line * 4 + 3 - k;
            case UP:
                return k * 4 + line;
            default:
                return (3 - k) * 4 + line;
        }
    }

    /** Puts a 2 (one time in ten a 4) on a random empty cell; callers make sure one is empty. */
    private void addTile() {
        int empty = 0;
        for (int v : board) {
            if (v == 0) {
                empty++;
            }
        }
        // pick selects the pick-th empty cell in index order, so with 3 empty cells a pick of 1
        // lands on the second.
        int pick = random.nextInt(empty);
        for (int i = 0; i < 16; i++) {
            // Short-circuit evaluation decrements pick only at empty cells.
            if (board[i] == 0 && pick-- == 0) {
                board[i] = random.nextInt(10) == 0 ? 4 : 2;
                return;
            }
        }
    }

    /** True while a cell is empty or two neighbours are equal. */
    boolean canMove() {
        for (int i = 0; i < 16; i++) {
            // i % 4 < 3 stops the right-neighbour test at a row's end, and i < 12 skips the
            // lower-neighbour test on the last row, keeping indexes within 0 to 15.
            if (board[i] == 0 || (i % 4 < 3 && board[i] == board[i + 1]) || (i < 12 && board[i] == board[i + 4])) {
                return true;
            }
        }
        return false;
    }

    void render() {
        for (int i = 0; i < 16; i++) {
            int v = board[i];
            // For a power of two, numberOfTrailingZeros is its log2: 64 gives 6, and 8192 gives
            // 13, which is capped to 12.
            int index = v == 0 ? 0 : Math.min(Integer.numberOfTrailingZeros(v), COLORS.length - 1);
            cells[i].setText(v == 0 ? "" : String.valueOf(v));
            cells[i].setBackgroundColor(COLORS[index]);
            // Dark text up to 64 (light tiles), white from 128 (dark tiles).
            cells[i].setTextColor(index < 7 ? 0xFF212121 : Color.WHITE);
        }
        // R.string.score is a format string that takes the score as its argument.
        String text = getString(R.string.score, score);
        // Game over is only added to the text. Later swipes still call move, but none can change
        // the board.
        scoreView.setText(canMove() ? text : text + "  " + getString(R.string.game_over));
    }
}
