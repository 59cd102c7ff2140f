/*
 * Adapts ItemUnlinkSocialAccounts rows to Android's built-in one-line text layout. It also tells
 * the list which rows can be clicked.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.profile;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows the caller's list itself, one text row per item in order: headers in bold and not
 * clickable, entries plain.
 */
public class EntryAdapterUnlinkSocialAccounts extends ArrayAdapter<ItemUnlinkSocialAccounts> {

    public EntryAdapterUnlinkSocialAccounts(Context context, ArrayList<ItemUnlinkSocialAccounts> items) {
        super(context, android.R.layout.simple_list_item_1, items);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False makes the list ask isEnabled for each row, which is how headers are turned off.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !getItem(position).isSection();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base class inflates or reuses the TextView and sets its text from toString. The
        // title replaces that text, and the typeface is set on every call because reused views
        // move between headers and entries.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getTitle());
        view.setTypeface(null, getItem(position).isSection() ? Typeface.BOLD : Typeface.NORMAL);
        return view;
    }
}
