// Stand-in for the Tencent QQ Connect SDK (sign-in service, not available here): the listener of its calls.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
