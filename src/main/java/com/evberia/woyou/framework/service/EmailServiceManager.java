/*
 * Stores pushed email notifications in the local mail table for the registered user.
 * registerNotification records the user ID and database adapter and subscribes to notification
 * 4110. handleNotification routes that ID to handleEmailNtf, which parses the XML, splits the mail
 * body into seven comma-separated fields and inserts one MailContentModel stamped with the receive
 * time. A call made before registerNotification has no adapter, so the insert throws and the catch
 * logs the failure.
 */
package com.evberia.woyou.framework.service;

import android.content.Context;

import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.framework.net.xmpp.bridge.IEngineBridge;
import com.evberia.woyou.framework.net.xmpp.data.MessageNotification;
import com.evberia.woyou.framework.net.xmpp.util.XmlParser;
import com.evberia.woyou.logic.adapter.MailContentDbAdapter;
import com.evberia.woyou.logic.model.MailContentModel;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;

import java.util.Date;

public class EmailServiceManager {

    private static final String TAG = "EmailServiceManager";

    /**
     * xml结构中一个mail记录中包含的元素个数
     */
    private static final int Mail_Element_Size = 7;

    private static EmailServiceManager instance = new EmailServiceManager();

    private String mUserSysId;

    private MailContentDbAdapter mMailcontentDbAdapter;

    private EmailServiceManager() {
    }

    public static EmailServiceManager getInstance() {
        return instance;
    }

    public void registerNotification(Context context, String userSysId, IEngineBridge engineBridge) {
        this.mUserSysId = userSysId;
        this.mMailcontentDbAdapter = MailContentDbAdapter.getInstance(context);
        registerNotification(engineBridge);
    }

    private void registerNotification(IEngineBridge engineBridge) {
        Log.debug(TAG, "[register email notification]");
        // This is the same component ID string that BroadcastServiceManager subscribes with.
        engineBridge.subNotify("{470DDA2C-3EAB-43db-AEFC-9169069B485C}", 4110);
    }

    public void handleNotification(int notifyID, String pushContent) {
        switch (notifyID) {
        case 4110:
            handleEmailNtf(pushContent);
            break;
        default:
            break;
        }
    }

    private void handleEmailNtf(String content) {
        Log.debug(TAG, "有新邮件到达，进行数据库更新");
        try {
            MessageNotification.EmailNtf ntfData = new XmlParser().parseXmlString(MessageNotification.EmailNtf.class, content);
            if (ntfData != null && ntfData.getMessage() != null) {
                String mailInfo = ntfData.getMessage().getEmailBody();
                if (!StringUtil.isNullOrEmpty(mailInfo)) {
                    String[] mailElements = splitMailString(mailInfo);
                    if (mailElements != null) {
                        // Index 0 is split out but not stored; fields 1 to 6 map to from, to,
                        // subject, body, attachment flag and mail ID.
                        String from = mailElements[1];
                        String to = mailElements[2];
                        String subject = mailElements[3];
                        String body = mailElements[4];
                        String attach = mailElements[5];
                        String mailId = mailElements[6];

                        MailContentModel model = new MailContentModel();
                        model.setFromAddress(from);
                        model.setToAddress(to);
                        model.setSubject(subject);
                        model.setBody(body);
                        // The attachment flag keeps only 0 or 1: "1" gives 1, while "3" and "yes"
                        // both give 0. A numeric string that Integer.valueOf cannot parse as an
                        // int throws, so the mail is logged as failed and not inserted.
                        if (StringUtil.isNumeric(attach)) {
                            int attachNumber = Integer.valueOf(attach);
                            if (attachNumber != 0 && attachNumber != 1) {
                                model.setHasAttach(0);
                            } else {
                                model.setHasAttach(attachNumber);
                            }
                        } else {
                            model.setHasAttach(0);
                        }
                        model.setMailId(mailId);
                        // The last time is when this push was handled, not a time carried in the
                        // mail itself.
                        model.setLastTime(Constants.MyDateFormat.TIMESTAMP_DF.format(new Date()));
                        Log.debug(TAG, model.toString());
                        mMailcontentDbAdapter.insert(mUserSysId, model);
                    }
                }
            }
        } catch (Exception e) {
            Log.error(TAG, "handleEmailNtf parse xml failed: " + e.getMessage());
        }
    }

    /**
     * 根据邮件元素分隔符分隔邮件相关的元素
     */
    private String[] splitMailString(String mailContent) {
        String[] mailElements = null;
        if (!StringUtil.isNullOrEmpty(mailContent)) {
            // Escaped backslashes "\\" are swapped for control char \2 first, so a field ending
            // in one keeps the comma after it as a separator.
            mailContent = mailContent.replace("\\\\", "\2");
            mailContent = mailContent.replace("\\,", "\1");

            // split drops trailing empty strings, so a mail whose last field is empty yields fewer
            // than seven parts and is rejected below.
            mailElements = mailContent.split(",");

            if (mailElements != null) {
                // Example: "0,a@x,b@y,Hi\, all,text,1,9" splits into seven parts and the subject
                // becomes "Hi, all". With "\\," the field ends in a backslash and the comma still
                // acts as a separator.
                if (mailElements.length == Mail_Element_Size) {
                    for (int i = 0; i < Mail_Element_Size; i++) {
                        mailElements[i] = mailElements[i].replace("\1", ",");
                        mailElements[i] = mailElements[i].replace("\2", "\\");
                    }
                } else {
                    // 如果分出来不是规定的格式，就当作没有分出来
                    mailElements = null;
                }
            }
        }
        return mailElements;
    }
}
