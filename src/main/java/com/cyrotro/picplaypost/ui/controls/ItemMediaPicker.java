/*
 * Relative layout that tags a list item with an id and a name. The setters return this, so calls
 * can be chained. The name is both stored and shown in a child text view.
 */
package com.cyrotro.picplaypost.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.mixcord.picplaypost.china.R;

public class ItemMediaPicker extends RelativeLayout{
	private int id;
	private String name;
	private String path;

	public ItemMediaPicker(Context context) {
		super(context);
		initView();
	}

	public ItemMediaPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public ItemMediaPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public ItemMediaPicker setIdOfItem(final int idOfItem){
		this.id = idOfItem;
		return this;
	}
	
	public int getIdOfItem() {
		return this.id;
	}
	
	public ItemMediaPicker setNameOfItem(final String name) {
		// Stores a copy of the characters and shows the name in the child with id idTextView; a
		// null name, or a layout without that child, fails here.
		this.name = String.copyValueOf(name.toCharArray());
		
		TextView tv = (TextView) findViewById(R.id.idTextView);
		tv.setText(name);
		
		return this;
	}
	
	public String getNameOfItem() {
		return this.name;
	}
	
	public String getPathOfItem() {
		return this.path;
	}
	
	
	private void initView() {
		if (isInEditMode()) {
		}
	}

}
