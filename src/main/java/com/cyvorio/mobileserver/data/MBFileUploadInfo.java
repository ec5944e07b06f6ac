package com.cyvorio.mobileserver.data;

/**
 * Outcome of one upload request: the HTTP response code, a status word and the upload's location.
 */
public class MBFileUploadInfo
{
	private int responseCode;
	private String status;
	private String location;

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public String getLocation()
	{
		return location;
	}

	public void setLocation(String location)
	{
		this.location = location;
	}
}
