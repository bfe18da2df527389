/*
 * Shows a dialog for entering a blacklist record, either a host name or a list URL, with an
 * optional description, and passes the result as a BlacklistRecord to the Listener. It is used in
 * the same order: construct with a header and optional preset, call setListener, then
 * show(context). OK copies the field texts into a new record without parsing them, filling an
 * empty title with the value. The List button opens a DialogChooseList over Blacklist.lists_dns,
 * and dcl_setList writes the chosen list's url and title back into the fields.
 */
package de.priritor.blockit;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import de.priritor.emsc.lang.Xlate;

/**
 * Acts as the chooser's listener, so a picked DNS list fills this dialog's fields.
 */
public class DialogEditRecord implements DialogChooseList.Listener {

  // ####=##############=#### //
  // ### Edit a Record ### //
  // ####=##############=#### //

  public static interface Listener {
    void click_OK(Blacklist.BlacklistRecord r);
    void click_Cancel();
  }

  Dialog     dialog;
  EditText   et_value, et_title;
  Button     ok, list, cancel;

  CharSequence   header;
  Listener       listener;
  /**
   * Null starts an empty dialog; otherwise preset.value must be non-null, because the title check
   * calls preset.value.equals.
   */
  Blacklist.BlacklistRecord preset;

  static final int  COLOR_ENABLED      = 0xff000000;
  static final int  COLOR_DISABLED     = 0xff888888;

  public DialogEditRecord(CharSequence header, Blacklist.BlacklistRecord preset) {
    this.header = header;
    this.preset = preset;
  }

  public void show(Context context) {
    dialog = new Dialog(context);
    dialog.setTitle(header);

    final LinearLayout ll = new LinearLayout(context);
    ll.setOrientation(LinearLayout.VERTICAL);

    // Created before the watcher and the preset text, because both enable or disable it.
    ok = new Button(context);
    et_value = new EditText(context);
    et_value.setHint(Xlate.get("BLOCKIT_hint_fqdn_or_url_of_list"));

    et_value.setSingleLine();
    et_value.requestFocus();
    et_value.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);

    TextWatcher tw = new TextWatcher() {
      public void afterTextChanged(Editable s) {}
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s.length() == 0)
          disableOKButton();
        else
          enableOKButton();
      }
    };
    et_value.addTextChangedListener(tw);
    // A preset with an empty value leaves the field blank and OK disabled, just like a new record.
    if (preset != null && !"".equals(preset.value)) {
      et_value.setText(preset.value);
      enableOKButton();
    } else
      disableOKButton();
    ll.addView(et_value);

    et_title  = new EditText(context);
    et_title.setHint(Xlate.get("BLOCKIT_hint_description_or_leave_empty"));
    et_title.setSingleLine();
    // Works together with click_OK, which stores the value as the title when the title is empty.
    // For example, value "ads.host" with no title is saved with title "ads.host", and editing it
    // again shows an empty title field instead of a repeat of the value.
    if (preset != null && !preset.value.equals(preset.title)) // "quick and dirty": only show record name
                                                              // if it is different to fqdn
      et_title.setText(preset.title);
    ll.addView(et_title);

    LinearLayout hl = new LinearLayout(context);
    hl.setOrientation(LinearLayout.HORIZONTAL);

    ok.setText(Xlate.get("BLOCKIT_button_ok"));
    hl.addView(ok);
    ok.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) { click_OK(); }
    });

    list = new Button(context);
    list.setText(Xlate.get("BLOCKIT_button_list"));
    hl.addView(list);
    list.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) { click_List(); }
    });

    cancel = new Button(context);
    cancel.setText(Xlate.get("BLOCKIT_button_cancel"));
    hl.addView(cancel);
    cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) { click_Cancel(); }
    });

    ll.addView(hl);

    // - - - all done - - - /
    // install layout //

    dialog.setContentView(ll);
    dialog.show();
    // Keeps the soft keyboard up, so the focused value field can be typed into at once.
    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
  }

  void  enableOKButton() {
    ok.setEnabled(true);
    ok.setTextColor(COLOR_ENABLED);
  }

  void disableOKButton() {
    ok.setEnabled(false);
    ok.setTextColor(COLOR_DISABLED);
  }

  public Dialog getDialog() { return dialog; }
  public EditText getEditTextValue() { return et_value; }
  public EditText getEditTextTitle() { return et_title; }

  /**
   * Does no format check; the text is taken as typed, and OK is only enabled while the value field
   * is non-empty. With no listener, nothing happens and the dialog stays open.
   */
  void  click_OK() {
    if (listener != null) {
      Blacklist.BlacklistRecord record = new Blacklist.BlacklistRecord();
      record.value = et_value.getText().toString();
      record.title = et_title.getText().toString();
      if (record.title.equals(""))
        record.title = record.value;
      listener.click_OK(record);
      dialog.dismiss();
    }
  }

  void click_Cancel() {
    // Closes the dialog whether or not a listener is set.
    if (listener != null) listener.click_Cancel();
    dialog.dismiss();
  }

  void click_List() {
    // Offers the lists in Blacklist.lists_dns and passes this dialog as the receiver of the
    // choice.
    DialogChooseList dcl = new DialogChooseList(dialog.getContext(), this, Blacklist.lists_dns); 
    dcl.show();
  }

  @Override
  public void dcl_setList(ListItem l) {
    // The url is set as-is, with no "URL:" prefix, and click_OK likewise stores the value without
    // changing it.
    et_value.setText(l.url);
    et_title.setText(l.title);
    et_value.postInvalidate();
    et_title.postInvalidate();
  }

  public void setListener(Listener l) { this.listener = l; }
}

// vim:set ts=2 et:
