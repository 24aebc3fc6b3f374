package com.zaldatia.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zaldatia.R;
import com.zaldatia.data.beans.ContactType;

/**
 * Menu that pops over the view that opened it, with an arrow pointing at that view: one row per
 * contact list (all contacts, the app's contacts) that the listener accepts. Choosing a row tells
 * the listener and closes the menu.
 */
public class MainMenuPopover {

	public interface MainMenuListener {
		boolean shouldAddMenuItem(ContactType itemId);

		void mainMenuItemSelected(ContactType item, Intent customIntent);
	}

	private final Context context;
	private final MainMenuListener listener;
	private final PopupWindow popupWindow;
	private final View contentView;
	private final ImageView arrowUp;
	private final ImageView arrowDown;

	/**
	 * @param layoutId a layout holding the rows' container topFixedItems and the arrows
	 *            gdi_arrow_up and gdi_arrow_down
	 */
	public MainMenuPopover(Context context, int layoutId, MainMenuListener listener) {
		this.context = context;
		this.listener = listener;
		LayoutInflater inflater = LayoutInflater.from(context);
		contentView = inflater.inflate(layoutId, null);
		arrowUp = (ImageView) contentView.findViewById(R.id.gdi_arrow_up);
		arrowDown = (ImageView) contentView.findViewById(R.id.gdi_arrow_down);

		ViewGroup items = (ViewGroup) contentView.findViewById(R.id.topFixedItems);
		for (ContactType type : ContactType.values()) {
			if (listener.shouldAddMenuItem(type)) {
				items.addView(createItem(inflater, items, type));
			}
		}

		popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background lets a touch outside the menu close it.
		popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		popupWindow.setOutsideTouchable(true);
	}

	private View createItem(LayoutInflater inflater, ViewGroup items, final ContactType type) {
		TextView item = (TextView) inflater.inflate(R.layout.action_menu_item, items, false);
		if (type == ContactType.E_ALL_CONTACTS) {
			item.setText(context.getString(R.string.lbl_all_contacts));
		} else {
			item.setText(context.getString(R.string.lbl_app_contacts, context.getString(R.string.app_name)));
		}
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.mainMenuItemSelected(type, null);
				popupWindow.dismiss();
			}
		});
		return item;
	}

	/**
	 * Shows the menu below anchor, or above it when there is more room above, with the arrow
	 * under the middle of anchor.
	 */
	public void show(View anchor) {
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1]
				+ anchor.getHeight());

		// One arrow shows at a time, so the menu is as high whichever it is.
		arrowUp.setVisibility(View.VISIBLE);
		arrowDown.setVisibility(View.GONE);
		contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int menuWidth = contentView.getMeasuredWidth();
		int menuHeight = contentView.getMeasuredHeight();
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		int screenHeight = context.getResources().getDisplayMetrics().heightPixels;

		boolean above = anchorRect.top > screenHeight - anchorRect.bottom;
		int x = Math.max(0, Math.min(anchorRect.centerX() - menuWidth / 2, screenWidth - menuWidth));
		int y = above ? anchorRect.top - menuHeight : anchorRect.bottom;

		ImageView arrow = above ? arrowDown : arrowUp;
		if (above) {
			arrowUp.setVisibility(View.GONE);
			arrowDown.setVisibility(View.VISIBLE);
		}
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) arrow.getLayoutParams();
		params.leftMargin = Math.max(0, anchorRect.centerX() - x - arrowUp.getMeasuredWidth() / 2);
		arrow.setLayoutParams(params);

		popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}
}
