/*
 * Shows one Weibo user's profile. init reads the user id, screen name and search flag from the
 * launching intent, registers for image callbacks and calls sendRequest. sendRequest asks
 * BlogManager for action 109 (by id and screen name) or 112 (by screen name only). onSucceedResult
 * unwraps the Mb result, keeps its User and fills the views. The refresh row sends the request
 * again, and the "at him" row opens the composer for the loaded user. The avatar comes from
 * WeiBoImageCach or is fetched and then delivered through the two-argument notifyWeiBoHeadImage.
 */
package com.evberia.woyou.ui.blog;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.blog.BlogManager;
import com.evberia.woyou.logic.model.blog.Mb;
import com.evberia.woyou.logic.model.blog.User;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.ui.blog.util.WeiBoImageCach;
import com.evberia.woyou.ui.blog.util.WeiBoImageMgr;
import com.evberia.woyou.ui.setting.BindBlogActivity;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.lang.RegexUtils;
import com.lorremex.R;

import java.util.HashMap;

public class BlogPersonalProfileActivity extends BasicActivity implements
		WeiBoImageMgr.WeiBoImageListener
{
	private Button mBackBtn;

	private TextView mTitleText;

	private String mUserId;

	private ImageView mAvatarImage;

	private TextView mNameText;

	private TextView mAddressText;

	private TextView mIntroductionText;

	private TextView mShipCountText;

	private TextView mBlogCountText;

	private TextView mFansCountText;

	private TextView mTopicsCountText;

	private ImageView genderImg;

	private LinearLayout mRefreshLL;

	private LinearLayout mAtHimLL;

	private String mScreenName;

	/**
	 * Last loaded profile. It is null until the first result, and the at-him row and the avatar
	 * callback both depend on it.
	 */
	private User user;

	private ImageView isvImag;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blog_personal_profile);
		init();

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Without a bound blog account the screen closes on every resume.
		if (Config.BIND_BLOG == null)
		{
			showToast(R.string.not_bind_sina_weibo);
			finish();
		}
	}

	/**
	 * Chooses the search request (112) over the id request (109). It is false when the extra is
	 * missing.
	 */
	private boolean isSearch = false;

	private void init()
	{
		Intent intent = getIntent();
		mUserId = intent.getStringExtra("WEIBO_USER_ID");
		mScreenName = intent.getStringExtra("WEIBO_SCREEN_NAME");
		isSearch = intent.getBooleanExtra("isSearch", false);
		initViews();
		WeiBoImageMgr.addWeiBoImageListener(this);
		// Views are bound before the request, so a result can fill them.
		sendRequest();
	}

	@Override
	protected void onSucceedResult(int action, Response response)
	{
		super.onSucceedResult(action, response);
		if (response != null)
		{
			// Checked before the action switch, so any action that returns 0203 or 0293 opens
			// BindBlogActivity and leaves the page unfilled.
			String retn = RegexUtils.match(response.getData(), "<retn>(\\d+?),?</retn>",
					1);
			if ("0203".equals(retn) || "0293".equals(retn))
			{
				Intent bingIntent = new Intent(BlogPersonalProfileActivity.this,
						BindBlogActivity.class);
				startActivity(bingIntent);
				return;
			}
		}
		switch (action)
		{
			case 109:
			case 112:
				// Both the id lookup (109) and the search lookup (112) fill the page from the
				// returned user.
				Object obj = response.getObj();
				if (obj != null)
				{
					// The user is kept in a field for the at-him row and the avatar callback.
					user = ((Mb) obj).getUser();
					if (user != null)
					{
						setValues(user);
					}
				}
				break;
			default:
				break;
		}
	}

	private void initViews()
	{
		mBackBtn = (Button) findViewById(R.id.left_button);
		mBackBtn.setOnClickListener(mBackListener);

		mTitleText = (TextView) findViewById(R.id.title);
		mTitleText.setText(getResources().getString(R.string.blog_profile));
		mAvatarImage = (ImageView) findViewById(R.id.avatar);
		mNameText = (TextView) findViewById(R.id.name);
		mAddressText = (TextView) findViewById(R.id.address);
		mIntroductionText = (TextView) findViewById(R.id.introduction);
		mShipCountText = (TextView) findViewById(R.id.ship_count);
		mBlogCountText = (TextView) findViewById(R.id.blog_count);
		mFansCountText = (TextView) findViewById(R.id.fans_count);
		mTopicsCountText = (TextView) findViewById(R.id.topics_count);
		genderImg = (ImageView) findViewById(R.id.gender_img);
		mRefreshLL = (LinearLayout) findViewById(R.id.refresh);
		mRefreshLL.setOnClickListener(mRefreshListener);
		mAtHimLL = (LinearLayout) findViewById(R.id.at_him);
		mAtHimLL.setOnClickListener(mAtHimListener);
		isvImag = (ImageView) findViewById(R.id.img_isv);
	}

	private View.OnClickListener mBackListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			finish();
		}
	};

	private View.OnClickListener mRefreshListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			sendRequest();
		}
	};

	private View.OnClickListener mAtHimListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Does nothing until a profile has loaded. A user named abc gives the composer the
			// text "@abc:".
			if (user != null)
			{
				Intent intent = new Intent(BlogPersonalProfileActivity.this,
						BlogSendMsgActivity.class);
				intent.putExtra("name", "@" + user.getName() + ":");
				intent.putExtra("Newblog", true);
				startActivity(intent);
			}

		}
	};

	private void sendRequest()
	{

		HashMap<String, Object> sendData = new HashMap<String, Object>();
		sendData.put("weiboId", "SINA_WEIBO");
		sendData.put("screen_name", mScreenName);
		// Only the non-search request carries the id; a search is made by screen name alone.
		if (!isSearch)
		{
			sendData.put("id", mUserId);
			new BlogManager().send(this, this, 109, sendData);
		}
		else
		{
			new BlogManager().send(this, this, 112, sendData);
		}
	}

	private void setValues(User weiboUser)
	{
		mNameText.setText(weiboUser.getName());
		mBlogCountText.setText(weiboUser.getStatusesCount());
		mFansCountText.setText(weiboUser.getFollowersCount());
		mShipCountText.setText(weiboUser.getFriendsCount());
		mTopicsCountText.setText(weiboUser.getFavouritesCount());
		mAddressText.setText(weiboUser.getLocation());
		mIntroductionText.setText(weiboUser.getDescription());
		String temp = weiboUser.getGender();
		// Only "f" selects the female icon. Any other value, null included, shows the male icon.
		if ("f".equals(temp))
		{
			genderImg.setImageResource(R.drawable.ic_blog_woman);
		}
		else
		{
			genderImg.setImageResource(R.drawable.ic_blog_man);
		}

		// The avatar cache is keyed by user id. A live cached bitmap is shown at once. A recycled
		// or null cached bitmap, or no cache entry at all, shows the placeholder and requests the
		// image again, which later arrives through notifyWeiBoHeadImage(url, bitmap).
		if (WeiBoImageCach.hasWeiboHeadMapIcons(weiboUser.getId()))
		{
			Bitmap cachedAvatar = WeiBoImageCach.getWeiboHeadmapIcons(weiboUser.getId());
			if (cachedAvatar != null)
			{
				if (!cachedAvatar.isRecycled())
				{
					mAvatarImage.setImageBitmap(cachedAvatar);
				}
				else
				{
					mAvatarImage.setImageResource(R.drawable.face_basic_man_b);
					WeiBoImageCach.getweiboHeadIcons(weiboUser.getId(),
							weiboUser.getProfileImageUrl(), WeiBoImageMgr.ImageType.THUM_IAGE);
				}
			}
			else
			{
				WeiBoImageCach.getweiboHeadIcons(weiboUser.getId(),
						weiboUser.getProfileImageUrl(), WeiBoImageMgr.ImageType.THUM_IAGE);
				mAvatarImage.setImageResource(R.drawable.face_basic_man_b);
			}
		}
		else
		{
			WeiBoImageCach.getweiboHeadIcons(weiboUser.getId(),
					weiboUser.getProfileImageUrl(), WeiBoImageMgr.ImageType.THUM_IAGE);
			mAvatarImage.setImageResource(R.drawable.face_basic_man_b);
		}

		// The badge is cleared for unverified users, so an earlier verified profile does not leave
		// it showing after a refresh.
		if (weiboUser.isVerified())
		{
			isvImag.setImageResource(R.drawable.is_v);
		}
		else
		{
			isvImag.setImageBitmap(null);
		}

	}

	/**
	 * The url-only image callbacks are ignored on this screen.
	 */
	@Override
	public void notifyWeiBoHeadImage(String url)
	{

	}

	@Override
	public void notifyWeiBoTraimitIage(String url)
	{

	}

	@Override
	public void notifyWeiBoHeadImage(String url, Bitmap bitmap)
	{
		// The first argument is the cache key, the user's id. A null bitmap or one for another
		// user keeps the placeholder; a matching one is posted to the UI thread because the
		// callback may arrive on another thread.
		final User current = user;
		if (null != bitmap && current != null && url != null
				&& url.equals(current.getId()))
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					mAvatarImage.setImageBitmap(bitmap);
				}
			});
		}

	}

	@Override
	public void notifyWeiBoThumImage(String url)
	{

	}

	@Override
	protected void onDestroy()
	{
		// Unregistered before the activity is torn down, so no avatar callback reaches destroyed
		// views.
		WeiBoImageMgr.removeWeiBoImageListener(BlogPersonalProfileActivity.this);
		super.onDestroy();
	}
}
