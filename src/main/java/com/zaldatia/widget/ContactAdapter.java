/*
 * Shows phone contacts as name-and-number rows and also serves as a filtering adapter for them.
 * runQueryOnBackgroundThread queries the contacts phone table for names or numbers that start with
 * the typed text. bindView fills each row and records the number column index in a field, and
 * convertToString reuses that index to turn a chosen row into its number text.
 */
package com.zaldatia.widget;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.zaldatia.R;
import com.zaldatia.utils.PhoenixUtil;

public class ContactAdapter extends CursorAdapter {
    private Context context;
    private int numberIndex;

    public ContactAdapter(Context context, Cursor c) {
        super(context, c, false);
        this.context = context;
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
    public void bindView(View view, Context context, Cursor cursor) {
        ContactViewHolder holder = (ContactViewHolder)view.getTag();
        int nameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
        // Stored in a field so that convertToString can read the number column; its value comes
        // from the cursor bound most recently.
        numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

        // A missing column gives -1, and in that case the row shows an empty string.
        String name = nameIndex > -1 ? cursor.getString(nameIndex) : "";
        String number = numberIndex > -1 ? cursor.getString(numberIndex) : "";
        holder.contactNameTextView.setText(name);
        holder.contactNumberTextView.setText(number);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ContactViewHolder holder = new ContactViewHolder();
        View view = inflater.inflate(R.layout.contacts_item, parent, false);
        holder.contactNameTextView = (TextView) view.findViewById(R.id.contact_item_name);
        holder.contactNumberTextView = (TextView) view.findViewById(R.id.contact_item_number);
        view.setTag(holder);
        return view;
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        // Returns the chosen row's number passed through PhoenixUtil.excludeDashesFromNumber, or
        // an empty string when no number column was found.
        return numberIndex > -1 ? PhoenixUtil.excludeDashesFromNumber(cursor.getString(numberIndex)) : "";
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        String selection = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " like ?" + " OR " + ContactsContract.CommonDataKinds.Phone.NUMBER + " like ?";
        // Both placeholders get the same value, so typing 55 matches names or numbers that start
        // with 55. A null or empty constraint uses "%@%" instead.
        String[] selectionArgs = {(constraint != null && constraint.length() > 0) ? (constraint.toString() + "%") : "%@%",
                (constraint != null && constraint.length() > 0) ? (constraint.toString() + "%")
                        : "%@%"};
        // Results are sorted by display name in ascending order, and the projection comes from
        // PhoenixUtil.COLUMN_NAMES.
        String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " ASC";
        Uri contactUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        Cursor c = context.getContentResolver().query(contactUri, PhoenixUtil.COLUMN_NAMES, selection, selectionArgs, sortOrder);      

        return c;
    }

    static public final class ContactViewHolder {
        TextView contactNameTextView;
        TextView contactNumberTextView;
    }

}
