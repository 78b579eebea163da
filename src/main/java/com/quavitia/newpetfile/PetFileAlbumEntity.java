/*
 * Serializable record for one album post, filled by Gson, holding its author, pet, text, counts,
 * post type and picture URLs.
 */
package com.quavitia.newpetfile;

import java.io.Serializable;
import java.util.List;

public class PetFileAlbumEntity implements Serializable {


	public List<String> mentions;
	public String userId;
	public String postId;
	public String createdate;
	public int likes;

	public List<String> tags;
	public String petId ;
	public String  petName  ;
	public String  petHead ;
	public String  division ;
	public String  vedioUrl   ;
	public int  likeCount  ;
	public int  comments  ;
	public String  text  ;
	public int  postType  ;


	public List<String> picUrl;
}
