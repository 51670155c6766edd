/* Stand-in for Youth Banner 1.4.x (com.youth.banner, not served by any registry here): see Banner. */
package com.youth.banner.listener;

public interface OnBannerListener {
    /** position: index of the clicked picture in the list given to setImages */
    void OnBannerClick(int position);
}
