/*
 * Turns a list of broadcast comments into rows of alternating colour that show the commenter, the
 * time and the text. The constructor loads the current user's contacts once into a map keyed by
 * friend user id. getView reuses or inflates a row, and setContent looks the commenter up in that
 * map to pick a name, formats the time and fills in the text. Comments containing @ go through
 * dealContent, which colours each mention and strips the id in angle brackets that follows it.
 */
package com.evberia.woyou.ui.broadcast;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evberia.woyou.logic.adapter.ContactInfoDbAdapter;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.logic.model.FeedCommentModel;
import com.evberia.woyou.ui.basic.BaseListAdapter;
import com.evberia.woyou.ui.im.ChatTextParser;
import com.evberia.woyou.ui.im.MessageUtils;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.StringUtil;
import com.lorremex.R;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 广播评论列表适配器
 */
public class CommentAdapter extends BaseListAdapter {
    public static final String TAG = "CommentAdapter";
    /** 上下文 */
    private Context context;

    /** 联系人 */
    private ContactInfoModel contact;

    /**
     * Converts the comment's millisecond time into a compact digit string, which is the form
     * setContent passes to MessageUtils.getFormatTime.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");

    /** 所有沃友联系人数据 */
    private Map<String, ContactInfoModel> map = new HashMap<String, ContactInfoModel>();
    /**
     * Holds the item of the latest getView call, which is then passed to setContent as a
     * parameter.
     */
    private FeedCommentModel model = null;

    /**
     * 构造方法
     * 
     * @param context
     */
    public CommentAdapter(Context context) {
        this.context = context;

        // The query is given the current user id; a null or empty result leaves the map empty, and
        // every commenter then falls back to the name sent with the comment.
        List<ContactInfoModel> mContactInfo = ContactInfoDbAdapter.getInstance(
                context).queryAllWithAZ(Config.getInstance().getUserid());

        if (mContactInfo != null && mContactInfo.size() > 0) {
            for (ContactInfoModel contact : mContactInfo) {
                // If two contacts share a friend user id, the one read last is kept.
                map.put(contact.getFriendUserId(), contact);
            }
        }
    }

    /**
     * 设置数据
     */
    @Override
    public void setData(List<? extends Object> list) {
        super.setData(list);
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public Object getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast requires every data item to be a FeedCommentModel.
        model = (FeedCommentModel) getDataSrc().get(position);
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(context,
                    R.layout.broadcast_comment_list_item, null);

            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.content = (TextView) convertView.findViewById(R.id.content);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Rows 1 and 3 get the light grey and rows 0, 2 and 4 get white. Both branches set a
        // colour because a recycled row would otherwise keep its previous one.
        if (position % 2 != 0) {
            convertView.setBackgroundColor(Color.parseColor("#f7f7f7"));
        } else {
            convertView.setBackgroundColor(Color.parseColor("#ffffff"));
        }

        setContent(model, holder);
        return convertView;
    }

    /**
     * 填充评论人、时间和内容
     * 
     * @param model
     * @param holder
     */
    private void setContent(FeedCommentModel model, ViewHolder holder) {

        // A locally stored display name is preferred for a known contact; otherwise the name sent
        // with the comment is used.
        contact = map.get(model.getCommentUserId());
        String mname = null;
        if (contact != null) {
            mname = contact.getDisplayName();
        } else {
            mname = model.getCommentUserName();
        }

        // The current user's own comments show the me string resource, whatever name was found
        // above.
        if (StringUtil.equals(model.getCommentUserId(), Config.getInstance()
                .getUserAccount())) {
            holder.name.setText(context.getResources().getString(R.string.me));
        } else {
            holder.name.setText(mname);
        }

        // getCommentTime must hold decimal milliseconds; a null or non-numeric value makes
        // parseLong throw.
        String time = format.format(Long.parseLong(model.getCommentTime()));
        holder.time.setText(MessageUtils.getFormatTime(context, time));
        // 设置内容，包括表情
        if (!model.getCommentDesc().contains("@")) {
            holder.content.setText(ChatTextParser.parseText(
                    model.getCommentDesc(), context));
        } else {
            SpannableStringBuilder design = null;
            design = dealContent(design, model.getCommentDesc());
            holder.content.setText(design);
            design.delete(0, design.length());
        }

    }

    /**
     * 高亮 @ 提及的名字，并去掉其后的 &lt;id&gt; 部分
     * 
     * @param design
     * @param source
     */
    private SpannableStringBuilder dealContent(SpannableStringBuilder design,
            String source) {
        // Matches @, then the shortest run of characters, then digits in angle brackets, for
        // example "@Tom<123>" in "hi @Tom<123> ok".
        String regex = "@.+?<\\d+>";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(source);

        CharSequence pareText = ChatTextParser.parseText(source, context);
        if (pareText instanceof SpannableStringBuilder) {
            design = (SpannableStringBuilder) pareText;
        } else {
            design = new SpannableStringBuilder(source);
        }

        // diff counts the characters already deleted, so offsets taken from the unchanged source
        // can be shifted onto the shrinking design. They line up only while design holds the
        // source's characters at the same offsets.
        int diff = 0;
        while (matcher.find()) {
            int start = matcher.start() - diff;
            String content = matcher.group();
            // Gives the length of the trailing <digits> part. For "hi @Tom<123> ok" the group
            // "@Tom<123>" gives 8 + 1 - 4 = 5, start 3 and end 12 - 5 = 7. "@Tom" at 3..7 is
            // coloured, 7..12 ("<123>") is deleted, and "hi @Tom ok" remains; a second mention
            // would be shifted left by 5.
            int diffColor = content.lastIndexOf('>') + 1
                    - content.lastIndexOf('<');
            diff += diffColor;

            int end = matcher.end() - diff;
            design.setSpan(new ForegroundColorSpan(context.getResources()
                    .getColor(R.color.http_blue)), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The exclusive span ends exactly at end, so deleting the text that follows it leaves
            // the span covering only the name.
            design.delete(end, end + diffColor);
        }

        return design;
    }

    private static class ViewHolder {
        private TextView name;
        private TextView time;
        private TextView content;
    }
}
