/*
 * Copies an STapeInfo's values into public fields that the serializer sends as JSON. Every value
 * keeps its stored name except tapeName, which is sent as name.
 */
package telvabex.catdv.restapi.dto;

import telvabex.catdv.shared.STapeInfo;

/**
 * The tape details of a clip's tape.
 */
public class TapeInfo
{
	public int ID;
	public String name;
	public String description;
	public String notes;
	public String location;
	public String format;
	public String reelNumber;
	public String videographer;
	public String project;
	public String status;

	public TapeInfo(STapeInfo tapeInfo)
	{
		ID = tapeInfo.ID;
		name = tapeInfo.tapeName;
		description = tapeInfo.description;
		notes = tapeInfo.notes;
		location = tapeInfo.location;
		format = tapeInfo.format;
		reelNumber = tapeInfo.reelNumber;
		videographer = tapeInfo.videographer;
		project = tapeInfo.project;
		status = tapeInfo.status;
	}
}
