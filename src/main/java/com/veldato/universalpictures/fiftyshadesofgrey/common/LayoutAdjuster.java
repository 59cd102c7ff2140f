package com.veldato.universalpictures.fiftyshadesofgrey.common;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

/**
 * Scales a laid-out view tree: widths and horizontal margins by xRate, heights and vertical
 * margins by yRate, text sizes by textRate and paddings by paddingRate. Rows of lists are left to
 * their adapters.
 */
public class LayoutAdjuster {

    private static LayoutAdjuster instance;

    public static LayoutAdjuster sharedInstance() {
        if (instance == null) {
            instance = new LayoutAdjuster();
        }
        return instance;
    }

    public void fitToScreen(Context context, ViewGroup root, float xRate, float yRate, float textRate, float paddingRate) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View view = root.getChildAt(i);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // MATCH_PARENT and WRAP_CONTENT are negative and stay as they are
            if (params.width > 0) params.width = (int) (params.width * xRate);
            if (params.height > 0) params.height = (int) (params.height * yRate);
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                margins.setMargins((int) (margins.leftMargin * xRate), (int) (margins.topMargin * yRate),
                        (int) (margins.rightMargin * xRate), (int) (margins.bottomMargin * yRate));
            }
            view.setLayoutParams(params);
            view.setPadding((int) (view.getPaddingLeft() * paddingRate), (int) (view.getPaddingTop() * paddingRate),
                    (int) (view.getPaddingRight() * paddingRate), (int) (view.getPaddingBottom() * paddingRate));
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * textRate);
            }
            if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
                fitToScreen(context, (ViewGroup) view, xRate, yRate, textRate, paddingRate);
            }
        }
    }
}
