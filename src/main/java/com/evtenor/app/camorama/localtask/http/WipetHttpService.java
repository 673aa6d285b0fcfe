/*
 * Wraps the app's server calls, each following one pattern: build a plain query string,
 * DES-encrypt it with a caller-supplied key (usually the `time` argument), URL-encode the
 * ciphertext as `p2`, and pair it with the caller's id as `p1`. The request goes out through the
 * shared `WipetHttpConnection`, as a GET or as a multipart POST. `entityString` then turns the
 * reply into text, and the first object of a JSON array is mapped into an entity or a String
 * array. Parsing and mapping errors are swallowed and give null, while request and encoding errors
 * are thrown to the caller. Status-style calls return arrays whose slots start as empty strings
 * and are overwritten with the reply's `success`, `status` and `message` values.
 */
package com.evtenor.app.camorama.localtask.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.evtenor.app.camorama.entity.RecommendInfoList;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.DESCoderUtils;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.wipetcloud.CommentInfoList;
import com.evtenor.app.camorama.wipetcloud.PictureInfoList;
import com.evtenor.app.camorama.wipetcloud.PictureInfoRefreshList;
import com.evtenor.app.camorama.wipetcloud.RecommendTypeList;
import com.evtenor.app.camorama.wipetcloud.UserInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WipetHttpService {

    /**
     * Every request in this class goes through this connection. It is set once, by whichever
     * constructor is used.
     */
    protected WipetHttpConnection connection;

    /**
     * Takes the process-wide instance from `WipetHttpConnection.getInstance()`, so all services
     * built this way share one connection object.
     */
    public WipetHttpService(Context context) {
        this.connection = WipetHttpConnection.getInstance();
    }

    /**
     * Uses the given connection as is, without touching the shared instance.
     */
    public WipetHttpService(WipetHttpConnection connection) {
        this.connection = connection;
    }

    /**
     * Logs in against `HTTP_SERVER` rather than the data servers. The credentials go out as plain
     * multipart fields, with no DES step.
     */
    public User UserLogin(String username,String password)  throws Exception, ParseException, IOException, JSONException {

        String url = Constants.HTTP_SERVER+"/ifs/loginIFS.php";

        HttpResponse response = null;
        MultipartEntity reqEntity = null;

        reqEntity = new MultipartEntity();
        reqEntity.addPart("log", new StringBody(username));
        reqEntity.addPart("pwd", new StringBody(password));

        response = connection.httpPost(url, reqEntity);
        // This reply is parsed as one JSON object, not as an array like the other endpoints. Any
        // failure while parsing or hydrating falls to the empty catch and returns null.
        String actual = entityString(response);
        JSONObject json = null;

        try{
            json = new JSONObject(actual);
            User mUser = new User();
            mUser.hydrateFromJson(json);

            return mUser;
        }catch (Exception e){
        }
        return null;
    }

    /**
     * Fetches a token for `unionId` and returns two strings. Slot 0 holds the token exactly as
     * received. Slot 1 holds the first comma-separated field of its decrypted form.
     */
    public String[] getTokenInfo(String unionId) throws Exception, ParseException, IOException {
        String url = Constants.HTTP_DATA_SERVER+"index.php?a=get&m=GetToken&p1="+unionId;

        HttpResponse response = null;
        response = connection.httpDownLoadGet(url);
        String actual = entityString(response);
        JSONObject json = null;

        try{
            JSONArray jsonArray =  new JSONArray(actual);
            json = jsonArray.getJSONObject(0);
            String tokenSrc = json.getString("token");
            // The token arrives URL-encoded, so it is URL-decoded first and only then DES-decoded
            // with the fixed key literal. Reversing the order would hand escaped text to the
            // cipher.
            String tokenInfo = DESCoderUtils.desDecode(URLDecoder.decode(tokenSrc,"UTF-8"), "123456789012345678901234");
            String[] infos = tokenInfo.split(",");

            String[] responseInfos = new String[2];
            responseInfos[0] = tokenSrc;
            // `split` always yields at least one element, so `infos[0]` exists even when the
            // decrypted text has no comma. For example, decrypted "abc,7" gives slot 1 = "abc",
            // and "abc" alone also gives "abc".
            responseInfos[1] = infos[0];

            return responseInfos;
        }catch (Exception e){
        }
        return null;
    }

    //安装信息上报
    public String[] uploadInstallInfo(String unionId,String key,String time,String version,String imei,String ver) throws Exception {
        String srcData = "uuid=" + imei + "&hver="+ver+"&sver="+version+"&time=" + time + "&type=1";
        String desData = DESCoderUtils.desEncode(srcData, key);
        // The ciphertext is URL-encoded so that any reserved characters in it survive as a single
        // query value.
        String rePwd = URLEncoder.encode(desData, "UTF-8");

        String url = Constants.HTTP_DATA_SERVER+"index.php?m=AppIFS&a=index&p1="+unionId+"&p2="+rePwd;

        HttpResponse response = null;
        response = connection.httpDownLoadGet(url);
        String actual = entityString(response);
        JSONObject json = null;

        try{
            JSONArray jsonArray =  new JSONArray(actual);
            json = jsonArray.getJSONObject(0);

            /*
              * "success":true,"start_time":1.15696353564E+9
              */
            String[] result = new String[]{"", "", ""};
            // Only slots 0 and 1 are filled (`success` and `start_time`), so slot 2 always stays
            // "".
            result[0] = JSONUtil.optString(json, "success");
            result[1] = JSONUtil.optString(json, "start_time");
            return result;
        }catch (Exception e){
        }
        return null;
    }

    //用户定制使用因子上报
    //参数：    string $uuid                用户唯一表示
    //          int $av                        app版本
    //          int $st                        开始使用时间
    //          int $at                        本次消耗时间
    //          char(4) $ot                本次使用打开了什么功能
    //          char(20)$on                功能英文简称
    //          char(4)    $sto        从哪儿跳转的
    //          char(20)    $ston        跳转功能英文简称
    public String[] statAppUseinfoInfo(String unionId,String key,String time,String version,String imei,String ot,String on,String sto,String ston) throws Exception {
        // Field values are joined without escaping inside the plaintext. The consumed-time field
        // `at` is always sent as 1, whatever the caller measured.
        String srcData = "uuid=" + imei + "&av="+ version +"&st="+ time +"&at=1&ot="+ot+"&on="+on+"&sto="+sto+"&ston="+ston;
        String desData = DESCoderUtils.desEncode(srcData, key);
        String rePwd = URLEncoder.encode(desData, "UTF-8");

        // This goes to module `IFS`, whereas the install report goes to `AppIFS`. Both use the
        // same `p1`/`p2` layout.
        String url = Constants.HTTP_DATA_SERVER+"index.php?m=IFS&a=index&p1="+unionId+"&p2="+rePwd;

        HttpResponse response = null;
        response = connection.httpDownLoadGet(url);
        String actual = entityString(response);
        JSONObject json = null;

        try{
            JSONArray jsonArray =  new JSONArray(actual);
            json = jsonArray.getJSONObject(0);
            String[] result = new String[]{"", "", ""};
            // Slot 1 carries the reply's `stime`, and slot 2 stays "".
            result[0] = JSONUtil.optString(json, "success");
            result[1] = JSONUtil.optString(json, "stime");
            return result;
        }catch (Exception e){
        }
        return null;
    }

    //利用帐号密码登录
    public UserInfo wipetcloudLogin(String unionId,String time,String phone,String pwd) throws Exception {
        // From here on, the `time` argument serves as the DES key for the payload. The server must
        // decrypt with the same value, so callers have to pass a `time` that matches its
        // expectation.
        String srcData = "ul=" + phone + "&pwd="+pwd;
        String desData = DESCoderUtils.desEncode(srcData, time);
        String rePwd = URLEncoder.encode(desData, "UTF-8");

        String url = Constants.HTTP_DATA_IFS_SERVER+"ifs.php?a=index&m=Login&p1="+unionId+"&p2="+rePwd;

        HttpResponse response = null;
        response = connection.httpDownLoadGet(url);
        String actual = entityString(response);
        JSONObject json = null;

        try{
            JSONArray jsonArray =  new JSONArray(actual);
            json = jsonArray.getJSONObject(0);
            UserInfo mUserInfo = new UserInfo();
            // The whole first array element is handed to `UserInfo.hydrateFromJson`. A reply that
            // is not a JSON array, or is an empty array, ends in the catch and returns null.
            mUserInfo.hydrateFromJson(json);

            return mUserInfo;
        }catch (Exception e){
        }
        return null;
    }
    //利用UnionId登录
    public UserInfo wipetcGrantloudLogin(String unionId,String time,String uniondi,String openid,String identity,
                                         String nickname,String sex,String email,String mobile,String age) throws Exception {
        // The third-party profile fields are packed into one plaintext. The `uniondi` argument
        // fills the `unionid` field, while `unionId` travels separately as `p1`. A null argument
        // is concatenated as the text "null".
        String srcData = "unionid="+uniondi+"&openid="+openid+"&type="+identity+"&nickname="+nickname
                +"&gender=" + sex + "&email="+email + "&mobile=" + mobile + "&age=" + age;
        String desData = DESCoderUtils.desEncode(srcData, time);
        String rePwd = URLEncoder.encode(desData, "UTF-8");

        String url = Constants.HTTP_DATA_IFS_SERVER+"ifs.php?a=grant&m=Login&p1="+unionId+"&p2="+rePwd;

        HttpResponse response = null;
        response = connection.httpDownLoadGet(url);
        String actual = entityString(response);
        JSONObject json = null;

        try{
            JSONArray jsonArray =  new JSONArray(actual);
            json = jsonArray.getJSONObject(0);
            UserInfo mUserInfo = new UserInfo();
            mUserInfo.hydrateFromJson(json);

            return mUserInfo;
        }catch (Exception e){
        }
        return null;


    }
    //图片和视频列表（不包含推荐内容，首页）
    //参数：    string $unionid            用户唯一表示
    //          int $pg                        页面
    //          int $pn                        每页条数
    //          int $ts                        请求时间戳
    public PictureInfoList wipetcloudPictureList(String unionId,String time,int page,String sign) throws Exception {

        // The page size is fixed at 10 per request, and `sign` is sent as the `ts` field. For
        // example, page 2 with sign "1500" encrypts "pg=2&pn=10&ts=1500".
        String srcData = "pg=" + page + "&pn=10&ts="+sign;
        String desData = DESCoderUtils.desEncode(srcData, time);
        String p2 = URLEncoder.encode(desData, "UTF-8");

        String url = Constants.HTTP_DATA_IFS_SERVER+"ifs.php?a=getList2&m=List&p1="+unionId+"&p2="+p2;

        HttpResponse response = null;
        response = connection.httpDownLoadGet(url);
        String actual = entityString(response);
        JSONObject json = null;

        try{
            JSONArray jsonArray =  new JSONArray(actual);
            json = jsonArray.getJSONObject(0);
            PictureInfoList mPictureInfoList = new PictureInfoList();
            mPictureInfoList.hydrateFromJson(json);

            return mPictureInfoList;
        }catch (Exception e){
        }
        return null;
    }

    //评论列表
    //参数：    string $unionid            用户唯一表示
    //          int $fid                      图片唯一id
    //          int $pg                        页面
    //          int $pn                        每页条数
    //          int $ts                        请求时间戳
    public CommentInfoList wipetcloudCommentList(String unionId,String time,String recycleId,int page,String ts) throws Exception {

        // Pages through the comments of the item given by `recycleId` (sent as `fid`), 10 per
        // page.
        String srcData = "fid=" + recycleId + "&pg="+page+"&pn=10&ts="+ts;
        String desData = DESCoderUtils.desEncode(srcData, time);
        String rePwd = URLEncoder.encode(desData, "UTF-8");

        String url = Constants.HTTP_DATA_IFS_SERVER+"ifs.php?a=getCommentsListById&m=Comments&p1="+unionId+"&p2="+rePwd;

        HttpResponse response = null;
        response = connection.httpDownLoadGet(url);
        String actual = entityString(response);
        JSONObject json = null;

        try{
            JSONArray jsonArray =  new JSONArray(actual);
            json = jsonArray.getJSONObject(0);
            CommentInfoList mCommentInfoList = new CommentInfoList();
            mCommentInfoList.hydrateFromJson(json);

            return mCommentInfoList;
        }catch (Exception e){
        }
        return null;
    }
    //删除评论
    //参数：    string $unionid            用户唯一表示
    //          int $cid                      评论唯一id
    public String[] wipetcloudDeleteComment(String unionId,String time,String commentId) throws Exception {

        // The comment id is the whole payload. The reply is copied into the usual three status
        // slots.
        String srcData = "cid=" + commentId;
        String desData = DESCoderUtils.desEncode(srcData, time);
        String rePwd = URLEncoder.encode(desData, "UTF-8");

        String url = Constants.HTTP_DATA_IFS_SERVER+"ifs.php?a=delCommentById&m=Comments&p1="+unionId+"&p2="+rePwd;

        HttpResponse response = null;
        response = connection.httpDownLoadGet(url);
        String actual = entityString(response);
        JSONObject json = null;

        try{
            JSONArray jsonArray =  new JSONArray(actual);
            json = jsonArray.getJSONObject(0);

            String[] result = new String[]{"", "", ""};
            result[0] = JSONUtil.optString(json, "success");
            result[1] = JSONUtil.optString(json, "status");
            result[2] = JSONUtil.optString(json, "message");
            return result;
        }catch (Exception e){
        }
        return null;
    }
    //点赞
    //参数：    string $unionid            用户唯一表示
    //          int $fid                      图片唯一id
    //          int $uid                      用户唯一id
    public String[] wipetcloudPictureZan(String unionId,String time,String srcUniondi,String recycleId) throws Exception {

        // The caller's id goes as `uid` and the item id as `fid`. Both are encrypted with `time`
        // before sending.
        String srcData = "uid=" + srcUniondi + "&fid="+recycleId;
        String desData = DESCoderUtils.desEncode(srcData, time);
        String rePwd = URLEncoder.encode(desData, "UTF-8");

        String url = Constants.HTTP_DATA_IFS_SERVER+"ifs.php?a=addGood&m=Info&p1="+unionId+"&p2="+rePwd;

        HttpResponse response = null;
        response = connection.httpDownLoadGet(url);
        String actual = entityString(response);
        JSONObject json = null;

        try{
            JSONArray jsonArray =  new JSONArray(actual);
            json = jsonArray.getJSONObject(0);

            String[] result = new String[]{"", "", ""};
            result[0] = JSONUtil.optString(json, "success");
            result[1] = JSONUtil.optString(json, "status");
            // When `status` is "0", `message` holds a nested JSON object, so only its `praise_num`
            // lands in slot 2. Any other status stores the raw `message` text instead. A nested
            // message that is not valid JSON throws inside the try, and the method returns null.
            if(JSONUtil.optString(json, "status").equals("0")){
                JSONObject publicmessage = new JSONObject(JSONUtil.optString(json, "message"));
                result[2] = JSONUtil.optString(publicmessage, "praise_num");
            }
            else{
                result[2] = JSONUtil.optString(json, "message");
            }

            return result;
        }catch (Exception e){
        }
        return null;
    }

    //修改性别
    //参数：    string $unionid            用户唯一表示
    //          int gender                性别           (仅修改性别时提供)
    public String[] wipetcloudModifySex(String unionId,String time,String gender) throws Exception {

        // Shares the `changeInfo` endpoint with the nickname change below. Only the plaintext
        // field differs, so each call changes a single attribute.
        String srcData = "gender=" + gender;
        String desData = DESCoderUtils.desEncode(srcData, time);
        String rePwd = URLEncoder.encode(desData, "UTF-8");

        String url = Constants.HTTP_DATA_IFS_SERVER+"ifs.php?a=changeInfo&m=User&p1="+unionId+"&p2="+rePwd;

        HttpResponse response = null;
        response = connection.httpDownLoadGet(url);
        String actual = entityString(response);
        JSONObject json = null;

        try{
            JSONArray jsonArray =  new JSONArray(actual);
            json = jsonArray.getJSONObject(0);

            String[] result = new String[]{"", "", ""};
            result[0] = JSONUtil.optString(json, "success");
            result[1] = JSONUtil.optString(json, "status");
            result[2] = JSONUtil.optString(json, "message");

            return result;
        }catch (Exception e){
        }
        return null;
    }

    //用户登出
    //参数：    string $unionid            用户唯一表示
    //          int uid                    用户唯一id
    public String[] wipetcloudLogout(String unionId,String time,String srcUniondi) throws Exception {

        // Logs out the user given by `srcUniondi`. The reply is read into the three status slots.
        String srcData = "uid=" + srcUniondi;
        String desData = DESCoderUtils.desEncode(srcData, time);
        String rePwd = URLEncoder.encode(desData, "UTF-8");

        String url = Constants.HTTP_DATA_IFS_SERVER+"ifs.php?a=out&m=Logout&p1="+unionId+"&p2="+rePwd;

        HttpResponse response = null;
        response = connection.httpDownLoadGet(url);
        String actual = entityString(response);
        JSONObject json = null;

        try{
            JSONArray jsonArray =  new JSONArray(actual);
            json = jsonArray.getJSONObject(0);

            String[] result = new String[]{"", "", ""};
            result[0] = JSONUtil.optString(json, "success");
            result[1] = JSONUtil.optString(json, "status");
            result[2] = JSONUtil.optString(json, "message");

            return result;
        }catch (Exception e){
        }
        return null;
    }

    //修改用户名
    //参数：    string $unionid            用户唯一表示
    //          int nickname              昵称           (仅修改昵称时提供)
    public String[] wipetcloudModifyName(String unionId,String time,String srcname) throws Exception {

        // Sends only `nickname`, so the server's `changeInfo` action sees no gender field on this
        // call.
        String srcData = "nickname=" + srcname;
        String desData = DESCoderUtils.desEncode(srcData, time);
        String rePwd = URLEncoder.encode(desData, "UTF-8");

        String url = Constants.HTTP_DATA_IFS_SERVER+"ifs.php?a=changeInfo&m=User&p1="+unionId+"&p2="+rePwd;

        HttpResponse response = null;
        response = connection.httpDownLoadGet(url);
        String actual = entityString(response);
        JSONObject json = null;

        try{
            JSONArray jsonArray =  new JSONArray(actual);
            json = jsonArray.getJSONObject(0);

            String[] result = new String[]{"", "", ""};
            result[0] = JSONUtil.optString(json, "success");
            result[1] = JSONUtil.optString(json, "status");
            result[2] = JSONUtil.optString(json, "message");

            return result;
        }catch (Exception e){
        }
        return null;
    }

    //修改用户密码
    //参数：    string $unionid            用户唯一表示
    //          int oldpwd                老密码
    //          int newpwd                新密码
    public String[] wipetcloudModifyPassword(String unionId,String time,String oldpwd,String newpwd) throws Exception {

        // The old and new passwords travel together in one encrypted payload, and the reply comes
        // back as the three status slots.
        String srcData = "oldpwd=" + oldpwd + "&newpwd=" + newpwd;
        String desData = DESCoderUtils.desEncode(srcData, time);
        String rePwd = URLEncoder.encode(desData, "UTF-8");

        String url = Constants.HTTP_DATA_IFS_SERVER+"ifs.php?a=changePwd&m=User&p1="+unionId+"&p2="+rePwd;

        HttpResponse response = null;
        response = connection.httpDownLoadGet(url);
        String actual = entityString(response);
        JSONObject json = null;

        try{
            JSONArray jsonArray =  new JSONArray(actual);
            json = jsonArray.getJSONObject(0);

            String[] result = new String[]{"", "", ""};
            result[0] = JSONUtil.optString(json, "success");
            result[1] = JSONUtil.optString(json, "status");
            result[2] = JSONUtil.optString(json, "message");

            return result;
        }catch (Exception e){
        }
        return null;
    }

    //推荐分类列表
    //参数：    string $unionid            用户唯一表示
    public RecommendTypeList wipetcloudRecommendList(String unionId,String time) throws Exception {

        // The plaintext repeats the action and module names instead of carrying user data. Here
        // the `time`-keyed ciphertext is the only proof that the request came from the client.
        String srcData = "a=getTypeList&m=Recommend";
        String desData = DESCoderUtils.desEncode(srcData, time);
        String rePwd = URLEncoder.encode(desData, "UTF-8");

        String url = Constants.HTTP_DATA_IFS_SERVER+"ifs.php?a=getTypeList&m=Recommend&p1="+unionId+"&p2="+rePwd;

        HttpResponse response = null;
        response = connection.httpDownLoadGet(url);
        String actual = entityString(response);
        JSONObject json = null;

        try{
            JSONArray jsonArray =  new JSONArray(actual);
            json = jsonArray.getJSONObject(0);

            RecommendTypeList mRecommendTypeList = new RecommendTypeList();
            mRecommendTypeList.hydrateFromJson(json);

            return mRecommendTypeList;
        }catch (Exception e){
        }
        return null;
    }

    //推荐视频列表
    //参数：    string $unionid            用户唯一表示
    public RecommendTypeList wipetcloudRecommendListOnlyVedio(String unionId,String time) throws Exception {

        // Same plaintext as the type list, but the query selects `getListOnlyVedio`. The reply is
        // still mapped into a `RecommendTypeList`.
        String srcData = "a=getTypeList&m=Recommend";
        String desData = DESCoderUtils.desEncode(srcData, time);
        String rePwd = URLEncoder.encode(desData, "UTF-8");

        String url = Constants.HTTP_DATA_IFS_SERVER+"ifs.php?a=getListOnlyVedio&m=Recommend&p1="+unionId+"&p2="+rePwd;

        HttpResponse response = null;
        response = connection.httpDownLoadGet(url);
        String actual = entityString(response);
        JSONObject json = null;

        try{
            JSONArray jsonArray =  new JSONArray(actual);
            json = jsonArray.getJSONObject(0);

            RecommendTypeList mRecommendTypeList = new RecommendTypeList();
            mRecommendTypeList.hydrateFromJson(json);

            return mRecommendTypeList;
        }catch (Exception e){
        }
        return null;
    }

    //上传头像
    //参数：    string $unionid            用户唯一表示
    //          int $uid                   用户id
    public String[] wipetcloudUploadAvatar(String unionId,String time,String imei,String filePath) throws Exception {

        // For uploads, `p1` and `p2` travel as multipart text fields instead of query parameters,
        // so the URL carries only the action and module.
        String srcData = "uid=" + imei;
        String desData = DESCoderUtils.desEncode(srcData, time);
        String rePwd = URLEncoder.encode(desData, "UTF-8");

        String url = Constants.HTTP_DATA_IFS_SERVER+"ifs.php?a=avatar&m=Upload";

        HttpResponse response = null;
        MultipartEntity reqEntity = null;

        reqEntity = new MultipartEntity();
        // `FileBody` streams the file when the request is sent, so `filePath` must point to a
        // readable file by then.
        reqEntity.addPart("upload_file1", new FileBody(new File(filePath)));
        reqEntity.addPart("p1", new StringBody(unionId));
        reqEntity.addPart("p2", new StringBody(rePwd));

        response = connection.httpPost(url, reqEntity);
        String actual = entityString(response);
        JSONObject json = null;

        try{
            JSONArray jsonArray =  new JSONArray(actual);
            json = jsonArray.getJSONObject(0);
            String[] result = new String[]{"", "", ""};
            result[0] = JSONUtil.optString(json, "success");
            result[1] = JSONUtil.optString(json, "status");
            result[2] = JSONUtil.optString(json, "message");

            return result;
        }catch (Exception e){
        }
        return null;
    }

    //上传自定义Logo
    //参数：    string $unionid            用户唯一表示
    //          int $uid                   用户id
    //          int default                是否使用默认Logo图
    public String[] wipetcloudUploadDivLogo(String unionId,String time,String imei,String filePath,boolean isDefault) throws Exception {

        // The boolean is written into the plaintext as "true" or "false".
        String srcData = "uid=" + imei + "&default=" + isDefault;
        String desData = DESCoderUtils.desEncode(srcData, time);
        String rePwd = URLEncoder.encode(desData, "UTF-8");

        String url = Constants.HTTP_DATA_IFS_SERVER+"ifs.php?a=diylogo&m=Upload";

        HttpResponse response = null;
        MultipartEntity reqEntity = null;

        reqEntity = new MultipartEntity();
        // When the default logo is requested, no file part is added and `filePath` is never read,
        // so it may be null.
        if(!isDefault){
            reqEntity.addPart("upload_file1", new FileBody(new File(filePath)));
        }
        reqEntity.addPart("p1", new StringBody(unionId));
        reqEntity.addPart("p2", new StringBody(rePwd));

        response = connection.httpPost(url, reqEntity);
        String actual = entityString(response);
        JSONObject json = null;

        try{
            JSONArray jsonArray =  new JSONArray(actual);
            json = jsonArray.getJSONObject(0);
            String[] result = new String[]{"", "", ""};
            result[0] = JSONUtil.optString(json, "success");
            result[1] = JSONUtil.optString(json, "status");
            result[2] = JSONUtil.optString(json, "message");

            return result;
        }catch (Exception e){
        }
        return null;
    }

    //删除图片
    //参数：    string $unionid            用户唯一表示
    //          int $rid                   记录id
    public String[] wipetcloudPictureDelete(String unionId,String time,String recordId) throws Exception {

        // Deletes a stored picture or video by its record id (`rid`). The reply fills the three
        // status slots.
        String srcData = "rid=" + recordId;
        String desData = DESCoderUtils.desEncode(srcData, time);
        String rePwd = URLEncoder.encode(desData, "UTF-8");

        String url = Constants.HTTP_DATA_IFS_SERVER+"ifs.php?a=deleteFile&m=List&p1="+unionId+"&p2="+rePwd;

        HttpResponse response = null;
        response = connection.httpDownLoadGet(url);
        String actual = entityString(response);
        JSONObject json = null;

        try{
            JSONArray jsonArray =  new JSONArray(actual);
            json = jsonArray.getJSONObject(0);

            String[] result = new String[]{"", "", ""};
            result[0] = JSONUtil.optString(json, "success");
            result[1] = JSONUtil.optString(json, "status");
            result[2] = JSONUtil.optString(json, "message");

            return result;
        }catch (Exception e){
        }
        return null;
    }

    //推荐列表（图片和视频）
    //参数：    string $unionid            用户唯一表示
    //          int $pg                    页面
    //          int $pn                    每页条数
    //          int $ts                    请求时间戳
    public PictureInfoList wipetcloudPromotionList(String unionId,String time,int page) throws Exception {

        // The `ts` value is left empty. `ft=0` asks for pictures, and the second request below
        // repeats the call with `ft=1`.
        String srcData = "ft=0&pg=" + page + "&pn=10&ts=";
        String desData = DESCoderUtils.desEncode(srcData, time);
        String p2 = URLEncoder.encode(desData, "UTF-8");

        String url = Constants.HTTP_DATA_IFS_SERVER+"ifs.php?a=getList2&m=Recommend&p1="+unionId+"&p2="+p2;

        HttpResponse response = null;
        response = connection.httpDownLoadGet(url);
        String actual = entityString(response);
        JSONObject json = null;
        PictureInfoList mPictureInfoList;
        String actualVideo;
        try{
            JSONArray jsonArray =  new JSONArray(actual);
            json = jsonArray.getJSONObject(0);
            mPictureInfoList = new PictureInfoList();
            // The first reply creates the list object. The second reply is merged into that same
            // object, so the caller gets both kinds in one result.
            mPictureInfoList.hydrateFromJson(json);

            String srcDataVideo = "ft=1&pg=" + page + "&pn=10&ts=";
            String desDataVideo = DESCoderUtils.desEncode(srcDataVideo, time);
            String p2Video = URLEncoder.encode(desDataVideo, "UTF-8");

            String urlVideo = Constants.HTTP_DATA_IFS_SERVER+"ifs.php?a=getList2&m=Recommend&p1="+unionId+"&p2="+p2Video;

            HttpResponse responseVideo = null;
            responseVideo = connection.httpDownLoadGet(urlVideo);
            actualVideo = entityString(responseVideo);
        }catch (Exception e){
            // This catch also covers the second request, so a network failure there returns null
            // here instead of propagating like in the other methods.
            return null;
        }
        JSONObject jsonVideo = null;

        // A bad second reply is ignored, and the method still returns the list built from the
        // first reply alone.
        try{
            JSONArray jsonArray =  new JSONArray(actualVideo);
            jsonVideo = jsonArray.getJSONObject(0);
            mPictureInfoList.hydrateFromJsonToVideo(jsonVideo);
        }catch (Exception e){
        }

        return mPictureInfoList;
    }

    /**
     * Unlike its siblings, this method never returns null for a bad reply. Parsing errors are
     * printed, and an empty `RecommendInfoList` comes back instead. Request errors are still
     * thrown.
     */
    public RecommendInfoList wipetRecommendList(String unionId,String time,int page,String ts) throws Exception {

        String srcData = "pg=" + page + "&pn=10&ts="+ts;
        String desData = DESCoderUtils.desEncode(srcData, time);
        String p2 = URLEncoder.encode(desData, "UTF-8");

        String url = Constants.HTTP_DATA_IFS_SERVER+"ifs.php?a=getListOnlyVedio&m=Recommend&p1="+unionId+"&p2="+p2;

        HttpResponse response = null;
        response = connection.httpDownLoadGet(url);
        String actual = entityString(response);
        JSONObject json = null;
        RecommendInfoList mRecommendInfoList = new RecommendInfoList();
        try{
            JSONArray jsonArray =  new JSONArray(actual);
            json = jsonArray.getJSONObject(0);
            mRecommendInfoList.hydrateFromJson(json);
        }catch (Exception e){
            e.printStackTrace();
        }
        return mRecommendInfoList;
    }

    //推荐列表
    //参数：    string $unionid            用户唯一表示
    //          int $pg                    页面
    //          int $pn                    每页条数
    //          int $ts                    请求时间戳
    public PictureInfoRefreshList wipetcloudPromotionRefreshList(String unionId,String time,int page,String ts,String type) throws Exception {

        String srcData;
        // "0" selects `ft=0`, and any other string, such as "1" or "x", selects `ft=1`. A null
        // `type` throws before any request is made.
        if (type.equals("0")){
            srcData = "ft=0&pg=" + page + "&pn=10&ts="+ts;
        }else{

            srcData = "ft=1&pg=" + page + "&pn=10&ts="+ts;
        }
        String desData = DESCoderUtils.desEncode(srcData, time);
        String p2 = URLEncoder.encode(desData, "UTF-8");

        String url = Constants.HTTP_DATA_IFS_SERVER+"ifs.php?a=getList2&m=Recommend&p1="+unionId+"&p2="+p2;

        HttpResponse response = null;
        response = connection.httpDownLoadGet(url);
        String actual = entityString(response);
        JSONObject json = null;

        try{
            JSONArray jsonArray =  new JSONArray(actual);
            json = jsonArray.getJSONObject(0);
            PictureInfoRefreshList mPictureInfoRefreshList = new PictureInfoRefreshList();
            mPictureInfoRefreshList.hydrateFromJson(json);

            return mPictureInfoRefreshList;
        }catch (Exception e){
        }
        return null;
    }

    //推荐个数
    //参数：    string $unionid            用户唯一表示
    public String[] wipetcloudPromotionNumber(String unionId,String srcUniondi,int page) throws Exception {

        // Sends an empty `p2`, so nothing is encrypted for this call.
        String url = Constants.HTTP_DATA_IFS_SERVER+"ifs.php?a=getCount&m=Recommend&p1="+unionId+"&p2=";

        HttpResponse response = null;
        response = connection.httpDownLoadGet(url);
        String actual = entityString(response);
        JSONObject json = null;

        try{
            JSONArray jsonArray =  new JSONArray(actual);
            json = jsonArray.getJSONObject(0);
            String[] result = new String[]{"", "", ""};
            result[0] = JSONUtil.optString(json, "success");
            result[1] = JSONUtil.optString(json, "status");
            // `message` is parsed as a nested JSON object, and its `num` value becomes slot 2. If
            // `message` is not an object, the method returns null.
            JSONObject publicmessage = new JSONObject(JSONUtil.optString(json, "message"));
            result[2] = JSONUtil.optString(publicmessage, "num");

            return result;
        }catch (Exception e){
        }
        return null;
    }


    public String UploadPic(String filePath,String unionId) throws Exception {

        // Posts the file with the user id and a fixed "public" visit flag to `HTTP_SERVER`. No DES
        // step is involved.
        String url = Constants.HTTP_SERVER+"/ifs/uploadIFS.php";

        HttpResponse response = null;
        MultipartEntity reqEntity = null;

        reqEntity = new MultipartEntity();
        reqEntity.addPart("upload_file[]", new FileBody(new File(filePath)));
        reqEntity.addPart("userId", new StringBody(unionId));
        reqEntity.addPart("visitFlag", new StringBody("public"));

        response = connection.httpPost(url, reqEntity);
        String actual = entityString(response);
        JSONObject json = null;

        try{
            json = new JSONObject(actual);

            // Only a `success` of exactly "true" yields the `message` text as the new upload's id.
            // Any other value, or a parse failure, gives null.
            if(JSONUtil.optString(json, "success")!=null && JSONUtil.optString(json, "success").equals("true")){
                //上传成功返回ID
                String ID = JSONUtil.optString(json, "message");
                return ID;
            }

        }catch (Exception e){
        }
        return null;
    }




    public String UploadPicWithInfo(String filePath,String title,String remark,Bitmap bitmap,String unionId) throws Exception {

        HttpResponse response = null;
        MultipartEntity reqEntity = null;

        File uploadFile = new File(filePath);
        reqEntity = new MultipartEntity();
        // `hcode` comes from `File.hashCode`, which depends on the path string, not on the file's
        // contents. Two uploads from the same path send the same code.
        reqEntity.addPart("hcode", new StringBody(String.valueOf(uploadFile.hashCode())));
        reqEntity.addPart("upload_file1", new FileBody(uploadFile));
        // Title and remark are sent as UTF-8 explicitly, so non-ASCII text survives in those
        // parts.
        reqEntity.addPart("title", new StringBody(title, Charset.forName("UTF-8")));
        reqEntity.addPart("remark", new StringBody(remark, Charset.forName("UTF-8")));
        reqEntity.addPart("visitFlag", new StringBody("public"));

        // The thumbnail is written to disk first. If writing fails, `saveMyBitmap` returns null
        // and the `upload_file2` part is left out, so the upload proceeds without a thumbnail.
        String id = saveMyBitmap(bitmap);
        if(Utils.isNotEmpty(id)) {
            File thumbFile = new File(id);
            reqEntity.addPart("upload_file2", new FileBody(thumbFile));
        }
        response = connection.httpPost(unionId, reqEntity);

        String actual = entityString(response);
        JSONObject json = null;

        try{
            json = new JSONObject(actual);
            // The result is read like `UploadPic`: a `success` of "true" returns `message` as the
            // id, and anything else returns null.
            if(JSONUtil.optString(json, "success")!=null && JSONUtil.optString(json, "success").equals("true")){
                //上传成功返回ID
                String ID = JSONUtil.optString(json, "message");
                return ID;
            }

        }catch (Exception e){
        }
        return null;
    }

    /**
     * Reads the response body as text. It looks for a `charset` parameter in the Content-Type
     * header: with none, the body is decoded as UTF-8, and otherwise `EntityUtils` applies the
     * declared charset. For example, "application/json; charset=GBK" decodes as GBK, while a bare
     * "application/json" decodes as UTF-8.
     */
    public String entityString(HttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        Header contentType = entity.getContentType();
        String charset = null;
        if (contentType != null) {
            HeaderElement[] eles = contentType.getElements();
            for (HeaderElement elem : eles) {
                NameValuePair p = elem.getParameterByName("charset");
                if (p != null) {
                    charset = p.getValue();
                    // Stops at the first header element that carries a charset, so any later ones
                    // are ignored.
                    break;
                }
            }
        }
        String actual = (charset == null) ? EntityUtils.toString(entity,
                "UTF-8") : EntityUtils.toString(entity);
        return actual;
    }


    /**
     * Writes the bitmap as a quality-100 JPEG to one fixed file under external storage and returns
     * its path, or null if opening, flushing or closing the stream fails. Every call reuses the
     * same file name, so a later call replaces the thumbnail of an earlier one.
     */
    public String saveMyBitmap(Bitmap mBitmap) {

        File f = new File(Environment.getExternalStorageDirectory()+Constants.PATH_HTML5+"/uploadThumb.jpg");
        if (f.exists()) {
            // Removes any thumbnail left by an earlier call before a new stream is opened on the
            // same path.
            f.delete();
        }

        File f1 = new File(Environment.getExternalStorageDirectory()+Constants.PATH_HTML5+"/uploadThumb.jpg");
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(f1);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);

        try {
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
            // On a flush failure the stream is closed quietly before returning null, so the file
            // handle is not left open.
            Utils.closeQuietly(fOut);
            return null;
        }
        try {
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // The returned path is rebuilt from the same parts as the file above, so it names the file
        // just written.
        return Environment.getExternalStorageDirectory()+Constants.PATH_HTML5+"/uploadThumb.jpg";
    }

    public String[] wipetCheckVersion(String unionId,String time,String version,String ver) throws Exception {

        // The installed version is sent as `cvn`, and the model tag is fixed to "nexus". The reply
        // is read into four slots instead of three.
        String srcData = "cvn=" + version + "&mm=nexus";
        String desData = DESCoderUtils.desEncode(srcData, time);
        String rePwd = URLEncoder.encode(desData, "UTF-8");

        String url = Constants.HTTP_DATA_IFS_SERVER+"ifs.php?a=checkVerC3&m=Mobile&p1="+unionId+"&p2="+rePwd;

        HttpResponse response = null;
        response = connection.httpDownLoadGet(url);
        String actual = entityString(response);
        JSONObject json = null;

        try{
            JSONArray jsonArray =  new JSONArray(actual);
            json = jsonArray.getJSONObject(0);

            String[] result = new String[]{"", "", "", ""};
            result[0] = JSONUtil.optString(json, "success");
            result[1] = JSONUtil.optString(json, "status");
            result[2] = JSONUtil.optString(json, "message");
            // `patchList` is copied only when the reply has that key. Otherwise slot 3 stays "".
            if(json.has("patchList")){
                result[3] = JSONUtil.optString(json, "patchList");
            }

            return result;
        }catch (Exception e){
        }
        return null;
    }

    //日志上传
    public String[] UploadLog(String unionId,String time,String desc,String imei,String model,
                              String sysver,String appver,File logFile) throws Exception {
        // The device and app details go in the encrypted `p2`. The log itself travels as a
        // separate file part.
        String srcData = "desc=" + desc + "&imei=" + imei + "&m_model=" + model + "&sysver=" + sysver + "&appver=" + appver;
        String desData = DESCoderUtils.desEncode(srcData, time);
        String rePwd = URLEncoder.encode(desData, "UTF-8");

        String url = Constants.HTTP_DATA_IFS_SERVER+"ifs.php?a=errorLog&m=Upload";

        HttpResponse response = null;
        MultipartEntity reqEntity = null;

        reqEntity = new MultipartEntity();
        // `logFile` is used directly as the file part. The file must still exist and be readable
        // when the request is sent.
        reqEntity.addPart("upload_file1", new FileBody(logFile));
        reqEntity.addPart("p1", new StringBody(unionId));
        reqEntity.addPart("p2", new StringBody(rePwd));

        response = connection.httpPost(url, reqEntity);
        String actual = entityString(response);
        JSONObject json = null;

        try{
            JSONArray jsonArray =  new JSONArray(actual);
            json = jsonArray.getJSONObject(0);
            String[] result = new String[]{"", "", ""};
            result[0] = JSONUtil.optString(json, "success");
            result[1] = JSONUtil.optString(json, "status");
            result[2] = JSONUtil.optString(json, "message");

            return result;
        }catch (Exception e){
        }

        return null;
    }
}
