/*
 * A Serializable holder for one message: from and to ids, text, creation time and status.
 */
package com.quavitia.newpetfile;

import java.io.Serializable;

public class MassageEntity implements Serializable{
	public int id;
	public String fromid;
	public String toid;
	public String message;
	public long createdate;
	public int status;
}
