package com.evberia.woyou.ui.blog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evberia.woyou.framework.net.nd.impl.WoYouDownloader;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.ui.basic.RichEditText;
import com.evberia.woyou.ui.blog.util.BlogSendMsgManager;
import com.evberia.woyou.ui.blog.util.WeiBoImageCach;
import com.evberia.woyou.ui.emotion.EmotionWindow;
import com.evberia.woyou.ui.share.ShareContentActivity;
import com.evberia.woyou.utils.BitmapUtils;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.FileUtil;
import com.evberia.woyou.utils.ImageUtil;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.URIUtils;
import com.lorremex.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes and posts a new weibo, with an optional picture taken, picked or shared from a chat or
 * broadcast. Text longer than one weibo goes out in numbered parts (BlogSendMsgManager); the
 * outcome arrives for the "new_blog" module and closes the screen on success.
 * Extras: "name" text to start with; "IsShare" with "MediaPath", "MediaUrl", "MediaThumbPath"
 * for a shared picture (downloaded from MediaUrl when no local file is left).
 */
public class BlogSendMsgActivity extends BasicActivity implements
		BlogSendMsgManager.BlogSendListener {

	private static final String TAG = "BlogSendMsgActivity";

	private static final int REQUEST_TAKE_PICTURE = 1;

	private static final int REQUEST_PICK_PICTURE = 2;

	private static final int REQUEST_ATTENTION = 110;

	/**
	 * Width of the picture preview.
	 */
	private static final int PREVIEW_WIDTH = 120;

	private RichEditText mContentEdit;

	private TextView mTipsText;

	private ImageView mPhotoView;

	private ProgressDialog mProgressDialog;

	/**
	 * Characters allowed; longer than one weibo is sent in parts.
	 */
	private int mMaxLength;

	/**
	 * Local picture to post, or null.
	 */
	private String mImagePath;

	/**
	 * Address of a shared picture whose local file is missing; fetched when sending.
	 */
	private String mImageUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blog_send_msg);

		Intent intent = getIntent();
		boolean isShare = intent.getBooleanExtra(ShareContentActivity.EXTRA_KEY_IS_SHARE, false);

		((TextView) findViewById(R.id.blog_sendmsg_tvTitle))
				.setText(isShare ? R.string.blog_send_sina_share : R.string.blog_send_sina);
		findViewById(R.id.blog_sendmsg_tbnBack).setOnClickListener(mClickListener);
		findViewById(R.id.blog_sendmsg_btnSend).setOnClickListener(mClickListener);
		findViewById(R.id.blog_sendmsg_ibtips).setOnClickListener(mClickListener);
		findViewById(R.id.blog_sendmsg_ibtips_imagebutton).setOnClickListener(mClickListener);
		findViewById(R.id.blog_sendmsg_ibcamera).setOnClickListener(mClickListener);
		findViewById(R.id.blog_sendmsg_ibattention).setOnClickListener(mClickListener);
		findViewById(R.id.weibo_expression).setOnClickListener(mClickListener);
		mTipsText = (TextView) findViewById(R.id.blog_sendmsg_tvtips);
		mPhotoView = (ImageView) findViewById(R.id.blog_sendmsg_photo);
		mPhotoView.setOnClickListener(mClickListener);

		mMaxLength = getResources().getInteger(R.integer.weibo_max_content);
		mContentEdit = (RichEditText) findViewById(R.id.blog_sendmsg_etcontent);
		mContentEdit.setMaxCharLength(mMaxLength);
		mContentEdit.addTextChangedListener(mTextWatcher);
		mContentEdit.setOnClickListener(mClickListener);
		String text = intent.getStringExtra("name");
		mContentEdit.setText(text == null ? "" : text);
		mContentEdit.setSelection(mContentEdit.getText().length());
		updateTips();

		// A local file is preferred. Otherwise the URL is kept and the picture is downloaded only
		// at send time. If "MediaUrl" is also absent, no picture is attached.
		if (isShare) {
			String mediaPath = intent.getStringExtra("MediaPath");
			String thumbPath = intent.getStringExtra("MediaThumbPath");
			if (FileUtil.isExistFile(mediaPath)) {
				mImagePath = mediaPath;
			} else {
				mImageUrl = intent.getStringExtra("MediaUrl");
			}
			// The thumbnail is only for the preview. With neither thumbnail nor local file,
			// showPreview puts up the placeholder while a URL is pending.
			showPreview(FileUtil.isExistFile(thumbPath) ? thumbPath : mImagePath);
		}

		// Must be paired with the removal in onDestroy using the same module, or send results
		// would reach a destroyed screen.
		BlogSendMsgManager.addWeiboSendListener(this, BlogSendMsgManager.SEND_NEW_BLOG);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, not just on create, so losing the binding while away closes the
		// screen on return.
		if (Config.BIND_BLOG == null) {
			showToast(R.string.not_bind_sina_weibo);
			finish();
		}
	}

	@Override
	protected void onStop() {
		// The emotion popup is a separate window and would otherwise stay on screen after this one
		// is hidden.
		EmotionWindow.getCurrInstance(this).closePopWindow();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		BlogSendMsgManager.removeWeiboSendListener(this, BlogSendMsgManager.SEND_NEW_BLOG);
		// A send may still be running. Dismissing here keeps its dialog from outliving the
		// activity.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		super.onDestroy();
	}

	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.blog_sendmsg_tbnBack:
				finish();
				break;
			case R.id.blog_sendmsg_btnSend:
				send();
				break;
			case R.id.blog_sendmsg_ibtips:
			case R.id.blog_sendmsg_ibtips_imagebutton:
				confirmClear();
				break;
			case R.id.blog_sendmsg_ibcamera:
			case R.id.blog_sendmsg_photo:
				choosePicture();
				break;
			case R.id.blog_sendmsg_ibattention:
				Intent toAttention = new Intent(BlogSendMsgActivity.this,
						AttentionListActivity.class);
				toAttention.putExtra("msg", mContentEdit.getText().toString());
				toAttention.putExtra("from", "send");
				startActivityForResult(toAttention, REQUEST_ATTENTION);
				break;
			case R.id.weibo_expression:
				EmotionWindow.getInstance(BlogSendMsgActivity.this, mContentEdit)
						.showEmotionWindow(1);
				// The emotion panel replaces the soft keyboard, so the keyboard is hidden.
				hideInputWindow(mContentEdit);
				break;
			case R.id.blog_sendmsg_etcontent:
				EmotionWindow.getCurrInstance(BlogSendMsgActivity.this).closePopWindow();
				break;
			default:
				break;
			}
		}
	};

	private TextWatcher mTextWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void afterTextChanged(Editable s) {
			updateTips();
		}
	};

	/**
	 * Characters left, counting a Chinese character as one and a letter as a half.
	 */
	private void updateTips() {
		// Rounds half-units up. For example, with a limit of 140 and a length of 5, used is 3 and
		// 137 is shown. The count goes negative past the limit rather than blocking input, since
		// long text is sent in parts.
		int used = (StringUtil.getStringLeng(mContentEdit.getText().toString()) + 1) / 2;
		mTipsText.setText(String.valueOf(mMaxLength - used));
	}

	private void confirmClear() {
		// Nothing to clear, so no confirmation is asked.
		if (StringUtil.isNullOrEmpty(mContentEdit.getText().toString())) {
			return;
		}
		new AlertDialog.Builder(this).setTitle(R.string.blog_note)
				.setMessage(R.string.blog_delete_content)
				.setNeutralButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mContentEdit.setText("");
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * Take a picture, pick one, or (with a picture set) remove it.
	 */
	private void choosePicture() {
		// A pending shared URL counts as a picture, so the remove option is offered for it too.
		final boolean hasPicture = mImagePath != null || mImageUrl != null;
		new AlertDialog.Builder(this).setItems(
				hasPicture ? R.array.blog_picture_have : R.array.blog_picture,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Relies on the order of both arrays: 0 camera, 1 gallery, anything after
						// that (only in blog_picture_have) removes the picture.
						if (which == 0) {
							startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
									REQUEST_TAKE_PICTURE);
						} else if (which == 1) {
							Intent picker = new Intent(Intent.ACTION_GET_CONTENT);
							picker.setType("image/*");
							startActivityForResult(picker, REQUEST_PICK_PICTURE);
						} else {
							mImagePath = null;
							mImageUrl = null;
							showPreview(null);
						}
					}
				}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results without data are dropped before the request code is checked, whatever the result
		// code.
		if (data == null) {
			return;
		}
		switch (requestCode) {
		case REQUEST_TAKE_PICTURE:
		case REQUEST_PICK_PICTURE:
			if (resultCode != RESULT_OK) {
				break;
			}
			String path = null;
			Uri uri = data.getData();
			// A content URI is preferred. Only when there is none is a bitmap in the "data" extra
			// used.
			if (uri != null) {
				path = new URIUtils().getPathFromUri(uri);
			} else if (data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
				// A camera that returns only a small bitmap: it becomes the picture to send.
				path = BitmapUtils.saveBitmapToFile((Bitmap) data.getExtras().get("data"),
						getSendImageFile().getPath(), Bitmap.CompressFormat.JPEG, 100);
			}
			if (FileUtil.isExistFile(path)) {
				mImagePath = path;
				// A newly chosen local picture replaces any pending shared download.
				mImageUrl = null;
				showPreview(path);
			} else {
				showToast(R.string.camera_file_path_not_exist);
			}
			break;
		case REQUEST_ATTENTION:
			// Names are appended at the end of the text. The cursor moves to the end even when
			// none came back.
			if (resultCode == AttentionListActivity.RESULT_AT) {
				String names = data.getStringExtra("msg");
				if (!StringUtil.isNullOrEmpty(names)) {
					mContentEdit.getText().append(names);
				}
				mContentEdit.setSelection(mContentEdit.getText().length());
			}
			break;
		default:
			break;
		}
	}

	private void showPreview(String path) {
		Bitmap bitmap = ImageUtil.zoomBitmap(path, PREVIEW_WIDTH);
		if (bitmap != null) {
			mPhotoView.setImageBitmap(bitmap);
			mPhotoView.setVisibility(View.VISIBLE);
		} else if (mImageUrl != null) {
			mPhotoView.setImageResource(R.drawable.image_symbol);
			mPhotoView.setVisibility(View.VISIBLE);
		} else {
			mPhotoView.setImageDrawable(null);
			mPhotoView.setVisibility(View.GONE);
		}
	}

	/**
	 * Where a picture made here (camera thumbnail, downloaded share) is kept until it is sent.
	 */
	private File getSendImageFile() {
		String path = WeiBoImageCach.getSendWeiboFilePath();
		// A path ending in "/" is taken as a folder. The same file is reused and overwritten by
		// each new picture.
		File file = path.endsWith("/") ? new File(path, "sendImg.jpg") : new File(path);
		file.getParentFile().mkdirs();
		return file;
	}

	private void send() {
		// Text that is only whitespace counts as empty; with no picture either, nothing is sent.
		final String text = mContentEdit.getText().toString().trim();
		final boolean hasImage = mImagePath != null || mImageUrl != null;
		if (StringUtil.isNullOrEmpty(text) && !hasImage) {
			showToast(R.string.blog_send_empty);
			return;
		}
		if (!WeiBoImageCach.isNet(this)) {
			showToast(R.string.check_network);
			return;
		}
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.blog_sending));
		mProgressDialog.setIndeterminate(true);
		// Cancelling only hides the dialog. The send continues and its result still arrives in
		// notifyWeiboSend.
		mProgressDialog.setCancelable(true);
		mProgressDialog.show();
		new Thread(new Runnable() {
			public void run() {
				// Runs on this thread because getImageToSend may download over the network. The
				// send itself is started back on the UI thread.
				final String imagePath = hasImage ? getImageToSend() : null;
				runOnUiThread(new Runnable() {
					public void run() {
						// A picture was wanted but could not be had, so the post is stopped rather
						// than sent as text only.
						if (hasImage && imagePath == null) {
							mProgressDialog.dismiss();
							showToast(R.string.weibo_error_picture);
							return;
						}
						BlogSendMsgManager.getInstance().sendSectionWeibo(null, hasImage, text,
								imagePath, BlogSendMsgManager.SEND_NEW_BLOG);
					}
				});
			}
		}).start();
	}

	/**
	 * The local picture, or the shared one fetched into the send file; null when it cannot be had.
	 */
	private String getImageToSend() {
		if (mImagePath != null) {
			return mImagePath;
		}
		// Blocks until the download ends, so it must not run on the UI thread.
		byte[] data = WoYouDownloader.getInstance(this).getMediaSync(mImageUrl,
				WoYouDownloader.MediaSpec.ORIGIN);
		if (data == null) {
			return null;
		}
		File file = getSendImageFile();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(data);
			return file.getPath();
		} catch (IOException e) {
			Log.error(TAG, "save shared picture failed", e);
			return null;
		} finally {
			FileUtil.closeStream(out);
		}
	}

	@Override
	public void notifyWeiboSend(final BlogSendMsgManager.BlogSendStatus status) {
		// Results may come from any thread; dialog and toasts need the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				// Partial successes of a split post count as sent and close the screen. Every
				// other status keeps the text so the user can try again.
				boolean sent = false;
				switch (status) {
				case SUCCESS:
					sent = true;
					showToast(R.string.blog_send_success);
					break;
				case WEIBO_SAME:
					showToast(R.string.blog_send_same);
					break;
				case WEIBO_PICTURE_SIZE:
					showToast(R.string.weibo_error_image_size);
					break;
				case WEIBO_ERROR_PICTURE_CODE:
					showToast(R.string.weibo_error_picture);
					break;
				case WEIBO_ERROR_CONTENT_NULL:
				// A length error reuses the empty-content message.
				case WEIBO_ERROR_TEXT_LENGTH:
					showToast(R.string.weibo_error_content_isnull);
					break;
				case WEIBO_ERROR_IMAGETYPE:
					showToast(R.string.weibo_error_image_type);
					break;
				case WEIBO_SUCCESS_ONE_IN_TWO:
					sent = true;
					showToast(getString(R.string.weibo_warn_x_in_y_success, 1, 2));
					break;
				case WEIBO_SUCCESS_ONE_IN_THREE:
					sent = true;
					showToast(getString(R.string.weibo_warn_x_in_y_success, 1, 3));
					break;
				case WEIBO_SUCCESS_TWO_IN_THREE:
					sent = true;
					showToast(getString(R.string.weibo_warn_x_in_y_success, 2, 3));
					break;
				default:
					showToast(R.string.blog_send_faild);
					break;
				}
				Log.debug(TAG, "weibo send status: " + status);
				if (sent) {
					finish();
				}
			}
		});
	}
}
