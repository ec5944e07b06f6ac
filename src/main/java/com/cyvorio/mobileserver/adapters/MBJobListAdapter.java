/*
 * Binds each MBWorkOrder in the list to a row_workorder row that shows its address, its distance
 * and a numbered defendant line. getView inflates a row only when the list offers no recycled
 * view. It caches the row's three TextViews in an MBJobListHolder stored as the view's tag, and
 * later calls reuse that holder.
 */
package com.cyvorio.mobileserver.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyvorio.mobileserver.R;
import com.cyvorio.mobileserver.data.MBWorkOrder;

import java.util.List;

public class MBJobListAdapter extends ArrayAdapter<MBWorkOrder>
{
	private final Context context;
	private final List<MBWorkOrder> values;

	public MBJobListAdapter(Context context, List<MBWorkOrder> values)
	{
		super(context, R.layout.row_workorder, values);
		
		this.context = context;
		this.values = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		MBJobListHolder mviewholder;
		 
		// Recycled rows already carry their holder in the tag, so inflation and findViewById run
		// only for new rows.
		if(convertView == null)
		{
			mviewholder = new MBJobListHolder();
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// attachToRoot is false because the list adds the returned view itself; passing the
			// parent still lets the row XML's layout params apply.
			convertView = inflater.inflate(R.layout.row_workorder, parent, false);
		    
			mviewholder.textAddress = (TextView) convertView.findViewById(R.id.txtAddress);
			mviewholder.textDistance= (TextView) convertView.findViewById(R.id.txtDistance);
			mviewholder.textDefendant = (TextView) convertView.findViewById(R.id.txtDefendant);
			
			convertView.setTag(mviewholder);
		}
		else
		{
			mviewholder = (MBJobListHolder)convertView.getTag();
		}
	 
		mviewholder.textAddress.setText((values.get(position).toAddressString()));
		
		mviewholder.textDistance.setText(values.get(position).toDistanceString());
		
		// The work_order_list_line format receives the marker number and the "number - defendant"
		// text. For example, marker 3 and work order 1042 fill both of its arguments.
		mviewholder.textDefendant.setText(context.getString(R.string.work_order_list_line, 
				values.get(position).getMarkerNumber(),
				values.get(position).toDefendantString()));
	 
		return convertView;
	}
}
