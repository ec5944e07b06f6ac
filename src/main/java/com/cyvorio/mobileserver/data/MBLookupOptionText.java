package com.cyvorio.mobileserver.data;

import com.google.gson.annotations.Expose;

/**
 * Gson model of one lookup option whose Id is text. Spinners and lists show its label.
 */
public class MBLookupOptionText
{
	@Expose
	private String Id;
	@Expose
	private String Code;
	@Expose
	private String Label;

	public String getId()
	{
		return Id;
	}

	public void setId(String id)
	{
		Id = id;
	}

	public String getCode()
	{
		return Code;
	}

	public void setCode(String code)
	{
		Code = code;
	}

	public String getLabel()
	{
		return Label;
	}

	public void setLabel(String label)
	{
		Label = label;
	}

	@Override
	public String toString()
	{
		return Label;
	}
}
