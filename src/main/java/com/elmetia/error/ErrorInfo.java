/*
 * Plain holder for an error code, three message strings and an arbitrary context object, all
 * public fields filled by the constructor.
 */
package com.elmetia.error;

public class ErrorInfo
{
	public int code;
	public String description;
	public String failureReason;
	public String recoverySuggestion;
	public Object context;
	
	public ErrorInfo(int code, String description, String failureReason, String recoverySuggestion, Object context){
		this.code = code;
		this.description = description;
		this.failureReason = failureReason;
		this.recoverySuggestion = recoverySuggestion;
		this.context = context;
	}
}
