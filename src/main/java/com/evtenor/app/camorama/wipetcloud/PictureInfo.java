/*
 * A plain record of one cloud file or list entry. hydrateFromJson fills it from a server JSON
 * object, and callers read the public fields directly. Most values are stored as strings, counts
 * and flags included; file_size is the only field read as a number. speed, fail and progressFloat
 * are never set by the parser. The source object itself is kept in jsonObject, and getLocalPath
 * and getTmpPath build file paths from show_name through Utils.
 */
package com.evtenor.app.camorama.wipetcloud;

import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.localtask.http.JSONUtil;

import org.json.JSONObject;

/**
 * 类描述：文件基本信息
 */
public class PictureInfo {
    public String resource_id;
    public String user_id;
    public String file_name;
    public String thumbnail;
    public String show_name;
    public String title;
    public String remark;
    public String author;
    public String is_normal;
    public long file_size;
    public String upload_time;
    public String file_type;//文件类型
    public String visit_flag;
    public String delete_flag;
    public String praise_num;
    public String view_num;
    public float speed;//上传下载速度
    /**
     * Starts false; it is not read from JSON.
     */
    public boolean fail = false;
    public String hashcode;
    public String direction;
    public float progressFloat;
    public String file_url;
    /**
     * The whole object the fields came from, so keys not mapped below are still available.
     */
    public JSONObject jsonObject;
    public String link;
    public String check_status;//审核状态
    public String check_time;//审核时间
    public String check_user;//审核人

    public void hydrateFromJson(JSONObject json) {
        this.jsonObject = json;
        this.resource_id = JSONUtil.optString(json, "resource_id");
        // An "id" key overrides "resource_id" when both are present; for example, resource_id 5
        // and id 9 give 9.
        if (json.has("id")) {
            this.resource_id = JSONUtil.optString(json, "id");
        }
        this.user_id = JSONUtil.optString(json, "user_id");
        this.file_name = JSONUtil.optString(json, "file_name");
        this.show_name = JSONUtil.optString(json, "show_name");
        this.thumbnail = JSONUtil.optString(json, "thumbnail");
        this.title = JSONUtil.optString(json, "title");
        this.remark = JSONUtil.optString(json, "remark");
        this.author = JSONUtil.optString(json, "author");
        this.is_normal = JSONUtil.optString(json, "is_normal");
        // The only value read as a long; all the other keys are read as strings.
        this.file_size = JSONUtil.optLong(json, "file_size");
        this.upload_time = JSONUtil.optString(json, "upload_time");
        this.file_type = JSONUtil.optString(json, "file_type");
        this.visit_flag = JSONUtil.optString(json, "visit_flag");
        this.delete_flag = JSONUtil.optString(json, "delete_flag");
        this.praise_num = JSONUtil.optString(json, "praise_num");
        this.view_num = JSONUtil.optString(json, "view_num");
        this.hashcode = JSONUtil.optString(json, "hashcode");
        this.direction = JSONUtil.optString(json, "direction");
        this.file_url = JSONUtil.optString(json, "file_url");
        this.check_status = JSONUtil.optString(json, "check_status");
        this.check_time = JSONUtil.optString(json, "check_time");
        this.check_user = JSONUtil.optString(json, "check_user");
        
        this.link = JSONUtil.optString(json, "link");
        
        // These four keys fill the fields declared just after this method.
        this.NAME = JSONUtil.optString(json, "NAME");
        this.img = JSONUtil.optString(json, "img");
        this.in_use = JSONUtil.optString(json, "in_use");
        this.order_num = JSONUtil.optString(json, "order_num");
    }
public String NAME;
public String img;
public String in_use;
public String order_num;

    public String getLocalPath() {
        // Only an is_normal of exactly "1" picks the share-video path; any other value, null
        // included, uses the general file path, both keyed by show_name.
        if ("1".equals(is_normal)) {
            return Utils.getShareVidePath(show_name);
        } else {
            return Utils.getFilePath(show_name);
        }
    }

    /**
     * Builds a temporary path from show_name; a null show_name is passed to Utils as it is.
     */
    public String getTmpPath() {
        return Utils.getTmpPath(show_name);
    }
}
