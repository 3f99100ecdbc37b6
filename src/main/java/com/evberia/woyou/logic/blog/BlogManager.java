/*
 * Builds XML requests for a blog server and turns its XML replies into model objects, one action
 * code at a time. The value of getAction() drives three matching switches: getUrl picks the
 * servlet path under the configured blog server, getBody builds the XML body from the
 * getSendData() map, and handleData parses the reply text with a handler chosen for that action.
 * Every request body carries the account, token and terminal fields that appendPublicXmlRequestStr
 * reads from the Config singleton. Some replies also update local storage through a lazily built
 * BlogDaoBean, or update Config.BIND_BLOG. getStatusCount and blogReleasePicServlet send their own
 * HTTP requests outside that flow.
 */
package com.evberia.woyou.logic.blog;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.framework.net.http.HttpManager;
import com.evberia.woyou.framework.net.http.Request;
import com.evberia.woyou.logic.blog.database.BlogDaoBean;
import com.evberia.woyou.logic.blog.handler.BlogCommentsReadXmlHandler;
import com.evberia.woyou.logic.blog.handler.NewTipSaxHandler;
import com.evberia.woyou.logic.blog.handler.ResponseResultHandler;
import com.evberia.woyou.logic.blog.handler.StatusCountHandler;
import com.evberia.woyou.logic.blog.handler.ThirdWeiboSaxHandler;
import com.evberia.woyou.logic.model.blog.BlogResultSet;
import com.evberia.woyou.logic.model.blog.Comment;
import com.evberia.woyou.logic.model.blog.Cursor;
import com.evberia.woyou.logic.model.blog.DoubleFans;
import com.evberia.woyou.logic.model.blog.Mb;
import com.evberia.woyou.logic.model.blog.NewTip;
import com.evberia.woyou.logic.model.blog.ResponseResult;
import com.evberia.woyou.logic.model.blog.StatusCount;
import com.evberia.woyou.logic.model.blog.ThirdWeibo;
import com.evberia.woyou.logic.model.blog.User;
import com.evberia.woyou.logic.model.blog.Weibo;
import com.evberia.woyou.utils.Base64Util;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.FileUtil;
import com.evberia.woyou.utils.HttpUtil;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.xml.parser.XmlParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Each action constant below has a case in getUrl, getBody and handleData. An action outside that
 * set makes all three return null, so a new action needs a case in each switch.
 */
public class BlogManager extends HttpManager {

    private static final String TAG = "BlogManager";
    /**
     * Action codes compared against getAction(), with values from 101 to 114. SYNC_WEIBO_NEW
     * shares the URL, body builder and reply parsing of SEND_NEW_BLOG.
     */
    public static final int BIND_BLOG = 101;
    /**
     * Keys read from the getSendData() map by the body builders. Their values are cast to String,
     * or to String[] for WEIBO_IDS, so a value of another type fails with a ClassCastException
     * when the body is built.
     */
    public static final String WITH_NEW_STATUS = "with_new_status";
    public static final String SINCE_ID = "since_id";
    public static final int SEARCH_THIRD_BLOG = 102;
    public final static String COUNT = "count";
    public static final int GET_NEW_BLOG = 103; // 拉取最新微博信息
    public static final int SEND_NEW_BLOG = 104;
    public static final int FORWARD_BLOG = 105;
    public static final int COMMENT_BLOG = 106;
    public static final int GET_BLOG_BY_ID = 107;
    public static final int GET_COMMENT_LIST = 108;
    public static final int GET_USER_INFO_BY_ID = 109;
    public static final int MENTION_ME = 110;
    public static final int GET_NEW_TIP = 111;
    public static final int GET_SEARCH_WEIBO_USER = 112;
    public static final int SYNC_WEIBO_NEW = 113;
    public static final int GET_DOUBLE_FANS = 114;

    /**
     * More send-data keys. SAME_BLOG is not read as a key: handleData returns it as the result
     * text when a release reply carries retn 1125. SINA_BLOG is the literal that several builders
     * write into the weiboid element.
     */
    public final static String PAGE = "page";
    public static final String WEIBO_ID = "weiboId";
    public static final String ID = "id";
    public static final String SCREEN_NAME = "screen_name";
    public static final String SINA_BLOG = "SINA_WEIBO";
    public static final String IN_REPLY_TO_STATUS_ID = "in_reply_to_status_id";
    public static final String LAT = "lat";
    public static final String PERSONAL_LETTER_ID = "personal_letter_id";
    public static final String MB_ACCOUNT = "mbAccount";
    public static final String MB_PASSWORD = "mbPasswrd";
    public static final String MB_BINDSTAT = "mbBindstat";
    public static final String STATUS = "status";
    public static final String LONGITUDE = "longitude";
    public static final String ANNOTATIONS = "annotations";
    public static final String IS_COMMENT = "isComment";
    public static final String SAME_BLOG = "sameBlog";
    public static final String PARAM_WEIBO_ID = "paramweiboid";
    public static final String MAX_ID = "MaxId";
    public static final String SCREEN_NAMES = "screen_names";
    public static final String WEIBO_IDS = "weiboIds";

    /**
     * Paging keys for GET_DOUBLE_FANS, which getDoubleFansParam writes into the count and cursor
     * elements.
     */
    public static final String DOUBLE_FANAS_PAGE_MAX_SIZE = "double_fans_page_max_size";
    public static final String DOUBLE_FANS_PAGE_CURSOR = "double_fans_page_cursor";

    /**
     * Chunk size in bytes for copying the picture-upload reply into memory.
     */
    private static final int BUFFER_SIZE = 8192;
    /**
     * Created on first need in handleData or getNewTipParam with the application context, then
     * reused by later actions on the same instance.
     */
    private BlogDaoBean blogDb;

    /**
     * Turns the reply text for the current action into a result object. Most branches run a fresh
     * SAX reader from newSaxParserFactory over the text and read the handler afterwards. Checked
     * parser exceptions are printed and swallowed, so the caller gets null, an empty container, or
     * whatever the handler gathered before the failure. A null data argument gives null or the
     * branch's empty default.
     */
    @Override
    public Object handleData(String data) {
        Object obj = null;
        // 处理接收数据
        switch (getAction()) {
            // The bind reply yields the handler's ResponseResult. It is read even after a caught
            // parse error, so a partly filled result or null can come back.
            case BIND_BLOG:
                if (data != null) {
                    SAXParserFactory spf = newSaxParserFactory();
                    ResponseResultHandler handler = new ResponseResultHandler();
                    try {
                        // 读取
                        XMLReader xr = spf.newSAXParser().getXMLReader();
                        xr.setContentHandler(handler);
                        xr.parse(new InputSource(new StringReader(data)));
                    } catch (SAXException e) {
                        e.printStackTrace();
                    } catch (ParserConfigurationException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    obj = handler.getResponseResult();
                }

                break;
            // Returns every account found in the reply, while Config.BIND_BLOG receives only those
            // whose isBindinged() is true.
            case SEARCH_THIRD_BLOG:
                List<ThirdWeibo> thirdWeiboList = null;
                if (data != null) {
                    SAXParserFactory spf = newSaxParserFactory();
                    ThirdWeiboSaxHandler handler = new ThirdWeiboSaxHandler();
                    try {
                        // 读取
                        XMLReader xr = spf.newSAXParser().getXMLReader();
                        xr.setContentHandler(handler);
                        xr.parse(new InputSource(new StringReader(data)));
                        thirdWeiboList = handler.getThridWeiboList();

                        // 转存到config
                        List<ThirdWeibo> tmp = null;
                        // tmp is created only when the first bound entry turns up, so
                        // Config.BIND_BLOG becomes null, not an empty list, when no account is
                        // bound, and readers of that field must check for null. If parsing throws,
                        // Config.BIND_BLOG keeps its previous value.
                        for (ThirdWeibo weibo : thirdWeiboList) {
                            if (weibo.isBindinged()) {
                                if (null == tmp) {
                                    tmp = new ArrayList<ThirdWeibo>();
                                }
                                tmp.add(weibo);
                            }
                        }
                        Config.BIND_BLOG = tmp;
                    } catch (SAXException e) {
                        e.printStackTrace();
                    } catch (ParserConfigurationException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    obj = thirdWeiboList;
                }

                break;
            // Timeline fetch. Parses statuses and cursors into a BlogResultSet and stores the
            // statuses in the attention table on a background thread. It then asks the server for
            // repost and comment counts through getStatusCount and copies them onto the matching
            // Weibo objects before returning.
            case GET_NEW_BLOG:
                final BlogResultSet<Weibo> resultSet = new BlogResultSet<Weibo>();
                if (data != null) {
                    SAXParserFactory spf = newSaxParserFactory();
                    try {
                        XMLReader xr = spf.newSAXParser().getXMLReader();
                        BlogCommentsReadXmlHandler callHandler = new BlogCommentsReadXmlHandler();
                        xr.setContentHandler(callHandler);

                        Log.info(TAG, data);
                        Log.start(TAG, "WEIBO_NEW_START");
                        // StringEscapeUtils.unescapeXml turns entity references in the reply back
                        // into characters before parsing, and the result then passes through
                        // StringUtil.encodeStrngOnly. The raw reply is logged first, and the start
                        // and end markers bracket the parse in the log.
                        String data1 = StringEscapeUtils.unescapeXml(data);
                        InputSource inputSource = new InputSource(new StringReader(StringUtil.encodeStrngOnly(data1)));
                        inputSource.setEncoding("UTF-8");
                        xr.parse(inputSource);
                        Log.end(TAG, "WEIBO_NEW_END");
                        // When the handler has no result, resultSet stays empty and no count
                        // request is sent.
                        if (callHandler.getRet() != null) {
                            final List<Weibo> rlist = callHandler.getRet().getStatuses();
                            final List<Cursor> listCursor = callHandler.getRet().getCursors();
                            resultSet.setCursorList(listCursor);
                            resultSet.setResultList(rlist);
                            // Holds one map per requested account id, each mapping that id to an
                            // array of status ids; this list feeds the StatusCount request.
                            final ArrayList<HashMap<String, String[]>> pickdIds = new ArrayList<HashMap<String, String[]>>();
                            // Reads the same WEIBO_IDS array that getNewBlogParam used for the
                            // request body, so the send data must still hold it when the reply is
                            // handled.
                            String weiboIds[] = (String[]) getSendData().get(WEIBO_IDS);
                            if (rlist != null && !rlist.isEmpty()) {
                                // ids has one slot per returned status, kept at that status's
                                // position, and slots whose status belongs to another account stay
                                // null. For example, with weiboIds {A, B} and statuses from A, B,
                                // A with ids 11, 12, 13, the maps are A -> [11, null, 13] and B ->
                                // [null, 12, null].
                                for (int i = 0; i < weiboIds.length; i++) {
                                    String weibo = weiboIds[i];
                                    HashMap<String, String[]> map = new HashMap<String, String[]>();
                                    String ids[] = new String[rlist.size()];
                                    for (int j = 0; j < rlist.size(); j++) {
                                        if (rlist.get(j).getWeiboId().equals(weibo)) {
                                            ids[j] = rlist.get(j).getId();
                                        }
                                    }
                                    map.put(weibo, ids);
                                    pickdIds.add(map);
                                }
                                // rlist is final so the thread below can capture it. The insert
                                // runs off the calling thread, and the count request and count
                                // copying go on without waiting for it.
                                if (blogDb == null) {
                                    blogDb = new BlogDaoBean(WoYouApp.getContext());
                                }
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        blogDb.insertAttention(rlist);
                                    }
                                }).start();
                            }
                            // Sent synchronously. When rlist was null or empty, pickdIds is empty
                            // and the querys element has no children.
                            List<StatusCount> statusList = getStatusCount(pickdIds, weiboIds);
                            // Each status is compared with every count and takes the rt and
                            // comments values of the count whose id equals its own. Statuses with
                            // no matching count keep the values parsed from the timeline.
                            if (rlist != null) {
                                for (Weibo temp : rlist) {
                                    if (statusList != null && !statusList.isEmpty()) {
                                        for (StatusCount count : statusList) {
                                            if (temp.getId().equals(count.getId())) {
                                                temp.setRt(count.getRt());
                                                temp.setComments(count.getComments());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (SAXException e) {
                        e.printStackTrace();
                    } catch (ParserConfigurationException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                obj = resultSet;
                break;
            // Sending and syncing a status both reduce the reply to a code string. It is "0" when
            // desc equals ok in any case, SAME_BLOG when retn is 1125, and the retn text itself
            // for any other reply. Null data or a caught parse error gives "-1".
            case SEND_NEW_BLOG:
            case SYNC_WEIBO_NEW:
                String retVal = "-1";
                if (data != null) {
                    try {
                        XMLReader xr = newSaxParserFactory().newSAXParser().getXMLReader();
                        ResponseResultHandler responseHandler = new ResponseResultHandler();
                        xr.setContentHandler(responseHandler);
                        xr.parse(new InputSource(new StringReader(data)));
                        ResponseResult callRet = responseHandler.getResponseResult();
                        if ("ok".equalsIgnoreCase(callRet.getDesc())) {
                            retVal = "0";
                        } else {

                            // Only 1125 is remapped; 1113 and every other code is returned as the
                            // server sent it.
                            if ("1125".equals(callRet.getRetn())) {
                                retVal = SAME_BLOG;
                            } else if ("1113".equals(callRet.getRetn())) {
                                retVal = callRet.getRetn();
                            } else {
                                retVal = callRet.getRetn();
                            }
                        }
                    } catch (ParserConfigurationException e) {
                        e.printStackTrace();
                        retVal = "-1";
                    } catch (SAXException e) {
                        e.printStackTrace();
                        retVal = "-1";
                    } catch (IOException e) {
                        e.printStackTrace();
                        retVal = "-1";
                    }
                }
                obj = retVal;

                break;
            // The double-fans reply is mapped straight onto a DoubleFans object by
            // XmlParser.pullerT, with no SAX handler. Null data leaves the result null.
            case GET_DOUBLE_FANS:
                if (data != null) {
                    XmlParser p = new XmlParser(data);
                    DoubleFans blackData = p.pullerT(DoubleFans.class);
                    obj = blackData;
                }
                break;
            // Forwarding returns the parsed ResponseResult, or null when data is null or parsing
            // throws before obj is set.
            case FORWARD_BLOG:
                if (data != null) {
                    SAXParserFactory spf = newSaxParserFactory();
                    try {
                        // 读取
                        XMLReader xr = spf.newSAXParser().getXMLReader();
                        ResponseResultHandler handler = new ResponseResultHandler();
                        xr.setContentHandler(handler);
                        xr.parse(new InputSource(new StringReader(data)));
                        ResponseResult resResult = handler.getResponseResult();
                        obj = resResult;
                    } catch (SAXException e) {
                        e.printStackTrace();
                    } catch (ParserConfigurationException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Commenting returns the handler's getRet() value unchanged; a parse error leaves the
            // result null.
            case COMMENT_BLOG:
                if (data != null) {
                    try {
                        XMLReader xr = newSaxParserFactory().newSAXParser().getXMLReader();
                        BlogCommentsReadXmlHandler commentHandler = new BlogCommentsReadXmlHandler();
                        xr.setContentHandler(commentHandler);
                        xr.parse(new InputSource(new StringReader(data)));
                        obj = commentHandler.getRet();
                    } catch (SAXException e) {
                        e.printStackTrace();
                    } catch (ParserConfigurationException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Yields the single parsed status. It is null when data is null, when parsing fails,
            // or when the reply has no result or no status.
            case GET_BLOG_BY_ID:
                Weibo status = null;
                if (data != null) {
                    SAXParserFactory spf = newSaxParserFactory();
                    try {
                        XMLReader xr = spf.newSAXParser().getXMLReader();
                        BlogCommentsReadXmlHandler callHandler = new BlogCommentsReadXmlHandler();
                        xr.setContentHandler(callHandler);

                        xr.parse(new InputSource(new StringReader(data)));
                        if (callHandler.getRet() != null) {
                            if (callHandler.getRet().getStatus() != null) {
                                status = callHandler.getRet().getStatus();
                            } else {
                                status = null;
                            }
                        } else {
                            status = null;
                        }
                    } catch (SAXException e) {
                        e.printStackTrace();
                    } catch (ParserConfigurationException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                obj = status;
                break;
            case GET_COMMENT_LIST:
                // Starts as an empty list, so null data or a parse error return an empty list. A
                // parsed result replaces it with the handler's comment list.
                List<Comment> comments = new ArrayList<Comment>();
                if (data != null) {
                    SAXParserFactory spf = newSaxParserFactory();
                    try {
                        XMLReader xr = spf.newSAXParser().getXMLReader();
                        BlogCommentsReadXmlHandler callHandler = new BlogCommentsReadXmlHandler();
                        xr.setContentHandler(callHandler);

                        xr.parse(new InputSource(new StringReader(data)));
                        if (callHandler.getRet() != null) {
                            comments = callHandler.getRet().getComments();
                        }
                    } catch (SAXException e) {
                        e.printStackTrace();
                    } catch (ParserConfigurationException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                obj = comments;
                break;
            // Both user lookups parse the same way and also update the local attention table. When
            // the user id is unknown, the table gains a row holding the screen name and id. When
            // the id is known but getAttentionByName finds no row for this name and id, the stored
            // screen name is updated by id. The handler's whole result is returned.
            case GET_USER_INFO_BY_ID:
            case GET_SEARCH_WEIBO_USER:
                if (data != null) {
                    BlogCommentsReadXmlHandler callHandler = null;
                    try {
                        XMLReader xr = newSaxParserFactory().newSAXParser().getXMLReader();
                        callHandler = new BlogCommentsReadXmlHandler();
                        xr.setContentHandler(callHandler);

                        xr.parse(new InputSource(new StringReader(data)));
                    } catch (ParserConfigurationException e) {
                        e.printStackTrace();
                    } catch (SAXException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (blogDb == null) {
                        blogDb = new BlogDaoBean(WoYouApp.getContext());
                    }
                    if (callHandler.getRet() != null && callHandler.getRet().getUser() != null) {
                        User user = callHandler.getRet().getUser();
                        if (user != null && blogDb.getAttentionByID(user.getId()) == null) {
                            blogDb.insertAttention(callHandler.getRet().getUser().getScreenName(),
                                    callHandler.getRet().getUser().getId());
                        } else if (user != null && blogDb.getAttentionByName(user.getScreenName(), user.getId()) == null) {
                            blogDb.updateAttentionById(user.getId(), user.getScreenName());
                        }
                    }
                    obj = callHandler.getRet();
                }
                break;
            // Mentions are parsed into a BlogResultSet and then copied into local storage for the
            // current account. Rows with marker "1" are deleted first and the new list is
            // inserted, so the table holds only the latest mentions page. The deletion runs even
            // when the reply had no result.
            case MENTION_ME:
                final BlogResultSet<Weibo> resultSetMentionMe = new BlogResultSet<Weibo>();
                if (data != null) {
                    try {
                        XMLReader xr = newSaxParserFactory().newSAXParser().getXMLReader();
                        BlogCommentsReadXmlHandler callHandler = new BlogCommentsReadXmlHandler();
                        xr.setContentHandler(callHandler);

                        xr.parse(new InputSource(new StringReader(data)));
                        List<Weibo> mentionMeStatuses = null;
                        if (callHandler.getRet() != null) {
                            mentionMeStatuses = callHandler.getRet().getStatuses();
                            List<Cursor> listCursor = callHandler.getRet().getCursors();
                            resultSetMentionMe.setCursorList(listCursor);
                            resultSetMentionMe.setResultList(mentionMeStatuses);
                        }
                        if (blogDb == null) {
                            blogDb = new BlogDaoBean(WoYouApp.getContext());
                        }
                        blogDb.deleteWeibo(Config.getInstance().getUserAccount(), "1");
                        blogDb.insertWeibo(mentionMeStatuses, Config.getInstance().getUserAccount(), "1");
                    } catch (ParserConfigurationException e) {
                        e.printStackTrace();
                    } catch (SAXException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                obj = resultSetMentionMe;
                break;
            // Any exception during the tip parse is caught here, leaving the result null.
            case GET_NEW_TIP:
                List<NewTip> list = null;
                if (data != null) {
                    SAXParserFactory spf = newSaxParserFactory();
                    try {
                        XMLReader xr = spf.newSAXParser().getXMLReader();
                        NewTipSaxHandler saxHandler = new NewTipSaxHandler();
                        xr.setContentHandler(saxHandler);

                        xr.parse(new InputSource(new StringReader(data)));
                        list = saxHandler.getNewTips();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                obj = list;
                break;

        }

        return obj;
    }

    /**
     * Builds the XML request body for the current action from the getSendData() map. Each private
     * builder writes an XML declaration, an mb root and the shared account fields, then its own
     * elements.
     */
    @Override
    public String getBody() {
        // 构造xml字符串
        String body = null;
        switch (getAction()) {
            case BIND_BLOG:
                // 绑定博客
                body = getBlogBindParam(getSendData());
                break;
            case SEARCH_THIRD_BLOG:
                // 拉取第三方用户微博信息
                body = getSearchThirdBlogParam(getSendData());
                break;
            case GET_NEW_BLOG:
                // 拉取最新微博信息
                body = getNewBlogParam(getSendData());
                break;
            case SEND_NEW_BLOG:
            case SYNC_WEIBO_NEW:
                body = getSendNewBlogParam(getSendData());
                break;
            case GET_DOUBLE_FANS:
                body = getDoubleFansParam(getSendData());
                break;
            case FORWARD_BLOG:
                body = getForwardBlogParam(getSendData());
                break;
            case COMMENT_BLOG:
                body = getCommentBlogParam(getSendData());
                break;
            case GET_BLOG_BY_ID:
                body = getNewBlogByIDParam(getSendData());
                break;
            case GET_COMMENT_LIST:
                body = getCommentListParam(getSendData());
                break;
            case GET_USER_INFO_BY_ID:
                body = getUserInfoByIdParam(getSendData());
                break;
            case GET_SEARCH_WEIBO_USER:
                body = getUserInfoByNicNameParam(getSendData());
                break;
            case MENTION_ME:
                body = getMentionMeParam(getSendData());
                break;
            case GET_NEW_TIP:
                body = getNewTipParam(getSendData());
                break;
        }

        return body;
    }

    /**
     * Appends the action's servlet path to the address from Config's getBlogServer() with nothing
     * in between, so that address must end in a slash for the path to join correctly.
     */
    @Override
    public String getUrl() {
        // 根据不同的业务构造不同的url地址
        String url = null;
        switch (getAction()) {
            case BIND_BLOG:
                // 博客绑定
                url = Config.getInstance().getBlogServer() + "servlet/BindMBlogAccount";
                break;
            case SEARCH_THIRD_BLOG:
                // 拉取第三方用户微博信息
                url = Config.getInstance().getBlogServer() + "servlet/SearchThirdWeiboServlet";
                break;
            case GET_NEW_BLOG:
                // 拉取最新微博信息
                url = Config.getInstance().getBlogServer() + "servlet/FriendsTimeLineServlet";
                break;
            case SEND_NEW_BLOG:
            case SYNC_WEIBO_NEW:
                url = Config.getInstance().getBlogServer() + "servlet/ReleaseServlet";
                break;
            case GET_DOUBLE_FANS:
                url = Config.getInstance().getBlogServer() + "servlet/GetDoubleFansWithWoID";
                break;
            case FORWARD_BLOG:
                url = Config.getInstance().getBlogServer() + "servlet/RepostStatus";
                break;
            case COMMENT_BLOG:
                url = Config.getInstance().getBlogServer() + "servlet/CreateComment";
                break;
            case GET_BLOG_BY_ID:
                url = Config.getInstance().getBlogServer() + "servlet/GetStatusByID";
                break;
            case GET_COMMENT_LIST:
                url = Config.getInstance().getBlogServer() + "servlet/CommentsOfOneStatus";
                break;
            case GET_USER_INFO_BY_ID:
                url = Config.getInstance().getBlogServer() + "servlet/UsersShowByIDServlet";
                break;
            case GET_SEARCH_WEIBO_USER:
                url = Config.getInstance().getBlogServer() + "servlet/SearchUserByKey";
                break;
            case MENTION_ME:
                url = Config.getInstance().getBlogServer() + "servlet/MentionsServlet";
                break;
            case GET_NEW_TIP:
                url = Config.getInstance().getBlogServer() + "servlet/NewsTipServlet";
                break;
        }
        return url;
    }

    /**
     * Writes the weiboid, uimaccount, uimtoken and terminalid elements that every request body
     * shares, reading the last three from the Config singleton at call time. Values go in through
     * String.format, so a null value is written as the text null.
     */
    public static void appendPublicXmlRequestStr(StringBuilder builder, String weiboid) {
        // Xml中的公共部分
        builder.append(String.format("<weiboid>%s</weiboid>", weiboid));
        builder.append(String.format("<uimaccount>%s</uimaccount>", Config.getInstance().getUserAccount()));
        builder.append(String.format("<uimtoken>%s</uimtoken>", Config.getInstance().getToken()));
        builder.append(String.format("<terminalid>%s</terminalid>", Config.getInstance().getTerminalId()));
    }

    /**
     * Same as the single-id form, except that the weiboid element holds the ids joined by
     * StringUtil.arrayToString.
     */
    protected static void appendPublicXmlRequestStr(StringBuilder builder, String[] weiboIds) {
        // Xml中的公共部分
        builder.append(String.format("<weiboid>%s</weiboid>", StringUtil.arrayToString(weiboIds)));
        builder.append(String.format("<uimaccount>%s</uimaccount>", Config.getInstance().getUserAccount()));
        builder.append(String.format("<uimtoken>%s</uimtoken>", Config.getInstance().getToken()));
        builder.append(String.format("<terminalid>%s</terminalid>", Config.getInstance().getTerminalId()));
    }

    /**
     * 博客绑定
     * 
     * @param data
     * @return
     */
    private String getBlogBindParam(Map<String, Object> data) {
        // Bind request: weiboid comes from WEIBO_ID, and the mbaccount, mbpassword and mbindstat
        // elements come from MB_ACCOUNT, MB_PASSWORD and MB_BINDSTAT.
        String weiboId = (String) data.get(WEIBO_ID);
        String mbAccount = (String) data.get(MB_ACCOUNT);
        String mbPassword = (String) data.get(MB_PASSWORD);
        String mbBindstat = (String) data.get(MB_BINDSTAT);
        StringBuilder builder = new StringBuilder();
        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        builder.append("<mb>");
        // Xml中的公共部分
        appendPublicXmlRequestStr(builder, weiboId);
        // Xml中私有部分
        builder.append(String.format("<mbaccount>%s</mbaccount>", mbAccount));
        builder.append(String.format("<mbpassword>%s</mbpassword>", mbPassword));
        builder.append(String.format("<mbindstat>%s</mbindstat>", mbBindstat));

        builder.append("</mb>");
        String xml = builder.toString();
        builder.delete(0, builder.length());
        return xml;
    }

    /**
     * 拉取第三方用户微博信息
     * 
     * @param data
     * @return
     */
    private String getSearchThirdBlogParam(Map<String, Object> data) {
        // The third-party account search sends only the shared fields with an empty weiboid; the
        // data map is not read.
        StringBuilder builder = new StringBuilder();
        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        builder.append("<mb>");
        // Xml中的公共部分
        appendPublicXmlRequestStr(builder, "");

        builder.append("</mb>");
        String xml = builder.toString();
        builder.delete(0, builder.length());
        return xml;
    }

    /**
     * 拉取最新微博
     * 
     * @param data
     * @return
     */
    private String getNewBlogParam(Map<String, Object> data) {
        // For weiboIds {A, B}, maxId 0 and count 20, the body holds the joined ids in weiboid,
        // then a params element with one param per id, each pairing paramweiboid with the same
        // max_id, then count 20. WEIBO_IDS must hold a non-null array, or the loop below throws a
        // NullPointerException.
        String[] weiboIds = (String[]) data.get(WEIBO_IDS);
        String maxId = (String) data.get(MAX_ID);
        String count = (String) data.get(COUNT);
        StringBuilder builder = new StringBuilder();
        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        builder.append("<mb>");
        // Xml中的公共部分
        appendPublicXmlRequestStr(builder, weiboIds);
        // Xml中私有部分
        builder.append("<params>");
        for (String weiboId : weiboIds) {
            builder.append("<param>");
            builder.append(String.format("<paramweiboid>%s</paramweiboid>", weiboId));
            builder.append(String.format("<max_id>%s</max_id>", maxId));
            builder.append("</param>");
        }
        builder.append("</params>");
        builder.append(String.format("<count>%s</count>", count));

        builder.append("</mb>");
        String xml = builder.toString();
        builder.delete(0, builder.length());
        return xml;
    }

    /**
     * Double-fans page request: weiboid is fixed to SINA_BLOG, the user id comes from ID,
     * screen_name is sent empty, and count and cursor come from the two paging keys.
     */
    private String getDoubleFansParam(Map<String, Object> data) {
        String maxCount = (String) data.get(DOUBLE_FANAS_PAGE_MAX_SIZE);
        String curs = (String) data.get(DOUBLE_FANS_PAGE_CURSOR);
        String weiboId = (String) data.get(ID);

        StringBuilder builder = new StringBuilder();
        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        builder.append("<mb>");
        // Xml中的公共部分
        appendPublicXmlRequestStr(builder, SINA_BLOG);
        // Xml中私有部分

        builder.append(String.format("<id>%s</id>", weiboId));
        builder.append(String.format("<screen_name>%s</screen_name>", ""));
        builder.append(String.format("<count>%s</count>", maxCount));
        builder.append(String.format("<cursor>%s</cursor>", curs));
        builder.append("</mb>");
        String xml = builder.toString();
        builder.delete(0, builder.length());
        return xml;
    }

    /**
     * 发送新微博
     * 
     * @param data
     * @return
     */
    private String getSendNewBlogParam(Map<String, Object> data) {
        // Status release body: the status text, reply target, lat, longitude and annotations come
        // from the map, and weiboid is fixed to SINA_BLOG. Any key absent from the map is written
        // as the text null.
        String status = (String) data.get(STATUS);
        String in_reply_to_status_id = (String) data.get(IN_REPLY_TO_STATUS_ID);
        String lat = (String) data.get(LAT);
        String longitude = (String) data.get(LONGITUDE);
        String annotations = (String) data.get(ANNOTATIONS);
        StringBuilder builder = new StringBuilder();
        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        builder.append("<mb>");
        // Xml中的公共部分

        appendPublicXmlRequestStr(builder, SINA_BLOG);
        // Xml中私有部分
        builder.append(String.format("<status>%s</status>", status));
        builder.append(String.format("<in_reply_to_status_id>%s</in_reply_to_status_id>", in_reply_to_status_id));
        builder.append(String.format("<lat>%s</lat>", lat));
        builder.append(String.format("<longitude>%s</longitude>", longitude));
        builder.append(String.format("<annotations>%s</annotations>", annotations));

        builder.append("</mb>");
        String xml = builder.toString();
        builder.delete(0, builder.length());
        return xml;
    }

    /**
     * 转发
     * 
     * @param data
     * @return
     */
    private String getForwardBlogParam(Map<String, Object> data) {
        // Repost body: id is the status being forwarded, text carries the STATUS value, and
        // is_comment passes IS_COMMENT through unchanged.
        String[] weiboIds = (String[]) data.get(WEIBO_IDS);
        String id = (String) data.get(ID);
        String status = (String) data.get(STATUS);
        String isComment = (String) data.get(IS_COMMENT);
        StringBuilder builder = new StringBuilder();
        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        builder.append("<mb>");
        // Xml中的公共部分
        appendPublicXmlRequestStr(builder, weiboIds);
        // Xml中私有部分
        builder.append(String.format("<id>%s</id>", id));
        builder.append(String.format("<text>%s</text>", status));
        builder.append(String.format("<is_comment>%s</is_comment>", isComment));

        builder.append("</mb>");
        String xml = builder.toString();
        builder.delete(0, builder.length());
        return xml;
    }

    /**
     * 评论
     * 
     * @param data
     * @return
     */
    private String getCommentBlogParam(Map<String, Object> data) {
        // Comment body: id is the target status, and the comment element carries the value stored
        // under STATUS.
        String[] weiboIds = (String[]) data.get(WEIBO_IDS);
        String id = (String) data.get(ID);
        String status = (String) data.get(STATUS);
        StringBuilder builder = new StringBuilder();
        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        builder.append("<mb>");
        // Xml中的公共部分
        appendPublicXmlRequestStr(builder, weiboIds);
        // Xml中私有部分

        builder.append(String.format("<id>%s</id>", id));
        builder.append(String.format("<comment>%s</comment>", status));
        builder.append("</mb>");
        String xml = builder.toString();
        builder.delete(0, builder.length());
        return xml;
    }

    /**
     * Single-status lookup body: the shared fields for the WEIBO_IDS array plus the status id.
     */
    private String getNewBlogByIDParam(Map<String, Object> data) {
        String[] weiboIds = (String[]) data.get(WEIBO_IDS);
        String id = (String) data.get(ID);
        StringBuilder builder = new StringBuilder();
        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        builder.append("<mb>");
        // Xml中的公共部分
        appendPublicXmlRequestStr(builder, weiboIds);
        // Xml中私有部分

        builder.append(String.format("<id>%s</id>", id));
        builder.append("</mb>");
        String xml = builder.toString();
        builder.delete(0, builder.length());
        return xml;
    }

    /**
     * Comment-list body: the status id with the page number and page size, each passed through as
     * a string.
     */
    private String getCommentListParam(Map<String, Object> data) {
        String[] weiboIds = (String[]) data.get(WEIBO_IDS);
        String id = (String) data.get(ID);
        String page = (String) data.get(PAGE);
        String count = (String) data.get(COUNT);
        StringBuilder builder = new StringBuilder();
        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        builder.append("<mb>");
        // Xml中的公共部分
        appendPublicXmlRequestStr(builder, weiboIds);
        // Xml中私有部分

        builder.append(String.format("<id>%s</id>", id));
        builder.append(String.format("<page>%s</page>", page));
        builder.append(String.format("<count>%s</count>", count));
        builder.append("</mb>");
        String xml = builder.toString();
        builder.delete(0, builder.length());
        return xml;
    }

    /**
     * User lookup by id: sends both id and screen_name from the map, along with the account id
     * from WEIBO_ID.
     */
    private String getUserInfoByIdParam(Map<String, Object> data) {
        String weiboId = (String) data.get(WEIBO_ID);
        String id = (String) data.get(ID);
        String screen_name = (String) data.get(SCREEN_NAME);

        StringBuilder builder = new StringBuilder();
        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        builder.append("<mb>");
        // Xml中的公共部分
        appendPublicXmlRequestStr(builder, weiboId);
        // Xml中私有部分
        builder.append(String.format("<id>%s</id>", id));
        builder.append(String.format("<screen_name>%s</screen_name>", screen_name));
        builder.append("</mb>");

        String xml = builder.toString();
        builder.delete(0, builder.length());
        return xml;
    }

    /**
     * User search by nickname: the SCREEN_NAME value becomes the query element q.
     */
    private String getUserInfoByNicNameParam(Map<String, Object> data) {
        String weiboId = (String) data.get(WEIBO_ID);
        String screen_name = (String) data.get(SCREEN_NAME);

        StringBuilder builder = new StringBuilder();
        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        builder.append("<mb>");
        // Xml中的公共部分
        appendPublicXmlRequestStr(builder, weiboId);
        // Xml中私有部分
        builder.append(String.format("<q>%s</q>", screen_name));
        // snick is always written as 1 for this search.
        builder.append(String.format("<snick>%s</snick>", 1));
        builder.append("</mb>");

        String xml = builder.toString();
        builder.delete(0, builder.length());
        return xml;
    }

    /**
     * Mentions body: weiboid is fixed to SINA_BLOG, and a single param pairs PARAM_WEIBO_ID with
     * MAX_ID. The page size is fixed at 20, not read from COUNT.
     */
    private String getMentionMeParam(Map<String, Object> data) {
        String paramweiboid = (String) data.get(PARAM_WEIBO_ID);
        String maxid = (String) data.get(MAX_ID);

        StringBuilder builder = new StringBuilder();

        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        builder.append("<mb>");
        // Xml中的公共部分
        appendPublicXmlRequestStr(builder, SINA_BLOG);
        // Xml中私有部分
        builder.append("<params>");
        builder.append("<param>");
        builder.append(String.format("<paramweiboid>%s</paramweiboid>", paramweiboid));
        builder.append(String.format("<max_id>%s</max_id>", maxid));
        builder.append("</param>");
        builder.append("</params>");

        builder.append("<count>");
        builder.append("20");
        builder.append("</count>");
        builder.append("</mb>");
        String xml = builder.toString();
        builder.delete(0, builder.length());
        return xml;
    }

    /**
     * 获取新的提示信息
     * 
     * @param data
     * @return
     */
    private String getNewTipParam(Map<String, Object> data) {
        // Builds the new-tip request; it may read local storage before writing the body.
        String[] weiboIds = (String[]) data.get(WEIBO_IDS);
        String isCount = (String) data.get(WITH_NEW_STATUS);
        String since_id = (String) data.get(SINCE_ID);

        StringBuilder builder = new StringBuilder();
        // blogDb is also created here, for when this action runs before any reply that builds it.
        if (blogDb == null) {
            blogDb = new BlogDaoBean(WoYouApp.getContext());
        }
        // When SINCE_ID is null or empty, the id of the first element that getWeibo returns for
        // the current account with marker "0" is used instead. If nothing is stored, since_id is
        // written as given. For example, an empty SINCE_ID with stored statuses 900 and 850, in
        // that order, sends 900 for every account.
        List<Weibo> weibo = blogDb.getWeibo(Config.getInstance().getUserAccount(), "0");
        if (StringUtil.isNullOrEmpty(since_id) && weibo != null && !weibo.isEmpty()) {
            since_id = weibo.get(0).getId();
        }
        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        builder.append("<mb>");
        // Xml中的公共部分
        appendPublicXmlRequestStr(builder, weiboIds);
        // Xml中私有部分
        builder.append("<params>");
        // Every account's param carries the same with_new_status and since_id values; only
        // paramweiboid changes.
        for (String weiboId : weiboIds) {
            builder.append("<param>");
            builder.append(String.format("<paramweiboid>%s</paramweiboid>", weiboId));
            // The opening tag has a space before the closing bracket, which XML accepts as the
            // same element name.
            builder.append(String.format("<with_new_status >%s</with_new_status>", isCount));
            builder.append(String.format("<since_id>%s</since_id>", since_id));
            builder.append("</param>");
        }
        builder.append("</params>");

        builder.append("</mb>");
        String xml = builder.toString();
        builder.delete(0, builder.length());
        return xml;
    }

    /**
     * Fetches repost and comment counts with a blocking POST through HttpUtil.sendHttpRequest,
     * outside the action flow, so it runs on whichever thread calls it; handleData calls it while
     * handling GET_NEW_BLOG. Returns the StatusCountHandler list, or null when the request yields
     * null or parsing fails.
     */
    public List<StatusCount> getStatusCount(List<HashMap<String, String[]>> weiboAccounts, String[] weiboIds) {
        // 获取微博的转发数和评论数
        List<StatusCount> statusCounts = null;
        String url = Config.getInstance().getBlogServer() + "servlet/StatusCount";
        StringBuilder builder = new StringBuilder();
        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        builder.append("<mb>");
        // Xml中的公共部分
        appendPublicXmlRequestStr(builder, weiboIds);
        builder.append("<querys>");
        // Each map entry becomes one query element, with the account id in weiboid and its status
        // ids joined by StringUtil.arrayToString in ids. For example, the map A -> [11, null, 13]
        // gives one query for A.
        for (HashMap<String, String[]> map : weiboAccounts) {
            Iterator<Map.Entry<String, String[]>> it = map.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String[]> m = it.next();
                String weiboAccount = m.getKey();
                builder.append("<query>");
                builder.append(String.format("<ids>%s</ids>", StringUtil.arrayToString(m.getValue())));
                builder.append(String.format("<weiboid>%s</weiboid>", weiboAccount));
                builder.append("");
                builder.append("</query>");
            }

        }
        builder.append("</querys>");
        builder.append("</mb>");
        String xml = builder.toString();
        String status = HttpUtil.sendHttpRequest(url, "POST", xml);
        if (status != null) {
            SAXParserFactory spf = newSaxParserFactory();
            try {
                XMLReader xr = spf.newSAXParser().getXMLReader();
                StatusCountHandler countHandler = new StatusCountHandler();
                xr.setContentHandler(countHandler);
                xr.parse(new InputSource(new StringReader(status)));
                statusCounts = countHandler.getList();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return statusCounts;
    }

    /**
     * Uploads a picture through the four-argument overload, passing "0" for both position values.
     * It parses the reply into a ResponseResult and tags it with flagKey through setKey so the
     * caller can tell which upload it belongs to. Returns null when the upload yields no text or
     * parsing fails.
     */
    public ResponseResult blogReleasePicServlet(String status, File f, String flagKey) throws FileNotFoundException {
        ResponseResult obj = null;
        String responseCallRet = blogReleasePicServlet(status, f, "0", "0");

        try {
            SAXParserFactory spf = newSaxParserFactory();
            XMLReader xr = spf.newSAXParser().getXMLReader();
            ResponseResultHandler handler = new ResponseResultHandler();
            xr.setContentHandler(handler);
            if (responseCallRet != null) {
                xr.parse(new InputSource(new StringReader(responseCallRet)));
                ResponseResult res = handler.getResponseResult();
                res.setKey(flagKey);
                obj = res;
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Posts the picture and status as a multipart form to ReleasePicServlet with its own
     * DefaultHttpClient, outside the action flow. Returns the reply body only for HTTP 200. Any
     * other status, or any exception, which is logged, returns null.
     */
    public String blogReleasePicServlet(String status, File f, String lat, String longitude)
            throws FileNotFoundException {
        String url = Config.getInstance().getBlogServer() + "servlet/ReleasePicServlet";
        String responseCallRet = null;
        HttpResponse response = null;
        InputStream is = null;
        OutputStream out = null;
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost req = new HttpPost(url);

        HttpParams params = httpClient.getParams();
        // Connection attempts give up after 15 seconds, and reads give up after 40 seconds without
        // data.
        HttpConnectionParams.setConnectionTimeout(params, 15000);
        HttpConnectionParams.setSoTimeout(params, 40000);

        try {
            MultipartEntity multiPartEntity = new MultipartEntity();
            Charset chars = Charset.forName("UTF-8");
            // The file part is named after the file itself, so the server sees the file name as
            // the field name. The text parts use UTF-8, except weiboid, which uses StringBody's
            // default charset.
            multiPartEntity.addPart(f.getName(), new FileBody(f));
            multiPartEntity.addPart("status", new StringBody(status, chars));

            multiPartEntity.addPart("weiboid", new StringBody(SINA_BLOG));
            multiPartEntity.addPart("uimaccount", new StringBody(Config.getInstance().getUserAccount(), chars));
            multiPartEntity.addPart("uimtoken", new StringBody(Config.getInstance().getToken(), chars));
            multiPartEntity.addPart("terminalid", new StringBody(Config.getInstance().getTerminalId(), chars));

            req.setEntity(multiPartEntity);
            response = httpClient.execute(req);
            int statusCode = -1;
            if (null != response && null != response.getStatusLine()) {
                statusCode = response.getStatusLine().getStatusCode();
            }
            if (statusCode == 200) {
                is = response.getEntity().getContent();
                out = new ByteArrayOutputStream();
                byte[] buffer = new byte[BUFFER_SIZE];
                int len = 0;
                // The whole reply is buffered in memory in BUFFER_SIZE chunks and then decoded
                // with the platform default charset.
                while ((len = is.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                // 把ByteArrayOutputStream中的内容转换成String
                responseCallRet = new String(((ByteArrayOutputStream) out).toByteArray());
            }
        } catch (Exception e) {
            Log.error("BlogManager", "blogReleasePicServlet failed", e);
        } finally {
            // Both streams are closed in finally, so they are released on success, on a non-200
            // status or after an exception. FileUtil.closeStream receives null for a stream that
            // was never opened.
            FileUtil.closeStream(out);
            FileUtil.closeStream(is);
        }

        return responseCallRet;
    }

    /**
     * Every SAX parser in this class comes from here, so the namespace and entity settings are the
     * same for every reply.
     */
    private static SAXParserFactory newSaxParserFactory() {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // ThirdWeiboSaxHandler matches on localName, which parsers fill only when namespace-aware.
        spf.setNamespaceAware(true);
        // External general entities, external parameter entities and external DTD loading are
        // switched off, so parsing a reply does not fetch outside resources.
        setFeatureIfSupported(spf, "http://xml.org/sax/features/external-general-entities", false);
        setFeatureIfSupported(spf, "http://xml.org/sax/features/external-parameter-entities", false);
        setFeatureIfSupported(spf, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return spf;
    }

    /**
     * A parser that does not know a feature name throws; that is logged at debug level and
     * ignored, so newSaxParserFactory still returns a factory with whatever features could be set.
     */
    private static void setFeatureIfSupported(SAXParserFactory spf, String feature, boolean value) {
        try {
            spf.setFeature(feature, value);
        } catch (ParserConfigurationException e) {
            Log.debug(TAG, "feature not supported: " + feature);
        } catch (SAXException e) {
            Log.debug(TAG, "feature not supported: " + feature);
        }
    }

    /**
     * Reports that request bodies built by getBody are XML.
     */
    @Override
    public Request.ContentType getContentType() {
        return Request.ContentType.XML;
    }

    /**
     * Sends HTTP Basic authorization built from the current account and token joined by a colon
     * and Base64-encoded. For example, account u and token t give "Basic " followed by the
     * encoding of "u:t", with the bytes taken through getBytes() in the platform default charset.
     */
    @Override
    public List<NameValuePair> getRequestProperties() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        StringBuilder authorization = new StringBuilder();
        authorization.append(Config.getInstance().getUserAccount()).append(":");
        authorization.append(Config.getInstance().getToken());
        params.add(new BasicNameValuePair("Authorization", "Basic " + Base64Util.encode(authorization.toString().getBytes())));

        // Only configuration state is logged here, not the header value.
        Log.debug("http-Authorization", "" + Config.getInstance().getCabAuthReq());
        Log.debug("http-UserStatus", "" + Config.getInstance().getUserStatus());
        return params;
    }
}
