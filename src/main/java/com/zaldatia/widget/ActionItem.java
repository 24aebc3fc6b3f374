/*
 * Builds a compound row from an inflated icon, separator and label, then applies the ActionItem
 * styled attributes from XML to those children. The constructor inflates the layout into this view
 * and looks up the three children before init runs, because init writes to them directly. There
 * are no setters, so the look is fixed once construction ends.
 */
package com.zaldatia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldatia.R;

public class ActionItem extends RelativeLayout {

    private ImageView actionSeperatorImage;
    private ImageView actionItemImage;
    private TextView actionItemTextView;

    private String actionItemText;
    private Drawable actionIconDrawable;
    private Drawable backgroundDrawable;
    private float textSize;
    private boolean hideSeperator;
    private boolean isTextBold;
    private int textColor;

    public ActionItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        final LayoutInflater inflater = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated children to this layout, which is why the
        // lookups below search this view.
        inflater.inflate(R.layout.action_item, this);
        actionItemImage = (ImageView) findViewById(R.id.action_icon);
        actionSeperatorImage = (ImageView) findViewById(R.id.action_separator);
        actionItemTextView = (TextView) findViewById(R.id.action_text);
        init(attrs);
    }

    private void init(AttributeSet attrs){
        TypedArray actionItemProperties = getContext().obtainStyledAttributes(
                attrs, R.styleable.ActionItem);
        actionItemText = actionItemProperties.getString(0);
        actionIconDrawable = actionItemProperties.getDrawable(1);
        backgroundDrawable = actionItemProperties.getDrawable(2);
        // Index 3 is read as a plain float with a default of 10, and setTextSize later treats that
        // number as scaled pixels.
        textSize = actionItemProperties.getFloat(3, 10.0f);
        hideSeperator = actionItemProperties.getBoolean(4, false);
        textColor = actionItemProperties.getColor(6,
                getResources().getColor(R.color.tmore_contact_action_color));
        isTextBold = actionItemProperties.getBoolean(5, false);
        // With the separator gone, the icon keeps its size but loses its margins and is centred
        // horizontally.
        if(hideSeperator){
            actionSeperatorImage.setVisibility(View.GONE);
            RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(actionItemImage.getLayoutParams());
            iconParams.setMargins(0, 0, 0, 0);
            iconParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            actionItemImage.setLayoutParams(iconParams);
        }
        actionItemImage.setImageDrawable(actionIconDrawable);
        actionItemTextView.setText(actionItemText);
        actionItemTextView.setTextSize(textSize);
        actionItemTextView.setTextColor(textColor);
        if(isTextBold)
            actionItemTextView.setTypeface(null, Typeface.BOLD);
        setBackgroundDrawable(backgroundDrawable);
        // Recycling comes after every read, because the TypedArray must not be used once it is
        // returned.
        actionItemProperties.recycle();
    }

}
