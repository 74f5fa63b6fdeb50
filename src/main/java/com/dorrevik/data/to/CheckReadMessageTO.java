package com.dorrevik.data.to;

/** The answer to a read check of a conversation. */
public class CheckReadMessageTO extends BaseTO {
}
