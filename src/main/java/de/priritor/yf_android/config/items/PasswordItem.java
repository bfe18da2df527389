package de.priritor.yf_android.config.items;

import android.text.InputType;

import de.priritor.emsc.Config;
import de.priritor.yf_android.config.BaseActivity;

/**
 * A text field whose input is hidden.
 */
public class PasswordItem<E extends Comparable<? super E>> extends EditTextItem<E> {

	public PasswordItem(final BaseActivity ba, final Config.ValueDef<E> cfg, final String title, final String unit) {
		super(ba, cfg, title, unit);
		et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	}
}
