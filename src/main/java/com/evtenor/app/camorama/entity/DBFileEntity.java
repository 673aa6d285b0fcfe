package com.evtenor.app.camorama.entity;

/**
 * A row of the VideoInfo table: a camera video known by type, size and shooting time, with its
 * duration text.
 */
public class DBFileEntity {

	private String file_type;
	private long file_size;
	private long file_shooting_time;
	private String video_time;

	public void setFile_type(String file_type) {
		this.file_type = file_type;
	}
	public void setFile_size(long file_size) {
		this.file_size = file_size;
	}
	public void setFile_shooting_time(long file_shooting_time) {
		this.file_shooting_time = file_shooting_time;
	}
	public String getVideo_time() {
		return video_time;
	}
	public void setVideo_time(String video_time) {
		this.video_time = video_time;
	}
}
