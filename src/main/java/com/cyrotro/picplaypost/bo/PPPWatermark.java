/*
 * Holds the text, font and color of a watermark, plus size limits fixed at construction. Text,
 * font and color start from defaults and can be saved to or loaded from the app's default shared
 * preferences; the size limits are not stored there.
 */
package com.cyrotro.picplaypost.bo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import co.mixcord.picplaypost.china.R;

public class PPPWatermark {

	private int font;	
	private String text;
	private int color;
	private int maxWidth;
	private int maxHeight;
	
	public PPPWatermark(Context context, int maxWidth, int maxHeight) {
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		
		resetToDefaults(context);	
	}
	
	/**
	 * Default text comes from a string resource, with font 0 and white color.
	 */
	public void resetToDefaults(Context context) {
	
		text = context.getText(R.string.watermark_default).toString();
		font = 0;
		color = Color.WHITE;

	}
	
	public String getText() {
		return text;
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
	public int getFont() {
		return font;
	}
	
	public void setFont(int font) {
		this.font = font;
	}
	
	public int getColor() {
		return color;
	}
	
	public void setColor(int color) {
		this.color = color;
	}
	
	public int getMaxWidth() {
		return maxWidth;
	}
	
	public int getMaxHeight(){
		return maxHeight;
	}
	
	
	/**
	 * commit writes synchronously, so the values are stored before this returns.
	 */
	public void saveToPreferences(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putString("watermark_text", text);
		editor.putInt("watermark_font", font);
		editor.putInt("watermark_color", color);
		
		editor.commit();
	}
	
	public void loadFromPreferences(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Resetting first means any key missing from preferences falls back to the default, not to
		// the previous value.
		resetToDefaults(context);
		
		text = prefs.getString("watermark_text", text);
		font = prefs.getInt("watermark_font", font);
		color = prefs.getInt("watermark_color", color);
	}
	
	/**
	 * Two watermarks are equal only when text, font, color and both size limits all match.
	 */
	@Override
	public boolean equals(Object other) {
		boolean result = false;
		if (other instanceof PPPWatermark) {
			PPPWatermark thatObject = (PPPWatermark) other;
	        if (this.text.equals(thatObject.text) &&
	        		this.font ==(thatObject.font) &&
	        		this.color==(thatObject.color) &&
	        		this.maxWidth ==(thatObject.maxWidth) &&
	        		this.maxHeight ==(thatObject.maxHeight))
	        	result = true;
	    }
	    return result;
	}
}
