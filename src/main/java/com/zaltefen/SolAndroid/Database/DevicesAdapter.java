/*
 * Feeds a list view one TextView row per SolDevice, showing its name, from the list it was given.
 */
package com.zaltefen.SolAndroid.Database;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaltefen.SolAndroid.Helpers.SolDevice;
import com.zaltefen.SolAndroid.R;

import java.util.ArrayList;

/*
 * Rows of the devices found by a manual scan, one name each
 */
public class DevicesAdapter extends BaseAdapter
{
	private Activity context;
	private ArrayList<SolDevice> devices;

	public DevicesAdapter(Activity context, ArrayList<SolDevice> devices)
	{
		this.context = context;
		// The list is held, not copied, so changes appear after notifyDataSetChanged.
		this.devices = devices;
	}

	@Override
	public int getCount()
	{
		return devices.size();
	}

	@Override
	public Object getItem(int position)
	{
		return devices.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Position doubles as the id, so an id follows the row slot, not the device.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Reused rows are refilled; the root of device_row must be a TextView for this cast.
		TextView row = (TextView) (convertView != null ? convertView
				: context.getLayoutInflater().inflate(R.layout.device_row, parent, false));
		row.setText(devices.get(position).getName());
		return row;
	}
}
