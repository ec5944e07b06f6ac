/*
 * Holds one work order deserialised by Gson, plus a device location that must be set through
 * setCurrentlocation before any distance can be computed. getDistanceFrom measures from that
 * location to the order's latitude and longitude. toDistanceString and toString convert that
 * result to feet. MBJobListAdapter shows toAddressString, toDistanceString and toDefendantString
 * in each row.
 */
package com.cyvorio.mobileserver.data;

import android.location.Location;

import com.google.gson.annotations.Expose;

import java.util.Date;
import java.util.Locale;

public class MBWorkOrder
{
	@Expose
	private String defendant;
	@Expose
	private String address;
	@Expose
	private String addressGC;
	@Expose
	private String city;
	@Expose
	private boolean isLookupNeeded;
	@Expose
	private Date lastActivity;
	/**
	 * The coordinates are boxed, so they stay null when absent from the JSON, and getDistanceFrom
	 * treats that as an unknown position.
	 */
	@Expose
	private Double latitude;
	@Expose
	private Double longitude;
	@Expose
	private Integer numberOfAttempts;
	@Expose
	private int processServerId;
	@Expose
	private int securityClientId;
	@Expose
	private String state;
	@Expose
	private int workOrderId;
	@Expose
	private int workOrderNumber;
	@Expose
	private String zipCode;
	
	/**
	 * MBJobListAdapter passes this number into each row's format string.
	 */
	@Expose
	private int markerNumber;
	private Location currentlocation;

	public String getDefendant() {	return defendant; }
	public void setDefendant(String defendant) { this.defendant = defendant; }

	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }

	public String getAddressGC() { return addressGC; }
	public void setAddressGC(String addressGC) { this.addressGC = addressGC; }

	public String getCity() { return city; }
	public void setCity(String city) { this.city = city; }
	
	public boolean isIslookupneeded() { return isLookupNeeded; }
	public void setIslookupneeded(boolean islookupneeded) { isLookupNeeded=islookupneeded; }
	
	public Date getLastactivity() {	return lastActivity; }
	public void setLastactivity(Date lastactivity) { lastActivity = lastactivity; }

	public Double getLatitude() {	return latitude; }
	public void setLatitude(Double latitude) { this.latitude = latitude; }

	public Double getLongitude() { return longitude; }
	public void setLongitude(Double longitude) { this.longitude = longitude; }
	
	public Integer getNumberofattempts() { return numberOfAttempts; }
	public void setNumberofattempts(Integer numberofattempts) { numberOfAttempts=numberofattempts; }
	
	public int getProcessserverid() { return processServerId; }
	public void setProcessserverid(int processserverid) { processServerId = processserverid; }
	
	public int getSecurityclientid() { return securityClientId; }
	public void setSecurityclientid(int securityclientid) { securityClientId = securityclientid; }
	
	public String getState() { return state; }
	public void setState(String state) { this.state = state; }
	
	public int getWorkorderid() { return workOrderId; }
	public void setWorkorderid(int workorderid) { workOrderId = workorderid; }
	
	public int getWorkordernumber() { return workOrderNumber; }
	public void setWorkordernumber(int workordernumber) { this.workOrderNumber = workordernumber; }

	public String getZipcode() { return zipCode; }
	public void setZipcode(String zipcode) { this.zipCode = zipcode; }
	
	// Distance in metres from the current location, or null if either position is unknown
	public float[] getDistanceFrom()
	{
		try
		{
			float[] results = new float[3];
			
			if(getLatitude() == null || getLongitude() == null || currentlocation == null)
				return null;
			
			// Location.distanceBetween writes the distance into results[0], the initial bearing
			// into [1] and the final bearing into [2], so all three slots of this array are
			// filled.
			Location.distanceBetween(currentlocation.getLatitude(), currentlocation.getLongitude(), getLatitude(), getLongitude(), results);
	    
			return results;
		}
		catch (Exception e)
		{
			// Any exception from the calculation becomes the same null that an unknown position
			// gives.
			return null;
		}
	}

	public int getMarkerNumber()
	{
		return markerNumber;
	}

	public void setMarkerNumber(int markerNo)
	{
		markerNumber = markerNo;
	}

	public Location getCurrentlocation()
	{
		return currentlocation;
	}
	
	public void setCurrentlocation(Location location)
	{
		currentlocation = location;
	}

	public String toDistanceString()
	{
		// Stays as the text when getDistanceFrom returns null, that is, when a coordinate or the
		// current location is missing.
		String sDistance = "??";
    	
    	// 3.281 feet per metre turns 100 m into 328.10, which %20.2f right-aligns in a
    	// 20-character field before the space and foot mark.
    	float[] results = getDistanceFrom();

    	// metres to feet
    	if(results != null && results.length >= 1 && results[0] >= 0)
			sDistance = String.format(Locale.US, "%20.2f '", results[0] * 3.281);
		
		return sDistance;
	}
	
	public String toDefendantString()
	{
		// Gives text such as "1042 - " followed by the defendant, and a null defendant prints as
		// "null".
		return Integer.toString(workOrderNumber) + " - " + defendant;
	}

	public String toAddressString()
	{
		// The parts are joined by single spaces, and each null part appears as the text "null".
		return address + " " + city + " " + zipCode;
	}

	@Override
	public String toString()
	{
		String sDistance = "?";
    	
    	float[] results = getDistanceFrom();

    	// Same conversion as toDistanceString, but with the word feet and a single ? placeholder.
    	// For example, 10 m ends the line with 32.81 padded to 20 characters, followed by " feet".
    	if(results != null && results.length >= 1 && results[0] >= 0)
			sDistance = String.format(Locale.US, "%20.2f feet", results[0] * 3.281);
		
		return Integer.toString(workOrderNumber) + " - " + address + " " + city + " " + zipCode + " -------- " + sDistance;
	}
}
