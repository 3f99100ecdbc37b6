package com.evberia.woyou.ui.email;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evberia.woyou.logic.adapter.ConversationDbAdapter;
import com.evberia.woyou.logic.adapter.MailContentDbAdapter;
import com.evberia.woyou.logic.model.MailContentModel;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.ui.email.adapter.EmailContentAdapter;
import com.evberia.woyou.utils.Config;
import com.lorremex.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 超邮小助手: the mails pushed to the user, newest first. The title counts the new ones; opening
 * the list reads them all, so the helper's conversation shows no unread mail any more.
 */
public class EmailListActivity extends BasicActivity {

    /** the conversation row of the e-mail helper (MailContentDbAdapter.insert) */
    private static final String MAIL_CONVERSATION_ID = "-4";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_home);

        findViewById(R.id.left_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String userId = Config.getInstance().getUserid();
        // Read before markAllRead clears it, so the title counts the mails that were new when the
        // list opened.
        int unread = EmailManager.getUnreadMailNum(this);
        TextView title = (TextView) findViewById(R.id.title);
        if (unread > 0) {
            title.setText(getString(R.string.email_title_unread, getString(R.string.email_tile), unread));
        } else {
            title.setText(R.string.email_tile);
        }

        List<MailContentModel> mails = MailContentDbAdapter.getInstance(this).queryAll(userId);
        ListView listView = (ListView) findViewById(R.id.email_list);
        listView.setEmptyView(findViewById(R.id.email_list_empty));
        listView.setAdapter(new EmailContentAdapter(mails, this));

        // Runs after the title and the list are built, so both reflect the mails as they were
        // before being marked read.
        markAllRead(userId);
    }

    /**
     * Marks every mail read and zeroes the helper conversation's unreadMsg. The kept count is
     * dropped last, so the next read sees the updated table.
     */
    private void markAllRead(String userId) {
        MailContentDbAdapter.getInstance(this).changeAllToReaded(userId);
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("unreadMsg", 0);
        ConversationDbAdapter.getInstance(this).updateByConversationId(userId, MAIL_CONVERSATION_ID, values);
        EmailManager.clearUnreadMailNumResult();
    }
}
