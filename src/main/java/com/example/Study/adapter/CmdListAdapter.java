/*
 * List adapter for the console's commands. Each row is Android's simple one-line list item showing
 * a command's name. It keeps the list reference it is given, and setCmds swaps in a new list and
 * redraws.
 */
package com.example.Study.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.Study.data.CommandInfoCache;

import java.util.ArrayList;

/**
 * The console's commands, one row with the command's name each.
 */
public class CmdListAdapter extends BaseAdapter {
	private Context con;
	/**
	 * Held by reference; if the caller edits this list in place, it must call notifyDataSetChanged
	 * itself.
	 */
	private ArrayList<CommandInfoCache> cmds;

	public CmdListAdapter(Context con, ArrayList<CommandInfoCache> cmds) {
		this.con = con;
		this.cmds = cmds;
	}

	public void setCmds(ArrayList<CommandInfoCache> cmds) {
		this.cmds = cmds;
		// Tells the list view to redraw with the new list.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return cmds.size();
	}

	@Override
	public Object getItem(int position) {
		return cmds.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids describe row order and not database rows.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// simple_list_item_1's root is a single TextView, which makes the cast below valid for
			// both new and recycled rows.
			convertView = LayoutInflater.from(con).inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		((TextView) convertView).setText(cmds.get(position).getName());
		return convertView;
	}
}
