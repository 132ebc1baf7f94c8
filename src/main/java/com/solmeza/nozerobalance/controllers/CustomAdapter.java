package com.solmeza.nozerobalance.controllers;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Base of the contact list adapters. The item id is the position, so list screens with a header
 * row can pass the id of a click on to the adapter as its index.
 */
public class CustomAdapter<T> extends ArrayAdapter<T> {

    public CustomAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
