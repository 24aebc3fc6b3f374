/*
 * Builds TabHost tabs whose indicator is a custom view inflated from the vendor tab layout,
 * showing a title, an icon and a background selector. Both addTab overloads create a spec under
 * the given tag, set its content, build the indicator view with prepareTabView and add the spec to
 * the host. They differ only in whether the content is a view id or an Intent.
 */
package com.zaldatia.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.zaldatia.R;

import resource.whitelabel.vender.AppVenderResource;

public abstract class TabsUtil {
	
	private static void setTabIndicator(TabHost.TabSpec tabSpec, String title, Drawable icon, View tabIndicatorView){
    		// Only the prepared view becomes the indicator; the title and icon are already shown
    		// inside that view.
    		tabSpec.setIndicator(tabIndicatorView);
	}
	
	public static void addTab(TabHost tabHost,
			                  String indicator,
			                  int tabContentId,
			                  int tabIconId,
			                  String tabTag,
			                  int viewLayout,
			                  Drawable selectedBackgroundSelector){
		 TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabTag);
		 tabSpec.setContent(viewLayout);
		 View indicatorView = prepareTabView(tabHost.getContext(), indicator, tabIconId, selectedBackgroundSelector);
		 // The icon drawable is still loaded here, so tabIconId must name an existing drawable or
		 // getDrawable throws.
		 setTabIndicator(tabSpec, indicator, tabHost.getContext().getResources().getDrawable(tabIconId), indicatorView);
		 tabHost.addTab(tabSpec);
	}
	
	public static void addTab(TabHost tabHost,
            String indicator,
            int tabIconId,
            String tabTag,
            Intent intent,
            Drawable selectedBackgroundSelector){
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabTag);
        tabSpec.setContent(intent);
        View indicatorView = prepareTabView(tabHost.getContext(), indicator, tabIconId, selectedBackgroundSelector);
        setTabIndicator(tabSpec, indicator, tabHost.getContext().getResources().getDrawable(tabIconId), indicatorView);
        tabHost.addTab(tabSpec);
    }
	
	
	
	private static View prepareTabView(Context context, String text, int iconResourceId, Drawable selectorTabSelected) {
        View view = null;        
        final LayoutInflater factory = LayoutInflater.from(context);
        // The layout must contain the tabViewTitle text view and the tabViewIcon image view, or
        // the lookups below return null and setText or setImageResource throws.
        view = factory.inflate(AppVenderResource.layout.tab_layout, null);
        view.setBackgroundDrawable(selectorTabSelected);
        TextView tv = (TextView) view.findViewById(AppVenderResource.id.tabViewTitle);
        tv.setText(text);
        ImageView iv = (ImageView) view.findViewById(AppVenderResource.id.tabViewIcon);
        iv.setImageResource(iconResourceId);
        
        return view;
    }
}
