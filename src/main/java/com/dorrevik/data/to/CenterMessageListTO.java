package com.dorrevik.data.to;

import java.util.List;

/** The message centre's conversations of the user. */
public class CenterMessageListTO extends BaseTO {

    private List<CenterMessageTO> messages;

    public List<CenterMessageTO> getMessages() {
        return messages;
    }
}
