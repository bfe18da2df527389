/*
 * Builds a bandwidth panel in a RelativeLayout: a titled diagram of recent samples, a progress bar
 * for the current rate, a seek bar for the desired limit, and labels for the limit, the unit and
 * the current rate. Callers feed it through setMaximumBandwidth, setCurrentBandwidth and
 * setDesirableBandwidth, which all scale or clamp against the shared maximumBandwidth field. Rates
 * map to bar positions on a logarithmic scale. A user drag on the seek bar updates the desired
 * value at once, while the listener learns of it only when the notification timer calls timeout.
 */
package de.priritor.yf_android;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;

import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFactory;
import de.priritor.emsc.Config;
import de.priritor.emsc.lang.Xlate;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.Iterator;

public class BandwidthControl
implements SeekBar.OnSeekBarChangeListener, TimeOutable {

    /**
     * Only getConfig, for the unit label, and bandwidthControlChanged, for the change callback,
     * are called in this class.
     */
    public interface BandwidthControlListener {
	Config getConfig();
	boolean isLandscape();
	int getDisplayHeight();
	void bandwidthControlChanged(BandwidthControl bc);
    }

    /**
     * Formats every displayed number with exactly one fractional digit, using the default locale's
     * separators.
     */
    final NumberFormat nf;
    /**
     * True when rates are shown in bytes per second, so bitsPerSecondToText divides by 8; set once
     * while the unit label is built.
     */
    boolean bytes;

    public static final int WIDTH_TEXT = 110;
    public static final int WIDTH_SPACE = 10;
    public static final int OFFSET_TEXT = 20;
    final boolean landscape;

    RelativeLayout outmostView;
    ProgressBar pb;
    SeekBar sb;
    TextView tv_max, tv_current, tv_unit;
    BandwidthDiagramView bdv;

    /**
     * Held weakly so this control does not keep its listener alive; each use checks for null and
     * skips the work once it has been collected.
     */
    WeakReference<BandwidthControlListener> wBCL;

    int desiredWidth;
    final boolean isUplink;

    /**
     * All in bits per second; a desirable value of 0 means no limit while the maximum is
     * MAX_BANDWIDTH.
     */
    volatile int currentBandwidth, desirableBandwidth, maximumBandwidth;
    static final int MIN_BANDWIDTH = 1024; // 1kbps at least
    static final int MAX_BANDWIDTH = 4*1024*1024; // 4mbps
    /**
     * LOG_OFFS flattens the low end of the logarithmic scale and LOG_FACT sets its resolution, so
     * the seek bar runs from 0 at MIN_BANDWIDTH to about 535000 at MAX_BANDWIDTH.
     */
    static final double LOG_OFFS = 20000.0;
    static final double LOG_FACT = 100000.0;
    static final int NOTIFICATION_DELAY = 1000; // ms
    TimeOuter to_notify;

    public BandwidthControl(
		    Activity a,
		    BandwidthControlListener bcl,
		    boolean uplink,
		    int desiredwidth){
	this(a, bcl, uplink, desiredwidth, false);
    }
    
    public BandwidthControl(
		    Activity a,
		    BandwidthControlListener bcl,
		    boolean uplink,
		    int desiredwidth,
		    boolean landscape){
	this(a, bcl, uplink, desiredwidth, null, landscape);
    }

    public BandwidthControl(
		    Activity a,
		    BandwidthControlListener bcl,
		    boolean uplink,
		    int desiredwidth,
		    Iterator<Integer> currentbps,
		    boolean landscape){
	wBCL = new WeakReference<BandwidthControlListener>(bcl);
	isUplink = uplink;
	desiredWidth = desiredwidth;
	this.landscape = landscape;

	to_notify = TimeOuterFactory.create("BandwidthControl notify");
	to_notify.init(this);

	nf = NumberFormat.getInstance();
	nf.setMaximumFractionDigits(1);
	nf.setMinimumFractionDigits(1);

	setUpViews(a, currentbps);
    }

    /**
     * Views are placed only by RelativeLayout rules against earlier ids, so each view gets a
     * generated id before later views refer to it. Portrait stacks the bars below the diagram and
     * the labels upward from the seek bar's bottom; landscape puts vertical bars right of the
     * diagram and the labels in a row above them.
     */
    void setUpViews(Activity activity, Iterator<Integer> currentbps) {
	BandwidthControlListener bcl = wBCL.get();
	// Without the listener there is no config for the unit label, so no view is built.
	if (bcl == null) return;
	
	RelativeLayout.LayoutParams rlp;
	outmostView = new RelativeLayout(activity);
	outmostView.setId(ViewIdGenerator.generate());

	TextView tv = new TextView(activity);
	tv.setTextAppearance(activity, R.style.PlateTitleTextStyle);
	tv.setGravity(Gravity.CENTER_HORIZONTAL);
	tv.setText(Xlate.get(isUplink ? "BP_UPLINK" : "BP_DOWNLINK"));
	tv.setId(ViewIdGenerator.generate());
	rlp = new RelativeLayout.LayoutParams(
	    LayoutParams.WRAP_CONTENT, 
	    LayoutParams.WRAP_CONTENT);
	outmostView.addView(tv, rlp);

	bdv = new BandwidthDiagramView(activity, landscape, currentbps);
	bdv.setMaximumValue(MAX_BANDWIDTH);
	bdv.setId(ViewIdGenerator.generate());
	rlp = new RelativeLayout.LayoutParams(
	    LayoutParams.MATCH_PARENT, 
	    LayoutParams.MATCH_PARENT);
	rlp.addRule(RelativeLayout.BELOW, tv.getId());
	rlp.setMargins(2,2,2,2);
	outmostView.addView(bdv, rlp);

	if (!landscape) {
	    pb = new ProgressBar(
		activity, null, 
		android.R.attr.progressBarStyleHorizontal);
	} else {
	    pb = new VerticalProgressBar(
		activity, null, 
		android.R.attr.progressBarStyleHorizontal);
	}
	pb.setId(ViewIdGenerator.generate());
	rlp = new RelativeLayout.LayoutParams(
	    LayoutParams.WRAP_CONTENT, 
	    LayoutParams.WRAP_CONTENT);
	if (!landscape) {
	    rlp.addRule(RelativeLayout.BELOW, bdv.getId());
	    rlp.addRule(RelativeLayout.ALIGN_LEFT, bdv.getId());
	    rlp.addRule(RelativeLayout.ALIGN_RIGHT, bdv.getId());
	} else {
	    rlp.addRule(RelativeLayout.RIGHT_OF, bdv.getId());
	    rlp.addRule(RelativeLayout.ALIGN_TOP, bdv.getId());
	    rlp.addRule(RelativeLayout.ALIGN_BOTTOM, bdv.getId());
	}
	outmostView.addView(pb, rlp);

	if (!landscape) {
	    sb = new SeekBar(activity);
	} else {
	    sb = new VerticalSeekBar(activity);
	}
	sb.setId(ViewIdGenerator.generate());
	rlp = new RelativeLayout.LayoutParams(
	    LayoutParams.WRAP_CONTENT, 
	    LayoutParams.WRAP_CONTENT);
	if (!landscape) {
	    rlp.addRule(RelativeLayout.BELOW, pb.getId());
	    rlp.addRule(RelativeLayout.ALIGN_LEFT, pb.getId());
	    rlp.addRule(RelativeLayout.ALIGN_RIGHT, pb.getId());
	} else {
	    rlp.addRule(RelativeLayout.RIGHT_OF, pb.getId());
	    rlp.addRule(RelativeLayout.ALIGN_TOP, pb.getId());
	    rlp.addRule(RelativeLayout.ALIGN_BOTTOM, pb.getId());
	}
	outmostView.addView(sb, rlp);
	sb.setOnSeekBarChangeListener(this);

	// Spacer of WIDTH_TEXT by OFFSET_TEXT that sets the width of the portrait label column and
	// lifts it off the seek bar's bottom edge.
	View space1 = new Space(activity);
	space1.setId(ViewIdGenerator.generate());
	rlp = new RelativeLayout.LayoutParams(
	    WIDTH_TEXT, OFFSET_TEXT);
	rlp.addRule(RelativeLayout.RIGHT_OF, bdv.getId());
	rlp.addRule(RelativeLayout.RIGHT_OF, sb.getId());
	rlp.addRule(RelativeLayout.ALIGN_BOTTOM, sb.getId());
	outmostView.addView(space1, rlp);

	tv_max = new TextView(activity);
	tv_max.setTextAppearance(activity, R.style.PlateTextStyle);
	tv_max.setText("");
	tv_max.setId(ViewIdGenerator.generate());
	tv_max.setSingleLine();
	if (!landscape) {
	    tv_max.setGravity(Gravity.RIGHT);
	} else {
	    tv_max.setGravity(Gravity.RIGHT | Gravity.FILL_VERTICAL);
	}
	rlp = new RelativeLayout.LayoutParams(
	    LayoutParams.WRAP_CONTENT, 
	    LayoutParams.WRAP_CONTENT);
	if (!landscape) {
	    rlp.addRule(RelativeLayout.ABOVE, space1.getId());
	    rlp.addRule(RelativeLayout.RIGHT_OF, bdv.getId());
	    rlp.addRule(RelativeLayout.RIGHT_OF, sb.getId());
	    rlp.addRule(RelativeLayout.ALIGN_LEFT, space1.getId());
	    rlp.addRule(RelativeLayout.ALIGN_RIGHT, space1.getId());
	} else {
	    rlp.addRule(RelativeLayout.ALIGN_RIGHT, sb.getId());
	    rlp.addRule(RelativeLayout.ABOVE, sb.getId());
	    rlp.addRule(RelativeLayout.ABOVE, bdv.getId());
	}
	outmostView.addView(tv_max, rlp);

	View space2 = null;
	// Landscape only: WIDTH_SPACE spacers separate the labels, which run right to left as limit,
	// unit, current rate.
	if (landscape) {
	    space2 = new Space(activity);
	    space2.setId(ViewIdGenerator.generate());
	    rlp = new RelativeLayout.LayoutParams(WIDTH_SPACE, 0);
	    rlp.addRule(RelativeLayout.LEFT_OF, tv_max.getId());
	    rlp.addRule(RelativeLayout.ALIGN_BOTTOM, tv_max.getId());
	    outmostView.addView(space2, rlp);
	}
	
	tv_unit = new TextView(activity);
	tv_unit.setTextAppearance(activity, R.style.PlateTextStyle);
	String bwu = bcl.getConfig().get(Config.BANDWIDTH_UNIT);
	String bwu_text;
	// A configured unit containing "yte", such as "bytes" or "Bytes", selects bytes; null or
	// anything else means bits.
	if (bwu != null && bwu.indexOf("yte") >= 0) {
	    bwu_text = Xlate.get("BWM_SHORT_bytes_per_second");
	    bytes = true;
	} else {
	    bwu_text = Xlate.get("BWM_SHORT_bits_per_second");
	    bytes = false;
	}
	tv_unit.setText(bwu_text);
	tv_unit.setId(ViewIdGenerator.generate());
	tv_unit.setSingleLine();
	tv_unit.setGravity(Gravity.RIGHT);
	rlp = new RelativeLayout.LayoutParams(
	    LayoutParams.WRAP_CONTENT, 
	    LayoutParams.WRAP_CONTENT);
	if (!landscape) {
	    rlp.addRule(RelativeLayout.ABOVE, tv_max.getId());
	    rlp.addRule(RelativeLayout.RIGHT_OF, bdv.getId());
	    rlp.addRule(RelativeLayout.ALIGN_RIGHT, tv_max.getId());
	    rlp.addRule(RelativeLayout.ALIGN_LEFT, tv_max.getId());
	} else {
	    rlp.addRule(RelativeLayout.LEFT_OF, space2.getId());
	    rlp.addRule(RelativeLayout.ALIGN_BOTTOM, space2.getId());
	}
	outmostView.addView(tv_unit, rlp);

	View space3 = null;
	if (landscape) {
	    space3 = new Space(activity);
	    space3.setId(ViewIdGenerator.generate());
	    rlp = new RelativeLayout.LayoutParams(WIDTH_SPACE, 0);
	    rlp.addRule(RelativeLayout.LEFT_OF, tv_unit.getId());
	    rlp.addRule(RelativeLayout.ALIGN_BOTTOM, tv_unit.getId());
	    outmostView.addView(space3, rlp);
	}
	
	tv_current = new TextView(activity);
	tv_current.setTextAppearance(activity, R.style.PlateTextStyle);
	tv_current.setText("");
	tv_current.setId(ViewIdGenerator.generate());
	tv_current.setSingleLine();
	tv_current.setGravity(Gravity.RIGHT);
	rlp = new RelativeLayout.LayoutParams(
	    LayoutParams.WRAP_CONTENT, 
	    LayoutParams.WRAP_CONTENT);
	if (!landscape) {
	    rlp.addRule(RelativeLayout.ABOVE, tv_unit.getId());
	    rlp.addRule(RelativeLayout.ALIGN_RIGHT, tv_unit.getId());
	    rlp.addRule(RelativeLayout.ALIGN_LEFT, tv_unit.getId());
	} else {
	    rlp.addRule(RelativeLayout.LEFT_OF, space3.getId());
	    rlp.addRule(RelativeLayout.ALIGN_BOTTOM, space3.getId());
	}
	outmostView.addView(tv_current, rlp);

	
	// Maximum first, since the other two clamp against it: with all fields still 0,
	// setMaximumBandwidth raises maximum and desirable to MAX_BANDWIDTH, and
	// setDesirableBandwidth(0) then shows the unlimited label. setCurrentBandwidth(0) also pushes
	// one 0 sample into the diagram.
	setMaximumBandwidth(0);
	setCurrentBandwidth(0);
	setDesirableBandwidth(0);
    }

    /**
     * The diagram appends the value as its newest sample on every call.
     */
    public void setCurrentBandwidth(int bits_per_second) {
	String bwtt = bitsPerSecondToText(bits_per_second);
	tv_current.setText(bwtt);
	currentBandwidth = bits_per_second;
	_setCurrentBandwidth();
	bdv.update(currentBandwidth);
    }

    void _setCurrentBandwidth() {
	int bwpp = bitsPerSecondToProgress(currentBandwidth);
	pb.setProgress(bwpp);
    }

    /**
     * 0 and anything above MAX_BANDWIDTH mean MAX_BANDWIDTH. A desired value sitting at the old
     * maximum follows it; the seek bar range is set before the desired value is re-applied, and
     * the progress bar range before the current value is redrawn, so neither position is clipped
     * by an old range.
     */
    public void setMaximumBandwidth(int bits_per_second) {
	if (bits_per_second == 0
		|| bits_per_second > MAX_BANDWIDTH) {
	    bits_per_second = MAX_BANDWIDTH;
	}
	if (desirableBandwidth == maximumBandwidth)
	    desirableBandwidth = bits_per_second;
	maximumBandwidth = bits_per_second;

	int bwsb = bitsPerSecondToSeekBarPosition(maximumBandwidth);
	sb.setMax(bwsb);
	setDesirableBandwidth(desirableBandwidth);

	int bwpb = bitsPerSecondToProgress(maximumBandwidth);
	pb.setMax(bwpb);
	bdv.setMaximumValue(maximumBandwidth);
	_setCurrentBandwidth();
	bdv.invalidate();
    }

    /**
     * 0 shows the unlimited label only while the maximum is MAX_BANDWIDTH; under a lower maximum 0
     * becomes that maximum, and positive values below MIN_BANDWIDTH are raised to it. Example:
     * with maximum 2000000, setDesirableBandwidth(0) stores 2000000 and shows its text.
     */
    public void setDesirableBandwidth(int bits_per_second) {
	String bwmt;

	if (bits_per_second == 0 
		&& maximumBandwidth >= MAX_BANDWIDTH) {
	    bwmt = Xlate.get("BWM_unlimited");
	} else {
	    if (bits_per_second == 0) {
		bits_per_second = maximumBandwidth;
	    } else if (bits_per_second < MIN_BANDWIDTH) {
		bits_per_second = MIN_BANDWIDTH;
	    }
	    bwmt = bitsPerSecondToText(bits_per_second);
	}
	desirableBandwidth = bits_per_second;
	tv_max.setText(bwmt);
	
	int bwsb = bitsPerSecondToSeekBarPosition(desirableBandwidth);
	// This setProgress reaches onProgressChanged with fromUser false, so it starts no
	// notification.
	sb.setProgress(bwsb);
    }

    public int getDesirableBandwidth() {
        return desirableBandwidth;
    }

    /**
     * Switches to k, then M, when the text grows past 5 and then 6 characters, dividing by 1024
     * each step. Example in bits and an English locale: 500 gives "500.0"; 2000000 gives
     * "2,000,000.0", then "1,953.1k", then "1.9M".
     */
    String bitsPerSecondToText(int bits_per_second) {
	float bwf = bits_per_second;

	if (bytes) {
	    bwf /= 8.0f;
	}
	String bwtt = nf.format(bwf);
	if (bwtt.length() > 5) {
	    bwtt = nf.format(bwf / 1024.0f) + "k";
	}
	if (bwtt.length() > 6) {
	    bwtt = nf.format(bwf / (1024.0f * 1024.0f)) + "M";
	}
	return bwtt;
    }

    /**
     * 0 or above MAX_BANDWIDTH take the current maximum; values are floored at MIN_BANDWIDTH and
     * shifted down by it, so MIN_BANDWIDTH maps to 0. Example: 21024 gives (ln 40000 - ln 20000) *
     * 100000, about 69314.
     */
    int bitsPerSecondToSeekBarPosition(int bits_per_second) {
	if (bits_per_second > MAX_BANDWIDTH || bits_per_second == 0) {
	    bits_per_second = maximumBandwidth;
	}
	int posi = (bits_per_second < MIN_BANDWIDTH) 
		? MIN_BANDWIDTH 
		: bits_per_second;
	posi -= MIN_BANDWIDTH;
	int out = (int)
		((Math.log(posi + LOG_OFFS) - Math.log(LOG_OFFS)) * LOG_FACT);
	return out < 0 ? 0 : out;
    }

    /**
     * Inverse of bitsPerSecondToSeekBarPosition: position 69314 gives back about 21024. Results
     * above 99% of the maximum return 0, which setDesirableBandwidth reads as no limit or as the
     * maximum.
     */
    int seekBarPositionToBitsPerSecond(int position) {
	int out = (int)
		(MIN_BANDWIDTH + LOG_OFFS
		    * Math.exp(position / LOG_FACT)
		    - LOG_OFFS);
	if (out < MIN_BANDWIDTH) out = MIN_BANDWIDTH;
	return (out > maximumBandwidth * 0.99) ? 0 : out;
    }

    /**
     * Same scale for the progress bar, but floored at 128 instead of MIN_BANDWIDTH so rates below
     * 1024 still move it; values above the maximum are clamped to it.
     */
    int bitsPerSecondToProgress(int bits_per_second) {
	if (bits_per_second > maximumBandwidth) {
	    bits_per_second = maximumBandwidth;
	}
	int posi = (bits_per_second < 128) 
		? 128 
		: bits_per_second;
	posi -= 128;
	int out = (int) ((Math.log(posi + LOG_OFFS) - Math.log(LOG_OFFS)) * LOG_FACT);
	return out < 0 ? 0 : out;
    }

    ViewGroup getViewGroup() {
	return outmostView;
    }
    
    @Override
    public void onProgressChanged(SeekBar seekbar, int position, boolean fromUser) {
	// Skips changes made through setProgress in code, so only drags by the user notify the
	// listener.
	if (!fromUser) return;
	if (seekbar == sb) {
	    setDesirableBandwidth(seekBarPositionToBitsPerSecond(position));
	}
	
	// Each user move hands the delay to to_notify again; the listener is told only from timeout.
	to_notify.pushback(NOTIFICATION_DELAY);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekbar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekbar) {
    }
    
    @Override
    public void timeout(TimeOuter timeouter) {
	if (timeouter == to_notify) {
	    BandwidthControlListener bcl = wBCL.get();
	    if (bcl != null) bcl.bandwidthControlChanged(this);
	} 
    }
}
