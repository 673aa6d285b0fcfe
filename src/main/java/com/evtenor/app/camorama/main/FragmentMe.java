/*
 * Shows the signed-in user's page inside one RelativeLayout by switching between a login view and
 * a picture list: the wanted child is added and every other child is set to GONE. onCreate caches
 * the hosting MainActivity, and onCreateView reads it to pick a view, so onCreate must run first.
 * When PersonActivity, opened with request code 10011, returns result 9999, the user is reloaded
 * from the application object and the picture list is rebuilt. A full-screen popup hosts the
 * delete-file view, and deleteFile and refreshPictureListView forward to the current picture list
 * when one exists.
 */
package com.evtenor.app.camorama.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.login.LoginView;
import com.evtenor.app.camorama.settings.PersonActivity;
import com.evtenor.app.camorama.wipetcloud.DeleteFilePopView;
import com.evtenor.app.camorama.wipetcloud.PictureInfo;
import com.evtenor.app.camorama.wipetcloud.PictureListView;

public class FragmentMe extends Fragment {
	
    /**
     * Holds the instance returned by getInstance; it is created on the first call and kept in this
     * static field so later calls get the same object.
     */
    private static FragmentMe newFragment;
	
    /**
     * The main parent Activity
     */
    public MainActivity mainActivity;
    
    private Context mContext;
    /**
     * The delete-file popup last shown; each showDeleteFilePopUpWindow call replaces it, and
     * dismissPopUpWindow closes it.
     */
    private PopupWindow popupWindow;

    //其余view
    RelativeLayout layoutpage;
    /**
     * The LoginView most recently added to layoutpage; goToLoginView makes a new one on every
     * call.
     */
    LoginView loginView;
    /**
     * The picture list in layoutpage. goToMineView reuses it, goToMineViewInit replaces it, and
     * deleteFile and refreshPictureListView act on it.
     */
    PictureListView pictureListView;
    
    //layoutpage中当前显示的view标识
    final int PICTURELISTVIEW = 10004;
    /**
     * Values the two view-switching methods write to contentViewID to record which child is on
     * top.
     */
    final int LOGINVIEW = 10005;
    
    private int contentViewID;
	
    public FragmentMe() {
    	
    }

    /**
     * Static method which is used to get the only instance of FragmentMe
     */
    public static FragmentMe getInstance() {
        if(newFragment == null) {
        	newFragment = new FragmentMe();
        }
        return newFragment;
    }
    
    private SharedPreferences mPreference;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the page at once: signed-out users get the login view, everyone else gets a new
        // picture list.
        View view = inflater.inflate(R.layout.frag_menu_me, container, false);
        layoutpage = (RelativeLayout) view.findViewById(R.id.newhome_pageview);
        
        // A null user, or a user with a null id, counts as signed out.
        if(mainActivity.curUserInfo == null || mainActivity.curUserInfo.id == null){
        	goToLoginView();
        }else{
        	layoutpage.setVisibility(View.VISIBLE);
        	goToMineViewInit();
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stores the activity's base context, not the activity itself.
        mContext = getActivity().getBaseContext();
        // The cast requires the host to be MainActivity; onCreateView and every navigation method
        // dereference this field.
        mainActivity = (MainActivity) getActivity();
        
    }
    
    public void ShowLogin(){
     	goToLoginView();
     }
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only the PersonActivity request from goToPersonActivity with result code 9999 triggers a
    	// refresh; any other result leaves the page unchanged.
    	if(requestCode == 10011 && resultCode == 9999){
    		layoutpage.setVisibility(View.VISIBLE);
    		// Reloads the user so that the null-id check in goToMineViewInit sees the updated
    		// state.
    		mainActivity.curUserInfo = ((ApplicaionEx)mainActivity.getApplication()).getUser_2();
    		 goToMineViewInit();
    	}
    }
    
    /**
     * Shows the picture list without rebuilding it when one is already a child, so its loaded
     * content is kept; otherwise it adds a new one.
     */
    public void goToMineView(){
    	 if(mainActivity.curUserInfo == null || mainActivity.curUserInfo.id == null){
    		 ShowLogin();
    	 }else{
    		 // filterEnable stays true only when no PictureListView child exists; the scan stops
    		 // at the first one found.
    		 boolean filterEnable = true;
    		 int childCount = layoutpage.getChildCount();
    		 for (int i = 0; i < childCount; i++) {
    			 View view = layoutpage.getChildAt(i);
    			 if (view instanceof PictureListView)
    			 {
    				 filterEnable = false;
    				 break;
    			 }
    		 }
    		 
    		 if(filterEnable){
    			 pictureListView = new PictureListView(mainActivity, this);
    			 layoutpage.addView(pictureListView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
    		 }else{
    			 // bringToFront moves the list to the end of the child order, so it is drawn above
    			 // its hidden siblings.
    			 pictureListView.bringToFront();
    			 pictureListView.setVisibility(View.VISIBLE);
    		 }
    		
    		// The count is read again because a view may have just been added.
    		int nCount = layoutpage.getChildCount();
  			 for (int i = 0; i < nCount; i++) {
  				View view = layoutpage.getChildAt(i);
  				if(!(view instanceof PictureListView)){
  					layoutpage.getChildAt(i).setVisibility(View.GONE);
    			 }
  			 }
    		
    		 contentViewID = PICTURELISTVIEW;
    		 // Unlike goToMineViewInit, this path sets the title through changeTitle with a fixed
    		 // tag.
    		 mainActivity.changeTitle("FragmentMe");
    	 }
     }
    
    /**
     * Always installs a fresh LoginView: an existing one is removed, a new one is added, and all
     * other children are hidden.
     */
    private void goToLoginView(){
    	
    	int nCount = layoutpage.getChildCount();
     	for (int i = 0; i < nCount; i++) {
     		View view = layoutpage.getChildAt(i);
     		if(view instanceof LoginView){
     			// removeViewAt shifts later children down, so the loop stops right after removing
     			// a view.
     			layoutpage.removeViewAt(i);
     			break;
     		}
		 }
    	
    	 loginView = new LoginView(mainActivity,FragmentMe.this);
		 layoutpage.addView(loginView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		 
    	int childCount = layoutpage.getChildCount();
    	 for (int i = 0; i < childCount; i++) {
    		View view = layoutpage.getChildAt(i);
			if(!(view instanceof LoginView)){
				layoutpage.getChildAt(i).setVisibility(View.GONE);
			}
		 }
    	 contentViewID = LOGINVIEW;
    	// getString needs the fragment to be attached to an activity.
    	mainActivity.title.setTitleName(getString(R.string.menu_me)); 
        mainActivity.title.setSettingShow();
    }
    
    /**
     * Rebuilds the picture list from scratch. It runs on first creation and after a successful
     * return from PersonActivity.
     */
    private void goToMineViewInit(){
    	 if(mainActivity.curUserInfo == null || mainActivity.curUserInfo.id == null){
    		 ShowLogin();
    	 }else{
    		 // replace any existing picture list with a fresh one
    		 int childCount = layoutpage.getChildCount();
    		 for (int i = 0; i < childCount; i++) {
    			 View view = layoutpage.getChildAt(i);
    			 if (view instanceof PictureListView)
    			 {
    				 layoutpage.removeViewAt(i);
    				 break;
    			 }
    		 }
    		 pictureListView = new PictureListView(mainActivity, this);
    		 layoutpage.addView(pictureListView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
    		 int nCount = layoutpage.getChildCount();
  			 for (int i = 0; i < nCount; i++) {
  				View view = layoutpage.getChildAt(i);
  				if(!(view instanceof PictureListView)){
  					layoutpage.getChildAt(i).setVisibility(View.GONE);
    			 }
  			 }
    		 contentViewID = PICTURELISTVIEW;
    		 mainActivity.title.setTitleName(mainActivity.getResources().getString(R.string.menu_me)); 
    		 mainActivity.title.setSettingShow();
    	 }
    }
    
    public void goToPersonActivity() {

		Intent intent = new Intent();
		
		intent.setClass(mainActivity, PersonActivity.class);
		// The activity is started through the fragment so that this fragment's onActivityResult
		// receives the result under request code 10011.
		startActivityForResult(intent, 10011);
	}
    
    public void dismissPopUpWindow(){
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}
    
    /**
     * Shows a full-screen, focusable popup holding a DeleteFilePopView for info; the Back key and
     * any touch on its content view dismiss it.
     */
    public void showDeleteFilePopUpWindow(PictureInfo info){
		View newView = new DeleteFilePopView(mainActivity,FragmentMe.this, info);
		
		// The content view must be focusable in touch mode to get key events, and that is how the
		// Back key reaches the listener below.
		newView.setFocusable(true);
		newView.setFocusableInTouchMode(true);
		
		newView.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					dismissPopUpWindow();
					return true;

				default:
					break;
				}
				
				return false;
			}
		});
		
		popupWindow = new PopupWindow(newView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,true);
		popupWindow.setFocusable(true);
		// A non-null background lets the PopupWindow react to outside touches on older Android
		// versions.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Any touch delivered to the content view closes the popup and is consumed.
		popupWindow.getContentView().setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dismissPopUpWindow();
				return true;
			}
		});
		try {
			// The popup is anchored on the first child of the activity's content frame; if showing
			// it throws, the exception is swallowed and no popup appears.
			View rootView = ((ViewGroup) mainActivity.findViewById(android.R.id.content)).getChildAt(0);
			popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
		} catch (Exception e) {
		}

	}
    
	public void deleteFile(PictureInfo info){
		if (pictureListView != null) {
			// Passes on only info's resource_id; does nothing while no picture list has been
			// created.
			pictureListView.deleteFile(info.resource_id);
		}
	}
    
    public void refreshPictureListView(){
		if (pictureListView != null) {
			pictureListView.refresh();
		}
	}
}
