/*
 * Holds one image URL, the item type used to fill the image grid.
 */
package com.cn.melrovik.image;

/** 
* 类名: ImageAndText<br>
* 功能: 自定义图像和文字结构
*
*/
	
public class ImageAndText {
	private String imageUrl;
	

	public ImageAndText(String url) {		
		imageUrl =url;
	}
	
	public String getImageUrl() {
		return imageUrl;
	}
	
}
