/*
 * Composes a comment on the blog entry whose id arrives as the WEIBO_ID extra, with a
 * 280-character input limit and a live remaining count. A clear button asks for confirmation, and
 * the @ button round-trips to AttentionListActivity so the picked text can be appended. Publishing
 * sends action 106 through BlogManager with this activity as listener and, when the check box is
 * ticked, also sends action 104 with no listener. onSucceedResult reads the replies: for 106 it
 * redirects to BindBlogActivity on return codes 0293 and 0203, and otherwise finishes on success
 * after setting Var.isRefrech; a 104 reply only produces a toast. onResume closes the screen
 * whenever no blog is bound.
 */
package com.evberia.woyou.ui.blog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.blog.BlogManager;
import com.evberia.woyou.logic.model.blog.Mb;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.ui.basic.LimitedEditText;
import com.evberia.woyou.ui.setting.BindBlogActivity;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.Var;
import com.evberia.woyou.utils.lang.RegexUtils;
import com.lorremex.R;

import java.util.HashMap;

public class BlogCommentActivity extends BasicActivity {
	/**
	 * Cap handed to LimitedEditText and reused by the watcher, both as the raw character limit and
	 * as the base of the remaining count.
	 */
	private final int MAX_LENGTH = 280;
	/**
	 * Request code for AttentionListActivity, matched in onActivityResult.
	 */
	private final int TO_ATTENTION = 110;

      private TextView mTitleText;
      private Button mBackBtn;
      private Button mPublishBtn;
      private LimitedEditText mContentEdit;
      private String mWeiboId;
      private ImageButton mAtBtn;
      private TextView mChooseConentText;

      /**
       * Mirrors the check box; it decides whether sendRequest also issues request 104, and it is
       * passed to AttentionListActivity.
       */
      private boolean mIsClick = false;
      private LinearLayout mClearLL;
      private CheckedTextView mChooseCheck;

      private TextView mTextCharNum;


      private View.OnClickListener mBackListener = new View.OnClickListener() {
          public void onClick(View v) {
              finish();
          }
      };

      private View.OnClickListener mClearListener = new View.OnClickListener() {
          public void onClick(View v) {
              String msgContent = mContentEdit.getText().toString();
              // Empty text skips the dialog; otherwise confirming clears the field and cancelling
              // does nothing.
              if(!StringUtil.isNullOrEmpty(msgContent)){
                  new AlertDialog.Builder(BlogCommentActivity.this).setTitle(getString(R.string.blog_note)).setMessage(
  					getString(R.string.blog_delete_content)).setNeutralButton(getString(R.string.confirm),
  					new DialogInterface.OnClickListener() {
  						public void onClick(DialogInterface dialog, int which) {
  							mContentEdit.setText("");
  						}
  					}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
  					public void onClick(DialogInterface dialog, int which) {

  					}
  				}).show();
              }
          }
        };

      private View.OnClickListener mPublishListener = new View.OnClickListener() {
          public void onClick(View v) {
              if (StringUtil.isNullOrEmpty(mContentEdit.getText().toString())) {
                  String strMessage = getString(R.string.blog_comment_contet_null);
                  showToast(strMessage);
              } else {
                  sendRequest();
              }
          }
      };
      private View.OnClickListener atListener = new View.OnClickListener() {

  		@Override
  		public void onClick(View v) {
  			Intent toAteentionIntent = new Intent(BlogCommentActivity.this, AttentionListActivity.class);
  			// The encoded current text, the origin "comment", the entry id and the check state are
  			// passed along; the answer returns under TO_ATTENTION.
  			toAteentionIntent.putExtra("msg", StringUtil.encodeString(mContentEdit.getText().toString()));
  			toAteentionIntent.putExtra("from", "comment");
  			toAteentionIntent.putExtra("weiboId", mWeiboId);
  			toAteentionIntent.putExtra("mIsClick", mIsClick);
  			startActivityForResult(toAteentionIntent, TO_ATTENTION);
  		}
  	};
  	/**
  	 * 同时转发到微博
  	 */
      private View.OnClickListener mChooseCheckClick = new View.OnClickListener() {
          public void onClick(View v) {

              // The flag and the check mark are flipped together so they stay in step.
              if (!mIsClick) {
                  mChooseCheck.setChecked(true);
                  mIsClick = true;
              }
              else {
                  mChooseCheck.setChecked(false);
                  mIsClick = false;
              }

          }
      };

      protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          setContentView(R.layout.blog_forward_comment);
          init();

      }
    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, not only at creation, so coming back to this screen without a
        // bound blog also closes it.
        if(Config.BIND_BLOG == null){
            showToast(R.string.not_bind_sina_weibo);
            finish();
        }
    }

      private void init() {

          // This id is sent unchanged as "id" in request 106 and as in_reply_to_status_id in
          // request 104.
          mWeiboId = getIntent().getStringExtra("WEIBO_ID");
          initViews();
      }

      private void initViews() {
          mBackBtn = (Button) findViewById(R.id.left_button);
          mBackBtn.setOnClickListener(mBackListener);
          mTitleText = (TextView) findViewById(R.id.title);
          mTitleText.setText(getResources().getString(R.string.blog_comment));
          mPublishBtn = (Button) findViewById(R.id.right_button);
          mPublishBtn.setOnClickListener(mPublishListener);
          mClearLL = (LinearLayout) findViewById(R.id.clear);
          mClearLL.setOnClickListener(mClearListener);
          mAtBtn = (ImageButton) findViewById(R.id.at);
          mAtBtn.setOnClickListener(atListener);
          mChooseCheck = (CheckedTextView) findViewById(R.id.choose);
          mChooseCheck.setOnClickListener(mChooseCheckClick);
          mChooseConentText = (TextView) findViewById(R.id.choose_content);
          mChooseConentText.setText(getResources().getString(R.string.blog_as_blog_same_time));
          mContentEdit = (LimitedEditText) findViewById(R.id.content);
          mContentEdit.addTextChangedListener(mTextWatcher);
          mContentEdit.setMaxCharLength(MAX_LENGTH);
          mTextCharNum = (TextView) findViewById(R.id.text_char_num);

      }

      /**
       * 输入字符监听类
       */
      private TextWatcher mTextWatcher = new TextWatcher() {
          private CharSequence temp;

          private int selectionStart;
          private int selectionEnd;

          public void beforeTextChanged(CharSequence s, int start, int count, int after) {

          }

          public void onTextChanged(CharSequence s, int start, int before, int count) {
              temp = s;

          }

          public void afterTextChanged(Editable s) {

          	// The remaining count is half of what StringUtil.getStringLeng leaves below 280, with
          	// integer division: a length of 40 shows (280 - 40) / 2 = 120, and 41 shows 239 / 2 =
          	// 119.
          	int number = ( MAX_LENGTH - StringUtil.getStringLeng(s.toString()) ) / 2;
              mTextCharNum.setText("" + number);
              selectionStart = mContentEdit.getSelectionStart();
              selectionEnd = mContentEdit.getSelectionEnd();
              // Past 280 characters, delete the character just before the caret, reapply the text
              // and put the caret back at the saved start.
              if (temp.length() > MAX_LENGTH) {
                  s.delete(selectionStart - 1, selectionEnd);
                  int tempSelection = selectionStart;
                  mContentEdit.setText(s);
                  mContentEdit.setSelection(tempSelection);
              }

          }
      };

      protected void onSucceedResult(int action, Response response) {
          super.onSucceedResult(action, response);
          switch (action) {
          case 104:
              if (response == null) {
                  return;
              }
              // The default "-1" with the failure message covers a reply with no object; "0" means
              // success, and both "sameBlog" and "1113" map to the duplicate message.
              String result = "-1";
              String strMessage = getString(R.string.blog_send_faild);
              if (response.getObj() != null) {
                  result = (String) response.getObj();
              }

              if ("0".equals(result)) {
                  strMessage = getString(R.string.blog_send_success);
              }
              else if ("sameBlog".equals(result)) {
                  strMessage = getString(R.string.blog_send_same);
              }
              else if ("1113".equals(result)){
            	  strMessage = getString(R.string.blog_send_same);
              }
              Toast toast = Toast.makeText(this, strMessage, Toast.LENGTH_SHORT);

              toast.show();
              break;
          case 106:
        	  if(response == null){
        		  return;
        	  }
        	  // The return code is pulled from the raw data by regex: for "<retn>0293,</retn>"
        	  // group 1 is 0293, without the optional comma.
        	  String retn = RegexUtils.match(response.getData(), "<retn>(\\d+?),?</retn>", 1);
        	  
              if ("0293".equals(retn) || "0203".equals(retn)) {
                  // 重新绑定
                  Intent intent = new Intent(BlogCommentActivity.this, BindBlogActivity.class);
                  startActivity(intent);
                  return;
              }else {
            	  // With no parsed object no toast appears; otherwise an Mb retn of "0" shows
            	  // success, sets Var.isRefrech and finishes, and any other value shows the
            	  // failure toast.
            	  Object obj = response.getObj();
            	  if(obj != null){
	            	  if("0".equals(((Mb)obj).getRetn())){
	            		  showToast(getString(R.string.blog_comment_success));
	            		  Var.isRefrech =  true;
	            		  finish();
	            	  }else{
	            		  showToast(getString(R.string.blog_comment_fail));
	            	  }
            	  }
              }
              break;
          default:
              break;
          }

      }
      private void sendRequest(){
          HashMap<String, Object> sendData = new HashMap<String, Object>();
          // Request 106 carries the entry id, a one-element weiboIds array and the trimmed text
          // encoded with StringUtil.encodeString.
          String[] weiboIDs = {"SINA_WEIBO"};
          sendData.put("id", mWeiboId);
          sendData.put("weiboIds", weiboIDs);
          sendData.put("status", StringUtil.encodeString(mContentEdit.getText().toString().trim()));
          new BlogManager().send(BlogCommentActivity.this, BlogCommentActivity.this, 106, sendData);
          // also post the comment as a new blog when the check box is set
          if (mIsClick) {
              // The extra request reuses the same trimmed, encoded text, links it through
              // in_reply_to_status_id and sends empty location and annotation fields.
              HashMap<String, Object> sendData1 = new HashMap<String, Object>();
              sendData1.put("status", StringUtil.encodeString(mContentEdit.getText().toString().trim()));
              sendData1.put("in_reply_to_status_id", mWeiboId);
              sendData1.put("lat", "");
              sendData1.put("longitude", "");
              sendData1.put("annotations", "");
              new BlogManager().send(BlogCommentActivity.this, null, 104, sendData1);
          }
      }
      protected void onActivityResult(int requestCode, int resultCode, Intent data) {
  		super.onActivityResult(requestCode, resultCode, data);
  		switch(requestCode) {
  			case TO_ATTENTION:
  				// With data, result code 112 appends the returned msg and moves the caret to the
  				// end, while an empty msg only moves the caret. Without data, result code 113
  				// closes this screen as well.
  				if(data != null) {
  					switch(resultCode) {
  					case 112:
  						String str = data.getStringExtra("msg");
  						
  						if(!StringUtil.isNullOrEmpty(str)) {
  							mContentEdit.setText(mContentEdit.getText().append(str));
  							mContentEdit.setSelection(mContentEdit.getText().length());
  						} else{
  							mContentEdit.setSelection(mContentEdit.getText().length());
  						}
                          
  						break;
  					}
  				}else{
  					switch (resultCode) {
  					case 113:
  						
  						finish();
  						break;
  					}
  				}
  				break;
  			default:
  				break;
  		}
  	}
}
