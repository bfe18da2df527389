package de.priritor.yf_android.settings;

import android.widget.SeekBar;
import android.widget.TextView;

import de.priritor.emsc.Config;
import de.priritor.emsc.lang.Xlate;

/** connects a SeekBar to a numeric config value.
 *
 *
 * @param <E> numeric type of the config value
 */
public class ConfigSeekBarWatcher<E> implements ConfigWatcher, SeekBar.OnSeekBarChangeListener {

	/** what control are we controlling */
	final SeekBar sb;
	/** the config we control */
	final Config config;
	/** which parameter we control */
	final Config.ValueDef<E> def;
	/** smallest acceptable value */
	final E minValue;	
	/** largest acceptable value */
	final E maxValue;	
	/** larger values on the left */
	final boolean invert;
	/** the largest value in integers that maps to maxValue */
	final int sbmax;

	/** @param ld description of what the seekbar sets (may be null) */
	public ConfigSeekBarWatcher(final SeekBar sb, final Config config, final Config.ValueDef<E> def, E minValue, E maxValue, boolean invert, final TextView ld, final String labelText) {
		this.sb = sb;
		this.config = config;
		this.def = def;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.invert = invert;

		// Floating types map onto 10000 steps; an Integer range maps one step per unit, for
		// example 5..20 gives 15.
		if(minValue instanceof Float || minValue instanceof Double) {
			sbmax = 10000;
		} else if(minValue instanceof Integer) {
			sbmax = ((Integer)maxValue - (Integer)minValue);
		} else {
			throw new IllegalArgumentException("ConfigSeekBarWatcher can only work with numeric Config.ValueDefs (Float, Double, Integer)");
		}

		if(ld != null && labelText != null) {
			ld.setText(Xlate.get(labelText));
		}

		reloadConfig();
	}


	/** update the contents of the GUI element to match the config contents */
	@Override
	public void reloadConfig() {
		// update the contents of the GUI element to match the config contents
		if(sb == null) {
			return;
		}
		sb.setMax(sbmax);
		sb.setProgress(realToShown(config.get(def)));
	}

	/** convert an instance of real value type to a seekbar's integer units */
	int realToShown(E val) {
		// The value is converted to double, and a null config value cannot be converted.
		double x = ((Number)val).doubleValue();
		double min = ((Number)minValue).doubleValue();
		double max = ((Number)maxValue).doubleValue();

		if(x > max) {
			x = max;
		}
		if(x < min) {
			x = min;
		}
		// The position is the share of the range; for example 7.5 in 5..10 with 10000 steps gives
		// 5000.
		double pc = (x - min) / (max - min);
		int sbit = (int)(pc * (double)sbmax);

		if(invert) {
			// Inverted bars mirror the position, so larger values are on the left.
			sbit = sbmax - sbit;
		}

		return sbit;
	}

	/** convert seekbar's integer units to its represented value type
	 * @param sbit seekbar position: From 0 to sbmax
	 */
	@SuppressWarnings("unchecked")
	E shownToReal(int sbit) {
		// Out of range positions are clamped before the mirror so the result stays within min and
		// max.
		if(sbit < 0) {
			sbit = 0;
		}
		if(sbit > sbmax) {
			sbit = sbmax;
		}
		if(invert) {
			sbit = sbmax - sbit;
		}

		double min = ((Number)minValue).doubleValue();
		double max = ((Number)maxValue).doubleValue();

		double pc = (double)sbit / (double)sbmax;

		double val = min + pc * (max - min);
		// val will be <= maxValue.
		if(minValue instanceof Integer) {
			return (E)Integer.valueOf((int)Math.round(val));
		}
		if(minValue instanceof Float) {
			return (E)Float.valueOf((float)val);
		}
		return (E)Double.valueOf(val);
	}


	@Override
	public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
		if(sb != this.sb || !fromUser) {
			return;
		}
		// Only changes made by the user are written, not the one set by reloadConfig.
		config.set(def, shownToReal(progress));
	}

	@Override
	public void onStartTrackingTouch(SeekBar arg0) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar arg0) {
	}

}
