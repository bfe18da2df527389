/*
 * Draws a scrolling graph of bandwidth samples over a dark grid, one sample per pixel column with
 * the newest at the right edge. values holds the samples oldest first, with -1 marking empty
 * slots; update shifts in a new sample and advances vlcount so the vertical rulers scroll with the
 * data, and onSizeChanged resizes the array to the view width while keeping the newest samples.
 * Heights use a logarithmic scale relative to maximumValue. The array is touched only under the
 * view's lock, so a draw never sees a half-shifted array.
 */
package de.priritor.yf_android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.Arrays;
import java.util.Iterator;

public class BandwidthDiagramView extends View {

    static final int LEAVE_SPACE_WIDTH_LANDSCAPE = 110;
    static final int LEAVE_SPACE_WIDTH_PORTRAIT = 75;
    static final int LEAVE_SPACE_HEIGHT_LANDSCAPE = 2;
    static final int LEAVE_SPACE_HEIGHT_PORTRAIT = 100;

    int maximumValue;
    int[] values;
    int vlcount;
    final boolean landscapeMode;
    static final int VERTICAL_LINE_EVERY = 15;
    static final int HORIZONTAL_LINES = 8;
    static final double LOG_FACTOR = 10.0;
    final DisplayMetrics metrics = getResources().getDisplayMetrics();
    
    /**
     * Shared by all instances: green rulers and a nearly opaque, antialiased yellow graph line.
     */
    static final Paint paint_rulers = new Paint();
    static final Paint paint_graph;
    static {
	paint_rulers.setColor(Color.rgb(0, 128, 0));
	paint_rulers.setStyle(Paint.Style.FILL);
	paint_graph = new Paint();
	paint_graph.setColor(Color.argb(240, 240, 240, 0));
	paint_graph.setStyle(Paint.Style.FILL);
	paint_graph.setStrokeWidth(2.0f);
	paint_graph.setAntiAlias(true);
    }

    @Deprecated
    public BandwidthDiagramView(Context context) {
        this(context, false, null);
    }
    
    public BandwidthDiagramView(Context context, boolean landscape, Iterator<Integer> currentbps) {
        super(context);

	setFocusable(false);
	setFocusableInTouchMode(false);
	
	this.landscapeMode = landscape;
	
	// Iterator values fill from the last slot backwards, so its first value becomes the newest;
	// filling stops at the first null or when the array is full.
	values = new int[2048];
	Arrays.fill(values, -1);
	if (null != currentbps) {
	    for (int i = values.length - 1; i >= 0 && currentbps.hasNext(); --i) {
		Integer v = currentbps.next();
		if (null == v) break;
		values[i] = v;
	    }
	}
    }

    void setMaximumValue(int maxv) {
	synchronized (this) {
	    maximumValue = maxv;
	}
    }

    void update(int value) {
	synchronized (this) {
	    System.arraycopy(values, 1, values, 0, values.length - 1);
	    values[values.length - 1] = value;
	}
	vlcount++;
	if (vlcount >= VERTICAL_LINE_EVERY) vlcount = 0;
	invalidate();
    }

    @Override
    public synchronized void onDraw(Canvas canvas) {
	canvas.drawColor(Color.DKGRAY);
	int ofy = 0;
	int maxy = getHeight()-1;
	int ofx = 0;
	int maxx = this.getWidth()-1;

	// A ruler falls every VERTICAL_LINE_EVERY pixels counting from the right edge, offset by
	// vlcount, so rulers move left one pixel per sample.
	int vl = vlcount;
	for (int x = maxx; x >= ofx; --x) {
	    if (vl == 0) {
		canvas.drawLine(x, ofy, x, maxy, paint_rulers);
		vl = VERTICAL_LINE_EVERY;
	    }
	    vl--;
	}
	// Lines at i/8 of the maximum on the log scale, e.g. half the maximum lands at about 75% of
	// the height.
	for (int i = 1; i < HORIZONTAL_LINES; i++) {
	    float y = maxy - scaleY(maximumValue * i / HORIZONTAL_LINES, maxy+ofy) + ofy;
	    canvas.drawLine(ofx, y, maxx, y, paint_rulers);
	}

	int ly = -1;
	// Column x shows sample i, both walking leftward; columns past the oldest slot read 0, and
	// each sample is joined to its right neighbour unless that one was -1.
	for (int x = this.getWidth()-1, i=values.length-1; x >= ofx; --x, --i) {
	    int v = (i >= 0) ? values[i] : 0;
	    if (v != -1) {
		int y = maxy - scaleY(v, maxy+ofy) + ofy;
		if (ly == -1){
		    canvas.drawPoint(x, y, paint_graph);
		} else {
		    canvas.drawLine(x + 1, maxy - scaleY(ly, maxy+ofy)+ofy, x, y, paint_graph);
		}
	    }
	    ly = v;
	}
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	// Clamped to 512..10000 samples; shrinking drops the oldest samples, growing pads the front
	// with -1.
	if (w > 10000) w = 10000;
	if (w < 512) w = 512;
	synchronized (this) {
	    if (values.length != w) {
		int[] new_values = new int[w];
		if (values.length > w) {
		    System.arraycopy(values, values.length - w, new_values, 0, w);
		} else {
		    Arrays.fill(new_values, 0, w - values.length , -1);
		    System.arraycopy(values, 0, new_values, w - values.length, values.length);
		}
		values = new_values;
	    }
	}
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	
	int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
	int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);

	int leave_space_width, leave_space_height;
	if (!landscapeMode) {
	    leave_space_width = LEAVE_SPACE_WIDTH_PORTRAIT;
	    leave_space_height = LEAVE_SPACE_HEIGHT_PORTRAIT;
	} else {
	    leave_space_width = LEAVE_SPACE_WIDTH_LANDSCAPE;
	    leave_space_height = LEAVE_SPACE_HEIGHT_LANDSCAPE;
	}
	
	// Reserved space is given in pixels at 320 dpi and scaled to the screen, e.g. 75 becomes 37 at
	// 160 dpi.
	leave_space_height = (int) (leave_space_height * metrics.densityDpi / 320.0f);
	height -= leave_space_height;
	
	leave_space_width = (int) (leave_space_width * metrics.densityDpi / 320.0f);
	width -= leave_space_width;
	// In a ScrollView no height is given (0, negative less the reserved space): the diagram is square then.
	if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED)
	    height = width;
	setMeasuredDimension(width, height);
    }
    
    /**
     * Linear version of scaleY, rounded to the nearest pixel.
     */
    int old_scaleY(int value, int height) {
	int rv = (int) (0.5 + (((double)value) / maximumValue * height));
	if (rv >= height) rv = height-1;
	return rv < 0 ? 0 : rv;
    }

    /**
     * Computes height * ln(1 + 10 * value / max) / ln 11, so the maximum reaches the top and a
     * tenth of it about 29% of the height.
     */
    int scaleY(int value, int height) {
	int rv = (int) (height * (Math.log(1.0 + (value * LOG_FACTOR) / maximumValue) / Math.log(1.0 + LOG_FACTOR)));
	if (rv < 0) rv = 0;
	else if (rv >= height) rv = height-1;
	return rv;
    }
}
