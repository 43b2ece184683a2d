/*
 * A progress bar built on the library base class that supplies its own layout and sizes one
 * progress layout. Its style, view-init and draw hooks are empty, so only initLayout and
 * drawProgress contribute. drawProgress gives the layout a rounded background in the given color
 * and sets its width in proportion to progress over max.
 */
package com.ralronia.mobile200.model.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.akexorcist.roundcornerprogressbar.common.BaseRoundCornerProgressBar;
import com.ralronia.mobile200.R;

/**
 * RoundCornerProgressBar.
 */
public class DMRoundCornerProgressBar extends BaseRoundCornerProgressBar {


    public DMRoundCornerProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DMRoundCornerProgressBar(Context context, AttributeSet attrs,
                                    int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initStyleable(Context context, AttributeSet attr) {

    }

    @Override
    protected void initView() {

    }

    @Override
    protected void onViewDraw() {

    }

    @Override
    public int initLayout() {
        // The base class inflates this layout, so the layout must provide the views the base class
        // looks up.
        return R.layout.db_round_corner_progress_bar;
    }

    @Override
    protected void drawProgress(LinearLayout progressLayout,
                                       float max,
                                       float progress,
                                       float totalTextWidth,
                                       int radius,
                                       int padding,
                                       int backgroundColor,
                                       boolean addTextInMiddleOfBar) {

        GradientDrawable backgroundDrawable = createGradientDrawable(backgroundColor);
        // padding / 2 is integer division done before the subtraction. For example, radius 10 and
        // padding 5 give 10 - 2 = 8.0.
        float cornerRadius = radius - padding / 2;
        // GradientDrawable takes an x and a y radius for each of the four corners, hence eight
        // values, here all equal.
        backgroundDrawable.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                cornerRadius, cornerRadius, cornerRadius, cornerRadius});

        // setBackground exists only from API 16 (Jelly Bean), so older devices fall back to
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            progressLayout.setBackground(backgroundDrawable);
        } else {
            progressLayout.setBackgroundDrawable(backgroundDrawable);
        }

        // The width is the inner span scaled by progress/max. For example, totalTextWidth 300,
        // padding 10, max 100 and progress 25 give 280 / 4 = 70 pixels. Progress 0 makes
        // max/progress infinite, and the width becomes 0.
        int progressWidth = (int) ((totalTextWidth - (padding * 2)) / (max / progress));
        ViewGroup.LayoutParams layoutParams = progressLayout.getLayoutParams();
        // Changing the existing params and setting them back triggers a new layout pass with the
        // new width.
        layoutParams.width = progressWidth;
        progressLayout.setLayoutParams(layoutParams);

    }

}
