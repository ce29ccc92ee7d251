package com.solnovio.ttt.vender.pageindicator;

/**
 * Icon resource id for the page at index. getCount should match the pager adapter's count.
 */
public interface IconPagerAdapter {
    /**
     * Get icon representing the page at {@code index} in the adapter.
     */
    int getIconResId(int index);
    // From FragmentPagerAdapter
    int getCount();
}
