/*
 * Shows the acceptable use policy as a dialog with no title, a scrollable HTML text and a single
 * accept button. Each constructor builds the whole view once through makeAbout. The text comes
 * from an asset under the "aup" folder, and the asset's name is looked up through Xlate.
 * readResource turns a failed read into null, and makeAbout then shows a fixed fallback message
 * instead.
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

import de.priritor.emsc.EMS;
import de.priritor.emsc.Tweaks;
import de.priritor.emsc.lang.Xlate;

import java.io.IOException;

public class AcceptableUsePolicy extends Dialog {
	
	/**
	 * Set only by the StatusActivity constructor and stays null when the plain Context constructor
	 * is used.
	 */
	StatusActivity statusActivity;

	public AcceptableUsePolicy(StatusActivity context) {
		super(context);
		this.statusActivity = context;
		// requestWindowFeature must run before setContentView, because the platform rejects window
		// features once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(makeAbout(context));
		// With cancelling off, the back key does not close the dialog, so the accept button is the
		// only way out.
		setCancelable(false);
	}

	public AcceptableUsePolicy(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(makeAbout(context));
		setCancelable(false);
	}

	/**
	 * A resource name r is read from the asset path "aup/" + r.
	 */
	final static String assetsPath = "aup";
	
	String readResource(String resource) {
		try {
			return EMS.getInstance().readAssetText(Tweaks.class, assetsPath + "/" + resource);
		} catch (IOException e) {
			// Callers get null for any unreadable asset and must handle it.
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
	
		String resource = readResource(Xlate.get("AUP_RESOURCE"));
		if(resource == null)
			resource = "Oops! Looks like I am missing a resource.";
		
		TextView tv = new TextView(context);
		// Html.fromHtml turns the asset's markup into styled text, while the fallback message is
		// shown as it is.
		tv.setText(Html.fromHtml(resource));

		// Layout margins are raw pixels, not density-independent units.
		LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams1.rightMargin = 10;
        layoutParams1.leftMargin = 10;
        layoutParams1.bottomMargin = 10;
        layoutParams1.topMargin = 10;
		
		vlayout.addView(tv, layoutParams1);
		
		
		LinearLayout hlayout = new LinearLayout(context);
		
		vlayout.addView(hlayout,  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		Button mButton = new Button(context);
		mButton.setText(Xlate.get("AUP_ACCEPT"));
		mButton.setOnClickListener(new Button.OnClickListener() {
		     
			public void onClick(View v) {
				cancel();
			}
		});
		
		hlayout.addView(mButton);
		
		// The ScrollView is the root, so text longer than the screen can scroll above the button
		// row.
		return sv;
	}

}
