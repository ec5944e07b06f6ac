/*
 * Caches one row's three TextViews so MBJobListAdapter can skip repeated findViewById lookups.
 */
package com.cyvorio.mobileserver.adapters;

import android.widget.TextView;

class MBJobListHolder
{
	public TextView textDistance;
	public TextView textDefendant;
	public TextView textAddress;
}
