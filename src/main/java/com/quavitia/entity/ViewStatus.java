/*
 * States a data-loading view can switch between; the constructor discards its label and number, so
 * the constants carry neither.
 */
package com.quavitia.entity;

/** 枚举加载数据View的状态记录。 **/
public enum ViewStatus {
	START("数据加载中", 0),
	SUCCESS("获取数据成功",1),
	FAILURE("获取数据失败", 2),
	EMPTY("数据集合为空", 3),
	NOTNETWORK("无网络访问", 4);

	ViewStatus(String statusName, int status) {}

}
