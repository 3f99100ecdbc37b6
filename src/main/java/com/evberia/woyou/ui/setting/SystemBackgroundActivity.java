/*
 * Shows a grid of built-in backgrounds, marks the chosen one, and previews the choice on the
 * sys_bg_ll layout. The chosen grid index lives in mNum: setData loads it from the BGPath config
 * value when that value is numeric, each tap replaces it, and commandDataBase writes it back as
 * BGPath when the user leaves through the title back button or the system back key. Grid positions
 * map to SystemFacesUtil indexes by adding bgindex when backgroundType is 3, which is also the
 * default when the intent has no background_type extra. onResume repaints the preview from the
 * stored value, which is either a numeric index or an image file path.
 */
package com.evberia.woyou.ui.setting;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.logic.adapter.UserConfigDbAdapter;
import com.evberia.woyou.logic.model.UserConfigModel;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.SystemFacesUtil;
import com.lorremex.R;

import java.lang.ref.SoftReference;

/**===========================
 * 七个功能： 1.设定系统背景图的显示 2.选中后的效果 3.设定背景图片后的存储 4.上次选中的背景图片的显示 5.默认视图显示的背景图片\
 * 6.背景图片的选择由否是系统的要不就是从手机的相册、相机等这些机制 7.背景图片间在底部显示，选中后的图片显示在界面的上部。
 *================================
 */
public class SystemBackgroundActivity extends Activity {

	private final String tag = "SystemBackgroundActivity";// 类名
	private Button btnBlack;// 返回按钮
	private TextView title; // 标题
	/**
	 * -1 means no system background chosen; it stays -1 when the stored BGPath is a file path.
	 */
	private int mNum = -1;
	private GridView mGridView; 
	private int backgroundType;// 背景图再加载的时候获取背景索引值 3代表是系统背景函数库
	private SystembackgroundAdapter mSystembackgroundAdapter;//适配器
	/**
	 * Index used when the user has no BGPath entry at all.
	 */
	private final int defaultbackgroud = 0;// 默认的背景图片为
	private final String mUserId = Config.getInstance().getUserid();//当前登陆用户id
	private final String backgroundStrType = "background_type";// 背景的配置类型
	private LinearLayout msysbgll;// 系统背景布局
	/**
	 * Offset from a grid or stored index to a SystemFacesUtil index; for example stored value 0
	 * maps to index 2001.
	 */
	private final int bgindex=2001; //数据库中的Bgpath比较的index
	
	/**
	 * 背景图片的设置内容
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_systembackground);
		// 取出索引值
		backgroundType = this.getIntent().getIntExtra(backgroundStrType,
				3);
		Log.debug(tag, "backgroundType is :" + backgroundType);
		// setData must run before findView, because findView hands mNum to the adapter to mark the
		// selected cell.
		setData();
		findView();
		oncliklistener();
	}

	@Override
	protected void onResume() {
		// Reads the saved value rather than mNum, so the preview shows what is stored in the
		// database.
		UserConfigModel userconfigmodel = UserConfigDbAdapter.getInstance(WoYouApp.getContext())
				.queryByKey(Config.getInstance().getUserid(), "BGPath");
		if(userconfigmodel!=null){
			String bgpath=userconfigmodel.getValue();
			if (StringUtil.isNumeric(bgpath)) {
				// A numeric value is a stored grid index; for example 4 gives resource index 2005.
				int num = Integer.parseInt(bgpath);
				msysbgll.setBackgroundResource(SystemFacesUtil
						.getFaceImageResourceIdByIndex(num + bgindex));
			} else {// 显示用户自定义的背景图片
				// A non-numeric value is decoded as an image file; if decoding returns null the
				// layout keeps its current background.
				SoftReference<Bitmap> bmpRef = new SoftReference<Bitmap>(BitmapFactory.decodeFile(bgpath));
				if (bmpRef != null && bmpRef.get() != null) {
					msysbgll.setBackgroundDrawable(new BitmapDrawable(bmpRef.get()));
				}
			}
		}
		super.onResume();
	}
	
	
	/**
	 * 从数据库中获取对应值
	 */
	private void setData() {
		UserConfigModel myconfigmodel = UserConfigDbAdapter.getInstance(WoYouApp.getContext())
				.queryByKey(Config.getInstance().getUserid(),
						"BGPath");
		if (myconfigmodel != null) {
			String bgvalue = myconfigmodel.getValue();
			// A stored file path is not numeric and leaves mNum at -1, so no cell is marked.
			if (bgvalue != null && StringUtil.isNumeric(bgvalue)) {
				int num =Integer.parseInt(myconfigmodel.getValue());
				mNum = num;
			}
		}else{
			mNum = defaultbackgroud;
		}
	}
	
	/**
	 * 点击事件监听器
	 */
	private void oncliklistener() {
		btnBlack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				commandDataBase();
				finish();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		commandDataBase();
		super.onBackPressed();
	}

	private void commandDataBase() {
		// Nothing is written while mNum is -1, so a saved photo path stays in BGPath when the user
		// leaves without tapping a cell.
		if (mNum >= 0) {
			// Stored without bgindex; onResume adds the offset back when it shows the preview.
			addConfig(mUserId, "BGPath", ""+mNum);
		}

	}

	/**
	 * 控件查找适配器使用说明
	 */
	private void findView() {
		 msysbgll=(LinearLayout) this.findViewById(R.id.sys_bg_ll);
		 mSystembackgroundAdapter=new SystembackgroundAdapter(this);
		
		 title = (TextView) this.findViewById(R.id.title);
		 title.setText(R.string.system_background);//设置标题
		 btnBlack = (Button) this.findViewById(R.id.left_button);
		
		mGridView=(GridView) this.findViewById(R.id.gradview);
		mSystembackgroundAdapter.setData(mNum);
		mGridView.setAdapter(mSystembackgroundAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Setting the adapter again and notifying it redraws the cells so the selection
				// mark moves to the tapped position.
				mNum = position;
				mSystembackgroundAdapter.setData(mNum);
				mGridView.setAdapter(mSystembackgroundAdapter);
				mSystembackgroundAdapter.notifyDataSetChanged();
				Log.debug("t", "position = " + position);
				// The preview always adds bgindex here, while getView adds it only when
				// backgroundType is 3.
				msysbgll.setBackgroundResource(SystemFacesUtil
						.getFaceImageResourceIdByIndex(position + bgindex));
			}
		});
	}
	

	/**
	 * 写数据库
	 * @param userId
	 * @param configKey
	 * @param configValue
	 */
	private void addConfig(String userId, String configKey, String configValue) {
		Log.debug(tag, "插入或更新数据库");
		UserConfigModel config = new UserConfigModel();
		config.setKey(configKey);
		config.setValue(configValue);
		UserConfigDbAdapter configDbAdapter = UserConfigDbAdapter.getInstance(this);
		// Same upsert as in the photo settings screen: the existing key is updated, otherwise a
		// row is inserted.
		if (configDbAdapter.queryByKey(userId, configKey) == null) {
			configDbAdapter.insertUserConfig(userId, config);
		} else {
			configDbAdapter.updateByKey(userId, configKey, config);
		}
	}

	/*=====================================
	 *系统背景适配器
	 *=====================================
	 */
	public class SystembackgroundAdapter  extends BaseAdapter{
		 	
		private Context mContext;
		//选中的背景索引
		private int num;
		public SystembackgroundAdapter(){
		}
		
		public void setData(int num){
			this.num=num;
		}
		public SystembackgroundAdapter( Context c){
			mContext = c;
		}
		
		@Override
		public int getCount() {
			// The number of cells comes from SystemFacesUtil for the current backgroundType.
			return SystemFacesUtil.getCount(SystemBackgroundActivity.this.backgroundType);
		}

		@Override
		public Object getItem(int position) {
			// Items carry no data of their own; the position serves as both item and id.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * 初始化背景图片视图
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			ViewHolder viewHolder;
			Log.debug(tag, "num = " + num);
			Log.debug(tag, "position = " + position);
			// Recycled cells reuse the ViewHolder stored in their tag, so the two image views are
			// looked up only when a cell is first inflated.
			if (convertView == null) {// if it's not recycled, initialize some attributes
				Log.info(tag, "getView------------->convertView为空");
				convertView = LinearLayout.inflate(mContext,R.layout.gridview_cell_backgroud , null);
				//将资源放入类中
				viewHolder = new ViewHolder();
				viewHolder.bgPic = (ImageView) convertView.findViewById(R.id.imageview_bg);
				viewHolder.slctPic = (ImageView) convertView.findViewById(R.id.img);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Visibility is set on every call because a recycled cell may still show the mark from
			// its previous position.
			if (position != num) {
				viewHolder.slctPic.setVisibility(View.GONE);
			} else {
				viewHolder.slctPic.setBackgroundResource(R.drawable.background_selct);
				viewHolder.slctPic.setVisibility(View.VISIBLE);
			}
			
			int i=position;
			// For type 3, grid position 0 shows index 2001; other types use the position directly.
			if(backgroundType == 3){//重新设置系统图片索引
				i=position+bgindex;
			}
			viewHolder.bgPic.setImageResource(SystemFacesUtil.getFaceImageResourceIdByIndex(i));
			return convertView;
		}
		
	}

	// 定义优化类
	private class ViewHolder{
		private ImageView bgPic;
		private ImageView slctPic;
	}
}
