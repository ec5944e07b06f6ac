/*
 * Holds one person to serve as mapped by Gson, with an attempt count, a last activity date, an id
 * and a name. The @Expose marks only matter to a Gson built with
 * excludeFieldsWithoutExposeAnnotation.
 */
package com.cyvorio.mobileserver.data;

import com.google.gson.annotations.Expose;

import java.util.Date;

public class MBPersonToServe
{
	@Expose
	private int NumberOfAttempts;
	@Expose
	private Date LastActivityDate;
	@Expose
	private int PersonToServeId;
	@Expose
	private String PersonToServe;
	
	public int getNumberOfAttempts()
	{
		return NumberOfAttempts;
	}
	
	public void setNumberOfAttempts(int numberOfAttempts)
	{
		NumberOfAttempts = numberOfAttempts;
	}
	
	public Date getLastActivityDate()
	{
		return LastActivityDate;
	}

	public void setLastActivityDate(Date lastActivityDate)
	{
		LastActivityDate = lastActivityDate;
	}

	public int getPersonToServeId()
	{
		return PersonToServeId;
	}
	
	public void setPersonToServeId(int personToServeId)
	{
		PersonToServeId = personToServeId;
	}

	public String getPersonToServe()
	{
		return PersonToServe;
	}
	
	public void setPersonToServe(String personToServe)
	{
		PersonToServe = personToServe;
	}

	/**
	 * MBJobDetailAdapter rows use this text, so a person with no name set yields null here.
	 */
	@Override
	public String toString()
	{
		return getPersonToServe();
	}
}
