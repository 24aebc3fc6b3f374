/*
 * A compound button built from a layout holding a left icon, a text label and a right icon,
 * configured from XML attributes. The constructor inflates that layout into this view and finds
 * the children first, because init writes the styled attribute values into them. After that, the
 * public setters keep each field and its view in step, so a getter returns whatever was last
 * applied either from XML or in code.
 */
package com.zaldatia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldatia.R;

public class SingleLineButton extends RelativeLayout {
	private String mainText;
	private TextView mainTextView;
	private ImageView leftImage;
	private ImageView rightImage;
	private Drawable leftDrawable;
	private Drawable rightDrawable;
	private Drawable backgroundDrawable;

	private int textColor;
	/**
	 * Nothing in this class sets this flag, so it keeps its default and the centring branch in
	 * init runs only if it is set somewhere else.
	 */
	private boolean isMainTextInCenter;
	private boolean isMainTextBold;
	private boolean isOnDashboard;

	public SingleLineButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as the root attaches the layout's children directly to this view.
		inflater.inflate(R.layout.single_line_button, this);

		leftImage = (ImageView) findViewById(R.id.left_icon);
		mainTextView = (TextView) findViewById(R.id.button_text);
		rightImage = (ImageView) findViewById(R.id.right_icon);

		init(attrs);

		// Clickability is set after init, so an attribute value read in init cannot turn it off.
		setClickable(true);
	}

	private void init(final AttributeSet attrs) {
		final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.SingleLineButton);

		// attribute indices within R.styleable.SingleLineButton
		mainText = typedArray.getString(0);
		rightDrawable = typedArray.getDrawable(5);
		leftDrawable = typedArray.getDrawable(6);
		backgroundDrawable = typedArray.getDrawable(4);
		isMainTextBold = typedArray.getBoolean(2, false);
		isOnDashboard = typedArray.getBoolean(3, false);
		// When no colour attribute is given, the text falls back to the disabled-text colour.
		textColor = typedArray.getColor(7, getResources().getColor(R.color.disabled_text_on_white));

		// If this button is on Home screen, then margin the main icon to
		// have some space from left-border of the button
		if (isOnDashboard) {
			// Copies the icon's current params so that its size is kept and only a 36-pixel left
			// margin and vertical centring are added.
			final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(leftImage.getLayoutParams());
			layoutParams.setMargins(36, 0, 0, 0);
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

			leftImage.setLayoutParams(layoutParams);
		}

		if (isMainTextInCenter) {
			final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(mainTextView.getLayoutParams());
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			mainTextView.setLayoutParams(layoutParams);
		}

		mainTextView.setText(mainText);

		if (isMainTextBold) {
			mainTextView.setTypeface(null, Typeface.BOLD);
		}

		if (backgroundDrawable != null) {
			// This goes through the overridden setter below, so the field is rewritten with the
			// same drawable and the view's background is applied.
			setBackgroundDrawable(backgroundDrawable);
		}

		if (rightDrawable != null) {
			rightImage.setImageDrawable(rightDrawable);
		}

		if (leftDrawable != null) {
			leftImage.setImageDrawable(leftDrawable);
		}

		mainTextView.setTextColor(textColor);
		// Recycled last, after every attribute has been read, because the array cannot be used
		// afterwards.
		typedArray.recycle();
	}

	public String getMainText() {
		return mainText;
	}

	public void setMainText(final String mainText) {
		this.mainText = mainText;
		mainTextView.setText(mainText);
	}

	public Drawable getLeftDrawable() {
		return leftDrawable;
	}

	public void setLeftDrawable(final Drawable leftDrawable) {
		this.leftDrawable = leftDrawable;
		leftImage.setImageDrawable(leftDrawable);
	}

	public Drawable getRightDrawable() {
		return rightDrawable;
	}

	public void setRightDrawable(final Drawable rightDrawable) {
		this.rightDrawable = rightDrawable;
		rightImage.setImageDrawable(rightDrawable);
	}

	@Override
	public void setBackgroundDrawable(final Drawable backgroundDrawable) {
		this.backgroundDrawable = backgroundDrawable;
		super.setBackgroundDrawable(backgroundDrawable);
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(final int textColor) {
		this.textColor = textColor;
		mainTextView.setTextColor(textColor);
	}

}
