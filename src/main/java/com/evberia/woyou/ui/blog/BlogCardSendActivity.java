/*
 * Shows the signed-in user's nickname, account, signature and photo on a card, and lets the user
 * cycle the card through four backgrounds with the arrow buttons or horizontal flings. It then
 * posts a snapshot of the card to the bound blog account. Pressing send checks the network and
 * Config.BIND_BLOG, hides the signature cursor and shows a progress dialog. About 200 ms later it
 * renders the card view to a bitmap, writes it as JPEG to card.file on external storage and hands
 * the path to BlogSendMsgManager. The outcome comes back through onSendBlogWithImageResult, which
 * closes the dialog, opens the bind screen for two return codes, and on an OK description deletes
 * the file and finishes.
 */
package com.evberia.woyou.ui.blog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.blog.BlogManager;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.logic.model.blog.ResponseResult;
import com.evberia.woyou.ui.basic.OnGestureEvent;
import com.evberia.woyou.ui.blog.base.BaseBlogCardActivity;
import com.evberia.woyou.ui.blog.util.BlogHttpDataListener;
import com.evberia.woyou.ui.blog.util.BlogSendMsgManager;
import com.evberia.woyou.ui.blog.util.WeiBoImageCach;
import com.evberia.woyou.ui.setting.BindBlogActivity;
import com.evberia.woyou.utils.BitmapUtils;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.Log;
import com.lorremex.R;

import java.io.File;
import java.lang.ref.SoftReference;

/**
 * 
 * @ClassName BlogCardSendActivity
 * @Description 微博名片 共用界面
 */
public class BlogCardSendActivity extends BaseBlogCardActivity implements View.OnClickListener, BlogHttpDataListener {

    private final String TAG = "BlogCardSendActivity";

    private View        cardBg;

    /**
     * Index of the card background, kept within 0..CARD_COUNT-1 by the arrow handling; onCreate
     * replaces it with the "args" extra, which is 0 when the extra is absent.
     */
    private int         currentCardBg = 1;

    private Activity    mContext;
    private TextView    mNickeName, mWoYouId;
    private EditText    signatureEditText;
    private View        cardLayout;
    /**
     * Snapshot file, set only when external storage was mounted at send time; a successful send
     * deletes it.
     */
    private File        cardFile;

    private final int CARD_COUNT = 4;

    private Handler mHanlder     = new Handler();

    private ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        setContentView(R.layout.blog_card_send);

        // With no bound blog, request action 102 from BlogManager with no listener and no data;
        // the send button still refuses to post while Config.BIND_BLOG stays null.
        if (Config.BIND_BLOG == null) {
            new BlogManager().send(BlogCardSendActivity.this, null, 102, null);
        }
        ((TextView) findViewById(R.id.title)).setText(getString(R.string.blog_card));
        
        mNickeName = (TextView) findViewById(R.id.card_nickName);

        mWoYouId = (TextView) findViewById(R.id.card_woyou_id);
        
        signatureEditText = (EditText) findViewById(R.id.card_signature);
        
        findViewById(R.id.left_button).setOnClickListener(this);
        Intent intent = getIntent();
        if(intent != null){
        	currentCardBg = intent.getIntExtra("args", 0);
        }

        ContactInfoModel  contactInfoModel = getUserInfo();
        if(contactInfoModel != null){
        	mNickeName.setText(contactInfoModel.getNickName());
        	mWoYouId.setText(Config.getInstance().getUserAccount());
        	signatureEditText.setText(contactInfoModel.getSignature());
        	ImageView photoView = (ImageView) this.findViewById(R.id.card_photo);
        	// The face comes wrapped in a SoftReference whose get() can return null, so both
        	// checks fall back to the default contact icon.
        	SoftReference<Bitmap> softRef = BitmapUtils.getFace(this, contactInfoModel.getFaceUrl(), contactInfoModel.getFaceBytes(), 0, 0);
        	if (softRef != null && softRef.get() != null) {
    			photoView.setImageBitmap(softRef.get());
    		}else{
    			photoView.setImageResource(R.drawable.default_contact_icon);
    		}
        }

        findViewById(R.id.blog_card_send).setOnClickListener(this);

        cardLayout = findViewById(R.id.blog_card_layout);
        cardBg = findViewById(R.id.blog_card_bg);

        // Swipes on the card go through onGestureEvent, which reuses the arrow buttons' click
        // handling.
        cardLayout.setOnTouchListener(onGestureEvent);

        cardPre = findViewById(R.id.card_pre);
        cardPre.setOnClickListener(this);
        cardNext = findViewById(R.id.card_next);
        cardNext.setOnClickListener(this);
        cardLayout.setBackgroundResource(getCardBgResid(currentCardBg));
        
        pd = new ProgressDialog(this);
    }
    
    private View cardPre, cardNext;
    

    OnGestureEvent onGestureEvent = new OnGestureEvent() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A fling counts when the horizontal movement exceeds 50 px at a speed above 20 px/s;
            // right-to-left acts as the previous button and left-to-right as next. Returning false
            // leaves the event unconsumed.
            if (e1.getX() - e2.getX() > 50 && Math.abs(velocityX) > 20) {
                BlogCardSendActivity.this.onClick(cardPre);
            }
            if (e2.getX() - e1.getX() > 50 && Math.abs(velocityX) > 20) {
                BlogCardSendActivity.this.onClick(cardNext);
            }
            return false;
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.card_pre:
        case R.id.card_next:
            // Both arrows wrap around: from 0, previous gives -1, which becomes 3; from 3, next
            // gives 4, which becomes 0.
            if (v.getId() == R.id.card_pre) {
                currentCardBg--;
                if (currentCardBg < 0) {
                    currentCardBg = CARD_COUNT - 1;
                }

            }
            else {
                currentCardBg++;
                if (currentCardBg >= CARD_COUNT) {
                    currentCardBg = 0;
                }
            }

            cardLayout.setBackgroundResource(getCardBgResid(currentCardBg));

            break;

        case R.id.blog_card_send:
            Log.info(TAG, "开始发送名片");
            // Both checks return before the dialog is shown, so failing them leaves no progress
            // dialog open.
            if(!WeiBoImageCach .isNet(mContext)){
                Toast.makeText(mContext, R.string.check_network, Toast.LENGTH_SHORT).show();
                return;
            }
            
            if(Config.BIND_BLOG == null){
                this.showToast(R.string.can_no_send_blog_card);
                return;
            }

            // Move the caret to the start and hide it so the snapshot of the card does not show a
            // text cursor.
            signatureEditText.setSelection(0);
            signatureEditText.setCursorVisible(false);
            
            // The capture runs 200 ms later on mHanlder; pd.show() below runs first, so the dialog
            // is already visible when the capture starts.
            mHanlder.postDelayed(new Runnable() {

                @Override
                public void run() {

                    cardBg.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));

                    cardBg.buildDrawingCache();

                    cardBg.setDrawingCacheEnabled(true);

                    Bitmap bmp = Bitmap.createBitmap(cardBg.getDrawingCache());

                    // The card is written and sent only when external storage is mounted, and the
                    // send result arrives later through onSendBlogWithImageResult. Otherwise the
                    // dialog is cancelled here and a toast reports that the storage card is
                    // unavailable.
                    if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {

                    	cardFile = new File(Environment.getExternalStorageDirectory(), "card.file");
                    	Log.info(TAG, "开始生成名片");
                        String strMediaPath = BitmapUtils.saveBitmapToFile(bmp, cardFile.getPath(), Bitmap.CompressFormat.JPEG, 100);
                        Log.info(TAG, "名片已生成");
                        String weiboContent = BlogCardSendActivity.this.getResources().getString(R.string.blog_card_send_content);
                        BlogSendMsgManager.getInstance().sendWeibo(BlogCardSendActivity.this, true, weiboContent, strMediaPath, "new_blog");
                    }
                    else {
                        pd.cancel();
                        Toast.makeText(mContext, "存储卡不可用，无法发送名片", Toast.LENGTH_SHORT).show();
                    }

                }
            }, 200);

            pd.setMessage("正在发布");
            pd.show();

            break;

        case R.id.left_button:
            finish();
            break;

        }
    }

    @Override
    public void onResult(int rs, Response response) {
    }

    @Override
    public void onSendBlogWithImageResult(int code, ResponseResult result) {

        // Close the progress dialog before any branch, including the rebind redirect.
        pd.cancel();
        
        Log.info(TAG, "名片发送完成");
        String retn = result.getRetn();
        // Return codes 0203 and 0293 open BindBlogActivity and leave this screen open with the
        // card file still in place.
        if ("0203".equals(retn) || "0293".equals(retn)) {
            // 重新绑定
            Intent bindIntent = new Intent(BlogCardSendActivity.this, BindBlogActivity.class);
            startActivity(bindIntent);
            return;
        }
        String resultStr = result.getDesc();

        // Success is judged by the description equalling OK, ignoring case; only then is the
        // snapshot file deleted and the activity finished with RESULT_OK. Any other description
        // shows a failure toast and keeps the screen open for another try.
        if ("OK".equalsIgnoreCase(resultStr)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BlogCardSendActivity.this, "名片发送成功", Toast.LENGTH_SHORT).show();
                }
            });
        	setResult(3);
            if(cardFile != null){
            	cardFile.delete();
            }
            setResult(RESULT_OK);
            finish();
        }
        else {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BlogCardSendActivity.this, "名片发送失败", Toast.LENGTH_SHORT).show();
                }
            });
        }

    }
}
