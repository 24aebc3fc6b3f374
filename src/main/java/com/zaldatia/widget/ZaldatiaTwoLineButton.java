package com.zaldatia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldatia.R;

/**
 * Compound button with a main line, a smaller second line and optional left and right icons, set
 * from XML attributes. Enabled and disabled states have their own text colour and left icon.
 */
public class ZaldatiaTwoLineButton extends RelativeLayout {
	private TextView mainTextView;
	private TextView smallTextView;
	private ImageView leftImage;
	private ImageView rightImage;
	private Drawable enabledLeftDrawable;
	private Drawable disabledLeftDrawable;

	private int enabledTextColor;
	private int disabledTextColor;

	public ZaldatiaTwoLineButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as root attaches the layout's children here, before they are looked up.
		inflater.inflate(R.layout.zaldatia_two_line_button, this);

		leftImage = (ImageView) findViewById(R.id.leftImage);
		mainTextView = (TextView) findViewById(R.id.main_text);
		smallTextView = (TextView) findViewById(R.id.small_text);
		rightImage = (ImageView) findViewById(R.id.rightIcon);

		init(attrs);

		setClickable(true);
	}

	private void init(final AttributeSet attrs) {
		final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ZaldatiaTwoLineButton);

		// attribute indices within R.styleable.ZaldatiaTwoLineButton
		mainTextView.setText(typedArray.getString(0));
		smallTextView.setText(typedArray.getString(1));
		enabledTextColor = typedArray.getColor(2, Color.BLACK);
		disabledTextColor = typedArray.getColor(3, Color.GRAY);
		enabledLeftDrawable = typedArray.getDrawable(4);
		disabledLeftDrawable = typedArray.getDrawable(5);
		final boolean enabled = typedArray.getBoolean(6, true);

		if (typedArray.getBoolean(7, false)) {
			mainTextView.setTypeface(null, Typeface.BOLD);
		}
		if (typedArray.getBoolean(8, false)) {
			smallTextView.setTypeface(null, Typeface.BOLD);
		}

		// Absent drawables leave whatever the inflated layout already set.
		final Drawable backgroundDrawable = typedArray.getDrawable(10);
		if (backgroundDrawable != null) {
			setBackgroundDrawable(backgroundDrawable);
		}
		final Drawable rightDrawable = typedArray.getDrawable(11);
		if (rightDrawable != null) {
			rightImage.setImageDrawable(rightDrawable);
		}
		typedArray.recycle();

		setEnabled(enabled);
	}

	public void setMainText(final String mainText) {
		mainTextView.setText(mainText);
	}

	public void setSmallText(final String smallText) {
		smallTextView.setText(smallText);
	}

	/** The left icon shown while enabled; shown now if the button is enabled. */
	public void setEnabledLeftDrawable(final Drawable drawable) {
		enabledLeftDrawable = drawable;
		if (isEnabled()) {
			leftImage.setImageDrawable(drawable);
		}
	}

	/** Switches both lines' colour and the left icon to the enabled or disabled variant. */
	@Override
	public void setEnabled(final boolean enabled) {
		super.setEnabled(enabled);
		final int textColor = enabled ? enabledTextColor : disabledTextColor;
		mainTextView.setTextColor(textColor);
		smallTextView.setTextColor(textColor);
		// Without a disabled icon the enabled one stays.
		leftImage.setImageDrawable(enabled || disabledLeftDrawable == null ? enabledLeftDrawable : disabledLeftDrawable);
	}

}
