/*
 * Describes a security client read through Gson, with its name, id and two GPS values. The id is a
 * primitive and defaults to 0 when the JSON omits it. GpsLimit and GpsAccuracy are boxed and stay
 * null in that case, so callers must check them before doing arithmetic.
 */
package com.cyvorio.mobileserver.data;

import com.google.gson.annotations.Expose;

public class MBSecurityClient
{
	@Expose
	private String SecurityClientName;
	@Expose
	private int SecurityClientId;
	@Expose
	private Double GpsLimit;
	@Expose
	private Double GpsAccuracy;
	
	public int getSecurityClientId()
	{
		return SecurityClientId;
	}
	
	public void setSecurityClientId(int securityClientId)
	{
		SecurityClientId = securityClientId;
	}

	public String getSecurityClientName()
	{
		return SecurityClientName;
	}
	
	public void setSecurityClientName(String securityClientName)
	{
		SecurityClientName = securityClientName;
	}
	
	public Double getGpsLimit()
	{
		return GpsLimit;
	}

	public void setGpsLimit(Double gpsLimit)
	{
		GpsLimit = gpsLimit;
	}

	public Double getGpsAccuracy()
	{
		return GpsAccuracy;
	}
	
	public void setGpsAccuracy(Double gpsAccuracy)
	{
		GpsAccuracy = gpsAccuracy;
	}
}
