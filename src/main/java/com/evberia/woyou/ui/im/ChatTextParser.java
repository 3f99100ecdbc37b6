/*
 * Turns chat text into styled CharSequences: emotion tags of the form [key] become inline images,
 * and web addresses become clickable links that open the platform browser. An HTML variant first
 * runs Html.fromHtml with a caller-supplied image lookup and makes its images clickable. Both
 * patterns are compiled once in the static initializer; the private singleton holds no state, and
 * the static parseText overloads forward to it. The HTML path ends by feeding its Spanned result
 * into the plain parse, so emotions and links are marked in HTML output too.
 */
package com.evberia.woyou.ui.im;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Toast;

import com.evberia.woyou.ui.emotion.EmotionManager;
import com.lorremex.R;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 文字解析引擎，包括普通网址链接、表情、以及html文字
 * 
 */
public final class ChatTextParser {

    /**
     * 表情正则表达式
     */
    private static Pattern sRegexEmotion;

    /**
     * 一般网址正则表达式
     */
    private static Pattern sRegexHref;

    private static ChatTextParser sInstance;
    static {
        // 查找全部表情
        Map<String, Integer> expressionsAndResources = EmotionManager.getExpressionsAndResources();
        try {
            // Builds "|k1|k2|..." from every emotion key, and substring(1) drops the leading bar,
            // so keys smile and cry yield the pattern \[(smile|cry)\]. Keys are joined without
            // quoting, so each is read as regex syntax.
            StringBuilder builder = new StringBuilder();
            Set<Entry<String, Integer>> entrys = expressionsAndResources.entrySet();
            Iterator<Entry<String, Integer>> iterator = entrys.iterator();

            while (iterator.hasNext()) {
                Entry<String, Integer> entry = iterator.next();
                builder.append("|");
                builder.append(entry.getKey());
            }

            // With no keys, the emotion pattern is not compiled and sRegexEmotion stays null.
            if (builder.length() > 0) {
                sRegexEmotion = Pattern.compile("\\[(" + builder.substring(1) + ")\\]");
            }

        } catch (Exception e) {
            // A failure while building the emotion pattern is only printed; the link pattern below
            // is still compiled.
            e.printStackTrace();
        }

        sRegexHref = Pattern.compile(
                "((ftp://|http://|https://)[0-9a-zA-Z]+[0-9a-zA-Z\\.\\-]*[0-9a-zA-Z:]+[#0-9a-zA-Z;/?:@&=+$\\.\\-_!~*'()%]*)"

                + "|(www\\.[0-9a-zA-Z]+[0-9a-zA-Z\\.\\-]*[0-9a-zA-Z]+[#0-9a-zA-Z;/?:@&=+$\\.\\-_!~*'()%]*)"

                + "|(\\b(https?|ftp|file):\\/\\/[-A-Z0-9+&@#\\/%?=~_|!:,.;]*[-A-Z0-9+&@#\\/%=~_|])", Pattern.CASE_INSENSITIVE);

        sInstance = new ChatTextParser();
    }

    private ChatTextParser() {
        // do nothing
    }

    /**
     * 解析指定文本内容中的emotion表情和url
     * 
     * @param origin 需要解析的String数据
     * @param context 上下文，由Activity或Application传入
     * @return SpannableStringBuilder
     */
    public static CharSequence parseText(String origin, Context context) {
        return sInstance.parse(origin, context, false, true);
    }

    /**
     * 解析指定文本内容中的emotion表情和url
     * 
     * @param origin 需要解析的String数据
     * @param context 上下文，由Activity或Application传入
     * @param strict 是否进行严格解析，当true时，origin为空，会返回null
     * @param markHtmlLink 是否标记网址链接
     * @return SpannableStringBuilder
     */
    public static CharSequence parseText(String origin, Context context, boolean strict, boolean markHtmlLink) {
        return sInstance.parse(origin, context, strict, markHtmlLink);
    }

    /**
     * 解析指定html文本内容中的图片、emotion表情和url
     * 
     * @param origin 需要解析的String数据
     * @param widget 用于放入ImageSpan的控件
     * @param imageGetter 获取指定ImageSpan的接口
     * @param imageClickListener 点击指定ImageSpan的监听接口
     * @param context 上下文，由Activity或Application传入
     * @return SpannableStringBuilder
     */
    public static CharSequence parseText(String origin, View widget, ImageGetter imageGetter,
            ImageClickListener imageClickListener, Context context) {
        return sInstance.parse(origin, widget, imageGetter, imageClickListener, context, false, true);
    }

    /**
     * Spans are set on a copy of origin while matching runs on origin itself, so match offsets
     * line up with the builder. A null origin yields null in strict mode and "" otherwise.
     */
    private CharSequence parse(CharSequence origin, Context context, boolean strict, boolean markHtmlLink) {
        CharSequence text;
        if (origin != null) {
            SpannableStringBuilder builder = new SpannableStringBuilder(origin);
            text = builder;
            // 匹配表情
            Matcher matcher = sRegexEmotion.matcher(origin);
            while (matcher.find()) {
                String key = matcher.group();
                // Strips the brackets, so "[smile]" becomes "smile". Only resource ids of 1 or
                // more get an image.
                int resId = EmotionManager.getResourceId(key.substring(1, key.length() - 1));
                if (resId >= 1) {
                    Drawable drawable = context.getResources().getDrawable(resId);
                    // ImageSpan draws the drawable within its bounds, so the bounds are set to its
                    // intrinsic size before wrapping.
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
                    builder.setSpan(imageSpan, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            if (markHtmlLink) {
                // 匹配网址
                matcher = sRegexHref.matcher(origin);
                while (matcher.find()) {
                    String href = matcher.group();
                    MyUrlSpan urlSpan = new MyUrlSpan(href);
                    builder.setSpan(urlSpan, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

        } else {
            if (strict) {
                text = null;
            } else {
                text = "";
            }
        }

        return text;
    }

    /**
     * A null origin gives null in strict mode and "" otherwise. Otherwise the HTML is converted
     * first, image click spans are attached, and the Spanned goes to the plain parse. Its
     * SpannableStringBuilder copy keeps those spans while adding emotion and link spans.
     */
    private CharSequence parse(String origin, View widget, ImageGetter imageGetter,
            ImageClickListener imageClickListener, Context context, boolean strict, boolean markHtmlLink) {
        CharSequence text;
        if (origin == null) {
            if (strict) {
                text = null;
            } else {
                text = "";
            }
        } else {
            // 先将文本解析成Spanned
            MyImageGetter myImageGetter = null;
            // Without a caller image getter, null is passed and Html.fromHtml uses the platform's
            // default handling of img tags.
            if (imageGetter != null) {
                myImageGetter = new MyImageGetter(widget, imageGetter);
            }
            Spanned spanned = Html.fromHtml(origin, myImageGetter, null);
            // 对图片添加点击监听器
            if (imageClickListener != null) {
                // Click spans need a mutable result, so they are added only when fromHtml returned
                // a SpannableStringBuilder; otherwise images stay unclickable.
                if (spanned instanceof SpannableStringBuilder) {
                    // 查找全部ImageSpan
                    ImageSpan[] imageSpans = spanned.getSpans(0, origin.length(), ImageSpan.class);
                    if (imageSpans != null && imageSpans.length > 0) {
                        for (ImageSpan imageSpan : imageSpans) {
                            int start = spanned.getSpanStart(imageSpan);
                            int end = spanned.getSpanEnd(imageSpan);
                            // The clickable span covers exactly the image's range, so a click
                            // there reaches imageClickListener with that image's drawable and
                            // source.
                            MyImageSpan myImageSpan = new MyImageSpan(imageSpan, imageClickListener);
                            ((SpannableStringBuilder)spanned).setSpan(myImageSpan, start, end,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            }

            // 开始常规的解析
            text = parse(spanned, context, strict, markHtmlLink);
        }

        return text;
    }

    /**
     * Opens its URL with ACTION_VIEW aimed explicitly at com.android.browser's BrowserActivity. If
     * startActivity throws for any reason, such as that activity being absent, a short
     * can_not_open_the_url toast is shown instead.
     */
    private static class MyUrlSpan extends URLSpan {

        public MyUrlSpan(String url) {
            super(url);
        }

        @Override
        public void onClick(View widget) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getURL()));
            intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");

            try {
                widget.getContext().startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(widget.getContext(), R.string.can_not_open_the_url, Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * 自定义监听接口，用于监听ImageSpan的点击
     * 
     */
    public interface ImageClickListener {

        /**
         * 当监听到ImageSpan被点击的时候触发
         * 
         * @param widget 点击的控件
         * @param drawable 点击的Drawable
         * @param source drawable的原文本
         */
        void onImageClick(View widget, Drawable drawable, String source);
    }

    /**
     * Clickable overlay for an image that forwards the wrapped ImageSpan's drawable and source to
     * the listener. It passes nulls for both when no span was given, and with no listener a click
     * does nothing.
     */
    private static class MyImageSpan extends ClickableSpan {

        private ImageSpan mImageSpan;

        private ImageClickListener mClickListener;

        public MyImageSpan(ImageSpan imageSpan, ImageClickListener listener) {
            this.mImageSpan = imageSpan;
            this.mClickListener = listener;
        }

        @Override
        public void onClick(View widget) {
            if (mClickListener != null) {
                if (mImageSpan != null) {
                    mClickListener.onImageClick(widget, mImageSpan.getDrawable(), mImageSpan.getSource());
                } else {
                    mClickListener.onImageClick(widget, null, null);
                }
            }
        }

    }

    /**
     * 自定义监听接口，用于获取已经解析标签的图片
     * 
     */
    public interface ImageGetter {

        /**
         * 根据特定的标签获取相应的Drawable
         * 
         * @param widget 使用的widget
         * @param source 特定的标签，比如：key或者URL
         * @return 对应的Drawable，可为null
         */
        Drawable getDrawable(View widget, String source);
    }

    /**
     * Adapts the caller's widget-aware ImageGetter to Html.ImageGetter by supplying the stored
     * widget. When the caller returns null, or no caller getter is set, it returns a fully
     * transparent ColorDrawable of color 0, so fromHtml always receives a non-null drawable.
     */
    private static class MyImageGetter implements Html.ImageGetter {

        private View mWidget;

        private ImageGetter mImageGetter;

        public MyImageGetter(View widget, ImageGetter imageGetter) {
            this.mWidget = widget;
            this.mImageGetter = imageGetter;
        }

        @Override
        public Drawable getDrawable(String source) {
            Drawable drawable;
            if (mImageGetter != null) {
                drawable = mImageGetter.getDrawable(mWidget, source);
                if (drawable == null) {
                    drawable = getDefaultDrawable();
                }
            } else {
                drawable = getDefaultDrawable();
            }

            return drawable;
        }

        public Drawable getDefaultDrawable() {
            return new ColorDrawable(0);
        }
    }

    /**
     * Exposes the shared emotion pattern, which is null when no emotion keys were found at class
     * load.
     */
    public static Pattern getEmotionPattern() {
        return sRegexEmotion;
    }
}
