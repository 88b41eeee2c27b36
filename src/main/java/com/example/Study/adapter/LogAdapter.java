/*
 * Binds a list of LogInfoCache entries to rows showing name, state and time, reusing row views
 * through a ViewHolder held in the tag.
 */
package com.example.Study.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.Study.data.LogInfoCache;
import com.example.gicisky.HLKStudy.R;

import java.util.List;

public class LogAdapter extends BaseAdapter{
	Context con;
	ViewHolder holder;
	LogInfoCache logInfo;
	List<LogInfoCache> list; 
	
	public LogAdapter(List<LogInfoCache> li, Context con) {
		super();
		list = li;
		this.con = con;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Takes the caller's list reference as the new source and asks the list view to rebind every
	 * visible row.
	 */
	public void updateAdapter(List<LogInfoCache> li) {
		list = li;
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is inflated only when none is recycled. Otherwise its holder comes from the tag.
		if(convertView == null){
			convertView = LayoutInflater.from(con).inflate(R.layout.item_log_adapter, null);
			holder = new ViewHolder();
			holder.m_tvName = convertView.findViewById(R.id.tvLogName);
			holder.m_tvState = convertView.findViewById(R.id.tvLogState);
			holder.m_tvTime = convertView.findViewById(R.id.tvLogTime);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		// logInfo is overwritten on each call and only used within this bind.
		logInfo = list.get(position);
		
		holder.m_tvName.setText(logInfo.getLogName());
		holder.m_tvState.setText(logInfo.getLogState());
		holder.m_tvTime.setText(logInfo.getLogTime());
		return convertView;
	}

	private class ViewHolder{
		private TextView m_tvName;
		private TextView m_tvState;
		private TextView m_tvTime;
	}
}
