/*
 * Stand-in for Tencent TDM data reporting (analytics service; not part of this project): the user
 * record the game fills in.
 */
package com.tencent.tdm.defines;

public class UserInfo {
	public String UserID, NickName, Region;
	public int AccountType, Gender, Age, Level;
}
