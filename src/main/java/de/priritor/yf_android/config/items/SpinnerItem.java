package de.priritor.yf_android.config.items;

import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import de.priritor.emsc.Config;
import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_android.R;
import de.priritor.yf_android.config.BaseActivity;

import java.util.List;

/**
 * A drop-down choice for one config value: caption i shows option i, and the option "none" stands
 * for no value. The config is written only on a real change.
 */
public class SpinnerItem<E> extends ThreeColumnItem implements AdapterView.OnItemSelectedListener {

	final Config.ValueDef<E> def;
	final List<E> options;
	/**
	 * Key of a notice shown when the user changes the value, or null.
	 */
	final String noticeKey;

	public SpinnerItem(final BaseActivity ba, final String title, final String unit, final Config.ValueDef<E> def, final List<E> options, final List<String> captions) {
		this(ba, title, unit, def, options, captions, null);
	}

	public SpinnerItem(final BaseActivity ba, final String title, final String unit, final Config.ValueDef<E> def, final List<E> options, final List<String> captions, final String noticeKey) {
		super(ba, title, unit);
		this.def = def;
		this.options = options;
		this.noticeKey = noticeKey;
		final Spinner spinner = (Spinner)ba.getLayoutInflater().inflate(R.layout.template_spinneritem, null, false);
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(ba, R.layout.template_spinneritemtext, captions);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// A value that is not set or not among the options selects the first entry.
		final int index = options.indexOf(ems.newConfig.get(def));
		spinner.setSelection(index < 0 ? 0 : index);
		// Set after the selection, though the spinner still reports it once laid out; that
		// report changes nothing, as the value is the stored one.
		spinner.setOnItemSelectedListener(this);
		controlView = spinner;
	}

	@Override
	public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
		E value = options.get(position);
		if ("none".equals(value))
			value = null;
		if (store(value) && noticeKey != null)
			Toast.makeText(ba, Html.fromHtml(Xlate.get(noticeKey)), Toast.LENGTH_LONG).show();
		updateDependingItems();
	}

	@Override
	public void onNothingSelected(final AdapterView<?> parent) {
		store(null);
		updateDependingItems();
	}

	/**
	 * Writes the value unless it is the stored one; tells whether it wrote.
	 */
	boolean store(final E value) {
		final E old = ems.newConfig.get(def);
		if (old == null ? value == null : old.equals(value))
			return false;
		ems.newConfig.set(def, value);
		return true;
	}
}
