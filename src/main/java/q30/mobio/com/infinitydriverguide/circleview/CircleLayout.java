/*
 * Places its children evenly on a circle whose only rotation state is angle. Drags change angle
 * step by step, and select snaps it so one child sits at the top. Every touch is intercepted, so
 * children never see touches directly; onTouchEvent uses the touch slop from the down point to
 * tell a drag from a tap. The first layout that has children selects the one nearest the top.
 */
package q30.mobio.com.infinitydriverguide.circleview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Lays its children out on a circle. Dragging turns the circle; when it is let go, the child
 * nearest the top is turned to the top and selected. A tap on a child is an item click (and the
 * child's own click), a tap inside the ring is a centre click.
 */
public class CircleLayout extends ViewGroup {

    public interface OnItemSelectedListener {
        void onItemSelected(View view);
    }

    public interface OnItemClickListener {
        void onItemClick(View view);
    }

    public interface OnRotationFinishedListener {
        void onRotationFinished(View view);
    }

    public interface OnCenterClickListener {
        void onCenterClick();
    }

    private OnItemSelectedListener onItemSelectedListener;
    private OnItemClickListener onItemClickListener;
    private OnRotationFinishedListener onRotationFinishedListener;
    private OnCenterClickListener onCenterClickListener;

    /** The angle of the first child, clockwise from the top, in degrees. */
    private float angle = 0;
    /**
     * Null until the first layout with children calls select.
     */
    private View selected;
    /**
     * lastX/lastY is the previous move point for incremental rotation; downX/downY is the press
     * point for the slop test.
     */
    private float lastX, lastY, downX, downY;
    private boolean dragging;
    private final int touchSlop;

    public CircleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnRotationFinishedListener(OnRotationFinishedListener listener) {
        onRotationFinishedListener = listener;
    }

    public void setOnCenterClickListener(OnCenterClickListener listener) {
        onCenterClickListener = listener;
    }

    public View getSelectedItem() {
        return selected;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured at their natural size; radius() later uses those sizes.
        measureChildren(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        // Square on the smaller side; resolveSize still obeys the specs, so an EXACTLY spec keeps
        // its own size.
        int size = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        float radius = radius();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            double a = Math.toRadians(childAngle(i));
            // x is the centre plus r·sin and y is the centre minus r·cos, so angle 0 is the top
            // and angles grow clockwise, e.g. 90 is right of centre. Half the child size is
            // subtracted to centre it on that point.
            int x = (int) (getWidth() / 2f + radius * Math.sin(a)) - child.getMeasuredWidth() / 2;
            int y = (int) (getHeight() / 2f - radius * Math.cos(a)) - child.getMeasuredHeight() / 2;
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        }
        // select calls requestLayout, so this runs once more with the snapped angle.
        if (selected == null && getChildCount() > 0) {
            select();
        }
    }

    private float radius() {
        int largest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            largest = Math.max(largest, Math.max(getChildAt(i).getMeasuredWidth(), getChildAt(i).getMeasuredHeight()));
        }
        // Half the smaller side minus half the largest child dimension keeps children inside the
        // view, e.g. 1000×1000 with a 200 px child gives 400.
        return Math.min(getWidth(), getHeight()) / 2f - largest / 2f;
    }

    private float childAngle(int i) {
        // Even spacing, e.g. four children at angle 10 sit at 10, 100, 190 and 280.
        return angle + i * 360f / getChildCount();
    }

    /** The angle of the point (x, y) clockwise from the top, around the centre. */
    private float pointAngle(float x, float y) {
        // atan2(dx, -dy) measures clockwise from the top: a point right of centre gives 90, above
        // gives 0, below gives 180.
        return (float) Math.toDegrees(Math.atan2(x - getWidth() / 2f, getHeight() / 2f - y));
    }

    /** Turns the child nearest the top to the top and selects it. */
    private void select() {
        int nearest = 0;
        // 360 exceeds any normalized offset, so some child is always chosen; the strict < keeps
        // the lower index on ties.
        float best = 360;
        for (int i = 0; i < getChildCount(); i++) {
            float off = Math.abs(normalize(childAngle(i)));
            if (off < best) {
                best = off;
                nearest = i;
            }
        }
        // Subtracting the nearest child's offset puts it at the top, e.g. offsets 10, 100, -170,
        // -80 choose child 0 and angle drops by 10.
        angle -= normalize(childAngle(nearest));
        selected = getChildAt(nearest);
        requestLayout();
        if (onItemSelectedListener != null) {
            onItemSelectedListener.onItemSelected(selected);
        }
    }

    /** The angle in (-180, 180]. */
    private static float normalize(float a) {
        // Java's % keeps the sign: -370 gives -10, 190 gives -170, and -180 becomes 180.
        a %= 360;
        if (a > 180) {
            a -= 360;
        } else if (a <= -180) {
            a += 360;
        }
        return a;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Always true, so children get clicks only through tap's performClick.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Once the finger passes the slop from the down point, dragging stays true until
                // the next down, even if the finger comes back.
                if (Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    // The delta is normalized so crossing the bottom (179 to -179) turns by 2
                    // degrees, not -358.
                    angle += normalize(pointAngle(event.getX(), event.getY()) - pointAngle(lastX, lastY));
                    requestLayout();
                }
                // Updated on every move, even below the slop, so rotation starts from where the
                // slop was crossed rather than from the down point.
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // The rotation listener gets the child that select just snapped to the top.
                    select();
                    if (onRotationFinishedListener != null) {
                        onRotationFinishedListener.onRotationFinished(selected);
                    }
                } else {
                    tap(event.getX(), event.getY());
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void tap(float x, float y) {
        // Searched from the last child down, so the child drawn on top wins where children
        // overlap.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(child);
                }
                child.performClick();
                return;
            }
        }
        // A center click needs a tap that misses every child and lands within radius() of the
        // centre; taps beyond that do nothing.
        if (Math.hypot(x - getWidth() / 2f, y - getHeight() / 2f) < radius() && onCenterClickListener != null) {
            onCenterClickListener.onCenterClick();
        }
    }
}
