package de.priritor.emsc.lang;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Loads the properties bundles of Xlate from the app's assets (for example
 * "de/priritor/emsc/lang/Strings_de.properties"), read in the given charset. Without a Context
 * they come from the class path. Nothing is cached, so a miss before Xlate gets its Context is
 * not remembered.
 */
public class EncodingControl extends ResourceBundle.Control {
    /** Only the AssetManager is kept, as the Context may be an Activity. */
    private final AssetManager assets;
    private final String charsetName;

    public EncodingControl(Context ctx, String charsetName) {
        this.assets = ctx == null ? null : ctx.getAssets();
        this.charsetName = charsetName;
    }

    @Override
    public List<String> getFormats(String baseName) {
        return FORMAT_PROPERTIES;
    }

    /** Returns null when the file is absent, so the candidate chain moves on to the parent. */
    @Override
    public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
            throws IOException {
        final String path = toResourceName(toBundleName(baseName, locale), "properties");
        InputStream in;
        if (assets != null) {
            try {
                in = assets.open(path);
            } catch (FileNotFoundException e) {
                return null;
            }
        } else {
            in = loader.getResourceAsStream(path);
            if (in == null) return null;
        }
        try {
            return new PropertyResourceBundle(new InputStreamReader(in, charsetName));
        } finally {
            in.close();
        }
    }

    @Override
    public long getTimeToLive(String baseName, Locale locale) {
        return TTL_DONT_CACHE;
    }
}
