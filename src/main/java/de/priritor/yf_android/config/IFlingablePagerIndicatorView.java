/*
 * Declares what a pager indicator view offers: scrolling to an item, linking a pager, resizing,
 * refreshing visibilities, binding a config item and clearing.
 */
package de.priritor.yf_android.config;

import android.os.Bundle;

public interface IFlingablePagerIndicatorView
{
    void scrollToItem(final int p0);
    
    void scrollToItem();
    
    void setFlingablePagerView(final FlingablePagerView p0);
    
    void updateSizes();
    
    void setConfigItem(final ConfigItem p0, final Bundle p1);
    
    void updateVisibilities();
    
    void setEmpty();
}
