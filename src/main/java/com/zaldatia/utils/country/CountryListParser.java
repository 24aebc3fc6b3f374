/*
 * Keeps one lazily created instance that SAX-parses a country list XML through `CountryXMLHandler`
 * into an `XMLDocument`. A `countrylist.xml` in the app's private files is preferred, and the
 * bundled raw resource is used when that file is absent. The query methods read that document and
 * return null, an empty string or null lists when parsing failed. `onDestroy` drops the instance
 * so the next `getInstance` reads and parses again.
 */
package com.zaldatia.utils.country;

import android.content.Context;

import com.zaldatia.data.beans.country.Country;
import com.zaldatia.data.beans.country.XMLDocument;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import resource.whitelabel.vender.AppVenderResource;

public class CountryListParser{

	private XMLDocument document;
	
	private Context context;
	
	private SAXParserFactory spf;
	
	private SAXParser sp;
	
	private XMLReader xr;
	
	private CountryXMLHandler xmlHandler;
	
	private static CountryListParser parser = null;
	
	private CountryListParser(Context aContext) {
		this.context = aContext;
		InputStream iStream;
		try{
			// Reads from the app's private files directory, so a list saved there overrides the
			// bundled one.
			iStream = context.openFileInput("countrylist.xml");
		}catch (FileNotFoundException e){
			// fall back to the bundled country list
			int raw_id  = AppVenderResource.raw.countrylist;
			iStream = context.getResources().openRawResource(raw_id);	
		}
		// Parsing runs inside the constructor, so the first `getInstance` call does the file input
		// and output and the XML parse.
		parseData(iStream);
	}
	
	public static CountryListParser getInstance(Context context) {
		// A null context returns the existing instance, or null if none exists.
		if(parser == null && context != null) {
			parser = new CountryListParser(context);
		}
		return parser;
	}

	public void parseData(InputStream iStream){

		try {
			spf = SAXParserFactory.newInstance();
			// CountryXMLHandler matches local names, which a parser reports only when namespace
			// aware: Android's is by default, a JVM's is not.
			spf.setNamespaceAware(true);
			sp = spf.newSAXParser();
			xr = sp.getXMLReader();

			xmlHandler = new CountryXMLHandler();

			xr.setContentHandler(xmlHandler);

			InputSource inputSource = new InputSource(iStream);
			xr.parse(inputSource);

			document = xmlHandler.getParsedXMLDocument();

			if (iStream != null)
				iStream.close();
		}
		catch (Exception e) {
			document = null;
			// During construction this clearing is undone, because `getInstance` assigns the new
			// instance after the constructor returns. Only a later explicit `parseData` failure
			// leaves no stored instance, so the next `getInstance` rebuilds it.
			parser = null;
			e.printStackTrace();
		}
	}

	public XMLDocument getXMLDocument(){
		return document;
	}

	public String getXmlVersion(){
		return document!=null?document.getXMLVersion():"";
	}

	public Country getCountry(String pSelectedCountryMCC){
		Country selectedCountry = null;
		// A missing document, or a null or empty MCC, gives null.
		if(document!=null && pSelectedCountryMCC!=null && pSelectedCountryMCC.length()>0){
			selectedCountry =  document.getSelectedCountryWithMCC(pSelectedCountryMCC);
		}
		return selectedCountry;
	}

	/**
	 * @return List of country names in the XML file.
	 */
	public ArrayList<String> getCountriesArray(){
		// Returns null, not an empty list, when no document was parsed.
		ArrayList<String> arrayList = null;
		if(document!=null){
			String[] namesArray = document.getCountryNamesList();
			arrayList = new ArrayList<String>();
			for(int index =0 ; index < namesArray.length; index++ ){
				arrayList.add(namesArray[index]);
			}
		}
		return arrayList;
	}
	
	/**
	 * Produces the same list of dialing-code strings as `getCountryCodesArray`, in the country
	 * vector's order.
	 */
	public ArrayList<String> getCountriesValuesarray() {
		ArrayList<String> arrayList = null;
		if (document != null) {
			Vector<Country> counties = document.getCountryVector();
			arrayList = new ArrayList<String>();
			int size = counties.size();
			for (int index = 0; index < size; index++) {
				arrayList.add(counties.get(index).getCountryCC());
			}
		}
		return arrayList;
	}

	public ArrayList<String> getCountryCodesArray(){
		ArrayList<String> arrayList = null;
		if(document!=null){
			Vector<Country> namesArray = document.getCountryVector();
			arrayList = new ArrayList<String>();
			for(int index =0 ; index < namesArray.size(); index++ ){
				arrayList.add(namesArray.get(index).getCountryCC());
			}
		}
		return arrayList;
	}	
	
	public static void onDestroy() {
		// The next `getInstance` call creates a new instance and parses the XML again.
		parser = null;
	}

	public Country getCountryWithName(String countryName){
		Country selectedCountry = null;
		if(document!=null && countryName!=null && countryName.length()>0){
			selectedCountry = document.getSelectedCountry(countryName);
		}
		return selectedCountry;
	}
	
	public String getDefaultCountryMCC(){
		// Returns an empty string when no document was parsed.
		return document!=null?document.getDefaultCountryMCC():"";
	}
}
