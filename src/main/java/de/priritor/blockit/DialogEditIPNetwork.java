/*
 * Shows a dialog for entering an IP address, a network with prefix length, or a list URL, plus an
 * optional description. The result goes to the Listener as an IPNetwork. After construction with a
 * header and optional preset, setListener and show(context) must be called. OK joins the two
 * fields into one record string and parses it with IPNetwork.fromString. The List button opens a
 * DialogChooseList over IPBlacklist.lists_net, and its choice comes back through dcl_setList into
 * the same fields. Without a listener, OK does nothing and the dialog stays open, while Cancel
 * still closes it.
 */
package de.priritor.blockit;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import de.priritor.emsc.lang.Xlate;

/**
 * Acts as the chooser's listener, so a picked list lands in this dialog's fields.
 */
public class DialogEditIPNetwork implements DialogChooseList.Listener {

  // ####=#############################=#### //
  // ### Dialog for entering IP Networks ### //
  // ####=#############################=#### //

  public interface Listener {
    /**
     * Only receives a value that IPNetwork.fromString accepted; malformed input never reaches it.
     */
    void click_OK(IPNetwork ipnet);
    void click_Cancel();
  }

  Dialog     dialog;
  EditText   et_value, et_title;
  Button     ok, list, cancel;

  CharSequence   header;
  Listener       listener;
  /**
   * Null means a new entry with empty fields; otherwise the fields start from this network's url,
   * or its address and prefix, and its title.
   */
  IPNetwork           preset;

  static final int  COLOR_ENABLED      = 0xff000000;
  static final int  COLOR_DISABLED     = 0xff888888;

  public DialogEditIPNetwork(CharSequence header, IPNetwork preset) {
    this.header = header;
    this.preset = preset;
  }

  public void show(Context context) {
    dialog = new Dialog(context);
    dialog.setTitle(header);

    final LinearLayout ll = new LinearLayout(context);
    ll.setOrientation(LinearLayout.VERTICAL);

    // ok must exist before the TextWatcher and the preset text are set, because both call
    // enable/disableOKButton, which touch ok.
    ok = new Button(context);
    et_value = new EditText(context);
    et_value.setHint(Xlate.get("BLOCKIT_hint_ip_network_or_url_of_list"));

    et_value.setSingleLine();
    et_value.requestFocus();
    // The text class is given together with the URI variation, which matters for typed URLs.
    et_value.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);

    TextWatcher tw = new TextWatcher() {
      public void afterTextChanged(Editable s) {}
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      // Keeps OK usable only while the value field is non-empty; clearing the field disables it
      // again.
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s.length() == 0)
          disableOKButton();
        else
          enableOKButton();
      }
    };
    et_value.addTextChangedListener(tw);
    if (preset != null) {
      if (preset.url != null) {
        et_value.setText(preset.url);
      } else {
        String str = preset.ia.getHostAddress();
        if (preset.vlsm > 0) str += "/" + preset.vlsm;
        et_value.setText(str);
      }
      enableOKButton();
    } else
      disableOKButton();
    ll.addView(et_value);

    et_title  = new EditText(context);
    et_title.setHint(Xlate.get("BLOCKIT_hint_description_or_leave_empty"));
    et_title.setSingleLine();
    if (preset != null)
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
    // Asks for the soft keyboard to stay visible, so the focused value field can be typed into at
    // once.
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

  void  click_OK() {
    if (listener != null) {
      String value = et_value.getText().toString();
      if (!value.startsWith("URL:") && value.contains("://")) value = "URL:" + value;
      String title = et_title.getText().toString();
      if (title != null && !"".equals(title)) value += "\t" + title;
      IPNetwork  ipnet = IPNetwork.fromString(value);
      if (ipnet == null) {
        Log.e("DialogEditIPNetwork", "malformed record string: " + value);
        Toast.makeText(dialog.getContext(),
                       Xlate.get("BLOCKIT_error_neither_ip_nor_net_nor_url"),
                       Toast.LENGTH_LONG).show();
      } else {
        listener.click_OK(ipnet);
        dialog.dismiss();
      }
    }
  }

  /**
   * Closes the dialog even when no listener is set.
   */
  void click_Cancel() {
    if (listener != null) listener.click_Cancel();
    dialog.dismiss();
  }

  void click_List() {
    DialogChooseList dcl = new DialogChooseList(dialog.getContext(), this, IPBlacklist.lists_net);
    dcl.show();
  }

  @Override
  public void dcl_setList(ListItem l) {
    et_value.setText("URL:"+l.url);
    et_title.setText(l.title);
    // Requests a redraw of both fields after their text has been replaced.
    et_value.postInvalidate();
    et_title.postInvalidate();
  }

  public void setListener(Listener l) { this.listener = l; }
}

// vim:set ts=2 et:
