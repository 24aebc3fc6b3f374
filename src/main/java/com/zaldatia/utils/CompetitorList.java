/*
 * Keeps a list of strings with no duplicates and renders it as an HTML fragment, one bold entry
 * per line.
 */
package com.zaldatia.utils;

import java.util.ArrayList;
import java.util.Collection;

public class CompetitorList extends ArrayList<String> {

	private static final long	serialVersionUID	= 120L;

	@Override
	public boolean addAll(Collection<? extends String> list) {
		for (String str : list) {
			if (!super.contains(str))
				add(str);
		}
		return true;
	}
	
	@Override
	public boolean add(String str) {
		if(!super.contains(str))
			return super.add(str);
		return false;
	}

	@Override
	public String toString(){
		StringBuilder strBuilder = new StringBuilder();
		for(String str:this){
			strBuilder.append("<BR/><B>").append(str).append("</B>");
		}
		strBuilder.append("<BR/>");
		return strBuilder.toString();
	}
}
