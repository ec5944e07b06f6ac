/*
 * Carries the outcome of a save as deserialised by Gson: separate save and update flags, two ids
 * and a message. Every field is a boxed type, so any field absent from the JSON stays null. The
 * Boolean getters must therefore be null-checked before unboxing.
 */
package com.cyvorio.mobileserver.data;

import com.google.gson.annotations.Expose;

public class MBSaveResult
{
	@Expose
	private Boolean SaveSuccessful;
	@Expose
	private Boolean UpdateSuccessful;
	@Expose
	private Integer LogId;
	@Expose
	private Integer UniqueId;
	@Expose
	private String Message;
	
	public Boolean getSaveSuccessful()
	{
		return SaveSuccessful;
	}
	
	public void setSaveSuccessful(Boolean saveSuccessful)
	{
		SaveSuccessful = saveSuccessful;
	}
	
	public Boolean getUpdateSuccessful()
	{
		return UpdateSuccessful;
	}
	
	public void setUpdateSuccessful(Boolean updateSuccessful)
	{
		UpdateSuccessful = updateSuccessful;
	}
	
	public Integer getLogId()
	{
		return LogId;
	}
	
	public void setLogId(Integer logId)
	{
		LogId = logId;
	}
	
	public Integer getUniqueId()
	{
		return UniqueId;
	}
	
	public void setUniqueId(Integer uniqueId)
	{
		UniqueId = uniqueId;
	}
	
	public String getMessage()
	{
		return Message;
	}
	
	public void setMessage(String message)
	{
		Message = message;
	}
}
