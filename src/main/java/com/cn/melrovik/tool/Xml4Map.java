/*
 * Turns an XML stream into a flat map using dom4j. Each direct child of the root other than
 * "extra" becomes a name-to-text entry. An "extra" child instead starts an XPath search for map
 * nodes, and their entries become a list of string maps stored under "list". External entities and
 * DTD loading are switched off before reading. A parse error is printed, and the map filled so
 * far, possibly empty, is returned.
 */
package com.cn.melrovik.tool;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class Xml4Map {
	
	public HashMap<String, Object> readXML(InputStream inputStream,String inputEncoding){	
		HashMap<String, Object> map =new HashMap<String, Object>();
		//  读取指定的xml文档
		try {
			SAXReader sax = new SAXReader();	//创建一个SAXReader对象
			//禁止加载外部实体和外部DTD
			try {
				sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
				sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				sax.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (SAXException e) {
				e.printStackTrace();
			}
			Document xmlDoc = sax.read(inputStream);	//获取document对象,如果文档无节点，则会抛出Exception提前结束
			Element root = xmlDoc.getRootElement();		//获取根节点
			List<Element> element = root.elements();   // 取得根节点下的所有子节点
			
			for (Element e : element) {
				if(!e.getName().equals("extra")){
					// Children with the same name overwrite each other, so the last one's text is
					// kept.
					map.put(e.getName(), e.getText());
					System.out.println(e.getText());	
				}else{
					List<HashMap<String, String>> retList = new ArrayList<HashMap<String,String>>();
					// The path starts at the document, so it only matches when the root is
					// com.insure.system.util.Message, and it ignores which extra element e is; a
					// second extra child rebuilds the same list.
					List<Element> list = root.selectNodes("//com.insure.system.util.Message/extra/entry/list/map");		//查找节点
						for(int j = 0; j<list.size();j++)   
					    {  
							HashMap<String, String> hsMap = new HashMap<String, String>();
					     Element ee = list.get(j);    //获取结点   
					     //取得map节点下面的子节点
					     List<Element> mapList = ee.elements();
					     for(int i=0; i<mapList.size(); i++){
						     Element e1 =  mapList.get(i);
						     List<Element> stringList = e1.elements();
						     String key="";
						     String v="";
						     // The first child gives the key and each later child overwrites v. An
						     // entry with one child therefore maps its key to "", and an empty
						     // entry maps "" to "".
						     for(int k=0; k<stringList.size(); k++){
						    	 if(k==0){
						    		key = stringList.get(k).getText();
						    	 }else{
						    		 v = stringList.get(k).getText();
						    	 }
						     }
						     // Entries in one map node that share a key keep the last value.
						     hsMap.put(key, v);
						     
					     }
					     retList.add(hsMap);
					    }
					map.put("list", retList);
				}
			}
			System.out.println("-------------------------------------------");
		} catch (DocumentException e) {
			    e.printStackTrace();
		}
		return map;
	}
	
}
