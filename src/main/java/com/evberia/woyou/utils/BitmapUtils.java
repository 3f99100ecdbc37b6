/*
 * Collects static helpers that decode, downscale, round, convert, save and recycle Android
 * bitmaps. Several return their result in a SoftReference, which the garbage collector may clear
 * under memory pressure, so callers must check get() for null. File decoding runs in two passes: a
 * bounds-only decode with inJustDecodeBounds reads the size, a sample size is derived, and a
 * second decode loads the reduced pixels. getCompressedBitmapFromFile derives that size through
 * computeSampleSize and computeInitialSampleSize. recycleRefIfNeeded and the instance
 * saveBitmapToFile free the pixels and clear the reference, so the bitmap must not be used
 * afterwards.
 */
package com.evberia.woyou.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;

/**
 * Bitmap的工具类
 *
 */

public class BitmapUtils
{
    private static final String TAG = "BitmapUtils";
    
    /**
     * Together with IMAGE_HEIGHT this gives the pixel budget of 384,000 used by
     * getFitBitmapAccordingWidth.
     */
    private static final int IMAGE_WIDTH = 800;
    
    private static final int IMAGE_HEIGHT = 480;
    
    @Deprecated
    public static SoftReference<Bitmap> getFitBitmapAccordingWidth(String imgFile)
    {
        if(null == imgFile)
        {
            Log.error(TAG, "image path is null");
            return null;
        }
        SoftReference<Bitmap> bmpRef = null;
        try
        {
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imgFile, option);
            int height = option.outHeight;
            int width = option.outWidth;
            // Images under the budget are decoded at full size. Example: 640x480 = 307,200 pixels
            // decodes whole, while 1600x1200 gives w=2 and h=2, so inSampleSize is (2+2)/2 = 2 and
            // the result is 800x600.
            if(width * height < (IMAGE_WIDTH * IMAGE_HEIGHT))
            {
                bmpRef = new SoftReference<Bitmap>(BitmapFactory.decodeFile(imgFile));
            }
            else
            {
                int w = width / IMAGE_WIDTH;
                int h = height / IMAGE_HEIGHT; 
                option.inSampleSize = (w + h) / 2; 
                option.inJustDecodeBounds = false;
                bmpRef = new SoftReference<Bitmap>(BitmapFactory.decodeFile(imgFile, option));  
            }
            return bmpRef;
        }
        catch(Throwable e)
        {
            e.printStackTrace();
            return bmpRef;
        }
    }
    

    /**
     * interval is passed to compress as the quality value. Returns the written path, or null when
     * bm is null or any step throws.
     */
    public static String saveBitmapToFile(Bitmap bm, String filePath,  Bitmap.CompressFormat format, int interval) 
    {
        if(bm == null)
        {
            return null;
        }
        FileOutputStream fileOutputStream = null;  
        File f = new File(filePath);
        try 
        {  
            // An existing file is deleted only when its directory already exists; a new directory
            // is created otherwise. A path with no parent makes getParentFile return null, and the
            // catch then leads to null.
            File parent = f.getParentFile();
            if (!parent.exists()) 
            {
                parent.mkdirs();
            }
            else
            {
                if(f.exists())
                {
                    f.delete();
                }
            }
            f.createNewFile();  
            fileOutputStream = new FileOutputStream(f);
            bm.compress(format, interval, fileOutputStream);  
            return f.getPath();  
        } 
        catch (Exception e) 
        {  
            Log.error(TAG, e.toString());
        }  
        finally
        {
            FileUtil.closeStream(fileOutputStream);
        }
        
        return null;  
    }  
    
    /**
     * Uses the drawable's intrinsic size, so a drawable reporting -1 makes createBitmap throw.
     * Opaque drawables get RGB_565, which needs half the memory of ARGB_8888 and has no alpha.
     */
    public static SoftReference<Bitmap> drawableToBitmap(Drawable drawable) 
    {  
        SoftReference<Bitmap> bmpRef = new SoftReference<Bitmap>(Bitmap.createBitmap(drawable.getIntrinsicWidth(),  
                drawable.getIntrinsicHeight(), (drawable.getOpacity() != PixelFormat.OPAQUE) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565));
        if(bmpRef!=null && bmpRef.get()!=null)
        {
            Canvas canvas = new Canvas(bmpRef.get());  
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());  
            drawable.draw(canvas);
        }
        return bmpRef;  
    }  
    
    /**
     * JPEG at quality 100 carries no alpha, so transparent pixels are not preserved in the bytes.
     */
    public static byte[] compressBitmapToBytes(Bitmap bitmap)
    {
        if(bitmap == null)
        {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
    }
    
    /**
     * The rounded rectangle acts as a mask. With SRC_IN the source bitmap is drawn only where the
     * mask has alpha, so the corners stay transparent. The mask colour matters only for its alpha.
     */
    public static SoftReference<Bitmap> drawRoundCornerForBitmap(SoftReference<Bitmap> bmpRefTmp, int radius)
    {
        if(bmpRefTmp==null || bmpRefTmp.get()==null)
            return null;
        Bitmap bmpTmp = bmpRefTmp.get();
        int width  = bmpTmp.getWidth();
        int height = bmpTmp.getHeight();
        Bitmap output = Bitmap.createBitmap(bmpTmp.getWidth(),
                bmpTmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, width, height);
        final RectF rectF = new RectF(rect);
        
        paint.setAntiAlias(true);
        Matrix matrixx = new Matrix();
        matrixx.setScale(1.0f, 1.0f);
        canvas.setMatrix(matrixx);
        // Clears the new canvas to fully transparent so the area outside the mask has no colour.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
       
        canvas.drawRoundRect(rectF, radius, radius, paint);
        
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bmpTmp, rect, rect, paint);
        return new SoftReference<Bitmap>(output);
    }
    
    /**
     * An empty array returns null. Bytes that fail to decode still return a SoftReference, but one
     * whose get() is null.
     */
    public static SoftReference<Bitmap> bytes2Bimap(byte[] b) {  
        if (b.length != 0) {  
            return new SoftReference<Bitmap>(BitmapFactory.decodeByteArray(b, 0, b.length));  
        }  
        else {  
            return null;  
        }  
    } 

    /**
     * Does nothing for a null reference, a cleared reference or a bitmap that is already recycled.
     */
    public static void recycleRefIfNeeded(SoftReference<Bitmap> bmpRef)
    {
        boolean needRecycle = bmpRef != null && bmpRef.get() != null && !bmpRef.get().isRecycled();
        
        if(!needRecycle) return;
        
        bmpRef.get().recycle();
        bmpRef.clear();
        
    }
    /**
     * Always writes lossless PNG, and flushes only when compress reports success.
     */
    public void saveBitmapToFile(SoftReference<Bitmap> bmpRef ,String filePath)
    {
        if(bmpRef!=null && bmpRef.get()!=null)
        {
            FileOutputStream out = null;
            File file = new File(filePath);
            try 
            {
                if(!file.getParentFile().exists())
                {
                    if(!file.getParentFile().mkdirs()){
                        Log.error(TAG, "creare dir failed");
                    }
                }
                
                out = new FileOutputStream(file);
                if (bmpRef.get().compress(Bitmap.CompressFormat.PNG, 100, out)) 
                {
                    out.flush();
                }
            } 
            catch (IOException e) 
            {
                Log.error(TAG, "create send weibo image IOException ");
                e.printStackTrace();
            } 
            finally
            {
                FileUtil.closeStream(out); 
                // Runs even when writing failed, so the caller's bitmap is recycled and its
                // reference cleared in every case where one was given.
                bmpRef.get().recycle();
                bmpRef.clear();
            }
        }
        else
        {
            Log.warn(TAG, "saveBitmap failed, the bitmap is null");
        }
        return;
    }
    /**
     * 获取表情头像
     * @param activity 上下文
     * @param faceUrl 表情地址
     * @param faceUrlBytes 头像数据
     * @param wh 圆角处理所用的宽高
     * @return 表情头像对应的bitmap
     */
    public static SoftReference<Bitmap> getFace(Activity activity,String faceUrl,byte[] faceUrlBytes, int... wh)
    {
        // A resource id of -1 means faceUrl maps to no built-in face, and the raw bytes are
        // decoded instead. Only faces decoded from bytes are rounded, with radius 8, and only when
        // at least two positive sizes are passed.
        int resId = SystemFacesUtil.getFaceImageResourceIdByFaceUrl(faceUrl);
        Bitmap face = null;
        if(resId != -1)
        {
            face = BitmapFactory.decodeResource(activity.getResources(), resId);
        }
        if(null == face&&null!=faceUrlBytes)
        {    
            face = BitmapFactory.decodeByteArray(faceUrlBytes, 0, faceUrlBytes.length);
            if(null != face && wh.length>=2
                    && wh[0]>0 && wh[1]>0)
            {
                face = ImageUtil.drawRoundCornerForBitmap(face, wh[0], wh[1], 8);
            }
        }
        // The reference wraps null when neither the resource nor the bytes produced a bitmap.
        SoftReference<Bitmap> bmpRef = new SoftReference<Bitmap>(face) ;
        return bmpRef;
    }
    
    /** 
     * 获取缩小了指定倍数的图片 
     * 
     * @param fromPath 
     *            原始图片的路径 
     * @return 解析后的bitmap 
     */  
    public static Bitmap compressBitmap(String fromPath) {  
        Bitmap bm = null;  
        if (null == fromPath||0==fromPath.length())
        {  
            return null;  
        }
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        // 开始读入图片，此时把options.inJustDecodeBounds 设回true了   
        newOpts.inJustDecodeBounds = true;
        bm = BitmapFactory.decodeFile(fromPath, newOpts);// 此时返回bm为空 
        
        // A fixed factor of 4 scales each side down, e.g. 2000x1500 becomes 500x375, whatever the
        // size read by the bounds pass. An OutOfMemoryError during decoding yields null.
        int puraltmp=4;
        newOpts.inSampleSize =puraltmp;//设置缩放比例

        // 解码到内存
        try
        {
            newOpts.inJustDecodeBounds = false;
            bm = BitmapFactory.decodeFile(fromPath, newOpts);
            if (null == bm)
            {
                return null;
            }
        }
        catch (OutOfMemoryError e)
        {
            return null;
        }

        return bm;  
    }  

    public static SoftReference<Bitmap> getCompressedBitmapFromFile(String fileName,int... wh)
    {
        BitmapFactory.Options options = null;
        File dstFile = new File(fileName);
        if (null != dstFile && dstFile.exists())
        {
            int width = 800;
            int height= 480;
            // The 800x480 default is kept unless exactly two values are given, so one or three
            // values are ignored.
            if ( wh.length==2) {
                width = wh[0];
                height = wh[1];
            }
            SoftReference<Bitmap> returnRef = null;
            // A non-positive width or height leaves options null, and the file is then decoded at
            // full size.
            if (width >0&&height>0) {
                options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(dstFile.getPath(), options);
                int minSideLength = Math.min(width, height);
                // The shorter side and the area of the box set the limits. Example: a 3264x2448
                // file in 800x480 gives minSideLength 480 and maxNumOfPixels 384,000.
                options.inSampleSize = computeSampleSize(options, minSideLength,
                        width*height);
                options.inJustDecodeBounds = false;
                options.inInputShareable = true;
                options.inPurgeable = true;
            }
            try
            {
                returnRef = new SoftReference<Bitmap>(BitmapFactory.decodeFile(dstFile.getPath(), options));
            }
            catch (OutOfMemoryError e)
            {
                e.printStackTrace();
                returnRef = null;
            }
            
            return returnRef;
        }
        return null;
        
    }
  

    
    /**
     * Rounds the initial factor up to a power of two up to 8, then to a multiple of 8. Example:
     * initial 5 steps 1, 2, 4, 8 and gives 8, so 3264x2448 decodes to 408x306; initial 13 gives
     * (13+7)/8*8 = 16.
     */
    private static int computeSampleSize(BitmapFactory.Options options,int minSideLength, int maxNumOfPixels) {
        int initialSize = computeInitialSampleSize(options, minSideLength,
                maxNumOfPixels);

        int roundedSize;
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }

        return roundedSize;
    }
    
    /**
     * The result is effectively the larger of two bounds, and -1 turns either limit off.
     */
    private static int computeInitialSampleSize(BitmapFactory.Options options,int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;

        // The smallest factor that keeps the pixel count within maxNumOfPixels. Example:
        // sqrt(3264*2448/384000) is about 4.56, so lowerBound is 5.
        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math
                .sqrt(w * h / maxNumOfPixels));
        
        // The largest factor that keeps both sides at least minSideLength. Example:
        // min(floor(3264/480), floor(2448/480)) = min(6, 5) = 5.
        int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math
                .floor(w / minSideLength), Math.floor(h / minSideLength));

        // The pixel limit wins when the two bounds disagree. In the example both are 5, so 5 is
        // returned.
        if (upperBound < lowerBound) {
            return lowerBound;
        }

        if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
            return 1;
        } else if (minSideLength == -1) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }
}
