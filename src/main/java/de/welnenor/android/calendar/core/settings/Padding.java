/*
 * A mutable holder of four pixel values with no checks: any int, negative ones included, is kept
 * as given. Changing an instance through a setter affects every place that holds that same
 * instance.
 */
package de.welnenor.android.calendar.core.settings;

/**
 * Padding of one view in pixels, in the order of View.setPadding: left, top, right, bottom. The
 * widget settings compute it for the root, the list, the toolbar and the month container, and the
 * layout applies it.
 */
public class Padding {
    private int left;
    private int top;
    private int right;
    private int bottom;

    /**
     * No padding on any side.
     */
    public Padding() {
        this(0, 0, 0, 0);
    }

    /**
     * Arguments follow the View.setPadding order, so new Padding(8, 0, 8, 0) pads only the left
     * and right sides, by 8 pixels each.
     */
    public Padding(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public int getRight() {
        return right;
    }

    public void setRight(int right) {
        this.right = right;
    }

    public int getBottom() {
        return bottom;
    }

    public void setBottom(int bottom) {
        this.bottom = bottom;
    }

    /**
     * Sets left and right to the same value; top and bottom stay.
     */
    public void setLeftRightPadding(int padding) {
        // Example: after setLeftRightPadding(4) on Padding(1, 2, 3, 5), the values are 4, 2, 4, 5.
        this.left = padding;
        this.right = padding;
    }
}
