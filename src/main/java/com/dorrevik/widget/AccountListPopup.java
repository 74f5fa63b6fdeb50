/*
 * Builds a popup with one row for each user stored by DatabaseUtil, labelled from the user and
 * from LoginFragment.accountRemarkCache. Picking a row closes the list through the host's account
 * page and passes the user to the listener. Deleting removes the database row and the on-screen
 * row, then tells the listener. The rows are built once, in the constructor.
 */
package com.dorrevik.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorrevik.data.to.AccountRemarkTO;
import com.dorrevik.data.to.UserTO;
import com.dorrevik.db.DatabaseUtil;
import com.dorrevik.fragment.LoginFragment;

import java.util.List;

/**
 * The saved accounts under the account field: a row per account (its id, name and remark) that picks it,
 * and a delete button that removes it from the user database.
 */
public class AccountListPopup extends PopupWindow {

    public interface OnAccountActionListener {
        void onAccountSelected(UserTO user);

        void onAccountDeleted();
    }

    private final LoginFragment host;

    public AccountListPopup(LoginFragment host, Context context, final OnAccountActionListener listener) {
        super(context);
        this.host = host;
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        // The returned instance is dropped; the static getAllUsers call right after it supplies
        // the rows.
        DatabaseUtil.getInstance(context);
        List<UserTO> users = DatabaseUtil.getAllUsers();
        for (final UserTO user : users) {
            final LinearLayout row = new LinearLayout(context);
            TextView name = new TextView(context);
            // For example, uid 1001, name player and remark alt give the label 1001 player (alt);
            // a null name or remark is left out.
            StringBuilder label = new StringBuilder().append(user.getUid());
            if (user.getUserName() != null) {
                label.append(' ').append(user.getUserName());
            }
            // Remarks are read only when the popup is built, so a remark cached later shows in the
            // next popup.
            AccountRemarkTO remark = LoginFragment.accountRemarkCache.get(user.getUid());
            if (remark != null && remark.getRemark() != null) {
                label.append(" (").append(remark.getRemark()).append(')');
            }
            name.setText(label);
            name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing goes through the account page's toggle, not through dismiss on this
                    // window.
                    dismissPopup();
                    listener.onAccountSelected(user);
                }
            });
            // Zero width with weight 1 gives the label all the space the delete button leaves.
            row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Button delete = new Button(context);
            delete.setText("X");
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletion goes by mid, not by the uid in the label; the row leaves the screen
                    // before the listener runs.
                    DatabaseUtil.getInstance(v.getContext()).deleteUser(user.getMid());
                    ((ViewGroup) row.getParent()).removeView(row);
                    listener.onAccountDeleted();
                }
            });
            row.addView(delete);
            list.addView(row);
        }
        setContentView(list);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setOutsideTouchable(false);
    }

    /** Closes the list and brings the account form back. */
    public void dismissPopup() {
        host.accountPage.toggleAccountPopup();
    }

    /**
     * Rounds to the nearest pixel: 2 dp at density 2.75 is 5.5 + 0.5 = 6.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
