/*
 * Builds a non-cancelable About dialog entirely in code. A splash image is scaled to the screen,
 * with title, version, tagline and URL text laid over it, and an HTML explanation and two buttons
 * sit below. The wizard button starts WizardActivity. The OK button sets StatusActivity's
 * aboutDialogAlreadyStarted flag and closes the dialog. Only when the dialog was built from a
 * StatusActivity does OK also call that activity's battery-optimization whitelist method.
 */
package de.priritor.yf_android;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.text.Html;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import de.priritor.Log;
import de.priritor.emsc.lang.Xlate;

public class About extends Dialog {
    /**
     * Stores the owner in sa so the OK handler can call back into it after closing.
     */
    public About(StatusActivity _owner) {
        super(_owner);
        sa = _owner;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(makeAbout(_owner));
        // With cancelable off, the back key does not close the dialog; the OK button's cancel()
        // call is the way out.
        setCancelable(false);
    }

    /**
     * Leaves sa null, so OK only sets the flag and closes the dialog.
     */
    public About(Context context) {
        super(context);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(makeAbout(context));
        setCancelable(false);
    }

    /**
     * These are the image dimensions that screen width and height are divided by to get the scale
     * factor.
     */
    static final int IMAGE_WIDTH = 625;
    static final int IMAGE_HEIGHT = 442;
    static final int SAFETY_MARGIN = 24;
    StatusActivity sa;

    View makeAbout(final Context context) {
        // calculate max. best height, width for the background image
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width=size.x;
        int height=size.y;

        // put the background onto the dialog
        ImageView iv = new ImageView(context);
        iv.setImageResource(R.drawable.splash);
        // Takes the smaller of the width and height ratios, after subtracting the margin, so the
        // image fits both ways, capped at 10; on a 1080x1920 screen that is min(1056/625=1.69,
        // 1896/442=4.29) = 1.69.
        final float all_scale = Math.min(10.0f, Math.min((width-SAFETY_MARGIN) / (float)IMAGE_WIDTH, (height-SAFETY_MARGIN) / (float)IMAGE_HEIGHT));

        // scroll view
        LinearLayout main_layout = new LinearLayout(context);
        main_layout.setOrientation(LinearLayout.VERTICAL);
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(main_layout);

        // top image
        {
	        RelativeLayout rl = new RelativeLayout(context);
			main_layout.addView(rl);
			// The image view is laid out at 601x418 times all_scale, which at scale 1.6896 gives
			// about 1015x706 pixels after int truncation.
			rl.addView(iv, new RelativeLayout.LayoutParams((int)(601 * all_scale), (int)(418 * all_scale)));
			
			// Add linear text layout on top of the image
			final LinearLayout ll = new LinearLayout(context);
			ll.setOrientation(LinearLayout.VERTICAL);
			// RelativeLayout lets this text column overlap the image; its width and both margins
			// scale with all_scale, so it keeps the same place on the artwork at any screen size.
			RelativeLayout.LayoutParams llrlp = new RelativeLayout.LayoutParams((int)(270 * all_scale), LayoutParams.WRAP_CONTENT);
			llrlp.leftMargin = (int)(270 * all_scale);
			llrlp.topMargin = (int)(100 * all_scale);
			rl.addView(ll, llrlp);
			{
				TextView title = new TextView(context);
				title.setTextAppearance(context, android.R.style.TextAppearance_Medium);
				title.setText(Xlate.get("YourFreedom"));
				LinearLayout.LayoutParams title_params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				title_params.gravity = Gravity.CENTER_HORIZONTAL;
				ll.addView(title, title_params);
				LinearLayout.LayoutParams title_space_params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ((int)(10 * all_scale)));
				ll.addView(new Space(context), title_space_params);
	
				String ver;
				try {
					// Reads versionName from the app's own package info; if the lookup throws
					// NameNotFoundException, the Xlate text for UNKNOWN is shown instead.
					ver = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
				} catch (PackageManager.NameNotFoundException e) {
					ver = Xlate.get("UNKNOWN");
				}
	
				TextView version = new TextView(context);
				version.setTextAppearance(context, android.R.style.TextAppearance_Medium);
				// Text sizes are set in raw pixels scaled by all_scale, so the text grows with the
				// image rather than with the system font setting.
				version.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(18 * all_scale));
				version.setText(Xlate.get("GAP_VERSION", ver));
				LinearLayout.LayoutParams version_params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				version_params.gravity = Gravity.CENTER_HORIZONTAL;
				ll.addView(version, version_params);
				LinearLayout.LayoutParams version_space_params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ((int)(30 * all_scale)));
				ll.addView(new Space(context), version_space_params);
	
				TextView tagline = new TextView(context);
				tagline.setTextAppearance(context, android.R.style.TextAppearance_Medium);
				// tagline_height serves as the text size of both the tagline and the URL, and as
				// the gap between them.
				int tagline_height = ((int)(20 * all_scale));
				tagline.setTextSize(TypedValue.COMPLEX_UNIT_PX, tagline_height);
				tagline.setText(Xlate.get("GAP_TAGLINE"));
				tagline.setGravity(Gravity.CENTER);
				LinearLayout.LayoutParams tagline_params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				tagline_params.gravity = Gravity.CENTER_HORIZONTAL;
				ll.addView(tagline, tagline_params);
				LinearLayout.LayoutParams tagline_space_params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, tagline_height);
				ll.addView(new Space(context), tagline_space_params);
	
				TextView url = new TextView(context);
				url.setTextAppearance(context, android.R.style.TextAppearance_Medium);
				url.setTextSize(TypedValue.COMPLEX_UNIT_PX, tagline_height);
				url.setText(Xlate.get("GAP_URL"));
				url.setGravity(Gravity.CENTER);
				url.setLinksClickable(true);
				LinearLayout.LayoutParams url_params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				url_params.gravity = Gravity.CENTER_HORIZONTAL;
				ll.addView(url, url_params);
	
			}
        }

        // "about" text
        {
        	TextView explanation = new TextView(context);
        	// The explanation string is parsed as HTML, so markup in it is rendered rather than
        	// shown literally.
        	explanation.setText(Html.fromHtml(Xlate.get("GAP_EXPL")));
        	LinearLayout.LayoutParams explanation_params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        	explanation_params.leftMargin=explanation_params.rightMargin=explanation_params.topMargin=explanation_params.bottomMargin=10;
        	main_layout.addView(explanation, explanation_params);
        }

        // A LinearLayout defaults to horizontal orientation, so the wizard and OK buttons sit side
        // by side in this row.
        LinearLayout outer = new LinearLayout(context);
        main_layout.addView(outer, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // wizard
        {
        	Button bt = new Button(context);
        	bt.setText(Xlate.get("CW_WIZARD"));
        	bt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fireUpWizard();
				}
        	});
        	outer.addView(bt);
        }

        // ok button
        {
        	Button bt = new Button(context);
        	bt.setText(android.R.string.ok);
        	bt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Sets the static flag before closing; the whitelist step runs only when sa
					// came from the StatusActivity constructor.
					StatusActivity.aboutDialogAlreadyStarted = true;
					cancel();
					if (About.this.sa != null) About.this.sa.ensureWeAreOnTheBatteryOptimizationWhitelist();
				}
        	});
        	outer.addView(bt);
        }

        return scrollView;
    }

    /**
     * Starts WizardActivity from the dialog's context; if no matching activity exists, an error is
     * logged and the dialog stays open.
     */
    void fireUpWizard() {
        Context context = getContext();
        Intent intent = new Intent(context, WizardActivity.class);
        try {
        	context.startActivity(intent);
        } catch(ActivityNotFoundException anfe) {
            Log.getLog().error("unable to start wizard, activity not found");
        }
    }
}
