/*
 * Binds one config value of type E to a single-line text field, optionally with a drop-down of
 * suggested values. The field's input type and parsing follow the value's class, which the
 * type-check methods read once from configItem.getType() and cache. Each edit goes
 * afterTextChanged, then storeChanges, then inputOK. Text failing the length, range or IP checks
 * is colored as bad and not stored, empty text clears the stored value, and anything else is
 * parsed and written to ba.ems.newConfig only if it differs from the stored value. Picking a
 * suggestion replaces the text, which then runs through the same path.
 */
package de.priritor.yf_android.config.items;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import de.priritor.Log;
import de.priritor.emsc.Config;
import de.priritor.yf_android.R;
import de.priritor.yf_android.config.BaseActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditTextItem <E extends Comparable<? super E>> extends ThreeColumnItem  implements TextWatcher {

	/**
	 * Checks only the dotted four-group shape; isValidIPv4Address checks the octet ranges
	 * afterwards.
	 */
	static final Pattern p_IPv4 = Pattern.compile("^(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)$");
	/**
	 * Used only by isValidIPv6Address, matched case-insensitively against the whole input.
	 */
	static final Pattern p_IPv6 = Pattern.compile("^([\\dA-F]{1,4}:|((?=.*(::))(?!.*\\3.+\\3))\\3?)([\\dA-F]{1,4}(\\3|:\\b)|\\2){5}(([\\dA-F]{1,4}(\\3|:\\b|$)|\\2){2}|(((2[0-4]|1\\d|[1-9])?\\d|25[0-5])\\.?\\b){4})\\z", Pattern.CASE_INSENSITIVE);

	protected final Config.ValueDef<E> configItem;
	protected final Collection<E> suggestions;
	/**
	 * Inclusive bounds used for numeric items, where null means no bound. inputOK casts them to
	 * the item's own number class, so they must be of that class.
	 */
	protected E minValue;
	protected E maxValue;
	protected E defaultValue;
	/**
	 * Length limits in characters. The default 0, or any negative value, disables the check.
	 */
	protected int maxLength;
	protected int minLength;
	public final ImageButton ib;
	public final EditText et;
	/**
	 * Non-null only while the suggestion menu is open; the drop-down button toggles it.
	 */
	protected PopupMenu pm;

	protected final ArrayList<ThreeColumnItem> dependingItems = new ArrayList<>();
	/**
	 * Lazily filled type flags, where null means the flag is not yet computed.
	 */
	private Boolean cacheFractionalItem;
	private Boolean cacheNumericItem;
	private Boolean cacheDoubleItem;
	private Boolean cacheFloatItem;
	private Boolean cacheLongItem;
	private Boolean cacheIntegerItem;

	/**
	 * Set by setInputTypeIPAddress; it makes inputOK accept only IPv4 or IPv6 addresses.
	 */
	private boolean check_IP;

	static final boolean ENFORCE_SINGLE_LINE = true;

	public EditTextItem(final BaseActivity ba,  final Config.ValueDef<E> cfg, final String title, final String description) {
		this(ba, cfg, title, description, null);
	}
	public EditTextItem(final BaseActivity ba,  final Config.ValueDef<E> cfg, final String title, final String description, final Collection<E> suggestions) {
		this(ba, cfg, title, description, suggestions, null, null);
	}

	public EditTextItem(final BaseActivity ba,  final Config.ValueDef<E> cfg, final String title, final String description, final Collection<E> suggestions, final E minValue, final E maxValue) {
		this(ba, cfg, title, description, suggestions, minValue, maxValue, null);
	}
	public EditTextItem(final BaseActivity ba,  final Config.ValueDef<E> cfg, final String title, final String description, final Collection<E> suggestions, final E minValue, final E maxValue, final E defaultValue) {
		super(ba, title, description, minValue, maxValue, defaultValue);

		this.configItem = cfg;
		this.suggestions = suggestions;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.defaultValue = defaultValue;

		LinearLayout ll = (LinearLayout) ba.getLayoutInflater().inflate(R.layout.template_edittextitem, null);
		controlView = ll;
		et = (EditText)ll.findViewById(R.id.edittext);
		if (ENFORCE_SINGLE_LINE) {
			et.setMaxLines(1);
			et.setInputType(et.getInputType() & ~InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			et.setInputType(et.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		}
		// configItem must already be assigned here, because the type checks read its class.
		// Numeric items switch to a number keyboard while keeping flag bits such as
		// NO_SUGGESTIONS, and fractional ones also allow a decimal point.
		if (isNumericItem()) {
			et.setInputType((et.getInputType() & ~(InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION)) | InputType.TYPE_CLASS_NUMBER);
			if (isFractionalItem()) {
				et.setInputType(et.getInputType() | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			}
		}
		// The stored value is shown before the text watcher is attached, so filling the field does
		// not trigger a store.
		Comparable store = ba.ems.newConfig.get(cfg);
		if (store != null) {
			et.setText(store.toString());
		}
		et.addTextChangedListener(this);
		if (suggestions != null) {
			ib = (ImageButton)ll.findViewById(R.id.imagebutton);
			ib.setImageResource(R.drawable.dropdown_button);
			ib.setVisibility(View.VISIBLE);
			ib.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dropDownButtonClicked();
				}
			});
		} else {
			ib = null;
		}
		// The default is only shown as a hint and is never written to the config.
		if (defaultValue != null) {
			et.setHint(defaultValue.toString());
		}
	}

	/**
	 * Like the other setters here, returns this so calls can be chained after the constructor.
	 */
	public EditTextItem<E> setMaximumLength(final int l) {
		this.maxLength = l;
		return this;
	}

	public EditTextItem<E> setMinimumLength(final int l) {
		this.minLength = l;
		return this;
	}

	public EditTextItem<E> setMinimumWidth(final int maxWidth) {
		et.setMinimumWidth(maxWidth);
		return this;
	}

	public EditTextItem<E> setMaximumValue(final E e) {
		this.maxValue = e;
		return this;
	}

	public EditTextItem<E> setMinimumValue(final E e) {
		this.minValue = e;
		return this;
	}

	public EditTextItem<E> setMaxEms(final int l) {
		et.setMaxEms(l);
		return this;
	}

	public EditTextItem<E> setMinEms(final int l) {
		et.setMinEms(l);
		return this;
	}

	/**
	 * Replaces the whole input type, including any numeric class set in the constructor, and turns
	 * on address checking.
	 */
	public void setInputTypeIPAddress() {
		setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		check_IP = true;
	}

	public int getInputType() {
		return et.getInputType();
	}

	public void setInputType(final int i) {
		et.setInputType(i);
	}

	/**
	 * Goes through the same validation and store path as typed input; def must not be null.
	 */
	public void setValue(final E def) {
		et.setText(def.toString());
		storeChanges();
	}

	@Override
	public void beforeTextChanged(final CharSequence s, final int start,
			final int count, final int after) {
		// ignore
	}

	@Override
	public void onTextChanged(final CharSequence s, final int start,
			final int before, final int count) {
		// ignore

	}

	@Override
	public void afterTextChanged(final Editable input) {
		storeChanges();
	}

	/**
	 * @return whether the user input may be stored (i.e. matched against restrictions)
	 */
	protected boolean inputOK() {
		String input = et.getText().toString();
		int length = input.length();
		// Example: with maxLength 5, "123456" fails, and with minLength 0 any length passes.
		if ((maxLength > 0) && (length > maxLength )) {
			return false;
		}
		if ((minLength > 0) && (length < minLength)) {
			return false;
		}
		// Numeric text must parse as the item's own class and lie within the inclusive bounds. For
		// example, an Integer item with bounds 1 and 100 rejects "0", "101" and "1.5".
		if (isNumericItem()) {
			if ("".equals(input)) { // giving an empty string is always allowed
				return true;
			}
			if (isDoubleItem()) {
				double value;
				try {
					value = Double.parseDouble(input);
				} catch (NumberFormatException e1) {
					return false;
				}
				if ((minValue != null) && (value < (Double)minValue)) {
					return false;
				}
				if ((maxValue != null) && (value > (Double)maxValue)) {
					return false;
				}
			} else if (isFloatItem()) {
				float value;
				try {
					value = Float.parseFloat(input);
				} catch (NumberFormatException e1) {
					return false;
				}
				if ((minValue != null) && (value < (Float)minValue)) {
					return false;
				}
				if ((maxValue != null) && (value > (Float)maxValue)) {
					return false;
				}
			} else if (isLongItem()) {
				long value;
				try {
					value = Long.parseLong(input);
				} catch (NumberFormatException e1) {
					return false;
				}
				if ((minValue != null) && (value < (Long)minValue)) {
					return false;
				}
				if ((maxValue != null) && (value > (Long)maxValue)) {
					return false;
				}
			} else if (isIntegerItem()) {
				int value;
				try {
					value = Integer.parseInt(input);
				} catch (NumberFormatException e) {
					return false;
				}
				if ((minValue != null) && (value < (Integer)minValue)) {
					return false;
				}
				if ((maxValue != null) && (value > (Integer)maxValue)) {
					return false;
				}
			}
		}
		// Address checking runs after the numeric checks and alone decides the result.
		if (check_IP) {
			if (isValidIPv4Address(input)) {
				return true;
			} else if (isValidIPv6Address(input)) {
				return true;
			} else {
				return false;
			}

		}
		// Without address checking, a non-numeric item only has to pass the length limits.
		return true;
	}

	boolean isValidIPv4Address(final String input) {
		// check for general IP address pattern
		Matcher m1 = p_IPv4.matcher(input);
		if (! m1.matches()) {
			return false;
		}
		// check that each of four octets is in range 0..255 and the first one is below 224
		for (int i=1; i <= 4; i++) {
			try {
				int octetVal = Integer.parseInt(m1.group(i));
				if ((octetVal < 0) || (octetVal > 255) || (1==i && octetVal >= 0xe0)) {
					return false;
				}
			} catch (NumberFormatException e) {
				// A digit group too long for an int ends up here and counts as invalid.
				return false;
			}
		}
		return true;
	}

	boolean isValidIPv6Address(final String input) {
		Matcher m1 = p_IPv6.matcher(input);
		return m1.matches();
	}

	/**
	 * True for Double, Float, Long and Integer items. Every other type, including String, is
	 * handled as plain text.
	 */
	protected boolean isNumericItem() {
		if (null == cacheNumericItem) {
			cacheNumericItem = isFractionalItem() || isLongItem() || isIntegerItem();
		}
		return cacheNumericItem.booleanValue();
	}

	protected boolean isFractionalItem() {
		if (null == cacheFractionalItem) {
			cacheFractionalItem = isDoubleItem() || isFloatItem();
		}
		return cacheFractionalItem.booleanValue();
	}

	/**
	 * Like the other type checks, this calls configItem.getType() once and reuses the cached flag
	 * afterwards.
	 */
	protected boolean isFloatItem() {
		if (null == cacheFloatItem) {
			if (Float.class.isAssignableFrom(configItem.getType())) {
				cacheFloatItem = Boolean.TRUE;
			} else {
				cacheFloatItem = Boolean.FALSE;
			}
		}
		return cacheFloatItem.booleanValue();
	}

	protected boolean isDoubleItem() {
		if (null == cacheDoubleItem) {
			if (Double.class.isAssignableFrom(configItem.getType())) {
				cacheDoubleItem = Boolean.TRUE;
			} else {
				cacheDoubleItem = Boolean.FALSE;
			}
		}
		return cacheDoubleItem.booleanValue();
	}

	protected boolean isLongItem() {
		if (null == cacheLongItem) {
			if (Long.class.isAssignableFrom(configItem.getType())) {
				cacheLongItem = Boolean.TRUE;
			} else {
				cacheLongItem = Boolean.FALSE;
			}
		}
		return cacheLongItem.booleanValue();
	}

	protected boolean isIntegerItem() {
		if (null == cacheIntegerItem) {
			if (Integer.class.isAssignableFrom(configItem.getType())) {
				cacheIntegerItem = Boolean.TRUE;
			} else {
				cacheIntegerItem = Boolean.FALSE;
			}
		}
		return cacheIntegerItem.booleanValue();
	}

	protected void storeChanges() {
		// Invalid text only changes the color; the previously stored value stays in the config.
		if (! inputOK()) {
			markAsBad(true);
			return;
		} else {
			markAsBad(false);
		}

		Comparable old = ba.ems.newConfig.get(configItem);
		final String input = et.getText().toString();
		// Empty text means unset. The value is cleared only if something is stored, so repeated
		// empty edits cause no writes.
		if ("".equals(input)) {
			if (old != null) {
				//(re)set to null
				ba.ems.newConfig.set(configItem, null);
			}
			return;
		}

		Object newObj;
		try {
			// Parsing follows the same type order as inputOK, and a non-numeric item stores the
			// raw string.
			if (isDoubleItem()) {
				newObj = Double.parseDouble(input);
			} else if (isFloatItem()) {
				newObj = Float.parseFloat(input);
			} else if (isLongItem()) {
				newObj = Long.parseLong(input);
			} else if (isIntegerItem()) {
				newObj = Integer.parseInt(input);
			} else {
				newObj = input;
			}

			// Writes only on a real change. For example, editing "1.0" to "1" leaves a stored
			// Double 1.0 untouched, because both parse to equal values.
			if (old == null || ! old.equals(newObj)) {
				ba.ems.newConfig.set(configItem, (E)newObj);
			}

		} catch (final NumberFormatException e) {
			// Parse and cast failures are logged rather than thrown, and the stored value stays as
			// it was.
			Log.getLog().error("NumberFormatException trying to store changes to config value "+configItem.getName()+" on input "+input);
		} catch (final ClassCastException e) {
			Log.getLog().error("ClassCastException trying to store changes to config value "+configItem.getName()+" on input "+input);
		}

	}

	/**
	 * Toggles the suggestion menu: a tap while it is open closes it, and each opening rebuilds it.
	 */
	void dropDownButtonClicked() {
		if (pm == null) {
			pm = new PopupMenu(ba, ib);

			final Menu m = pm.getMenu();
			final ArrayList<E> suggestionsOrdered = new ArrayList<>(suggestions);
			if (!(suggestions instanceof List<?>)) { 	// we did not use a Collection with own sort order ...
				Collections.sort(suggestionsOrdered); 	// ... => we may sort in this case
			}
			// items and suggestionsOrdered are kept index-aligned, which the click handler relies
			// on to map a menu item back to its value.
			final ArrayList<MenuItem> items = new ArrayList<>(suggestionsOrdered.size());
			int itemId = 0;
			for (E e: suggestionsOrdered) {
				// Ids and order run 0, 1, 2 and so on, matching the positions in
				// suggestionsOrdered.
				MenuItem mi = m.add(0, itemId, itemId, e.toString());
				items.add(mi);
				itemId++;
			}
			// This id is reserved for the single extra entry the click handler may append.
			final int nextItemId = itemId;
			pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// The current text is parsed as the item's type. Text that does not parse
					// leaves value null, so no extra entry is added.
					String input = et.getText().toString();
					if (!"".equals(input)) {

						Object value = null;
						NumberFormatException error = null;
						if (isIntegerItem()) {
							try {
								value = Integer.valueOf(input);
							} catch (NumberFormatException e) {
								error = e;
							}
						} else if (isLongItem()) {
							try {
								value = Long.valueOf(input);
							} catch (NumberFormatException e) {
								error = e;
							}
						} else if (isFloatItem()) {
							try {
								value = Float.valueOf(input);
							} catch (NumberFormatException e) {
								error = e;
							}
						} else if (isDoubleItem()) {
							try {
								value = Double.valueOf(input);
							} catch (NumberFormatException e) {
								error = e;
							}
						} else {
							// non-numeric item: use the text as is
							value = et.getText().toString();
						}
						// add the current input as an extra entry if it is valid and not yet suggested
						if (value != null) {
							if (!suggestions.contains(value)) {
								suggestionsOrdered.add((E) value);
								items.add(m.add(Menu.CATEGORY_SECONDARY, nextItemId, nextItemId, input));
							}
						}
					}

					// The clicked item's position in items is also its value's position in
					// suggestionsOrdered. The chosen text then passes through the watcher and is
					// stored like typed input.
					int idx = items.indexOf(item);
					E selected = suggestionsOrdered.get(idx);
					et.setText(selected.toString());
					pm.dismiss();
					// Clearing pm makes the next button tap build a fresh menu.
					pm = null;
					return true;
				}
			});
			pm.setOnDismissListener(new PopupMenu.OnDismissListener() {
				@Override
				public void onDismiss(PopupMenu menu) {
					// Clears pm only if this is still the current menu, so dismissing an older
					// menu does not drop a newer one.
					if (pm == menu) {
						pm = null;
					}
				}
			});
			pm.show();
		} else {
			pm.dismiss();
			pm = null;
		}
	}

	/**
	 * Shows invalid input in the bad text color and valid input in the normal one; the text itself
	 * is left unchanged.
	 */
	void markAsBad(final boolean isBad) {
		int color;
		if (isBad) {
			color = R.color.text_color_bad;
		} else {
			color = R.color.text_color;
		}
		int colInt = ba.getResources().getColor(color);
		et.setTextColor(colInt);
	}
}
