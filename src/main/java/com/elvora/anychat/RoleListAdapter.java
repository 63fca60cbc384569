/*
 * Feeds a list of RoleInfo to an Android list view, one plain text row per user showing the user's
 * name. The adapter keeps the caller's list rather than a copy, so counts and rows follow whatever
 * that list holds when the view asks.
 */
package com.elvora.anychat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * 房间用户列表，每行显示用户名
 */
public class RoleListAdapter extends BaseAdapter {
	private final Context context;
	private final List<RoleInfo> roles;

	public RoleListAdapter(Context context, List<RoleInfo> roles) {
		this.context = context;
		this.roles = roles;
	}

	@Override
	public int getCount() {
		return roles.size();
	}

	@Override
	public Object getItem(int position) {
		return roles.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row ID is simply the position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is cast straight to TextView. This holds because every row this adapter
		// creates is a TextView.
		TextView view = convertView != null ? (TextView) convertView : new TextView(context);
		view.setText(roles.get(position).getName());
		return view;
	}
}
