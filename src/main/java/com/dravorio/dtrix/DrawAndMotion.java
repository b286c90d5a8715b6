/*
 * Draws and drives one puzzle screen: the player's grid with arrow buttons on all four sides, a
 * small copy of the target grid, and text lines for step counts and level. The cells live in
 * GameActivity's static arrays and are read and written through its getResultCell, setResultCell
 * and getCell helpers, with a grid side of cur_level+1. A tap on an arrow rotates one row or
 * column of the player's grid by one cell, adds a step and redraws. Once the grid equals the
 * target, input is locked and GA.completedMatrix runs half a second later. onSizeChanged must run
 * before any touch or draw, because it sets the cell sizes and offsets both of them use.
 */
package com.dravorio.dtrix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;

public class DrawAndMotion extends View {

    /**
     * Owning activity. It must be set before the first tap, since onTouchEvent calls isMatrix and
     * completedMatrix on it.
     */
    public GameActivity GA;
    /**
     * Moves made on this puzzle. The count is shown on screen and passed to completedMatrix once
     * the grid is solved.
     */
    public int step =0;
    /**
     * True while a solved grid waits for completedMatrix. It blocks both further moves and the
     * solved check.
     */
    public Boolean lock=false;

    /**
     * margin is the pixel gap left of the left-arrow column; swidth and sheight hold the view size
     * set in onSizeChanged.
     */
    private int margin = 10, sheight, swidth;
    private int ex=0,ey=0;
    /**
     * cellsize is the side of one main-grid cell or arrow, scellsize the side of one
     * target-preview cell, and moffset the y of the top edge of the first grid row.
     */
    private int cellsize, scellsize, moffset;
    /**
     * A best_result or my_best_steps of zero or less is drawn as the not-available text.
     */
    public  int level=0,sub_level=0, best_result=0, my_best_steps=0;
    private Bitmap bg;
    private SoundPool sounds;
    private int sMove;
    private Rect rect = new Rect();
    private Paint paint = new Paint();
    private final Bitmap empty, diamond, up, down, left, right, bg_txt;

    public DrawAndMotion (Context context) {
        super(context);

        // Subtraction binds tighter than &, so this is (cur_level-1)&3, which cycles through four
        // backgrounds; cur_level 5 gives 4&3 = 0, so bg_0.
        String bgname="bg_"+(GameActivity.cur_level-1 & 3);

        bg = BitmapFactory.decodeResource(getResources(), getDrawableId(bgname));
        empty = BitmapFactory.decodeResource(getResources(), R.drawable.empty);
        diamond = BitmapFactory.decodeResource(getResources(), R.drawable.diamond);
        up = BitmapFactory.decodeResource(getResources(), R.drawable.up);
        down = BitmapFactory.decodeResource(getResources(), R.drawable.down);
        left = BitmapFactory.decodeResource(getResources(), R.drawable.left);
        right = BitmapFactory.decodeResource(getResources(), R.drawable.right);
        bg_txt = BitmapFactory.decodeResource(getResources(), R.drawable.bg_txt);

        setFocusable(true); //necessary for getting the touch events
        setFocusableInTouchMode(true); //necessary for getting the touch events

        // The pool exists only when sound is on, and every play call below checks the same flag.
        if (MenuActivity.play_sound) {
            sounds = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
            sMove = sounds.load(context, R.raw.move, 1);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Frees the pool's loaded sounds when the view leaves the window.
        if (sounds != null) sounds.release();
    }

    /**
     * Looks the name up as a static field of R.drawable by reflection and returns its int value.
     * When the field is missing or unreadable, it prints the stack trace and returns 0.
     */
    public static int getDrawableId(String name) {
        int nameResourceID = 0;
        try {
            Field id = R.drawable.class.getField(name);
            nameResourceID = id.getInt(null);
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return nameResourceID;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int x,y,xt,yt,cell;
        int matrix_size =GameActivity.cur_level+1;

        // Only a press starts a move; moves and lifts get the default handling.
        if (e.getAction() != MotionEvent.ACTION_DOWN) {
            return super.onTouchEvent(e);
        }
        ex = (int)e.getX();
        ey = (int)e.getY();
        // Turns x into a 1-based board column: column 1 is the left arrows, 2 to matrix_size+1 are
        // the cells, and matrix_size+2 is the right arrows. With margin 10 and cellsize 100, x=150
        // gives ceil(1.4)=2, the first cell column. The signum keeps taps left of the margin at
        // zero or below, so they match no branch.
        xt = (int)(Math.signum(ex-margin)*Math.ceil(Math.abs(ex-margin)/(float) cellsize));
        // Rows work the same way, shifted so that row 1 is the up-arrow strip from
        // moffset-cellsize to moffset and row 2 is the first grid row.
        yt = (int)(Math.signum(ey -moffset+cellsize)*Math.ceil(Math.abs(ey -moffset+cellsize)/(float) cellsize));

        if (!lock) {
            // Left arrow: shift row yt-2 one cell left, with the first cell wrapping to the end.
            if (xt==1 && yt>1 && yt<(matrix_size +2)) {
                if (MenuActivity.play_sound) sounds.play( sMove, 1, 1, 0, 0, 1.5f);
                cell=GameActivity.getResultCell(0, yt-2);
                for (x = 0; x < matrix_size - 1; x++) {
                    GameActivity.setResultCell( x, yt-2, GameActivity.getResultCell( x + 1, yt-2));
                }
                GameActivity.setResultCell(matrix_size -1,  yt-2, cell);
                step++;
            } else
                if (!lock && xt==(matrix_size +2) && yt>1 && yt<(matrix_size +2)) {
                    if (MenuActivity.play_sound) sounds.play( sMove, 1, 1, 0, 0, 1.5f);
                    cell=GameActivity.getResultCell(matrix_size -1, yt-2);
                    for (x = matrix_size -1; x > 0; x--) {
                        GameActivity.setResultCell( x, yt-2, GameActivity.getResultCell( x - 1, yt-2));
                    }
                    GameActivity.setResultCell(0,  yt-2, cell);
                    step++;
                } else
                    if (!lock && yt==1 && xt>1 && xt<(matrix_size +2)) {
                        if (MenuActivity.play_sound) sounds.play( sMove, 1, 1, 0, 0, 1.5f);
                        cell=GameActivity.getResultCell( xt-2, 0);
                        for (y = 0; y < matrix_size -1; y++) {
                            GameActivity.setResultCell(xt-2, y, GameActivity.getResultCell(xt-2, y+1));
                        }
                        GameActivity.setResultCell( xt-2, matrix_size -1, cell);
                        step++;
                    } else
                        if (!lock && yt==(matrix_size +2) && xt>1 && xt<(matrix_size +2)) {
                            if (MenuActivity.play_sound) sounds.play( sMove, 1, 1, 0, 0, 1.5f);
                            cell=GameActivity.getResultCell( xt-2, matrix_size -1);
                            for (y = matrix_size -1; y > 0; y--) {
                                GameActivity.setResultCell(xt-2, y,GameActivity.getResultCell(xt-2, y-1) );
                            }
                            GameActivity.setResultCell( xt-2, 0, cell);
                            step++;
                        }
        }
        // The check runs after every press, whether or not a cell moved. On a match, lock is set
        // before the delay, so taps during the half second neither move cells nor schedule a
        // second completedMatrix call.
        if (!lock) try {
            if (!GA.isMatrix()) invalidate();
            else  {
                lock=true;
                invalidate();
                // The Handler is created on the UI thread, so completedMatrix also runs there.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        try {
                            GA.completedMatrix(step);
                        } catch (Exception e) { e.printStackTrace(); }
                    }
                }, 500);
            }
        }  catch (Exception ex) { ex.printStackTrace(); }
        // The press is always consumed.
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // s is the shorter side and i the longer one; the board spans the short side and sits at
        // the far end of the long side.
        int s = w > h?h:w;
        int i = w > h?w:h;

        swidth=w;
        sheight=h;

        // The board is matrix_size cells plus two arrow columns, cur_level+3 cells wide; with
        // s=720 and cur_level 3, cellsize = 700/6 = 116.
        cellsize = (s - margin * 2) / (GameActivity.cur_level + 3);
        // The preview leaves room for 25 margins; in the same example, scellsize = 470/6 = 78.
        scellsize=(s - margin * 25) / (GameActivity.cur_level + 3);
        // The grid rows plus the down-arrow row, cur_level+2 cells in all, end at the far edge;
        // with i=1280 and cellsize 116, moffset = 1280-580 = 700.
        moffset = i-( cellsize *(GameActivity.cur_level +2));

        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int x,y;
        int matrix_size =GameActivity.cur_level+1;

        // One shared Rect is reset and reused for every bitmap drawn below.
        rect.left=0;
        rect.top=0;
        rect.right=swidth;
        rect.bottom=sheight;
        canvas.drawBitmap(bg, null, rect, null);

        rect.left=0;
        rect.top=0;
        // The text panel spans five fourteenths of the width. The four text lines sit one to four
        // fourteenths down, and the preview starts at five fourteenths across.
        rect.right=(swidth /14)*5-3;
        rect.bottom=(swidth /14)*5;
        canvas.drawBitmap(bg_txt, null, rect, null);

        paint.setColor(Color.GREEN);
        paint.setTextSize(swidth/18);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2);
        paint.setStyle(Style.STROKE);

        canvas.drawText(getResources().getString(R.string.game_steps) + " "+step,5, swidth /14,paint);
        canvas.drawText(getResources().getString(R.string.game_best) + " "+(best_result>0?best_result:getResources().getString(R.string.game_n_a)),5, (swidth /14)*2,paint);
        canvas.drawText(getResources().getString(R.string.game_my_best) + " "+(my_best_steps>0?my_best_steps:getResources().getString(R.string.game_n_a)),5, (swidth /14)*3,paint);
        canvas.drawText(getResources().getString(R.string.game_level) + " "+level+"-"+sub_level,5, (swidth /14)*4,paint);

        // The target preview sits right of the text panel, 5 px below the top.
        for (y = 0; y < matrix_size; y++)
            for (x = 0; x < matrix_size; x++) {
                rect.left=(swidth /14)*5+x*scellsize;
                rect.top=y*scellsize+5;
                rect.right=(swidth /14)*5+x*scellsize+scellsize;
                rect.bottom=y*scellsize+5+scellsize;
                if (GameActivity.getCell(x,y) ==1 )  canvas.drawBitmap(diamond, null, rect, null);
                else  canvas.drawBitmap(empty, null, rect, null);
            }

        // The arrow strips sit where onTouchEvent's column and row numbers expect them: up above
        // moffset, down below the last row, left at the margin and right after the last column.
        for (x = 0; x < matrix_size; x++) {
            rect.left=margin +(x+1)*cellsize;
            rect.top=moffset -cellsize;
            rect.right=margin +(x+1)*cellsize+cellsize;
            rect.bottom=moffset;
            canvas.drawBitmap(up, null, rect, null);

            rect.left=margin +(x+1)*cellsize;
            rect.top=moffset +cellsize*matrix_size;
            rect.right=margin +(x+1)*cellsize+cellsize;
            rect.bottom=moffset +cellsize*matrix_size+cellsize;
            canvas.drawBitmap(down, null, rect, null);

            rect.left=margin;
            rect.top=moffset +cellsize*x;
            rect.right=margin +cellsize;
            rect.bottom=moffset + cellsize *x+cellsize;
            canvas.drawBitmap(left, null, rect, null);

            rect.left=margin +(matrix_size+1)*cellsize;
            rect.top=moffset +cellsize*x;
            rect.right=margin +(matrix_size+2)*cellsize;
            rect.bottom=moffset + cellsize *x+cellsize;
            canvas.drawBitmap(right, null, rect, null);
        }

        // The player's grid is drawn between the arrow strips, one cellsize square per cell.
        for (y = 0; y < matrix_size; y++)
            for (x = 0; x < matrix_size; x++) {
                rect.left=margin +(x+1)*cellsize;
                rect.top=moffset +cellsize*y;
                rect.right=margin +(x+1)*cellsize+cellsize;
                rect.bottom=moffset +cellsize*y+cellsize;
                if (GameActivity.getResultCell(x,y)==1 )  canvas.drawBitmap(diamond, null, rect, null);
                else canvas.drawBitmap(empty, null, rect, null);
            }
    }
}
