/*
 * Builds a horizontal row of single-line, upper-cased labels with a thin half-transparent divider
 * between each neighbouring pair, and caps every label at an equal share of the screen width.
 * Callers pass either one string or a list, and each call clears the row and rebuilds it from
 * scratch.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;

import java.util.ArrayList;
import java.util.List;

public class TextsInARowLayout extends LinearLayout {

    private final Context mContext;

    public TextsInARowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    /**
     * Wraps the string in a one-item list, so the label may use the whole available width and no
     * divider is added.
     */
    public void setTextInARow(String text) {
        final List<String> titles = new ArrayList<>();
        titles.add(text);
        setTextsInARow(titles);
    }

    public void setTextsInARow(List<String> texts) {
        Resources res = getResources();
        int textPadding = (int) res.getDimension(R.dimen.filter_title_text_padding);
        int dividerWidth = (int) res.getDimension(R.dimen.filter_title_divider_width);
        int dividerHeight = (int) res.getDimension(R.dimen.filter_title_divider_height);
        int titlesSize = texts.size();
        // The width comes from the display rather than this view. It subtracts padding and the n-1
        // dividers, then splits the rest evenly: a 1080 px screen with no padding, 3 titles and 2
        // px dividers gives (1080-4)/3 = 358 px per label.
        int availableWidth = res.getDisplayMetrics().widthPixels - getPaddingLeft() - getPaddingRight() -
                (titlesSize - 1) * dividerWidth;
        int maxWidth = availableWidth / titlesSize;

        // Clearing first makes repeated calls replace the row instead of appending to it.
        removeAllViews();
        for (int i = 0; i < titlesSize; i++) {
            final String title = texts.get(i);
            TextView categoryName = new TextView(mContext);
            LayoutParams textParams = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            categoryName.setText(title);
            categoryName.setPadding(textPadding, 0, textPadding, 0);
            categoryName.setSingleLine(true);
            categoryName.setEllipsize(TextUtils.TruncateAt.END);
            categoryName.setAllCaps(true);
            categoryName.setMaxWidth(maxWidth);
            categoryName.setTextAppearance(mContext, R.style.Roboto_Normal_SingleLine);
            categoryName.setTextColor(res.getColor(R.color.kiosk_filter_title_text));
            addView(categoryName, textParams);

            // Dividers go only between labels, which matches the n-1 divider widths subtracted
            // above.
            if (i < titlesSize - 1) {
                // add divider
                View divider = new View(mContext);
                divider.setBackgroundColor(res.getColor(R.color.kiosk_filter_title_text));
                divider.setAlpha(0.5f);
                LayoutParams dividerParams = new LayoutParams(dividerWidth, dividerHeight);
                dividerParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                addView(divider, dividerParams);
            }
        }
    }
}
