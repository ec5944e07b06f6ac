/*
 * Plain in-memory form of one row of the image upload table. MBServiceDatabase.getImagesToUpload
 * fills these objects, and its add, update and delete methods take them back. _id mirrors the
 * table's primary key and stays 0 until it is set from a row read back, because insertion does not
 * write it back.
 */
package com.cyvorio.mobileserver.data;

public class MBServiceImageRecord
{
	private int _id;
	/**
	 * Boxed so that a SQL NULL attempt id can be held as null, while the other ids are primitives
	 * that default to 0.
	 */
	private Integer attemptid;
	private String path;
	private int workorderid;
	private int workordernumber;
	private int securityclientid;
	private int persontoserveid;
	private String status;
	private String lastattempt;
	private String token;
	/**
	 * Besides attemptid, this is the only field the table lets stay null; path, status,
	 * lastattempt and token must be set before an insert.
	 */
	private String uriLocation;
	
	public String getUriLocation()
	{
		return uriLocation;
	}
	
	public void setUriLocation(String uriLocation)
	{
		this.uriLocation = uriLocation;
	}

	public String getToken()
	{
		return token;
	}
	
	public void setToken(String token)
	{
		this.token = token;
	}

	public int get_id()
	{
		return _id;
	}
	
	public void set_id(int _id)
	{
		this._id = _id;
	}
	
	public Integer getAttemptid()
	{
		return attemptid;
	}

	public void setAttemptid(Integer myattemptid)
	{
		this.attemptid = myattemptid;
	}
	
	public int getWorkOrderNumber()
	{
		return workordernumber;
	}

	public void setWorkOrderNumber(int workordernumber)
	{
		this.workordernumber = workordernumber;
	}
	
	public int getWorkorderid()
	{
		return workorderid;
	}
	
	public void setWorkorderid(int workorderid)
	{
		this.workorderid = workorderid;
	}
	
	public int getSecurityclientid()
	{
		return securityclientid;
	}
	
	public void setSecurityclientid(int securityclientid)
	{
		this.securityclientid = securityclientid;
	}
	
	public int getPersontoserveid()
	{
		return persontoserveid;
	}
	
	public void setPersontoserveid(int persontoserveid)
	{
		this.persontoserveid = persontoserveid;
	}
	
	public String getPath()
	{
		return path;
	}
	
	public void setPath(String path)
	{
		this.path = path;
	}
	
	public String getStatus()
	{
		return status;
	}
	
	public void setStatus(String status)
	{
		this.status = status;
	}
	
	public String getLastattempt()
	{
		return lastattempt;
	}
	
	public void setLastattempt(String lastattempt)
	{
		this.lastattempt = lastattempt;
	}
}
