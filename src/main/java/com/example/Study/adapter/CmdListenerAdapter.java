/*
 * Shows the command listeners held in the static ControlDeviceActivity.CmdListenerList, giving
 * each one's name, listened data, sent data and an open or closed icon. Tapping the icon flips
 * that entry's state in the shared list, saves it through CmdListenerInfoDao and redraws the rows.
 * Because the adapter keeps no list of its own, every read goes straight to the static list.
 */
package com.example.Study.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.Study.ControlDeviceActivity;
import com.example.Study.dao.CmdListenerInfoDao;
import com.example.Study.data.CmdListenerInfoCache;
import com.example.gicisky.HLKStudy.R;

public class CmdListenerAdapter extends BaseAdapter{
	Context con;
	ViewHolder holder;
	CmdListenerInfoCache cmdListener;
	
	public CmdListenerAdapter(Context con) {
		super();
		this.con = con;
	}

	@Override
	public int getCount() {
		// The count is read from the static list on each call, so any other code's changes appear
		// after a refresh.
		return ControlDeviceActivity.CmdListenerList.size();
	}

	@Override
	public Object getItem(int position) {
		return ControlDeviceActivity.CmdListenerList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * No list is passed in; this only redraws from the shared static list.
	 */
	public void updateList() {
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		if(convertView == null){
			convertView = LayoutInflater.from(con).inflate(R.layout.item_cmd_listener_adapter, null);
			holder = new ViewHolder();
			holder.tvName = convertView.findViewById(R.id.tvName);
			holder.tvListener = convertView.findViewById(R.id.tvListener);
			holder.tvSend = convertView.findViewById(R.id.tvSend);
			holder.imgState = convertView.findViewById(R.id.imgState);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		cmdListener = ControlDeviceActivity.CmdListenerList.get(position);
		
		holder.tvName.setText(ControlDeviceActivity.CmdListenerList.get(position).getName());
		// The "jianting" and "fasong" string resources are used as prefixes before the listener
		// and send data.
		holder.tvListener.setText(con.getResources().getString(R.string.jianting)+ControlDeviceActivity.CmdListenerList.get(position).getListenerData());
		holder.tvSend.setText(con.getResources().getString(R.string.fasong)+ControlDeviceActivity.CmdListenerList.get(position).getSendData());
		// Only the exact string LISTENER_STATE_OPEN shows the open icon; any other state shows
		// closed.
		if(ControlDeviceActivity.CmdListenerList.get(position).getListenerState().equals("LISTENER_STATE_OPEN")){
			holder.imgState.setImageResource(R.drawable.define_open);
		}else{
			holder.imgState.setImageResource(R.drawable.define_close);
		}
		// A new click listener replaces the old one on each bind, so a recycled row toggles the
		// entry at the position it was last bound to.
		holder.imgState.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A DAO is opened for each click and closed after the single update.
				CmdListenerInfoDao cmdInfoDao = new CmdListenerInfoDao(con);
				// OPEN becomes CLOSE, and any other state becomes OPEN. The changed entry is
				// written to the database straight away.
				if(ControlDeviceActivity.CmdListenerList.get(position).getListenerState().equals("LISTENER_STATE_OPEN")){
					ControlDeviceActivity.CmdListenerList.get(position).setListenerState("LISTENER_STATE_CLOSE");
					cmdInfoDao.updateData(ControlDeviceActivity.CmdListenerList.get(position));
				}else{
					ControlDeviceActivity.CmdListenerList.get(position).setListenerState("LISTENER_STATE_OPEN");
					cmdInfoDao.updateData(ControlDeviceActivity.CmdListenerList.get(position));
				}
				cmdInfoDao.closeDb();
				// Redraws the rows so the icon matches the new state.
				CmdListenerAdapter.this.notifyDataSetChanged();
			}
		});
		
		return convertView;
	}

	private class ViewHolder{
		private TextView tvName;
		private TextView tvListener;
		private TextView tvSend;
		private ImageView imgState;
	}
}
