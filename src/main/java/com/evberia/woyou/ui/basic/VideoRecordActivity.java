/*
 * Records a clip of up to 60 seconds from the camera preview and the microphone, compresses it to
 * MP4 through VideoProtocalJni, plays it back, and returns or saves the result. While recording,
 * VideoRecord appends every raw preview frame to a .yuv file and WAVAudioRecorder writes a .pcm
 * file. A Timer posts a tick every 500 ms to progressHandler, which drives the clock text and the
 * time limit. Stopping passes both files, the frame count and the elapsed milliseconds to
 * startCompressCut, and the compressor's progress, completion and failure come back on the same
 * handler. refreshView lays out the controls for a status and then stores it in currentStatus, and
 * onPause, onResume and finish map each status to what must be stopped, deleted or restored.
 */
package com.evberia.woyou.ui.basic;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.ui.util.OsBuild;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.FileUtil;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.UriUtil;
import com.huawei.basic.android.im.logic.voip.CallModeManager;
import com.huawei.fast.VideoProtocalJni;
import com.lorremex.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * 文件名称：VideoRecordActivity.java<br>
 * 模块名称：视频录制压缩<br>
 * 功能描述：主要实现视频录制、预览、压缩。<br>
 */

public class VideoRecordActivity extends BasicActivity implements
        SurfaceHolder.Callback, View.OnClickListener {

    private final String TAG = "VideoRecordActivity";
    // 界面控件
    private Button backBtn, sendVideoBtn, saveVideoBtn;
    private TextView tipsText, progressText, recordCtrlBtnText, recordStatusText, recordTimeText;
    private SurfaceView videoRecordSurface;
    private ImageView videoPlayStartImgBtn, videoPreviewImg, recordCtrlBtnImg, recordLightImg;
    private ImageButton cameraSwitchBtn;
    private SurfaceView videoPlaySurface;
    private View recordControlBtn;
    /**
     * Target preview frame rate; getNearlyFrameRate picks the supported rate closest to it, and it
     * is also the fallback when the camera lists no rates.
     */
    private static final int VIDEO_RECORD_FPS = 10;
    /**
     * Preview size requested from the camera; setCameraParams replaces videoScreenWidth and
     * videoScreenHeight with whatever size the camera actually accepted.
     */
    private static final int VIDEO_RECORD_FRAME_WIDTH = 320;
    private static final int VIDEO_RECORD_FRAME_HEIGHT = 240;
    /**
     * Timer period in milliseconds, so two ticks make one second: refreshRecordTimer advances the
     * clock text on every odd tick and blinks the red light at the same pace.
     */
    private static final int RECORD_TIMER_FREQUENCY = 500;
    /**
     * Limit in seconds: refreshRecordTimer stops the recording when (recordTime + 1) / 2 reaches
     * it, and compressCompleted clamps the shown length to it.
     */
    private static final int RECORD_TIME_MAX_LIMIT = 60;
    /**
     * Passed unchanged as the last argument of both startCompressCut calls in controlRecord.
     */
    private static final int VIDEO_MP4_QP = 30;

    // 录像控制界面状态：初始化状态
    private static final int RECORD_STATUS_UNINIT = -2;
    // 录制状态：摄像头被占用或者不可用
    private static final int RECORD_STATUS_CAMERA_ERR = -1;
    // 录制状态：空闲
    private static final int RECORD_STATUS_IDEL = 0;
    // 录制状态：录制中
    private static final int RECORD_STATUS_RECORDING = 1;
    // 录制状态：压制中
    private static final int RECORD_STATUS_COMPRESSING = 2;
    // 录制状态：预览
    private static final int RECORD_STATUS_COMPRESSED = 3;
    // 预览状态：播放中
    private static final int RECORD_STATUS_PLAYING = 4;
    // 预览状态：播放暂停
    private static final int RECORD_STATUS_PLAY_PAUSE = 5;
    // 预览状态：播放完毕
    private static final int RECORD_STATUS_PLAY_FINISHED = 6;
    // 发送按钮显示的文字
    private String sendBtnText;
    // Activity中用到的相应的Message ID
    private static final int TIMER_REFRESH_TEXT = 2012;
    /**
     * These what values differ from 8, 9 and 11, which the same handler treats as compression
     * progress, failure and completion.
     */
    private static final int VIDEO_PREVIEW_PLAY_COMPLETED = 2013;
    private static final int VIDEO_RECORD_NO_DISKSPACE = 2014;
    // 录制计时消息的标志
    private static final int TIMER_TYPE_FLAG_RECORD = -100;

    /**
     * Only sent to openCameraHandler as the delayed retry after openCamera fails; onPause and each
     * new failure remove any pending copy first.
     */
    private static final int HANDLER_CODE_OPENCAMERA = 1987;

    // 录制的视频临时存放的文件路径
    private File audioFile, videoFile, destVideoFile;
    // 视频预览用的图片文件路径
    private File videoPreViewPic;
    // 视频是否已发送
    private boolean isVideoSent;
    // 录视频控制器
    private VideoRecord videoRecord;
    // 视频压缩媒体控制
    private VideoProtocalJni videoProtocal;
    // 音频录制控制器
    private WAVAudioRecorder wavAudioRecorder;
    /**
     * Half-second tick count since the recording started; odd values mark whole seconds, e.g. 5
     * means the clock shows 0:03.
     */
    private int recordTime;
    /**
     * Recorded length in whole seconds, clamped to 1..60 by compressCompleted and returned as the
     * VideoDuration extra.
     */
    private int recordTimeToReturn;
    // surfaceHolder是显示视频录制数据用的Handler
    private SurfaceHolder surfaceHolder;
    // 视频录制摄像头对象
    private Camera previewCamera;
    // 硬件加速播放预览文件
    private MyPlayer myPlayer;
    // 初始化后文件是否ready
    private boolean isFileInit, isFileSaved;
    // 用于播放的图片文件
    private Bitmap videoPreviewBitmap;
    // 预览图绘制线程
    private CreatePreviewPicThread createPreviewThread;
    // 是否为横屏
    private boolean isLandScreen;
    /**
     * Preview frame size as the camera reports it; controlRecord passes it swapped, together with
     * cameraOrientation, when the screen is portrait.
     */
    private int videoScreenWidth = VIDEO_RECORD_FRAME_WIDTH, videoScreenHeight = VIDEO_RECORD_FRAME_HEIGHT;
    // 录像控制界面状态
    private int currentStatus = RECORD_STATUS_UNINIT;
    // 记时器
    private Timer timeTextTimer;
    // 摄像头ID
    private int currentCameraId = 0, cameraCounts = 1, cameraOrientation = 90;
    /**
     * Display density read in onCreate, used to turn the dp paddings of the record button into
     * pixels; it has to be set before initView runs.
     */
    private float dip2pxScale = 1.0f;

    /**
     * Binds the widgets and click listeners, counts the cameras, hooks this activity to the record
     * surface's callbacks and creates the compressor and the frame recorder; onCreate calls it
     * after the layout and dip2pxScale are set.
     */
    private void initView() {
        backBtn = (Button) findViewById(R.id.left_button);
        backBtn.setOnClickListener(this);

        tipsText = (TextView) findViewById(R.id.tips_display_text);
        recordControlBtn = findViewById(R.id.record_control_btn);
        if (!isLandScreen) {
            // 竖屏时，因为底部中间按钮有背景图片，需要动态去调整它的pading，横屏时已经在layout文件中写死了。
            int left = (int) (30 * dip2pxScale + 0.5f);
            // With density 1.5, left = (int)(45 + 0.5) = 45 and right = (int)(51 + 0.5) = 51
            // pixels.
            int right = (int) (34 * dip2pxScale + 0.5);
            recordControlBtn.setPadding(left, 0, right, 0);
        }
        recordControlBtn.setOnClickListener(this);

        recordCtrlBtnImg = (ImageView) findViewById(R.id.record_control_btn_img);
        recordCtrlBtnText = (TextView) findViewById(R.id.record_control_btn_txt);
        sendVideoBtn = (Button) findViewById(R.id.send_video_btn);
        sendVideoBtn.setOnClickListener(this);
        saveVideoBtn = (Button) findViewById(R.id.save_video_file_btn);
        saveVideoBtn.setOnClickListener(this);
        cameraSwitchBtn = (ImageButton) findViewById(R.id.camera_switch_btn);
        // 初次获取当前摄像头数量，显示时立即刷新
        cameraCounts = getNumberOfCameras();
        // Wires the switch button only when more than one camera is reported.
        setCamerSwitch();

        recordLightImg = (ImageView) findViewById(R.id.record_light_img);
        recordStatusText = (TextView) findViewById(R.id.record_status_text);
        recordTimeText = (TextView) findViewById(R.id.record_time_text);
        videoRecordSurface = (SurfaceView) findViewById(R.id.surfaceCamera);
        surfaceHolder = videoRecordSurface.getHolder();
        surfaceHolder.addCallback(this);
        // setType必须设置，要不出错.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        ((TextView) findViewById(R.id.title)).setText(R.string.im_video);

        videoProtocal = new VideoProtocalJni();
        // progressHandler is handed to the compressor; that handler treats codes 8, 9 and 11 as
        // progress, failure and completion.
        videoProtocal.setHandler(progressHandler);
        progressText = (TextView) findViewById(R.id.progress_text);
        videoPlayStartImgBtn = (ImageView) findViewById(R.id.video_preview_btn_img);
        videoPreviewImg = (ImageView) findViewById(R.id.vedioPreviewImage);
        videoPlaySurface = (SurfaceView) findViewById(R.id.surfaceMediaPlayer);
        videoRecord = new VideoRecord();
        // 获取发送按钮文字类型，0:“发送”显示/1:“确定”显示
        int sendBtnType = getIntent().getIntExtra("VIDEO_SEND_BTN_TYPE", 0);
        // Extra VIDEO_SEND_BTN_TYPE picks the send button label: 0 or absent gives the send text,
        // 1 the confirm text, and any other value leaves sendBtnText null.
        if (sendBtnType == 0) {
            sendBtnText = getString(R.string.send);
        } else if (sendBtnType == 1) {
            sendBtnText = getString(R.string.confirm);
        }
        sendVideoBtn.setText(sendBtnText);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.info(TAG, "onCreate");

        // SDK版本低于8时使用横屏，否则使用竖屏
        this.isLandScreen = Integer.parseInt(Build.VERSION.SDK) < 8;

        // Screens below SDK 8 use a full-screen landscape layout; requestWindowFeature has to run
        // before setContentView, so this branch sets up the window first.
        if (this.isLandScreen) {
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.video_record_land);
        } else {
            setContentView(R.layout.video_record);
        }
        this.videoPreViewPic = null;
        dip2pxScale = getResources().getDisplayMetrics().density;
        initView();
    }

    /**
     * 刷新Timer显示
     */
    private void refreshRecordTimer() {
        // 根据次数控制是否闪烁录制红色时间：为了达到每秒闪一次标志录制状态，故整型数字记时器/2s闪烁一次，所以在[0.25,0.75）闪烁
        if (recordTime % 2 != 0) {
            // Even ticks hide the light, and odd ticks show it together with the clock; at tick 7
            // the text reads 0:04 because (7 + 1) / 2 = 4.
            String timeString = String.format("0:%02d", (recordTime + 1) / 2);
            recordTimeText.setText(timeString);
            recordLightImg.setVisibility(View.VISIBLE);
            // 视频录制监听时间到达最大限制时，停止操作处理（在闪烁后将录制按钮文字再次恢复时，文字覆盖）
            if ((recordTime + 1) / 2 == RECORD_TIME_MAX_LIMIT) {
                // Tick 119 arrives about 59.5 s after start and shows 0:60; controlRecord then
                // sees RECORDING, stops and begins compression.
                controlRecord();
            }
        } else {
            recordLightImg.setVisibility(View.INVISIBLE);
        }
        // Also runs after controlRecord has stopped the recording; stopRecord has just reset
        // recordTime to 0, and startRecord zeroes it again before the next recording.
        recordTime++;
    }

    /**
     * 初始化视频/音频文件路径
     * 
     * @return
     */
    private boolean initFilePath() {
        // Returns false when external storage isn't mounted, has under 10 MB free, or the save
        // directory can't be made; otherwise it makes sure the four file paths are set and returns
        // true.
        boolean result;
        // 判断SDCard，检查剩余空间
        String sdCardState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(sdCardState)) {
            result = false;
        } else {
            StatFs sf = new StatFs(Environment.getExternalStorageDirectory().getPath());
            long blockSize = sf.getBlockSize();
            long availableBlocks = sf.getAvailableBlocks();
            // 实际的剩余空间大小，单位M
            availableBlocks = availableBlocks * blockSize;
            // Shifting bytes right by 20 gives whole MiB: 5,000 free blocks of 4,096 bytes make
            // 20,480,000 bytes, which becomes 19.
            availableBlocks = availableBlocks >> 20;
            // 剩余空间小于10M，则返回false
            if (availableBlocks < 10) {
                result = false;
            } else {
                // Nothing in this class clears isFileInit once it is set, so every later recording
                // in this activity reuses the same four paths; controlRecord deletes the old files
                // before new ones are written.
                if (isFileInit) {
                    result = true;
                } else {
                    boolean isDirExists = true;
                    String userAcDir = Config.getInstance().getUserAccount();
                    String videoSaveDir = UriUtil.getLocalStorageDir(userAcDir,
                            UriUtil.LocalDirType.VIDEO);
                    // 文件存放目录
                    File videoSaveDirFile = new File(videoSaveDir);
                    if (!videoSaveDirFile.exists()) {
                        isDirExists = videoSaveDirFile.mkdirs();
                    }
                    // 存放目录创建失败则显示文件存放失败
                    if (isDirExists == false) {
                        result = false;
                    } else {
                        // One timestamp names all four files, so the .pcm, .yuv, .mp4 and .jpg of
                        // a recording differ only in extension.
                        String filePath = new SimpleDateFormat("yyyyMMddHHmmssSSSS")
                                .format(new Date());
                        // 录音临时存放文件
                        audioFile = new File(videoSaveDir + filePath + ".pcm");
                        // 视频临时存放文件
                        videoFile = new File(videoSaveDir + filePath + ".yuv");
                        // 压制视频存放文件
                        destVideoFile = new File(videoSaveDir + filePath + ".mp4");
                        // 视频预览图文件
                        videoPreViewPic = new File(videoSaveDir + filePath + ".jpg");
                        isFileInit = true;
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        // Routes every click; the play image and the playback surface get this listener only once
        // a compressed video exists.
        switch (v.getId()) {
            case R.id.left_button:
                back2PrePage();
                break;
            case R.id.camera_switch_btn:
                switchCamera();
                break;
            case R.id.save_video_file_btn:
                saveVideoToLocal(destVideoFile);
                break;
            case R.id.record_control_btn:
                // Starting or stopping is allowed only while CallModeManager reports no call mode;
                // otherwise a toast appears and the status stays as it was.
                if (CallModeManager.isCallNoneMode()) {
                    controlRecord();
                } else {
                    Toast.makeText(WoYouApp.getActivityEntry(), R.string.voip_busy_unvideo, Toast.LENGTH_SHORT)
                            .show();

                }

                break;

            case R.id.send_video_btn:
                // Once the first tap has set the result, further taps just close the activity.
                if (isVideoSent) {
                    finish();
                } else {
                    if (currentStatus == RECORD_STATUS_PLAYING) {
                        myPlayer.pause();
                    }
                    // Set before finish so that finish keeps the .mp4 and .jpg the caller receives
                    // and deletes only the raw .pcm and .yuv files.
                    isVideoSent = true;
                    Intent intent = new Intent();
                    intent.putExtra("MediaPath", destVideoFile.getPath());
                    intent.putExtra("ImageThumbPath", videoPreViewPic.getPath());
                    // Whole seconds from compressCompleted, e.g. 42 for a clip of 42,700 ms.
                    intent.putExtra("VideoDuration", recordTimeToReturn);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
                break;
            case R.id.surfaceMediaPlayer:
                refreshView(RECORD_STATUS_PLAY_PAUSE);
                break;
            case R.id.video_preview_btn_img:
                refreshView(RECORD_STATUS_PLAYING);
                break;
            default:
                break;
        }
    }

    // 压制进度等进度处理器
    protected Handler progressHandler = new Handler() {
        // The handler is created with the activity on the main thread, so ticks posted from the
        // Timer thread and messages from the callbacks update the views here.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 压制进度
                case 8:
                    // The percentage is clamped to 0..100 before formatting, so 130 shows as 100
                    // and -5 as 0.
                    int progressValue = (Integer) msg.obj;
                    // 进度规定范围
                    if (progressValue < 0) {
                        progressValue = 0;
                    }
                    if (progressValue > 100) {
                        progressValue = 100;
                    }
                    String progressStr = String.format(
                            VideoRecordActivity.this.getString(R.string.compress_progress_text),
                            progressValue);
                    progressText.setText(progressStr);
                    break;
                // 压制完成
                case 11:
                    // 压制完成后若中途用户点击停止，则不做处理。
                    if (!isPaused) {
                        // Completion calls stopCompress and then refreshView(COMPRESSED), which
                        // shows the size, the length and the preview image.
                        VideoProtocalJni.stopCompress();
                        refreshView(RECORD_STATUS_COMPRESSED);
                    }
                    break;
                // 压制失败
                case 9:
                    Toast.makeText(VideoRecordActivity.this, R.string.video_compress_failed,
                            Toast.LENGTH_SHORT).show();
                    // Failure returns to the idle layout; the recorded files stay until the next
                    // recording, onPause or finish deletes them.
                    refreshView(RECORD_STATUS_IDEL);
                    break;
                case TIMER_REFRESH_TEXT:
                    refreshRecordTimer();
                    break;
                case VIDEO_PREVIEW_PLAY_COMPLETED:
                    refreshView(RECORD_STATUS_PLAY_FINISHED);
                    break;
                case VIDEO_RECORD_NO_DISKSPACE:
                    Toast.makeText(VideoRecordActivity.this, R.string.video_record_no_diskspace_stop,
                            Toast.LENGTH_SHORT).show();
                    // Stops only a recording that is still running; controlRecord would start one.
                    if (currentStatus == RECORD_STATUS_RECORDING) {
                        controlRecord();
                    }
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * 切换摄像头
     */
    private void switchCamera() {
        // 摄像机切换前，未播放时切换摄像头需要刷新成为切换摄像头前的什么状态，播放时则切换摄像头状态将处于录制前的状态“0”
        int tmpStatus = currentStatus;
        // 摄像头ID为当前ID+1后与摄像头设备数相加取余数
        int cameraId = (currentCameraId + 1) % cameraCounts;
        // With two cameras the id alternates 0, 1, 0; with one camera (0 + 1) % 1 = 0 equals the
        // current id, so the camera isn't reopened.
        if (cameraId != currentCameraId) {
            currentCameraId = cameraId;
            releaseCamera();
            openCamera();
        }
        // Any status other than idle, camera error and finished compression included, drops back
        // to the idle layout; a player that was playing or had finished is reset first.
        if (tmpStatus != RECORD_STATUS_IDEL) {
            if (tmpStatus == RECORD_STATUS_PLAYING || tmpStatus == RECORD_STATUS_PLAY_FINISHED) {
                myPlayer.reset();
            }
            // 处于可录视频状态下，若切换摄像头，保存可录状态再次进入时的状态刷新
            refreshView(RECORD_STATUS_IDEL);
        }
    }

    /**
     * 当手机按下的是BACK键盘时，界面处理
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes straight to finish, which keeps or deletes files by isVideoSent, without
        // calling back2PrePage.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 开始/停止按钮控制，启动录制
     */
    private void controlRecord() {
        // The button toggles: from RECORDING it stops and starts compression, and from any other
        // status it tries to start a new recording.
        if (currentStatus == RECORD_STATUS_RECORDING) {
            // 录制状态，停止录制，启动压制
            stopRecord();
            // 启动压制
            if (isLandScreen) {
                // Landscape passes the frame size as captured, with rotation 0.
                VideoProtocalJni.startCompressCut(audioFile.toString(), videoFile.toString(),
                        destVideoFile.toString(), videoRecord.getFrameCount(),
                        this.videoRecord.getTimeCount(), videoScreenWidth, videoScreenHeight,
                        videoScreenWidth, videoScreenHeight, 0, VIDEO_MP4_QP);
            } else {
                // Portrait passes height and width swapped and cameraOrientation as the rotation,
                // e.g. 240 x 320 with 90 for a 320 x 240 preview.
                VideoProtocalJni.startCompressCut(audioFile.toString(), videoFile.toString(),
                        destVideoFile.toString(), videoRecord.getFrameCount(),
                        this.videoRecord.getTimeCount(), videoScreenHeight, videoScreenWidth,
                        videoScreenHeight, videoScreenWidth, cameraOrientation, VIDEO_MP4_QP);
            }
            // stopRecord has already closed the .yuv stream and fixed the frame count and elapsed
            // time passed above; only then is the compressing layout shown and the camera and
            // microphone released.
            refreshView(RECORD_STATUS_COMPRESSING);
            releaseRecorders();
        } else {
            // 判断文件路径（校验剩余空间、文件存放目录）
            if (initFilePath() == false) {
                // 没有SD卡或剩余空间不足时提示
                Toast.makeText(this, R.string.no_sdcard_tips_text, Toast.LENGTH_LONG).show();
            } else {
                // 先将播放预览页面删除
                if (currentStatus == RECORD_STATUS_PLAYING
                        || currentStatus == RECORD_STATUS_PLAY_FINISHED) {
                    // A player that is playing or finished is reset before its .mp4 is deleted
                    // below.
                    myPlayer.reset();
                }
                // 删除之前录制的文件（中间用户压了一段，或者再次进入执行切换摄像头处理时）
                deleteRecordFiles();
                // 打开摄像头（因为录制过程中surfaceCreate方法不会执行，所以在startRecord前打开，这里也包括surfaceCreate被走的情况）
                if (previewCamera == null) {
                    // After a compression the camera has been released, so the next recording
                    // usually reopens it here; a successful openCamera sets currentStatus to IDEL,
                    // which lets startRecord pass its check.
                    this.openCamera();
                } else {
                    prepareVideo();
                }
                // 初始化录音框架
                prepareAudio();
                // 开启视频录制记录数据：视频录制界面设置为可操作状态，设置定时器
                if (startRecord()) {
                    refreshView(RECORD_STATUS_RECORDING);
                }
            }
        }
    }

    /**
     * Cancels the clock Timer if one is running and always zeroes the tick count.
     */
    private void resetTimer() {
        if (timeTextTimer != null) {
            timeTextTimer.cancel();
            timeTextTimer = null;
        }
        recordTime = 0;
    }

    /**
     * 刷新界面上的元素
     * 
     * @param status 要显示的界面状态
     */
    private void refreshView(int status) {
        // Lays out the controls for status and only then stores it in currentStatus, so each case
        // can still read the previous status, as PLAYING does.
        Log.debug(TAG, "refreshView: stuatus = " + status);
        switch (status) {
            case RECORD_STATUS_UNINIT:
                break;
            case RECORD_STATUS_CAMERA_ERR:
                recordControlBtn.setEnabled(false);
                tipsText.setText(R.string.video_camera_open_failed);
                recordLightImg.setVisibility(View.INVISIBLE);
                recordStatusText.setVisibility(View.GONE);
                recordTimeText.setVisibility(View.GONE);
                break;
            case RECORD_STATUS_IDEL:
                // 视频预览控件显示
                videoRecordSurface.setVisibility(View.VISIBLE);

                // 录制按钮：显示文字信息和图片背景；视频预览图片使能关闭开始播放图标;视频播放surface隐藏；视频预览图片隐藏；底部显示大小：0:00
                int left;
                int right;
                if (!isLandScreen) {
                    // 竖屏时，因为底部中间按钮有背景图片，需要动态去调整它的pading，横屏时已经在layout文件中写死了。
                    left = (int) (30 * dip2pxScale + 0.5f);
                    right = (int) (34 * dip2pxScale + 0.5);
                    recordControlBtn.setPadding(left, 0, right, 0);
                    recordCtrlBtnText.setText(R.string.video_start_record_btn_txt);
                }
                recordControlBtn.setEnabled(true);
                recordControlBtn.setKeepScreenOn(false);
                recordCtrlBtnImg.setImageResource(R.drawable.video_record_btn);
                recordLightImg.setVisibility(View.VISIBLE);
                recordStatusText.setText(R.string.video_recordstatus_txt_prepared);
                recordStatusText.setVisibility(View.VISIBLE);
                recordTimeText.setText("0:00");
                recordTimeText.setVisibility(View.VISIBLE);
                videoPlayStartImgBtn.setVisibility(View.GONE);
                videoPreviewImg.setVisibility(View.GONE);
                LinearLayout progressLayout = (LinearLayout) this.findViewById(R.id.progress_layout);
                progressLayout.setVisibility(View.GONE);
                saveVideoBtn.setVisibility(View.INVISIBLE);
                sendVideoBtn.setVisibility(View.INVISIBLE);
                tipsText.setText(R.string.video_camera_state_idel_tipstext);
                tipsText.setVisibility(View.VISIBLE);
                break;
            case RECORD_STATUS_RECORDING:
                videoPlayStartImgBtn.setVisibility(View.GONE);
                saveVideoBtn.setVisibility(View.INVISIBLE);
                cameraSwitchBtn.setVisibility(View.INVISIBLE);
                videoRecordSurface.setVisibility(View.VISIBLE);
                if (!isLandScreen) {
                    left = (int) (30 * dip2pxScale + 0.5f);
                    right = (int) (34 * dip2pxScale + 0.5);
                    recordControlBtn.setPadding(left, 0, right, 0);
                    recordCtrlBtnText.setText(R.string.video_record_stop);
                }
                recordCtrlBtnImg.setImageResource(R.drawable.video_record_btn_stop);
                recordControlBtn.setEnabled(true);
                recordControlBtn.setKeepScreenOn(true);
                recordLightImg.setVisibility(View.VISIBLE);
                recordStatusText.setVisibility(View.VISIBLE);
                recordStatusText.setText(R.string.video_recordstatus_txt_recording);
                recordTimeText.setText("0:00");
                recordTimeText.setVisibility(View.VISIBLE);
                videoRecordSurface.setClickable(false);
                tipsText.setVisibility(View.INVISIBLE);
                sendVideoBtn.setVisibility(View.INVISIBLE);
                videoPlaySurface.setVisibility(View.INVISIBLE);
                videoPreviewImg.setVisibility(View.GONE);
                break;
            case RECORD_STATUS_COMPRESSING:
                recordControlBtn.setEnabled(false);
                recordLightImg.setVisibility(View.INVISIBLE);
                recordStatusText.setVisibility(View.GONE);
                recordTimeText.setVisibility(View.GONE);
                cameraSwitchBtn.setVisibility(View.INVISIBLE);
                // 压缩过程中动态显示进展情况
                progressText.setText(String.format(
                        this.getString(R.string.compress_progress_text), 0));
                LinearLayout progressLayout222 = (LinearLayout) this
                        .findViewById(R.id.progress_layout);
                progressLayout222.setVisibility(View.VISIBLE);
                break;
            // 视频压制完成后
            case RECORD_STATUS_COMPRESSED:
                // 录制按钮：显示文字信息和图片背景；视频预览图片的使能；视频播放surface显示和使能
                if (!isLandScreen) {
                    // 竖屏时，因为底部中间按钮有背景图片，需要动态去调整它的pading，横屏时已经在layout文件中写死了。
                    left = (int) (20 * dip2pxScale + 0.5f);
                    right = (int) (24 * dip2pxScale + 0.5);
                    recordControlBtn.setPadding(left, 0, right, 0);
                    recordCtrlBtnText.setText(R.string.video_re_record_btn_txt);
                }
                recordControlBtn.setEnabled(true);
                recordControlBtn.setKeepScreenOn(false);
                recordCtrlBtnImg.setImageResource(R.drawable.video_record_btn);
                sendVideoBtn.setVisibility(View.VISIBLE);
                saveVideoBtn.setVisibility(View.VISIBLE);
                // Each new compressed clip can be saved once more; saveVideoToLocal sets
                // isFileSaved after a successful copy.
                isFileSaved = false;
                recordLightImg.setVisibility(View.INVISIBLE);
                recordStatusText.setVisibility(View.INVISIBLE);
                videoPlayStartImgBtn.setVisibility(View.VISIBLE);
                videoPlayStartImgBtn.setClickable(true);
                videoPlayStartImgBtn.setOnClickListener(this);
                LinearLayout progressLayout11 = (LinearLayout) this
                        .findViewById(R.id.progress_layout);
                progressLayout11.setVisibility(View.GONE);
                setCamerSwitch();
                // Also runs when onResume restores COMPRESSED, so the size text and the preview
                // image are rebuilt after returning to the activity.
                compressCompleted();
                break;
            // 视频预览播放中
            case RECORD_STATUS_PLAYING:
                cameraSwitchBtn.setEnabled(false);
                // myPlayer exists once compressCompleted has run resetPlayer; play prepares the
                // MediaPlayer first if it was reset.
                if (myPlayer != null) {
                    myPlayer.play();
                }
                // 从暂停状态继续播放时不隐藏预览图
                if (currentStatus != RECORD_STATUS_PLAY_PAUSE) {
                    videoPreviewImg.setVisibility(View.GONE);
                }
                videoPlayStartImgBtn.setVisibility(View.GONE);
                // 视频播放窗口使能：播放暂停功能
                videoPlaySurface.setClickable(true);
                videoPlaySurface.setOnClickListener(this);
                recordControlBtn.setKeepScreenOn(true);
                break;
            // 视频预览播放暂停后
            case RECORD_STATUS_PLAY_PAUSE:
                // 暂停状态start图标显示
                videoPlayStartImgBtn.setVisibility(View.VISIBLE);
                videoPlaySurface.setClickable(false);
                recordControlBtn.setKeepScreenOn(false);
                if (myPlayer != null) {
                    myPlayer.pause();
                }
                cameraSwitchBtn.setEnabled(true);
                break;
            // resetPlayer(false) keeps the preview image hidden and the MediaPlayer prepared and
            // only brings back the play button, so the next tap plays the same clip again.
            case RECORD_STATUS_PLAY_FINISHED:
                // 播放结束的时候不再修改中央的surface控件
                resetPlayer(false);
                recordControlBtn.setKeepScreenOn(false);
                cameraSwitchBtn.setEnabled(true);
                break;
        }
        currentStatus = status;
    }

    /**
     * 重置播放器
     */
    private void resetPlayer(boolean needSetSurface) {
        // True also shows the preview image and resets the MediaPlayer, which marks it idle so the
        // next play loads the file again; compressCompleted passes true after each compression.
        if (needSetSurface) {
            videoPreviewImg.setVisibility(View.VISIBLE);
            if (myPlayer != null) {
                myPlayer.reset();
            }
        }
        if (videoPlaySurface.getVisibility() != View.VISIBLE) {
            videoPlaySurface.setVisibility(View.VISIBLE);
        }
        videoPlayStartImgBtn.setVisibility(View.VISIBLE);
        videoPlayStartImgBtn.setClickable(true);
        // Built once and reused: its path is destVideoFile, which stays the same for the activity
        // because initFilePath doesn't replace it after the first success.
        if (myPlayer == null) {
            myPlayer = new MyPlayer(videoPlaySurface.getHolder(),
                    destVideoFile.getAbsolutePath());
        }
    }

    /**
     * 压缩完成后显示预览
     */
    private void compressCompleted() {
        // Hides the live camera view and shows the first-frame picture in its place; that bitmap
        // comes from CreatePreviewPicThread, which starts on the second recorded frame.
        videoRecordSurface.setVisibility(View.INVISIBLE);
        // 绘制预览图
        videoPreviewImg.setImageBitmap(videoPreviewBitmap);
        videoPreviewImg.setVisibility(View.VISIBLE);
        float fileLength = 0.0f;
        // Size in KB with two decimals: a 153,600-byte file shows as 150.00KB, and a missing file
        // as 0.00KB.
        if (destVideoFile.exists()) {
            // 文件大小，以KB为单位取小数点后面两位
            fileLength = (float) destVideoFile.length() / 1024;
        }
        // 录制视频时间长度
        long timeLength = 0;
        // Elapsed milliseconds from VideoRecord.stop become whole seconds clamped to 1..60: 450 ms
        // shows 0:01, 37,900 ms shows 0:37 and 60,200 ms shows 1:00.
        if (videoRecord != null) {
            timeLength = videoRecord.getTimeCount() / 1000;
            if (timeLength <= 0) {
                timeLength = 1;
            }
            if (timeLength >= RECORD_TIME_MAX_LIMIT) {
                timeLength = RECORD_TIME_MAX_LIMIT;
            }
        }
        if (timeLength == RECORD_TIME_MAX_LIMIT) {
            tipsText.setText(String.format("%.2fKB  1:00", fileLength));
        } else {
            tipsText.setText(String.format("%.2fKB  0:%02d", fileLength, timeLength));
        }
        tipsText.setVisibility(View.VISIBLE);
        // Kept for the VideoDuration extra set by the send button.
        this.recordTimeToReturn = (int) timeLength;
        resetPlayer(true);
    }

    /**
     * 返回前一页
     */
    private void back2PrePage() {
        // Canceled result with no extras; finish then deletes all four files unless a video was
        // already sent.
        setResult(Activity.RESULT_CANCELED);
        this.finish();
    }

    /**
     * 删除录制过程中生成的视频文件
     */
    private void deleteRecordFiles() {
        // deleteFile skips null paths, so this also works before initFilePath has set them.
        deleteFile(audioFile);
        deleteFile(videoFile);
        deleteFile(destVideoFile);
        deleteFile(videoPreViewPic);
    }

    @Override
    protected void onPause() {
        Log.debug(TAG, "onPause, current status = " + currentStatus);
        super.onPause();
        // A pending camera retry is dropped so the camera isn't reopened while the activity is
        // paused.
        this.openCameraHandler.removeMessages(HANDLER_CODE_OPENCAMERA);
        // 其实这里不论当前的Activiy的视频的哪个阶段都将Activity状态改为RECORD_STATUS_IDEL即可，但为了方便分类管理这里每个状态都做处理
        switch (currentStatus) {
            case RECORD_STATUS_CAMERA_ERR:
                // 有可能再次读取摄像头成功的，保存此状态
                currentStatus = RECORD_STATUS_IDEL;
                break;
            // RECORDING falls through: stopRecord, then stopCompress, which does nothing because
            // the status is still RECORDING, then the files are deleted and the status becomes
            // IDEL.
            case RECORD_STATUS_RECORDING:
                stopRecord();
            case RECORD_STATUS_COMPRESSING:
                stopCompress();
            case RECORD_STATUS_IDEL:
                // 故意缺少break
                // 删除预览文件
                deleteRecordFiles();
                currentStatus = RECORD_STATUS_IDEL;
                break;
            // Both finished states are stored as COMPRESSED so that onResume rebuilds the preview
            // through refreshView(COMPRESSED).
            case RECORD_STATUS_COMPRESSED:
            case RECORD_STATUS_PLAY_FINISHED:
                currentStatus = RECORD_STATUS_COMPRESSED;
                break;
            case RECORD_STATUS_PLAYING:
                // 中途暂停时设置为播放暂停状态，应该再次进入时需要再次播放视频
                currentStatus = RECORD_STATUS_PLAY_PAUSE;
                if (myPlayer != null) {
                    myPlayer.pause();
                }
                break;
        }
        // Camera and microphone are released in every status, PLAY_PAUSE and UNINIT included.
        releaseRecorders();
    }

    @Override
    protected void onResume() {
        Log.error(TAG, "onResume, current status = " + currentStatus);
        super.onResume();
        // Only IDEL opens the camera here; surfaceCreated also opens it whenever the preview
        // surface is created again.
        if (currentStatus == RECORD_STATUS_IDEL) {
            this.openCamera();
        }
        // 做状态转移（主要目的是从一个录制界面到另一个录制界面跳进/退出时保存当前状态，准备进入下一个Activity进入前恢复其状态）
        refreshView(currentStatus);
    }

    /**
     * 摄像头数量大于1时显示切换摄像头按钮
     * 
     */
    private void setCamerSwitch() {
        // There is no else branch, so with one camera the button keeps whatever visibility the
        // layout or refreshView gave it.
        if (cameraCounts > 1) {
            cameraSwitchBtn.setOnClickListener(this);
            cameraSwitchBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void finish() {
        // A sent video keeps its .mp4 and .jpg for the caller; otherwise all four files are
        // deleted.
        if (isVideoSent) {
            // 录制时产生的过程文件，若已发送则删除
            deleteFile(audioFile);
            deleteFile(videoFile);
        } else {
            deleteRecordFiles();
        }
        videoPreViewPic = null;
        // Releases the camera, microphone and player; each release step checks for null, so a
        // second finish after sending finds nothing left to release.
        releaseRecorders();
        if (myPlayer != null) {
            myPlayer.release();
            myPlayer = null;
        }

        super.finish();
    }

    /**
     * 删除文件
     * 
     * @param file
     */
    private void deleteFile(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    /**
     * 保存视频文件到SD卡
     */
    private void saveVideoToLocal(File sourceFile) {
        // Copies the compressed clip once per compression into a dated .mp4 under the DCIM woyou
        // folder; a missing source file does nothing.
        if (!isFileSaved) {
            if (sourceFile.exists()) {
                String saveDir = UriUtil.getDcimStorgeDir() + "woyou/";
                String timeStr = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                String savePath = saveDir + timeStr + ".mp4";
                File saveDirFile = new File(saveDir);
                if (!saveDirFile.exists()) {
                    if (!saveDirFile.mkdirs()) {
                        // 创建出错！
                        Toast.makeText(this, R.string.video_save_make_path_failed,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                FileInputStream is = null;
                FileOutputStream fos = null;
                try {
                    is = new FileInputStream(sourceFile);
                    fos = new FileOutputStream(savePath);
                    int bytesRead = 0;
                    byte[] buffer = new byte[8 * 1024];
                    // read returns -1 at end of file, which ends the loop; each pass writes only
                    // the bytes read into the 8 KiB buffer.
                    while ((bytesRead = is.read(buffer)) > 0) {
                        fos.write(buffer, 0, bytesRead);
                    }
                    // Set only after the whole copy, so a failed copy can be retried with another
                    // tap.
                    isFileSaved = true;
                    Toast.makeText(this,
                            String.format(getString(R.string.video_save_success_toast), savePath),
                            Toast.LENGTH_LONG).show();
                } catch (Exception ex) {
                    Log.debug(TAG, "copy file failed, the msg is: " + ex.getCause());
                } finally {
                    FileUtil.closeStream(is);
                    FileUtil.closeStream(fos);
                }
            }
        }
    }

    /**
     * 设置预览图为视频截图首
     * 
     * @param bm 压制视频显示截图
     */
    protected void setVideoPreviewBitmap(Bitmap bm) {
        // Called from CreatePreviewPicThread on its own thread; compressCompleted reads the field
        // later on the UI thread.
        this.videoPreviewBitmap = bm;
    }

    /**
     * Turns one raw preview frame into the preview bitmap and a JPEG off the UI thread;
     * prepareVideo builds a fresh instance with the current preview size, since a Thread can be
     * started only once.
     */
    protected class CreatePreviewPicThread extends Thread {
        private byte[] mData;
        private int width;
        private int height;
        private File mDestFile;

        public CreatePreviewPicThread(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * Stores the frame and the target file before Thread.start, so run sees both.
         */
        public void start(byte[] data, File bitmapFile) {
            mData = data;
            this.mDestFile = bitmapFile;
            this.start();
        }

        @Override
        public void run() {
            FileOutputStream fileStream = null;
            try {
                Bitmap tmpBitmap = null;
                // Landscape keeps the frame as captured; portrait rotates it by cameraOrientation,
                // e.g. a 320 x 240 frame becomes 240 x 320 at 90 degrees.
                if (isLandScreen) {
                    tmpBitmap = decodeYUV420SP(mData, width, height);
                } else {
                    tmpBitmap = decodeYUV420SP(mData, width, height);
                    tmpBitmap = rotate(tmpBitmap, cameraOrientation);
                }
                // rotate returns null when it runs out of memory, and then neither the bitmap nor
                // the JPEG is produced.
                if (tmpBitmap != null) {
                    setVideoPreviewBitmap(tmpBitmap);
                    fileStream = new FileOutputStream(this.mDestFile);
                    // 压缩成.jpeg图片
                    if (tmpBitmap.compress(Bitmap.CompressFormat.JPEG, 60, fileStream)) {
                        // 写入文件
                        fileStream.flush();
                    }
                }
            } catch (Exception e) {
                Log.error(TAG, "write byte to file failed. the msg is: " + e.getCause());
            } finally {
                FileUtil.closeStream(fileStream);
            }

        }
    };

    /**
     * 打开摄像头
     */
    private void openCamera() {
        Log.info(TAG, "openCamera");
        try {
            // The camera is opened only when none is held; opening by id comes first, with the
            // default camera as fallback on null.
            if (previewCamera == null) {
                previewCamera = openCamera(currentCameraId);
                if (previewCamera == null) {
                    previewCamera = Camera.open();
                }
                Log.debug(TAG,
                        "Opened Camera is:" + previewCamera + ", the id=" + currentCameraId);
            }
            // Refreshes cameraOrientation, which the portrait compression and the preview picture
            // rotation use.
            getCameraInfo(currentCameraId);
            if (previewCamera != null) {
                prepareVideo();
            }
            // Status becomes IDEL without a redraw; callers that need the idle layout, such as
            // onResume and openCameraHandler, refresh the view themselves.
            currentStatus = RECORD_STATUS_IDEL;
        } catch (Exception ex) {
            Log.error(TAG, "Open camera failed, the camera can't use. errmsg is: " + ex.getCause());
            refreshView(RECORD_STATUS_CAMERA_ERR);
            this.openCameraHandler.removeMessages(HANDLER_CODE_OPENCAMERA);
            // A failed open shows the camera error layout and retries every 200 ms through
            // openCameraHandler until it succeeds or onPause removes the message.
            this.openCameraHandler.sendEmptyMessageDelayed(HANDLER_CODE_OPENCAMERA, 200);
        }
    }

    /**
     * 获取帧率
     * 
     * @param fpsRanges
     * @return
     */
    private int getNearlyFrameRate(List<Integer> fpsRanges) {
        // Picks the listed rate nearest to 10, and ties keep the earlier entry: for [15, 30, 7]
        // the distances are 5, 20 and 3, so 7 wins; a null or empty list returns 10.
        int frameRate = VIDEO_RECORD_FPS;
        int minIncludeFrameRate = VIDEO_RECORD_FPS;
        if (fpsRanges != null) {
            int size = fpsRanges.size();
            if (size >= 1) {
                minIncludeFrameRate = fpsRanges.get(0);
                int distance = Math.abs(minIncludeFrameRate - frameRate);
                for (int i = 1; i < size; i++) {
                    int tmpRate = fpsRanges.get(i);
                    int tmpCompareDistance = Math.abs(tmpRate - frameRate);
                    Log.info(TAG, "Rate = " + tmpRate + ", Distance = " + tmpCompareDistance);
                    if (tmpCompareDistance < distance) {
                        minIncludeFrameRate = tmpRate;
                        distance = tmpCompareDistance;
                    }
                    if (distance == 0) {
                        break;
                    }
                }
            }

        }
        return minIncludeFrameRate;
    }

    private void setCameraParams(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        List<Integer> supportRates = parameters.getSupportedPreviewFrameRates();
        parameters.setPreviewFrameRate(getNearlyFrameRate(supportRates));
        // Portrait turns the preview 90 degrees, or 270 on devices OsBuild flags, through the
        // reflective setDisplayOrientation.
        if (!isLandScreen) {
            // 设置预览方向：默认90度，部分机型为270度
            int orientationCamera = 90;
            if (OsBuild.isVideoRotation270()) {
                orientationCamera = 270;
            }
            setDisplayOrientation(camera, orientationCamera);
        }
        // camera设置预览分辨率
        parameters.setPreviewSize(videoScreenWidth, videoScreenHeight);
        try {
            camera.setParameters(parameters);
        } catch (RuntimeException ex) {
            Log.error(TAG, "setParamenters failed, the msg = " + ex.getMessage());
        }
        // Parameters are read back because setParameters may have failed; the accepted preview
        // size becomes videoScreenWidth and videoScreenHeight for the compressor and the preview
        // thread.
        parameters = camera.getParameters();
        videoScreenWidth = parameters.getPreviewSize().width;
        videoScreenHeight = parameters.getPreviewSize().height;
    }

    /**
     * VIDEO的准备
     */
    private void prepareVideo() {
        if (previewCamera == null) {
            Log.error(TAG, "prepareVideo ERROR: camera is null...");
        } else {
            setCameraParams(previewCamera);
            try {
                // From here on videoRecord receives every preview frame, but it writes frames only
                // between its start and stop calls.
                previewCamera.setPreviewCallback(videoRecord);
                previewCamera.setPreviewDisplay(surfaceHolder);
                previewCamera.startPreview();
                if (createPreviewThread != null) {
                    createPreviewThread = null;
                }
                // The new preview thread is built after the parameters are read back, so it
                // decodes frames with the size the camera actually delivers.
                createPreviewThread = new CreatePreviewPicThread(videoScreenWidth,
                        videoScreenHeight);
            } catch (Exception ex) {
                Log.debug(TAG, "setPreviewDisplay failed, the msg is: " + ex.getCause());
            }
        }
    }

    /**
     * AUDIO的准备
     */
    private void prepareAudio() {
        // Any previous recorder is released before getInstanse is asked for one, which then gets
        // this recording's .pcm path; prepare runs only in the INITIALIZING state.
        if (wavAudioRecorder != null) {
            wavAudioRecorder.release();
            wavAudioRecorder = null;
        }
        wavAudioRecorder = WAVAudioRecorder.getInstanse();
        wavAudioRecorder.setOutputFile(audioFile.toString());
        if (wavAudioRecorder.getState() == WAVAudioRecorder.State.INITIALIZING) {
            wavAudioRecorder.prepare();
        }
    }

    /**
     * Starts writing frames, starts audio when the recorder is READY, and schedules clock ticks at
     * once and then every 500 ms; returns false if already recording, or if the .yuv file can't be
     * opened, which also shows the camera error layout.
     */
    private boolean startRecord() {
        boolean result = false;
        // 判断是否正在录制
        if (currentStatus != RECORD_STATUS_RECORDING) {
            // 1.开启视频录制，开始记录数据
            if (videoRecord.start(videoFile)) {
                // 2.开始录音
                if (wavAudioRecorder.getState() == WAVAudioRecorder.State.READY) {
                    wavAudioRecorder.start();
                }
                // 每次开始录都是有效时间的开始，因此记时器恢复时间0
                recordTime = 0;
                // 启动时长计时器
                timeTextTimer = new Timer();
                // 3.录制时间显示
                timeTextTimer.schedule(new TimeTextTimerTask(), 0, RECORD_TIMER_FREQUENCY);
                result = true;
            } else {
                Toast.makeText(this, R.string.video_start_record_failed, Toast.LENGTH_LONG).show();
                refreshView(RECORD_STATUS_CAMERA_ERR);
            }
        }
        return result;
    }

    /**
     * 停止录制
     */
    private void stopRecord() {
        // The timer is always stopped, but the camera preview, the frame writer and the microphone
        // are stopped only from RECORDING.
        resetTimer();
        // 录制时进入停止操作
        if (currentStatus == RECORD_STATUS_RECORDING) {
            try {
                previewCamera.stopPreview();
                videoRecord.stop();
                wavAudioRecorder.stop();
            } catch (Exception ex) {
                Log.error(TAG, "stopRecord failed: " + ex.getCause());
            }
        }
    }

    /**
     * 释放摄像头
     */
    private void releaseCamera() {
        if (previewCamera != null) {
            // The preview callback is cleared before release so that videoRecord gets no more
            // frames from this camera.
            previewCamera.setPreviewCallback(null);
            previewCamera.release();
            previewCamera = null;
        }
    }

    /**
     * 释放录音机
     */
    private void releaseAudioRecorder() {
        if (wavAudioRecorder != null) {
            wavAudioRecorder.release();
            wavAudioRecorder = null;
        }
    }

    /**
     * 释放摄像头和麦克风等硬件资源
     */
    private void releaseRecorders() {
        releaseCamera();
        releaseAudioRecorder();
    }

    /**
     * 停止视频压制
     */
    private void stopCompress() {
        // Only a running compression is stopped; in every other status this does nothing.
        if (currentStatus == RECORD_STATUS_COMPRESSING) {
            VideoProtocalJni.stopCompress();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.info(TAG, "VideoSurface surfaceCreated");
        // Opening or preparing here attaches the preview to the surface each time it is created,
        // such as after returning to the activity.
        if (previewCamera == null) {
            this.openCamera();
        } else {
            prepareVideo();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.info(TAG, "VideoSurface surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.info(TAG, "VideoSurface surfaceDestroyed");
    }

    /**
     * Preview callback that appends each raw frame to the .yuv file while recording, counts the
     * frames and measures the elapsed time that the compressor and the duration text use.
     */
    protected class VideoRecord implements Camera.PreviewCallback {
        /**
         * Frame count at which the preview picture thread starts; counting begins at 1, so this is
         * the second frame.
         */
        private final static int GET_PREVIEW_PIC_FRAME_NUM = 2;
        /**
         * Holds the start time in milliseconds while recording and the elapsed milliseconds after
         * stop: a start at 1,000 and a stop at 31,000 leave 30,000.
         */
        private long useTimeCount;

        public long getTimeCount() {
            return this.useTimeCount;
        }

        private FileOutputStream fileStream = null;
        private boolean isRecording = false;
        private int frameCount = 0;
        private Bitmap videoPreviewBitmap;

        /**
         * 开始录制
         * 
         * @param saveFilePath：视频文件保存路径
         * @return 启动成功与否
         * @remark 启动录制流程：不判路径
         */
        public boolean start(File saveFilePath) {
            // Fails when the output stream can't be created; frameCount is zeroed either way, and
            // the start time is taken again once the file is open.
            boolean result = false;
            frameCount = 0;
            this.useTimeCount = System.currentTimeMillis();
            fileStream = GetFileOutStream(saveFilePath);
            if (fileStream != null) {
                isRecording = true;
                // 启动时记录当前时间；
                this.useTimeCount = System.currentTimeMillis();
                result = true;
            }
            return result;
        }

        /**
         * 停止录制
         * 
         * @remark 因为时间计算时进入该函数时系统时间与开始时间相减，而有时延迟没有结束，所以响应时间要短。
         */
        public void stop() {
            try {
                // 停止时记录当前时间，然后计算时间的增量；
                long time = System.currentTimeMillis();
                // Elapsed time is taken before the 100 ms wait below, so the wait isn't counted in
                // the length.
                this.useTimeCount = time - useTimeCount;
                isRecording = false;
                // 执行关闭流的操作，但因为其他线程总能写，所以存在一定的不确定性，故过100ms执行关闭。
                Thread.sleep(100);
                fileStream.close();
                fileStream = null;
            } catch (Exception ex) {
                Log.debug(TAG, "Stop record failed, msg: " + ex.getCause());
            }
        }

        /**
         * 获取录制视频帧数
         * 
         * @return 视频帧数
         */
        public int getFrameCount() {
            return this.frameCount;
        }

        /**
         * 获取录制视频缩略图
         * 
         * @return 缩略图
         */
        public Bitmap getVideoPreviewBitmap() {
            return videoPreviewBitmap;
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            try {
                // Frames that arrive before start, after stop or after a write failure are dropped
                // without being counted.
                if (isRecording && fileStream != null) {
                    frameCount++;
                    fileStream.write(data);
                    // 准备播放图片
                    if (frameCount == GET_PREVIEW_PIC_FRAME_NUM) {
                        // Uses videoPreViewPic from initFilePath as the JPEG target.
                        createPreviewThread.start(data, videoPreViewPic);
                    }
                }
            } catch (IOException e) {
                Log.error(TAG, "fileStream write err: " + e.getMessage());
                e.printStackTrace();
                // After a write failure, recording stops taking frames and the handler is sent
                // VIDEO_RECORD_NO_DISKSPACE.
                isRecording = false;
                Message.obtain(progressHandler, VIDEO_RECORD_NO_DISKSPACE).sendToTarget();
            }
        }

        private FileOutputStream GetFileOutStream(File aFilePath) {
            FileOutputStream fostream = null;
            try {
                // Opens in overwrite mode, so an older .yuv at the same path is truncated.
                fostream = new FileOutputStream(aFilePath, false);
            } catch (Exception e) {
                Log.error(TAG, "fileOutStream create err: " + e.getCause());
                e.printStackTrace();
                fostream = null;
            }
            return fostream;
        }
    }

    /**
     * Runs on the Timer's own thread and only posts TIMER_REFRESH_TEXT, so refreshRecordTimer
     * touches the views on the handler's thread.
     */
    protected class TimeTextTimerTask extends TimerTask {
        @Override
        public void run() {
            Message.obtain(progressHandler, TIMER_REFRESH_TEXT, Integer.valueOf(TIMER_TYPE_FLAG_RECORD))
                    .sendToTarget();
        }
    }

    // 打开摄像头失败后延时重新打开的处理器
    Handler openCameraHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_CODE_OPENCAMERA:
                    // The retry runs openCamera, which schedules the next retry itself on another
                    // failure; on success the idle layout is redrawn.
                    openCamera();
                    if (currentStatus == RECORD_STATUS_IDEL) {
                        refreshView(currentStatus);
                    }
                    break;
            }
        }
    };

    /**
     * 
     * 模块名称：视频预览播放<br>
     * 功能描述：视频文件硬件加速播放。<br>
     * 
     */
    public class MyPlayer {
        private SurfaceHolder holder = null;
        private MediaPlayer mediaPlayer;
        /**
         * True until the MediaPlayer has been given the surface and the file and has been
         * prepared; stop, reset and release set it back, so the next play prepares again.
         */
        private boolean isMediaPlayerIdel = true;
        private String videoPath;

        public MyPlayer(SurfaceHolder holder, String videoPath) {
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            // Surface状态变化只记录日志
            holder.addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    Log.info(TAG, "surfaceDestroyed");
                }

                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    Log.info(TAG, "surfaceCreated");
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    Log.info(TAG, "surfaceChanged");
                }
            });
            this.holder = holder;
            this.videoPath = videoPath;
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    Log.info(TAG, "mediaplayer play completed..");
                    // Completion is posted to progressHandler, which switches to PLAY_FINISHED and
                    // shows the play button again.
                    Message.obtain(progressHandler, VIDEO_PREVIEW_PLAY_COMPLETED).sendToTarget();
                }
            });
        }

        private void prepareMediaPlay() {
            // setDataSource and prepare run only from the idle flag, since a MediaPlayer takes a
            // data source only when new or after reset.
            if (isMediaPlayerIdel) {
                // 硬解码播放视频
                try {
                    mediaPlayer.setDisplay(holder);
                    mediaPlayer.setDataSource(this.videoPath);
                    mediaPlayer.prepare();
                    isMediaPlayerIdel = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void play() {
            // start is called only when not already playing, so a tap during playback does
            // nothing; after completion start replays the prepared clip.
            if (!mediaPlayer.isPlaying()) {
                prepareMediaPlay();
                mediaPlayer.start();
            }
        }

        public void pause() {
            mediaPlayer.pause();
        }

        public void stop() {
            isMediaPlayerIdel = true;
            if (mediaPlayer != null) {
                mediaPlayer.stop();
            }
        }

        public void reset() {
            // reset returns the MediaPlayer to its idle state without surface or data source,
            // which is why isMediaPlayerIdel is set again.
            isMediaPlayerIdel = true;
            if (mediaPlayer != null) {
                mediaPlayer.reset();
            }
        }

        public void release() {
            if (mediaPlayer != null) {
                this.isMediaPlayerIdel = true;
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    /**
     * 将摄像头预览的yuv420sp数据转成bitmap
     * 
     * @param srcImgData 源图像数据
     * @param width 图片宽度
     * @param height 图片高度
     * @return bitmap
     */
    static private Bitmap decodeYUV420SP(byte[] srcImgData, int width, int height) {
        // Converts a frame laid out as a full Y plane followed by interleaved V,U pairs at quarter
        // resolution into ARGB pixels and builds an RGB_565 bitmap; data must hold at least width
        // * height * 3 / 2 bytes.
        final int frameSize = width * height;
        int[] rgb = new int[frameSize];

        int y1192, r, g, b, uvp;
        for (int j = 0, yp = 0; j < height; j++) {
            int u = 0;
            int v = 0;
            // Two rows share one chroma row: for 320 x 240, rows 4 and 5 both start at 76,800 + 2
            // * 320 = 77,440.
            uvp = frameSize + (j >> 1) * width;
            for (int i = 0; i < width; i++, yp++) {
                // Luma is read as unsigned and lowered by 16, with negatives clamped, so a raw 10
                // becomes 0.
                int y = (0xff & ((int) srcImgData[yp])) - 16;
                if (y < 0)
                    y = 0;
                if ((i & 1) == 0) {
                    // One V,U pair serves two neighbouring pixels and is read on even columns;
                    // chroma is centred by subtracting 128.
                    v = (0xff & srcImgData[uvp++]) - 128;
                    u = (0xff & srcImgData[uvp++]) - 128;
                }
                // YUV转RGB
                y1192 = 1192 * y;
                // Fixed-point sums scaled by 1024: for luma 235 and neutral chroma, every channel
                // gets 1192 * 219 = 261,048.
                r = (y1192 + 1634 * v);
                g = (y1192 - 833 * v - 400 * u);
                b = (y1192 + 2066 * u);

                r = getColorInt(r);
                g = getColorInt(g);
                b = getColorInt(b);

                // Each clamped 18-bit channel keeps its top 8 bits: 261,048 >> 10 = 254, so that
                // pixel becomes 0xFFFEFEFE, with alpha forced opaque.
                rgb[yp] = (0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff));
            }
        }
        return Bitmap.createBitmap(rgb, 0, width, width, height,
                Bitmap.Config.RGB_565);
    }

    /**
     * 将颜色分量值限定在有效范围内
     * 
     * @param num
     * @return
     */
    static private int getColorInt(int num) {
        // Clamps to 0..262143, the largest 18-bit value, which decodeYUV420SP then shifts down to
        // 8 bits.
        int temp = num;
        if (temp < 0) {
            temp = 0;
        } else if (temp > 262143) {
            temp = 262143;
        }
        return temp;
    }

    /**
     * 将图片按一定角度旋转
     * 
     * @param source 输入bitmap
     * @param degrees 旋转角度，为0时按90度旋转
     * @return 旋转后的图片
     */
    private Bitmap rotate(Bitmap source, int degrees) {
        Bitmap reBitmap = null;
        // A zero angle still rotates by 90; a null source returns null.
        if (degrees == 0) {
            degrees = 90;
        }
        if (degrees == 0 || source == null) {
            return reBitmap;
        }
        Matrix m = new Matrix();
        float xS = source.getWidth() / 2.0f;
        float yS = source.getHeight() / 2.0f;
        m.setRotate(degrees, xS, yS);
        try {
            // With the rotation matrix over the whole source, the new bitmap is sized to the
            // turned image, e.g. 320 x 240 at 90 degrees gives 240 x 320.
            reBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(),
                    source.getHeight(), m, true);
        } catch (OutOfMemoryError ex) {
            Log.error(TAG, "OutofMemoryErr");
            ex.printStackTrace();
        } finally {
            // The source is recycled in every outcome, so callers must not use it afterwards; on
            // OutOfMemoryError the method returns null.
            source.recycle();
        }
        return reBitmap;
    }

    protected int getNumberOfCameras() {
        Integer result = null;
        Object[] paramObjects = null;
        Class<?>[] paramTypeArray = null;
        try {
            Class<Camera> cameraClass = android.hardware.Camera.class;
            Method myCameraMethod = cameraClass.getMethod("getNumberOfCameras", paramTypeArray);
            if (myCameraMethod != null) {
                // getNumberOfCameras is static, so the receiver argument is ignored; any
                // reflection failure or a null result counts as one camera.
                result = (Integer) myCameraMethod.invoke(cameraClass, paramObjects);
            }
        } catch (Exception ex) {
            Log.error(TAG, "getNumberOfCameras failed, the err msg is:" + ex.getCause());
            return 1; // default count is 1.
        }
        if (result == null) {
            return 1;
        } else {
            return result.intValue();
        }
    }

    /**
     * Camera.open(int) is called by reflection. If it is absent, the default camera is opened
     * instead.
     */
    protected Camera openCamera(int id) throws SecurityException, NoSuchMethodException,
            IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        Camera result = null;
        Object[] paramObjects = new Object[] { id };
        Class<?>[] paramTypeArray = new Class<?>[] { int.class };
        Class<Camera> cameraClass = android.hardware.Camera.class;
        Method myCameraMethod = null;
        try {
            myCameraMethod = cameraClass.getMethod("open", paramTypeArray);
        } catch (NoSuchMethodException ex) {
            // Only a missing open(int) is caught here; other reflection errors propagate to
            // openCamera(), which then shows the error layout and retries.
            Log.debug(TAG, "open(int) not available, the err msg is:" + ex.getMessage());
        }
        if (myCameraMethod != null) {
            result = (Camera) myCameraMethod.invoke(cameraClass, paramObjects);
        }
        // Null from open(int) also falls back to the default camera.
        if (result == null) {
            result = Camera.open();
        }
        return result;
    }

    /**
     * setDisplayOrientation通过反射的方式调用
     * 
     * @param camera
     * @param angle
     */
    protected void setDisplayOrientation(Camera camera, int angle) {
        try {
            // Looked up by reflection; any failure, a missing method included, is only logged.
            Method method = Camera.class.getMethod("setDisplayOrientation", int.class);

            if (method != null) {
                method.invoke(camera, angle);
            }
        } catch (Exception ex) {
            Log.debug(TAG, "setDisplayOrientation failed, the err msg is:" + ex.getCause());
        }
    }

    protected void getCameraInfo(int cameraId) {
        try {
            // Builds a CameraInfo by reflection and fills it through the first declared method
            // named getCameraInfo, called as (int, CameraInfo).
            Class<?> cameraInfoClass = Class.forName("android.hardware.Camera$CameraInfo");
            Object cameraInfoObj = cameraInfoClass.newInstance();
            Method[] methodArray = android.hardware.Camera.class.getDeclaredMethods();
            Method cameraMethod = null;
            String methodName = null;
            for (Method m : methodArray) {
                methodName = m.getName();
                if ("getCameraInfo".equals(methodName)) {
                    cameraMethod = m;
                    break;
                }
            }
            if (cameraMethod != null) {
                cameraMethod.invoke(android.hardware.Camera.class, cameraId, cameraInfoObj);
                Field orientationField = cameraInfoObj.getClass().getField("orientation");
                // The public orientation field replaces cameraOrientation; on any failure the
                // previous value, 90 at first, stays.
                this.cameraOrientation = orientationField.getInt(cameraInfoObj);
                Log.debug(TAG, "CameraOrietation = " + this.cameraOrientation);
            }
        } catch (Exception ex) {
            Log.debug(TAG, "getCameraInfo failed, the err msg is:" + ex.getCause());
        }
    }
}
