/*
 * Shows its text turned by 90 degrees. Measuring swaps the text's width and height, and drawing
 * rotates the canvas clockwise when topdown is set and counter-clockwise otherwise.
 */
package de.priritor.yf_android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

public class VerticalTextView extends TextView {
    protected int _height;
    protected int _width;
    /**
     * Set by setTopDown and read only in onDraw.
     */
    protected boolean topdown;
    protected final Rect _bounds = new Rect();

    public VerticalTextView(Context context) {
        super(context);
    }

    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTopDown(boolean topdown) {
        this.topdown = topdown;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        TextPaint textPaint = getPaint();
        String text = text();
        textPaint.getTextBounds(text, 0, text.length(), _bounds);
        // Width and height are swapped: text bounds of 100 by 20 pixels give a view 20 plus
        // left/right padding wide and 100 plus top/bottom padding tall.
        setMeasuredDimension(_bounds.height() + getCompoundPaddingLeft() + getCompoundPaddingRight(),
                _bounds.width() + getCompoundPaddingTop() + getCompoundPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();

        TextPaint textPaint = getPaint();
        // The colour is copied from the text colours because the text is drawn here by hand, not
        // by TextView.
        textPaint.setColor(getTextColors().getDefaultColor());
        String text = text();
        textPaint.getTextBounds(text, 0, text.length(), _bounds);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();

        canvas.translate(getCompoundPaddingLeft(), getCompoundPaddingTop());
        // The rotation turns around the padded corner reached by translate; save and restore undo
        // both for later drawing.
        canvas.rotate(topdown ? 90 : -90);

        float dx;
        float dy;
        // These offsets move the rotated text back into the padded area; subtracting the descent
        // keeps descenders inside.
        if (topdown) {
            dx = 0;
            dy = -metrics.descent;
        } else {
            dx = -_bounds.width();
            dy = _bounds.height() - metrics.descent;
        }
        canvas.drawText(text, dx, dy, textPaint);

        canvas.restore();
    }

    private String text() {
        return super.getText().toString();
    }


}
