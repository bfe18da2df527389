package de.priritor.yf_android.config.items;

/**
 * Implemented by items whose visibility depends on other settings.
 */
public interface DependingItem {

	/**
	 * Updates the visibility of this item based on its current state.
	 */
	public void updateVisibility();

}
