/*
 * Applies one shared set of RecyclerView settings: fixed size, a 20-view cache, a high-quality
 * drawing cache and vertical divider lines.
 */
package com.norrotor.global;

import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

public class UiUtils {
    /*---------------------------------------------------------------------------------------------
    //-------------------------------------------Settings for RecyclerView--------------------------------
    //---------------------------------------------------------------------------------------------*/
    public static RecyclerView setupRecyclerView(RecyclerView rv) {
        // Fixed size tells the RecyclerView that adapter content changes do not resize the view
        // itself, so it can skip full layout passes.
        rv.setHasFixedSize(true);
        rv.setItemViewCacheSize(20);
        rv.setDrawingCacheEnabled(true);
        rv.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        rv.addItemDecoration(new DividerItemDecoration(rv.getContext(), DividerItemDecoration.VERTICAL));
        // The same instance is returned so callers can chain the setup.
        return rv;
    }
}
