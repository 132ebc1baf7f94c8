/*
 * ListView adapter that shows each Permission as a row inflated from permission_item, with its
 * name in a text view and its image resource in an image view. Rows are recycled through
 * convertView.
 */
package com.solmeza.nozerobalance.controllers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.solmeza.nozerobalance.R;
import com.solmeza.nozerobalance.model.Permission;

import java.util.ArrayList;
import java.util.List;

public class PermissionAdapter extends BaseAdapter {

    private List<Permission> mPermissionList = new ArrayList<>();

    public PermissionAdapter(@NonNull List<Permission> list) {
        // The caller's list is kept by reference and replaces the field's initial empty list, so
        // later changes to it appear once the adapter is refreshed.
        mPermissionList = list;
    }

    @Override
    public int getCount() {
        return mPermissionList.size();
    }

    @Override
    public Permission getItem(int i) {
        return mPermissionList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids shift whenever items are inserted or removed.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused with only its text and image rebound; a new row is inflated
        // only when none is offered.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.permission_item, parent, false);
        }

        Permission permission = getItem(position);

        TextView title = convertView.findViewById(R.id.name);
        ImageView icon = convertView.findViewById(R.id.image);

        title.setText(permission.getName());
        icon.setImageResource(permission.getImgResId());

        return convertView;
    }
}
