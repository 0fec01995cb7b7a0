package com.yarolegovich.discretescrollview.transform;

import android.view.View;

/**
 * Stand-in for DiscreteScrollView's item transformer (com.yarolegovich:discrete-scrollview, not
 * served). position is the item's distance from the centre in item widths, from -1 to 1.
 */
public interface DiscreteScrollItemTransformer {
    void transformItem(View item, float position);
}
