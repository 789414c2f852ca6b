/*
 * Builds ListView rows for Bluetooth devices, showing each device's name and address. For non-BLE
 * lists it also shows a bound or unbound status. The device list is held by reference, and
 * getCount reads its current size.
 */
package com.privomex.jetcam2.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.privomex.jetcam2.BaseItems.BluetoothAppDevice;
import com.privomex.jetcam2.R;

import java.util.List;

public class BlueToothListAdapter extends BaseAdapter {

  LayoutInflater inflater;
  private List<BluetoothAppDevice> list = null;
  private Context context;
  private boolean isBLE;

  public BlueToothListAdapter(Context context, List<BluetoothAppDevice> list, boolean isBLE) {
    inflater = LayoutInflater.from(context);
    this.list = list;
    this.context = context;
    this.isBLE = isBLE;
  }

  @Override
  public int getCount() {
    return list.size();
  }

  @Override
  public Object getItem(int position) {
    // Returns the position rather than the device, so callers must index the list themselves.
    return position;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
  	
    // Inflates a new row on every call and ignores convertView; with a null root, the layout
    // params of the XML root are not applied.
    convertView = inflater.inflate(R.layout.bluetooth_status, null);
    
    final String UNKNOWN = "Unknown";
    String bluetoothName = list.get(position).getBluetoothName();
    // A device with no name is shown as "Unknown".
    if(null == bluetoothName){
    	bluetoothName = UNKNOWN;
    }
    TextView txt = (TextView) convertView.findViewById(R.id.bluetooth_name);
    txt.setText(bluetoothName);
    
    
    txt = (TextView) convertView.findViewById(R.id.bluetooth_mac);
    txt.setText(list.get(position).getBluetoothAddr());
    
    txt = (TextView) convertView.findViewById(R.id.bluetooth_connect);

	// BLE lists hide the status view and return early, so no status text or colour is set for
	// them.
	if (!isBLE) {
		txt.setVisibility(View.VISIBLE);
	} else {
		txt.setVisibility(View.GONE);
		return convertView;
	}
    
    // A connected device shows green "Binded"; any other device shows red "Unbinded".
    if(list.get(position).getBluetoothConnect()==true)
    {
    	txt.setText("Binded");
    	txt.setTextColor(context.getResources().getColor(R.color.green));
    }
    else
    {
    txt.setText("Unbinded");
    txt.setTextColor(context.getResources().getColor(R.color.red));
    }
    
    return convertView;
   }
}
