package com.evberia.woyou.utils.xml.parser;

import android.util.Xml;

import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.xml.annotation.XmlElement;
import com.evberia.woyou.utils.xml.annotation.XmlRootElement;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 按 {@link XmlRootElement} / {@link XmlElement} 注解把XML解析为对象（pull方式）。
 * <ul>
 * <li>类的 {@link XmlRootElement#name()} 是要解析的元素名，取文档中第一个同名元素；
 * 未注解或为默认值时取文档的根元素。</li>
 * <li>子元素按 {@link XmlElement#name()} 找字段（含父类字段），默认值时用字段名。
 * 名字按原样比较，包括前缀，如 "ns2:BlackList"（不处理命名空间）。</li>
 * <li>String、int、long、boolean 字段取元素文本；List 字段每个同名元素加一项，项的类型取
 * {@link XmlElement#type()}（默认时取泛型参数）；其他类型的字段按其注解递归解析。</li>
 * <li>没有注解字段对应的元素，如有同名的无注解字段及其setter（如 setFrom），通过setter填入。</li>
 * </ul>
 * 解析出错时记日志，返回已填入部分内容的对象。
 */
public class XmlParser {
    private static final String TAG = "XmlParser";

    /**
     * 注解中名字的默认值
     */
    private static final String DEFAULT_NAME = "##default";

    private final String mXml;

    public XmlParser(String xml) {
        mXml = xml;
    }

    /**
     * 把XML解析为clazz的对象
     * @return 对象；clazz不能实例化时为null
     */
    public <T> T pullerT(Class<T> clazz) {
        T bean = newInstance(clazz);
        // With null XML the caller still gets an empty instance, not null.
        if (bean == null || mXml == null) {
            return bean;
        }
        XmlRootElement root = clazz.getAnnotation(XmlRootElement.class);
        // With the "##default" name, rootName is null and the first start tag, the document root,
        // is taken.
        String rootName = (root == null || DEFAULT_NAME.equals(root.name())) ? null : root.name();
        try {
            XmlPullParser parser = Xml.newPullParser();
            // Namespace processing is off so getName() returns the prefixed name, e.g.
            // "ns2:BlackList", which is what annotations are compared against.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(mXml));
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG
                        && (rootName == null || rootName.equals(parser.getName()))) {
                    fill(parser, bean);
                    // Only the first matching element is read; later elements with the same name
                    // are ignored.
                    break;
                }
                event = parser.next();
            }
        } catch (XmlPullParserException e) {
            // The bean keeps whatever fields were filled before the error.
            Log.error(TAG, "pullerT " + clazz.getName() + " failed: " + mXml, e);
        } catch (IOException e) {
            Log.error(TAG, "pullerT " + clazz.getName() + " failed: " + mXml, e);
        }
        return bean;
    }

    /**
     * 解析当前元素的子元素填入bean，返回时停在当前元素的结束标签
     */
    private void fill(XmlPullParser parser, Object bean) throws XmlPullParserException,
            IOException {
        // The end tag at this same depth is this element's own, so a nested element with the same
        // name does not end the loop early.
        int depth = parser.getDepth();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                return;
            }
            if (event == XmlPullParser.START_TAG) {
                // bindElement consumes each child up to its end tag, so this loop only ever sees
                // direct children.
                bindElement(parser, bean, parser.getName());
            }
        }
    }

    /**
     * 把一个子元素填入bean，返回时停在该元素的结束标签
     */
    @SuppressWarnings("unchecked")
    private void bindElement(XmlPullParser parser, Object bean, String name)
            throws XmlPullParserException, IOException {
        Field field = findAnnotatedField(bean.getClass(), name);
        if (field != null) {
            XmlElement element = field.getAnnotation(XmlElement.class);
            field.setAccessible(true);
            try {
                // Each occurrence adds one item. The list is created even if the item reads as
                // null, so an element with empty numeric text still leaves an empty list.
                if (List.class.isAssignableFrom(field.getType())) {
                    Object item = readValue(parser, listItemType(field, element));
                    List<Object> list = (List<Object>) field.get(bean);
                    if (list == null) {
                        list = new ArrayList<Object>();
                        field.set(bean, list);
                    }
                    if (item != null) {
                        list.add(item);
                    }
                } else {
                    Object value = readValue(parser, field.getType());
                    // A null value (empty or bad text) keeps the field's old value; a repeated
                    // element overwrites it, so the last one wins.
                    if (value != null) {
                        field.set(bean, value);
                    }
                }
            } catch (IllegalAccessException e) {
                Log.error(TAG, "cannot set " + field, e);
            }
            return;
        }
        Method setter = findSetter(bean.getClass(), name);
        if (setter != null) {
            Object value = readValue(parser, setter.getParameterTypes()[0]);
            if (value != null) {
                try {
                    setter.invoke(bean, value);
                } catch (Exception e) {
                    Log.error(TAG, "cannot call " + setter, e);
                }
            }
            return;
        }
        // Elements with no field or setter are skipped with all their children, keeping the parser
        // aligned for fill().
        skip(parser);
    }

    /**
     * 读取当前元素：简单类型取文本，其他类型新建对象并解析子元素
     * @return 值；文本不能转换为该类型或类型不能实例化时为null
     */
    private Object readValue(XmlPullParser parser, Class<?> type)
            throws XmlPullParserException, IOException {
        if (isSimpleType(type)) {
            return convert(readText(parser), type);
        }
        Object child = newInstance(type);
        if (child == null) {
            // Skipping keeps the parser at this element's end tag, as fill() expects after
            // bindElement.
            skip(parser);
            return null;
        }
        fill(parser, child);
        return child;
    }

    /**
     * 当前元素的文本（忽略其中的子元素），返回时停在该元素的结束标签
     */
    private String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        int depth = parser.getDepth();
        StringBuilder text = new StringBuilder();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                break;
            }
            // Only text directly inside the element counts: "<a>x<b>y</b>z</a>" gives "xz".
            if (event == XmlPullParser.TEXT && parser.getDepth() == depth) {
                text.append(parser.getText());
            }
        }
        return text.toString();
    }

    /**
     * 跳过当前元素，停在它的结束标签
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        int depth = parser.getDepth();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                return;
            }
        }
    }

    private static boolean isSimpleType(Class<?> type) {
        return type == String.class || type == int.class || type == Integer.class
                || type == long.class || type == Long.class || type == boolean.class
                || type == Boolean.class;
    }

    private static Object convert(String text, Class<?> type) {
        if (type == String.class) {
            return text;
        }
        // String text is kept untrimmed; other types are trimmed, and empty text gives null so the
        // field keeps its default.
        String value = text.trim();
        if (value.length() == 0) {
            return null;
        }
        try {
            if (type == int.class || type == Integer.class) {
                // Out-of-range text, e.g. "3000000000" for an int, throws here and yields null.
                return Integer.valueOf(value);
            }
            if (type == long.class || type == Long.class) {
                return Long.valueOf(value);
            }
            // Never fails: only "true" in any case gives true, anything else gives false.
            return Boolean.valueOf(value);
        } catch (NumberFormatException e) {
            Log.warn(TAG, "not a number: " + value);
            return null;
        }
    }

    /**
     * 注解名（默认时为字段名）等于name的字段，先找子类再找父类
     */
    private static Field findAnnotatedField(Class<?> clazz, String name) {
        // The subclass is searched first, so its field shadows a parent field mapped to the same
        // element name.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                XmlElement element = field.getAnnotation(XmlElement.class);
                if (element != null) {
                    String elementName = DEFAULT_NAME.equals(element.name()) ? field.getName()
                            : element.name();
                    if (elementName.equals(name)) {
                        return field;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 无注解字段name的setter（set加首字母大写的字段名，一个简单类型参数）
     */
    private static Method findSetter(Class<?> clazz, String name) {
        if (name.length() == 0) {
            return null;
        }
        String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            Field field;
            try {
                field = c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                continue;
            }
            if (field.getAnnotation(XmlElement.class) != null) {
                // A field with this name that maps to a different element name must not also be
                // filled through its setter.
                return null;
            }
            // getMethods() sees only public methods, inherited ones included; the setter's
            // parameter must be a simple type.
            for (Method method : clazz.getMethods()) {
                if (method.getName().equals(setterName) && method.getParameterTypes().length == 1
                        && isSimpleType(method.getParameterTypes()[0])) {
                    return method;
                }
            }
            // The first class declaring the field decides; superclasses are not searched further.
            return null;
        }
        return null;
    }

    /**
     * List字段的项类型
     */
    private static Class<?> listItemType(Field field, XmlElement element) {
        // An explicit type wins over the generic argument.
        if (element.type() != XmlElement.DEFAULT.class) {
            return element.type();
        }
        Type generic = field.getGenericType();
        if (generic instanceof ParameterizedType) {
            Type arg = ((ParameterizedType) generic).getActualTypeArguments()[0];
            if (arg instanceof Class) {
                return (Class<?>) arg;
            }
        }
        // A raw List, or a wildcard or type-variable argument, gives String items.
        return String.class;
    }

    private static <T> T newInstance(Class<T> clazz) {
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            // Private no-arg constructors are allowed; a class without one, such as a non-static
            // inner class, gives null.
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            Log.error(TAG, "cannot create " + clazz.getName(), e);
            return null;
        }
    }
}
