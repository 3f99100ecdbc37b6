/*
 * Turns an XML reply whose root element is mb into an Mb object graph by reflection. startElement
 * looks up each tag in data: a mapped tag gets a new instance, which is pushed on instanceStack
 * and marked as a list or an object on typeStack. Other tags are marked as plain values, and an a
 * tag is marked as a link. characters buffers the element text, and endElement stores it on the
 * nearest open object through setParamsValue. endElement also attaches each finished list or
 * object to its parent, by add or by setter. typeStack and nameStack get one entry per open
 * element and instanceStack one per open list or object; getRet returns the result only once the
 * root element has closed.
 */
package com.evberia.woyou.logic.blog.handler;

import com.evberia.woyou.logic.model.blog.Anotation;
import com.evberia.woyou.logic.model.blog.Comment;
import com.evberia.woyou.logic.model.blog.Cursor;
import com.evberia.woyou.logic.model.blog.Mb;
import com.evberia.woyou.logic.model.blog.Source;
import com.evberia.woyou.logic.model.blog.User;
import com.evberia.woyou.logic.model.blog.Users;
import com.evberia.woyou.logic.model.blog.Weibo;
import com.evberia.woyou.utils.StringUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 微评论解析类
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class BlogCommentsReadXmlHandler extends DefaultHandler {
    // Matches an underscore and the character after it; getNoteName drops the underscore and
    // upper-cases that character, so reply_comment becomes replyComment.
    public static final String WEIBO_NOTE_NAME = "_\\S";
    
    //节点的状态,["集合类型","对象类型","基本数据类型","链接类型"]
    public static final Integer LIST_TYPE = 0;
    public static final Integer OBJECT_TYPE = 1;
    // NORMAL_TYPE and LINK_TYPE elements push no instance, so while they close,
    // instanceStack.peek() is the enclosing list or object that receives their value.
    public static final Integer NORMAL_TYPE = 2;
    public static final Integer LINK_TYPE = 3;
    /**
     * 解析返回内容的对象
     */
    private Mb ret = null;

    /**
     * 需要解析为某一类型的对象,此处为map的Class,value类
     */
    private HashMap<String, Class> data = new HashMap<String, Class>() {
        {
            // Tags whose class is a List become containers that collect child objects through add;
            // the other mapped classes are filled through setters. Each class needs a public
            // no-argument constructor, because startElement creates it by reflection.
            put("comments", LinkedList.class);
            put("comment", Comment.class);
            put("user", User.class);
            put("reply_comment", Comment.class);
            put("status", Weibo.class);
            put("cursors",LinkedList.class);
            put("cursor",Cursor.class);
            put("mb",Mb.class);
            put("source",Source.class);
            put("retweeted_status", Weibo.class);
            put("statuses", LinkedList.class);
            put("annotations", LinkedList.class);
            put("annotation", Anotation.class);
            put("users", Users.class);
        }
    };

    /**
     * 对象栈,用于保存一级标签后的对象类型
     */
    private Stack<Object> instanceStack = new Stack<Object>();

    /**
     * 名称栈,用于保存相同的标签名称
     */
    private Stack<String> nameStack = new Stack<String>();

    /**
     * 标签数据类型栈
     */
    private Stack<Integer> typeStack = new Stack<Integer>();

    /**
     * 字符数据
     */
    private StringBuffer buf = new StringBuffer();

    /** 临时保存链接地址 */
    private String tempUrl;
    @Override
    public void error(SAXParseException e) throws SAXException {
        super.error(e);
        e.printStackTrace();
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
    }

    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        // Depending on the parser's namespace settings either name can be empty; falling back to
        // localName here and in endElement keeps pushed and compared names consistent.
        if (StringUtil.isNullOrEmpty(qName)) {
            qName = localName;
        }
        // 超链接标签
        if (qName.equalsIgnoreCase("a")) {
            // An a element is recorded as href so that endElement's name check matches. Its href
            // attribute waits in tempUrl until the element closes, and a missing attribute leaves
            // null there.
            qName = "href";
            typeStack.push(LINK_TYPE);
            //特别标识链接标签
            tempUrl = attributes.getValue("href");
            nameStack.push(qName);
        } else {

            if (data.containsKey(qName)) {
                try {
                    Class c = data.get(qName);
                    // For example, comments yields an empty LinkedList marked LIST_TYPE, and
                    // comment yields a Comment marked OBJECT_TYPE.
                    Object obj = c.getConstructor().newInstance();
                    if (obj instanceof List) {//判断是否为集合类型
                        instanceStack.push(obj);
                        typeStack.push(LIST_TYPE);
                    } else {
                        instanceStack.push(obj);
                        typeStack.push(OBJECT_TYPE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Unmapped tags such as text or created_at are plain values, written later to the
                // object on top of instanceStack.
                typeStack.push(NORMAL_TYPE);
            }
            nameStack.push(qName);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        super.characters(ch, start, length);
        String textArea = new String(ch, start, length);
        // Text counts only inside an element, and any chunk made only of whitespace is dropped,
        // which skips indentation between tags.
        if (nameStack.size() != 0 && !textArea.trim().equals("")) {
            buf.append(textArea);
        }
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        if (StringUtil.isNullOrEmpty(qName)) {
            qName = localName;
        }
        if (qName.equalsIgnoreCase("a")) {
            qName = "href";
        }
        // The text collected since the previous end tag is taken for this element, and a new
        // buffer starts for the next one.
        String textArea = buf.toString();
        buf = new StringBuffer();
        try {
            String name = nameStack.peek();
            Object obj = instanceStack.peek();
            Integer valuetype = typeStack.peek();
            if (LINK_TYPE.equals(valuetype)) {
                name = "href";
                String href;
                // A link without an href attribute stores an empty string as its url.
                if (tempUrl == null) {
                    href = "";
                } else {
                    href = tempUrl;
                }
                try {
                    Field field = obj.getClass().getDeclaredField(name);
                    Class<?> type = field.getType();
                    Object o = null;
                    // The text conversion follows the declared type of the object's href field,
                    // and blank text becomes an empty string. The url goes to href and the
                    // converted text to text, so the enclosing class, for example Source, needs
                    // both fields with setters.
                    if (!textArea.trim().equals("")) {
                        if (type.getName().endsWith("Integer")) {
                            o = Integer.parseInt(textArea);
                        } else if (type.getName().endsWith("Short")) {
                            o = Short.parseShort(textArea);
                        } else if (type.getName().endsWith("Long")) {
                            o = Long.parseLong(textArea);
                        } else if (type.getName().endsWith("String")) {
                            o = textArea;
                        }
                    } else {
                        o = "";
                    }
                    setParamsValue(obj, name, href);
                    setParamsValue(obj, "text", o);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (NORMAL_TYPE.equals(valuetype)) {
                try {
                    // Field names are the tag names in camel case, so in_reply_to_status_id is
                    // looked up as inReplyToStatusId.
                    name = getNoteName(name);
                    Field field = obj.getClass().getDeclaredField(name);
                    Class<?> type = field.getType();
                    // The declared type is tested by name suffix, so only primitive int, short,
                    // long and boolean fields are parsed. For an int field the text 12 becomes
                    // Integer 12, which invoke unboxes; any other type gets the raw string.
                    // Malformed numbers throw, the exception is printed and the field is skipped.
                    setParamsValue(obj, name, type.getName().endsWith("int") ? Integer.parseInt(textArea):type.getName().endsWith("short") ? Short.parseShort(textArea):type.getName().endsWith("long") ? Long.parseLong(textArea): type.getName().endsWith("boolean") ? Boolean.parseBoolean(textArea):textArea);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (nameStack.size() > 0) {
                // The comparison ignores case, like startElement's check for a, so an A tag also
                // pops its href entry.
                if (qName.equalsIgnoreCase(nameStack.peek()))
                    nameStack.pop();
            }

            // When typeStack is empty after this pop, the element was the root, and its instance
            // must be an Mb or the cast fails.
            Integer type = typeStack.pop();
            if (typeStack.size() == 0) {
                /* 最大标签 */
                setRet((Mb)instanceStack.pop());
            } else {
                if (LIST_TYPE.equals(type)) {// 如果type为LIST_TYPE
                    Object objPop = instanceStack.pop();

                    // 自己本身是LIST_TYPE的话，父类的情况如下：
                    Integer parentType = typeStack.peek();
                    // A closed list whose parent is an object is set through a setter named after
                    // its camel-case tag, as comments is set on Mb; if the parent is itself a
                    // list, the closed list is appended to it.
                    if (OBJECT_TYPE.equals(parentType)) {
                        // 父类是OBJECT的情况 this 是LIST_TYPE 父类是OBJECT_TYPE
                        // 例如comments,cursors
                        Object parent = instanceStack.peek();
                        try {
                            setParamsValue(parent, getNoteName(qName), objPop);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else if (LIST_TYPE.equals(parentType)) {
                        // 父类是LIST的情况 this 是LIST_TYPE 父类是LIST_TYPE
                        Object parent = instanceStack.peek();
                        try {
                            // getDeclaredMethod finds only methods that the class declares itself;
                            // LinkedList declares add(E), whose erased form is add(Object).
                            Method method = parent.getClass().getDeclaredMethod(
                                    "add", new Class[] { Object.class });
                            method.invoke(parent, new Object[] { objPop });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                } else if (OBJECT_TYPE.equals(type)) {
                    // A closed object is appended to a parent list, as each comment is added to
                    // comments. If the parent is an object, it is set through a setter instead, as
                    // user is set on its Comment. Any other parent type leaves it unattached.
                    Object objPop = instanceStack.pop();
                    // 自己本身是OBJECT_TYPE的话，父类的情况如下：
                    Integer parentType = typeStack.peek();
                    // 如果this 是OBJECT ，父类是LIST
                    if (LIST_TYPE.equals(parentType)) {
                        Object parent = instanceStack.peek();
                        try {
                            Method method = parent.getClass().getDeclaredMethod(
                                    "add", new Class[] { Object.class });
                            method.invoke(parent, new Object[] { objPop });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // 如果this 是OBJECT_TYPE ，父类是OBJECT_TYPE
                    } else if (OBJECT_TYPE.equals(parentType)) {
                        Object parent = instanceStack.peek();
                        try {
                            setParamsValue(parent, getNoteName(qName), objPop);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 给参数赋值
     * 
     * @param parent
     * @param qName
     * @param objPop
     */
    private void setParamsValue(Object parent, String qName, Object objPop) {
        // Looks up a field that the class itself declares, so inherited fields are not found. It
        // then invokes the public setter named set plus the capitalised field name, with the
        // field's type as its parameter; for replyComment that is setReplyComment(Comment).
        Field field = null;
        try {
            field = parent.getClass().getDeclaredField(qName);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        // If the field was not found, field is still null here and this line throws; each caller
        // wraps this method in try/catch.
        String fieldName = field.getName();
        String stringLetter = fieldName.substring(0, 1).toUpperCase();

        // set 方法名
        String setName = "set" + stringLetter + fieldName.substring(1);

        Class<? extends Object> classType = parent.getClass();
        Method setMethod = null;
        try {
            setMethod = classType.getMethod(setName,
                    new Class[] { field.getType() });
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        try {
            // A value that does not match the setter's parameter type raises
            // IllegalArgumentException, which is printed and leaves the field unchanged.
            setMethod.invoke(parent, new Object[] { objPop });
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Names without an underscore come back unchanged. Each match is replaced throughout the
    // string, so retweeted_status gives retweetedStatus, and a trailing underscore stays because
    // the pattern needs a character after it.
    private String getNoteName(String noteName) {
        if (noteName.indexOf("_") != -1) {
            Pattern pattern = Pattern.compile(WEIBO_NOTE_NAME);
            Matcher matcher = pattern.matcher(noteName);
            while (matcher.find()) {
                String str = matcher.group();
                noteName = noteName.replace(str, str.substring(1).toUpperCase());
            }
            return noteName;
        } else {
            return noteName;
        }
    }

    @Override
    public void warning(SAXParseException e) throws SAXException {
        // As with error, DefaultHandler's warning does nothing, so warnings are only printed.
        super.warning(e);
        e.printStackTrace();
    }

    /**
     * @return the ret
     */
    public Mb getRet() {
        // Null until the root element has closed.
        return ret;
    }

    /**
     * @param ret
     *            the ret to set
     */
    public void setRet(Mb ret) {
        this.ret = ret;
    }
}
