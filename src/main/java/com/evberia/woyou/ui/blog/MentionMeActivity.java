/*
 * Lists posts that mention the user, fetched page by page through BlogManager action 110, with
 * results arriving in onResult. init sends the first request with an empty MaxId. Later requests
 * come from tapping the last row and use the maxId taken from the cursor of the previous result.
 * The isLoadMore flag decides whether a result is appended or replaces the whole list, and it
 * blocks a second load-more while one is pending.
 */
package com.evberia.woyou.ui.blog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.blog.BlogManager;
import com.evberia.woyou.logic.model.blog.BlogResultSet;
import com.evberia.woyou.logic.model.blog.Weibo;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.ui.blog.adapter.MentionMeAdapter;
import com.evberia.woyou.ui.setting.BindBlogActivity;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.lang.RegexUtils;
import com.lorremex.R;

import java.util.HashMap;
import java.util.List;

//提及我的,即@me
public class MentionMeActivity extends BasicActivity{
	private ListView blogList;
	private MentionMeAdapter adapter;
	private List<Weibo> blogData;
	private String maxId = "";//分页用的最后一条消息id
	/**
	 * Set by a last-row tap and cleared by the next action-110 result or by a bind redirect.
	 */
	private boolean isLoadMore = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blog_mention_list);	
		init();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(Config.BIND_BLOG == null){
			showToast(R.string.not_bind_sina_weibo);
			finish();
		}
	}

	private void init(){
		blogList = (ListView)this.findViewById(R.id.blog_list);
		
		// Sent before any adapter exists; the first result arrives with isLoadMore false and
		// creates the adapter in onResult.
		loadMore();
    	
		blogList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int postion,
					long arg3) {
				if(postion == adapter.getCount()-1){//点击最后选项卡获取更多
					if(!isLoadMore){//上一次加载更多尚未返回时不重复请求
						isLoadMore = true;
						loadMore();
					}
				}else{
					String weiboId = blogData.get(postion).getId();
					String weiboid = blogData.get(postion).getWeiboId();
					Intent blogDetailsIntent = new Intent(MentionMeActivity.this,BlogDetailMsgActivity.class);
					blogDetailsIntent.putExtra("id", weiboId);
					blogDetailsIntent.putExtra("weiboid", weiboid);
					startActivity(blogDetailsIntent);
				}
			}
		});
	}
	
	private void loadMore(){
    	HashMap<String, Object> sendData = new HashMap<String, Object>();
		sendData.put("paramweiboid", "SINA_WEIBO");
		sendData.put("MaxId", maxId);
    	new BlogManager().send(this,this, 110, sendData);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onResult(int action, Response response) {
		super.onResult(action, response);
		if(response != null){
			// Pulls the digits of the retn element out of the raw response; for codes 0203 and
			// 0293 the user is sent to the bind screen and the result is not handled.
			String retn = RegexUtils.match(response.getData(), "<retn>(\\d+?),?</retn>", 1);
			if("0203".equals(retn) || "0293".equals(retn)){
				Intent bindblogIntent = new Intent(this,BindBlogActivity.class);//跳转到绑定页
				startActivity(bindblogIntent);
				isLoadMore = false;
				return;
			}
		}
		switch (action) {
			case 110:
			// A null response gives no result, so the list stays unchanged while isLoadMore is
			// still cleared below.
			BlogResultSet<Weibo> result = response == null ? null : (BlogResultSet<Weibo>) response.getObj();
			if(result != null){
				if(isLoadMore){//加载更多
					// An empty page leaves maxId unchanged, so the next tap sends the same request
					// again.
					if(result.getResultList() != null && result.getResultList().size() > 0){
						adapter.addMore(result.getResultList());
						adapter.notifyDataSetChanged();
						if(result.getCursorList() != null && result.getCursorList().size() > 0){
							// The first cursor entry's last id becomes the MaxId of the next
							// loadMore.
							maxId = result.getCursorList().get(0).getLastId();
						}
					}
				}else{//刷新
					// A refresh replaces blogData, and on later refreshes the adapter gets the new
					// list and the view scrolls back to the top.
					blogData = result.getResultList();
					if(adapter == null){//首次加载数据,初始化适配器
						adapter = new MentionMeAdapter(blogData,this);
						blogList.setAdapter(adapter);
						adapter.notifyDataSetChanged();
						if(result.getCursorList() != null && result.getCursorList().size() > 0){
							maxId = result.getCursorList().get(0).getLastId();
						}
					}else{//非首次加载数据,更新适配器数据
						adapter.setDataSource(blogData);
						adapter.notifyDataSetInvalidated();
						adapter.notifyDataSetChanged();
						blogList.setSelection(0);
						if(result.getCursorList() != null && result.getCursorList().size() > 0){
							maxId = result.getCursorList().get(0).getLastId();
						}
					}
				}
			}
			isLoadMore =  false;
			break;
			
			default:
			break;
		}
	}
	@Override
    protected void onDestroy() {
		super.onDestroy();
		if(adapter != null){
			// Runs only when an adapter was created, which happens after at least one result has
			// arrived.
			adapter.recyle();
		}
	}
}
