/*
 * Binds chat messages from a cursor to list rows that show either the contact's bubble or the
 * user's own bubble. Each row's direction column picks which of the two layouts is visible, and
 * its date is labelled as today, yesterday or a full date. Avatars come from bitmaps held by the
 * adapter: the user's own comes from the application object at construction, and the contact's
 * comes from setUserBitmap. A platform camera icon is used when either bitmap is null. numOfRows
 * is reset by changeCursor and lowered during binding.
 */
package com.zaldatia.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldatia.R;
import com.zaldatia.Zaldatia;
import com.zaldatia.utils.DateTimeUtils;

import java.util.Date;

public class ChatAdapter extends CursorAdapter {

    private DateTimeUtils dateTimeUtils;

    private int numOfRows;

    private Bitmap myBitmap;
    private Bitmap defalutBitmap;
    private Bitmap userBitmap;

    public ChatAdapter(Context context, Cursor cursor) {
        super(context, cursor, false);
        this.numOfRows = 0;
        this.dateTimeUtils = new DateTimeUtils();
        // The application context is cast to Zaldatia, so this adapter needs that application
        // class to be running.
        this.myBitmap = ((Zaldatia)context.getApplicationContext()).getMyBitmap(); 
        // Fallback avatar for any row whose bitmap is null.
        defalutBitmap = BitmapFactory.decodeResource(context.getResources(), android.R.drawable.ic_menu_camera);
    }
    
    /**
     * Sets the user bitmap.
     *
     * @param userBitmap the new user bitmap
     */
    public void setUserBitmap(Bitmap userBitmap) {
    	// Only rows bound after this call pick up the new bitmap; rows already on screen keep the
    	// old one until they are bound again.
    	this.userBitmap = userBitmap;
    }

    @Override
    public boolean isEmpty() {
        return (getCount() == 0);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
        // Resetting after the swap starts the lowest-position tracking over for the new cursor.
        this.numOfRows = 0;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ChatListViewHolder holder = (ChatListViewHolder)view.getTag();
        String message = cursor.getString(cursor.getColumnIndex("message_text"));
        int direction = cursor.getInt(cursor.getColumnIndex("direction"));
        long dateFromDb = cursor.getLong(cursor.getColumnIndex("date_created"));
        Date date = new Date(dateFromDb);
        String currentDateString = "";
        String timeFormat;
        if(DateFormat.is24HourFormat(context)) {
            timeFormat = "kk:mm";
        } else {
            timeFormat = "hh:mm a";
        }
        
        // A date after today's boundary reads as the today string plus the time, and one after
        // yesterday's boundary as the yesterday string plus the time. Anything older reads as a
        // day-month-year date followed by "at" and the time.
        if(date.after(dateTimeUtils.getDateBoundaryToday())) {
            currentDateString = context.getString(R.string.today) + " " + DateFormat.format(timeFormat, date);
        } else if(date.after(dateTimeUtils.getDateBoundaryYesterday())) {
            currentDateString = context.getString(R.string.yesterday) + " " + DateFormat.format(timeFormat, date);
        } else {
            currentDateString = DateFormat.format("dd MMMM yyyy 'at' " + timeFormat, date).toString();
        }
        
        // 1 = message received from the contact
        if (direction == 1) {
            // Both layouts get their visibility set on each bind, because a recycled row may have
            // shown the other kind of message.
            holder.myChatLayout.setVisibility(View.GONE);
            holder.userChatLayout.setVisibility(View.VISIBLE);
            holder.userMessageTimeText.setText(currentDateString);
            holder.userDisplayIcon.setImageBitmap(userBitmap != null ? userBitmap : defalutBitmap);
            holder.userChatText.setText(message);
        } else {
            // Any direction other than 1 is treated as the user's own message, and its text colour
            // is set to white on every such bind.
            holder.myChatLayout.setVisibility(View.VISIBLE);
            holder.myChatText.setText(message);
            holder.myMessageTimeText.setText(currentDateString);
            holder.myDisplayIcon.setImageBitmap(myBitmap != null ? myBitmap : defalutBitmap);
            holder.userChatLayout.setVisibility(View.GONE);
            holder.myChatText.setTextColor(context.getResources().getColor(R.color.white));
        }

        // Lowers numOfRows to the bound row's position whenever that position is smaller than the
        // stored value.
        if (numOfRows > cursor.getPosition()) {
            numOfRows = cursor.getPosition();
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ChatListViewHolder holder = new ChatListViewHolder();
        // Inflating with attachToRoot false leaves it to the list to attach the row.
        View view = inflater.inflate(R.layout.chat_list_item, parent, false);
        holder.myChatText = (TextView) view.findViewById(R.id.my_message_text);
        holder.userChatText = (TextView) view.findViewById(R.id.user_message_text);
        holder.userMessageTimeText = (TextView)view.findViewById(R.id.user_message_time);
        holder.myMessageTimeText = (TextView)view.findViewById(R.id.my_message_time);
        holder.userDisplayIcon = (ImageView)view.findViewById(R.id.user_message_icon);
        holder.myDisplayIcon = (ImageView)view.findViewById(R.id.my_message_icon);
        holder.userChatLayout = (LinearLayout)view.findViewById(R.id.user_chat_item);
        holder.myChatLayout = (LinearLayout)view.findViewById(R.id.my_chat_item);
        view.setTag(holder);
        return view;
    }
    /**
     * Holder that caches each row's views; newView stores it as the row's tag and bindView reads
     * it back.
     */
    class ChatListViewHolder {
        TextView myChatText;
        TextView userChatText;
        TextView userMessageTimeText;
        TextView myMessageTimeText;
        ImageView userDisplayIcon;
        ImageView myDisplayIcon;
        LinearLayout userChatLayout;
        LinearLayout myChatLayout;
    }

    /**
     * @return the numOfRows
     */
    public int getNumOfRows() {
        return numOfRows;
    }

}
