/*
 * An ImageView that lets the user drag four crop lines, each created at 0.2 or 0.8. The two Y
 * lines give the left and right edges and are compared against touch x; the two X lines give the
 * top and bottom. It shades the area outside the rectangle they bound and highlights the line
 * being dragged. cropOffsets exposes the stored positions for each orientation.
 */
package org.dalmevex.dicompasscamera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.dalmevex.dicompasscamera.R;
import org.dalmevex.dicompasscamera.impl.CropLine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CropImageView extends ImageView {

    private static final Logger log = LoggerFactory.getLogger(CropImageView.class);

    /**
     * A touch farther than this, in getX and getY units, from every line's screen position grabs
     * no line.
     */
    private static final float MAX_DISTANCE = 100f;

    private Paint inactiveLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Paint activeLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint outsidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Order matters: indexes 0 and 1 are the Y lines and 2 and 3 the X lines, because cropOffsets
     * and insideRect read them by index.
     */
    private CropLine[] lines = new CropLine[] {
            new CropLine(0.2f, CropLine.Orientation.Y),
            new CropLine(0.8f, CropLine.Orientation.Y),
            new CropLine(0.2f, CropLine.Orientation.X),
            new CropLine(0.8f, CropLine.Orientation.X),
    };
    private CropLine activeCropLine = null;

    public CropImageView(Context context) {
        super(context);
        init();
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inactiveLinePaint.setColor(getResources().getColor(R.color.crop));
        inactiveLinePaint.setStyle(Paint.Style.STROKE);
        inactiveLinePaint.setStrokeWidth(2f);
        activeLinePaint.setColor(getResources().getColor(R.color.crop_active));
        activeLinePaint.setStyle(Paint.Style.STROKE);
        activeLinePaint.setStrokeWidth(2f);
        outsidePaint.setColor(getResources().getColor(R.color.crop_outside));
        outsidePaint.setStyle(Paint.Style.FILL);
        // Recomputes each line's screen geometry whenever the view's bounds change, then redraws.
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                for (CropLine line : lines) {
                    line.update(CropImageView.this);
                }
                invalidate();
            }
        });
    }

    /**
     * Returns the two stored positions in array order, not sorted, so the first may exceed the
     * second once lines have been dragged past each other. For example, X gives lines[2] then
     * lines[3].
     */
    public float[] cropOffsets(CropLine.Orientation orientation) {
        float[] offsets = null;
        switch (orientation) {
            case X:
                offsets = new float[] { lines[2].getPos(), lines[3].getPos() };
                break;
            case Y:
                offsets = new float[] { lines[0].getPos(), lines[1].getPos() };
                break;
        }
        return offsets;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(outsideArea(), outsidePaint);
        for (CropLine line : lines) {
            // Lines are updated again on every draw, so moves made since the last layout are
            // reflected.
            line.update(this);
            canvas.drawPath(line.getLine(), line.equals(activeCropLine) ? activeLinePaint : inactiveLinePaint);
        }
    }

    @SuppressWarnings("SuspiciousNameCombination")
    private Path outsideArea() {
        Path path = new Path();
        // draw rect for whole area
        path.moveTo(0f, 0f);
        path.lineTo(getWidth(), 0f);
        path.lineTo(getWidth(), getHeight());
        path.lineTo(0f, getHeight());
        path.close();
        // draw rect for inside area
        Rect inside = insideRect();
        path.moveTo(inside.left, inside.top);
        path.lineTo(inside.right, inside.top);
        path.lineTo(inside.right, inside.bottom);
        path.lineTo(inside.left, inside.bottom);
        // no connection to outside rect
        path.close();
        path.setFillType(Path.FillType.EVEN_ODD);
        return path;
    }

    /**
     * min and max keep the rectangle valid when a pair of lines has crossed; coordinates are
     * truncated to ints.
     */
    private Rect insideRect() {
        float x1 = lines[0].getScreenPos();
        float x2 = lines[1].getScreenPos();
        float y1 = lines[2].getScreenPos();
        float y2 = lines[3].getScreenPos();
        return new Rect((int) Math.min(x1, x2), (int) Math.min(y1, y2), (int) Math.max(x1, x2), (int) Math.max(y1, y2));
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean consumed = true;
        // getAction is not masked, so secondary-pointer events fall to the default branch.
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Down is always consumed so that later move and up events arrive. If no line was
                // near, those events return false.
                activeCropLine = getLineNear(e.getX(), e.getY());
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                if (activeCropLine != null) {
                    activeCropLine = null;
                    invalidate();
                } else {
                    consumed = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (activeCropLine != null) {
                    activeCropLine.move(this, e.getX(), e.getY());
                    invalidate();
                } else {
                    consumed = false;
                }
                break;
            default:
                consumed = super.onTouchEvent(e);
                break;
        }
        return consumed;
    }

    /**
     * Measures only the perpendicular distance: touch x for Y lines, touch y for X lines. For
     * example, with the nearest line a Y line at 200, a touch x of 260 gives 60 and selects it. At
     * 350 the distance is 150, which exceeds MAX_DISTANCE, so null is returned.
     */
    private CropLine getLineNear(float x, float y) {
        CropLine nearestLine = null;
        float nearestDistance = Float.MAX_VALUE;
        for (CropLine line : lines) {
            float coord = line.getOrientation() == CropLine.Orientation.Y ? x : y;
            float dist = Math.abs(line.getScreenPos() - coord);
            // The strict comparison keeps the earlier line on ties.
            if (dist < nearestDistance) {
                nearestDistance = dist;
                nearestLine = line;
            }
        }
        if (!(nearestDistance <= MAX_DISTANCE)) {
            nearestLine = null;
        }
        return nearestLine;
    }

}
