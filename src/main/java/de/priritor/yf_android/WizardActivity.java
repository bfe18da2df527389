package de.priritor.yf_android;

import de.priritor.yf_android.config.ConfigActivity;

/**
 * The About dialog's set-up wizard: the config screen, whose Account and Connection pages set what
 * a first start lacks.
 */
public class WizardActivity extends ConfigActivity {
}
