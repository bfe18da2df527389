/*
 * Builds the about page: one plate from ItemPlateLinear holding a splash image with the app name,
 * installed version, tagline and URL laid over its right part, then an explanatory text. Every
 * size and position in the overlay is a multiple of one factor derived from the screen size, so
 * image and text scale together. onCreateView inflates the root, then makeContent adds the plate
 * and fills it with the view from makeAbout.
 */
package de.priritor.yf_android.config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_android.R;
import de.priritor.yf_android.config.items.ItemPlateLinear;

public class FragmentAbout extends BaseFragment {

	/**
	 * Context for the views built here; the no-argument constructor falls back to getActivity().
	 */
	final ConfigActivity ca;
	ItemPlateLinear ip;
	
	public FragmentAbout() {
		this(null);
	}
	
	public FragmentAbout(ConfigActivity ca) {
		this.ca = ca == null ? (ConfigActivity)getActivity() : ca;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		init();
		// rootView must exist before makeContent, which adds the plate to it.
		rootView = (LinearLayout) inflater.inflate(R.layout.plates, container, false);
		makeContent();
		return rootView;
	}
	
	void makeContent() {
		
		ip = new ItemPlateLinear(ca, rootView, null);
		int topMargin, bottomMargin;
		topMargin = bottomMargin = 2;
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
		lp.setMargins(0, topMargin, 0, bottomMargin);
		final View ipv = ip.getView();
		rootView.addView(ipv, lp);
		
		lp = new LinearLayout.LayoutParams(-1, -2);
		
		View a = makeAbout(ca);
		
		ip.add(a, lp);

	}
	
	/**
	 * Reference size of the splash artwork that the scale factor is computed against.
	 */
	static final int IMAGE_WIDTH = 625;
	static final int IMAGE_HEIGHT = 442;
	/**
	 * Pixels taken off each screen dimension before fitting.
	 */
	static final int SAFETY_MARGIN = 24;
	
	/**
	 * make about dialog
	 * @param act
	 * @return View
	 */
	@SuppressWarnings("deprecation")
	View makeAbout(final Context act)
	{
		// Example: a 1080 x 1920 portrait screen gives 1056 / 625 = 1.69 across and 1896 / 442 =
		// 4.29 down, so upscale is 1.69; a 1920 x 1080 landscape screen gives the smaller factor
		// 2.39, which branding_shrink cuts to 1.97.
		Point d = new Point();
		WindowManager wm = (WindowManager)act.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getSize(d);
		// Landscape leaves less height, and the branding shrink below applies only then.
		boolean landscape = d.x > d.y;
		
		float branding_shrink = 0.825f;
		float shrink = 1.0f;
		
		float upscale_h;
		float upscale_v;
		
		upscale_h = d.x-SAFETY_MARGIN;
		upscale_v = d.y-SAFETY_MARGIN;
		
		// scale the splash image to fit the screen, at most tenfold
		upscale_h = Math.min(IMAGE_WIDTH*10, upscale_h) / IMAGE_WIDTH;
		upscale_v = Math.min(IMAGE_HEIGHT*10, upscale_v) / IMAGE_HEIGHT;
		float upscale = Math.min(upscale_h, upscale_v) * shrink;
		if (landscape) {
			upscale *= branding_shrink;
		}
		
		final ImageView iv = new ImageView(act);
		iv.setImageResource(R.drawable.splash);
		final LinearLayout rv = new LinearLayout(act);
		rv.setOrientation(LinearLayout.VERTICAL);
		{
			RelativeLayout bg = new RelativeLayout(act);
			rv.addView(bg);
			// The image and the text column share a RelativeLayout so margins can place the column
			// over the image.
			bg.addView(iv, new RelativeLayout.LayoutParams((int)(601*upscale), (int)(418*upscale)));
			LinearLayout rhs = new LinearLayout(act);
			rhs.setOrientation(LinearLayout.VERTICAL);
			RelativeLayout.LayoutParams lpr = new RelativeLayout.LayoutParams((int)(270*upscale), LayoutParams.WRAP_CONTENT);
			// Offsets scaled by the same factor keep the text over the same spot of the artwork at
			// any size.
			lpr.leftMargin = (int) (upscale*280);
			lpr.topMargin = (int) (upscale*100);
			bg.addView(rhs, lpr);

			{
				TextView yf = new TextView(act);
				yf.setTextAppearance(act, android.R.style.TextAppearance_Medium);
				yf.setText(Xlate.get("YourFreedom"));
				LinearLayout.LayoutParams lpl = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lpl.gravity=(Gravity.CENTER_HORIZONTAL);
				rhs.addView(yf, lpl);
				
				rhs.addView(new Space(act), new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int)(10*upscale)));

				TextView gap = new TextView(act);
				gap.setTextAppearance(act, android.R.style.TextAppearance_Medium);
				// Text sizes are set in pixels so they scale with the image rather than with the
				// user's font setting.
				gap.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(18*upscale));
				String version;
				try {
					// Shows the installed package's versionName; if the package can't be found, a
					// translated UNKNOWN is shown instead.
					PackageInfo pInfo = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
					version = pInfo.versionName;
				} catch (PackageManager.NameNotFoundException e) {
					version = Xlate.get("UNKNOWN");
				}
				gap.setText(Xlate.get("GAP_VERSION", version));
				lpl = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lpl.gravity=(Gravity.CENTER_HORIZONTAL);
				rhs.addView(gap, lpl);
				
				rhs.addView(new Space(act), new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int)(30*upscale)));

				TextView tl = new TextView(act);
				tl.setTextAppearance(act, android.R.style.TextAppearance_Medium);
				tl.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(20*upscale));
				tl.setText(Xlate.get("GAP_TAGLINE"));
				tl.setGravity(Gravity.CENTER);
				lpl = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lpl.gravity=(Gravity.CENTER_HORIZONTAL);
				rhs.addView(tl, lpl);
				
				rhs.addView(new Space(act), new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int)(20*upscale)));

				TextView url = new TextView(act);
				url.setTextAppearance(act, android.R.style.TextAppearance_Medium);
				url.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(20*upscale));
				url.setText(Xlate.get("GAP_URL"));
				url.setGravity(Gravity.CENTER);
				url.setLinksClickable(true);
				lpl = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lpl.gravity=(Gravity.CENTER_HORIZONTAL);
				rhs.addView(url, lpl);
			}
		}
		{
			TextView tv = new TextView(act);
			// The explanation is translated text holding HTML markup; Html.fromHtml is used in its
			// deprecated one-argument form, hence the SuppressWarnings.
			tv.setText(Html.fromHtml(Xlate.get("GAP_EXPL")));
			tv.setTextAppearance(act, R.style.PlateTextStyle);
			LinearLayout.LayoutParams lpl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lpl.rightMargin = 10;
			lpl.leftMargin = 10;
			lpl.bottomMargin = 10;
			lpl.topMargin = 10;
			rv.addView(tv, lpl);
		}
		{
			LinearLayout l = new LinearLayout(act);
			rv.addView(l, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		
		return rv;
	}

	void init() {
	}
}
