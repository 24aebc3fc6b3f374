/*
 * Implements IVMUtils and adds static helpers for call handling and server replies. The feedback
 * URL is the call_quality_feedback_url resource formatted with the domain resource; incoming calls
 * are always allowed, and sending feedback does nothing. isSuccessResponse parses an XML reply
 * and, when its code element matches srvr_code_ok, returns the comma-separated response text as a
 * map whose keys equal their values.
 */
package com.zaldatia.template;

import android.content.Context;
import android.content.Intent;

import com.zaldatia.R;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class VMUtilsImp implements IVMUtils{
	@Override
	public String getCallFeedBackUrl(Context context) {
		return context.getString(R.string.call_quality_feedback_url, context.getString(R.string.domain));
	}

	@Override
	public boolean isIncomingCallAllowed() {
		return true;
	}

	@Override
	public void sendCallFeedback(Context context) {
		
	}
	
	/**
	 * Broadcasts the CALL_SPLASH action with no extras.
	 */
	public static void endCallSplash(Context context){
		Intent intent = new Intent();
		intent.setAction("com.zaldatia.CALL_SPLASH");
		context.sendBroadcast(intent);
		
	}
	
	/**
	 * Returns null when the code differs, when the code element is empty, or when parsing throws,
	 * which includes a missing code or response element. Example: an ok code with response a,b,a
	 * gives {a=a, b=b}; an empty response element gives an empty map.
	 */
	public static Map<String, String> isSuccessResponse(Context context,String res) {
		DocumentBuilderFactory dbf = null;
		DocumentBuilder db = null;
		Document doc = null;
		Map<String, String> list=null;
		try {
			 dbf = DocumentBuilderFactory.newInstance();
			 // Keep DTDs and entities in the server response from being processed
			 try {
				 dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			 } catch (ParserConfigurationException ignored) {
				 // feature not supported by this parser
			 }
			 // Entity references stay unexpanded even when the parser lacks the DOCTYPE feature
			 // set above.
			 dbf.setExpandEntityReferences(false);
			 db = dbf.newDocumentBuilder();
			 doc = db.parse(new InputSource(new StringReader(res)));
			doc.normalize();
			NodeList nodeLst = doc.getElementsByTagName("code");
			Node fstNode = nodeLst.item(0).getFirstChild();
			if (fstNode != null) {
				String code = fstNode.getNodeValue();
				if (code.equals(context.getString(R.string.srvr_code_ok))) {
					NodeList responseNodes = doc.getElementsByTagName("response");
					fstNode = responseNodes.item(0).getFirstChild();
					String respLst= fstNode !=null ? fstNode.getNodeValue():null;
					
					String array[]=(respLst !=null)? respLst.split("[,]"):new String[0];
					list = new HashMap<String, String>();
					for (String s : array) {
						list.put(s, s);
					}
					return list;

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return list;
		}
		return list;
	}
	
	  /**
	   * Returns true exactly when isSupport is false; the context is not used.
	   */
	  public static boolean isCallNeedToRout(final Context context,boolean isSupport){
		  return ( ! isSupport  );
	  }

}
