/*
 * Binds a list of DeviceInfoCache entries to rows showing MAC, online state text and send and
 * return counts. A ViewHolder kept in each row's tag avoids repeated findViewById calls on
 * recycled rows.
 */
package com.example.Study.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.Study.data.DeviceInfoCache;
import com.example.gicisky.HLKStudy.R;

import java.util.List;

public class AllDeviceAdapter extends BaseAdapter {
	List<DeviceInfoCache> list;
	Context con;
	/**
	 * holder and device are scratch fields overwritten on every getView call; they hold no per-row
	 * state between calls.
	 */
	ViewHolder holder;
	DeviceInfoCache device;

	public AllDeviceAdapter(List<DeviceInfoCache> li, Context con) {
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
	 * Swaps in the caller's list reference and calls notifyDataSetInvalidated, which tells the
	 * list view the old data is no longer valid.
	 */
	public void updateList(List<DeviceInfoCache> list) {
		this.list = list;
		this.notifyDataSetInvalidated();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Inflation happens only when the list view supplies no recycled row. Otherwise the holder
		// is taken from the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(con).inflate(
					R.layout.item_all_device, null);
			holder = new ViewHolder();
			holder.m_tvNumber = convertView.findViewById(R.id.tvMac);
			holder.m_tvState = convertView
					.findViewById(R.id.tvState);
			holder.m_tvSend = convertView.findViewById(R.id.tvSend);
			holder.m_tvReturn = convertView
					.findViewById(R.id.tvReturn);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		device = list.get(position);

		holder.m_tvNumber.setText(device.getMac());
		// States 0 to 3 each set a text. Any other value sets nothing, leaving whatever text the
		// recycled row last showed.
		if (device.getOnLine() == 0) {
			holder.m_tvState.setText("连接...");
		}else if (device.getOnLine() == 1) {
			holder.m_tvState.setText("在线");
		}else if (device.getOnLine() == 2) {
			holder.m_tvState.setText("离线");
		}else if (device.getOnLine() == 3){
			holder.m_tvState.setText("未激活");
		}
		// The counts are joined with "" so a String is passed; setText(int) would treat the number
		// as a resource id.
		holder.m_tvSend.setText(""+device.getSendCount());
		holder.m_tvReturn.setText(""+device.getReturnCount());
			return convertView;
	}

	private class ViewHolder {
		TextView m_tvNumber;
		TextView m_tvState;
		TextView m_tvSend;
		TextView m_tvReturn;
	}
}
