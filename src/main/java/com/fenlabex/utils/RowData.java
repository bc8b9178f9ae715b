package com.fenlabex.utils;

import com.fenlabex.baseinfo.PostBean;

import java.util.ArrayList;

/**
 * One row of the two-column topic list: a date header (type 1), a pair of posts (2) or a single
 * post (3).
 */
public class RowData {

	public int type;

	public String border;

	public ArrayList<PostBean> post;
}
