/*
 * Binds call-log cursor rows to list items and groups them under day headers. newView inflates a
 * row and stores its child views in a holder tag. bindView reads that holder and fills it from the
 * current row's name, number, optional call count, date, duration, direction and seen columns. To
 * decide whether a row starts a new day, it peeks at the previous cursor row and keeps that date
 * in the shared prevDate field, so the result depends on where the adapter has positioned the
 * cursor when bindView runs.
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
import com.zaldatia.ui.BaseListView;
import com.zaldatia.utils.DateTimeUtils;

import java.util.Date;

public class CallHistorySeparatedListAdapter extends CursorAdapter {

    private DateTimeUtils dateTimeUtils;

    /** Date object of a row's previous row. **/
    private Date prevDate;

    public CallHistorySeparatedListAdapter(BaseListView baseListView, Cursor cursor) {
        super(baseListView, cursor, false);
        dateTimeUtils = new DateTimeUtils();
    }

    @Override
    public boolean isEmpty() {
        return (getCount() == 0);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, matching hasStableIds returning false, so an id shifts whenever
        // the cursor changes.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        CallHistoryViewHolder holder = (CallHistoryViewHolder)view.getTag();
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String number = cursor.getString(cursor.getColumnIndex("number"));

        // The numcalls column is optional: when it is missing the index is -1 and the small line
        // falls back to call_info.
        int numCallsIndex = cursor.getColumnIndex("numcalls");
        if(numCallsIndex >= 0) {
            int numCalls = cursor.getInt(numCallsIndex);
            // A count of 3 shows "(3)" beside the name and "3 " followed by the lbl_num_calls
            // string on the small line; a count of 1 clears the badge and uses call_info instead.
            if(numCalls > 1) {
                holder.numCalls.setText("("+numCalls+")");
                holder.lineSmall.setText(numCalls
                        + " "
                        + context.getString(R.string.lbl_num_calls));
            } else {
                holder.numCalls.setText("");
                setSmallLine(holder, cursor);
            }
        } else {
            setSmallLine(holder, cursor);
        }
        // Both swipe views are hidden on every bind, so a recycled row never starts with either
        // one showing.
        holder.leftSwipeView.setVisibility(View.GONE);
        holder.rightSwipeView.setVisibility(View.GONE);
        // A row with an empty or null name shows the number in its place.
        holder.textViewfrom.setText(TextUtils.isEmpty(name) ? number : name);
        holder.rightActionView.setTag(R.string.name_key, name);
        holder.rightActionView.setTag(R.string.number_key, number);
        int dateIndex = cursor.getColumnIndex("date");
        long dateFromDb = cursor.getLong(dateIndex);
        Date date = new Date(dateFromDb);
        // The 24-hour pattern gives a time such as 14:05, and the 12-hour one gives 02:05 PM.
        holder.dateView.setText(DateFormat.is24HourFormat(context) ? DateFormat
                .format("kk:mm", date) : DateFormat.format("hh:mm a", date));
        holder.textViewDuration
                .setText(dateTimeUtils.formatDuration(cursor.getLong(cursor
                        .getColumnIndex("duration"))));

        int callDirection = cursor.getInt(cursor.getColumnIndex("direction"));

        // 1 = incoming, 2 = outgoing, anything else = missed
        if (callDirection == 1) {
            holder.callIcon.setImageResource(R.drawable.incoming_calll_icon);
        } else if (callDirection == 2) {
            holder.callIcon.setImageResource(R.drawable.outgoing_call_icon);
        } else {
            holder.callIcon.setImageResource(R.drawable.missed_call_icon);
        }

        int callRead = cursor.getInt(cursor.getColumnIndex("seen"));

        // Only an unseen call with direction 3 gets the red name; every other row resets to the
        // normal colour, so a recycled view does not keep red.
        if (callDirection == 3 && callRead == 0) {
            holder.textViewfrom.setTextColor(context.getResources().getColor(R.color.solid_red));
        } else {
            holder.textViewfrom.setTextColor(context.getResources().getColor(R.color.text_color_on_white));
        }

        // Reads the previous row's date and then moves back, leaving the cursor where the adapter
        // put it. At position 0 there is no previous row, so prevDate is cleared and the first row
        // always gets a header.
        if (cursor.getPosition() > 0 && cursor.moveToPrevious()) {
            prevDate = new Date(cursor.getLong(dateIndex));
            cursor.moveToNext();
        } else if (cursor.getPosition() == 0) {
            prevDate = null;
        }

        // For example, rows at 10:00 and 09:00 on the same day show a header only above the 10:00
        // row.
        if (prevDate == null
                || !dateTimeUtils.isSameDay(date,
                        prevDate)) {
            holder.textViewheader.setVisibility(View.VISIBLE);
            // The comparisons are strict, so a date exactly on a boundary fails every window and
            // is shown as a full day-month-year date.
            if (date.after(dateTimeUtils.getDateBoundaryTomorrow())
                    && date.before(dateTimeUtils
                            .getDateBoundaryDayAfterTomorrow())) {
                holder.textViewheader.setText(context
                        .getString(R.string.tomorrow));
            } else if (date.after(dateTimeUtils.getDateBoundaryToday())
                    && date.before(dateTimeUtils.getDateBoundaryTomorrow())) {
                holder.textViewheader.setText(context.getString(R.string.today));
            } else if (date.after(dateTimeUtils
                    .getDateBoundaryYesterday())
                    && date.before(dateTimeUtils.getDateBoundaryToday())) {
                holder.textViewheader.setText(context
                        .getString(R.string.yesterday));
            } else {
                holder.textViewheader.setText(DateFormat
                        .format("dd MMMM yyyy", date));
            }
        } else {
            holder.textViewheader.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the small line from call_info when there is no grouped call count to show.
     */
    private void setSmallLine(CallHistoryViewHolder holder, Cursor cursor) {
        String callInfo = cursor.getString(cursor.getColumnIndex("call_info"));
        holder.lineSmall.setText(callInfo);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        CallHistoryViewHolder holder = new CallHistoryViewHolder();

        // Inflating with attachToRoot false lets the list attach the row itself while the parent's
        // layout params still apply.
        View view = inflater.inflate(R.layout.history_record_layout, parent, false);
        holder.textViewfrom = (TextView) view.findViewById(R.id.tvFrom);
        holder.lineSmall = (TextView) view.findViewById(R.id.tvLineSmall);
        holder.dateView = (TextView) view.findViewById(R.id.tvTime);
        holder.textViewDuration = (TextView) view.findViewById(R.id.tvDuration);
        holder.callIcon = (ImageView)view.findViewById(R.id.recordIcon);
        holder.textViewheader =  (TextView) view.findViewById(R.id.header_view);
        holder.rightActionView = (LinearLayout)view.findViewById(R.id.rightActionButton);
        holder.numCalls = (TextView)view.findViewById(R.id.tvNumCalls);
        holder.tvFree = (TextView)view.findViewById(R.id.tvFree);

        holder.leftSwipeView =  (RelativeLayout)view.findViewById(R.id.swipe_to_sms);
        holder.rightSwipeView =  (RelativeLayout)view.findViewById(R.id.swipe_to_call);
        view.setTag(holder);
        return view;
    }

    /**
     * Caches a row's child views so bindView can reach them through the view's tag without calling
     * findViewById again.
     */
    private static final class CallHistoryViewHolder {
        ImageView callIcon;
        LinearLayout rightActionView;
        TextView textViewfrom;
        TextView dateView;
        TextView textViewDuration;
        TextView textViewheader;
        TextView numCalls;
        TextView lineSmall;
        TextView tvFree;

        RelativeLayout leftSwipeView;
        RelativeLayout rightSwipeView;
    }
}
