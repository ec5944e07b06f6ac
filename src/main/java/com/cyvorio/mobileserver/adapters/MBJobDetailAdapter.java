/*
 * Wraps a list of MBPersonToServe in a stock ArrayAdapter, so each row shows the item's toString
 * text (the person's name) in the given text-view layout.
 */
package com.cyvorio.mobileserver.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.cyvorio.mobileserver.data.MBPersonToServe;

import java.util.List;

public class MBJobDetailAdapter extends ArrayAdapter<MBPersonToServe>
{
	private final Context context;
	
	public MBJobDetailAdapter(Context context, int textViewResourceId, List<MBPersonToServe> objects)
	{
		super(context, textViewResourceId, objects);

		this.context = context;
	}
}
