/*
 * Holds one comment or reply from a comment list, with every field kept as the raw string read
 * from JSON. The name, avatar and contents are URL-decoded only in their getters, so reading those
 * public fields directly still gives encoded text. clist keeps the child comments as unparsed JSON
 * text, which CommentInfoList expands.
 */
package com.evtenor.app.camorama.wipetcloud;

import com.evtenor.app.camorama.localtask.http.JSONUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONObject;

public class CommentInfo extends Object {

	/**
	 id 评论或回复的ID 
	 fid int 所在的帖子ID 
	 pid int 回复对应的父ID 
	 uid int 发表评论的用户ID 
	 uname string 发表用户的用户名 
	 avatar string 发表用户的用户头像 
	 contents string 评论内容 
	 ptime timestamp 发表时间 
	 is_pub bool 是否已发表 
	 is_deleted bool 是否已删除 
	 level int 层级 
	 clist json-encoded 子评论列表 
	 */
	public String id;
	public String fid;
	public String pid;
	public String uid;
	public String uname;
	public String avatar;
	public String contents;
	public String ptime;
	public String is_pub;
	public String is_deleted;
	public String level;
	/**
	 * Child comments as JSON array text, parsed by CommentInfoList.getChild and not by this class.
	 */
	public String clist;

	/**
	 * Each field is read by its JSON key through JSONUtil.optString. Numeric and boolean values
	 * such as level or is_pub are also stored as strings.
	 */
	public void hydrateFromJson(JSONObject jsonObject) {

		this.id = JSONUtil.optString(jsonObject, "id");
		this.fid = JSONUtil.optString(jsonObject, "fid");
		this.pid = JSONUtil.optString(jsonObject, "pid");
		this.uid = JSONUtil.optString(jsonObject, "uid");

		this.uname = JSONUtil.optString(jsonObject, "uname");
		this.avatar = JSONUtil.optString(jsonObject, "avatar");
		this.contents = JSONUtil.optString(jsonObject, "contents");
		this.ptime = JSONUtil.optString(jsonObject, "ptime");
		this.is_pub = JSONUtil.optString(jsonObject, "is_pub");
		this.is_deleted = JSONUtil.optString(jsonObject, "is_deleted");
		this.level = JSONUtil.optString(jsonObject, "level");
		this.clist = JSONUtil.optString(jsonObject, "clist");
	}

	public String getId() {
		return id;
	}

	public String getFid() {
		return fid;
	}

	public String getPid() {
		return pid;
	}

	public String getUid() {
		return uid;
	}

	public String getUname() {
		try {
			// Decodes on every call; for example, Tom%20Lee and Tom+Lee both become Tom Lee.
			return URLDecoder.decode(uname, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Java guarantees UTF-8 support, so this raw fallback is reached only if decoding throws.
		return uname;
	}

	public String getAvatar() {
		try {
			return URLDecoder.decode(avatar, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return avatar;
	}

	public String getContents() {
		try {
			return URLDecoder.decode(contents, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return contents;
	}

	public String getPtime() {
		return ptime;
	}

	public String getIs_pub() {
		return is_pub;
	}

	public String getIs_deleted() {
		return is_deleted;
	}

	public String getLevel() {
		return level;
	}

	public String getClist() {
		return clist;
	}

}
