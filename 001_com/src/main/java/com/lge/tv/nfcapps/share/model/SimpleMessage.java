/*
 * Holds one JSON message as seven string fields, read and written by the org.codehaus Jackson
 * mapper under two-letter keys. Each getter and setter pair carries the same @JsonProperty key.
 * The public constants give the known values for the packet name, contents type and command
 * fields, plus three error codes.
 */
package com.lge.tv.nfcapps.share.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Keys in incoming JSON that no setter claims are skipped instead of making deserialization fail.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class SimpleMessage {
	/**
	 * These private strings are the JSON key names. Changing one changes the JSON this class reads
	 * and writes.
	 */
	private final static String SIMPLE_MESSAGE_PACKET_NAME	= "PN";
	private final static String SIMPLE_MESSAGE_CONTENTS_TYPE = "CT";
	private final static String SIMPLE_MESSAGE_COMMAND = "CM";
	private final static String SIMPLE_MESSAGE_CONTENTS_URL	= "CU";
	private final static String SIMPLE_MESSAGE_TIME_SYNC = "TS";
	private final static String SIMPLE_MESSAGE_LENTH = "LT";
	private final static String SIMPLE_MESSAGE_START_TIME = "ST";
	
	public final static String SIMPLE_MESSAGE_PACKET_NAME_PUSH = "push";
	public final static String SIMPLE_MESSAGE_PACKET_NAME_CONTROL = "control";
	public final static String SIMPLE_MESSAGE_PACKET_NAME_ERROR = "error";
	
	public final static String SIMPLE_MESSAGE_CONTENTS_TYPE_PHOTO = "photo";
	public final static String SIMPLE_MESSAGE_CONTENTS_TYPE_VIDEO = "video";
	
	public final static String SIMPLE_MESSAGE_COMMAND_PLAY = "play";
	public final static String SIMPLE_MESSAGE_COMMAND_PAUSE = "pause";
	public final static String SIMPLE_MESSAGE_COMMAND_STOP = "stop";
	public final static String SIMPLE_MESSAGE_COMMAND_EXIT = "exit";
	public final static String SIMPLE_MESSAGE_COMMAND_BUFFERING = "buffering";
	public final static String SIMPLE_MESSAGE_COMMAND_SEEK = "seek";
	
	/**
	 * The error codes are strings ("1", "2", "3"), not numbers, so any comparison against them
	 * must be a string comparison.
	 */
	public final static String SIMPLE_MESSAGE_ERROR_PROCESS = "1";
	public final static String SIMPLE_MESSAGE_ERROR_PARAM = "2";
	public final static String SIMPLE_MESSAGE_ERROR_NETWORK = "3";
		
	/**
	 * Every field is a String, including time sync, length and start time, so numbers travel as
	 * text and the caller does any parsing. A key missing from the JSON leaves its field null.
	 */
	private String packetName;
	private String contentsType;
	private String command;
	private String contentsUrl;
	private String timeSync;
	private String length;
	private String startTime;
		
	/**
	 * Putting the same key on both the getter and the setter makes serialization write "PN" and
	 * deserialization read "PN" for this one field. The same pattern repeats for each field below.
	 */
	@JsonProperty(SIMPLE_MESSAGE_PACKET_NAME)
    public String getPacketName() {
        return packetName;
    }
	
	@JsonProperty(SIMPLE_MESSAGE_PACKET_NAME)
	public void setPacketName(String packetName) {
        this.packetName = packetName;
    }
	
	@JsonProperty(SIMPLE_MESSAGE_CONTENTS_TYPE)
    public String getContentsType() {
        return contentsType;
    }
	
	@JsonProperty(SIMPLE_MESSAGE_CONTENTS_TYPE)
	public void setContentsType(String contentsType) {
        this.contentsType = contentsType;
    }
	
	
	@JsonProperty(SIMPLE_MESSAGE_COMMAND)
    public String getCommand() {
        return command;
    }
	
	@JsonProperty(SIMPLE_MESSAGE_COMMAND)
	public void setCommand(String command) {
        this.command = command;
    }
	
	@JsonProperty(SIMPLE_MESSAGE_CONTENTS_URL)
    public String getContentsUrl() {
        return contentsUrl;
    }
	
	@JsonProperty(SIMPLE_MESSAGE_CONTENTS_URL)
	public void setContentsUrl(String contentsUrl) {
        this.contentsUrl = contentsUrl;
    }
	
	@JsonProperty(SIMPLE_MESSAGE_TIME_SYNC)
    public String getTimeSync() {
        return timeSync;
    }
	
	@JsonProperty(SIMPLE_MESSAGE_TIME_SYNC)
	public void setTimeSync(String timeSync) {
        this.timeSync = timeSync;
    }
	
	@JsonProperty(SIMPLE_MESSAGE_LENTH)
    public String getLength() {
        return length;
    }
	
	@JsonProperty(SIMPLE_MESSAGE_LENTH)
	public void setLength(String length) {
        this.length = length;
    }
	
	@JsonProperty(SIMPLE_MESSAGE_START_TIME)
    public String getStartTime() {
        return startTime;
    }
	
	@JsonProperty(SIMPLE_MESSAGE_START_TIME)
	public void setStartTime(String startTime) {
        this.startTime = startTime;
    }
}
