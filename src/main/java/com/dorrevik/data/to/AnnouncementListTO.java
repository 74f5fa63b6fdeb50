/*
 * Reads the result fields through BaseTO plus a messages array; the list is null, not empty, when
 * the key is missing.
 */
package com.dorrevik.data.to;

import java.util.List;

/** The announcements of the log-in panel. */
public class AnnouncementListTO extends BaseTO {

    private List<MessageTO> messages;

    public List<MessageTO> getMessages() {
        return messages;
    }

    public void setMessages(List<MessageTO> messages) {
        this.messages = messages;
    }
}
