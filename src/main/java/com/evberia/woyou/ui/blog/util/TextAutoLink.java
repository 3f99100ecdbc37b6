/*
 * Turns blog text into styled content in a TextView. addURLSpan makes four passes over a
 * SpannableStringBuilder: web links get a blue colour span, plus a ClickableSpan when isClick is
 * set; @names and #topics get the same colour; bracketed emotion codes known to EmotionManager get
 * an ImageSpan. The emotion pattern is built once, when the class loads.
 */
package com.evberia.woyou.ui.blog.util;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.evberia.woyou.ui.blog.BlogHttpUrlSpan;
import com.evberia.woyou.ui.emotion.EmotionManager;
import com.evberia.woyou.utils.StringUtil;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextAutoLink
{
    private static Pattern sRegexHref = Pattern.compile("((ftp://|http://|https://)[0-9a-zA-Z]+[0-9a-zA-Z\\.\\-]*[0-9a-zA-Z:]+[#0-9a-zA-Z;/?:@&=+$\\.\\-_!~*'()%]*)|"
            + "(www\\.[0-9a-zA-Z]+[0-9a-zA-Z\\.\\-]*[0-9a-zA-Z]+[#0-9a-zA-Z;/?:@&=+$\\.\\-_!~*'()%]*)|"
            + "(\\b(https?|ftp|file):\\/\\/[-A-Z0-9+&@#\\/%?=~_|!:,.;]*[-A-Z0-9+&@#\\/%=~_|])", Pattern.CASE_INSENSITIVE);

    /**
     * 新浪微博用户名正则表达式
     */
    private static Pattern mWeiBoNameRegex = Pattern.compile(
            "@[^@]+?(?=([ :$@，。？！：；<>、‘“”#￥%……\\—*（）,.?/~:;'\"!#$\\|%&-*~(){}\\[\\]]))",Pattern.CASE_INSENSITIVE);

    /**
     * 新浪微博话题正则表达式
     */
    private static Pattern mWeiBoTopicRegex = 
            Pattern.compile("(#.+?#)|(＃.+?＃)|(#.+?＃)|(＃.+?#)",
                    Pattern.CASE_INSENSITIVE);
    private static Pattern sRegexEmotion;

    /**
     * Joins every emotion key with '|' into one alternation inside literal brackets. With the keys
     * smile and cry the pattern is \[(smile|cry)\], because substring(1) drops the leading '|'.
     * With no keys, sRegexEmotion stays null.
     */
    static
    {
        Map<String, Integer> expressionsAndResources = EmotionManager.getExpressionsAndResources();
        try
        {
            Map<String, Integer> expressions = expressionsAndResources;

            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Integer> entry : expressions.entrySet())
            {

                sb.append("|" + entry.getKey());
            }

            if (sb.length() > 0)
            {
                sRegexEmotion = Pattern.compile("\\[(" + sb.substring(1) + ")\\]");
            }

        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Every pass matches against the same padded string, so match offsets line up with the
     * builder. Spans from different passes may overlap, and all of them are kept.
     */
    public static void addURLSpan(Activity activity, String content, TextView textView, boolean isClick)
    {

        // The trailing space gives the @name lookahead a character to stop at when a name ends the
        // content. For example, "hi @bob" becomes "hi @bob ", which yields "@bob".
        String text = content + " ";
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);

        Matcher hrefMatcher = sRegexHref.matcher(text);
        while (hrefMatcher.find())
        {
            String group = hrefMatcher.group();
            if (isClick)
            {
                ClickableSpan urlSpan = new BlogHttpUrlSpan(group, true);
                ssb.setSpan(urlSpan, hrefMatcher.start(), hrefMatcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.rgb(0x06, 0x78, 0xba));
            ssb.setSpan(colorSpan, hrefMatcher.start(), hrefMatcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // A name is '@' followed by the shortest run of non-'@' characters that is followed by a
        // space or one of the listed marks; that mark is not part of the match.
        hrefMatcher = mWeiBoNameRegex.matcher(text);
        while (hrefMatcher.find())
        {
            String group = hrefMatcher.group();
            if (!"@".equals(group))
            {
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.rgb(0x06, 0x78, 0xba));
                ssb.setSpan(colorSpan, hrefMatcher.start(), hrefMatcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // Topics may be delimited by ASCII or full-width '#' in any pairing, and the lazy match
        // makes "#a# #b#" two topics.
        hrefMatcher = mWeiBoTopicRegex.matcher(text);
        while (hrefMatcher.find())
        {
            String group = hrefMatcher.group();
            if (!StringUtil.isNullOrEmpty(group))
            {
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.rgb(0x06, 0x78, 0xba));
                ssb.setSpan(colorSpan, hrefMatcher.start(), hrefMatcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        hrefMatcher = sRegexEmotion.matcher(text);
        while (hrefMatcher.find())
        {
            String group = hrefMatcher.group();
            // Strips the brackets, so "[smile]" becomes the lookup key "smile".
            group = group.substring(1, group.length() - 1);

            text = text.replaceAll("\\[" + group + "\\]", "");

            int resourceId = EmotionManager.getResourceId(group);
            // Only resource ids of 1 or more get an image, and the span covers the whole bracketed
            // code.
            if (resourceId >= 1)
            {
                Drawable drawable = activity.getResources().getDrawable(resourceId);
                // ImageSpan draws within the drawable's bounds, so the drawable needs a size.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
                ssb.setSpan(span, hrefMatcher.start(), hrefMatcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        textView.setText(ssb);
        textView.setTextSize(15);

        if (isClick)
        {
            // A ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    public static void addURLSpanByAtList(Activity activity, String content, TextView textView, boolean isClick,
            List<String> atNameList)
    {
        addURLSpan(activity, content, textView, isClick);
    }
}
