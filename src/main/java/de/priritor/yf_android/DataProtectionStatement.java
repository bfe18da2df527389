/*
 * Shows the data protection statement as a dialog with no title, a scrollable HTML text and one
 * accept button. The dialog's text comes from an asset under the "dps" folder, and the asset's
 * name is found through Xlate. When the asset is missing, a fixed message appears instead.
 * Accepting records consent in two places, a static flag on StatusActivity and the DPS_ACCEPTED
 * entry in EMS's newConfig, and then cancels the dialog.
 */
package de.priritor.yf_android;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.text.Html;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.priritor.emsc.Config;
import de.priritor.emsc.EMS;
import de.priritor.emsc.Tweaks;
import de.priritor.emsc.lang.Xlate;

import java.io.IOException;

public class DataProtectionStatement extends Dialog {
	
	/**
	 * Filled only when the dialog is built with a StatusActivity and stays null otherwise.
	 */
	StatusActivity statusActivity;

	public DataProtectionStatement(StatusActivity context) {
		super(context);
		this.statusActivity = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The window feature has to be requested before setContentView adds content, or the
		// platform throws.
		setContentView(makeAbout(context));
		// Because the dialog can't be cancelled, the back key can't close it and the accept button
		// is the only exit.
		setCancelable(false);
	}

	public DataProtectionStatement(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(makeAbout(context));
		setCancelable(false);
	}

	final static String assetsPath = "dps";
	
	String readResource(String resource) {
		try {
			// The asset read is "dps/" + resource, and an IOException gives null so makeAbout can
			// fall back.
			return EMS.getInstance().readAssetText(Tweaks.class, assetsPath + "/" + resource);
		} catch (IOException e) {
			return null;
		}
	}
	
	View makeAbout(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;
		
		LinearLayout vlayout = new LinearLayout(context);
		vlayout.setOrientation(LinearLayout.VERTICAL);
		
		ScrollView sv = new ScrollView(context);
		sv.addView(vlayout);
	
		// Empty layout at the top
		RelativeLayout rl = new RelativeLayout(context);
		vlayout.addView(rl);
	
		// The asset file name is itself a translated string, so each language can point at its own
		// HTML file.
		String resource = readResource(Xlate.get("DPS_RESOURCE"));
		if(resource == null)
			resource = "Oops! Looks like I am missing a resource.";
		
		TextView tv = new TextView(context);
		// The HTML markup is rendered as styled text, and the plain fallback string passes through
		// unchanged.
		tv.setText(Html.fromHtml(resource));

		LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams1.rightMargin = 10;
        layoutParams1.leftMargin = 10;
        layoutParams1.bottomMargin = 10;
        layoutParams1.topMargin = 10;
		
		vlayout.addView(tv, layoutParams1);
		
		
		LinearLayout hlayout = new LinearLayout(context);
		
		// A LinearLayout without an orientation is horizontal, so this row holds the button
		// beneath the text.
		vlayout.addView(hlayout,  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		Button mButton = new Button(context);
		mButton.setText(Xlate.get("DPS_ACCEPT"));
		mButton.setOnClickListener(new Button.OnClickListener() {
		     
			public void onClick(View v) {
				// Both the static flag and the config entry are set before cancel(), so code
				// reacting to the cancel already sees the statement as accepted.
				StatusActivity.dataProtectionStatementDialogAlreadyStarted = true;
				EMS.getInstance().newConfig.set(Config.DPS_ACCEPTED, true);
				cancel();
			}
		});
		
		hlayout.addView(mButton);
		
		return sv;
	}

}
