package com.cyvorio.mobileserver.data;

import com.google.gson.annotations.Expose;

/**
 * Gson model of one lookup option (Id, Code, Label). Spinners and lists show its label.
 */
public class MBLookupOption
{
	@Expose
	private int Id;
	@Expose
	private String Code;
	@Expose
	private String Label;

	public int getId()
	{
		return Id;
	}

	public void setId(int id)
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
