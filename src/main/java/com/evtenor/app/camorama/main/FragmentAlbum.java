/*
 * Shows two video albums, local and edited, as the two pages of a ViewPager, and builds both list
 * views only once so they can be reused when the fragment's view is recreated. One Handler does
 * all the work. A refresh message rescans a folder with Utils.getSDCardFiles, sorts the entries,
 * groups them by shooting day in a descending TreeMap and flattens the groups into Item lists that
 * the views read; it then starts a thumbnail pass. The pass walks the current page's list one
 * entry per MSG_DOWNLOAD_THUMB message, using thumbIndex and downThumbFirst as a shared cursor.
 * curViewID decides which page the handler and the public actions work on.
 */
package com.evtenor.app.camorama.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.entity.CamoramaEntity;
import com.evtenor.app.camorama.entity.Item;
import com.evtenor.app.camorama.entity.TabInfo;
import com.evtenor.app.camorama.general.ComparatorDate;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.Title;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.localtask.CreateOneLocalThumbTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FragmentAlbum extends Fragment {

	/**
	 * 视图
	 */
	private static final int VIDEO_LOCAL = 0;						// 本地相册
	/**
	 * Both values are also ViewPager positions and tab indices: 0 is the local page and 1 the
	 * edited page, matching the adapter's switch.
	 */
	private static final int VIDEO_EDIT = 1;						// 编辑相册
	
	/**
	 * 全局变量
	 */
	private static FragmentAlbum fragmentAlbum = null;
	private MainActivity mainActivity;
	private Title title;

	public ViewPager viewPager;										// 页面对象
	private TabPageAdapter tabAdapter;								// 页面适配器
	public LocalVideoListView localVideoView;						// 本地相册对象
	public EditVideoListView editVideoView;							// 编辑相册对象
	
	/**
	 * Once set, onCreateView reuses the existing list views instead of building new ones.
	 */
	private boolean isLoaded = false;	
	/**
	 * Page shown now; it decides which list the handler reloads and which view gets forwarded
	 * actions.
	 */
	public int curViewID = VIDEO_LOCAL;
	
	/**
	 * Day string to that day's entries; descendingMap reverses key order, and since yyyy-MM-dd
	 * sorts like time, later days come first.
	 */
	Map<String, List<CamoramaEntity>> localVideoFileMap = new TreeMap<String, List<CamoramaEntity>>()
			.descendingMap();
	/**
	 * Sorted with ComparatorDate; thumbIndex indexes into it while the local page is current.
	 */
	public List<CamoramaEntity> localVideoFileList;
	/**
	 * One Item per day, rebuilt on every reload of the local folder.
	 */
	public List<Item>  localVideoFileItemList = new ArrayList<Item>();
	
	/**
	 * Same layout as the local map, for the edited folder.
	 */
	Map<String, List<CamoramaEntity>> editVideoFileMap = new TreeMap<String, List<CamoramaEntity>>()
			.descendingMap();
	public List<CamoramaEntity> editVideoFileList;
	public List<Item> editVideoFileItemList = new ArrayList<Item>();
		
	/**
	 * Lazy singleton in a static field; returns the same instance until getInstanceNew replaces
	 * it.
	 */
	public static FragmentAlbum getInstance(){
		if (fragmentAlbum == null) {
			fragmentAlbum = new FragmentAlbum();
		}		
		return fragmentAlbum;
	}
	
	/**
	 * Always makes a new instance and stores it, so later getInstance calls return this one.
	 */
	public static FragmentAlbum getInstanceNew() {
		fragmentAlbum = new FragmentAlbum();
		return fragmentAlbum;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_camera_album, container, false);		
		// Only the first call builds the views; later calls reuse them, and the adapter detaches
		// them from any old parent.
		if (!isLoaded) {			
			localVideoView = new LocalVideoListView(mainActivity, this);
			editVideoView = new EditVideoListView(mainActivity, this);
			isLoaded = true;
		}
		viewPager = (ViewPager) v.findViewById(R.id.viewPager);
		tabAdapter = new TabPageAdapter();
		viewPager.setAdapter(tabAdapter);
		// Restores the last page after the view is recreated.
		viewPager.setCurrentItem(curViewID);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// Skips reselection of the same page; otherwise it syncs the title tab, resets the
				// album in the activity, resets the thumbnail cursor and schedules a full reload
				// (1010) in 500 ms.
				if (curViewID != position) {					
					title.onClickTab(position);
					mainActivity.resetAlbum();
					curViewID = position;	
					downThumbFirst = true;
					thumbIndex = 0;
					sendEmptyMessageDelayed(1010,500);
				}				
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// 拉取本地文件
		sendEmptyMessageDelayed(MSG_REFRESH_VIDEO_FILE, 10);
		return v;
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);		
		// Requires the host activity to be MainActivity; the title may be null, and then no tabs
		// are set.
		mainActivity = (MainActivity)getActivity();		
		title = mainActivity.getMyTitle();		
		if (title != null) {
			title.setTabList(getTabList());
		}		
	}	
	
	/**
	 * Two tabs; the one matching curViewID is passed true.
	 */
	private List<TabInfo> getTabList() {
		List<TabInfo> tabList = new ArrayList<TabInfo>();
		
		if (curViewID == VIDEO_EDIT) {
			tabList.add(new TabInfo(R.string.menu_album, false));
			tabList.add(new TabInfo(R.string.title_edited, true));
		} else {
			tabList.add(new TabInfo(R.string.menu_album, true));
			tabList.add(new TabInfo(R.string.title_edited, false));
		}		
		return tabList;
	}
	
	/**
	 * Forwards only to the current page's view.
	 */
	public void changeSelect(boolean isSelect) {
		switch (curViewID) {
			case VIDEO_LOCAL: {
				if (localVideoView != null) {
					localVideoView.changeSelect(isSelect);
				}		
				break;
			}
				
			case VIDEO_EDIT: {
				if (editVideoView != null) {
					editVideoView.changeSelect(isSelect);
				}				
				break;
			}
		}
	}
	
	/**
	 * The local page refreshes from its existing list and starts thumbnails at once, while the
	 * edited page is reloaded from disk after 500 ms; both restart the pass at index 0.
	 */
	public void changeView(int CurViewID) {
		curViewID = CurViewID;
		viewPager.setCurrentItem(curViewID);
		downThumbFirst = true;
		thumbIndex = 0;
		switch (curViewID) {
			case VIDEO_LOCAL: {
				if (localVideoView != null) {
					localVideoView.refreshView();
				}				
				sendEmptyMessage(MSG_DOWNLOAD_THUMB);
				break;
			}
				
			case VIDEO_EDIT: {
				if (editVideoView != null) {
					editVideoView.refreshView();
				}
				sendEmptyMessageDelayed(1010, 500);
				break;
			}
		}
	}
	
	/**
	 * Always two pages, backed by the prebuilt views. instantiateItem returns the view itself, so
	 * isViewFromObject compares identity.
	 */
	class TabPageAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			RelativeLayout view = null;
			switch (position) {
				case 0: {
					view = localVideoView;
					break;
				}
					
				case 1: {
					view = editVideoView;
					break;
				}
			}
			// A reused view may still be attached to an earlier pager, and ViewGroup.addView
			// throws IllegalStateException for a child that already has a parent.
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			container.addView(view);
			return view;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only detaches the view; the view object is kept for the next instantiateItem.
			switch (position) {
				case 0: {
					container.removeView(localVideoView);
					break;
				}
				
				case 1: {
					container.removeView(editVideoView);
					break;
				}
			}	
		}
	}

	/**
	 * Message codes for mHandler; the reload-current-album message uses the literal 1010.
	 */
	public static final int MSG_REFRESH_VIDEO_FILE = 17;				// 刷新视频文件
	public static final int MSG_REFRESH_PICTURE_FILE = 18;				// 刷新编辑视频文件
	public static final int MSG_GET_VIDEO_DURATION = 19;				// 获取视频时长
	
	public static final int MSG_DOWNLOAD_THUMB = 14;					// 生成缩略图
	public static final int MSG_DOWNLOAD_THUMB_FLASH = 15;				// 刷新缩略图显示
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the fragment, so each
	 * message runs there in turn and the shared cursor fields need no locking.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				
				// 进入更新缩略图
				case MSG_DOWNLOAD_THUMB: {
					// Stopping sends no new message, so the chain of thumbnail messages ends here.
					if (stopDownThumb) {
						thumbIndex = 0;
					} else {
						// The first message of a pass checks index 0; clearing the flag makes the
						// next message advance instead.
						if (downThumbFirst) {							
							downThumbFirst = false;
							thumbIndex = 0;
							switch (curViewID) {
								case VIDEO_LOCAL: {
									if (localVideoFileList != null && localVideoFileList.size() >= 1) {
										CamoramaEntity camoramaEntity = localVideoFileList.get(thumbIndex);		
										String thumbPath = Utils.getThumbPath(camoramaEntity.getName());
										File file = new File(thumbPath);
										// If a thumbnail already exists, another message is queued
										// at once; that run advances thumbIndex by one.
										if (file.exists()) {
											sendEmptyMessage(MSG_DOWNLOAD_THUMB);
										} else {
											// The task gets this fragment, the entry and false
											// here, and true in the edited branch below.
											new CreateOneLocalThumbTask().execute(FragmentAlbum.this,camoramaEntity, false);
										}
									}
									break;
								}
									
								case VIDEO_EDIT: {
									if (editVideoFileList != null && editVideoFileList.size() >= 1) {
										CamoramaEntity camoramaEntity = editVideoFileList.get(thumbIndex);	
										String thumbPath = Utils.getThumbPath(camoramaEntity.getName());
										File file = new File(thumbPath);
										if (file.exists()) {
											sendEmptyMessage(MSG_DOWNLOAD_THUMB);
										} else {
											new CreateOneLocalThumbTask().execute(FragmentAlbum.this, camoramaEntity, true);
										}
									}
									break;
								}
							}
						} else {						
							// Each later message moves one entry on. With three entries that all
							// have thumbnails, messages check 0, 1 and 2; then thumbIndex is 3,
							// fails the size check, nothing is sent, and the pass ends.
							thumbIndex ++;
							switch (curViewID) {
								case VIDEO_LOCAL: {
									if (thumbIndex < localVideoFileList.size()) {
										CamoramaEntity camoramaEntity = localVideoFileList.get(thumbIndex);
										String thumbPath = Utils.getThumbPath(camoramaEntity.getName());
										File file = new File(thumbPath);
										if (file.exists()) {
											sendEmptyMessage(MSG_DOWNLOAD_THUMB);
										} else {
											new CreateOneLocalThumbTask().execute(FragmentAlbum.this, camoramaEntity, false);
										}
									}
									break;
								}
									
								case VIDEO_EDIT: {
									if (editVideoFileList != null && thumbIndex < editVideoFileList.size()) {
										CamoramaEntity camoramaEntity = editVideoFileList.get(thumbIndex);
										String thumbPath = Utils.getThumbPath(camoramaEntity.getName());
										File file = new File(thumbPath);
										if (file.exists()) {
											sendEmptyMessage(MSG_DOWNLOAD_THUMB);
										} else {
											new CreateOneLocalThumbTask().execute(FragmentAlbum.this, camoramaEntity, true);
										}
									}
									break;
								}
							}
						}
					}
					break;
				}
				
				// Redraws the thumbnails of the current page only.
				case MSG_DOWNLOAD_THUMB_FLASH: {
					switch (curViewID) {
						case VIDEO_LOCAL: {
							if (localVideoView != null) {
								localVideoView.refreshThumb();
							}				
							break;
						}
							
						case VIDEO_EDIT: {
							if (editVideoView != null) {
								editVideoView.refreshThumb();
							}
							break;
						}
					}
					break;
				}
				
				// 重新加载当前相册文件
				case 1010: {					
					// Reloads only the current page's folder.
					switch (curViewID) {
						case VIDEO_LOCAL: {
							localVideoFileList = Utils.getSDCardFiles(Constants.PATH_ALBUM);
							ComparatorDate cmp = new ComparatorDate();
							Collections.sort(localVideoFileList, cmp);
							// A new map on every reload, so days whose files are gone do not stay.
							localVideoFileMap = (Map<String, List<CamoramaEntity>>)new TreeMap<String, List<CamoramaEntity>>().descendingMap();
							for (CamoramaEntity camoramaEntity : localVideoFileList) {					
								Date videoDate = new Date(camoramaEntity.getShootingTime());
								// The day key comes from the shooting time in the device's default
								// time zone.
								SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");   
								String videoDay = format.format(videoDate);	
								if (!localVideoFileMap.containsKey(videoDay)) {
									List<CamoramaEntity> list = new ArrayList<CamoramaEntity>();
									localVideoFileMap.put(videoDay, list);
								}
								localVideoFileMap.get(videoDay).add(camoramaEntity);
							}
							
							// Both counters rise by one per day, so they stay equal. With three
							// days the Items get positions 0, 1 and 2, each of type 1 with the day
							// string and that day's entries as data.
							int sectionPosition = 0, listPosition = 0;
							Item item = null;
							localVideoFileItemList=new ArrayList<Item>();
							for(String key:localVideoFileMap.keySet()) {
								item = new Item(1, key);
								item.sectionPosition = sectionPosition;
								item.listPosition = listPosition++;
								item.data = localVideoFileMap.get(key);
								
								localVideoFileItemList.add(item);
								sectionPosition++;
							}
							
							// This queued message is cleared again at the end of this case.
							sendEmptyMessage(MSG_DOWNLOAD_THUMB);
							if (localVideoView != null) {
								localVideoView.refreshView();
								// The other page's pull-to-refresh header is completed too, so
								// neither page is left spinning.
								localVideoView.refreshView.onHeaderRefreshComplete();
							}
								
							if (editVideoView != null) {
								editVideoView.refreshView.onHeaderRefreshComplete();
							}
							break;
						}
							
						case VIDEO_EDIT: {
							editVideoFileList = Utils.getSDCardFiles(Constants.PATH_SHARE_VIDEO);
							ComparatorDate cmp = new ComparatorDate();
							Collections.sort(editVideoFileList, cmp);
							editVideoFileMap = (Map<String, List<CamoramaEntity>>)new TreeMap<String, List<CamoramaEntity>>().descendingMap();
							for (CamoramaEntity camoramaEntity : editVideoFileList) {					
								Date videoDate = new Date(camoramaEntity.getShootingTime());
								SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");   
								String videoDay = format.format(videoDate);	
								if (!editVideoFileMap.containsKey(videoDay)) {
									List<CamoramaEntity> list = new ArrayList<CamoramaEntity>();
									editVideoFileMap.put(videoDay, list);
								}
								editVideoFileMap.get(videoDay).add(camoramaEntity);
							}	
							
							int sectionPosition = 0, listPosition = 0;
							Item item = null;
							editVideoFileItemList=new ArrayList<Item>();
							for(String key:editVideoFileMap.keySet()) {
								item = new Item(1, key);
								item.sectionPosition = sectionPosition;
								item.listPosition = listPosition++;
								item.data = editVideoFileMap.get(key);
								
								editVideoFileItemList.add(item);
								sectionPosition++;
							}

							sendEmptyMessage(MSG_DOWNLOAD_THUMB);
							if (editVideoView != null) {
								editVideoView.refreshView();
								editVideoView.refreshView.onHeaderRefreshComplete();
							}
							
							if (localVideoView != null) {
								localVideoView.refreshView.onHeaderRefreshComplete();
							}
								
							break;
						}
					}	
					// The MSG_DOWNLOAD_THUMB messages queued above are dropped, so a single pass
					// starts after this handler returns and sees downThumbFirst set to true.
					removeMessages(MSG_DOWNLOAD_THUMB);
					downThumbFirst = true;
					sendEmptyMessage(MSG_DOWNLOAD_THUMB);
					break;
				}
				
				// 刷新编辑视频文件
				case MSG_REFRESH_PICTURE_FILE: {			
					
					// Always rescans the edited folder, whatever the current page; the thumbnail
					// pass and the view refresh below still follow curViewID.
					editVideoFileList = Utils.getSDCardFiles(Constants.PATH_SHARE_VIDEO);
					ComparatorDate cmp = new ComparatorDate();
					Collections.sort(editVideoFileList,cmp);
					editVideoFileMap = (Map<String, List<CamoramaEntity>>) new TreeMap<String, List<CamoramaEntity>>()
							.descendingMap();
					for (CamoramaEntity camoramaEntity : editVideoFileList) {
						Date videoDate = new Date(camoramaEntity.getShootingTime());
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
						String videoDay = format.format(videoDate);

						if (!editVideoFileMap.containsKey(videoDay)) {
							List<CamoramaEntity> list = new ArrayList<CamoramaEntity>();
							editVideoFileMap.put(videoDay, list);
						}
						editVideoFileMap.get(videoDay).add(camoramaEntity);
					}	
    				
					int sectionPosition = 0, listPosition = 0;
					Item item = null;
					editVideoFileItemList=new ArrayList<Item>();
					for(String key:editVideoFileMap.keySet()) {
						item = new Item(1, key);
						item.sectionPosition = sectionPosition;
						item.listPosition = listPosition++;
						item.data = editVideoFileMap.get(key);
						
						editVideoFileItemList.add(item);
						sectionPosition++;
					}

					// Drops any queued thumbnail messages and restarts the pass at index 0.
					removeMessages(MSG_DOWNLOAD_THUMB);
					downThumbFirst = true;
					sendEmptyMessage(MSG_DOWNLOAD_THUMB);

					// Refreshes only the visible page's view.
					switch (curViewID) {
						case VIDEO_LOCAL: {
							if (localVideoView != null) {
								localVideoView.refreshView();
							}
							
							break;
						}
							
						case VIDEO_EDIT: {
							if (editVideoView != null) {
								editVideoView.refreshView();
							}
							break;
						}
					}					
					break;
				}
			
				// 刷新本地视频文件
				case MSG_REFRESH_VIDEO_FILE: {			
					
					// Same steps for the local folder; onCreateView posts this message 10 ms after
					// inflating.
					localVideoFileList = Utils.getSDCardFiles(Constants.PATH_ALBUM);
					ComparatorDate cmp = new ComparatorDate();
					Collections.sort(localVideoFileList,cmp);
					localVideoFileMap = (Map<String, List<CamoramaEntity>>) new TreeMap<String, List<CamoramaEntity>>()
							.descendingMap();
					for (CamoramaEntity camoramaEntity : localVideoFileList) {
						Date videoDate = new Date(camoramaEntity.getShootingTime());
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
						String videoDay = format.format(videoDate);

						if (!localVideoFileMap.containsKey(videoDay)) {
							List<CamoramaEntity> list = new ArrayList<CamoramaEntity>();
							localVideoFileMap.put(videoDay, list);
						}
						localVideoFileMap.get(videoDay).add(camoramaEntity);
					}	
    				
					int sectionPosition = 0, listPosition = 0;
					Item item = null;
					localVideoFileItemList=new ArrayList<Item>();
					for(String key:localVideoFileMap.keySet()) {
						item = new Item(1, key);
						item.sectionPosition = sectionPosition;
						item.listPosition = listPosition++;
						item.data = localVideoFileMap.get(key);
						
						localVideoFileItemList.add(item);
						sectionPosition++;
					}

					removeMessages(MSG_DOWNLOAD_THUMB);
					downThumbFirst = true;
					sendEmptyMessage(MSG_DOWNLOAD_THUMB);

					switch (curViewID) {
						case VIDEO_LOCAL: {
							if (localVideoView != null) {
								localVideoView.refreshView();
							}
							
							break;
						}
							
						case VIDEO_EDIT: {
							if (editVideoView != null) {
								editVideoView.refreshView();
							}
							break;
						}
					}
					
					break;
				}
				
			}
		}
	};
	
	/**
	 * Cursor into the current page's list; reset when the page changes or a pass restarts.
	 */
	private int thumbIndex = 0;

	private boolean downThumbFirst = true;
	/**
	 * Public switch that other code sets to halt the pass.
	 */
	public boolean stopDownThumb = false;
	
	/**
	 * These wrappers check mHandler for null before they use it.
	 */
	public void removeMessages(int what) {
		if (mHandler != null) {
			mHandler.removeMessages(what);
		}		
	}
	
	public void sendEmptyMessage(int what) {
		if (mHandler != null) {
			mHandler.sendEmptyMessage(what);
		}		
	}
	
	public void sendEmptyMessageDelayed(int what, long time) {
		if (mHandler != null) {
			mHandler.sendEmptyMessageDelayed(what, time);
		}		
	}
	
	// 删除多选文件
	public void deleteSelectFiles() {
		// Deletion is handled by the current page's view.
		switch (curViewID) {
			case VIDEO_LOCAL: {
				if (localVideoView != null) {
					localVideoView.deleteSelectFiles();
				}		
				break;
			}				
			
			case VIDEO_EDIT: {
				if (editVideoView != null) {
					editVideoView.deleteSelectFiles();
				}
				break;
			}
		}		
	}
	
	// 合并多选文件
	public void mergeSelectFiles() {
		// Merging is handled by the current page's view.
		switch (curViewID) {
			case VIDEO_LOCAL: {
				if (localVideoView != null) {
					localVideoView.doMerge();
				}		
				break;
			}				
			
			case VIDEO_EDIT: {
				if (editVideoView != null) {
					editVideoView.doMerge();
				}
				break;
			}
		}		
	}
	
	/**
	 * Reloads the current album at once; mergeRefreshDelay does the same after the given
	 * milliseconds.
	 */
	public void mergeRefresh() {
		sendEmptyMessage(1010);
	}
	
	public void mergeRefreshDelay(long time) {
		sendEmptyMessageDelayed(1010, time);
	}
}
