/*
 * Feeds language choices to a spinner, showing each Language by its name in both the closed view
 * and the dropdown. Each path inflates its own layout and caches the text view in a ViewHolder
 * stored in the view's tag, so recycled views skip the lookup.
 */
package com.solmeza.nozerobalance.controllers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.solmeza.nozerobalance.R;
import com.solmeza.nozerobalance.model.Language;

import java.util.List;

public class LanguageAdapter extends ArrayAdapter<Language> {

    private class ViewHolder {
        TextView tvName;
    }

    public LanguageAdapter(Context context, int textViewResourceId, List<Language> objects) {
        // The layouts used are fixed in getView and getDropDownView, so the id passed here only
        // affects base-class behaviour that those overrides do not replace.
        super(context, textViewResourceId, objects);
    }

    @NonNull
    @Override
    public View getView(int position, View inputConvertView, @NonNull ViewGroup parent) {
        ViewHolder viewHolder;
        View convertView = inputConvertView;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.spinner_view, parent, false);
            viewHolder = setViewHolder(convertView);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Language language = getItem(position);
        if (language != null) {
            viewHolder.tvName.setText(language.getName());
        }

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View inputConvertView, @NonNull ViewGroup parent) {
        ViewHolder viewHolder;
        View convertView = inputConvertView;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The dropdown layout's root is the TextView itself, so setDropDownHolder casts the
            // whole view rather than looking up a child.
            convertView = inflater.inflate(R.layout.spinner_dropdown, parent, false);
            viewHolder = setDropDownHolder(convertView);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Language language = getItem(position);
        if (language != null) {
            viewHolder.tvName.setText(language.getName());
        }

        return convertView;
    }

    /**
     * The closed spinner layout holds its text in a child with id tvItem.
     */
    private ViewHolder setViewHolder(View v) {
        ViewHolder vh = new ViewHolder();

        vh.tvName = (TextView) v.findViewById(R.id.tvItem);

        v.setTag(vh);
        return vh;
    }

    private ViewHolder setDropDownHolder(View v) {
        ViewHolder vh = new ViewHolder();

        vh.tvName = (TextView) v;

        v.setTag(vh);
        return vh;
    }
}
