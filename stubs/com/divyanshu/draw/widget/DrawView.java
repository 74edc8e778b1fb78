/*
 * Stand-in for the finger-drawing view (com.divyanshu.draw.widget), which is not served here:
 * only the members that the app calls. Each stroke keeps the colour, width and alpha that were set
 * when it began; undo and redo move whole strokes, and clear removes them all.
 */
package com.divyanshu.draw.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps strokes as index-aligned lists of paths and paints, drawn in order by onDraw. A touch-down
 * begins a stroke with the current colour, width and alpha and empties the redo lists. Undo and
 * redo move the last stroke between the two pairs of lists.
 */
public class DrawView extends View {
    private final List<Path> mPaths = new ArrayList<>();
    private final List<Paint> mPaints = new ArrayList<>();
    private final List<Path> mUndonePaths = new ArrayList<>();
    private final List<Paint> mUndonePaints = new ArrayList<>();
    private int mColor = Color.BLACK;
    private float mStrokeWidth = 8f;
    private int mAlphaPercent = 100;

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        mColor = color;
    }

    public void setStrokeWidth(float strokeWidth) {
        mStrokeWidth = strokeWidth;
    }

    /** The opacity of the next strokes, from 0 to 100. */
    public void setAlpha(int alphaPercent) {
        mAlphaPercent = alphaPercent;
    }

    public void undo() {
        move(mPaths, mPaints, mUndonePaths, mUndonePaints);
    }

    public void redo() {
        move(mUndonePaths, mUndonePaints, mPaths, mPaints);
    }

    public void clearCanvas() {
        mPaths.clear();
        mPaints.clear();
        mUndonePaths.clear();
        mUndonePaints.clear();
        invalidate();
    }

    private void move(List<Path> fromPaths, List<Paint> fromPaints, List<Path> toPaths, List<Paint> toPaints) {
        if (fromPaths.isEmpty()) return;
        toPaths.add(fromPaths.remove(fromPaths.size() - 1));
        toPaints.add(fromPaints.remove(fromPaints.size() - 1));
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setColor(mColor);
                paint.setStrokeWidth(mStrokeWidth);
                // Converts percent to 0–255 with integer division, so 50 gives 127.
                paint.setAlpha(mAlphaPercent * 255 / 100);
                Path path = new Path();
                path.moveTo(x, y);
                // A tap with no move still leaves a dot.
                path.lineTo(x + 0.1f, y + 0.1f);
                mPaths.add(path);
                mPaints.add(paint);
                mUndonePaths.clear();
                mUndonePaints.clear();
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (!mPaths.isEmpty()) mPaths.get(mPaths.size() - 1).lineTo(x, y);
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < mPaths.size(); i++) {
            canvas.drawPath(mPaths.get(i), mPaints.get(i));
        }
    }
}
