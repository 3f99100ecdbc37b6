/*
 * Lets a chat user pick an image, take a photo or record a video, preview it with optional text,
 * and hand the resulting file paths back to the calling screen. The intent action decides whether
 * a gallery chooser, the camera or VideoRecordActivity is launched, and the im_chat_picture layout
 * is set only when onActivityResult gets a usable result. Images are rescaled into a copy plus a
 * 160x160 thumbnail in the account's image directory, while videos play in a VideoView. The send
 * button, the title back button and the Back key each finish with an intent keyed by the
 * RETURN_KEY_* constants, where BACK marks a cancel. Fields saved in onSaveInstanceState let a
 * pending camera result still be handled after the process is killed.
 */
package com.evberia.woyou.ui.im;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.evberia.woyou.ui.basic.RichEditText;
import com.evberia.woyou.ui.basic.VideoRecordActivity;
import com.evberia.woyou.ui.emotion.EmotionWindow;
import com.evberia.woyou.ui.util.OsBuild;
import com.evberia.woyou.utils.BitmapUtils;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.FileUtil;
import com.evberia.woyou.utils.ImageUtil;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.URIUtils;
import com.evberia.woyou.utils.UriUtil;
import com.evberia.woyou.utils.file.FileManager;
import com.evberia.woyou.utils.toast.ToastManager;
import com.lorremex.R;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.SoftReference;

public class EditMediaActivity extends BaseChatActivity implements View.OnClickListener {
    public static final int     QUALITY_LOW  = 0;
    private static final String TAG          = "EditMediaActivity";

    /********************************* 该页面接收的intent参数 *****************************************/
    public static final String  INTENT_ACCOUNT = "accountid";

    /********************************* 该页面接收的intent中Action参数 ***********************************/
    public static final String  ACTION_IMAGE_GET     = "com.evberia.woyou.WoDroid.IMAGE_GET";
    public static final String  ACTION_IMAGE_CAPTURE = "com.evberia.woyou.WoDroid.IMAGE_CAPTURE";
    public static final String  ACTION_VIDEO_CAPTURE = "com.evberia.woyou.WoDroid.VIDEO_CAPTURE";

    /**
     * Request codes used both to launch the picker, camera or recorder and to tell their results
     * apart in onActivityResult.
     */
    private final int           ATTACH_IMAGE         = 10;
    private final int           TAKE_PICTURE         = 11;
    private final int           TAKE_VIDEO           = 12;

    public static final int     IMAGE_WIDTH        = 800;
    public static final int     IMAGE_HEIGHT       = 480;
    /**
     * JPEG/PNG quality for the rescaled copy; the thumbnail below uses the lower value 40.
     */
    private final int           IMAGE_COMPRESS_QUALITY        = 90;
    private final int           IMAGE_THUMB_COMPRESS_QUALITY        = 40;

    public static final int     MAX_DURATION_LIMIT   = 30;

    private String mAction;
    private String mContent;
    private String mAccountTo;
    /**
     * Output file handed to the camera, or replaced by whatever file the camera reports or its
     * returned bitmap is saved to; it is saved across process death so the capture can still be
     * found.
     */
    private Uri                 mCaptureUri;
    private String              mImageDirPath;

    private RichEditText        mChatEditText;
    private View                mPickEmotion;
    private ImageView           mImageView;
    private VideoView           mVideoView;

    /**
     * Non-null selects the video branch of returnSucceed; it is reset to null on every successful
     * result.
     */
    private String              mVideoPath;
    private String              mVideoThumbPath;

    // 处理后(缩放)的图片路径
    private String smallImagePath;

    /**
     * Path of the source image, later used for the size check on send and deleted after a camera
     * capture.
     */
    private String iamgeFilePath;

    // 缩略图
    private String thumbImagePath;

    // 用于返回相关信息数据的key
    public static final String  RETURN_KEY_TEXT_CONTENT = "TextContent";
    /**
     * Also the extra read from VideoRecordActivity's result, so both sides must use the same key.
     */
    public static final String  RETURN_KEY_MEDIA_PATH   = "MediaPath";
    public static final String  RETURN_KEY_MEDIA_NAME   = "MediaName";
    public static final String  RETURN_KEY_IMAGE_THUMB_PATH   = "ImageThumbPath";
    public static final String  RETURN_KEY_IMAGE_THUMB_NAME   = "ImageThumbName";
    public static final String  RETURN_KEY_VIDEO_DURATION       = "VideoDuration";

    public static final String  IMAGE_UNSPECIFIED = "image/*";
    public static final String  VIDEO_UNSPECIFIED = "video/*";

    // 返回时标记用户是通过返回操作退出的key
    public static final String BACK = "back";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After the process was killed, the saved request state is restored and the intent is not
        // resolved again, so no picker or camera is started twice while its result is still
        // pending.
        if (savedInstanceState != null) {
            // onSaveInstanceState always writes true here, so any recreation that has a saved
            // bundle takes this restore path instead of launching again.
            boolean killed = savedInstanceState.getBoolean("BE_KILLED");
            if (killed) {// 说明,由于内存不足杀死了当前activity
                mImageDirPath = savedInstanceState.getString("mImageDirPath");
                mAction = savedInstanceState.getString("mAction");
                mContent = savedInstanceState.getString("mContent");
                mAccountTo = savedInstanceState.getString("mAccountTo");
                mCaptureUri = savedInstanceState.getParcelable("mCaptureUri");
                return;
            }
        }

        // Only a fresh start reaches here, so the external picker, camera or recorder is started
        // once per request.
        internalResolveIntent(getIntent());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match the ones read back in onCreate.
        outState.putBoolean("BE_KILLED", true);
        outState.putString("mImageDirPath",mImageDirPath);
        outState.putString("mAction", mAction);
        outState.putString("mContent", mContent);
        outState.putString("mAccountTo", mAccountTo);
        outState.putParcelable("mCaptureUri", mCaptureUri);
    }

    private void internalResolveIntent(Intent intent) {
        // Without an action nothing is launched and no layout is set, so the screen stays blank
        // until the user leaves.
        if (intent == null || intent.getAction() == null) {
            Log.error(TAG, "intent is null");
            return;
        }

        mAction = intent.getAction();
        mAccountTo = intent.getStringExtra(INTENT_ACCOUNT);

        mContent = intent.getStringExtra(RETURN_KEY_TEXT_CONTENT);

        // This path is joined directly with file names in treatmentImageFile, so it has to end
        // with a separator for the files to land inside it.
        mImageDirPath = UriUtil.getLocalStorageDir(Config.getInstance().getUserAccount()
                , UriUtil.LocalDirType.IMAGE);

        if (ACTION_IMAGE_GET.equals(mAction)) {
            // select image; send image
            selectImage(this, ATTACH_IMAGE);

        } else if (ACTION_IMAGE_CAPTURE.equals(mAction)) {
            // take picture; send image
            Intent takepictureintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Only on these devices is an output file supplied; otherwise the camera is expected
            // to return a URI or a bitmap in the result data.
            if (OsBuild.isThumbWhenTakePhoto()){
                File imgFile = FileManager.getInstance().creatFile(Config.getInstance()
                        .getUserAccount(), "capture.jpg");
                mCaptureUri = Uri.fromFile(imgFile);
                takepictureintent.putExtra(MediaStore.EXTRA_OUTPUT, mCaptureUri);
            }

            startActivityForResult(takepictureintent, TAKE_PICTURE);

        } else if (ACTION_VIDEO_CAPTURE.equals(mAction)) {
            // The recorder is expected to return the video and thumbnail paths under
            // RETURN_KEY_MEDIA_PATH and RETURN_KEY_IMAGE_THUMB_PATH.
            Intent takevideointent = new Intent(this, VideoRecordActivity.class);
            startActivityForResult(takevideointent, TAKE_VIDEO);

        }
    }

    @Override
    public void initView() {
        // Called from onActivityResult right after setContentView; before that every view field
        // here is null. The title shows the account id from the intent.
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(mAccountTo);

        Button back = (Button) findViewById(R.id.left_button);
        back.setOnClickListener(this);

        Button send = (Button) findViewById(R.id.send);
        send.setVisibility(View.VISIBLE);
        send.setOnClickListener(this);

        mPickEmotion = findViewById(R.id.pick_emotion);
        mPickEmotion.setOnClickListener(this);

        mChatEditText = (RichEditText) findViewById(R.id.text_content);
        mChatEditText.setMaxCharLength(getResources().getInteger(R.integer.text_max_length));
        mChatEditText.setOnClickListener(this);

        mChatEditText.setOnLongClickListener(mEditLongClickListener);
        mChatEditText.setOnTouchListener(mEditOnTouchListener);

        mImageView = (ImageView) findViewById(R.id.im_imageView);

        mVideoView = (VideoView) findViewById(R.id.im_videoView);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancel, or an empty result other than a capture written to its output file, passes the
        // result code back and closes without showing any content.
        if (resultCode != Activity.RESULT_OK
                || (data == null && !(requestCode == TAKE_PICTURE && mCaptureUri != null))) {
            // 直接返回

            setResult(resultCode);
            finish();
            return;
        }

        // The layout is inflated again for each accepted result, so views and listeners are
        // rebound each time.
        setContentView(R.layout.im_chat_picture);

        initView();

        switch (requestCode) {
            case ATTACH_IMAGE:
            case TAKE_PICTURE:
                //选择图片或拍照时编辑框可以输入文字
                mChatEditText.setHint(R.string.say_something);
                mChatEditText.setEnabled(true);
                mPickEmotion.setClickable(true);
                //如果选择图片或拍照就弹出键盘，如果是录像不用弹出键盘
                InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Shows the keyboard when it is hidden and hides it when it is shown, so it is
                // tied to this image-only branch.
                inputmanger.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT , InputMethodManager.HIDE_NOT_ALWAYS);

                mChatEditText.setText(mContent);
                break;
            case TAKE_VIDEO:
            default:
                // Video results get a disabled text box, which is why returnSucceed sends no text
                // for video.
                mChatEditText.setHint(R.string.can_not_input_text);
                mChatEditText.setEnabled(false);

                mPickEmotion.setClickable(false);
                break;
        }

        // Clearing both means returnSucceed reflects only the media from this result.
        mVideoPath = null;
        smallImagePath = null;

        switch (requestCode) {
        case ATTACH_IMAGE:
            // The guard above guarantees data is non-null for this request code.
            Uri imageUri = data.getData();
            treatmentImageFile(imageUri);
            break;
        case TAKE_PICTURE:

            Uri captureUri = data != null ? data.getData() : null;
            // Example: when the camera wrote to the supplied file and returns that same URI or
            // none, the bitmap fallback is tried and, if no bitmap is present, the supplied
            // mCaptureUri is processed as is.
            if (captureUri != null && !captureUri.equals(mCaptureUri)) {
                //返回了新的uri,记住它
                mCaptureUri = captureUri;
            }else {
                //否则从返回的bitmap数据中保存图片
                Bundle bundle = data != null ? data.getExtras() : null;
                if (bundle != null) {
                    Bitmap newBmp = (Bitmap) bundle.get("data");
                    if (newBmp != null) {
                        // The small bitmap from the "data" extra is written to capture.jpg, and
                        // that file becomes the source to process.
                        String tempFilePath = FileUtil.saveBitmapToFile(newBmp,"capture.jpg");
                        mCaptureUri = Uri.fromFile(new File(tempFilePath));
                    }
                }
            }

            // For a capture, the source file is deleted after processing because mAction is
            // ACTION_IMAGE_CAPTURE.
            treatmentImageFile(mCaptureUri);
            break;
        case TAKE_VIDEO:
            mVideoView.setVisibility(View.VISIBLE);
            mImageView.setVisibility(View.GONE);

            mVideoPath = data.getStringExtra(RETURN_KEY_MEDIA_PATH);
            mVideoThumbPath = data.getStringExtra(RETURN_KEY_IMAGE_THUMB_PATH);

            mVideoView.setMediaController(new MediaController(this));
            mVideoView.setVideoURI(Uri.fromFile(new File(mVideoPath)));

            break;
        default:
            break;

        }
    }

    /**处理图片文件,按宽度适配缩放后另存一份,并生成160*160的缩略图,
     * 这样就有了一大一小文件,后续注意处理
     * @param imageUri
     */
    private void treatmentImageFile(Uri imageUri){

        // Resolves the URI to a local path; the file type is then read from its first two bytes,
        // not from the name.
        iamgeFilePath = new URIUtils().getPathFromUri(imageUri);


        FileType filetype = getFileType(iamgeFilePath);
        // Any type other than JPG, GIF, BMP or PNG shows a toast and leaves smallImagePath null,
        // so send later just closes.
        if(!isPicture(filetype)) {
            ToastManager.showToast(R.string.filetype_isnot_imge);
        }else {
            // The soft reference can be cleared under memory pressure, so the bitmap is checked
            // before each use.
            SoftReference<Bitmap> srcBitmap = BitmapUtils.getFitBitmapAccordingWidth(iamgeFilePath);
            if(srcBitmap != null && srcBitmap.get() != null) {

                // Example: a timestamp of 12345 with a PNG source yields 12345.png for the scaled
                // copy and 12345.s.png for the thumbnail.
                String newImageName = String.valueOf(System.currentTimeMillis());

                String suffix = ".jpg";
                Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
                // GIF and BMP sources fall through to the default and are re-encoded as JPEG with
                // a .jpg suffix.
                switch(filetype) {
                    case PNG:
                        suffix = ".png";
                        compressFormat = Bitmap.CompressFormat.PNG;
                        break;
                    case BMP:
                    case JPG:
                    default:
                        break;
                }

                if (srcBitmap != null && srcBitmap.get() != null)
                {
                    smallImagePath = BitmapUtils.saveBitmapToFile(srcBitmap.get()
                            , mImageDirPath + newImageName + suffix, compressFormat,IMAGE_COMPRESS_QUALITY);

                    //生成缩略图
                    SoftReference<Bitmap> thumbnailBmp = new SoftReference<Bitmap>(ImageUtil.zoomImage(this,srcBitmap.get(),
                            160,160));
                    // The thumbnail uses the same format and base name as the scaled copy, with
                    // ".s" inserted before the suffix.
                    thumbImagePath = BitmapUtils.saveBitmapToFile(thumbnailBmp.get()
                            , mImageDirPath + newImageName + ".s" + suffix, compressFormat,IMAGE_THUMB_COMPRESS_QUALITY);

                    // The preview shows the thumbnail, not the scaled copy that is sent.
                    mImageView.setImageBitmap(thumbnailBmp.get());
                    // 只有ACTION_IMAGE_CAPTURE ,需要清理
                    if(ACTION_IMAGE_CAPTURE.equals(mAction))
                    {
                        // Both the scaled copy and the thumbnail have been saved by this point, so
                        // the camera's own file can be removed.
                        FileUtil.deleteFile(iamgeFilePath);//清除拍摄的照片
                    }
                }

            }else
            {
                // On this path smallImagePath stays null, so pressing send finishes without a
                // result.
                Log.error(TAG, "treatmentImageFile->getFitBitmapAccordingWidth() failed, the bitmap is null");
            }

        }

    }

    @Override
    public void onClick(View v) {

        Intent returnIntent = null;
        switch (v.getId()) {
            case R.id.left_button:
                // 标题栏左上角button回调函数处理
                returnIntent = new Intent();
                // The typed text is returned with BACK set, letting the caller keep it as a draft
                // even though the result code is RESULT_OK.
                String textContent = mChatEditText.getText().toString();
                returnIntent.putExtra(RETURN_KEY_TEXT_CONTENT, textContent);
                returnIntent.putExtra(BACK, true);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
                break;
            case R.id.send:
                // 标题栏右上角button回调函数处理
                returnSucceed();
                break;
            case R.id.pick_emotion:
                // 弹出表情
                showEmotionWin();
                break;

            case R.id.text_content:
                // Tapping the text box dismisses the emoticon window so the keyboard can take its
                // place.
                EmotionWindow.getCurrInstance(this).closePopWindow();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // 如果弹出了表情框就先关闭表情框
            if (EmotionWindow.getCurrInstance(this).getWindowStatus() == 0)
            {
                // When the window reports status 0, Back only closes it and sets status 8, without
                // leaving the activity.
                EmotionWindow.getCurrInstance(this).closePopWindow();
                // 弹出是为了更新按钮状态，关闭窗口需要重设标志位
                EmotionWindow.getCurrInstance(this).setWindowStatus(8);
            }
            else
            {
                // 点击了返回键，表示取消发送
                Intent intent = new Intent();
                // mChatEditText is still null if Back is pressed before any result arrived, so an
                // empty string is returned in that case.
                String textContent = "";
                if (mChatEditText != null) {
                    textContent = mChatEditText.getText().toString();
                }
                intent.putExtra(RETURN_KEY_TEXT_CONTENT, textContent);
                intent.putExtra(BACK, true);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
            return true;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void returnSucceed() {

        Intent intent = new Intent();
        // The video branch sends paths and names only, since the text box is disabled for video.
        if (mVideoPath != null)
        {
            intent.putExtra(RETURN_KEY_MEDIA_PATH, mVideoPath);
            // The name is the part after the last '/', e.g. "/a/b/v.mp4" gives "v.mp4"; with no
            // slash, lastIndexOf returns -1 and the whole string is used.
            intent.putExtra(RETURN_KEY_MEDIA_NAME, mVideoPath.substring(mVideoPath.lastIndexOf('/') + 1)); // 获得视频名称
            intent.putExtra(RETURN_KEY_IMAGE_THUMB_PATH, mVideoThumbPath);
            intent.putExtra(RETURN_KEY_IMAGE_THUMB_NAME, mVideoThumbPath.substring(mVideoThumbPath.lastIndexOf('/') + 1));

        }
        else
        {
            if(StringUtil.isNullOrEmpty(smallImagePath))
            {//图片没有处理成功,直接关闭
                // Finishing without setResult leaves the default RESULT_CANCELED for the caller.
                finish();
                return;
            }else {
                //取得文件的大小 大于某值(5M)给出提示,否则就成功返回
                Long fileLength = FileManager.getInstance().getFileLength(iamgeFilePath);
                // 5242880 bytes is 5 * 1024 * 1024, checked against the source image, not the
                // rescaled copy.
                if(fileLength > 5242880L) {//大于5M,就提示超出大小
                    ToastManager.showToast(R.string.filelength_message_imge);
                    finish();
                    return;
                }
            }
            String textContent = mChatEditText.getText().toString();
            intent.putExtra(RETURN_KEY_TEXT_CONTENT, textContent);
            intent.putExtra(RETURN_KEY_MEDIA_PATH, smallImagePath);
            // Media path and name point to the rescaled copy, and the thumbnail keys point to the
            // ".s" file created beside it.
            intent.putExtra(RETURN_KEY_MEDIA_NAME, smallImagePath.substring(smallImagePath.lastIndexOf('/') + 1)); // 获得图片名称
            intent.putExtra(RETURN_KEY_IMAGE_THUMB_PATH, thumbImagePath);
            intent.putExtra(RETURN_KEY_IMAGE_THUMB_NAME, thumbImagePath.substring(thumbImagePath.lastIndexOf('/') + 1)); // 获得缩略图名称
        }

        setResult(Activity.RESULT_OK, intent);
        finish();

    }

    public static void selectVideo(Context context, int requestCode) {
        selectMediaByType(context, requestCode, VIDEO_UNSPECIFIED);
    }

    public static void selectImage(Context context, int requestCode) {
        selectMediaByType(context, requestCode, IMAGE_UNSPECIFIED);
    }


    /** 调用使用上下文context实例,取回选择媒体文件后回调的结果
     * @param context
     * @param requestCode 通过回调控制返回值requestCode==返回的requestCode
     * @param mediaType 多媒体文件类型
     */
    private static void selectMediaByType(Context context, int requestCode, String mediaType) {

        // A non-Activity context cannot receive the result, so the call is silently dropped.
        if (!(context instanceof Activity)) { return; }

        Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        innerIntent.setType(mediaType);
        // A null title gives the system chooser its default heading.
        Intent wrapperIntent = Intent.createChooser(innerIntent, null);
        ((Activity) context).startActivityForResult(wrapperIntent, requestCode);
    }

    /**
     * 使用action方式的调用选择图片,在另外一个activity中实现选择图片的动作,并处理返回图片
     * @param activity
     * @param action, like EditMediaActivity.ACTION_IMAGE_GET
     * @param woYouId (wodroid接口账号)
     * @param requestcode
     * @param content
     */
    public static void sendPictureMessage(Activity activity, String action,
    		String woYouId,int requestcode, String content) {
        // Carries the account id and draft text that internalResolveIntent reads back under
        // INTENT_ACCOUNT and RETURN_KEY_TEXT_CONTENT.
        Intent intent = new Intent(action);
        intent.putExtra(INTENT_ACCOUNT, woYouId);
        intent.putExtra(RETURN_KEY_TEXT_CONTENT, content);
        activity.startActivityForResult(intent, requestcode);
    }

    public boolean isPicture(FileType filetype)
    {
        // Only the four image types count as pictures; UNKNOWN and the other types give false.
        boolean isPic = false;
        switch(filetype) {
            case JPG:
            case GIF:
            case BMP:
            case PNG:
                isPic = true;
                break;
            default:
                break;
        }

        return isPic;
    }
    @Deprecated
    public static FileType getFileType(String filePath)
    {
        FileType fileType = FileType.UNKNOWN; // 默认是UNKNOWN
        FileInputStream is = null;
        try {
            is = new FileInputStream(filePath);
            // Only two bytes are read; an empty file makes read return -1, and the type stays
            // UNKNOWN.
            byte[] b = new byte[2];
            // 注意这里是先取出来的2个byte然后再转换为int
            StringBuilder filecode = new StringBuilder();
            if (is.read(b) != -1) {
                for (int i = 0; i < b.length; i++) {
                    // Each byte is masked to 0..255 and appended as decimal text, e.g. bytes 0x12
                    // and 0x34 give "18" + "52" = "1852", which matches no case and becomes
                    // UNKNOWN.
                    filecode.append(Integer.toString(b[i] & 0xFF));
                }

                switch (Integer.parseInt(filecode.toString())) {
                    case 255216:
                        fileType = FileType.JPG;
                        break;
                    case 13780:
                        fileType = FileType.PNG;
                        break;
                    case 7173:
                        fileType = FileType.GIF;
                        break;
                    case 6677:
                        fileType = FileType.BMP;
                        break;
                    case 7790:
                        fileType = FileType.EXE;
                        break;
                    case 8297:
                        fileType = FileType.RAR;
                        break;
                    case 8075:
                        fileType = FileType.ZIP;
                        break;
                    case 7784:
                        fileType = FileType.MIDI;
                        break;
                    default:
                        Log.info(TAG, "unknown type : filecode -->" + filecode);
                        fileType = FileType.UNKNOWN;
                        break;

                }
            }
        } catch (Exception e) {
            // A missing file, a null path or a read error is logged and yields UNKNOWN, and
            // finally still closes the stream.
            Log.error(TAG, "getFileType error", e);
        }finally {
            FileUtil.closeStream(is);
        }

        return fileType;
    }

    public enum FileType {
        /**
         * Each constant holds the same decimal code that getFileType matches with its literal
         * cases.
         */
        EXE(7790), MIDI(7784), RAR(8297), ZIP(8075), JPG(255216), GIF(7173), BMP(6677), PNG(13780), UNKNOWN(0);

        private final int value;

        FileType(int value) {
            this.value = value;
        }

        public int getType() {
            return value;
        }

    }

    @Override
    protected void showEmotionWin()
    {
        // The window is bound to the text box so chosen emoticons go into it before the base class
        // handling runs.
        EmotionWindow.getInstance(this, mChatEditText).showEmotionWindow(1);
        super.showEmotionWin();
    }
}
