package com.evberia.woyou.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.lorremex.R;

import java.util.List;

/**
 * 图片处理的工具类：圆角、缩放、聊吧头像拼接
 */
public class ImageUtil {
    private static final String TAG = "ImageUtil";

    /**
     * 聊吧头像中每个小头像之间以及到边缘的间距
     */
    private static final int CHAT_BAR_SPACE = 2;

    /**
     * 把图片缩放到指定宽高并画成圆角
     * @param bitmap 原图，不会被修改或回收
     * @param width 宽
     * @param height 高
     * @param radius 圆角半径
     * @return 新生成的图片，原图为null或宽高不大于0时为null
     */
    public static Bitmap drawRoundCornerForBitmap(Bitmap bitmap, int width, int height, int radius) {
        if (bitmap == null || width <= 0 || height <= 0) {
            return null;
        }
        // ARGB_8888 gives an alpha channel, so the pixels outside the rounded rectangle stay
        // transparent.
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        RectF dst = new RectF(0, 0, width, height);
        // The rounded rectangle is drawn first as a mask. SRC_IN then keeps source pixels only
        // where this mask is opaque, so the two draws cannot be swapped.
        canvas.drawRoundRect(dst, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The whole source is stretched to width x height, and its aspect ratio is not kept.
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), dst, paint);
        return output;
    }

    /**
     * 把圆角图片显示在视图上
     */
    public static void drawRoundCorner(Bitmap bitmap, int width, int height, int radius,
            ImageView imageView) {
        Bitmap round = drawRoundCornerForBitmap(bitmap, width, height, radius);
        if (round != null) {
            imageView.setImageBitmap(round);
        }
    }

    /**
     * 把图片数据解码后画成圆角显示在视图上，解码用的中间图片随即回收
     */
    public static void drawRoundCorner(byte[] data, int width, int height, int radius,
            ImageView imageView) {
        if (data == null) {
            return;
        }
        Bitmap source = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (source == null) {
            Log.warn(TAG, "drawRoundCorner: the data is not an image");
            return;
        }
        drawRoundCorner(source, width, height, radius, imageView);
        // The view shows the new rounded bitmap, so the decoded source can be recycled right
        // after.
        recycleIfNeeded(source);
    }

    /**
     * 拼接聊吧的头像：在chatbar_bg背景上按2x2排列最多四个成员头像，为null的头像位置留空
     */
    public static Bitmap createChatBarBitmap(List<Drawable> drawables, int width, int height,
            Context context) {
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Drawable background = context.getResources().getDrawable(R.drawable.chatbar_bg);
        background.setBounds(0, 0, width, height);
        background.draw(canvas);

        // For example, width 100 gives cells (100 - 6) / 2 = 47 wide. They sit at 2..49 and
        // 51..98, leaving 2 px at each edge and between cells.
        int cellWidth = (width - CHAT_BAR_SPACE * 3) / 2;
        int cellHeight = (height - CHAT_BAR_SPACE * 3) / 2;
        // Drawables beyond the fourth are ignored. A null entry still takes its slot, so the later
        // faces keep their positions.
        int count = Math.min(drawables.size(), 4);
        for (int i = 0; i < count; i++) {
            Drawable face = drawables.get(i);
            if (face == null) {
                continue;
            }
            int left = CHAT_BAR_SPACE + (i % 2) * (cellWidth + CHAT_BAR_SPACE);
            int top = CHAT_BAR_SPACE + (i / 2) * (cellHeight + CHAT_BAR_SPACE);
            face.setBounds(left, top, left + cellWidth, top + cellHeight);
            face.draw(canvas);
        }
        return output;
    }

    /**
     * 回收尚未回收的图片
     */
    public static void recycleIfNeeded(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * 读取图片文件，宽度超过maxWidth时按比例缩小到maxWidth
     * @return 文件不存在或不是图片时为null
     */
    public static Bitmap zoomBitmap(String path, int maxWidth) {
        if (StringUtil.isNullOrEmpty(path)) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        // 先按2的幂缩小解码，再精确缩放，避免大图占用过多内存
        int sample = 1;
        // This loop only stops when maxWidth is greater than 0. For example, outWidth 1000 and
        // maxWidth 300 give sample 2, which decodes about 500 wide, never below maxWidth.
        while (options.outWidth / (sample * 2) >= maxWidth) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null || bitmap.getWidth() <= maxWidth) {
            return bitmap;
        }
        // Height keeps the aspect ratio: 500x400 at maxWidth 300 gives 240. It is at least 1 px
        // for very wide images.
        int height = bitmap.getHeight() * maxWidth / bitmap.getWidth();
        Bitmap zoomed = Bitmap.createScaledBitmap(bitmap, maxWidth, Math.max(height, 1), true);
        // createScaledBitmap may return the same object, which must then not be recycled.
        if (zoomed != bitmap) {
            bitmap.recycle();
        }
        return zoomed;
    }

    /**
     * 生成缩略图：按比例缩小到不超过width x height（不放大），总是返回新的图片
     * @return 原图为null时为null
     */
    public static Bitmap zoomImage(Context context, Bitmap bitmap, int width, int height) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        // The factor is capped at 1, so images are never enlarged. For example, 800x600 into
        // 200x200 uses 0.25 and gives 200x150.
        float scale = Math.min(1f, Math.min((float) width / bitmap.getWidth(),
                (float) height / bitmap.getHeight()));
        // The rounded size is kept at least 1 px, since createBitmap rejects 0.
        int w = Math.max(Math.round(bitmap.getWidth() * scale), 1);
        int h = Math.max(Math.round(bitmap.getHeight() * scale), 1);
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new Rect(0, 0, w, h), paint);
        return output;
    }
}
