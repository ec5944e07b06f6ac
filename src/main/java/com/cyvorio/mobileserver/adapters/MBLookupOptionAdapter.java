/*
 * Lists MBLookupOption items through a stock ArrayAdapter and remembers one selected position.
 */
package com.cyvorio.mobileserver.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.cyvorio.mobileserver.data.MBLookupOption;

import java.util.List;

public class MBLookupOptionAdapter extends ArrayAdapter<MBLookupOption>
{
	private final Context context;
	/**
	 * -1 means nothing is selected, and getSelectedItem then returns null.
	 */
	private int selectedPos = -1;
	
	public MBLookupOptionAdapter(Context context, int textViewResourceId, List<MBLookupOption> objects)
	{
		super(context, textViewResourceId, objects);

		this.context = context;
	}
	
	public void setSelectedPosition(int pos)
	{
		selectedPos = pos;
		// Tells attached views that the data changed, so they redraw after the selection moves.
		notifyDataSetChanged();
	}

	public MBLookupOption getSelectedItem()
	{
		if(selectedPos < 0)
			return null;
		
		// Callers must keep the position below getCount(), because getItem throws otherwise.
		return getItem(selectedPos);
	}
}
