/*
 * Binds a list of DeviceInfoCache entries to rows with an icon, name, "mac:"-prefixed MAC and a
 * state area. The state area shows a spinning progress bar while the online value is -1, or a text
 * for values 0 to 5. Rows are recycled through a ViewHolder stored in each view's tag.
 */
package com.example.Study.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.Study.data.DeviceInfoCache;
import com.example.gicisky.HLKStudy.R;

import java.util.List;

public class DeviceAdapter extends BaseAdapter {
	Context con;
	List<DeviceInfoCache> list;
	DeviceInfoCache device;
	ViewHolder holder;

	public DeviceAdapter(List<DeviceInfoCache> li, Context con
			) {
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
	 * Replaces the list reference with the caller's list and asks the list view to rebind.
	 */
	public void updateList(List<DeviceInfoCache> list) {
		this.list = list;
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Inflation and view lookups happen only for a new row; recycled rows reuse the holder.
		if (convertView == null) {
			convertView = LayoutInflater.from(con).inflate(
					R.layout.item_device_adapter, null);
			holder = new ViewHolder();
			holder.m_tvState = convertView.findViewById(R.id.tvState);
			holder.m_progressBar = convertView.findViewById(R.id.progressBar);
			holder.m_tvName = convertView
					.findViewById(R.id.tvDeviceName);
			holder.m_tvMac = convertView
					.findViewById(R.id.tvDeviceMac);
			holder.m_imgIcon = convertView.findViewById(R.id.imgDeviceLog);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		device = list.get(position);
		String type = "";
		// The default icon is set on every bind so a recycled row does not keep the demo logo;
		// getType() must not return null here.
		holder.m_imgIcon.setImageResource(R.drawable.img_state_on_line);
		if(device.getType().equals("TYPE_DEMO")){
			type = "(含演示版)";
			holder.m_imgIcon.setImageResource(R.drawable.img_device_logo);
		}
		holder.m_tvName.setText(device.getName()+type);
		holder.m_tvMac.setText(device.getMac());
		holder.m_tvName.setText(device.getName());
		holder.m_tvMac.setText("mac:"+device.getMac());
		// The text is cleared first. An online value outside -1 to 5 then leaves it empty, with
		// progress bar and text visibility kept from the row's previous use.
		holder.m_tvState.setText("");
		// -1 shows only the spinner. Each other listed value hides the spinner and shows a text.
		if (list.get(position).getOnLine() == -1) {
			holder.m_progressBar.setVisibility(View.VISIBLE);
			holder.m_tvState.setVisibility(View.GONE);
		}else if(list.get(position).getOnLine() == 0){
			holder.m_progressBar.setVisibility(View.GONE);
			holder.m_tvState.setVisibility(View.VISIBLE);
			holder.m_tvState.setText("不存在");
		}else if (list.get(position).getOnLine() == 1) {
			holder.m_progressBar.setVisibility(View.GONE);
			holder.m_tvState.setVisibility(View.VISIBLE);
			// Values 1 to 3 take their text from string resources, while 0, 4 and 5 use literals.
			holder.m_tvState.setText(con.getResources().getString(R.string.device_online));
		}else if (device.getOnLine() == 2) {
			holder.m_progressBar.setVisibility(View.GONE);
			holder.m_tvState.setVisibility(View.VISIBLE);
			holder.m_tvState.setText(con.getResources().getString(R.string.device_offline));
		}else if(device.getOnLine() == 3){
			holder.m_progressBar.setVisibility(View.GONE);
			holder.m_tvState.setVisibility(View.VISIBLE);
			holder.m_tvState.setText(con.getResources().getString(R.string.device_weijihuo));
		}else if(device.getOnLine() == 4){
			holder.m_progressBar.setVisibility(View.GONE);
			holder.m_tvState.setVisibility(View.VISIBLE);
			holder.m_tvState.setText("未订阅");
		}else if(device.getOnLine() == 5){
			holder.m_progressBar.setVisibility(View.GONE);
			holder.m_tvState.setVisibility(View.VISIBLE);
			holder.m_tvState.setText("密码错误");
		}
		
		return convertView;
	}

	private class ViewHolder {
		private TextView m_tvName;
		private TextView m_tvMac;
		private TextView m_tvState;
		private ImageView m_imgIcon;
		private ProgressBar m_progressBar;
	}
}
