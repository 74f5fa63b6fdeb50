/*
 * Same shape as CenterMessageListTO: the result fields from BaseTO plus a messages list of
 * CenterMessageTO, which is null when absent.
 */
package com.dorrevik.data.to;

import java.util.List;

/** The read state of messages. */
public class CheckReadMessageTO extends BaseTO {

    private List<CenterMessageTO> messages;

    public List<CenterMessageTO> getMessages() {
        return messages;
    }

    public void setMessages(List<CenterMessageTO> messages) {
        this.messages = messages;
    }
}
