/*
 * Holds one service type as mapped by Gson: a numeric id, its display text and an attribute
 * string. toString returns the ServiceType text, so an ArrayAdapter of these shows that text on
 * each row.
 */
package com.cyvorio.mobileserver.data;

import com.google.gson.annotations.Expose;

public class MBServiceType
{
	@Expose
	private int ServiceId;
	@Expose
	private String ServiceType;
	@Expose
	private String Attribute;
	
	public int getServiceId()
	{
		return ServiceId;
	}

	public void setServiceId(int serviceId)
	{
		ServiceId = serviceId;
	}

	public String getServiceType()
	{
		return ServiceType;
	}
	
	public void setServiceType(String serviceType)
	{
		ServiceType = serviceType;
	}
	
	public String getAttribute()
	{
		return Attribute;
	}
	
	public void setAttribute(String attribute)
	{
		Attribute = attribute;
	}
	
	@Override
	public String toString()
	{
		return ServiceType;
	}
}
