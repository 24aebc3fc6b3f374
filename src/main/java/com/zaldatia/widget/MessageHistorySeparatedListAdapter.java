/*
 * Renders message-history rows from a cursor, grouping them under day headers, and counts the news
 * items behind each service-message row. newView inflates a row and stores a
 * MessageHistoryViewHolder as its tag, and bindView fills that holder from the current cursor row.
 * A row's header is shown only when its date differs from the previous row's date, which bindView
 * reads by stepping the cursor back one row and then forward again. The fields prevDate and
 * numOfRow are carried from one bindView call to the next, so their values depend on the order in
 * which rows are bound.
 */
package com.zaldatia.widget;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldatia.R;
import com.zaldatia.providers.MessageHistory;
import com.zaldatia.utils.DateTimeUtils;

import java.util.Date;

public class MessageHistorySeparatedListAdapter extends CursorAdapter {

	/**
	 * Highest cursor position bound since the last cursor change, so it is zero-based: after rows
	 * 0 to 4 are bound it holds 4.
	 */
	private int numOfRow = 0;
	/**
	 * Date of the row above the one being bound; it is set to null at position 0 and is otherwise
	 * kept from earlier binds when the previous row cannot be read.
	 */
	private Date prevDate;
	private DateTimeUtils dateTimeUtils = new DateTimeUtils();

	public MessageHistorySeparatedListAdapter(final Context context,
			final Cursor cursor) {
		super(context, cursor, false);

	}

	@Override
	public boolean isEmpty() {
		return (getCount() == 0) ? true : false;
	}

	@Override
	public long getItemId(final int position) {
		// The list position doubles as the id, not the row's _id column, which is why hasStableIds
		// reports false.
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public void changeCursor(final Cursor cursor) {
		super.changeCursor(cursor);
		// The new cursor starts with no rows bound, so the high-water mark restarts from zero.
		numOfRow = 0;
	}

	@Override
	public void bindView(final View view, final Context context,
			final Cursor cursor) {
		final MessageHistoryViewHolder messageHistoryViewHolder = (MessageHistoryViewHolder) view
				.getTag();
		final String number = cursor.getString(cursor
				.getColumnIndex("contact_number"));
		final String name = cursor.getString(cursor
				.getColumnIndex("contact_name"));
		final Integer idInteger = cursor.getInt(cursor
				.getColumnIndex("_id"));

		messageHistoryViewHolder.leftSwipeView.setVisibility(0x00000008);
		messageHistoryViewHolder.rightSwipeView.setVisibility(0x00000008);

		// Name and number are stored under resource keys so that a click handler on the action
		// view can read them without the cursor.
		messageHistoryViewHolder.rightActionView.setTag(
				R.string.name_key, name);
		messageHistoryViewHolder.rightActionView.setTag(
				R.string.number_key, number);

		final int indexColumnIndex = cursor
				.getColumnIndex("last_update");
		final Date callDate = new Date(cursor.getLong(indexColumnIndex));

		if (DateFormat.is24HourFormat(context)) {
			messageHistoryViewHolder.dateView.setText(DateFormat.format(
					"kk:mm", callDate));

		} else {
			messageHistoryViewHolder.dateView.setText(DateFormat.format(
					"hh:mm a", callDate));
		}

		// 1 = SMS, 0 = chat, 2 = service (news) message
		final int service = cursor
				.getInt(cursor
						.getColumnIndex("type"));

		if (service == 1) {
			messageHistoryViewHolder.callIcon.setImageResource(R.drawable.sms_icon_dark);

		} else if (service == 0) {
			messageHistoryViewHolder.callIcon
					.setImageResource(R.drawable.chat_icon);
		} else {
			messageHistoryViewHolder.callIcon.setImageResource(R.drawable.splash_bullet_icon);
		}

		// The message type is kept on the row view under its own key, next to the holder, which
		// remains the view's default tag.
		view.setTag(R.string.service_message_id, service);
		String displayName = "";

		// Any type other than 2, including unexpected values, takes the contact path: the name, or
		// the number when the name is empty, followed by the message text.
		if (service != 2) {
			displayName = TextUtils.isEmpty(name) ? number : name;
			messageHistoryViewHolder.tvLineSmallPreFix.setText("");
			messageHistoryViewHolder.rightActionView.setClickable(true);
			messageHistoryViewHolder.tvNumCalls.setText("");
			messageHistoryViewHolder.lineSmall
					.setText(cursor
							.getString(cursor
									.getColumnIndex("message_text")));

		} else {
			// Service rows show the app name, a news prefix and the heading, and their action view
			// is made unclickable.
			displayName = context.getString(R.string.app_name);
			messageHistoryViewHolder.tvLineSmallPreFix
					.setText(context.getString(R.string.lbl_news));
			messageHistoryViewHolder
					.lineSmall
					.setText(cursor
							.getString(cursor
									.getColumnIndex("message_heading")));
			messageHistoryViewHolder.rightActionView.setClickable(false);

			// get the count number of newsfeed
			int newsCount = 0;

			// Counts the history rows whose message_id equals this row's _id; the selection string
			// adds a grouping by message_id after the id filter.
			final Cursor cFeedCount = context
					.getContentResolver().query(
							MessageHistory.PhoenixMessageHistory.CONTENT_URI,
							new String[] { "count(message_id) as messagecount" },
							"message_id=" + idInteger
									+ ")GROUP BY (message_id",
							null, null);

			if ((cFeedCount != null) && cFeedCount.moveToFirst()) {
				newsCount = cFeedCount.getInt(cFeedCount
						.getColumnIndex("messagecount"));
			}
			// The count cursor is closed whether or not it yielded a row, and a null result leaves
			// the count at zero.
			if (cFeedCount != null) {
				cFeedCount.close();
			}

			// A count appears only when there is more than one item, e.g. 3 items shows "(3)",
			// while 0 or 1 shows nothing.
			if (newsCount > 1) {
				messageHistoryViewHolder.tvNumCalls.setText("(" + newsCount
						+ ")");
			} else {
				messageHistoryViewHolder.tvNumCalls.setText("");
			}

		}
		messageHistoryViewHolder.type = service;
		messageHistoryViewHolder.textViewfrom.setText(displayName);

		final int index = cursor
				.getInt(cursor
						.getColumnIndex("seen"));

		// A seen value of 0 marks the sender name in solid red; any other value uses the normal
		// text colour.
		if (index == 0) {
			messageHistoryViewHolder.textViewfrom
					.setTextColor(context.getResources().getColor(
							R.color.solid_red));
		} else {
			messageHistoryViewHolder.textViewfrom
					.setTextColor(context.getResources().getColor(
							R.color.text_color_on_white));
		}

		// header view: shown only when the date differs from the previous row
		if (cursor.getPosition() > 0 && cursor.moveToPrevious()) {

			final int indexColumnIndexPrev = cursor
					.getColumnIndex("last_update");
			prevDate = new Date(cursor.getLong(indexColumnIndexPrev));

			// Moving back to the current row matters, because the position check below and the
			// caller both read the cursor after this method returns.
			cursor.moveToNext();
		} else {
			// Position 0 has no previous row, so clearing prevDate forces the first row to show a
			// header.
			if (cursor.getPosition() == 0) {
				prevDate = null;
			}
		}

		if ((prevDate == null)
				|| !dateTimeUtils.isSameDay(callDate, prevDate)) {

			messageHistoryViewHolder.textViewheader
					.setVisibility(0x00000000);
			// Each check uses strict after and before against the DateTimeUtils boundaries, so a
			// date exactly equal to a boundary matches none of these labels and gets the full
			// date.
			if (callDate.after(dateTimeUtils
					.getDateBoundaryTomorrow())
					&& callDate.before(dateTimeUtils
							.getDateBoundaryDayAfterTomorrow())) {
				messageHistoryViewHolder.textViewheader.setText(context
						.getString(R.string.tomorrow));
			} else if (callDate.after(dateTimeUtils
							.getDateBoundaryToday())
					&& callDate.before(dateTimeUtils
							.getDateBoundaryTomorrow())) {
				messageHistoryViewHolder.textViewheader.setText(context
						.getString(R.string.today));
			} else if (callDate
					.after(dateTimeUtils.getDateBoundaryYesterday())
					&& callDate.before(dateTimeUtils
							.getDateBoundaryToday())) {
				messageHistoryViewHolder.textViewheader.setText(context
						.getString(R.string.yesterday));
			} else {
				messageHistoryViewHolder.textViewheader
						.setText(DateFormat.format("dd MMMM yyyy",
								callDate));

			}

		} else {
			messageHistoryViewHolder.textViewheader
					.setVisibility(0x00000008);
		}

		// Keeps only the largest position seen, so scrolling back up never lowers the count.
		if (cursor.getPosition() > numOfRow) {
			numOfRow = cursor.getPosition();
		}

		messageHistoryViewHolder.textViewDuration.setVisibility(0x00000004);

	}

	@Override
	public View newView(final Context context,
			final Cursor paramCursor,
			final ViewGroup paramViewGroup) {

		final LayoutInflater inflator = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final MessageHistoryViewHolder messageHistoryViewHolder = new MessageHistoryViewHolder();
		final View view = inflator.inflate(R.layout.history_record_layout,
				paramViewGroup, false);
		messageHistoryViewHolder.textViewfrom = (TextView) view
				.findViewById(R.id.tvFrom);

		messageHistoryViewHolder.lineSmall = (TextView) view
				.findViewById(R.id.tvLineSmall);

		messageHistoryViewHolder.tvLineSmallPreFix = (TextView) view
				.findViewById(R.id.tvLineSmallPreFix);

		messageHistoryViewHolder.tvNumCalls = (TextView) view
				.findViewById(R.id.tvNumCalls);

		messageHistoryViewHolder.textViewDuration = (TextView) view
				.findViewById(R.id.tvDuration);

		messageHistoryViewHolder.dateView = (TextView) view
				.findViewById(R.id.tvTime);

		messageHistoryViewHolder.callIcon = (ImageView) view
				.findViewById(R.id.recordIcon);

		messageHistoryViewHolder.textViewheader = (TextView) view
				.findViewById(R.id.header_view);

		// The right action view and both swipe views are looked up once here; bindView resets the
		// swipe views' visibility on every reuse.
		messageHistoryViewHolder.rightActionView =
			(LinearLayout) view.findViewById(R.id.rightActionButton);
		messageHistoryViewHolder.leftSwipeView =
			(RelativeLayout) view.findViewById(R.id.swipe_to_sms);
		messageHistoryViewHolder.rightSwipeView =
			(RelativeLayout) view.findViewById(R.id.swipe_to_call);

		// bindView reads the holder from this tag, so every view that bindView receives must come
		// from this method.
		view.setTag(messageHistoryViewHolder);

		return view;
	}

	/**
	 * Returns the highest bound position, not the row count: a list with 10 rows, all bound,
	 * returns 9.
	 */
	public int getNumOfRows() {
		return numOfRow;
	}

	/**
	 * Caches the child views of one row, plus the message type, so rebinding does not search the
	 * view tree again.
	 */
	public static final class MessageHistoryViewHolder {
		TextView		textViewfrom;
		TextView			lineSmall;
		TextView			tvLineSmallPreFix;
		TextView			tvNumCalls;
		TextView			textViewDuration;
		TextView			dateView;
		ImageView		callIcon;
		int					type;
		TextView			textViewheader;
		LinearLayout		rightActionView;
		RelativeLayout		leftSwipeView;
		RelativeLayout		rightSwipeView;

		public int getType() {
			return type;
		}

	}

}
