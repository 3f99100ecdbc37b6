/*
 * Binds a list of mail records to the rows of a list view. Each row shows the sender, a formatted
 * time, an attachment marker, the subject, the body and a fixed mail icon. The list comes from the
 * constructor or from setListData. getCount, getItem and getItemId treat a null or empty list as
 * empty. getView keeps its view lookups in a ViewHolder stored as the row's tag, so they run once
 * per inflated row.
 */
package com.evberia.woyou.ui.email.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evberia.woyou.logic.model.MailContentModel;
import com.evberia.woyou.ui.im.MessageUtils;
import com.evberia.woyou.utils.StringUtil;
import com.lorremex.R;

import java.util.List;

public class EmailContentAdapter extends BaseAdapter {
	private List<MailContentModel> listMailContent;
	private Context mContext;
	
	public EmailContentAdapter(List<MailContentModel> listData,Context context) {
		listMailContent = listData;
		mContext = context;
	}
	
	/**
	 * Only swaps the reference and notifies no observer here, so rows already drawn keep their
	 * content until the list view asks for them again.
	 */
	public void setListData(List<MailContentModel> listData) {
		listMailContent = listData;
	}
	
	@Override
	public int getCount() {
		return (listMailContent == null || listMailContent.isEmpty()) ? 0 : listMailContent.size();
	}

	@Override
	public Object getItem(int position) {
		return (listMailContent == null || listMailContent.isEmpty()) ? null : listMailContent.get(position);
	}

	@Override
	public long getItemId(int position) {
		return (listMailContent == null || listMailContent.isEmpty()) ? 0 : position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			// The row is inflated with no root, so the root layout parameters from the XML are not
			// applied at this point.
			convertView = LinearLayout.inflate(mContext, R.layout.new_email_list_item, null);
			viewHolder = new ViewHolder();
			viewHolder.receiveTime = (TextView) convertView.findViewById(R.id.email_receiver_time);
			viewHolder.headImage = (ImageView) convertView.findViewById(R.id.email_friend_image);
			viewHolder.sendName = (TextView) convertView.findViewById(R.id.email_send_name);
			viewHolder.emailAttachment = (ImageView) convertView.findViewById(R.id.email_attachment);
			viewHolder.emailSubject = (TextView) convertView.findViewById(R.id.email_subject);
			viewHolder.emailContent = (TextView) convertView.findViewById(R.id.email_content);
			// Storing the holder as the tag lets a recycled row skip all six findViewById calls on
			// later passes.
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		MailContentModel mailContent = (MailContentModel) getItem(position);
		viewHolder.sendName.setText(mailContent.getFromAddress());
		String differTime = MessageUtils.getFormatTime(mContext, mailContent
				.getLastTime());
		// A null or empty formatted time clears the text explicitly, because a recycled row may
		// still show the time of the mail it held before.
		if (StringUtil.isNullOrEmpty(differTime)) {
			viewHolder.receiveTime.setText("");
		} else {
			viewHolder.receiveTime.setText(differTime);
		}
		// Only the value 1 shows the attachment icon and any other value hides it, which also
		// resets whatever a recycled row showed.
		if (mailContent.getHasAttach() == 1) {
			viewHolder.emailAttachment.setVisibility(View.VISIBLE);
		} else {
			viewHolder.emailAttachment.setVisibility(View.GONE);
		}
		viewHolder.emailSubject.setText(mailContent.getSubject());
		viewHolder.emailContent.setText(mailContent.getBody());
		viewHolder.headImage.setBackgroundResource(R.drawable.icon_email);
		return convertView;
	}

	private static class ViewHolder {
		private ImageView headImage;
		private TextView sendName;
		private TextView emailSubject;
		private ImageView emailAttachment;
		private TextView receiveTime;
		private TextView emailContent;
	}
}
