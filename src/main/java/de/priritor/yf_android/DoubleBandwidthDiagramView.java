/*
 * Draws two scrolling line graphs over a grid of ruler lines, mapping values to height on a
 * logarithmic scale against a settable maximum. Each series is an int array whose last slot holds
 * the newest sample and whose -1 slots mean no data. The constructor fills both arrays from
 * iterators, update shifts them left and appends, and onSizeChanged trims or pads them to the view
 * width so drawGraph can use one sample per pixel column. onDraw paints the optional frame,
 * vertical rulers that scroll with the samples, horizontal rulers and then both graphs. prefill,
 * update, onDraw, onSizeChanged and setMaximumValue synchronize on the view.
 */
package de.priritor.yf_android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.view.View;

import java.util.Arrays;
import java.util.Iterator;

public class DoubleBandwidthDiagramView extends View
{
	/**
	 * Pixel spacing of the vertical rulers; vlcount cycles through 0 to 14 so the rulers shift one
	 * pixel per update, in step with the samples.
	 */
	static final int VERTICAL_LINE_EVERY = 15;
	static final int HORIZONTAL_LINES = 8;
	/**
	 * scaleY maps v to log(1 + 10*v/max) / log(11) of the height, so v = max reaches the top and v
	 * = max/10 already reaches about 29% of it.
	 */
	static final double LOG_FACTOR = 10;

	int vlcount;
	/**
	 * Sample histories with the newest at the last index; -1 marks an empty slot, which drawGraph
	 * leaves as a gap.
	 */
	int[] values1;
	int[] values2;
	/**
	 * Value drawn at the top of the scale; also sets where the horizontal rulers fall.
	 */
	int maximumValue;
	final int suggestedWidth;
	final int maximumHeight;
	
	boolean haveFrame;
	
	static final Paint paint_rulers;
	static final Paint paint_graph1;
	static final Paint paint_graph2;
	
	/**
	 * The paints are static, so every instance shares them: green rulers, a bluish first graph and
	 * a reddish second graph, both graphs with a 2 px stroke and anti-aliasing.
	 */
	static
	{
		paint_rulers = new Paint();
		paint_rulers.setColor(Color.argb(240, 0, 128, 0));
		paint_rulers.setStyle(Style.FILL);
		
		paint_graph1 = new Paint();
		paint_graph1.setColor(Color.argb(240, 128, 128, 240));
		paint_graph1.setStyle(Style.FILL);
		paint_graph1.setStrokeWidth(2);
		paint_graph1.setAntiAlias(true);

		paint_graph2 = new Paint();
		paint_graph2.setColor(Color.argb(240, 240, 128, 128));
		paint_graph2.setStyle(Style.FILL);
		paint_graph2.setStrokeWidth(2);
		paint_graph2.setAntiAlias(true);
	}
	
	/**
	 * With suggestedWidth and maximumHeight both zero, onMeasure caps the height at 0.
	 */
	@Deprecated
	public DoubleBandwidthDiagramView(Context context)
	{
		this(context, 0, 0, null, null);
	}
	
	public DoubleBandwidthDiagramView(Context context, int suggestedWidth, int maximumHeight, Iterator<Integer> download, Iterator<Integer> upload)
	{
		super(context);
		
		setFocusable(false);
        setFocusableInTouchMode(false);	
        
        this.suggestedWidth = suggestedWidth;
        this.maximumHeight = maximumHeight;	
		
		// Must run here because onSizeChanged reads values1.length, which is only set by prefill.
		prefill(download, upload);
	}
	
	public int getSuggestedWidth()
	{
		return suggestedWidth;
	}
	public int getMaximumHeight()
	{
		return maximumHeight;
	}	
	
	/**
	 * Allocates 2048 slots per series and fills them backwards from the end, so the first value an
	 * iterator returns lands in the newest slot; e.g. 5 then 7 gives values1[2047]=5 and
	 * values1[2046]=7. Filling stops when an iterator ends, returns null, or 2048 values are
	 * stored; unfilled slots stay -1, and a null iterator leaves the series empty.
	 */
	public synchronized void prefill(Iterator<Integer> download, Iterator<Integer> upload)
	{
		values1 = new int[2048];
		values2 = new int[2048];
		Arrays.fill(values1, -1);
		Arrays.fill(values2, -1);
		if (download!=null)
		{
			for (int i=values1.length; i>0; )
			{
				if (!download.hasNext())
				{
					break;
				}
				Integer v = download.next();
				if (v==null)
				{
					break;
				}
				values1[--i] = v;
			}
		}		
		if (upload!=null)
		{
			for (int i=values2.length; i>0; )
			{
				if (!upload.hasNext())
				{
					break;
				}
				Integer v = upload.next();
				if (v==null)
				{
					break;
				}
				values2[--i] = v;
			}
		}		
	}
	
	/**
	 * Does not call invalidate, so the new scale appears at the next redraw.
	 */
	public void setMaximumValue(int maximumValue)
	{
		synchronized(this)
		{
			this.maximumValue = maximumValue;
		}
	}
	
	public void setFrame(boolean frame)
	{
		haveFrame = frame;
	}
	
	/**
	 * Drops the oldest sample at index 0, appends the new one at the end, and advances the ruler
	 * phase modulo VERTICAL_LINE_EVERY; passing -1 records a gap.
	 */
	public synchronized void update(int nextValue1, int nextValue2)
	{
		System.arraycopy(values1, 1, values1, 0, values1.length-1);
		values1[values1.length-1] = nextValue1;

		System.arraycopy(values2, 1, values2, 0, values2.length-1);
		values2[values2.length-1] = nextValue2;

		++vlcount;
		if (vlcount>=VERTICAL_LINE_EVERY)
		{
			vlcount = 0;
		}
		invalidate();
	}
	
	
	@Override
	public synchronized void onDraw(Canvas canvas)
	{
		int x;
		int y;
		int dh;
		int dw;
		int pl = 0;
		int pt = 0;
		canvas.drawColor(0); 
	    
	    dh = getHeight()-1;
	    dw = getWidth()-1;
	    
	    // yw counts down from vlcount per column, and a ruler is drawn when it hits zero; e.g.
	    // vlcount 3 puts rulers at width-4, width-19 and so on. Each update raises vlcount, moving
	    // them one pixel left.
	    int yw = vlcount;
	    
	    if (haveFrame)
	    {
		    // frame
		    canvas.drawLine(pl, pt, dw, pt, paint_rulers);
		    canvas.drawLine(dw, pt, dw, dh, paint_rulers);
		    canvas.drawLine(dw, dh, pl, dh, paint_rulers);
		    canvas.drawLine(pl, dh, pl, pt, paint_rulers);
	    }
	    
	    // vertical lines
	    y = pl;
	    // Here y and x are reused as the top (0) and bottom (dh) of each vertical ruler.
	    x = pt+dh;
	    for (int i=getWidth()-1; i>=y; --i)
	    {
	    	if (yw==0)
	    	{
	    		canvas.drawLine(i, y, i, x, paint_rulers);
		    	yw = VERTICAL_LINE_EVERY;
	    	}
	    	yw--;
	    }
	    
	    // horizontal lines
	    y = pl;
	    x = getWidth()-1;
	    // Seven rulers at i/8 of maximumValue, multiplied before the integer divide. The log scale
	    // packs them toward the top: with maximum 800, the 1/8 ruler sits about 34% up and the 4/8
	    // ruler about 75% up.
	    for (int i=1; i<HORIZONTAL_LINES; ++i)
	    {
	    	int v = maximumValue*i;
	    	v /= HORIZONTAL_LINES;
	    	
	    	int yp = scaleY(v, dh+y);
	    	// Canvas y grows downward, so the scaled height is subtracted from the bottom edge.
	    	yp = pt+dh-yp;
	    	canvas.drawLine(pl, yp, x, yp, paint_rulers);
	    }
	    
	    drawGraph(canvas, values1, paint_graph1);
	    // The second graph is drawn last and so lies over the first.
	    drawGraph(canvas, values2, paint_graph2);
	}
	
	/**
	 * Walks pixel columns right to left while walking the array from its newest entry backwards,
	 * one sample per column. The array must hold at least width entries, which onSizeChanged
	 * ensures.
	 */
	private void drawGraph(Canvas canvas, int[] values, Paint paint)
	{
	    int pl = 0;
	    int pt = 0;
	    int dh = getHeight()-1;
	    int previousY = -1;
	    int x = getWidth()-1;
	    int y = pl;
	    int graph_i = values.length-1;
	    int limit = pl;
	    for (int i=x; i>=limit; --graph_i)
	    {
	    	int v = -1;
	    	v = values[graph_i];
	    	
	    	if (v != -1)
	    	{
				int yp = y+dh-scaleY(v, y+dh);
				yp += pl;
				yp += pt;
				// The rightmost sample, and the first after a gap, are drawn as a single point.
				// Other samples get a line from the previous column i+1 at the previous value's
				// height.
				if ((previousY == -1) && (v != -1))
				{
					canvas.drawPoint(i, yp, paint);
				}
				else
				{
					canvas.drawLine(i+1, y+dh-scaleY(previousY, y+dh)+pl+pt, i+0, yp, paint);
				}
	    	}

			previousY = v;
	 
	        --i;
	    }
	}
	
	/**
	 * Makes each history exactly w entries long while keeping the newest samples at the end.
	 * Shrinking 2048 to 480 keeps indices 1568 to 2047. Growing 480 to 600 puts 120 slots of -1 in
	 * front.
	 */
	@Override
	protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		if (values1.length!=w)
		{
			int[] nvalues = new int[w];
			if (values1.length>w)
			{
				System.arraycopy(values1, values1.length-w, nvalues, 0, w);
			}
			else
			{
				Arrays.fill(nvalues, 0, w-values1.length, -1);
				System.arraycopy(values1, 0, nvalues, w-values1.length, values1.length);
			}
			values1 = nvalues;
		}

		if (values2.length!=w)
		{
			int[] nvalues = new int[w];
			if (values2.length>w)
			{
				System.arraycopy(values2, values2.length-w, nvalues, 0, w);
			}
			else
			{
				Arrays.fill(nvalues, 0, w-values2.length, -1);
				System.arraycopy(values2, 0, nvalues, w-values2.length, values2.length);
			}
			values2 = nvalues;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Ignores the measure specs. E.g. suggestedWidth 300 and maximumHeight 150 give a width of
		// 300 and a height of min(200, 150) = 150.
		int o = Math.max(getSuggestedMinimumWidth(), suggestedWidth);
		setMeasuredDimension(o, Math.min(Math.max(getSuggestedMinimumHeight(), o*2/3), maximumHeight)); 
	} 
	
	/**
	 * Linear mapping v/max*h, rounded to nearest and clamped to 0..h-1; e.g. v=50, max=100, h=200
	 * gives 100.
	 */
	int old_scaleY(int y, int h)
	{
		double value = y;
		value = value / maximumValue * h;
		y = (int)(value+0.5d);
		if (y>=h)
		{
			y = h-1;
		}
		if (y<0)
		{
			y = 0;
		}
		return y;
	}
	
	/**
	 * The cast truncates, so v = max/10 with dh = 200 gives 57.8, then 57. Results are clamped to
	 * 0..dh-1, which also catches negative inputs.
	 */
	int scaleY(int v, int dh)
	{
		int r = Integer.MIN_VALUE;
		
		double y = v;
		y *= LOG_FACTOR;
		y /= maximumValue;
		y++;
		y = Math.log(y);
		y /= Math.log(LOG_FACTOR+1);
		y *= dh;
		r = (int) y;
		if (r<0)
		{
			r = 0;
		}
		else if (r>=dh)
		{
			r = dh-1;
		}
		
		return r;
	}
}
