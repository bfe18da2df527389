package de.priritor.yf_android.config;

/**
 * A view that an Updater refreshes when its data changes.
 */
public interface Updateable {
	void update();
}
