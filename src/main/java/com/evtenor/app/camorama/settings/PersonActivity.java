/*
 * Shows the logged-in user's avatar, nickname, gender and panoramic logo, and lets each be changed
 * or the user log out. Avatar and logo changes run as a chain of activity results: a gallery pick
 * or camera shot comes back to onActivityResult, is sent to a crop activity, and the cropped file
 * is uploaded by a background task. That task calls back do_avatar_result or do_diy_logo_result.
 * current_index records which image is being edited, so the crop step picks the matching size,
 * output file and request code. The three pop-ups share one popupWindow field. Successful avatar,
 * nickname or logout changes set result 9999 for the caller.
 */
package com.evtenor.app.camorama.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.PictureHelper;
import com.evtenor.app.camorama.general.TextViewEx;
import com.evtenor.app.camorama.general.Title;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.localtask.http.WipetCloudLogoutTask;
import com.evtenor.app.camorama.localtask.http.WipetCloudUploadAvatarTask;
import com.evtenor.app.camorama.localtask.http.WipetCloudUploadDiyLogoTask;
import com.evtenor.app.camorama.localtask.http.WipetCloudUploadSexTask;
import com.evtenor.app.camorama.main.ApplicaionEx;
import com.evtenor.app.camorama.provider.MyFileProvider;
import com.evtenor.app.camorama.wipetcloud.ChangeSexPopView;
import com.evtenor.app.camorama.wipetcloud.PanoramicLogoPopView;
import com.evtenor.app.camorama.wipetcloud.UploadPicPopView;
import com.evtenor.app.camorama.wipetcloud.UserInfo;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class PersonActivity extends BaseActivity {

    //用户设置
    private RelativeLayout btn_editPersonal;
    private RelativeLayout btn_personalName;
    private RelativeLayout btn_editSex;
    private RelativeLayout btn_panoramic_logo;
    /**
     * Kept as a field so do_avatar_result can reload the image after an upload.
     */
    ImageView img_Avater;
    private TextViewEx btn_logout;
    ImageView img_panoramic_logo;

    /**
     * Both labels are written by initView; sexTextView is also rewritten by do_sex_result.
     */
    TextView nameTextView;
    TextView sexTextView;

    //修改头像
    public static final int INDEX_AVATER_LOCAL = 1001;
    /**
     * These codes are both current_index values and request codes. Gallery and camera requests are
     * started with current_index itself, so onActivityResult can switch on them directly.
     */
    public static final int INDEX_AVATER_TAKE_PHOTO = 1002;
    public static final int INDEX_AVATER_CUT = 1003;

    //设置个人名片
    public static final int INDEX_DIY_LOGO_LOCAL = 1004;
    public static final int INDEX_DIY_LOGO_TAKE_PHOTO = 1005;
    public static final int INDEX_DIY_LOGO_CUT = 1006;

    /**
     * Starts at -1, so doCutPhoto starts nothing until doChooseLocal, doTakePhoto, doDiyLogoLocal
     * or doTakePhotoDiyLogo sets it.
     */
    private int current_index = -1;
    /**
     * Holds the value sent by chooseSex until do_sex_result copies it into curuser; it is reset to
     * 0 afterwards.
     */
    private int gender;
    public final String TAG = getClass().toString();
    private Title mTitle ;

    //用户信息
    public UserInfo curuser;
    public UserInfo curUserInfo;
    SharedPreferences paramSharedPreferences;
    /**
     * Only the most recent pop-up is tracked. Each show method replaces this reference, and
     * dismissPopUpWindow closes whichever was shown last.
     */
    private PopupWindow popupWindow;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.person);
        Utils.setColor(this,R.color.red);
        // This stays the result unless an avatar upload, a nickname change or a logout succeeds.
        setResult(RESULT_CANCELED);
        initTitle();
        initView();
    }
    private void initTitle() {
        mTitle = (Title)findViewById(R.id.title);
        mTitle.setTitleName(getResources().getString(R.string.change_name));

        mTitle.setBackOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    /**
     * Also called again when the nickname screen returns 9999, so it re-reads the user from the
     * application and rebinds every listener and label.
     */
    private void  initView()
    {
        curuser = ((ApplicaionEx) getApplication()).getUser_2();
        //////////human setting/////////////////////////////////////////////////////////////////////////////////////////

        nameTextView= ((TextView)findViewById(R.id.setting_personal_name_text));
        sexTextView= ((TextView)findViewById(R.id.setting_sex_text));
        btn_editPersonal = (RelativeLayout)findViewById(R.id.btn_edit_personal);
        btn_editPersonal.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showUploadPicPopupWindow();
            }
        });
        btn_personalName= (RelativeLayout)findViewById(R.id.btn_personal_homepage	);
        btn_personalName.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goToNickNameActivity();
            }
        });
        btn_editSex= (RelativeLayout)findViewById(R.id.btn_edit_sex);

        btn_editSex.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showChooseSexPopUpWindow();
            }
        });
        btn_panoramic_logo = (RelativeLayout)findViewById(R.id.btn_panoramic_logo);
        btn_panoramic_logo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showChoosePanoramicLogoPopupWindow();
            }
        });
        btn_logout = (TextViewEx)findViewById(R.id.btn_logout);
        btn_logout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                logout();
            }
        });
        img_Avater=(ImageView)findViewById(R.id.avater_img);

        // The stored string is URL-decoded before it goes to the image loader. A null or empty
        // value leaves the image view untouched; the same applies to the panoramic logo below.
        if(curuser.avatar != null && !curuser.avatar.equals("")){
            try {
                ((ApplicaionEx)getApplication()).getImageResizer().loadImage(URLDecoder.decode(curuser.avatar,"UTF-8"), img_Avater, R.drawable.defaultuserlogo);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        img_panoramic_logo=(ImageView)findViewById(R.id.img_panoramic_logo);
        if(curuser.panoramic_logo != null && !curuser.panoramic_logo.equals("")){
            try {
                ((ApplicaionEx)getApplication()).getImageResizer().loadImage(URLDecoder.decode(curuser.panoramic_logo,"UTF-8"), img_panoramic_logo, R.mipmap.default_panoramic);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        if(curuser.user_nickname != null)
        {
            nameTextView.setText(curuser.user_nickname);
        }
        // Gender "1" shows male and "2" shows female; null or any other value, for example "0",
        // shows the unselected text. do_sex_result repeats this mapping.
        if(curuser.gender != null && curuser.gender.equals("1"))
        {
            sexTextView.setText(getResources().getString(R.string.male));
        }
        else if(curuser.gender != null && curuser.gender.equals("2"))
        {
            sexTextView.setText(getResources().getString(R.string.female));
        }
        else
        {
            sexTextView.setText(getResources().getString(R.string.unselect));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 10011 is the nickname screen, which returns 9999 only after a successful change.
        // This screen then passes 9999 on and rebuilds its views from the updated user.
        if (requestCode == 10011 && resultCode == 9999) {
            setResult(9999);
            initView();
        } else {
            switch (requestCode) {
                case INDEX_AVATER_LOCAL:// 相册
                    if (data != null) {
                        // data is null when the picker is cancelled. The picked content Uri is
                        // turned into a file path, then wrapped in this app's provider Uri for the
                        // cropper; a Uri with no file path is not cropped.
                        String path = PictureHelper.getPath(this, data.getData());
                        if (path != null)
                            doCutPhoto(MyFileProvider.getMyUri(this,new File(path)));
                    }
                    break;
                // A capture result carries no image data. The shot is read back from the fixed
                // file that getPhotoFromCamera told the camera to write.
                case INDEX_AVATER_TAKE_PHOTO:// 拍照
                    if (resultCode == RESULT_OK)
                        doCutPhoto(MyFileProvider.getMyUri(this,new File(Constants.PATH_AVATER_CAMERA_SAVE)));
                    break;
                // The crop activity wrote Constants.PATH_AVATER, which is the file doUploadPhoto
                // uploads.
                case INDEX_AVATER_CUT:// 裁剪
                    if (resultCode == RESULT_OK)
                        doUploadPhoto();
                    break;

                // Handled the same way as the avatar pick. doCutPhoto sends it to the logo crop
                // because current_index was set to a logo value.
                case INDEX_DIY_LOGO_LOCAL:// 相册
                    if (data != null) {
                        String path = PictureHelper.getPath(this, data.getData());
                        if (path != null)
                            doCutPhoto(MyFileProvider.getMyUri(this,new File(path)));
                    }
                    break;
                case INDEX_DIY_LOGO_TAKE_PHOTO:// 拍照
                    if (resultCode == RESULT_OK)
                        doCutPhoto(MyFileProvider.getMyUri(this,new File(Constants.PATH_DIY_LOGO_CAMERA_SAVE)));
                    break;
                // false means the cropped file is uploaded rather than the default logo.
                case INDEX_DIY_LOGO_CUT:// 裁剪
                    if (resultCode == RESULT_OK)
                        doUploadDiyLogo(false);
                    break;
            }
        }

    }

    /**
     * The task gets this activity, the IMEI, the user id and the cropped file path. Its callback
     * do_avatar_result closes the dialog shown here.
     */
    protected void doUploadPhoto() {
        new WipetCloudUploadAvatarTask().execute(this, Utils.getIMEI(),
                curuser.id, Constants.PATH_AVATER);
        showProgressDialog(false);
    }

    /**
     * isDefault is true only when called from doDefaultDiyLogo, where no image was picked; the
     * cropped-file path is passed either way.
     */
    protected void doUploadDiyLogo(boolean isDefault) {
        new WipetCloudUploadDiyLogoTask().execute(this, Utils.getIMEI(),
                curuser.id, Constants.PATH_DIY_LOGO, isDefault);
        showProgressDialog(false);
    }

    /**
     * Both branches request a square JPEG crop. The avatar crop is 500x500, written to
     * PATH_AVATER, under INDEX_AVATER_CUT. The logo crop is 1000x1000, written to PATH_DIY_LOGO,
     * under INDEX_DIY_LOGO_CUT. A null uri or a current_index outside these four values starts
     * nothing.
     */
    private void doCutPhoto(Uri uri) {
        if (uri == null)
            return;
        if (current_index == INDEX_AVATER_LOCAL
                || current_index == INDEX_AVATER_TAKE_PHOTO) {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("aspectX", 1);// 裁剪框比例
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 500);// 输出图片大小
            intent.putExtra("outputY", 500);

            // The read and write grants let the crop activity open the Uri built by
            // MyFileProvider.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(new File(Constants.PATH_AVATER)));
            intent.putExtra("outputFormat",
                    Bitmap.CompressFormat.JPEG.toString());
            startActivityForResult(intent, INDEX_AVATER_CUT);
        }
        if (current_index == INDEX_DIY_LOGO_LOCAL
                || current_index == INDEX_DIY_LOGO_TAKE_PHOTO) {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("aspectX", 1);// 裁剪框比例
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 1000);// 输出图片大小
            intent.putExtra("outputY", 1000);

            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(new File(Constants.PATH_DIY_LOGO)));
            intent.putExtra("outputFormat",
                    Bitmap.CompressFormat.JPEG.toString());
            startActivityForResult(intent, INDEX_DIY_LOGO_CUT);
        }

    }

    /**
     * Does nothing when there is no user or user id. Otherwise the task reports to
     * do_logout_result, which closes the dialog.
     */
    public void logout() {
        if (curuser != null && curuser.id != null) {
            showProgressDialog(false);
            new WipetCloudLogoutTask().execute(PersonActivity.this, Utils.getIMEI(), curuser.id);
        }
    }

    public void do_logout_result(boolean result) {
        closeProgressDialog();
        if (result) {
            Toast.makeText(this, R.string.logout_ok, Toast.LENGTH_LONG).show();
            // The saved cloud name and password are set to empty before the application logs out;
            // commit writes them synchronously.
            SharedPreferences.Editor localEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            localEditor.putString("cloud_name", "");
            localEditor.putString("cloud_pwd", "");
            localEditor.commit();
            ((ApplicaionEx) getApplication()).logOut();
            setResult(9999);
            this.finish();
        } else {
            Toast.makeText(this, R.string.logout_error, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * With no pop-up or one already closed this does nothing, so every pop-up action can call it
     * first without checking.
     */
    public void dismissPopUpWindow()
    {
        if (popupWindow != null && popupWindow.isShowing() )
        {
            popupWindow.dismiss();
        }
    }

    /**
     * Opens a full-screen avatar source pop-up that the back key or a stray touch closes.
     * doChooseLocal and doTakePhoto each dismiss it before starting their picker.
     */
    public void showUploadPicPopupWindow()
    {
        UploadPicPopView uploadPicPopView = new UploadPicPopView(this);
        // 设置按钮关键监听

        uploadPicPopView.setFocusable(true);
        uploadPicPopView.setFocusableInTouchMode(true);

        uploadPicPopView.setOnKeyListener(new View.OnKeyListener()
        {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                switch (keyCode)
                {
                    case KeyEvent.KEYCODE_BACK:
                        dismissPopUpWindow();
                        return true;
                }
                return false;
            }
        });
        popupWindow = new PopupWindow(uploadPicPopView,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                true);

        popupWindow.setFocusable(true);
        // On older platform versions, PopupWindow needs a background drawable before outside
        // touches and the back key can dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Only touches that no child view consumes reach this root listener. They close the pop-up
        // and are marked handled.
        popupWindow.getContentView().setOnTouchListener(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                dismissPopUpWindow();
                return true;
            }
        });
        try
        {
            // The pop-up is anchored to the first child of the content frame. Any exception from
            // showing it is caught, and the pop-up is then not shown.
            View parent = ((ViewGroup) this.findViewById(android.R.id.content))
                    .getChildAt(0);
            popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
        }
        catch (Exception ex)

        {
        }
    }

    /**
     * Same pop-up setup as the avatar chooser, holding the gender choices; chooseSex dismisses it.
     */
    public void showChooseSexPopUpWindow()
    {
        ChangeSexPopView chooseSexPopView = new ChangeSexPopView(this);
        // 设置按钮关键监听

        chooseSexPopView.setFocusable(true);
        chooseSexPopView.setFocusableInTouchMode(true);

        chooseSexPopView.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                switch (keyCode)
                {
                    case KeyEvent.KEYCODE_BACK:
                        dismissPopUpWindow();
                        return true;
                }
                return false;
            }
        });
        popupWindow = new PopupWindow(chooseSexPopView,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                true);

        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.getContentView().setOnTouchListener(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                dismissPopUpWindow();
                return true;
            }
        });
        try
        {
            View parent = ((ViewGroup) this.findViewById(android.R.id.content))
                    .getChildAt(0);

            popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
        }
        catch (Exception ex)

        {
        }
    }

    /**
     * Same pop-up setup again for the panoramic logo. doDiyLogoLocal, doTakePhotoDiyLogo and
     * doDefaultDiyLogo each dismiss it.
     */
    public void showChoosePanoramicLogoPopupWindow()
    {
        PanoramicLogoPopView popView = new PanoramicLogoPopView(this);
        // 设置按钮关键监听

        popView.setFocusable(true);
        popView.setFocusableInTouchMode(true);

        popView.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                switch (keyCode)
                {
                    case KeyEvent.KEYCODE_BACK:
                        dismissPopUpWindow();
                        return true;
                }
                return false;
            }
        });
        popupWindow = new PopupWindow(popView,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                true);

        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.getContentView().setOnTouchListener(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                dismissPopUpWindow();
                return true;
            }
        });
        try
        {
            View parent = ((ViewGroup) this.findViewById(android.R.id.content))
                    .getChildAt(0);

            popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
        }
        catch (Exception ex)

        {
        }
    }

    /**
     * Success needs a true result, a non-null tips and tips[1] equal to "0". tips[2] is then the
     * new avatar string. An empty avatar updates nothing and shows no error. Success stores the
     * user and sets 9999.
     */
    public void do_avatar_result(boolean result, String[] tips) {
        closeProgressDialog();
        if (result && tips != null&&tips[1].equals("0")) {
            String avatar = tips[2];
            if (avatar != null && !"".equals(avatar)) {
                curuser.avatar = avatar;
                ((ApplicaionEx) getApplication()).setUser(curuser);

                setResult(9999);
                try {
                    ((ApplicaionEx)getApplication()).getImageResizer().loadImage(URLDecoder.decode(curuser.avatar,"UTF-8"), img_Avater, R.drawable.defaultuserlogo);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Toast.makeText(this, R.string.share_upload_tpicture_fail,
                    Toast.LENGTH_LONG).show();
        }
        // Runs on success and failure, so the next pick starts without leftover crop or camera
        // files.
        clearImage();
    }

    /**
     * Deletes the avatar crop output and both camera capture files, each only if it exists as a
     * regular file.
     */
    private void clearImage() {
        File file = new File(Constants.PATH_AVATER);
        if (file != null && file.exists() && file.isFile()) {
            file.delete();
        }
        file = new File(Constants.PATH_AVATER_CAMERA_SAVE);
        if (file != null && file.exists() && file.isFile()) {
            file.delete();
        }
        file = new File(Constants.PATH_DIY_LOGO_CAMERA_SAVE);
        if (file != null && file.exists() && file.isFile()) {
            file.delete();
        }
    }

    /**
     * Uses the same success test as do_avatar_result, but here an empty logo string is still
     * stored; only null is skipped. The activity result is not changed.
     */
    public void do_diy_logo_result(boolean result, String[] tips) {
        closeProgressDialog();
        if (result && tips != null && tips[1].equals("0")) {
            String logo = tips[2];
            if (logo != null) {
                curuser.panoramic_logo = logo;
                ((ApplicaionEx) getApplication()).setUser(curuser);
                try {
                    ((ApplicaionEx)getApplication()).getImageResizer().loadImage(URLDecoder.decode(curuser.panoramic_logo,"UTF-8"), img_panoramic_logo, R.mipmap.default_panoramic);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Toast.makeText(this, R.string.share_upload_tpicture_fail,
                    Toast.LENGTH_LONG).show();
        }
        clearImage();
    }

    /**
     * The number is compared as text with the stored gender. For example, sex 2 with gender "2"
     * sends nothing, while sex 1 with a null gender uploads "1". The pop-up is closed either way.
     */
    public void chooseSex(int sex)
    {
        dismissPopUpWindow();
        if(!(sex+"").equals(curuser.gender))
        {
            gender = sex;
            new WipetCloudUploadSexTask().execute(PersonActivity.this, Utils.getIMEI(), sex+"");
            showProgressDialog(false);
        }

    }

    /**
     * Success needs tips[0] equal to "true" and tips[1] equal to "0". On failure no message
     * appears and the label keeps its old value.
     */
    public void do_sex_result(boolean result, String[] tips) {
        closeProgressDialog();
        if (result && tips != null && tips[0].equals("true") && tips[1].equals("0")) {

            // The pending int becomes the stored string, for example 2 becomes "2", and the label
            // is rebuilt from it.
            curuser.gender = gender+"";
            gender = 0;
            ((ApplicaionEx) getApplication()).setUser(curuser);
            if(curuser.gender != null && curuser.gender.equals("1"))
            {
                sexTextView.setText(getResources().getString(R.string.male));
            }
            else if(curuser.gender != null && curuser.gender.equals("2"))
            {
                sexTextView.setText(getResources().getString(R.string.female));
            }
            else
            {
                sexTextView.setText(getResources().getString(R.string.unselect));
            }

        }
    }
    /**
     * Each picker entry point dismisses the pop-up, deletes leftover files and sets current_index
     * before starting. The returned request code and the crop branch therefore match. Without an
     * SD card nothing is started.
     */
    public void doDiyLogoLocal() {
        dismissPopUpWindow();
        clearImage();
        current_index = INDEX_DIY_LOGO_LOCAL;
        if (Utils.hasSDCard())
        {
            getPhotoFromGallery();
        }
    }

    /**
     * Skips picking and cropping and uploads straight away with isDefault true.
     */
    public void doDefaultDiyLogo()
    {
        dismissPopUpWindow();
        clearImage();
        doUploadDiyLogo(true);
    }

    /**
     * The request code is current_index, so callers must set it first or the result matches no
     * case.
     */
    public void getPhotoFromGallery() {
        Intent intentFromGallery = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intentFromGallery.addCategory(Intent.CATEGORY_OPENABLE);
        intentFromGallery.setType("image/*");
        startActivityForResult(intentFromGallery, current_index);
    }

    public void doTakePhotoDiyLogo() {
        dismissPopUpWindow();
        clearImage();
        current_index = INDEX_DIY_LOGO_TAKE_PHOTO;
        if (Utils.hasSDCard()) {
            getPhotoFromCamera(Constants.PATH_DIY_LOGO_CAMERA_SAVE);
        }
    }

    /**
     * The camera writes to path through the provider Uri, and onActivityResult later reads the
     * same fixed path.
     */
    public void getPhotoFromCamera(String path) {
        Intent intentFromCapture = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,  MyFileProvider.getMyUri(PersonActivity.this,new File(path)));
        // setFlags replaces any earlier flags with the write grant the camera needs for that Uri.
        intentFromCapture.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intentFromCapture, current_index);
    }

    public void doTakePhoto() {
        dismissPopUpWindow();
        clearImage();
        current_index = INDEX_AVATER_TAKE_PHOTO;
        if (Utils.hasSDCard()) {
            getPhotoFromCamera(Constants.PATH_AVATER_CAMERA_SAVE);
        }
    }

    public void doChooseLocal()
    {
        dismissPopUpWindow();
        clearImage();
        current_index = INDEX_AVATER_LOCAL;
        if (Utils.hasSDCard()) {
            getPhotoFromGallery();
        }
    }

    /**
     * Request 10011 is the code onActivityResult checks for when this screen returns.
     */
    public void goToNickNameActivity()
    {
        Intent intent = new Intent();
        intent.setClass(PersonActivity.this,NickNameActivity.class);
        startActivityForResult(intent, 10011);
    }
}
